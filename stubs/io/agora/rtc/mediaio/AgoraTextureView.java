package io.agora.rtc.mediaio;

import android.content.Context;
import android.view.TextureView;

import io.agora.rtc.gl.EglBase;

/**
 * Stand-in (Agora RTC SDK): the view a remote user's video is drawn in, with its frame settings;
 * it keeps the last I420 frame the engine hands it (nothing is drawn).
 */
public class AgoraTextureView extends TextureView {
    private EglBase.Context eglContext;
    private MediaIO.BufferType bufferType;
    private MediaIO.PixelFormat pixelFormat;
    private volatile byte[] frame;
    private volatile int frameWidth, frameHeight;

    public AgoraTextureView(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext) {
        eglContext = sharedContext;
    }

    public void setBufferType(MediaIO.BufferType bufferType) {
        this.bufferType = bufferType;
    }

    public void setPixelFormat(MediaIO.PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void renderFrame(byte[] i420, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        frame = i420;
    }
}
