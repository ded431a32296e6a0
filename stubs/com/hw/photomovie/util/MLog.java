package com.hw.photomovie.util;

import android.util.Log;

/**
 * Stand-in for the PhotoMovie library's logger: writes to logcat.
 */
public class MLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
