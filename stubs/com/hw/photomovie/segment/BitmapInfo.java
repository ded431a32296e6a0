package com.hw.photomovie.segment;

import android.graphics.RectF;

import com.hw.photomovie.opengl.BitmapTexture;

/**
 * Stand-in for the PhotoMovie library's photo of a segment: its texture and the part shown.
 */
public class BitmapInfo {
    public BitmapTexture bitmapTexture;
    public RectF srcShowRect = new RectF();
}
