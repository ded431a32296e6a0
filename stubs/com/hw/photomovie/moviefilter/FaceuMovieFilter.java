package com.hw.photomovie.moviefilter;

import android.content.Context;

/**
 * Stand-in for the beauty/effect movie filter of the project's PhotoMovie copy: frames pass
 * through unchanged; the filter name is kept until the filter is destroyed.
 */
public class FaceuMovieFilter extends BaseMovieFilter {
    private String filterName;

    public FaceuMovieFilter(Context context, String filterName) {
        super("faceu");
        this.filterName = filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterName() {
        return filterName;
    }

    public void destroy() {
        filterName = null;
    }
}
