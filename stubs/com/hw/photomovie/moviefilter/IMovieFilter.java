package com.hw.photomovie.moviefilter;

/**
 * Stand-in for the PhotoMovie library's movie filter (a GL pass over each frame).
 */
public interface IMovieFilter {
    /**
     * Starts the filter's own animation over, as before a recording.
     */
    void resetFilter();

    void release();
}
