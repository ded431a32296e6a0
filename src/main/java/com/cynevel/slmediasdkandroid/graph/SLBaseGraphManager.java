/*
 * Builds and keeps up a chain of image filters between a frame source made by a subclass and the
 * chain's tail. Filters sit in the renderers SparseArray, keyed by FilterType. genVerifyFilter
 * creates filters on demand; a new FaceUnity, watermark or custom filter triggers replaceFilter.
 * replaceFilter detaches the nodes and relinks them as source, custom filter (before or after
 * beauty), FaceUnity, transfer and watermark, then stores the tail in lastRender. The class also
 * turns view touches into tap or left/right swipe callbacks and forwards view lifecycle events to
 * overridable hooks. destroy queues filter teardown through EglContextManager and detaches the
 * view.
 */
package com.cynevel.slmediasdkandroid.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.SparseArray;

import com.faceunity.FURenderer;
import com.faceunity.entity.d_2;
import com.cynevel.slmediasdkandroid.SLMediaConstants.FilterType;
import com.cynevel.slmediasdkandroid.ui.IRenderViewCallbackInternal;
import com.cynevel.slmediasdkandroid.ui.IVideoViewSlideCallback;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import java.lang.ref.WeakReference;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;
import project.android.fastimage.bitmap.BitmapOverlayFilter;
import project.android.fastimage.exposure.ExposureFilter;
import project.android.fastimage.effect.color.LookupFilter;
import project.android.fastimage.effect.distortion.FishEyeFilter;
import project.android.fastimage.effect.distortion.MirrorFilter;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.filter.faceunity.FaceUnityFilter;
import project.android.fastimage.output.interfaces.OnRendererStatusListener;

public abstract class SLBaseGraphManager {
    private static final String TAG = "EMBaseGraphManager";
    /**
     * Set by setFuncType and applied to the FaceUnity filter on every genVerifyFilter call for
     * that type, so a change takes effect at the next such call.
     */
    private int funcMode;
    protected SLMediaVideoView videoView;
    /**
     * Filters are created with weakContext.get(), which gives null once the context has been
     * collected.
     */
    protected WeakReference<Context> weakContext; // 弱引用

    /**
     * Tail of the chain as last linked. replaceFilter skips removeAllTargets on this node, so the
     * targets attached downstream of the current tail survive a relink.
     */
    protected FrameData lastRender;
    /**
     * Holds one filter per FilterType key. TRANSFER entries are linked and destroyed here, but
     * genVerifyFilter never creates one.
     */
    protected SparseArray<FastImageRenderFilter> renderers = new SparseArray<>();
    /**
     * Selects what createCustomFilter builds ("Lookup", "Mirror" or "FishEye"). setSLVideoFilter
     * only ever sets "Lookup", and while it is empty replaceFilter links no custom filter.
     */
    protected String filterName;
    protected Bitmap watermark = null;
    protected float watermarkX = 0.0f;
    protected float watermarkY = 0.0f;
    protected float watermarkWidth = 0.0f;

    /**
     * Lookup table used to build a LookupFilter; the custom filter is linked after beauty only
     * while this is non-null.
     */
    private Bitmap videoFilterBitmap;

    /**
     * True places the custom filter between the source and the FaceUnity filter; false places it
     * after FaceUnity.
     */
    private boolean filterBefore = false;

    protected int videoWidth;
    protected int videoHeight;
    /*
     * 设置滑动回调
     *
     */
    private IVideoViewSlideCallback videoViewSlideCallBack;
    //view回调
    IRenderViewCallbackInternal.ISLViewCallback previewCallback;
    /**
     * Head of the chain, made by the subclass in createGraphSource and null until then;
     * setupGraphInternal and replaceFilter create it on demand.
     */
    protected FrameData source = null;

    abstract void onSnapImage(Bitmap bitmap);

    /**
     * Swipe state carried across touch events; only onViewTouched reads or writes it.
     */
    private boolean mMoved = false;
    private boolean leftMove = false;
    private boolean rightMove = false;
    private float mLastX = 0;
    private float mLastY = 0;

    /**
     * Blocks construction without a context and video size.
     */
    private SLBaseGraphManager() {
    }

