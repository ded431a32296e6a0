/*
 * Fits the shown part of the photo into the viewport, keeping its aspect ratio and centring it,
 * over a background fill. The target rectangle is computed only when the photo is set, from the
 * viewport at that moment.
 */
package com.hw.photomovie.segment;

import android.graphics.Color;
import android.graphics.RectF;

import com.hw.photomovie.opengl.GLESCanvas;

/**
 * Stand-in for the PhotoMovie library's segment that shows one photo fitted into the viewport on
 * a background colour.
 */
public class FitCenterSegment extends MovieSegment<GLESCanvas> {
    protected BitmapInfo mBitmapInfo;
    protected RectF mDstRect = new RectF();
    private final int backgroundColor;

    public FitCenterSegment(int duration) {
        this(duration, Color.BLACK);
    }

    public FitCenterSegment(int duration, int backgroundColor) {
        setDuration(duration);
        this.backgroundColor = backgroundColor;
    }

    public void setBitmapInfo(BitmapInfo bitmapInfo) {
        mBitmapInfo = bitmapInfo;
        onDataPrepared();
    }

    public BitmapInfo getBitmapInfo() {
        return mBitmapInfo;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    protected void onDataPrepared() {
        if (mBitmapInfo == null) {
            return;
        }
        RectF src = mBitmapInfo.srcShowRect;
        float scale = Math.min(mViewportRect.width() / src.width(), mViewportRect.height() / src.height());
        float w = src.width() * scale;
        float h = src.height() * scale;
        mDstRect.set(mViewportRect.centerX() - w / 2, mViewportRect.centerY() - h / 2,
                mViewportRect.centerX() + w / 2, mViewportRect.centerY() + h / 2);
    }

    @Override
    public void drawFrame(GLESCanvas canvas, float segmentProgress) {
        canvas.fillRect(0, 0, mViewportRect.width(), mViewportRect.height(), backgroundColor);
        drawContent(canvas, 1);
    }

    /**
     * Draws the photo into its place (the stand-in draws it opaque).
     */
    public void drawContent(GLESCanvas canvas, float alpha) {
        if (mBitmapInfo != null) {
            canvas.drawTexture(mBitmapInfo.bitmapTexture, mBitmapInfo.srcShowRect, mDstRect);
        }
    }
}
