package androidx.core.view.w;

import android.graphics.Path;
import android.os.Build;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Static factory with no instances.
 */
public final class b_2 {
    private b_2() {
        super();
    }

    /**
     * From Lollipop on, the platform PathInterpolator is used. Older versions fall back to the
     * sampled a_2.
     */
    public static Interpolator a(final Path path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(path);
        } else {
            return new a_2(path);
        }
    }

    public static Interpolator a(final float controlX, final float controlY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(controlX, controlY);
        } else {
            return new a_2(controlX, controlY);
        }
    }

    public static Interpolator a(final float controlX1, final float controlY1,
    final float controlX2, final float controlY2) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        } else {
            return new a_2(controlX1, controlY1, controlX2, controlY2);
        }
    }
}
