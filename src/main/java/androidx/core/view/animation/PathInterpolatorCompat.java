/*
 * Each create overload passes its arguments unchanged to one of two interpolators. The running SDK
 * level is checked on every call: Lollipop and later get the platform PathInterpolator, older
 * devices get the sampled PathInterpolatorApi14.
 */
package androidx.core.view.animation;

import android.graphics.Path;
import android.os.Build;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Static factory with no instances.
 */
public final class PathInterpolatorCompat {
    /**
     * Private, so callers reach the class only through its static create methods.
     */
    private PathInterpolatorCompat() {
        super();
    }

    /**
     * From Lollipop on, the platform PathInterpolator is used. Older versions fall back to the
     * sampled PathInterpolatorApi14.
     */
    public static Interpolator create(final Path path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(path);
        } else {
            return new PathInterpolatorApi14(path);
        }
    }

    /**
     * Quadratic curve from (0, 0) to (1, 1) that bends toward the single control point. The
     * fallback builds that quad path and samples it.
     */
    public static Interpolator create(final float controlX, final float controlY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(controlX, controlY);
        } else {
            return new PathInterpolatorApi14(controlX, controlY);
        }
    }

    /**
     * Cubic curve from (0, 0) to (1, 1) with two control points. The fallback builds the cubic
     * path and samples it the same way.
     */
    public static Interpolator create(final float controlX1, final float controlY1,
    final float controlX2, final float controlY2) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        } else {
            return new PathInterpolatorApi14(controlX1, controlY1, controlX2, controlY2);
        }
    }
}
