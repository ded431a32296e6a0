/*
 * Defines what SLMediaVideoView needs from a render view: register the surface-texture listener,
 * set rotation and render mode, react to a video size, and expose itself as a View for the layout.
 * ISLViewCallback is the outward callback for surface lifecycle, first frame and touches.
 */
package com.cynevel.slmediasdkandroid.ui;

import android.view.View;

import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;

public interface IRenderViewCallbackInternal {

    /**
     * Set the callback for IFastImageSurfaceTextureListener.
     * 将如下回调赋给具体实现的SurfaceView或者TextureView。
     *
     * @see IFastImageSurfaceTextureListener
     */
    void setSurfaceTextureCallback(IFastImageSurfaceTextureListener callback);

    void setVideoRotation(int degree);

    void setRenderMode(int mode);

    void setVideoSize(int videoWidth, int videoHeight);

    View getView();

    public interface ISLViewCallback {
        /**
         * These four codes are the values passed as the type argument of onViewTouched.
         */
        public final int ISLView_TOUCH_TYPE_DOWN = 0;
        public final int ISLView_TOUCH_TYPE_MOVE = 1;
        public final int ISLView_TOUCH_TYPE_UP = 2;
        public final int ISLView_TOUCH_TYPE_CANCEL = 3;
        void SLViewCreated(int width, int height);
        void SLViewUpdated(int width, int height);
        void SLViewDestroyed();
        void SLViewFirstDrawFrame();
        boolean onViewTouched(int type, float x, float y);
    }
}
