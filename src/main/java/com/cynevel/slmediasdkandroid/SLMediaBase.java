/*
 * An eagerly created, process-wide singleton whose only state is a public listener field, shared
 * by every caller of getInstance.
 */
package com.cynevel.slmediasdkandroid;

import com.cynevel.slmediasdkandroid.interfaces.ISLMediaBaseListener;

public class SLMediaBase {
    private static SLMediaBase instance = new SLMediaBase();

    public ISLMediaBaseListener listener;

    private SLMediaBase() {

    }

    public static SLMediaBase getInstance() {
        return instance;
    }

}
