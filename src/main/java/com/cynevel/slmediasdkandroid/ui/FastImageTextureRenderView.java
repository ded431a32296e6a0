/*
 * Wraps the fast-image TextureView so that SLMediaVideoView can hold it as its render child
 * through IRenderViewCallbackInternal. The container registers itself by calling
 * setSurfaceTextureCallback, which adds it as a surface-texture listener, so creation, update,
 * destroy, first-frame and touch events flow back to it. Rotation requests are forwarded to
 * setRenderRotation. Unlike the SurfaceView variant, this is the only view type that
 * SLMediaVideoView detaches from its source when the surface is destroyed, and the only one that
 * takes setFastImageRenderViewDirection.
 */
package com.cynevel.slmediasdkandroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.view.TDFITextureView;

public class FastImageTextureRenderView extends TDFITextureView implements IRenderViewCallbackInternal{
    public FastImageTextureRenderView(Context context) {
        super(context);
        initView(context);
    }

    public FastImageTextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FastImageTextureRenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
    }



    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public View getView() {
        return this;
    }

    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(FastImageTextureRenderView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(FastImageTextureRenderView.class.getName());
    }


    @Override
    public void setSurfaceTextureCallback(IFastImageSurfaceTextureListener callback) {
        super.addSurfaceTextureListener(callback);
    }

    @Override
    public void setVideoRotation(int degree) {
        super.setRenderRotation(degree);
    }

    /**
     * Only a positive width and a positive height trigger requestLayout, and the sizes themselves
     * are not kept. A call such as (640, 0) is ignored.
     */
    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            requestLayout();
        }
    }
}
