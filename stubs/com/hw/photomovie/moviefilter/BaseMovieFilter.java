package com.hw.photomovie.moviefilter;

/**
 * Stand-in for the PhotoMovie library's GL colour and effect filters (gray, snow, cameo, kuwahara,
 * lookup tables): with no GL here, frames pass through unchanged; the filter keeps its name.
 */
public class BaseMovieFilter implements IMovieFilter {
    private final String name;

    public BaseMovieFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void resetFilter() {
    }

    @Override
    public void release() {
    }
}
