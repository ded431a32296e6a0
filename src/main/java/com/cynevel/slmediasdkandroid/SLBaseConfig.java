/*
 * Holds audio and video encoding settings as plain fields with defaults, changed through setters.
 * There are no getters, so only code in this package reads the values. The one setter with a side
 * effect is setVideoResolution, which also picks a bitrate for some resolutions, so calling it
 * after another bitrate choice overwrites that choice.
 */
package com.cynevel.slmediasdkandroid;

public class SLBaseConfig {
    int mAudioSample = 44100;
    int mAudioBitrate = 64;
    int mAudioChannels = 2;//立体声
    int mVideoFPS = 30;//帧率
    int mVideoResolution = SLMediaConstants.VIDEO_RESOLUTION_TYPE_360_640;
    int mVideoBitrate = 800;
    int mVideoEncodeGop = 3;
    boolean mHardwareAccel = true;
    boolean mEnableCustomVideoResolution = false;
    int mCustomeVideoWidth = 540;
    int mCustomeVideoHeight = 960;
    int mEncoderMode = SLMediaConstants.VIDEO_ENCODER_MODE_PRESERVE_AR;
    float mEncoderRatio = 1.0f;//标准分辨率
    //开启自定义视频分辨率
    public void enableCustomVideoResolution(boolean enable, int width, int height) {
        this.mEnableCustomVideoResolution = enable;
        if (mEnableCustomVideoResolution) {
            this.mCustomeVideoWidth = width;
            this.mCustomeVideoHeight = height;
        }
    }

    public void setAudioBitrate(int audioBitrate) {
        this.mAudioBitrate = audioBitrate;
    }

    /**
     * 设置音频声道
     * @param channels  声道数
     */
    public void setAudioChannels(int channels) {
        this.mAudioChannels = channels;
    }

    public void setAudioSampleRate(int sampleRate) {
        this.mAudioSample = sampleRate;
    }

    /**
     * 设置关键帧间隔
     */
    public void setVideoEncodeGop(int gopSize) {
        this.mVideoEncodeGop = gopSize;
    }

    /**
     * 设置编码分辨率
     * @param mode      编码模式(SLMediaConstants.VIDEO_ENCODER_MODE_PRESERVE_AR 或者 SLMediaConstants.VIDEO_ENCODER_MODE_CUSTOM_AR)
     * @param ratio     编码分辨率(w/h 默认)
     */
    public void setVideoEncoderRatio(int mode, float ratio) {
        this.mEncoderMode = mode;
        this.mEncoderRatio = ratio;
    }

    public void setVideoFPS(int fps) {
        this.mVideoFPS = fps;
    }

    public void setVideoResolution(int resolution) {
        this.mVideoResolution = resolution;
        // Only three types carry a bitrate. For example VIDEO_RESOLUTION_TYPE_720_960 sets 4500,
        // while VIDEO_RESOLUTION_TYPE_540_960 leaves mVideoBitrate at its previous value, 800 by
        // default.
        switch (resolution) {
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_1280:
                this.mVideoBitrate = 6000;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_960:
                this.mVideoBitrate = 4500;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_720:
                this.mVideoBitrate = 3375;
                break;
        }
    }
    public void setVideoBitrate(int videoBitrate) {

    }

}