    /**
     * No source or filter is made here. The view callback built below is what routes view
     * lifecycle and touch events into the hooks of this class.
     */
    SLBaseGraphManager(Context context, int videoWidth, int videoHeight) {
        FURenderer.a(context);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        videoView = null;
        weakContext = new WeakReference<>(context);
        previewCallback = new IRenderViewCallbackInternal.ISLViewCallback() {
            @Override
            public void SLViewCreated(int width, int height) {
                SLGraphViewCreated(width, height);
            }

            @Override
            public void SLViewUpdated(int width, int height) {
                SLGraphViewUpdated(width, height);
            }

            @Override
            public void SLViewDestroyed() {
                SLGraphViewDestroyed();
            }

            @Override
            public void SLViewFirstDrawFrame() {
                SLGraphViewFirstDrawFrame();
            }

            // Swipe detection on the view's touch types. A move of more than 0.01 in |dx| + |dy|
            // from the previous event records a pending swipe: growing x sets leftMove, otherwise
            // rightMove is set. For example, previous x 0.40 and a move to 0.45 give dx 0.05, so
            // leftMove is set. The finger-up delivers the swipe through left() or right() and is
            // not forwarded; an up without a swipe (a tap) goes to SLGraphViewTouched and the
            // slide callback.
            @Override
            public boolean onViewTouched(int action, float x, float y) {
                if (action == ISLView_TOUCH_TYPE_MOVE) {
                    if (Math.abs(x - mLastX) + Math.abs(y - mLastY) > 0.01f) {
                        mMoved = true;
                        if (x - mLastX > 0) {
                            leftMove = true;
                            rightMove = false;
                        } else {
                            rightMove = true;
                            leftMove = false;
                        }
                    }
                } else if (action == ISLView_TOUCH_TYPE_UP) {
                    if (mMoved) {
                        mMoved = false;
                        if (leftMove) {
                            if (videoViewSlideCallBack != null) {
                                videoViewSlideCallBack.left();
                            }

                            leftMove = false;
                        }
                        if (rightMove) {
                            if (videoViewSlideCallBack != null) {
                                videoViewSlideCallBack.right();
                            }
                            rightMove = false;
                        }
                    } else {
                        SLGraphViewTouched(action, x, y);
                        if (videoViewSlideCallBack != null) {
                            videoViewSlideCallBack.onViewTouched(action, x, y);
                        }

                    }
                } else if (action == ISLView_TOUCH_TYPE_DOWN) {
                    // A new touch only clears mMoved; stale leftMove or rightMove flags are read
                    // only after a later move sets mMoved again.
                    mMoved = false;
                } else if (action == ISLView_TOUCH_TYPE_CANCEL) {
                    mMoved = false;
                }
                // Updated on every action, so each move is measured against the previous event,
                // not against the touch-down point; slow drags under 0.01 per event never count as
                // a swipe.
                mLastX = x;
                mLastY = y;
                return true;
            }
        };
    }

    /**
     * view创建时调用。
     */
    protected void SLGraphViewCreated(int width, int height) {

    }

    /**
     * view更新尺寸时调用。
     */
    protected void SLGraphViewUpdated(int width, int height) {

    }

    /**
     * view销毁时调用。
     */
    protected void SLGraphViewDestroyed() {

    }

    /**
     * view绘制第一帧时调用。
     */
    protected void SLGraphViewFirstDrawFrame() {

    }

    /**
     * view被点击时调用。
     */
    protected boolean SLGraphViewTouched(int action, float x, float y) {
        // Default ignores taps; subclasses override it to react.
        return false;
    }

    /**
     * Entry point for a captured bitmap, passed on to the subclass's onSnapImage.
     */
    public void onBitmap(Bitmap bitmap) {
        onSnapImage(bitmap);
    }

    /**
     * 由子类实现，创建渲染链的source。
     */
    protected abstract void createGraphSource();

