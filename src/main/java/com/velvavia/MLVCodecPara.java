package com.velvavia;

/**
 * Video encoder settings handed to the native library, which reads the fields by name.
 */
public class MLVCodecPara {
    public int codecType;
    public int width;
    public int height;
    public int bitrate;
    public int fpsNum;
    public int fpsDen;
    public int gop;
    public int colorsp;
    public long sharedEGLContext;

    public MLVCodecPara(int codecType, int width, int height, int bitrate) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
