package com.hw.photomovie.render;

import android.graphics.Canvas;

/**
 * Stand-in for the PhotoMovie library's renderer onto a {@link GLTextureView}.
 */
public class GLTextureMovieRender extends GLSurfaceMovieRenderer {
    private final GLTextureView textureView;

    public GLTextureMovieRender(GLTextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public void drawMovieFrame(int elapsedTime) {
        if (textureView.isPaused() || !textureView.isAvailable()) {
            return;
        }
        Canvas canvas = textureView.lockCanvas();
        if (canvas != null) {
            drawFrame(canvas, elapsedTime);
            textureView.unlockCanvasAndPost(canvas);
        }
    }
}
