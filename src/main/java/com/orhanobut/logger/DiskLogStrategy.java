package com.orhanobut.logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 子 Handler 线程写文件
 * Hands every log message to a {@link Handler}; the handler below appends it to
 * {@code folder/logs_$index.csv}.
 */
public class DiskLogStrategy implements LogStrategy {

    @NonNull private final Handler handler;

    /**
     * @param handler handler that receives the log messages
     */
    public DiskLogStrategy(@NonNull Handler handler) {
        this.handler = Utils.checkNotNull(handler);
    }

    /**
     * The file write runs later on the handler's looper thread. The priority travels as
     * Message.what and the text as Message.obj.
     */
    @Override public void log(int priority, @Nullable String tag, @NonNull String message) {
        Utils.checkNotNull(message);
        handler.sendMessage(handler.obtainMessage(priority, message));
    }

    /**
     * Handler that appends each message to a numbered CSV file inside the given folder.
     * maxFileSize is compared with File.length(), which is in bytes.
     */
    static class WriteHandler extends Handler {
        @NonNull
        private final String folder;
        private final int    maxFileSize;

        WriteHandler(@NonNull Looper looper, @NonNull String folder, int maxFileSize) {
            super(Utils.checkNotNull(looper));
            this.folder = Utils.checkNotNull(folder);
            this.maxFileSize = maxFileSize;
        }

        @SuppressWarnings("checkstyle:emptyblock")
        @Override public void handleMessage(@NonNull Message msg) {
            // log() always puts the message String in obj, so this cast holds for messages sent
            // through it.
            String content = (String) msg.obj;
            // The target file is looked up again for every message, so a new file is started as
            // soon as the current one reaches maxFileSize.
            File file = resolveLogFile(folder, "logs");
            FileWriter fileWriter = null;
            try {
                // Append mode keeps the lines already in the file.
                fileWriter = new FileWriter(file, true);
                writeLine(fileWriter, content);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                // On failure the writer is closed if it was opened. Errors while closing are
                // ignored.
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e1) { /* fail silently */ }
                }
            }
        }

        /**
         * Appends the content to the given writer.
         *
         * @param fileWriter an instance of FileWriter already initialised to the correct file
         */
        private void writeLine(@NonNull FileWriter fileWriter, @NonNull String content)
                throws IOException {
            Utils.checkNotNull(fileWriter);
            Utils.checkNotNull(content);

            fileWriter.append(content);
        }

        /**
         * Returns the last existing log file, or the next new one once the last
         * has reached the size limit.
         */
        private File resolveLogFile(@NonNull String folder, @NonNull String fileName) {
            Utils.checkNotNull(folder);
            Utils.checkNotNull(fileName);

            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Scans logs_0.csv, logs_1.csv, ... and stops at the first missing index, so a gap
            // hides any later files. Example: logs_0 and logs_1 exist, so last is logs_1 and i is
            // 2. If logs_1 holds at least maxFileSize bytes, logs_2.csv is returned; otherwise
            // logs_1.csv is returned. With no files at all, logs_0.csv is returned.
            int i = 0;
            File file = new File(dir, String.format("%s_%s.csv", fileName, i));
            File last = null;
            while (file.exists()) {
                last = file;

                i += 1;
                file = new File(dir, String.format("%s_%s.csv", fileName, i));
            }

            if (last != null) {
                file = last;
                if (file.length() >= maxFileSize) {
                    file = new File(dir, String.format("%s_%s.csv", fileName, i));
                }
            }

            return file;
        }
    }
}
