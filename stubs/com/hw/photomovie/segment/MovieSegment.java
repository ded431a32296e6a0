package com.hw.photomovie.segment;

import android.graphics.RectF;

/**
 * Stand-in for the PhotoMovie library's movie segment: a part of the movie, drawn at a progress
 * between 0 and 1 of its duration into the viewport.
 */
public abstract class MovieSegment<T> {
    protected int mDuration;
    protected RectF mViewportRect = new RectF();

    public MovieSegment<T> setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setViewport(float left, float top, float right, float bottom) {
        mViewportRect.set(left, top, right, bottom);
    }

    public abstract void drawFrame(T canvas, float segmentProgress);

    protected void onDataPrepared() {
    }

    protected void onRelease() {
    }

    /**
     * Frees what the segment made; it can be drawn again afterwards.
     */
    public void deinit() {
        onRelease();
    }
}
