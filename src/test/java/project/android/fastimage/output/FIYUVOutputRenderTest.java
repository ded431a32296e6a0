/*
 * Tests the YUV readback output in two ways. A bitmap input renders into it, and the handler
 * records each frame's byte length, width and height. A reflective call also runs the private
 * convertYUVPlanar on a hand-made RGBA buffer of four by two pixels. Each test releases the output
 * at its end.
 */
package project.android.fastimage.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import project.android.fastimage.audio.BitmapInputRender;

/** The YUV readback output, whose converter is in the SDK's native library. */
@RunWith(RobolectricTestRunner.class)
public class FIYUVOutputRenderTest {
    static {
        // The library loads in the static initializer, which runs before the field initializers
        // build yuv.
        System.loadLibrary("soulmedia");
    }

    private final BlockingQueue<int[]> out = new ArrayBlockingQueue<>(4);
    private final FIYUVOutputRender yuv = new FIYUVOutputRender(new FIYUVOutputRender.ImageOutputHandler() {
        @Override
        public int outputBitmap(byte[] frame, int width, int height, long timestampUs) {
            out.add(new int[]{frame.length, width, height});
            return 0;
        }

        @Override
        public void outputFrameProcessTooSlow() {
        }
    });

    @Test
    public void deliversFramesOfTheSetSize() throws Exception {
        BitmapInputRender input = new BitmapInputRender(RuntimeEnvironment.getApplication());
        input.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        yuv.setRenderMode(2);
        yuv.setRenderSize(40, 30);
        yuv.setYuvFormat(1);
        input.addTarget(yuv);
        input.refresh();
        int[] frame = out.poll(5, TimeUnit.SECONDS);
        assertEquals(40, frame[1]);
        assertEquals(30, frame[2]);
        // A 4:2:0 frame of 40x30 needs 40 * 30 * 3 / 2 = 1800 bytes; the check is at least that,
        // so a longer buffer also passes.
        assertTrue(frame[0] >= 40 * 30 * 3 / 2);
        yuv.release();
    }

    @Test
    public void deliversWideFramesAndFramesOfALaterSize() throws Exception {
        BitmapInputRender input = new BitmapInputRender(RuntimeEnvironment.getApplication());
        input.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // 90 is wider than the 64-pixel source, so this frame needs 90 * 30 * 3 / 2 = 4050 bytes
        // at least.
        yuv.setRenderSize(90, 30);
        input.addTarget(yuv);
        input.refresh();
        int[] frame = out.poll(5, TimeUnit.SECONDS);
        assertEquals(90, frame[1]);
        assertTrue(frame[0] >= 90 * 30 * 3 / 2);
        // The new size must hold for the next frame: 120 * 40 * 3 / 2 = 7200 bytes at least.
        yuv.setRenderSize(120, 40);
        input.refresh();
        frame = out.poll(5, TimeUnit.SECONDS);
        assertEquals(120, frame[1]);
        assertTrue(frame[0] >= 120 * 40 * 3 / 2);
        yuv.release();
    }

    @Test
    public void packsTheShaderOutputAs420() {
        // 4x2 pixels of Y, U, V, A: Y is i, U 10+i, V 20+i.
        byte[] rgba = new byte[32];
        // Each pixel carries Y, U and V in its first three bytes, and the alpha bytes stay 0.
        for (int i = 0; i < 8; i++) {
            rgba[i * 4] = (byte) i;
            rgba[i * 4 + 1] = (byte) (10 + i);
            rgba[i * 4 + 2] = (byte) (20 + i);
        }
        byte[] y = {0, 1, 2, 3, 4, 5, 6, 7};
        // The 4x2 image has two 2x2 blocks, whose top-left pixels are 0 and 2. Format 0 follows
        // the 8 Y bytes with U and V interleaved per block, format 1 with all U then all V, and
        // format 2 with V and U interleaved.
        assertArrayEquals(concat(y, new byte[]{10, 20, 12, 22}), convert(0, rgba));
        assertArrayEquals(concat(y, new byte[]{10, 12, 20, 22}), convert(1, rgba));
        assertArrayEquals(concat(y, new byte[]{20, 10, 22, 12}), convert(2, rgba));
        // An 11-byte output buffer is one byte short of the 12 needed (8 Y + 2 U + 2 V), and the
        // conversion returns -1.
        assertEquals(-1, (int) ReflectionHelpers.callInstanceMethod(yuv, "convertYUVPlanar",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 2),
                ClassParameter.from(byte[].class, rgba), ClassParameter.from(byte[].class, new byte[11])));
        yuv.release();
    }

    private byte[] convert(int format, byte[] rgba) {
        byte[] frame = new byte[12];
        // Runs the private method with a width of 4 and a height of 2; the returned size must be
        // 12, the whole 4:2:0 frame.
        int size = ReflectionHelpers.callInstanceMethod(yuv, "convertYUVPlanar",
                ClassParameter.from(int.class, format), ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 2),
                ClassParameter.from(byte[].class, rgba), ClassParameter.from(byte[].class, frame));
        assertEquals(12, size);
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
