/*
 * Renders an MITTransitionSegment between a red and a blue FitCenterSegment onto a 100x50 bitmap
 * with native graphics. It then samples pixels along the middle row to check which photo, or which
 * blend, each kind of transition shows at a given progress.
 */
package com.hw.photomovie.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.hw.photomovie.opengl.BitmapTexture;
import com.hw.photomovie.opengl.GLES20Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** H2: the native transition draws the frames between two photo segments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MITTransitionSegmentTest {
    /**
     * One bitmap is reused by every draw, and each assertion reads whatever the latest draw left
     * in it.
     */
    private final Bitmap screen = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);

    private static FitCenterSegment photo(int color) {
        // A 400x200 photo has the same 2:1 shape as the 100x50 viewport.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        BitmapInfo info = new BitmapInfo();
        info.bitmapTexture = new BitmapTexture(bitmap);
        info.srcShowRect.set(0, 0, 400, 200);
        FitCenterSegment segment = new FitCenterSegment(1000);
        segment.setViewport(0, 0, 100, 50);
        segment.setBitmapInfo(info);
        return segment;
    }

    /** Draws the transition at a progress (twice: the first frame uploads the photos). */
    private void draw(MITTransitionSegment.Transition transition, float progress) {
        // A new segment with a length of 600 is built and deinited for each draw.
        MITTransitionSegment segment = new MITTransitionSegment(transition, 600);
        segment.setPreNextSegment(photo(Color.RED), photo(Color.BLUE));
        GLES20Canvas canvas = new GLES20Canvas(new Canvas(screen));
        segment.drawFrame(canvas, progress);
        segment.drawFrame(canvas, progress);
        segment.deinit();
    }

    private int at(int x) {
        // Row 25 is the vertical middle of the 50-pixel screen.
        return screen.getPixel(x, 25);
    }

    @Test
    public void transitionsBlendThePreviousPhotoIntoTheNext() {
        // Progress 0.5 is eased to 0.75: three quarters of the way.
        draw(MITTransitionSegment.Transition.Transition_Directional, 0.5f);
        assertEquals(Color.RED, at(10));
        assertEquals(Color.BLUE, at(40));
        assertEquals(Color.BLUE, at(90));

        // Blue, red and blue at x 1, 8 and 11 show slices alternating across the width.
        draw(MITTransitionSegment.Transition.Transition_Windowslice, 0.5f);
        assertEquals(Color.BLUE, at(1));
        assertEquals(Color.RED, at(8));
        assertEquals(Color.BLUE, at(11));

        draw(MITTransitionSegment.Transition.Transition_Fadecolor, 0.5f);
        // Half way through, the fade leaves no red and blue at 127; at 0.1 red is still above 150
        // and there is no blue.
        assertEquals(Color.rgb(0, 0, 127), at(50));
        draw(MITTransitionSegment.Transition.Transition_Fadecolor, 0.1f);
        assertTrue(Color.red(at(50)) > 150 && Color.blue(at(50)) == 0);

        // With no transition the previous photo stays.
        draw(MITTransitionSegment.Transition.Transition_None, 0.5f);
        assertEquals(Color.RED, at(50));
    }
}
