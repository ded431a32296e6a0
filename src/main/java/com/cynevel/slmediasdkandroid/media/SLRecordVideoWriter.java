/*
 * Passes a render graph's video and audio output to a MediaLiveContext, which encodes it and
 * writes an MP4 file. The constructor picks the video path: a texture output render for the
 * surface encoder, or a YUV output render for x264 and MediaCodec. It creates a PCM transfer only
 * for FDK AAC. bindSourceGraphManager sizes, rotates and crops that output and keeps the
 * IAvWriter, and startWrite opens audio input, then sets up and initialises the context. When the
 * context reports start success the audio target is attached; the first PCM frame then fixes the
 * shared firstPTS and attaches the video target, so every frame is written as a millisecond offset
 * from that one timestamp.
 */
package com.cynevel.slmediasdkandroid.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.velvavia.IMediaLibAudioTrackHandler;
import com.velvavia.MediaLiveContext;
import com.velvavia.MediaLiveMessage;
import com.velvavia.MediaLiveMessageHandler;
import com.cynevel.slmediasdkandroid.graph.IAvWriter;

import java.io.IOException;

import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.FITextureOutputRender;
import project.android.fastimage.output.FIYUVOutputRender;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.IFastImageVideoTarget;
import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

/**
 * @brief 主要用来 将音视频的数据 送到 封装层。
 * */
