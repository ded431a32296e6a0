package app.filelog;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger. Messages are dropped until init has set the log directory.
 */
public class FileLogger {

    /**
     * debug level
     */
    private static final char levelDebug = 'd';

    /**
     * error level
     */
    private static final char levelError = 'e';

    /**
     * info level
     */
    private static final char levelInfo = 'i';

    /**
     * verbose level
     */
    private static final char levelVerbose = 'v';

    /**
     * warn level
     */
    private static final char levelWarn = 'w';

    /**
     * format for log file names and line timestamps
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    /**
     * directory the log files are written to, null until init is called
     */
    private static String logDir = null;

    /**
     * time the class was loaded, names the log file
     */
    private static Date logStartDate = new Date();

    private static String TAG = "FileLogger";

    public static void init(Context ctx) {

        String root = resolveLogRoot(ctx);

        // Until this runs, logDir stays null and every write returns immediately.
        logDir = root + "/Logs";
    }

    /**
     * normal info level
     */
    public static void info(String tag, String info) {

        write(levelInfo, tag, info);
    }

    /**
     * verbose level
     */
    public static void verbose(String tag, String msg) {

        write(levelVerbose, tag, msg);
    }

    /**
     * warn level
     */
    public static void warn(String tag, String msg) {

        write(levelWarn, tag, msg);
    }

    /**
     * error level
     */
    public static void error(String tag, String msg) {

        write(levelError, tag, msg);
    }

    /**
     * debug level
     */
    public static void debug(String tag, String msg) {

        write(levelDebug, tag, msg);
    }

    private static String resolveLogRoot(Context ctx) {
        // Uses the app's external files directory when external storage is not removable.
        // Otherwise it uses internal storage.
        if (!Environment.isExternalStorageRemovable()) {
            return ctx.getExternalFilesDir(null).getPath();
        } else {
            return ctx.getFilesDir().getPath();
        }
    }

    private static void write(char level, String tag, String msg) {
        //not initialized yet
        if (logDir == null) return;

        Date date = new Date();

        // The file name carries the time the class was loaded; each line carries its own time.
        String logPath = logDir + "/log_" + dateFormat.format(logStartDate) + ".log";

        String timestamp = dateFormat.format(date);

        String line = timestamp + " " + level + " " + tag + " " + msg + "\n";

        File dir = new File(logDir);

        // The directory is created on demand before each write.
        if(!dir.exists()) dir.mkdirs();

        BufferedWriter writer = null;
        // Any failure to open or write is swallowed, so logging never throws to the caller.
        try {
            // Append mode keeps lines already written to the same file.
            FileOutputStream fos = new FileOutputStream(logPath, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(line);
        } catch (Exception irrelevant) {}
        finally { if(writer!= null) try { writer.close(); } catch (IOException ignored) { } }
    }

}