    /**
     * 创建渲染链的source，并添加水印filter。
     */
    protected void setupGraphInternal() {
        // If the subclass still provides no source, nothing is linked and lastRender keeps its old
        // value.
        if (source == null) {
            this.createGraphSource();
            if (source == null) {
                return;
            }
        }

        FrameData lastRenderFilter = source;

        // 水印处理
        if (renderers.get(FilterType.WaterMark) == null) {
            BitmapOverlayFilter waterMarkFilter = new BitmapOverlayFilter(weakContext.get());
            renderers.put(FilterType.WaterMark, waterMarkFilter);

            // The filter is linked even without a bitmap; setWaterMark applies the image and
            // region later through genVerifyFilter.
            if (watermark != null) {
                waterMarkFilter.setBitmap(
                        watermark);
                waterMarkFilter.setRegion(watermarkX,
                        watermarkY, watermarkWidth);
            }
            lastRenderFilter.addTarget(waterMarkFilter);
            lastRenderFilter = waterMarkFilter;
        }
        lastRender = lastRenderFilter;
    }


    public synchronized void onCameraChange(int camera) {
        // genVerifyFilter creates and links the FaceUnity filter when it is missing, so a camera
        // switch alone adds the beauty stage to the chain.
        FaceUnityFilter filter = (FaceUnityFilter) genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }
        // The back camera gets 90 degrees, and any other facing value gets 270.
        filter.setOrientation(camera, (camera == Camera.CameraInfo.CAMERA_FACING_BACK) ? 90 : 270);
    }

    public void captureFilterFrame(Bitmap bitmap) {
    }

    /**
     * 设置滤镜。
     *
     * @param bitmap 色彩查找表，传空即可清除滤镜效果
     */


    public void setSLVideoFilter(Bitmap bitmap) {
        // A lookup is applied only when the bitmap is non-null and no other custom filter name is
        // set. A null bitmap, or a set name such as "Mirror", goes to the clearing branch, which
        // removes whatever custom filter exists.
        if ((TextUtils.isEmpty(filterName) || "Lookup".equals(filterName)) && bitmap != null) {
            filterName = "Lookup";
            videoFilterBitmap = bitmap;
            // Before a source exists, only the name and bitmap are stored; the LookupFilter is
            // built from videoFilterBitmap once genVerifyFilter creates the custom entry.
            if (source == null) {
                return;
            }

            // On the first call this creates a LookupFilter from videoFilterBitmap and relinks the
            // chain; on later calls it swaps the table in the existing filter.
            FastImageRenderFilter filter = genVerifyFilter(FilterType.CUSTOM_FILTER);
            if (filter != null) {
                ((LookupFilter) filter).setLookupBitmap(bitmap);
            }

            // The FaceUnity renderer's filter selection is set only if that filter already exists;
            // it is not created here.
            FastImageRenderFilter renderFilter = renderers.get(FilterType.FaceUnity);
            if (renderFilter != null) {
                ((FaceUnityFilter) renderFilter)
                        .getRenderer()
                        .onFilterNameSelected(new d_2("origin").b());
            }
        } else {
            // clear filter
            FastImageRenderFilter filter = renderers.get(FilterType.CUSTOM_FILTER);
            // The custom filter is destroyed, removed and unlinked, but filterName and
            // videoFilterBitmap keep their values.
            if (filter != null) {
                filter.removeAllTargets();
                filter.destroy();
                renderers.remove(FilterType.CUSTOM_FILTER);
                this.replaceFilter();
            }
        }
    }

    public void destroy() {
        // The bitmap passed to setWaterMark is recycled here, so callers must not use it after
        // destroy.
        if (watermark != null && !watermark.isRecycled()) {
            watermark.recycle();
            watermark = null;
        }

        // Each filter is detached right away, while its destroy is handed to
        // EglContextManager.executeTask.
        FastImageRenderFilter beautyFilter = renderers.get(FilterType.FaceUnity);
        if (beautyFilter != null) {
            beautyFilter.removeAllTargets();
            EglContextManager.executeTask(beautyFilter::destroy, true);
        }

        FastImageRenderFilter varietyFilter = renderers.get(FilterType.CUSTOM_FILTER);
        if (varietyFilter != null) {
            varietyFilter.removeAllTargets();
            EglContextManager.executeTask(varietyFilter::destroy, true);
        }

        FastImageRenderFilter artFilter = renderers.get(FilterType.TRANSFER);
        if (artFilter != null) {
            artFilter.removeAllTargets();
            EglContextManager.executeTask(artFilter::destroy, true);
        }

        FastImageRenderFilter watermarkFilter = renderers.get(FilterType.WaterMark);
        if (watermarkFilter != null) {
            watermarkFilter.removeAllTargets();
            EglContextManager.executeTask(watermarkFilter::destroy, true);
        }
        // After the map is cleared, a later genVerifyFilter builds fresh filters instead of
        // reusing destroyed ones.
        renderers.clear();
        // View callbacks are cleared before the view is destroyed, so no lifecycle or touch events
        // reach this manager afterwards.
        if (videoView != null) {
            videoView.setSLMediaViewCallback(null);
            videoView.setSLMediaViewUserCallback(null);
            videoView.destroy();
            videoView = null;
        }
    }

    /**
     * 获取对应类型的filter，不存在时创建并加入渲染链。
     *
     * @param index filter类型
     * @return 返回对应的 renderFilter，未知类型返回null
     */
    public FastImageRenderFilter genVerifyFilter(int index) {
        FastImageRenderFilter filter;
        switch (index) {
            case FilterType.FaceUnity: {
                filter = renderers.get(FilterType.FaceUnity);
                if (filter == null) {
                    filter = new FaceUnityFilter(weakContext.get());
                    renderers.put(FilterType.FaceUnity, filter);
                    this.replaceFilter();
                }
                ((FaceUnityFilter) filter).setMode(funcMode);
                return filter;
            }
            case FilterType.WaterMark: {
                filter = renderers.get(FilterType.WaterMark);
                if (filter == null) {
                    filter = new BitmapOverlayFilter(weakContext.get());
                    renderers.put(FilterType.WaterMark, filter);
                    if (watermark != null) {
                        ((BitmapOverlayFilter) filter).setBitmap(
                                watermark);
                        ((BitmapOverlayFilter) filter).setRegion(watermarkX,
                                watermarkY, watermarkWidth);
                    }
                    this.replaceFilter();
                }
                return filter;
            }
            case FilterType.CUSTOM_FILTER: {
                // The filter is built from filterName; with a null name, createCustomFilter
                // returns null and that null is stored and returned.
                filter = renderers.get(FilterType.CUSTOM_FILTER);
                if (filter == null) {
                    filter = this.createCustomFilter(filterName);
                    renderers.put(FilterType.CUSTOM_FILTER, filter);
                    this.replaceFilter();
                }
                return filter;
            }
            case FilterType.ENHANCE: {
                filter = renderers.get(FilterType.ENHANCE);
                if (filter == null) {
                    // replaceFilter never links this entry, so it stays outside the chain.
                    filter = new ExposureFilter();
                    renderers.put(FilterType.ENHANCE, filter);
                }
                return filter;
            }
        }

        // Any other type, TRANSFER included, yields null.
        return null;
    }

    /**
     * 根据名称创建对应的滤镜对象（Lookup、Mirror、FishEye）。
     *
     * @param name 滤镜名称
     * @return 新建的滤镜renderFilter
     */
    private FastImageRenderFilter createCustomFilter(String name) {
        if (name == null) {
            return null;
        }
        // Any existing custom filter is unlinked and destroyed before its replacement is made.
        FastImageRenderFilter filter = renderers.get(FilterType.CUSTOM_FILTER);
        if (filter != null) {
            filter.removeAllTargets();
            filter.destroy();
            renderers.remove(FilterType.CUSTOM_FILTER);
        }
        // 创建新的
        if (name.compareTo("Lookup") == 0) {
            // create video filter by bitmap
            filter = new LookupFilter(videoFilterBitmap);
        } else if (0 == name.compareTo("Mirror")) {
            filter = new MirrorFilter();
        } else if (0 == name.compareTo("FishEye")) {
            filter = new FishEyeFilter();
        }

        renderers.put(FilterType.CUSTOM_FILTER, filter);
        return filter;
    }

    /**
     * First every node except the current tail loses its targets, then the chain is rebuilt from
     * the source. Example: filterBefore false, filterName "Lookup" with a bitmap, and FaceUnity
     * and watermark present gives source → FaceUnity → Lookup → watermark, with lastRender set to
     * the watermark filter.
     */
    protected void replaceFilter() {
        if (source != null) {
            source.removeAllTargets();
        }

        final FastImageRenderFilter beautyFilter = renderers.get(FilterType.FaceUnity);
        // The tail keeps its targets so that downstream consumers stay attached.
        if (beautyFilter != null && beautyFilter != lastRender) {
            beautyFilter.removeAllTargets();
        }

        final FastImageRenderFilter varietyFilter = renderers.get(FilterType.CUSTOM_FILTER);
        if (varietyFilter != null && varietyFilter != lastRender) {
            varietyFilter.removeAllTargets();
        }

        final FastImageRenderFilter artFilter = renderers.get(FilterType.TRANSFER);
        if (artFilter != null && artFilter != lastRender) {
            artFilter.removeAllTargets();
        }

        final FastImageRenderFilter watermarkFilter = renderers.get(FilterType.WaterMark);
        if (watermarkFilter != null && watermarkFilter != lastRender) {
            watermarkFilter.removeAllTargets();
        }

        // The source is checked only after the detach phase, so a chain without a source is left
        // fully detached.
        if (source == null) {
            this.createGraphSource();
            if (source == null) {
                return;
            }
        }

        FrameData lastRenderFilter = source;

        // Placement before beauty needs only a non-empty filterName, while placement after beauty
        // also needs videoFilterBitmap; a Mirror or FishEye filter with filterBefore false links
        // only if a lookup bitmap was set.
        if (varietyFilter != null
                && !TextUtils.isEmpty(filterName)
                && filterBefore) {  // add filter before sticker
            lastRenderFilter.addTarget(varietyFilter);
            lastRenderFilter = varietyFilter;
        }

        // add beauty effect
        if (beautyFilter != null) {
            lastRenderFilter.addTarget(beautyFilter);
            lastRenderFilter = beautyFilter;
        }

        if (varietyFilter != null
                && !TextUtils.isEmpty(filterName)
                && videoFilterBitmap != null
                && !filterBefore) {
            lastRenderFilter.addTarget(varietyFilter);
            lastRenderFilter = varietyFilter;
        }

        if (artFilter != null) {
            lastRenderFilter.addTarget(artFilter);
            lastRenderFilter = artFilter;
        }

        if (watermarkFilter != null) {
            lastRenderFilter.addTarget(watermarkFilter);
            lastRenderFilter = watermarkFilter;
        }
        lastRender = lastRenderFilter;

    }

    /**
     * Values are stored first so that a filter created inside genVerifyFilter picks them up; they
     * are then set again to cover a filter that already existed.
     */
    public void setWaterMark(Bitmap bitmap, float x, float y, float width) {
        watermark = bitmap;
        watermarkX = x;
        watermarkY = y;
        watermarkWidth = width;

        FastImageRenderFilter filter = genVerifyFilter(FilterType.WaterMark);
        if (filter == null) {
            return;
        }

        ((BitmapOverlayFilter) filter).setBitmap(watermark);
        ((BitmapOverlayFilter) filter).setRegion(x, y, width);
    }


    /**
     * Takes effect the next time genVerifyFilter fetches the FaceUnity filter.
     */
    public void setFuncType(int funcType) {
        funcMode = funcType;
    }

    public void setVideoViewSlideCallBack(IVideoViewSlideCallback videoViewSlideCallBack) {
        this.videoViewSlideCallBack = videoViewSlideCallBack;
    }

    /**
     * The FaceUnity filter is created if needed, and the listener then receives its frame and face
     * callbacks; AgoraChat relies on this to feed the call.
     */
    public void captureVideoFrame(OnRendererStatusListener onRendererStatusListener) {
        FaceUnityFilter filter = (FaceUnityFilter) genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }

        filter.setStatusListener(onRendererStatusListener);
    }

    /**
     * The FaceUnity filter is created if needed, and open switches whether it renders to a buffer.
     */
    public void openStream(boolean open) {
        FaceUnityFilter filter = (FaceUnityFilter) genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }

        filter.setRenderToBuffer(open);
    }

    public void setFilterBeforeSticker(boolean isFilterBeforeSticker) {
        // The chain is relinked only when the placement actually changes.
        if (filterBefore != isFilterBeforeSticker) {
            filterBefore = isFilterBeforeSticker;
            this.replaceFilter();
        }
    }

}