public class SLRecordVideoWriter implements FITextureOutputRender.TextureOutListener,
        MediaLiveMessageHandler, SLRecordAudioPCMTransfer.PCMOutputHandler,FIYUVOutputRender.ImageOutputHandler,IMediaLibAudioTrackHandler {

    public final static String logTag = "SLLiveVideoWriter";

    /**
     * Values of the public video encoder selector; the same constants are reused as codes in
     * onOpenEncoderFailed.
     */
    public final static int MEDIA_VIDEO_ENCODER_SURFACE_ENCODER = 1;
    public final static int MEDIA_VIDEO_ENCODER_X264 =0;
    public final static int MEDIA_VIDEO_ENCODER_MEDIACODEC = 2;

    /**
     * Audio encoder selector values, kept in a separate range from the video ones so that both can
     * travel in one onOpenEncoderFailed code.
     */
    public final static int MEDIA_AUDIO_ENCODER_FDK_AAC = 10;
    public final static int MEDIA_AUDIO_ENCODER_MEDIACODEC = 11;

    private IAvWriter                       avWriter;  //资源管理器
    private SLRecordVideoWriterListener       listener;
    private MediaLiveContext                mediaContext; // 封装器

    private FITextureOutputRender                      textureOut;  //视频 纹理输出模块
    private FIYUVOutputRender                   mYUVReader;        //YUV 输出模块

    private GLTextureInputRenderer                     videoTarget; //视频 输出端
    private TDFastImageAudioEncodeTarget mAudioTarget;
    private SLRecordAudioPCMTransfer  mPCMReader; //音频数据 输出模块

    /**
     * Chosen once in the constructor; decides which output render exists and which
     * MediaLiveContext encoder id startWrite passes on.
     */
    private int                             videoEncoderType = MEDIA_VIDEO_ENCODER_SURFACE_ENCODER; //是哪种视频编码器。
    /**
     * Forced to FDK AAC by the constructor whenever the video encoder is not the surface encoder.
     */
    private int                             audioEncoderType = MEDIA_AUDIO_ENCODER_FDK_AAC;         //具体是哪种数据用的模块。
    /**
     * Set only by bindSourceGraphManager and read by startWrite, so binding must happen before
     * writing or the context is given 0x0.
     */
    private int                             encodeWidth = 0;
    private int                             encodeHeight = 0;
    private int                             encodeBitrate;

    private int                             mAudioChannels;
    private int                             mAudioSamplerate;
    private int                             mAudioBitrate;
    private int                             mAudioSampleBits;
    /**
     * Holds a Surface.ROTATION_* value; it is turned into the render's own rotation code only when
     * bindSourceGraphManager runs.
     */
    private int                             homeOritation = 0;
    private int                     mEncodeGop = 2;
    private int						       videoFPS = 25;
    /**
     * 0 means no timestamp yet; the first PCM, bitmap or texture callback that sees 0 stores its
     * pts, and every later frame is written relative to it.
     */
    private volatile long                   firstPTS = 0;
    private String                          mWritePath;

    /**
     * mStarting blocks a second startWrite, while started is set only when the context reports
     * ML_START_SUCCESS and gates texture and NV12 frame writes.
     */
    private boolean                         mStarting = false;
    private boolean                         started = false;
    private volatile boolean                paused = false;


    private int mSrcWidth;
    private int mSrcHeight;
    private float mDstRatio;
    private int mVideoSourceType = 0; // 取值 0 ~ 2
    private int encoderOutputMode = 0; // 视频输出模式: 0 原尺寸输出, 1 比例不符时按 encoderPoint 裁剪
    /**
     * Crop corners {x, y, x1, y1} as fractions of the source; the default covers the whole frame.
     */
    private float[] encoderPoint = new float[]{0,0,1,1};

    /**
     * Encoder and audio defaults are filled in here, so the setters only need to be called to
     * override them.
     */
    public SLRecordVideoWriter(Context ct,int srcW, int srcH, int mode, float dstRatio, int reserved, int videoEncoderType, int audioEncoderType){
        this.mSrcWidth = srcW;
        this.mSrcHeight = srcH;
        this.encoderOutputMode = mode;
        this.mDstRatio = dstRatio;

        encodeBitrate = 500000;

        mAudioChannels = 2;
        mAudioSampleBits = 16;
        mAudioSamplerate = 44100;
        mAudioBitrate = 128000;

        mEncodeGop = 2;
        videoFPS = 25;
        firstPTS = 0;
        started = false;
        paused = false;

        this.videoEncoderType = videoEncoderType;
        this.audioEncoderType = audioEncoderType;

        // Any non-surface video path is paired with FDK AAC, whatever audio type the caller
        // passed.
        if(videoEncoderType != MEDIA_VIDEO_ENCODER_SURFACE_ENCODER){
            this.audioEncoderType = MEDIA_AUDIO_ENCODER_FDK_AAC;
        }

        if(this.videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER){
            textureOut =  new FITextureOutputRender();
            textureOut.setTextureOutListener(this);
        }else if(this.videoEncoderType == MEDIA_VIDEO_ENCODER_X264){
            mYUVReader = new FIYUVOutputRender(this);
        }else if(this.videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC){//创建一个 YUV的reader.
            mYUVReader = new FIYUVOutputRender(this);
        }

        // Only FDK AAC gets a PCM reader; with any other audio type mAudioTarget stays null and no
        // audio target is ever attached.
        if(this.audioEncoderType == MEDIA_AUDIO_ENCODER_FDK_AAC){//传输编码成AAC的模块。
            mPCMReader = new SLRecordAudioPCMTransfer(this);
        }
    }

    /**
     * Creates an AVC encoder just to read its capability list, releases it, then scans the list
     * for colorFormat; returns false if the encoder cannot be created.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean isMediaCodecColorFormatSupported(int colorFormat) {
        boolean error = false;
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }
        if(error)
            return false;
        MediaCodecInfo.CodecCapabilities codecCaps = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.release();
        for(int i = 0 ; i < codecCaps.colorFormats.length; i++) {
            if (colorFormat == codecCaps.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run after setEncoderPoint and setHomeOritation, because it reads them once to size and
     * orient the output; a null avWriter leaves every setting untouched.
     */
    public void bindSourceGraphManager( IAvWriter avWriter){
        if(avWriter == null)
            return;

        int orientation = 0;
        // Maps the Surface rotation to the render's code: 0 stays 0, 90 becomes 2, 180 becomes 1
        // and 270 becomes 3; any other value keeps 0.
        if(homeOritation == Surface.ROTATION_0){
            orientation  = 0;
        }else if(homeOritation == Surface.ROTATION_90){
            orientation = 2;
        }else if(homeOritation == Surface.ROTATION_180){
            orientation = 1;
        }else if(homeOritation == Surface.ROTATION_270){
            orientation = 3;
        }

        float x = encoderPoint[0];
        float y = encoderPoint[1];
        float x1 = encoderPoint[2];
        float y1 = encoderPoint[3];
        if(encoderOutputMode == 0)
        { //full mode.
            encodeWidth = mSrcWidth;
            encodeHeight = mSrcHeight;
        }else if(encoderOutputMode == 1){
            encodeWidth = mSrcWidth;
            encodeHeight = mSrcHeight;
            // A 1280x720 source gives a ratio of 1.777; with mDstRatio 1.0 the gap is at least
            // 0.01, so the crop sizing below applies, while a gap under 0.01 keeps the full size.
            float inputRatio = ((float) mSrcWidth) / mSrcHeight;
            if(Math.abs(inputRatio - mDstRatio) >= 0.01f)
            {
                // 裁剪后的尺寸按 16 对齐
                encodeWidth = (int) (mSrcWidth * (encoderPoint[2] - encoderPoint[0])) + 15 >> 4 << 4;
                encodeHeight = (int)(mSrcHeight * (encoderPoint[3] - encoderPoint[1])) + 15 >> 4 << 4;
            }
        }
        // Whichever render is set up becomes videoTarget, but it is handed to the IAvWriter only
        // on the first PCM frame; after stopWrite has nulled mYUVReader the YUV branches are
        // skipped.
        if(videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER){
            textureOut.setRenderMode(0);
            textureOut.setRenderSize(encodeWidth, encodeHeight);
            textureOut.rotateClockwise90Degrees(orientation);
            textureOut.setCropRegion(x, y, x1, y1);

            videoTarget = textureOut;
        }else if(videoEncoderType == MEDIA_VIDEO_ENCODER_X264 && mYUVReader !=null){
            mYUVReader.setRenderMode(2);
            mYUVReader.setRenderSize(encodeWidth, encodeHeight);
            mYUVReader.rotateClockwise90Degrees(orientation);
            mYUVReader.setYuvFormat(0);
            mYUVReader.setCropRegion(x, y, x1,y1);
            videoTarget = mYUVReader;
        }else if(videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC && mYUVReader!=null){
            mYUVReader.setRenderMode(2);
            mYUVReader.setRenderSize(encodeWidth, encodeHeight);
            mYUVReader.rotateClockwise90Degrees(orientation);
            mYUVReader.setYuvFormat(0);
            mYUVReader.setCropRegion(x, y, x1,y1);
            videoTarget = mYUVReader;
        }
        if(audioEncoderType == MEDIA_AUDIO_ENCODER_FDK_AAC){
            mAudioTarget = mPCMReader;
        }

        // avWriter is stored last, so onMessageCallback and onPCMFrame see it only after the
        // targets are prepared.
        this.avWriter = avWriter;
    }

    /**
     * 设置离线转码。
     * */
    public void enableTranscodeMode(boolean transcode)
    {
        // Only the YUV render takes the synchronous setting; in surface encoder mode the call has
        // no effect.
        if(mYUVReader != null)
        {
            mYUVReader.setSynchronous(transcode);
        }
    }
    @Override
    public void onMessageCallback(int type, int msg1) { //这个是底层返回的消息，转码过程中也会用的到的。
        switch (type){
            case MediaLiveMessage.ML_SETUP_OUTPUT_FAILED://连接失败

                if(listener !=null){
                    listener.onRtmpConnectFailed();
                }
                break;
            // Audio starts flowing only after this attachment, and the video target is attached
            // later by the first PCM frame, so video writing depends on audio arriving.
            case MediaLiveMessage.ML_START_SUCCESS:{ //连接成功
                if(listener!=null)
                    listener.onRtmpConnectSuccess();
                if(avWriter!=null && mAudioTarget!=null)
                    avWriter.setMediaWriterAudioTarget( mAudioTarget);
                started = true;
                break;
            }
            case MediaLiveMessage.ML_SETUP_CODEC_FAILED:{ //编码器打开失败
                if(listener!=null){
                    // Library encoder ids are turned into this class's constants where a match
                    // exists; any other id is passed through unchanged.
                    if(msg1 == MediaLiveContext.ML_AENCODER_FDK_AAC)
                    {
                        listener.onOpenEncoderFailed(MEDIA_AUDIO_ENCODER_FDK_AAC);
                    }else if(msg1 == MediaLiveContext.ML_VENCODER_X264){
                        listener.onOpenEncoderFailed(MEDIA_VIDEO_ENCODER_X264);
                    }else{
                        listener.onOpenEncoderFailed(msg1);
                    }
                }
                break;
            }
            case MediaLiveMessage.ML_VIDEO_PUSH_PROGRESS: //录制进度
                if(listener!=null)
                    listener.onVideoRecordProcess(msg1);
                break;
        }
    }

    // 音频数据的输出。
    @Override
    public void onPCMCaptureError(int type) {
        if(listener!=null)
            listener.onOpenAudioInputFailed();
    }

    @Override
    public void onPCMFrame(byte[] data, int size, long pts) {
        // The first PCM frame after a stop or a fresh start sets firstPTS, starts the video target
        // at that same time and attaches it, which lines up the audio and video clocks.
        if(mediaContext!=null && !paused){
            if(firstPTS == 0){ //0 和 真实的值是不一样的。
                firstPTS = pts;
                if(avWriter!=null && videoTarget!=null){
                    ((IFastImageVideoTarget)videoTarget).startAtPresentTimeUs(firstPTS);
                    avWriter.setMediaWriterVideoTarget(videoTarget);
                }

            }
            // pts is divided by 1000 to give the millisecond offset: a first pts of 1,000,000 and
            // a later pts of 1,040,000 give 40; a frame older than the first one is clamped to 0.
            long offsetMs = (pts - firstPTS) / 1000;
            if(offsetMs < 0 ) {
                offsetMs = 0;
            }
            mediaContext.writeAudioFrame(data, size, offsetMs);
        }
    }

    @Override
    public int outputBitmap(byte[] data, int width, int height, long pts) {
        if(firstPTS == 0)
            firstPTS = pts;
        long offsetMs = (pts - firstPTS) / 1000;

        if(offsetMs < 0 )
        {
            offsetMs = 0;
        }

        // Surface and MediaCodec modes write the buffer as I420 without checking started or
        // paused; only the x264 path checks them and tags the data as NV12.
        if(videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER || videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC) {
            // A YUV 4:2:0 frame has width * height luma bytes plus half that for chroma, so
            // 1280x720 gives 1,382,400 bytes.
            mediaContext.writeVideoFrame(data, MediaLiveContext.ML_VIDEO_I420_DATA, width * height * 3 / 2, offsetMs, offsetMs);
        }else if(mediaContext != null && started && !paused){
            mediaContext.writeVideoFrame(data, MediaLiveContext.ML_VIDEO_NV12_DATA, width*height*3/2, offsetMs, offsetMs);
        }

        return 0;
    }

    @Override
    public void outputFrameProcessTooSlow() {
        if(listener != null){
            listener.onEncodeVideoFrameTooSlow();
        }
    }

    /**
     * Always returns 0 and leaves the pcm buffer as it is.
     */
    @Override
    public int fetchAudioTrackPCM(int type, byte[] pcm, int size, long ptsUs) {
        return 0;
    }

    /**
     * Stores the array itself; it takes effect only at the next bindSourceGraphManager.
     */
    public void setEncoderPoint(float[] point)
    {
        encoderPoint = point;
    }

    /**
     * 设置录制视点。用来处理 关于 输出的信息。
     * */
    public void setHomeOritation(int orientation){
        homeOritation = orientation;
    }

    /**
     * Any non-negative interval is accepted, 0 included; negative values are rejected and the old
     * GOP is kept.
     */
    public boolean setVideoEncodeGOP(int iframeInterval){
        if(iframeInterval >= 0) {
            mEncodeGop = iframeInterval;
            return  true;
        }
        return false;
    }
    /**
     * Only 1 to 30 fps is accepted; it is used when startWrite configures the encoder.
     */
    public boolean setVideoFPS(int fps){
        if (fps > 0  && fps <=30) {
            videoFPS = fps;
            return true;
        }
        return false;
    }
    public void setRtmpReconnectParam(int maxRetryTimes, int retryIntervalMs){
    }
    //参数设置
    public void setVideoSourceType(int videoSourceType) {
        // Values outside 0 to 2 are ignored without error, and the previous source type stays in
        // place.
        if(videoSourceType >=0 && videoSourceType <= 2) {
            mVideoSourceType = videoSourceType;
        }
    }

    public void setVideoWriterListener( SLRecordVideoWriterListener l){
        listener = l;
    }

    public boolean setWriteAudioParam(int audioChannels, int audioSamplerate, int audioSampleBits, int bitrate){
        // All checks must pass or nothing changes: bitrate must be above 24000, so exactly 24000
        // fails, and the rate must be 22050, 44100 or 48000 with 8- or 16-bit samples.
        if(audioChannels >= 1 && audioChannels <=2 && bitrate > 24000
                && (audioSamplerate == 22050 || audioSamplerate == 44100 || audioSamplerate == 48000)
                && (audioSampleBits == 8 || audioSampleBits == 16))
        {
            mAudioChannels = audioChannels;
            mAudioSamplerate = audioSamplerate;
            mAudioSampleBits = audioSampleBits;
            mAudioBitrate = bitrate;
            return true;
        }
        return false;
    }

    public void setWriteBitrate(int bitrate){
        encodeBitrate =  bitrate;
    }

    /**
     * 真正的开始写数据数据。
     * */
    public void startWrite(String writePath, int rotation){
        if(mStarting)
            return;
        // mStarting is set before any step can return early, so every later call returns at once
        // until stopWrite, even if this one stopped before InitMediaContext.
        mStarting = true;

        mWritePath = writePath;



        // avWriter is used without a null check, so bindSourceGraphManager must have stored a
        // writer first; if audio input fails to open, mStarting stays true.
        if(avWriter.openAudioInput() == false){
            if(listener!=null)
                listener.onOpenAudioInputFailed();
            return;
        }

        int mediaLibVideoEncoderType;
        if(videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER) {
            mediaLibVideoEncoderType = MediaLiveContext.ML_VENCODER_SURFACE_MEDIACODEC;
        }else if(videoEncoderType ==  MEDIA_VIDEO_ENCODER_X264){
            mediaLibVideoEncoderType = MediaLiveContext.ML_VENCODER_X264;
        }else if(videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC){
            mediaLibVideoEncoderType = MediaLiveContext.ML_VENCODER_MEDIACODEC;
        }else{
            mediaLibVideoEncoderType = MediaLiveContext.ML_VENCODER_None;
        }
        // The context receives this object both as message handler and as audio track handler, so
        // its callbacks come back into onMessageCallback and fetchAudioTrackPCM.
        mediaContext = new MediaLiveContext(mWritePath, this);
        mediaContext.registerAudioTrackHandler(this);

        mediaContext.setVideoEncodeParams(encodeWidth,encodeHeight,encodeBitrate, videoFPS, mEncodeGop, mediaLibVideoEncoderType);
        mediaContext.setRotation(rotation);
        // The surface encoder renders from shared textures, so it needs the graph's EGL context.
        if(mediaLibVideoEncoderType == MediaLiveContext.ML_VENCODER_SURFACE_MEDIACODEC) {
            mediaContext.setVideoRenderSharedEGLContext(EglContextManager.getInstance().getEglContext());
        }

        if(videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER || videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC){ //Media codec
            if(videoEncoderType == MEDIA_VIDEO_ENCODER_SURFACE_ENCODER) {
                mediaContext.setVideoColorSpace(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            }else if(videoEncoderType == MEDIA_VIDEO_ENCODER_MEDIACODEC){
                int[] types = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                        MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar };
                // These YUV format codes pair with types by index; the first format the encoder
                // supports sets both the render's output format and the context's color space.
                int[] format = {0, 1, 0};
                int i = 0;
                for(i=0; i< types.length; i++) {
                    if (isMediaCodecColorFormatSupported(types[i])) {


                       if(mYUVReader != null){ //media code color space.
                            mYUVReader.setYuvFormat(format[i]);
                       }
                        mediaContext.setVideoColorSpace(types[i]);

                        break;
                    }
                }
                // If no format is supported, the video encoder failure is reported and the method
                // returns before the audio params and InitMediaContext, dropping mediaContext.
                if(i == types.length) {
                    mediaContext = null;
                    if(listener!=null)
                        listener.onOpenEncoderFailed(MEDIA_VIDEO_ENCODER_X264);
                    return;
                }
            }
        }else if(videoEncoderType == MEDIA_VIDEO_ENCODER_X264){
            mediaContext.setVideoColorSpace(3);
        }

        // The flag is true only for FDK AAC, matching the audio type that got a PCM reader in the
        // constructor.
        boolean useFdkaac = true;
        if(audioEncoderType == MEDIA_AUDIO_ENCODER_FDK_AAC){
            useFdkaac = true;
        }else{
            useFdkaac = false;
        }
        mediaContext.setAudioParams(mAudioChannels, mAudioSamplerate, mAudioSampleBits, mAudioBitrate, useFdkaac);
        // Setup ends here; whether the output really started is reported later through
        // onMessageCallback.
        mediaContext.InitMediaContext(MediaLiveContext.ML_OUTPUT_FILE_MAP, MediaLiveContext.ML_CONTAINER_MP4, mVideoSourceType);
    }

    /**
     * Resets timing and the start guard so startWrite can run again; the YUV render is released,
     * so a later bind falls back to no YUV target.
     */
    public void stopWrite(){
        started = false;
        mStarting = false;
        firstPTS = 0;

        if(mYUVReader != null){
            mYUVReader.release();
            mYUVReader = null;
        }

        if(mediaContext!=null)
        {
            mediaContext.close();
            mediaContext = null;
        }

        // Dropping avWriter here means unbindSourceGraphManager has no effect after this, so
        // unbinding must come first.
        if(avWriter!=null){
            avWriter = null;
        }

    }

    /**
     * Detaches both targets so the graph stops pushing frames into this writer.
     */
    public void unbindSourceGraphManager(){
        if(avWriter != null){
            avWriter.setMediaWriterVideoTarget(null);
            avWriter.setMediaWriterAudioTarget(null);
        }
    }

    @Override
    public void textureDestroyed() {

    }

    @Override
    public void textureOut(int textureID, int surfaceW, int surfaceH, long pts) {
        // firstPTS is set here even before started, so a texture that arrives early can become the
        // time base.
        if(firstPTS == 0) //查看时间戳
            firstPTS = pts;
        if(mediaContext!= null && started && !paused) {
            long offsetMs = (pts - firstPTS) / 1000;
            if(offsetMs < 0 ){
                offsetMs = 0;
            }
            // The texture id is packed big-endian into 4 bytes, so id 5 becomes {0, 0, 0, 5}.
            byte[] tIdBuffer = new byte[4];
            tIdBuffer[0] = (byte) (textureID >>> 24 & 0xFF);
            tIdBuffer[1] = (byte) (textureID >>> 16 & 0xFF);
            tIdBuffer[2] = (byte) (textureID >>> 8 & 0xFF);
            tIdBuffer[3] = (byte) (textureID & 0xFF);
            mediaContext.writeVideoFrame(tIdBuffer, MediaLiveContext.ML_VIDEO_OPENGL_TEXTURE_ID, 4, offsetMs, offsetMs); //这个地方写了对应的 PTS.;
        }
    }

    /**
     * Callback surface for the owner; the shown code reports start success, output setup failure,
     * encoder open failure, audio input failure, slow frame processing and record progress through
     * it.
     */
    public interface SLRecordVideoWriterListener {
        public abstract void onRtmpDropFrames();
        public abstract void onRtmpDisconnected();
        public abstract void onOpenEncoderFailed(int type);
        public abstract void onOpenAudioInputFailed();
        public abstract void onRtmpConnectSuccess();
        public abstract void onEncodeVideoFrameTooSlow();
        public abstract void onRtmpConnectFailed();
        public abstract void onVideoRecordProcess(int progress);
    }
}
