package com.cynevel.slmediasdkandroid.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the current thread's Looper that holds its owner weakly and hands each message to
 * onHandleMessage while the owner is alive.
 */
public class WeakRHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakRHandler(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T t = owner.get();
        if (t != null) {
            onHandleMessage(t, msg);
        }
    }

    public void onHandleMessage(T owner, Message msg) {
    }
}
