/*
 * Blurs a 40x10 image, black on the left and white from x 20, with radius 4. The test checks that
 * pixels farther than the radius from the edge keep their colour and that pixels beside the edge
 * turn grey, rising from left to right. It also checks that the source bitmap is untouched and
 * that the saved file decodes to the same pixels.
 */
package com.hw.photomovie.util.stackblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** H1: a bitmap blurred by a radius, returned and saved to a file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackBlurManagerTest {

    @Test
    public void blursAnEdgeWithinTheRadiusAndSavesTheResult() {
        Bitmap image = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int y = 0; y < 10; y++) {
            for (int x = 20; x < 40; x++) {
                image.setPixel(x, y, Color.WHITE);
            }
        }
        StackBlurManager manager = new StackBlurManager(image);
        Bitmap blurred = manager.process(4);
        assertSame(blurred, manager.returnBlurredImage());
        // x 10 and x 30 lie about 10 pixels from the edge, beyond radius 4, so they stay pure
        // black and white.
        assertEquals(Color.BLACK, blurred.getPixel(10, 5));
        assertEquals(Color.WHITE, blurred.getPixel(30, 5));
        int left = Color.red(blurred.getPixel(18, 5));
        int right = Color.red(blurred.getPixel(21, 5));
        assertTrue(0 < left && left < right && right < 255);
        // The blur writes into a separate bitmap: the original pixel at x 18 is still black.
        assertEquals(Color.BLACK, image.getPixel(18, 5));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blur.png");
        manager.saveIntoFile(file.getPath());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(blurred.getPixel(18, 5), saved.getPixel(18, 5));
        assertEquals(blurred.getPixel(21, 5), saved.getPixel(21, 5));
    }
}
