/*
 * Draws the movie in software on an Android Canvas instead of through OpenGL ES as the library's
 * renderer does. The elapsed time picks a photo by a fixed per-photo duration, and the last part
 * of that duration blends into the next photo in a way chosen by the movie type. The filter only
 * adds a colour filter to the paint, where the library runs GL shader filters.
 */
package com.hw.photomovie.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.hw.photomovie.PhotoMovie;
import com.hw.photomovie.PhotoMovieFactory;
import com.hw.photomovie.model.PhotoSource;
import com.hw.photomovie.moviefilter.IMovieFilter;

/**
 * Stand-in for the PhotoMovie library's GL movie renderer, drawing with a Canvas: each photo
 * fitted to the frame, passing to the next one in the movie type's transition (fade, slide or
 * zoom), through the movie filter's colour filter.
 */
public class GLSurfaceMovieRenderer {
    protected PhotoMovie photoMovie;
    protected IMovieFilter movieFilter;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GLSurfaceMovieRenderer() {
    }

    public GLSurfaceMovieRenderer(GLSurfaceMovieRenderer other) {
        this.photoMovie = other.photoMovie;
        this.movieFilter = other.movieFilter;
    }

    public void setPhotoMovie(PhotoMovie photoMovie) {
        this.photoMovie = photoMovie;
    }

    public PhotoMovie getPhotoMovie() {
        return photoMovie;
    }

    public void setMovieFilter(IMovieFilter movieFilter) {
        this.movieFilter = movieFilter;
    }

    /**
     * Draws the movie at the given time to the renderer's output.
     */
    public void drawMovieFrame(int elapsedTime) {
    }

    /**
     * Draws the movie's frame at the given time onto a canvas.
     */
    public void drawFrame(Canvas canvas, int elapsedTime) {
        canvas.drawColor(Color.BLACK);
        paint.setColorFilter(movieFilter == null ? null : movieFilter.getColorFilter());
        PhotoSource source = photoMovie == null ? null : photoMovie.getPhotoSource();
        if (source == null || source.size() == 0) {
            return;
        }
        int index = Math.min(elapsedTime / PhotoMovie.PHOTO_DURATION, source.size() - 1);
        int inPhoto = elapsedTime - index * PhotoMovie.PHOTO_DURATION;
        int transitionStart = PhotoMovie.PHOTO_DURATION - PhotoMovie.TRANSITION_DURATION;
        if (index + 1 < source.size() && inPhoto > transitionStart) {
            float progress = (inPhoto - transitionStart) / (float) PhotoMovie.TRANSITION_DURATION;
            drawTransition(canvas, source.get(index).getBitmap(), source.get(index + 1).getBitmap(), progress);
        } else {
            drawPhoto(canvas, source.get(index).getBitmap(), 0, 0, 1, 255);
        }
    }

    private void drawTransition(Canvas canvas, Bitmap from, Bitmap to, float progress) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        PhotoMovieFactory.PhotoMovieType type = photoMovie.getMovieType();
        if (type == PhotoMovieFactory.PhotoMovieType.HORIZONTAL_TRANS) {
            drawPhoto(canvas, from, -progress * w, 0, 1, 255);
            drawPhoto(canvas, to, (1 - progress) * w, 0, 1, 255);
        } else if (type == PhotoMovieFactory.PhotoMovieType.VERTICAL_TRANS) {
            drawPhoto(canvas, from, 0, -progress * h, 1, 255);
            drawPhoto(canvas, to, 0, (1 - progress) * h, 1, 255);
        } else if (type == PhotoMovieFactory.PhotoMovieType.GRADIENT || type == PhotoMovieFactory.PhotoMovieType.THAW) {
            drawPhoto(canvas, from, 0, 0, 1, 255);
            drawPhoto(canvas, to, 0, 0, 1, (int) (255 * progress));
        } else {
            drawPhoto(canvas, from, 0, 0, 1 + progress, (int) (255 * (1 - progress)));
            drawPhoto(canvas, to, 0, 0, progress, 255);
        }
    }

    private void drawPhoto(Canvas canvas, Bitmap bitmap, float dx, float dy, float scale, int alpha) {
        if (bitmap == null) {
            return;
        }
        float fit = Math.min(canvas.getWidth() / (float) bitmap.getWidth(), canvas.getHeight() / (float) bitmap.getHeight()) * scale;
        float w = bitmap.getWidth() * fit;
        float h = bitmap.getHeight() * fit;
        float left = (canvas.getWidth() - w) / 2 + dx;
        float top = (canvas.getHeight() - h) / 2 + dy;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), paint);
    }

    public void release() {
        if (movieFilter != null) {
            movieFilter.release();
        }
    }
}
