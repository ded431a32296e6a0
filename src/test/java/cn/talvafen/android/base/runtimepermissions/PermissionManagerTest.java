/*
 * Runs the singleton PermissionManager against Robolectric activities and records what it reports
 * to a callback. A request goes to the activity or through a fragment's host, and is answered by
 * passing results to the manager directly. Granted ones are marked on the shadow application so
 * later checks agree. Events are recorded per test instance, but the manager is shared across
 * tests.
 */
package cn.talvafen.android.base.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * getInstance() returns one shared manager, so requests made in one test can affect what it
     * holds in another.
     */
    private final PermissionManager manager = PermissionManager.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Counts unknown permissions as granted.
     */
    private final PermissionCallback callback = new Recorder(true);

    /** Writes down what it is told; an unknown permission counts as granted if it accepts them. */
    private class Recorder extends PermissionCallback {
        private final boolean acceptUnknown;

        Recorder(boolean acceptUnknown) {
            this.acceptUnknown = acceptUnknown;
        }

        @Override
        public void onAllGranted() {
            events.add("granted");
        }

        @Override
        public void onDenied(String permission) {
            events.add("denied " + permission);
        }

        @Override
        public synchronized boolean onNotFound(String permission) {
            // The manager treats the answer as whether a permission it cannot find may pass as
            // granted.
            return acceptUnknown;
        }
    }

    private FragmentActivity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Answers the system prompt the way the activity's onRequestPermissionsResult hands it on. */
    private void answer(Activity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < results.length; i++) {
            // Only granted entries go into the shadow app, since later checks read that state
            // instead of the result array.
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // The results go to the manager itself, not to the activity.
        manager.onRequestPermissionsResult(request.requestedPermissions, results);
        // Runs any callbacks the manager posts to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void activityRequestIsGrantedOrDenied() {
        FragmentActivity activity = activity();
        manager.requestPermissions(activity, new String[]{READ, WRITE}, callback);
        assertArrayEquals(new String[]{READ, WRITE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // With both denied, only one denial is recorded, the one for READ.
        assertEquals(List.of("denied " + READ), events);
        assertFalse(manager.hasPermissions(activity, new String[]{READ, WRITE}));

        // Answered, the permissions can be asked again.
        manager.requestPermissions(activity, new String[]{READ, WRITE}, callback);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("denied " + READ, "granted"), events);
        assertTrue(manager.hasPermissions(activity, new String[]{READ, WRITE}));

        // Granted ones are reported at once, with no prompt.
        FragmentActivity again = activity();
        manager.requestPermissions(again, new String[]{READ}, callback);
        ShadowLooper.idleMainLooper();
        // A new activity sees the grant made on the shared application, so no prompt is shown.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(List.of("denied " + READ, "granted", "granted"), events);
    }

    @Test
    public void fragmentRequestGoesThroughTheFragment() {
        FragmentActivity activity = activity();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its request reaches the host activity, where
        // the shadow records it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();

        manager.requestPermissions(fragment, new String[]{WRITE}, callback);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted"), events);
    }

    @Test
    public void manifestRequestAsksForEveryDeclaredPermission() {
        FragmentActivity activity = activity();
        // With no array given, the manager asks for the permissions the manifest declares, here
        // read and write storage.
        manager.requestPermissions(activity, callback);
        assertArrayEquals(new String[]{READ, WRITE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A partly granted result reports only the denied permission and no onAllGranted.
        assertEquals(List.of("denied " + WRITE), events);
    }

    @Test
    public void unknownPermissionsAreNotFoundAndCountAsGranted() {
        FragmentActivity activity = activity();
        PermissionCallback refusing = new Recorder(false);
        // Neither unknown name is shown in a prompt; each callback's onNotFound answer decides the
        // outcome.
        manager.requestPermissions(activity, new String[]{"x.UNKNOWN"}, callback);
        manager.requestPermissions(activity, new String[]{"x.OTHER"}, refusing);
        ShadowLooper.idleMainLooper();
        // The refusing callback turns x.OTHER into a denial.
        assertEquals(List.of("granted", "denied x.OTHER"), events);
        assertTrue(manager.hasPermission(activity, "x.UNKNOWN"));
        // A null context reports no permission.
        assertFalse(manager.hasPermission(null, READ));
    }
}
