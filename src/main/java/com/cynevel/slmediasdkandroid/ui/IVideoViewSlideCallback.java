/*
 * Callback for a touch event and four named direction notifications.
 */
package com.cynevel.slmediasdkandroid.ui;

public interface IVideoViewSlideCallback {
    boolean onViewTouched(int type, float x, float y);

    void top();

    void left();

    void bottom();

    void right();
}
