/*
 * Robolectric test of VideoFilterRender, subclassed to record each call to processEffect. It waits
 * for the render to hand back the Surface a player would draw into, pushes two frames through
 * onFrameAvailable, and checks that settings sent after stop no longer reach the renderer's static
 * state.
 */
package cn.talvafen.playereffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.faceunity.FURenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFilterRenderTest {

    @Test
    public void playerFramesRunThroughTheEffectUntilStopped() throws Exception {
        List<String> frames = new ArrayList<>();
        // A SurfaceTexture on texture name 0, with a 64x48 frame size.
        VideoFilterRender render = new VideoFilterRender(RuntimeEnvironment.getApplication(), new SurfaceTexture(0), 64, 48) {
            @Override
            protected int processEffect(int texture, int width, int height) {
                // super runs the real effect; the override then logs input texture, output texture
                // and size.
                int out = super.processEffect(texture, width, height);
                frames.add(texture + "->" + out + " " + width + "x" + height);
                return out;
            }
        };
        Surface[] playerSurface = {null};
        CountDownLatch ready = new CountDownLatch(1);
        // The surface arrives through a callback, so the latch blocks for up to 5 s.
        render.getSurface(surface -> {
            playerSurface[0] = surface;
            ready.countDown();
        });
        assertTrue(ready.await(5, TimeUnit.SECONDS));

        render.setFilterName("ziran");
        render.setFilterLevel(50);
        render.applyEffect("effects/mask.bundle", 1);
        // The render's own videoTexture is passed in as the frame source.
        render.onFrameAvailable(render.videoTexture);
        render.onFrameAvailable(render.videoTexture);
        render.stop();
        render.setFilterName("after stop");
        // These calls come after stop, and the assertions expect them to have no effect.
        render.applyEffect("effects/mask.bundle", 1);

        assertEquals(render.videoRenderSurface, playerSurface[0]);
        // Both frames are expected to use texture 1 in and out at 64x48.
        assertEquals(List.of("1->1 64x48", "1->1 64x48"), frames);
        // g1 keeps "ziran" and u0 is 50 / 100 = 0.5; neither shows the settings sent after stop.
        assertEquals("ziran", FURenderer.g1);
        assertEquals(0.5f, FURenderer.u0, 1e-6f);
    }
}
