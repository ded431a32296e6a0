package com.hw.photomovie.opengl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stand-in for the PhotoMovie library's GL canvas, drawing on an Android Canvas: a texture is
 * uploaded on first use and drawn from the texture memory under its current id.
 */
public class GLES20Canvas implements GLESCanvas {
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GLES20Canvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public void save() {
        canvas.save();
    }

    @Override
    public void restore() {
        canvas.restore();
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int color) {
        Paint fill = new Paint();
        fill.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, fill);
    }

    @Override
    public void getTexture(BasicTexture texture, RectF source, RectF target) {
        if (texture instanceof BitmapTexture) {
            ((BitmapTexture) texture).upload();
        }
    }

    @Override
    public void drawTexture(BasicTexture texture, RectF source, RectF target) {
        getTexture(texture, source, target);
        Rect src = new Rect();
        source.round(src);
        canvas.drawBitmap(BasicTexture.pixelsOf(texture.getId()), src, target, paint);
    }
}
