package com.hw.photomovie;

import com.hw.photomovie.model.PhotoSource;

/**
 * Stand-in for the PhotoMovie library's movie: its photos in order, each shown for
 * {@link #PHOTO_DURATION} ms, the last {@link #TRANSITION_DURATION} ms of each passing to the next
 * in the movie's type of transition.
 */
public class PhotoMovie {
    public static final int PHOTO_DURATION = 2500;
    public static final int TRANSITION_DURATION = 600;

    private final PhotoSource photoSource;
    private final PhotoMovieFactory.PhotoMovieType movieType;
    private int state;

    public PhotoMovie(PhotoSource photoSource, PhotoMovieFactory.PhotoMovieType movieType) {
        this.photoSource = photoSource;
        this.movieType = movieType;
    }

    public PhotoSource getPhotoSource() {
        return photoSource;
    }

    public PhotoMovieFactory.PhotoMovieType getMovieType() {
        return movieType;
    }

    public int getDuration() {
        return photoSource.size() * PHOTO_DURATION;
    }

    /**
     * 0 while previewed, 1 while recorded.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
