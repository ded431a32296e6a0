/*
 * Plain JUnit tests for two numeric helpers. SampleAverager averages equal-length 16-bit PCM
 * frames into the first frame's array. PiecewiseApprox.evalPiecewise is checked against a power
 * series of I0 to a relative error of 1e-6.
 */
package cn.talvafen.android.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WebrtcMathTest {

    /**
     * Packs samples as little-endian 16-bit values; for example, 1000 becomes the bytes 0xE8,
     * 0x03.
     */
    private static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void averagesFramesIntoTheFirstOne() {
        byte[] first = pcm(1000, 30000, -2);
        // Sample by sample: (1000 - 3001) / 2 = -1000.5 gives -1000, (30000 + 30000) / 2 gives
        // 30000 without overflow, and (-2 + 1) / 2 = -0.5 gives 0. So halves round toward zero and
        // the sum is held wider than 16 bits.
        byte[] result = SampleAverager.averagePcmFrames(new byte[][]{first, pcm(-3001, 30000, 1)});
        // The result is the first frame's own array, so the caller's first frame is overwritten.
        assertSame(first, result);
        assertArrayEquals(pcm(-1000, 30000, 0), result);
    }

    @Test
    public void rejectsMissingOrUnequalFrames() {
        // null is expected for no frames, for frames of unequal length, and for a null frame.
        assertNull(SampleAverager.averagePcmFrames(new byte[0][]));
        assertNull(SampleAverager.averagePcmFrames(new byte[][]{pcm(1, 2), pcm(1)}));
        assertNull(SampleAverager.averagePcmFrames(new byte[][]{pcm(1), null}));
    }

    /** I0(x) as its power series, sum of ((x/2)^k / k!)^2. */
    private static double besselI0(double x) {
        // term starts at the k = 0 value, 1, and after each addition becomes (x/2)^k / k! for the
        // next k.
        double sum = 0, term = 1;
        for (int k = 1; k < 200; k++) {
            sum += term * term;
            term *= x / 2 / k;
        }
        return sum;
    }

    @Test
    public void evaluatesI0InEachRange() {
        // The points include zero, negatives and values up to 45, and the test expects them to
        // reach every range of the approximation. The tolerance is relative, which works because
        // I0 is at least 1.
        for (double x : new double[]{0, 1, -5, 8.4, 9.5, -12.9, 20, 45}) {
            double expected = besselI0(x);
            assertEquals("x=" + x, expected, PiecewiseApprox.evalPiecewise(x), expected * 1e-6);
        }
    }
}
