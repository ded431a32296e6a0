package com.hw.photomovie.opengl;

import android.graphics.RectF;

/**
 * Stand-in for the PhotoMovie library's GL canvas: the drawing calls the segments make.
 */
public interface GLESCanvas {
    int getWidth();

    int getHeight();

    void save();

    void restore();

    void fillRect(float x, float y, float width, float height, int color);

    void drawTexture(BasicTexture texture, RectF source, RectF target);

    /**
     * Makes sure the texture is uploaded, ready to be drawn from source into target.
     */
    void getTexture(BasicTexture texture, RectF source, RectF target);
}
