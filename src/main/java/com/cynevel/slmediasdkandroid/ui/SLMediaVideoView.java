/*
 * Holds at most one render view as a child and builds it according to displayType, where 2 selects
 * a SurfaceView and 3 selects a TextureView. The container listens to that view's surface events
 * and attaches it as a target of a FrameData source. bindToFastImageSource attaches the view at
 * once only after the surface exists; otherwise onSurfaceTextureCreated attaches it later from the
 * stored textureOutput. destroy detaches and removes the view and queues its GL teardown, and
 * resume rebuilds it from displayType. renderViewCreated and hasLastFrame track the surface and
 * the last shown frame across these calls.
 */
package com.cynevel.slmediasdkandroid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.AbstractViewOutputRender;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.interfaces.IFastImageView;

/**
 * SLMediaVideoView 是一个 FrameLayout，主要作用是容器，
 * 按显示类型创建渲染View，并转发渲染控制和触摸事件。
 */
public class SLMediaVideoView extends FrameLayout implements IFastImageSurfaceTextureListener{

    public static final String TAG = "EMLiveVideoView";

    /**
     * These are the accepted values for setDisplayType; any other value makes it throw. With
     * displayType still at 0, resume creates nothing.
     */
    public static final int RENDER_MODE_FASTIMAGE_SURFACE_VIEW = 2;
    public static final int RENDER_MODE_FASTIMAGE_TEXTURE_VIEW = 3;



    /**
     * This is null before setDisplayType and after destroy, until resume or setDisplayType builds
     * a new view.
     */
    private IRenderViewCallbackInternal renderView = null;
    /**
     * Each render view built in resume and setDisplayType is constructed from the context held
     * here.
     */
    private WeakReference<Context> wrContext;


    private int videoRotationDegree = 0;
    /**
     * The callbacks are volatile, so a value set on one thread is seen by the surface and touch
     * handlers without locking.
     */
    private volatile IRenderViewCallbackInternal.ISLViewCallback viewCallback = null;
    private volatile IRenderViewUserCallback viewUserCallback = null;

    /**
     * The source is kept even while the view is not attached, so that onSurfaceTextureCreated can
     * attach it later.
     */
    private FrameData textureOutput;
    private SLTouchFocusView focusIndicatorView;
    /**
     * renderMode and renderRotation are remembered so that setRenderView can reapply them to every
     * newly built view.
     */
    private int renderMode = 1;
    private int renderRotation = 0;
    private int displayType = 0;
    /**
     * This is true from onSurfaceTextureCreated until onSurfaceTextureDestroyed.
     */
    private boolean renderViewCreated = false;
    /**
     * This array is handed to the view by setCropPoint before every capture.
     */
    private float[] cropPoint = new float[]{0, 0, 1, 1};

    /**
     * Set only when the first frame is drawn and a viewCallback exists. While true, a recreated
     * surface or a resume redraws the last frame.
     */
    private boolean hasLastFrame = false;

