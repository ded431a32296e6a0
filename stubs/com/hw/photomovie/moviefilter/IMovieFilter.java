package com.hw.photomovie.moviefilter;

import android.graphics.ColorFilter;

/**
 * Stand-in for the PhotoMovie library's movie filter (a GL pass over each frame): here the colour
 * filter the frame's photos are drawn through, null for none.
 */
public interface IMovieFilter {
    ColorFilter getColorFilter();

    /**
     * Starts the filter's own animation over, as before a recording.
     */
    void resetFilter();

    void release();
}
