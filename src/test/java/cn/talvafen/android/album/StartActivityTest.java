/*
 * Drives the start screen's take-photo button through a storage permission prompt. A denial must
 * leave the screen open with no album started, and a second click that is granted must start
 * AlbumActivity and finish the start screen. Each answer goes straight to the activity's
 * onRequestPermissionsResult, and the main looper is then idled so work the activity posts runs
 * before the checks.
 */
package cn.talvafen.android.album;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.talvafen.android.album.album.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void takePhotoAsksForStorageAndOpensTheAlbumOnlyOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        String[] storage = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        activity.findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Read and write storage are asked for together, in that order.
        assertArrayEquals(storage, first.requestedPermissions);
        activity.onRequestPermissionsResult(first.requestCode, storage, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Besides checking, this drains the started intents, so the check after the grant sees
        // only what came later.
        assertFalse(albumStarted(app));

        activity.findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // A distinct request object shows that the second click prompted again instead of the
        // first request being reused.
        assertNotSame(first, second);
        // The grant is made on the shadow application too, so a later permission check on the app
        // agrees with the results passed in below.
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(second.requestCode, storage, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(albumStarted(app));
        // The start screen closes itself only after the album has been started.
        assertTrue(activity.isFinishing());
    }

    /** Whether the album screen was started since the last call (the permission prompts start too). */
    private static boolean albumStarted(Application app) {
        boolean started = false;
        // Pops started intents until none are left; those with no component, such as the
        // permission prompts, are skipped, and the flag stays true once any intent names
        // AlbumActivity.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started |= i.getComponent() != null && AlbumActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }
}
