/*
 * Samples a path running from (0, 0) to (1, 1) into parallel x and y arrays at evenly spaced
 * distances along its length. getInterpolation then maps an input x to a y by binary-searching the
 * x samples and blending linearly between the two neighbours. The quad and cubic constructors only
 * build such a path and hand it to the path constructor. The search assumes the sampled x values
 * do not decrease along the path.
 */
package androidx.core.view.animation;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

/**
 * Interpolator that follows a path from (0, 0) to (1, 1), sampled at fixed steps along its length.
 */
class PathInterpolatorApi14 implements Interpolator {

    /**
     * Spacing between samples along the path; a path of length 1 gives about 500 steps, so roughly
     * 501 points.
     */
    private static final float PRECISION = 0.002F;

    private static Path createQuad(final float controlX, final float controlY) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.quadTo(controlX, controlY, 1, 1);
        return path;
    }

    private final float[] mX;
    private final float[] mY;

    PathInterpolatorApi14(Path path) {
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        final float pathLength = pathMeasure.getLength();
        // The extra point lets index 0 land on distance 0 and index numPoints - 1 on the full
        // length, so both ends are sampled.
        final int numPoints = (int) (pathLength / PRECISION) + 1;

        mX = new float[numPoints];
        mY = new float[numPoints];

        final float[] position = new float[2];
        for (int i = 0; i < numPoints; i++) {
            final float distance = (i * pathLength) / (numPoints - 1);
            // A null tangent array means only the position is filled in.
            pathMeasure.getPosTan(distance, position, null);
            mX[i] = position[0];
            mY[i] = position[1];
        }
    }

    PathInterpolatorApi14(final float controlX, final float controlY) {
        this(createQuad(controlX, controlY));
    }

    private static Path createCubic(
            final float controlX1, final float controlY1,
            final float controlX2, final float controlY2) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.cubicTo(controlX1, controlY1, controlX2, controlY2, 1, 1);
        return path;
    }

    PathInterpolatorApi14(final float controlX1, final float controlY1,
    final float controlX2, final float controlY2) {
        this(createCubic(controlX1, controlY1, controlX2, controlY2));
    }

    @Override
    public float getInterpolation(final float input) {
        // Clamping keeps inputs at or beyond the ends exactly at 0 and 1 without touching the
        // samples.
        if (input <= 0) {
            return 0;
        } else if (input >= 1) {
            return 1;
        }

        //Binary search for the 2 sampled points around input
        int startIndex = 0;
        int endIndex = mX.length - 1;

        // Keeps mX[startIndex] <= input < mX[endIndex] and stops once the two indices are
        // adjacent.
        while (endIndex - startIndex > 1) {
            final int midIndex = (startIndex + endIndex) / 2;
            if (input < mX[midIndex]) {
                endIndex = midIndex;
            } else {
                startIndex = midIndex;
            }
        }

        final float xRange = mX[endIndex] - mX[startIndex];
        // Two samples with the same x would divide by zero, so the start y is returned instead.
        if (xRange == 0) {
            return mY[startIndex];
        }

        final float tInRange = input - mX[startIndex];
        final float fraction = tInRange / xRange;

        final float startY = mY[startIndex];
        final float endY = mY[endIndex];
        // For example, x samples 0.4 and 0.5 with y 0.2 and 0.6 and input 0.45 give fraction 0.5
        // and a result of 0.4.
        return startY + (fraction * (endY - startY));

    }
}
