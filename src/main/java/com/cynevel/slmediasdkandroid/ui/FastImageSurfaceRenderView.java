/*
 * Wraps the fast-image SurfaceView so that SLMediaVideoView can use it through
 * IRenderViewCallbackInternal. Surface-texture events reach the listener through
 * addSurfaceTextureListener, and rotation goes to setRenderRotation. Accessibility events and node
 * info report the class name of FastImageTextureRenderView, just as the texture variant does.
 */
package com.cynevel.slmediasdkandroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.view.TDFISurfaceView;

public class FastImageSurfaceRenderView extends TDFISurfaceView implements IRenderViewCallbackInternal{
    public FastImageSurfaceRenderView(Context context) {
        super(context);
    }

    public FastImageSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
     * The size values are not stored. Only when both are positive is a new layout pass requested.
     * For example, (1280, 720) calls requestLayout, but (0, 720) does nothing.
     */
    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            requestLayout();
        }
    }
}
