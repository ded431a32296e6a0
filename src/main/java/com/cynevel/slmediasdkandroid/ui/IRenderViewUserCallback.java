package com.cynevel.slmediasdkandroid.ui;

import android.view.MotionEvent;

/**
 * Sees the raw touch on the video view first; returning true consumes it.
 */
public interface IRenderViewUserCallback {
    boolean onViewTouched(MotionEvent event);
}
