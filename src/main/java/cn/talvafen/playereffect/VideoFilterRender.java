/*
 * Supplies the three effect hooks that VideoRender declares. initEffect builds a renderer from the
 * stored Context, processEffect passes each source texture through that renderer, and uninitEffect
 * frees the renderer along with the surfaces. The filter and effect setters forward to the
 * renderer only once it exists, and calls made earlier are dropped.
 */
package cn.talvafen.playereffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.faceunity.FURenderer;
import com.faceunity.entity.b_2;

import java.lang.ref.WeakReference;

public class VideoFilterRender extends VideoRender {
    private FURenderer renderer;
    /**
     * Extra renderer passes made before the first returned frame; it counts down to 0 and stays
     * there.
     */
    private int warmupFrames = 4;
    /**
     * Set by stop; from then on processEffect returns the source texture unchanged.
     */
    private boolean stopped;
    /**
     * Held weakly so this object does not keep the Context alive; get returns null once the
     * Context is collected.
     */
    private WeakReference<Context> contextRef;

    public VideoFilterRender(Context context, SurfaceTexture surface, int width, int height) {
        // startRender runs before contextRef is assigned, so contextRef is null until the
        // constructor returns.
        startRender(this, surface, width, height);
        contextRef = new WeakReference<>(context);
    }

    private FURenderer createRenderer() {
        FURenderer.r0 options = new FURenderer.r0(contextRef.get())
                .e(1)
                .c(false)
                .f(false)
                .g(0)
                .f(1);
        return options.a();
    }

    public void applyEffect(String effectName, int effectType) {
        b_2 effectItem = new b_2("", -1, effectName, 4, effectType, 0);
        // Effects chosen before initEffect has built the renderer are dropped, not queued.
        if (renderer != null) {
            renderer.onEffectSelected(effectItem);
        }
    }

    @Override
    protected void initEffect() {
        FURenderer.a(contextRef.get());
        renderer = createRenderer();
    }

    @Override
    protected int processEffect(int srcTex, int width, int height) {
        if (stopped) {
            return srcTex;
        }
        // Only the first call waits: four passes with a 30 ms sleep each, about 120 ms. An
        // interrupted sleep repeats the pass without counting it.
        if (warmupFrames > 0) {
            renderer.i();
            renderer.n = true;
            // Render a few warm-up frames before the first real one
            while (warmupFrames > 0) {
                renderer.b(srcTex, width, height);
                try {
                    Thread.sleep(30);
                    warmupFrames--;
                } catch (InterruptedException e) {

                }
            }
        }
        // The value from renderer.b is returned as the processed texture id.
        return renderer.b(srcTex, width, height);
    }

    @Override
    protected void uninitEffect() {
        // The renderer is freed first, then the listener is detached before the input texture and
        // both Surfaces are released.
        if (renderer != null) {
            renderer.j();
            renderer = null;
        }
        if (videoTexture != null) {
            videoTexture.setOnFrameAvailableListener(null);
            videoTexture.release();
        }
        if (originSurface != null) {
            originSurface.release();
        }
        if (videoRenderSurface != null) {
            videoRenderSurface.release();
        }
    }

    public void setFilterName(String name) {
        // The native filter type becomes 2 before the name is passed on; setFilterBitmap sets 1
        // instead.
        setFilterType(2);
        if (renderer != null) {
            renderer.onFilterNameSelected(name);
        }
    }

    public void setFilterLevel(int level) {
        if (renderer != null) {
            // The level is read as a percentage, so 100 becomes 1.0f and 50 becomes 0.5f.
            renderer.onFilterLevelSelected(level / 100.0f);
        }
    }

    public void setFilterBitmap(Bitmap bitmap) {
        setFilterType(1);
        setBitmap(bitmap);
    }

    public void stop() {
        // The flag is set before the native stop, so any later processEffect call passes frames
        // straight through.
        stopped = true;
        stopRender(mHandler);
    }

}
