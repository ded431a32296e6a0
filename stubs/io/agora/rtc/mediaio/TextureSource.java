package io.agora.rtc.mediaio;

import java.lang.ref.WeakReference;

import io.agora.rtc.gl.EglBase;

/**
 * Stand-in (Agora RTC SDK): a custom video source sharing an EGL context; the engine opens it with
 * its frame consumer, starts, stops and closes it, and the hooks follow.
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

    public boolean open(IVideoFrameConsumer consumer) {
        mConsumer = new WeakReference<>(consumer);
        return onCapturerOpened();
    }

    public boolean start() {
        return onCapturerStarted();
    }

    public void stop() {
        onCapturerStopped();
    }

    public void close() {
        onCapturerClosed();
        mConsumer = null;
    }
}
