package com.hw.photomovie.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Stand-in for the PhotoMovie library's GL texture view: a TextureView whose content is a bitmap
 * the movie renderer draws into with a Canvas while the view is not paused (a frame asked for
 * before the view has a size is drawn when it gets one); the content goes on to the view's surface
 * when it has one, and {@link #getBitmap(Bitmap)} reads it.
 */
public class GLTextureView extends TextureView {
    private boolean paused;
    private Bitmap content;
    private Painter waiting;

    public GLTextureView(Context context) {
        super(context);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    interface Painter {
        void paint(Canvas canvas);
    }

    /**
     * Draws one frame with the painter, unless the view is paused or has no size yet.
     */
    synchronized void render(Painter painter) {
        waiting = getWidth() == 0 || getHeight() == 0 ? painter : null;
        if (paused || waiting != null) {
            return;
        }
        if (content == null || content.getWidth() != getWidth() || content.getHeight() != getHeight()) {
            content = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        painter.paint(new Canvas(content));
        Canvas surface = isAvailable() ? lockCanvas() : null;
        if (surface != null) {
            surface.drawBitmap(content, 0, 0, null);
            unlockCanvasAndPost(surface);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (waiting != null) {
            render(waiting);
        }
    }

    @Override
    public synchronized Bitmap getBitmap(Bitmap bitmap) {
        if (content != null && bitmap != null) {
            new Canvas(bitmap).drawBitmap(content, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        }
        return bitmap;
    }
}
