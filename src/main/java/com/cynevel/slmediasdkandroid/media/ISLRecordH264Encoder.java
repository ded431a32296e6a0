/*
 * H.264 encoder contract: open with a size, tune FPS, bitrate and GOP, encode timestamped frames
 * into a VideoFrame array, then close.
 */
package com.cynevel.slmediasdkandroid.media;

public interface ISLRecordH264Encoder {
    class VideoFrame {
        public boolean config;
        public long pts;
        public long dts;
        public byte[] frameData;
        public int length;
    }

    boolean openEncoder(int width, int height);
    boolean encodeFrame(byte[] data, int length, long timeStamp, ISLRecordH264Encoder.VideoFrame[] outVideoFrame);
    boolean setEncodeFPS(int fps);
    boolean setEncodeBitrate(int bitrate);
    boolean setEncodeGOP(int gop);
    boolean closeEncoder();
}
