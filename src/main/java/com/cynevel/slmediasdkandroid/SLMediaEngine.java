/*
 * Holds the Android Context passed at construction and nothing else.
 */
package com.cynevel.slmediasdkandroid;

import android.content.Context;

public class SLMediaEngine {

    private Context context;
    public SLMediaEngine(Context context) {
        this.context = context;
    }

}
