package app.filelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void linesGoToOneLogFileOnlyAfterInitEachStampedWithItsTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "Logs");

        FileLogger.info("Before", "dropped");
        assertNull(dir.list());

        FileLogger.init(context);
        FileLogger.debug("Tag", "one");
        FileLogger.info("Tag", "two");
        FileLogger.warn("Tag", "three");
        FileLogger.error("Tag", "four");
        FileLogger.verbose("Tag", "five");
        Thread.sleep(1100);
        FileLogger.info("Tag", "six");

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(6, lines.size());
        String[] expected = {"d Tag one", "i Tag two", "w Tag three", "e Tag four", "v Tag five", "i Tag six"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(lines.get(i), lines.get(i).matches("\\S+ " + expected[i]));
        }
        assertTrue(lines.get(0).split(" ")[0].compareTo(lines.get(5).split(" ")[0]) < 0);
    }
}
