package project.android.fastimage.filter.faceunity;

import android.content.Context;

import com.faceunity.FURenderer;

import project.android.fastimage.FastImageRenderFilter;

/**
 * A FaceUnity colour filter on still images: each input texture goes through the renderer, whose
 * output is drawn into the filter's framebuffer. The renderer is made on the GL thread.
 */
public class FUImageFilter extends FastImageRenderFilter {
    private final Context context;
    private FURenderer renderer;
    private String filterName = "origin";
    private float filterLevel = 1f;

    public FUImageFilter(Context context) {
        this.context = context;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
        if (renderer != null) {
            renderer.onFilterNameSelected(filterName);
        }
    }

    public void setFilterLevel(float filterLevel) {
        this.filterLevel = filterLevel;
        if (renderer != null) {
            renderer.onFilterLevelSelected(filterLevel);
        }
    }

    @Override
    protected void bindDrawData() {
        if (renderer == null) {
            renderer = new FURenderer.r0(context).f(4).e(1).a();
            renderer.i();
            renderer.onFilterNameSelected(filterName);
            renderer.onFilterLevelSelected(filterLevel);
        }
        textureId = renderer.b(textureId, getWidth(), getHeight());
        super.bindDrawData();
    }

    @Override
    public void release() {
        if (renderer != null) {
            renderer.j();
            renderer = null;
        }
        super.release();
    }
}
