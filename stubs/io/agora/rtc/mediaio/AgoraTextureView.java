package io.agora.rtc.mediaio;

import android.content.Context;
import android.view.TextureView;

import io.agora.rtc.gl.EglBase;

/**
 * Stand-in (Agora RTC SDK): the view a remote user's video is drawn in, with its frame settings.
 */
public class AgoraTextureView extends TextureView {
    private EglBase.Context eglContext;
    private MediaIO.BufferType bufferType;
    private MediaIO.PixelFormat pixelFormat;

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
}
