package com.hw.photomovie.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the PhotoMovie library's photo: a picture that is loaded before the movie plays.
 */
public abstract class PhotoData {
    public static final int STATE_LOCAL = 2;

    protected final String uri;
    protected int state;
    protected Bitmap bitmap;

    protected PhotoData(String uri, int state) {
        this.uri = uri;
        this.state = state;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Loads the picture (on the calling thread); null if it can't be read.
     */
    public abstract Bitmap prepare();

    public Bitmap getBitmap() {
        return bitmap;
    }
}
