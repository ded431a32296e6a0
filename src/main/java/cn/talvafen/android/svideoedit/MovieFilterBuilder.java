package cn.talvafen.android.svideoedit;

import android.content.Context;

import com.hw.photomovie.moviefilter.BaseMovieFilter;
import com.hw.photomovie.moviefilter.FaceuMovieFilter;
import com.hw.photomovie.moviefilter.IMovieFilter;

/**
 * Makes the movie filter of a {@link FilterType}; NONE gives no filter. FACEU needs the context
 * and starts with the given filter name. The first constructor argument is used by no filter here.
 */
public class MovieFilterBuilder {
    private final String defName;
    private final FilterType filterType;
    private Context context;

    public MovieFilterBuilder(int unused, String defName, FilterType filterType) {
        this.defName = defName;
        this.filterType = filterType;
    }

    public MovieFilterBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public IMovieFilter build() {
        switch (filterType) {
            case NONE:
                return null;
            case FACEU:
                return new FaceuMovieFilter(context, defName);
            default:
                return new BaseMovieFilter(filterType.name());
        }
    }
}
