/*
 * Feeds blank bitmaps through SLMediaImageEngine and checks the size of the processed image after
 * each change of source image, lookup bitmap, beauty filter or filter level. It then destroys the
 * engine and waits for its callback. Results arrive through the image callback into a bounded
 * queue, which assertSize drains one at a time.
 */
package com.cynevel.slmediasdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Still images through the image engine: plain, with a colour lookup, with a beauty filter. */
@RunWith(RobolectricTestRunner.class)
public class SLMediaImageEngineTest {
    /**
     * Capacity 4 is enough because assertSize takes each result before the next request is made;
     * add throws IllegalStateException once the queue is full.
     */
    private final BlockingQueue<Bitmap> out = new ArrayBlockingQueue<>(4);
    private final SLMediaImageEngine engine = new SLMediaImageEngine(RuntimeEnvironment.getApplication());

    @Test
    public void processedImagesComeBackAtTheSourceSize() throws Exception {
        engine.setImageCallback(out::add);
        engine.setSrcImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertSize(64, 48);
        engine.setSLFilter(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), 0.5f);
        assertSize(64, 48);
        // The lookup grades at the given opacity.
        Object lookup = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "imageProcessGraph"), "lookupFilter");
        assertEquals(0.5f, (float) ReflectionHelpers.getField(lookup, "level"), 0f);
        engine.setFUFilter("fennen");
        engine.setFUFilterLevel(0.5f);
        assertSize(64, 48);
        // A new image drops the filter and comes back at its own size.
        engine.setSrcImage(Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888));
        // The level is set before any filter is chosen for the new image, and the size must still
        // follow the new source.
        engine.setFUFilterLevel(0.3f);
        assertSize(32, 40);
        engine.setFUFilter("fennen");
        assertSize(32, 40);

        CountDownLatch destroyed = new CountDownLatch(1);
        engine.destroy(destroyed::countDown);
        assertTrue(destroyed.await(5, TimeUnit.SECONDS));
    }

    private void assertSize(int width, int height) throws InterruptedException {
        engine.getProcessImage();
        // poll returns null if no result arrives within 5 seconds, so the null check turns a
        // missing image into a failure rather than a hang.
        Bitmap bitmap = out.poll(5, TimeUnit.SECONDS);
        assertNotNull(bitmap);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
