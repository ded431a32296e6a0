/*
 * Collects audio and video encoding settings through setters, then builds a native recording
 * pipeline from them on a separate thread. InitMediaContext starts that thread, which initialises
 * the native library, sets up file output, the muxer and each configured encoder, and reports any
 * setup failure through the registered message handler. Frame writes are dropped until the thread
 * has started the library. close waits for that thread, shuts the library down and, when a
 * rotation was set, remuxes the written MP4 with it. The setters must run before InitMediaContext,
 * because the thread reads the fields once while it sets up.
 */
package com.velvavia;

import cn.talvafen.anymedialib.Utility;

public class MediaLiveContext {
    public static final String logTag = "MediaLiveContext";
    // defination for the outputType
    public static final int ML_OUTPUT_FILE = 1;
    public static final int ML_OUTPUT_FILE_MAP = 2;

    // defination for the sourceType
    public static final int ML_SOURCE_TYPE_CAMERA = 0;

    // defination for the container type
    public static final int ML_CONTAINER_MP4 = 0;

    // defination for the container mux config
    public static final int ML_CONTAINER_MUX_VIDEO_BITRATE = 0;
    public static final int ML_CONTAINER_MUX_AUDIO_BITRATE = 1;
    public static final int ML_CONTAINER_MUX_VIDEO_FPS = 2;

    // defination for the video encoder type
    public static final int ML_VENCODER_None = 1;
    public static final int ML_VENCODER_X264 = 2;
    public static final int ML_VENCODER_SURFACE_MEDIACODEC = 3;
    public static final int ML_VENCODER_MEDIACODEC = 4;

    // defination for the video codec type
    public static final int ML_VCODEC_H264 = 6;
    public static final int ML_VCODEC_X264 = 7;

    // defination for the audio encoder type
    public static final int ML_AENCODER_None = 16;
    public static final int ML_AENCODER_FDK_AAC = 17;

    // defination for the audio codec type
    public static final int ML_ACODEC_AAC_LC = 1;
    public static final int ML_ACODEC_AAC_HE = 2;
    public static final int ML_ACODEC_AAC_HEv2 = 3;
    public static final int ML_ACODEC_MP1_LAYER1 = 4;
    public static final int ML_ACODEC_MP1_LAYER2 = 5;

    // defination for the data resource type
    public static final int ML_VIDEO_I420_DATA = 0;
    public static final int ML_VIDEO_RGB24_DATA = 1;
    public static final int ML_VIDEO_BGRA32_DATA = 2;
    public static final int ML_VIDEO_NV12_DATA = 3;
    public static final int ML_VIDEO_H264_DATA = 4;
    public static final int ML_VIDEO_NV21_DATA = 5;
    public static final int ML_VIDEO_OPENGL_TEXTURE_ID = 6;
    public static final int ML_AUDIO_PCM_DATA = 10;
    public static final int ML_AUDIO_AAC_DATA = 11;

    // defination for the push cache count
    public static final int ML_PUSH_VIDEO_CACHE_COUNT = 3;
    public static final int ML_PUSH_AUDIO_CACHE_COUNT = 4;

    // defination for the statistic key count
    public static final int ML_STATISTIC_KEY_COUNT = 5;

    private Thread mInitThread;
    /**
     * Set by the init thread after _initMediaLib, so a later InitMediaContext call skips native
     * initialisation.
     */
    private volatile boolean isInit = false;
    private String mWritePath;
    private boolean mHasVideo = false;
    private boolean mHasAudio = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoBitrate = 0;
    /**
     * Defaults of 2 and 25 apply only until setVideoEncodeParams succeeds.
     */
    private int mVideoEncodeGOP = 2;
    private int mVideoEncodeFPS = 25;
    private int mAudioSamplerate = 44100;
    private int mAudioSampleBits = 16;    // bits of the audio source data
    private int mAudioBitrate = 128000;
    private int mAudioChannels = 2;
    private int mVideoColorSpace = 0;
    private long mSharedEGLContext = 0;
    private float mPushRate = 1.0f;
    /**
     * Written by the init thread and read by the threads that write frames, so it is volatile.
     */
    private volatile boolean mStarted = false;
    private MediaLiveMessageHandler mMsgHandler = null;
    private int mVideoEncodeType;
    private int mAudioEncodeType;
    private IMediaLibAudioTrackHandler mAudioTrackHandler = null;

    private int mRotation = 0;

