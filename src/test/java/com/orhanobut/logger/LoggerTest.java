/*
 * Exercises the logger and its disk strategy under Robolectric. Each log call goes to every
 * registered adapter, which formats the message and hands priority and text to a printer; here the
 * printer is either a list-filling lambda or logcat, which ShadowLog captures. The disk strategy
 * posts its writes to a handler on the main looper, so the test must idle that looper before it
 * reads any file. The @After step clears the adapters because they are registered on the static
 * Logger and would otherwise carry into the next test.
 */
package com.orhanobut.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        Logger.clearLogAdapters();
    }

    @Test
    public void callsReachThePrinterAndItsAdapters() {
        List<String> seen = new ArrayList<>();
        // The printer records "priority message", so each expected string is a Logger priority
        // constant plus the formatted text; for example, "debug %d" with 1 becomes DEBUG + " debug
        // 1".
        Logger.addAdapter(new AndroidLogAdapter((priority, tag, message) -> seen.add(priority + " " + message)));

        Logger.d("debug %d", 1);
        Logger.e("error %s", "two");
        Logger.i("info");
        Logger.v("verbose");
        Logger.w("warn");
        // The cast selects the Object overload, and the expected "[1, 2]" requires the array to be
        // printed element by element rather than by its identity string.
        Logger.d((Object) new int[]{1, 2});

        assertEquals(6, seen.size());
        assertEquals(Logger.DEBUG + " debug 1", seen.get(0));
        assertEquals(Logger.ERROR + " error two", seen.get(1));
        assertEquals(Logger.INFO + " info", seen.get(2));
        assertEquals(Logger.VERBOSE + " verbose", seen.get(3));
        assertEquals(Logger.WARN + " warn", seen.get(4));
        assertEquals(Logger.DEBUG + " [1, 2]", seen.get(5));

        // With no adapter left, the info call reaches no printer, so the list stays at six
        // entries.
        Logger.clearLogAdapters();
        Logger.i("dropped");
        assertEquals(6, seen.size());
    }

    @Test
    public void prettyAdapterWritesToLogcat() {
        // With no printer given, the adapter writes to logcat. The check below uses contains
        // rather than equality, so any decoration the adapter adds around the message does not
        // matter.
        Logger.addAdapter(new AndroidLogAdapter());
        Logger.i("hello logcat");
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            found |= item.type == Log.INFO && item.msg.contains("hello logcat");
        }
        assertTrue(found);
    }

    @Test
    public void diskStrategyAppendsAndStartsANewFileAtTheLimit() throws Exception {
        File folder = tmp.getRoot();
        // Writes are handled on the main looper with a limit of 10 bytes per file, so they stay
        // queued until idleMainLooper runs them.
        DiskLogStrategy strategy = new DiskLogStrategy(new DiskLogStrategy.WriteHandler(Looper.getMainLooper(), folder.getPath(), 10));

        strategy.log(Logger.INFO, "t", "first,");
        strategy.log(Logger.INFO, "t", "second\n");
        ShadowLooper.idleMainLooper();
        // "first," (6 bytes) and "second\n" (7 bytes) both land in logs_0.csv even though the file
        // ends at 13 bytes. So a file is only left once it has already reached the limit: it held
        // 6 bytes, under 10, when the second message came.
        assertEquals("first,second\n", read(new File(folder, "logs_0.csv")));
        assertFalse(new File(folder, "logs_1.csv").exists());

        strategy.log(Logger.INFO, "t", "third");
        ShadowLooper.idleMainLooper();
        // logs_0.csv now holds 13 bytes, at or past the limit of 10, so "third" opens logs_1.csv.
        assertEquals("third", read(new File(folder, "logs_1.csv")));
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset; every string written here is ASCII, so the
        // charset does not change the result.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
