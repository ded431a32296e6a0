/*
 * Robolectric tests, with native graphics, for four GL frame filters: a watermark placed from an
 * asset, a text filter, a lookup filter and a FaceUnity-backed filter. Each filter goes through
 * setup, init, applyFrame and destroy, and applyFrame is expected to return the texture id it was
 * given. Rebuilding a filter after destroy is checked through newTexture, which samples which
 * texture id the GL context hands out next.
 */
package cn.talvafen.android.svideoedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.opengl.GLES20;

import com.faceunity.FURenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlFiltersTest {

    @Test
    public void watermarkFromTheAssetsIsPlacedInItsRegionAtItsOwnSize() throws Exception {
        // The framework's own assets supply the image, and its size is read first so the expected
        // quad can be computed.
        AssetManager assets = Resources.getSystem().getAssets();
        String name = "images/android-logo-mask.png";
        Options size = new Options();
        size.inJustDecodeBounds = true;
        try (InputStream in = assets.open(name)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        WaterMarkExFilter filter = new WaterMarkExFilter(0, 0);
        filter.getParams().setAssetSource(assets, name, false);
        // The region's -1 width and height mean the test expects the mark to be drawn at the
        // image's own size.
        filter.getParams().setRegion(new Region(100, 200, -1, -1));
        filter.setup(1000, 2000, 0);
        filter.init();

        assertEquals(5, filter.applyFrame(5, 1000, 2000, 0));

        // Strip order, GL coordinates: the mark's bottom-left, bottom-right, top-left, top-right.
        float left = -0.8f, right = (100 + size.outWidth) / 500f - 1;
        // For a 1000x2000 frame, pixel x maps to x / 500 - 1 and pixel y to 1 - y / 1000, so left
        // 100 gives -0.8 and top 200 gives 0.8. The region's y grows downward, while GL's y grows
        // upward.
        float top = 1 - 0.2f, bottom = 1 - (200 + size.outHeight) / 1000f;
        float[] quad = new float[8];
        // get(quad) advances the buffer, so position(0) rewinds it for the filter's later use.
        filter.vertexBuffer.get(quad).position(0);
        assertArrayEquals(new float[]{left, bottom, right, bottom, left, top, right, top}, quad, 1e-4f);
        filter.destroy();

        // Built again after the teardown, it takes a texture of its own.
        int before = newTexture();
        // The test expects ids in sequence: before, then one for init, so the next one generated
        // is before + 2.
        filter.setup(1000, 2000, 0);
        filter.init();
        assertEquals(5, filter.applyFrame(5, 1000, 2000, 0));
        assertEquals(before + 2, newTexture());
        filter.destroy();
    }

    /**
     * Allocates a single texture name and returns it, so a test can see which id comes next.
     */
    private static int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        return ids[0];
    }

    @Test
    public void textAndLookupFiltersRunTheirFrames() {
        WordStoryFilter words = new WordStoryFilter();
        words.getStyle().setText("Hello");
        words.setup(1000, 2000, 0);
        words.init();
        assertEquals(3, words.applyFrame(3, 1000, 2000, 0));
        words.destroy();
        // Built again, sized from its text, with a texture of its own.
        words.getStyle().setBounds(10, 20, -1, -1);
        // The bounds place the text at 10,20, and the -1 size means the box is expected to be
        // sized from the text. The texture count is checked the same way as for the watermark.
        int before = newTexture();
        words.setup(1000, 2000, 0);
        words.init();
        assertEquals(3, words.applyFrame(3, 1000, 2000, 0));
        assertEquals(before + 2, newTexture());
        words.destroy();

        LookupFilter lookup = new LookupFilter();
        // Only the getter is called and no table is set, yet the filter is still expected to run a
        // frame.
        lookup.getLutSource();
        lookup.init();
        assertEquals(4, lookup.applyFrame(4, 1000, 2000, 0));
        lookup.destroy();
    }

    @Test
    public void faceUnityFilterRunsTheRendererWithTheConfiguredFilter() {
        FaceUnityFilter2 filter = new FaceUnityFilter2();
        RenderConfig config = filter.getConfig();
        config.setContext(RuntimeEnvironment.getApplication());
        config.setEffect("effects/mask.bundle", 1);
        config.setFilterName("fennen1");
        config.setFilterLevel(60);
        // This filter is set up with rotation 90.
        filter.setup(1000, 2000, 90);
        filter.init();

        assertEquals(8, filter.applyFrame(8, 1000, 2000, 0));
        // After one frame, g1 is compared with the configured name and u0 with 60 / 100 = 0.6.
        assertEquals("fennen1", FURenderer.g1);
        assertEquals(0.6f, FURenderer.u0, 1e-6f);
        filter.destroy();
    }
}
