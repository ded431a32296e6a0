package com.zego.chatroom.manager.log;

import android.util.Log;

/**
 * Stand-in (Zego chat-room manager): its log, written to logcat.
 */
public class ZLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
