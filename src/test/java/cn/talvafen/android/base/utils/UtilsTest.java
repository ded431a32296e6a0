/*
 * Robolectric tests for the static helpers in the base utils package: launching activities and
 * setting results, resolving resources, detecting the ROM, and checking emptiness. Each test calls
 * the helpers directly and reads the outcome from Robolectric shadows of the application or
 * activity, or from Build fields rewritten through reflection.
 */
package cn.talvafen.android.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import androidx.collection.SimpleArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void activityUtilsStartAndReturnResults() {
        Application app = RuntimeEnvironment.getApplication();
        // There is no activity here, so the start is recorded on the application. The test expects
        // FLAG_ACTIVITY_NEW_TASK on the intent and the extra that the callback added.
        ActivityUtils.start(Activity.class, intent -> intent.putExtra("k", 1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, started.getIntExtra("k", 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.startForResult(activity, Activity.class, 7);
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The test expects a plain start from an activity to be recorded with request code 0, and
        // it passes null for the intent callback.
        ActivityUtils.start(activity, Activity.class, null);
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ActivityUtils.setResult(activity, Activity.RESULT_OK, intent -> intent.putExtra("r", "x"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("x", shadowOf(activity).getResultIntent().getStringExtra("r"));
        // A plain Activity with the default theme is expected not to count as translucent.
        assertFalse(ActivityUtils.isTranslucent(activity));
    }

    @Test
    public void resourceUtilsResolveThroughTheApp() {
        // The expected URI is built from the resource's package, type and entry names.
        assertEquals("android.resource://android/drawable/ic_delete",
                ResourceUtils.getResourceUri(android.R.drawable.ic_delete));
        assertEquals(RuntimeEnvironment.getApplication().getString(android.R.string.ok),
                ResourceUtils.getString(android.R.string.ok));
    }

    @Test
    public void systemUtilsTellTheRom() {
        // Build.MANUFACTURER is a static final field, so reflection rewrites it to drive the
        // manufacturer check both ways in one test.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "meizu");
        assertTrue(SystemUtils.isMeizu());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        assertFalse(SystemUtils.isMeizu());
        // In the Robolectric environment, isMiui is expected to be false and getRomName to fall
        // back to ROM_OTHER.
        assertFalse(SystemUtils.isMiui());
        assertEquals(SystemUtils.RomType.ROM_OTHER, SystemUtils.getRomName());
    }

    @Test
    public void emptyUtilsTreatNullAsEmpty() {
        assertTrue(EmptyUtils.isEmpty(new SimpleArrayMap<String, String>()));
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("a", "b");
        assertFalse(EmptyUtils.isEmpty(map));
        // The cast selects the SparseArray overload, and a null array counts as empty.
        assertTrue(EmptyUtils.isEmpty((SparseArray<?>) null));
        assertTrue(EmptyUtils.isEmpty(Collections.emptyList()));
        // An array of length one counts as non-empty even though its only element is null.
        assertFalse(EmptyUtils.isEmpty(new Object[1]));
        assertEquals("", EmptyUtils.nullToEmptyString(null));
    }
}
