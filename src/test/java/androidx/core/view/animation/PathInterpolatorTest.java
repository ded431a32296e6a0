package androidx.core.view.animation;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.view.animation.Interpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathInterpolatorTest {

    @Test
    public void factoryAndSampledInterpolatorFollowThePath() {
        Path line = new Path();
        line.lineTo(1, 1);
        for (Interpolator interpolator : new Interpolator[]{PathInterpolatorCompat.create(line), new PathInterpolatorApi14(line)}) {
            assertEquals(0.25f, interpolator.getInterpolation(0.25f), 0.01f);
            assertEquals(0f, interpolator.getInterpolation(-1f), 0f);
            assertEquals(1f, interpolator.getInterpolation(2f), 0f);
        }
        // A quadratic through control point (1, 0) starts slowly: x(t)=2t-t^2, y(t)=t^2.
        Interpolator curve = new PathInterpolatorApi14(1f, 0f);
        assertEquals(PathInterpolatorCompat.create(1f, 0f).getInterpolation(0.75f), curve.getInterpolation(0.75f), 0.01f);
        assertEquals(0.25f, curve.getInterpolation(0.75f), 0.01f);
    }
}
