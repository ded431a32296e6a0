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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void linesGoToTheLogFileOnlyAfterInit() throws Exception {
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

        List<String> lines = new ArrayList<>();
        for (File file : dir.listFiles()) {
            assertTrue(file.getName().matches("log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
            lines.addAll(Files.readAllLines(file.toPath()));
        }
        assertEquals(5, lines.size());
        String[] expected = {"d Tag one", "i Tag two", "w Tag three", "e Tag four", "v Tag five"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(lines.get(i), lines.get(i).matches("\\S+ " + expected[i]));
        }
    }
}
