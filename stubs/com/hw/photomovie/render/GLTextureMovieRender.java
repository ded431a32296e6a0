package com.hw.photomovie.render;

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
        textureView.render(canvas -> drawFrame(canvas, elapsedTime));
    }
}
