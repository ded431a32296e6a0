/*
 * Writes each message to Logcat at the given level, replacing a null tag with NO_TAG. The message
 * first goes through Utils.checkNotNull.
 */
package com.orhanobut.logger;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logcat 记录器
 */
public class LogcatLogStrategy implements LogStrategy {
    /**
     * 默认的 tag
     */
    static final String DEFAULT_TAG = "NO_TAG";

    @Override
    public void log(int level, @Nullable String tag, @NonNull String message) {
        Utils.checkNotNull(message);
        Log.println(level, tag == null ? DEFAULT_TAG : tag, message);
    }
}
