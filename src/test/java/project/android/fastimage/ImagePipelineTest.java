/*
 * Runs still bitmaps from a bitmap input into three outputs: a frame output giving a Bitmap, a
 * JPEG frame output and an ARGB pixel output. Each test checks sizes, and the JPEG test also
 * checks the capture limits. Each output callback puts its result into a blocking queue that the
 * test polls with a timeout, so a missing frame shows up as null instead of a hang.
 */
package project.android.fastimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import project.android.fastimage.audio.BitmapInputRender;
import project.android.fastimage.exposure.lookup.LookupFilter;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.FIARGB8888OutputRender;
import project.android.fastimage.output.FIFrameOutputRender;

/** Still images through the pipeline, wired as the image engine wires them. */
@RunWith(RobolectricTestRunner.class)
public class ImagePipelineTest {

    @Test
    public void bitmapThroughLookupFilterGivesBitmapOfTheSetSize() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        BlockingQueue<Bitmap> out = new ArrayBlockingQueue<>(4);
        BitmapInputRender input = new BitmapInputRender(RuntimeEnvironment.getApplication());
        input.setBitmap(image);
        // Setting the current image again must keep it usable.
        input.setBitmap(image);
        // The callback casts each frame to Bitmap, so this output type must deliver Bitmaps.
        FIFrameOutputRender output = new FIFrameOutputRender(0, (type, width, height, frame) -> out.add((Bitmap) frame));
        output.setOutputSize(64, 48);
        // A blank 512x512 lookup table, applied at level 0.5.
        LookupFilter lookup = new LookupFilter(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        lookup.setLevel(0.5f);
        input.addTarget(lookup);
        lookup.addTarget(output);

        // The refresh and the capture setup are queued together as one task through
        // EglContextManager. A limit of one frame with 0 ms spacing lets the next frame through.
        EglContextManager.executeTask(() -> {
            input.refresh();
            output.setCaptureLimits(1, 0);
            output.setCaptureParams(0, 1.0f, false);
        }, false);

        Bitmap bitmap = out.poll(5, TimeUnit.SECONDS);
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        // The pipeline must not recycle the caller's bitmap.
        assertTrue(!image.isRecycled());
    }

    @Test
    public void jpegOutputKeepsItsCaptureLimitsAndHandsOverOnlyTheImage() throws Exception {
        BlockingQueue<byte[]> out = new ArrayBlockingQueue<>(4);
        BitmapInputRender input = new BitmapInputRender(RuntimeEnvironment.getApplication());
        input.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The JPEG output hands over a ByteBuffer, so only its remaining bytes are copied out.
        FIFrameOutputRender output = new FIFrameOutputRender(FIFrameOutputRender.TYPE_JPEG, (type, width, height, frame) -> {
            ByteBuffer buffer = (ByteBuffer) frame;
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.add(bytes);
        });
        output.setOutputSize(64, 48);
        // Allows at most two captures, at least 50 ms apart.
        output.setCaptureLimits(2, 50);
        output.setCaptureParams(0, 1.0f, false);
        input.addTarget(output);

        input.refresh();
        byte[] jpeg = out.poll(5, TimeUnit.SECONDS);
        // The bytes end with the JPEG end marker FF D9.
        assertEquals((byte) 0xFF, jpeg[jpeg.length - 2]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
        // 50 ms apart, a second frame is captured; the third is past the limit of two.
        Thread.sleep(100);
        input.refresh();
        assertNotNull(out.poll(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        input.refresh();
        assertNull(out.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void argbOutputDeliversFramesOfTheSetSize() throws Exception {
        BlockingQueue<int[]> out = new ArrayBlockingQueue<>(4);
        BitmapInputRender input = new BitmapInputRender(RuntimeEnvironment.getApplication());
        input.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        FIARGB8888OutputRender argb = new FIARGB8888OutputRender(new FIARGB8888OutputRender.ImageOutputHandler() {
            @Override
            public void outputBitmap(int[] pixels, int width, int height, long timestampUs) {
                out.add(new int[]{pixels.length, width, height});
            }

            @Override
            public void outputFrameProcessTooSlow() {
            }
        });
        argb.setSize(40, 30);
        argb.rotateClockwise90Degrees(0);
        // Cropping does not change the delivered size: the pixel count must still be 40 * 30 =
        // 1200.
        argb.setCropRect(0f, 0.25f, 1f, 0.75f);
        input.addTarget(argb);

        input.refresh();
        int[] frame = out.poll(5, TimeUnit.SECONDS);
        assertEquals(40 * 30, frame[0]);
        assertEquals(40, frame[1]);
        assertEquals(30, frame[2]);
        // A larger size later gets pixels of that size.
        argb.setSize(80, 60);
        input.refresh();
        frame = out.poll(5, TimeUnit.SECONDS);
        assertEquals(80 * 60, frame[0]);
        assertEquals(80, frame[1]);
    }
}