    /**
     * Neither stream is enabled, and both encoder types are None, until setAudioParams or
     * setVideoEncodeParams succeeds.
     */
    public MediaLiveContext(String writePath, MediaLiveMessageHandler msgHandler) {
        mWritePath = writePath;
        mMsgHandler = msgHandler;
        mHasVideo = false;
        mHasAudio = false;
        mVideoEncodeType = ML_VENCODER_None;
        mAudioEncodeType = ML_AENCODER_None;
    }


    /**
     * Returns 0 when no handler is registered; the handler receives the length before the buffer
     * and offset.
     */
    private int fetchAudioTrackPCM(byte[] buf, int bufOffset, int bufLen, long dts) {
       if (null != mAudioTrackHandler) {
           return mAudioTrackHandler.fetchAudioTrackPCM(bufLen, buf, bufOffset, dts);
       }

       return 0;
    }

    private void onMsgCallback(int msgType, int param) {
        if (null != mMsgHandler) {
            mMsgHandler.onMessageCallback(msgType, param);
        }
    }

    /**
     * Returns at once; the setup runs on "init thread", and its outcome reaches the caller only
     * through the message handler or through frames starting to be accepted.
     */
    public void InitMediaContext(final int outputType, final int containerType, int enableStatistic) {
        mInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int nRet = 0;
                if (!isInit) {
                    _initMediaLib();
                    isInit = true;
                }
                fetchAudioTrackPCM(null, 0, 0, 0);
                // Any other output type skips file setup and keeps nRet at 0, so setup goes on to
                // the muxer.
                if (outputType == ML_OUTPUT_FILE || outputType == ML_OUTPUT_FILE_MAP) {
                    nRet = _setupFileOutput(mWritePath);
                } else {
                    nRet = 0;
                }

                if (nRet >= 0) {

                    // A negative return from any native setup step counts as failure.
                    nRet = _setupMuxer(containerType, 1);
                    if (nRet >= 0) {
                        if (mHasVideo) {
                            // The frame rate is passed as the fraction fpsNum/fpsDen, so 25 fps
                            // becomes 25/1.
                            MLVCodecPara vCodecPara = new MLVCodecPara(ML_VCODEC_H264, mVideoWidth, mVideoHeight, mVideoBitrate);
                            vCodecPara.fpsDen = 1;
                            vCodecPara.fpsNum = mVideoEncodeFPS;
                            vCodecPara.gop = mVideoEncodeGOP;
                            vCodecPara.sharedEGLContext = mSharedEGLContext;
                            // The x264 encoder is paired with the x264 codec type; every other
                            // encoder keeps H264.
                            if (mVideoEncodeType == ML_VENCODER_X264)
                                vCodecPara.codecType = ML_VCODEC_X264;
                            vCodecPara.colorsp = mVideoColorSpace;
                            nRet = _setupVideoEncoder(mVideoEncodeType, vCodecPara);
                            // Returning here leaves mStarted false, so every later frame write is
                            // dropped; the message parameter carries the encoder type that failed.
                            if (nRet < 0) {
                                onMsgCallback(MediaLiveMessage.ML_SETUP_CODEC_FAILED, mVideoEncodeType);
                                return;
                            }
                        }

                        if (mHasAudio) {
                            // Audio is always set up as AAC LC, whichever encoder type is used.
                            MLACodecPara aCodecPara = new MLACodecPara(ML_ACODEC_AAC_LC,
                                    mAudioChannels, mAudioSamplerate, mAudioSampleBits, mAudioBitrate, 0);
                            nRet = _setupAudioEncoder(mAudioEncodeType, aCodecPara);
                            if (nRet < 0) {
                                onMsgCallback(MediaLiveMessage.ML_SETUP_CODEC_FAILED, mAudioEncodeType);
                                return;
                            }
                        }

                        // mStarted is set only after the library has started, so no frame reaches
                        // the native side before that.
                        _startMediaLib();
                        mStarted = true;
                    } else {
                        onMsgCallback(MediaLiveMessage.ML_SETUP_CONTAINER_FAILED, 0);
                    }
                } else {
                    onMsgCallback(MediaLiveMessage.ML_SETUP_OUTPUT_FAILED, 0);
                }
            }
        }
                , "init thread");

        if (null != mInitThread) {
            try {
                mInitThread.start();
            } catch (IllegalStateException e) {
            }
        }
    }

    public void close() {
        try {
            // Waiting here keeps _closeMediaLib from running while setup is still in progress;
            // InitMediaContext must have been called first, because this joins mInitThread.
            mInitThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        _closeMediaLib();
        // The remux reads the file only after _closeMediaLib has finished writing it.
        if (mRotation!=0){
            Utility remuxUtility = new Utility();
            remuxUtility.remuxMp4(mWritePath,mRotation);
        }
    }

    public void registerAudioTrackHandler(IMediaLibAudioTrackHandler handler) {
        mAudioTrackHandler = handler;
    }

    /**
     * For example, 2 channels, 44100 Hz, 16 bits and 128000 bps are accepted, while a bitrate of
     * 23000 or a rate of 32000 Hz is rejected. A rejected call leaves every field unchanged.
     */
    public boolean setAudioParams(int channels, int sampleRate, int sampleBits, int bitrate, boolean useFdkEnc) {
        if (channels < 1 || channels > 2 || bitrate < 24000) {
            return false;
        }
        if (sampleRate != 22050 && sampleRate != 44100 && sampleRate != 48000) {
            return false;
        }
        if (sampleBits != 8 && sampleBits != 16) {
            return false;
        }
        mHasAudio = true;
        mAudioChannels = channels;
        mAudioSamplerate = sampleRate;
        mAudioSampleBits = sampleBits;
        mAudioBitrate = bitrate;
        // Without FDK the encoder type stays as it was, None from the constructor, so
        // writeAudioFrame passes the data on as AAC.
        if (useFdkEnc) {
            mAudioEncodeType = ML_AENCODER_FDK_AAC;
        }
        return true;
    }

    public void setRotation(int rotation){
        mRotation = rotation;
    }

    public void setVideoColorSpace(int colorSpace) {
        mVideoColorSpace = colorSpace;
    }

    public boolean setVideoEncodeParams(int width, int height, int bitrate, int fps, int iFrameInterval, int encodeType) {
        // The bitrate must be above 100000, so exactly 100000 is rejected; a rejected call leaves
        // the video settings unchanged.
        if (width <= 0 || height <= 0 || bitrate <= 100000 || fps <= 0 || iFrameInterval <= 0) {
            return false;
        }
        mHasVideo = true;
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoBitrate = bitrate;
        mVideoEncodeFPS = fps;
        mVideoEncodeGOP = iFrameInterval;
        // The encoder type is stored without checking and goes to _setupVideoEncoder as given.
        mVideoEncodeType = encodeType;
        return true;
    }

    /**
     * Copied into the video codec parameters during setup.
     */
    public void setVideoRenderSharedEGLContext(long sharedContext) {
        mSharedEGLContext = sharedContext;
    }

    /**
     * Frames are dropped unless setAudioParams has succeeded and setup has started the library.
     * With an encoder the data is passed as raw PCM; without one it is passed as already encoded
     * AAC.
     */
    public void writeAudioFrame(byte[] data, int size, long dts) {
        if (mHasAudio && mStarted) {
            if (mAudioEncodeType != ML_AENCODER_None) {
                _writeAudioFrame(data, ML_AUDIO_PCM_DATA, size, dts);
            } else {
                _writeAudioFrame(data, ML_AUDIO_AAC_DATA, size, dts);
            }
        }
    }

    public void writeVideoFrame(byte[] data, int resType, int size, long pts, long dts) {
        // Frames before setup has started the library, or after it failed, are dropped.
        if (mHasVideo && mStarted) {
            // The native method takes dts before pts, so the two are swapped relative to this
            // method's parameters.
            _writeVideoFrame(data, resType, size, dts, pts);

        }
    }

    /**
     * Native counterparts of the setup, start, close and frame-write steps; each setup method
     * returns a negative value on failure.
     */
    private native void _initMediaLib();

    private native void _startMediaLib();

    private native void _closeMediaLib();

    private native int _setupFileOutput(String strOutputPath);

    private native int _setupMuxer(int containerType, int enableStatistic);

    private native int _setupVideoEncoder(int encoderType, MLVCodecPara vCodecPara);

    private native int _setupAudioEncoder(int encoderType, MLACodecPara aCodecPara);

    private native void _writeVideoFrame(byte[] videoData, int videoResType, int videoSize, long dts_ms, long pts_ms);

    private native void _writeAudioFrame(byte[] audioData, int audioResType, int audioSize, long dts_ms);
}
