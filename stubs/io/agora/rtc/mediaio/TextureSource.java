package io.agora.rtc.mediaio;

import java.lang.ref.WeakReference;

import io.agora.rtc.gl.EglBase;

/**
 * Stand-in (Agora RTC SDK): a custom video source sharing an EGL context; the engine opens,
 * starts, stops and closes it through the hooks.
 */
public abstract class TextureSource {
    protected int mWidth, mHeight, mPixelFormat;
    protected WeakReference<IVideoFrameConsumer> mConsumer;
    private final EglBase.Context eglContext;

    public TextureSource(EglBase.Context eglContext, int width, int height) {
        this.eglContext = eglContext;
        mWidth = width;
        mHeight = height;
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public abstract int getBufferType();

    protected abstract boolean onCapturerOpened();

    protected abstract boolean onCapturerStarted();

    protected abstract void onCapturerStopped();

    protected abstract void onCapturerClosed();
}
