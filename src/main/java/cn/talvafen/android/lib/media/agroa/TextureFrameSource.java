/*
 * Extends Agora's TextureSource to expose capture state and the frame consumer as public fields,
 * and to let size and pixel format change after construction. The capturer lifecycle hooks keep
 * these fields current: opening caches the consumer, starting sets capturing, and stopping or
 * closing clears it. The buffer type is reported as a byte array.
 */
package cn.talvafen.android.lib.media.agroa;

import io.agora.rtc.gl.EglBase;
import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.MediaIO;
import io.agora.rtc.mediaio.TextureSource;

public class TextureFrameSource extends TextureSource {

    public boolean capturing;
    public IVideoFrameConsumer consumer;

    public TextureFrameSource(EglBase.Context eglContext, int width, int height) {
        super(eglContext, width, height);
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public int getBufferType() {
        return MediaIO.BufferType.BYTE_ARRAY.intValue();
    }

    @Override
    protected void onCapturerClosed() {
        this.capturing = false;
    }

    @Override
    protected boolean onCapturerOpened() {
        // Caches the consumer held by mConsumer, and stop or close leave it set, so only a later
        // open replaces it.
        this.consumer = mConsumer.get();
        return true;
    }

    @Override
    protected boolean onCapturerStarted() {
        this.capturing = true;
        return true;
    }

    @Override
    protected void onCapturerStopped() {
        this.capturing = false;
    }

    public void setPixelFormat(MediaIO.PixelFormat pixelFormat) {
        mPixelFormat = pixelFormat.intValue();
    }
}
