package com.hw.photomovie.moviefilter;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Stand-in for the PhotoMovie library's GL colour and effect filters (gray, snow, cameo, kuwahara,
 * lookup tables LUT1-LUT5), each a plain colour matrix: saturation, then red, green and blue
 * scales and an added level. Any other name passes frames through.
 */
public class BaseMovieFilter implements IMovieFilter {
    private static final String[] NAMES = {"GRAY", "SNOW", "CAMEO", "KUWAHARA", "LUT1", "LUT2", "LUT3", "LUT4", "LUT5"};
    private static final float[][] MATRICES = {
            {0, 1, 1, 1, 0}, {1, .6f, .6f, .7f, 100}, {0, 1.6f, 1.6f, 1.6f, -80}, {1.6f, 1, 1, 1, 0},
            {1, 1.15f, 1, .8f, 0}, {1, .8f, 1, 1.15f, 0}, {.4f, 1.1f, 1, .75f, 15}, {.7f, .75f, .75f, .75f, 50},
            {1.4f, 1.1f, 1.1f, 1.1f, -15}};
    private final String name;
    private final ColorFilter colorFilter;

    public BaseMovieFilter(String name) {
        this.name = name;
        ColorFilter filter = null;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                float[] m = MATRICES[i];
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(m[0]);
                matrix.postConcat(new ColorMatrix(new float[]{
                        m[1], 0, 0, 0, m[4], 0, m[2], 0, 0, m[4], 0, 0, m[3], 0, m[4], 0, 0, 0, 1, 0}));
                filter = new ColorMatrixColorFilter(matrix);
            }
        }
        colorFilter = filter;
    }

    public String getName() {
        return name;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public void resetFilter() {
    }

    @Override
    public void release() {
    }
}
