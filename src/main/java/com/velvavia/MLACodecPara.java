package com.velvavia;

/**
 * Audio encoder settings handed to the native library, which reads the fields by name.
 */
public class MLACodecPara {
    public int codecType;
    public int channels;
    public int sampleRate;
    public int sampleBits;
    public int bitrate;
    public int profile;

    public MLACodecPara(int codecType, int channels, int sampleRate, int sampleBits, int bitrate, int profile) {
        this.codecType = codecType;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.bitrate = bitrate;
        this.profile = profile;
    }
}