    public SLMediaVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public SLMediaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public SLMediaVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SLMediaVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        wrContext = new WeakReference<Context>(context);
    }

    /**
     * Removes the old view from the layout without destroying it, which is left to the caller. A
     * null argument only clears the child. A new view is centred at its wrapped size, then
     * receives the stored rotation and mode, with renderRotation applied last.
     */
    private void setRenderView(IRenderViewCallbackInternal r) {
        if (renderView != null) {
            View view = renderView.getView();
            renderView = null;
            removeView(view);
        }

        if (r == null) {
            return;
        }

        renderView = r;
        View self = renderView.getView();
        self.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(self);

        renderView.setVideoRotation(videoRotationDegree);
        renderView.setRenderMode(renderMode);
        renderView.setVideoRotation(renderRotation);
    }

    public void bindToFastImageSource(FrameData output) {
        if (renderView == null) {
            return;
        }
        // Attaches only when a surface exists. A different output, or null, detaches the view
        // from the previous source.
        if (output != null) {
            // Leaving the old source first keeps the view from being a target of two sources at
            // once.
            if (textureOutput != null && textureOutput != output) {
                textureOutput.removeTarget((GLTextureInputRenderer) renderView);
            }
            // Before the surface exists, the output is only stored here; onSurfaceTextureCreated
            // attaches it later.
            if(renderViewCreated){
                ((IFastImageView)renderView).reInitialize();
                output.addTarget((GLTextureInputRenderer) renderView);
            }
        } else {
            if(textureOutput != null){
                textureOutput.removeTarget((GLTextureInputRenderer) renderView);
            }
        }
        textureOutput = output;
    }

    /**
     * Applying cropPoint on each call means that a setCropPoint made between captures takes effect
     * on the next one. Without a view, the result is null.
     */
    public Bitmap captureViewPicture(int width, float scale, boolean usePbo) {
        if (renderView != null) {
            ((IFastImageView)renderView).setCropPoint(cropPoint);
            return ((IFastImageView)renderView).capturePicture(width,scale, usePbo);
        }
        return null;
    }

    public void clearLastFrame() {
        if (renderView != null) {
            hasLastFrame = false;
            ((IFastImageView)renderView).clearLastFrame();
        }
    }

    /**
     * Takes the render view off the source and out of the layout, then destroys it on the GL
     * thread.
     */
    public void destroy(){
        if(focusIndicatorView != null){
            focusIndicatorView.destroy();
        }
        // renderView becomes null at once, so resume builds a new one; teardown is queued through
        // EglContextManager rather than run on the calling thread.
        final IRenderViewCallbackInternal r = renderView;
        if (r != null && textureOutput != null) {
            textureOutput.removeTarget((GLTextureInputRenderer) r);
        }
        // This only removes the view from the layout; the captured reference r is destroyed by the
        // queued task.
        setRenderView(null);
        EglContextManager.executeTask(()-> {
            if (r != null) {
                ((IFastImageView)r).destroy();
            }
        },true);
    }

    public int getRenderMode() {
        return renderMode;
    }


    /**
     * hasLastFrame becomes true only if a viewCallback is set at that moment.
     */
    public void onFirstDrawFrame() {
        if (viewCallback != null) {
            viewCallback.SLViewFirstDrawFrame();
            hasLastFrame = true;
        }
    }

    public void onSurfaceTextureCreated(int width, int height) {
        if (viewCallback != null) {
            viewCallback.SLViewCreated(width, height);
        }
        // Removing before adding leaves the view attached exactly once, whether or not it was
        // still attached from an earlier surface.
        if(renderView != null && textureOutput != null){
            ((IFastImageView)renderView).reInitialize();
            textureOutput.removeTarget((GLTextureInputRenderer) renderView);
            textureOutput.addTarget((GLTextureInputRenderer) renderView);
            if(hasLastFrame){
                ((IFastImageView)renderView).refreshLastFrame();
            }
        }
        // Set after the attach, so that later bindToFastImageSource calls attach directly.
        renderViewCreated = true;
    }

    public void onSurfaceTextureDestroyed() {
        if (viewCallback != null) {
            viewCallback.SLViewDestroyed();
        }
        // Only the TextureView variant is detached here; a SurfaceView stays a target of the
        // source.
        if(renderView instanceof FastImageTextureRenderView && textureOutput != null){
            textureOutput.removeTarget((GLTextureInputRenderer) renderView);
        }
        renderViewCreated = false;
    }

    public void onSurfaceTextureUpdated(int width, int height) {
        if (viewCallback != null) {
            viewCallback.SLViewUpdated(width, height);
        }
    }

    /**
     * The user callback gets the raw MotionEvent first. The internal callback sees the type code
     * and coordinates only if the user callback did not consume the event.
     */
    public boolean onSurfaceTextureViewTouched(MotionEvent event, int type, float x, float y) {
        boolean consumed = false;
        if (viewUserCallback != null) {
            consumed = viewUserCallback.onViewTouched(event);
        }
        if (!consumed && viewCallback != null) {
            consumed = viewCallback.onViewTouched(type, x, y);
        }
        return consumed;
    }

    /**
     *  重新建立renderView
     *
     */
    public void resume() {
        if (renderView == null) {
            hasLastFrame = false;
            // renderView is assigned before setRenderView, so setRenderView first removes this
            // not-yet-added child, which leaves the layout unchanged, and then adds it. The source
            // is attached later, in onSurfaceTextureCreated.
            if (displayType == RENDER_MODE_FASTIMAGE_TEXTURE_VIEW) {
                renderView = new FastImageTextureRenderView(wrContext.get());
                renderView.setSurfaceTextureCallback(this);
                setRenderView(renderView);
            } else if (displayType == RENDER_MODE_FASTIMAGE_SURFACE_VIEW) {
                renderView = new FastImageSurfaceRenderView(wrContext.get());
                renderView.setSurfaceTextureCallback(this);
                setRenderView(renderView);
            }
        }
        if(renderView != null && hasLastFrame){
            ((IFastImageView)renderView).refreshLastFrame();
        }
    }

    /**
     * The caller's array itself is kept, not a copy, so later edits to it reach the next capture.
     */
    public void setCropPoint(float[] p){
        cropPoint = p;
    }


    /**
     * Passing the current type does nothing. A different type tears the old view down
     * synchronously here, unlike destroy. An invalid type such as 5 still destroys the old view
     * before throwing, and displayType keeps its previous value.
     */
    public void setDisplayType(int type) {
        if(type != displayType){
            if (renderView != null) {
                if (textureOutput != null) {
                    textureOutput.removeTarget((GLTextureInputRenderer) renderView);
                }
                removeView(renderView.getView());
                ((IFastImageView)renderView).destroy();
                renderView = null;
                hasLastFrame = false;
            }
            IRenderViewCallbackInternal r;
            IFastImageView fastImageView;
            if (type == RENDER_MODE_FASTIMAGE_TEXTURE_VIEW) {
                FastImageTextureRenderView rv = new FastImageTextureRenderView(wrContext.get());
                r = rv;
                fastImageView = rv;
            } else if (type == RENDER_MODE_FASTIMAGE_SURFACE_VIEW) {
                FastImageSurfaceRenderView rv = new FastImageSurfaceRenderView(wrContext.get());
                r = rv;
                fastImageView = rv;
            } else {
                throw new RuntimeException("Invalid render mode.");
            }

            r.setSurfaceTextureCallback(this);
            fastImageView.setBackGroundColor(1,1,1,0);
            setRenderView(r);
            // displayType is updated last, so resume later rebuilds the same kind of view.
            displayType = type;
        }
    }

    public void setFastImageRenderViewDirection(int direction, boolean flipHorizontally) {
        // For the SurfaceView variant, this call has no effect.
        if (renderView instanceof FastImageTextureRenderView) {
            ((IFastImageView) renderView).setRotation(direction, flipHorizontally);
        }
    }

    public void setRenderMode(int mode) {
        if (renderView != null) {
            renderView.setRenderMode(mode);
        }
        // The values are stored even with no view, so the next view built gets them through
        // setRenderView.
        renderMode = mode;
    }

    public void setRenderRotation(int degree) {
        if (renderView != null) {
            renderView.setVideoRotation(degree);
        }
        renderRotation = degree;
    }


    /**
     * The callback is replaced rather than chained; passing null stops the surface notifications
     * and touch forwarding.
     */
    public void setSLMediaViewCallback(IRenderViewCallbackInternal.ISLViewCallback callback) {
        viewCallback = callback;
    }

    public void setSLMediaViewUserCallback(IRenderViewUserCallback callback) {
        viewUserCallback = callback;
    }

    /**
     * x and y are fractions of this view's size, and the square is centred on that point with a
     * side of one fifth of the width. For example, with a 1000 by 600 view and x = y = 0.5, the
     * side is 200, the left margin is 400 and the top margin is 200.
     */
    public void showTouchRect(float x, float y) {
        if (focusIndicatorView == null) {
            focusIndicatorView = new SLTouchFocusView(getContext());
            focusIndicatorView.setVisibility(View.VISIBLE);
            // addView with no parameters gives the child FrameLayout parameters, which show casts
            // and changes.
            addView(focusIndicatorView);
        }
        int width = (getRight() - getLeft()) / 5;
        int leftMargin = (int) (x * (getRight() - getLeft())) - width / 2;
        int topMargin = (int) (y * (getBottom() - getTop())) - width / 2;
        focusIndicatorView.show(leftMargin, topMargin, width);
    }

}
