/*
 * Runs camera preview, video or GIF recording and photo capture by handing the work to a graph
 * manager, which owns the camera and render pipeline, and to a video or GIF writer that takes its
 * frames from that graph. setConfig must run first, because it sets the camera facing and the
 * output width and height that startCameraPreview and startRecord use to build the graph and the
 * writers. startRecord succeeds only while preview is running, and mPublishing blocks a second
 * start until stopRecord clears it. Callbacks from the writer, the graph and the accelerometer are
 * turned into handler messages or cached state, and RecordEventHandler forwards them to the
 * registered listener.
 */
package com.cynevel.slmediasdkandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.faceunity.FURenderer;
import com.orhanobut.logger.Logger;
import com.cynevel.slmediasdkandroid.chat.ChatFuncImpl;
import com.cynevel.slmediasdkandroid.chat.IChatFunc;
import com.cynevel.slmediasdkandroid.graph.SLRecordGraphManager;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaRecordListener;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaRecorder;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaTakePictureListener;
import com.cynevel.slmediasdkandroid.media.SLRecordGifWriter;
import com.cynevel.slmediasdkandroid.media.SLRecordVideoWriter;
import com.cynevel.slmediasdkandroid.ui.IVideoViewSlideCallback;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;
import com.cynevel.slmediasdkandroid.utils.WeakRHandler;

import java.lang.ref.WeakReference;
import java.util.Timer;

import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.filter.faceunity.FaceUnityFilter;
import project.android.fastimage.output.interfaces.OnRendererStatusListener;
import project.android.fastimage.utils.thread.IExec;
import project.android.fastimage.utils.thread.ThreadUtils;

/**
 * Acts as the callback target of three sources at once: accelerometer readings, writer status
 * (encoder, mic, connection, progress) and graph status (camera open, first frame, re-render).
 * Each of these reaches the app listener only through recordEventHandler.
 */
public class SLMediaRecorder implements ISLMediaRecorder, SensorEventListener, SLRecordVideoWriter.SLRecordVideoWriterListener, SLRecordGraphManager.SLMediaGraphManagerListener {

    static {
        // The native library is loaded once, when the class is initialized, so it is present
        // before any instance or writer is created.
        System.loadLibrary("soulmedia");
    }

    public static final int SL_RECORD_SOURCE_CAMERA    = 0;

    public static final int YUV_420SP = 1;
    public static final int YUV_420YpCbCr = 2;
    public static final int YUV_420P = 3;
    public static final int RGB_BGRA = 4;
    public static final int RGB_RGBA = 5;

    /**
     * Set by onCameraReRendererSuccess and reset by each real start of startCameraPreview;
     * takePhoto and isDetectFace refuse to work until it is true.
     */
    public boolean cameraReRendererSuccess;

    /**
     * The context is held weakly so the recorder does not keep an Activity alive; each use calls
     * get() at that moment.
     */
    private WeakReference<Context> wrContext;

    private ISLMediaRecordListener        recordListener;
    private RecordEventHandler            recordEventHandler;
    /**
     * Shared configuration object; setVideoEncoderRatio and
     * setOutRatioModeForFixedCameraPreviewMode write into it directly, so the caller's instance
     * changes too.
     */
    private SLMediaRecordConfig           mConfig;
    private SLMediaVideoView              slMediaVideoView;
    /**
     * Rebuilt on the next start after stopRecordInternal nulls it, so size and encoder settings
     * are read fresh each recording.
     */
    private SLRecordVideoWriter           mVideoWriter;
    private SLRecordGifWriter             mGifWriter;
    private SLRecordGraphManager graphManager;

    /**
     * True from the end of startCameraPreview until stopCameraPreview; it gates recording, focus,
     * photos and delayFrames.
     */
    private boolean  mPreviewStarted;
    /**
     * Shared by the video and GIF paths: only one of them can be active, and the stop path named
     * by isGif is the one that clears it.
     */
    private boolean  mPublishing ;
    /**
     * Passed as the second argument of setupCamera on every preview setup; no shown code changes
     * it.
     */
    private int      mCameraOritation       = 1;
    /**
     * Output frame size used by the graph and the writers; setConfig, changeVideoResolution and
     * setOutRatioModeForFixedCameraPreviewMode derive it.
     */
    private int      mVideoWidth            = 0;
    private int      mVideoHeight           = 0;
    private int      mPushSourceType        = SL_RECORD_SOURCE_CAMERA;
    private float    mPushRate              = 1.0f;
    private boolean  mTakePhotoSupported;
    private boolean  mVideoPushSupported;
    private boolean  mVideoRecordSupported;

    private SensorManager sensorManager;
    private Sensor sensor;


    /**
     * The three crop fields are stored by setPhotoCropRatio and passed unchanged to
     * captureViewPicture in takePhoto.
     */
    private int  cropMode = 0;
    private float cropRatio = 1.0f;
    /**
     * Records which writer the last startRecord used, so stopRecord tears down the matching one.
     */
    private boolean isGif =false;
    private boolean cropGif = false;

    /**
     * Normalized corner pair handed to the video writer; the default 0,0 to 1,1 covers the whole
     * frame.
     */
    private float[] mEncoderPoint = new float[]{
            0.f, 0.f, 1.f, 1.f};
    private float[] mPhotoCropPoint = new float[]{
            0.f, 0.f, 1.f, 1.f};
    /**
     * Applied to the graph only during startCameraPreview, so a value set after preview starts is
     * refused by delayFrames.
     */
    private int     mDelayFrames             = 0;
    /**
     * Toggled by switchCamera and read back by getCameraId; setConfig resets it from mFrontCamera.
     */
    private int cameraPos = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Last coarse device rotation in degrees (0, 90, 180 or 270) from onSensorChanged; it is read
     * only when a video recording starts.
     */
    private int mOrientation = 0;
    private Timer mTimer;

    public SLMediaRecorder(Context context) {

        // Only the context itself is held weakly; the sensor manager and the listener registration
        // below stay alive until destroy.
        wrContext = new WeakReference<>(context);
        mPreviewStarted = false;
        mPublishing= false;
        mVideoRecordSupported =true;
        mVideoPushSupported =true;
        mTakePhotoSupported =true;
        // The handler keeps this recorder through a weak reference, so pending messages do not
        // prevent collection.
        recordEventHandler = new RecordEventHandler(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Orientation tracking starts at construction, before any preview, so mOrientation is
        // current when startRecord first runs.
        sensorManager.registerListener(SLMediaRecorder.this,sensor,SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Maps a preset resolution code to a fixed width and height. An unknown code throws instead of
     * leaving the previous size in place.
     */
    private void calcVideoEncoderResolution() {
        switch (mConfig.mVideoResolution) {
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_360_640:
                mVideoWidth = 360;
                mVideoHeight = 640;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_540_960:
                mVideoWidth = 540;
                mVideoHeight = 960;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_1280:
                mVideoWidth = 720;
                mVideoHeight = 1280;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_640_360:
                mVideoWidth = 640;
                mVideoHeight = 360;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_960_540:
                mVideoWidth = 960;
                mVideoHeight = 540;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_1280_720:
                mVideoWidth = 1280;
                mVideoHeight = 720;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_1920_1080:
                mVideoWidth = 1920;
                mVideoHeight = 1080;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_1080_1920:
                mVideoWidth = 1080;
                mVideoHeight = 1920;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_1080_1440:
                mVideoWidth = 1080;
                mVideoHeight = 1440;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_960:
                mVideoWidth = 720;
                mVideoHeight = 960;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_480_640:
                mVideoWidth = 480;
                mVideoHeight = 640;
                break;
            case SLMediaConstants.VIDEO_RESOLUTION_TYPE_720_720:
                mVideoWidth = 720;
                mVideoHeight = 720;
                break;
            default:
                throw new RuntimeException("unsupported video resolution.");
        }

        // Pixel counts up to 1920×1080 = 2073600 keep push and record enabled; anything larger
        // turns both off, and startRecordInternal then rejects file recording.
        if (mVideoHeight * mVideoWidth > 2073600) {
            mVideoPushSupported = false;
            mVideoRecordSupported = false;
        }
    }

    /**
     * Returns -1 without side effects if preview is not running, a recording is active, or file
     * output is unsupported; otherwise it returns 0 after the writer starts.
     */
    private int startRecordInternal(String recordPath) {
        if (!mPreviewStarted || mPublishing) {
            return -1;
        }
        if (mConfig.mPushType==SLMediaConstants.PUSH_TYPE_FILE && !mVideoRecordSupported) {
            return  -1;
        }

        // The flag is raised before the writer is built, so a concurrent second call already sees
        // a recording in progress.
        mPublishing = true;

        if (mVideoWriter == null) {
            int hardwareAccel = 0;
            // Picks the encoder by API level: 18 and up uses the surface encoder, 14 to 17 uses
            // MediaCodec, and older versions keep 0 and post a hardware-acceleration warning.
            if (mConfig.mHardwareAccel){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    hardwareAccel = SLRecordVideoWriter.MEDIA_VIDEO_ENCODER_SURFACE_ENCODER;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    hardwareAccel = SLRecordVideoWriter.MEDIA_VIDEO_ENCODER_MEDIACODEC;
                } else {
                    recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_WARNING_HW_ACCELERATION_FAIL);
                }
            }
            mVideoWriter = new SLRecordVideoWriter(wrContext.get(), mVideoWidth, mVideoHeight,mConfig.mEncoderMode,mConfig.mEncoderRatio,mConfig.mPushType,hardwareAccel, SLRecordVideoWriter.MEDIA_AUDIO_ENCODER_FDK_AAC);
            mVideoWriter.setVideoWriterListener(this);
        }
        // These settings are reapplied on every start, including when an existing writer is
        // reused, so they always match the current config.
        mVideoWriter.setHomeOritation(mConfig.mHomeOrientation);

        mVideoWriter.setEncoderPoint(mEncoderPoint);
        mVideoWriter.setWriteBitrate(3000000);
        // The configured audio bitrate is multiplied by 1000 before it reaches the writer.
        mVideoWriter.setWriteAudioParam(mConfig.mAudioChannels,mConfig.mAudioSample,16,mConfig.mAudioBitrate*1000);
        mVideoWriter.setVideoEncodeGOP(mConfig.mVideoEncodeGop);
        mVideoWriter.setVideoFPS(mConfig.mVideoFPS);
        mVideoWriter.setRtmpReconnectParam(0,0);
        // The writer must be bound to the graph before startWrite so it has a frame source when
        // writing begins.
        mVideoWriter.bindSourceGraphManager(graphManager);
        mVideoWriter.setVideoSourceType(graphManager.getVideoSourceType());
        // mOrientation is sampled only here; rotating the device during recording does not change
        // the orientation the writer received.
        mVideoWriter.startWrite(recordPath,mOrientation);
        return 0;
    }

    /**
     * Same guards and return codes as the video path, except there is no file-support check and no
     * encoder selection.
     */
    private int startGifRecordInternal(String recordPath) {
        if (!mPreviewStarted || mPublishing) {
            return -1;
        }

        mPublishing = true;

        if (mGifWriter == null) {
            mGifWriter = new SLRecordGifWriter(wrContext.get(), mVideoWidth, mVideoHeight,mConfig.mEncoderMode,mConfig.mEncoderRatio);
        }
        mGifWriter.bindSourceGraphManager(graphManager);
        mGifWriter.startWrite(recordPath);
        return 0;
    }


    /**
     * Clears mPublishing only when a video writer exists. The writer is nulled in every case, so
     * the next start creates a new one.
     */
    private void stopRecordInternal() {
        if (mPublishing && mVideoWriter != null) {
            mPublishing = false;
            mVideoWriter.unbindSourceGraphManager();
            mVideoWriter.stopWrite();
        }
        // Cancelling and nulling the timer here makes repeated stops harmless.
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
        mVideoWriter = null;
    }

    /**
     * Mirrors stopRecordInternal for the GIF writer; destroy also calls it to release any GIF
     * writer.
     */
    private void stopGifRecordInternal() {
        if (mPublishing && mGifWriter != null) {
            mPublishing = false;
            mGifWriter.unbindSourceGraphManager();
            mGifWriter.stopWrite();
        }
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
        mGifWriter = null;
    }

    @Override
    public void onStartCameraPreviewed(boolean result) {
        if (result){
            recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_EVT_OPEN_CAMERA_SUCC);
        }else {
            recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_ERR_OPEN_CAMERA_FAIL);
        }
    }

    @Override
    public void onGraphViewFirstDrawFrame() {
        recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_EVT_RECORD_VIEW_FIRST_DRAW);
    }

    @Override
    public void onStartScreenCaptureResult(boolean result) {
    }

    /**
     * Only the FDK AAC and x264 types map to listener errors; any other encoder type posts
     * nothing.
     */
    @Override
    public void onOpenEncoderFailed(int type) {
        if (type==SLRecordVideoWriter.MEDIA_AUDIO_ENCODER_FDK_AAC){
            recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_ERR_OPEN_AUDIO_ENCODER_FAILED);
        }else if (type==SLRecordVideoWriter.MEDIA_VIDEO_ENCODER_X264){
            recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_ERR_OPEN_VIDEO_ENCODER_FAILED);
        }
    }

    @Override
    public void onOpenAudioInputFailed() {
        recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_ERR_OPEN_MIC_FAIL);
    }

    @Override
    public void onRtmpConnectSuccess() {
        // Raised when the writer reports a successful connection; the listener receives it as the
        // recording-begin event.
        recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_EVT_RECORD_BEGIN);
    }


    @Override
    public void onRtmpDropFrames(){
        Logger.i("onRtmpDropFrames");
    }

    @Override
    public void onRtmpDisconnected(){
        Logger.i("onRtmpDisconnected");
    }

    @Override
    public void onRtmpConnectFailed(){
    }


    @Override
    public void onEncodeVideoFrameTooSlow() {
        recordEventHandler.sendEmptyMessage(SLMediaConstants.RECORD_WARNING_PERFORMANCE_NOT_ENOUGH);
    }

    @Override
    public void onCameraReRendererSuccess() {
        // The flag is set on the callback thread before the message is posted, so takePhoto can
        // succeed even before the listener hears about it.
        cameraReRendererSuccess=true;
        recordEventHandler.sendEmptyMessage(SLMediaConstants.CAMERA_RE_RENDERER_SUCCESS);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){ // 加速传感器
            float[] values = sensorEvent.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正
            // A reading below 3 on both the x and y axes, such as a phone lying flat, keeps the
            // previous orientation. Otherwise the stronger axis wins: x = 5, y = 2 gives 270, and
            // x = 1, y = 9.8 (upright) gives 0.
            if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                if (Math.abs(x) > Math.abs(y)) {
                    mOrientation = x > 0 ? 270 : 90;
                } else {
                    mOrientation = y > 0 ? 0 : 180;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public void onVideoRecordProcess(int progress){
        // destroy nulls the handler, so late progress callbacks are dropped instead of posted.
        if(recordEventHandler != null){
            Message msg = new Message();
            // The progress value travels in arg1, and the handler copies it into the event bundle.
            msg.what = SLMediaConstants.RECORD_EVT_RECORD_VIDEO_PROGRESS;
            msg.arg1 = progress;
            recordEventHandler.sendMessage(msg);
        }
    }

    @Override
    public void captureVideoFrame(OnRendererStatusListener statusListener) {
        // A null listener returns early, so the graph never receives a capture request without a
        // receiver.
        if(null == statusListener){
            return;
        }
        graphManager.captureVideoFrame(statusListener);
    }

    /**
     * Recomputes the output size from the fixed preview size and one of three aspect modes (1 =
     * 9:16, 2 = 3:4, 3 = 1:1); any other mode falls back to 9:16. It has no effect unless fixed
     * preview mode is enabled.
     */
    public void setOutRatioModeForFixedCameraPreviewMode(int mode) {
        if (!mConfig.mEnableFixedCameraPreviewMode) {
            return;
        }
        mConfig.mOutRatioModeForFixedCameraPreviewMode = mode;
        float ratio = (float) mConfig.mFixedCameraPreviewWidth / mConfig.mFixedCameraPreviewHeight;
        float outputRatio = 0.5625f;
        switch (mConfig.mOutRatioModeForFixedCameraPreviewMode) {
            case 1:
                outputRatio = 9.f / 16;
                break;
            case 2:
                outputRatio = 3.f / 4;
                break;
            case 3:
                outputRatio = 1.f;
                break;
        }
        // Keeps the preview edge that already fits and derives the other edge, rounding both up to
        // a multiple of 16. Example: a 720x1280 preview in mode 2 has ratio 0.5625 < 0.75, so
        // width = 720 and height = 720 / 0.75 = 960.
        if (ratio < outputRatio) {
            mVideoWidth = ((mConfig.mFixedCameraPreviewWidth + 15) >> 4) << 4;
            // The addition binds before the shift, so this computes (value + 15) >> 4 << 4, which
            // rounds up to a multiple of 16.
            mVideoHeight = ((int) ((float) mConfig.mFixedCameraPreviewWidth / outputRatio) + 15 >> 4) << 4;
        } else {
            // Example: a 1080x1080 preview in mode 1 has ratio 1 ≥ 0.5625, so height = (1095 >> 4)
            // << 4 = 1088 and width = (int) 607.5 = 607, rounded up to 608.
            mVideoHeight = ((mConfig.mFixedCameraPreviewHeight + 15) >> 4) << 4;
            mVideoWidth = ((int) ((float) mConfig.mFixedCameraPreviewHeight * outputRatio) + 15 >> 4) << 4;
        }
        // The graph is told the mode, not the computed size; before preview creates the graph,
        // only the fields change.
        if (graphManager != null){
            graphManager.setCameraOutputRatio(mode);
        }
    }

    @Override
    public void delayFrames(int delay_frames) {
        synchronized (this) {
            if (mPreviewStarted) {
                Logger.e("preview is already started");
                return;
            }

            mDelayFrames = delay_frames;
        }
    }

    @Override
    public void changeVideoResolution(int resolution) {
        synchronized (this) {
            if (mPushSourceType != SL_RECORD_SOURCE_CAMERA) {
                return;
            }
            if (isRecording()) {
                return;
            }

            mConfig.mVideoResolution = resolution;
            calcVideoEncoderResolution();
            if (this.graphManager != null) {
                this.graphManager.changeVideoSize(mVideoWidth, mVideoHeight);
            }
        }
    }

    @Override
    public void startCameraPreview(SLMediaVideoView view) {
        synchronized (this) {
            if (mPreviewStarted) {
                Logger.e("preview is already started.");
                return;
            }
            // Resetting the flag means photos and face detection wait for the new render pipeline
            // to report success.
            cameraReRendererSuccess=false;
            Logger.d("startCameraPreview:"+this.hashCode());
            if (view != this.slMediaVideoView){
                view.setDisplayType(SLMediaVideoView.RENDER_MODE_FASTIMAGE_SURFACE_VIEW);
                int videoWidth = mVideoWidth;
                int videoHeight = mVideoHeight;

                    // A new graph is sized from the encoder output, or in fixed mode from the raw
                    // preview size and ratio mode. An existing graph is resized to the current
                    // output size instead.
                    if (this.graphManager == null) {
                        if (!mConfig.mEnableFixedCameraPreviewMode) {
                            this.graphManager = new SLRecordGraphManager(wrContext.get(), mVideoWidth, mVideoHeight, mConfig.mVideoFPS);
                        } else {
                            this.graphManager = new SLRecordGraphManager(wrContext.get(), mConfig.mFixedCameraPreviewWidth, mConfig.mFixedCameraPreviewHeight,mConfig.mOutRatioModeForFixedCameraPreviewMode, mConfig.mVideoFPS);
                        }
                    }else{
                        this.graphManager.setVideoParams(videoWidth, videoHeight, mConfig.mVideoFPS);
                    }

                    // The camera is configured again on each setup, so cameraPos reflects
                    // switchCamera and setConfig calls made while preview was stopped.
                    this.graphManager.setupCamera(cameraPos, mCameraOritation);
                this.graphManager.setAudioParams(mConfig.mAudioChannels, mConfig.mAudioSample, 16);

                this.graphManager.setGraphManagerListener(this);
                this.graphManager.muteAudio(this.mConfig.mMuteAudio);

                this.graphManager.enableAutoFocus(this.mConfig.mAutoFocus);
                this.graphManager.enableTouchFocus(this.mConfig.mTouchFocus);
                this.graphManager.setWaterMark(mConfig.mWaterMarkImg,mConfig.mWatermarkX,mConfig.mWatermarkY,mConfig.mWatermarkWidth);
                // A delay of zero or less is never sent, so the graph keeps its own default.
                if(mDelayFrames > 0) {
                    this.graphManager.delayFrames(mDelayFrames);
                }

            }
            // Resume must run before startPreview because the same path restarts a graph paused by
            // an earlier stop.
            this.graphManager.resume();
            this.graphManager.startPreview(view);
            this.slMediaVideoView = view;
            mPreviewStarted = true;
        }
    }

    @Override
    public int startRecord(String recordPath,boolean isGif) {
        // isGif decides which writer stopRecord tears down. setPhotoCropRatio keeps its own flag
        // for photos, so it cannot change the writer being stopped.
        this.isGif = isGif;
        if (!isGif){
            return this.startRecordInternal(recordPath);
        }else {
            return this.startGifRecordInternal(recordPath);
        }

    }

    @Override
    public void stopCameraPreview(boolean ignoreRelease) {
        Logger.d("stopCameraPreview");
        if (!mPreviewStarted) {
            return;
        }
        if (mPushSourceType!=SL_RECORD_SOURCE_CAMERA){
            return;
        }

        if (graphManager != null) {

            graphManager.stopPreview();
        }

        mPreviewStarted = false;
    }

    @Override
    public void stopRecord() {
        synchronized (this) {
            if (!isGif){
                stopRecordInternal();
            }else {
                stopGifRecordInternal();
            }

        }
    }

    @Override
    public void setRecordListener(ISLMediaRecordListener listener) {
        recordListener = listener;
    }

    @Override
    public void switchCamera() {
        synchronized (this) {
            if (mPushSourceType != SL_RECORD_SOURCE_CAMERA) {
                return;
            }

            if (!mPreviewStarted) {
                return;
            }

            if (graphManager == null) {
                return;
            }

            graphManager.switchCamera();
            cameraPos = 1 - cameraPos;
        }
    }

    @Override
    public void destroy(IExec exec) {
        Logger.e("SLMediaRecorder cleanComplete:" + hashCode());
        destroy();
        EglContextManager.execute(() -> {
            EglContextManager.release();
            if (exec != null) {
                exec.exec();
            }
        });
    }

    @Override
    public void destroy() {
        synchronized (this) {
            // Worker threads and the EGL task are stopped before the writers and graph are
            // released. The handler is cleared and nulled so onVideoRecordProcess stops posting.
            // The accelerometer listener registered in the constructor is removed only here.
            ThreadUtils.disposeAll();
            EglContextManager.destroyTask();
            slMediaVideoView=null;
            if (mVideoWriter!=null) {
                mVideoWriter.stopWrite();
                mVideoWriter = null;
            }
            stopGifRecordInternal();
            if (graphManager != null) {
                graphManager.destroy();
                graphManager = null;
            }

            if (recordEventHandler != null) {
                recordEventHandler.removeCallbacksAndMessages(null);
                recordEventHandler = null;
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensor = null;
                sensorManager = null;
            }
        }
    }



    @Override
    public void enableTouchFocus(boolean enable) {
        synchronized (this) {
            if (!mPreviewStarted || graphManager == null) {
                return;
            }
            graphManager.enableTouchFocus(enable);
        }
    }

    @Override
    public void enableAutoFocus(boolean enable) {
        synchronized (this) {
            if (!mPreviewStarted) {
                return;
            }
            graphManager.enableAutoFocus(enable);
        }
    }

    @Override
    public int switchFlash() {

        synchronized (this) {
            if (graphManager == null) {
                return 1;
            }
            return graphManager.switchFlash();
        }
    }

    @Override
    public Bitmap takePhoto() {
        synchronized (this) {
            if (!cameraReRendererSuccess){
                return  null;
            }
            if (!mTakePhotoSupported || !mPreviewStarted || slMediaVideoView == null) {
                return null;
            }
            // The crop point is pushed to the view just before each capture, so the latest
            // setPhotoCropPoint value applies.
            slMediaVideoView.setCropPoint(mPhotoCropPoint);
            return slMediaVideoView.captureViewPicture(cropMode,cropRatio,cropGif);
        }
    }

    @Override
    public void takePhoto2(ISLMediaTakePictureListener listener) {
        if (this.graphManager != null){
            this.graphManager.takePhoto(listener);
        }
    }

    @Override
    public void setMute(boolean isMute) {
        synchronized (this) {
            if (graphManager != null) {
                graphManager.muteAudio(isMute);
            }
        }
    }

    @Override
    public void setFilterBeforeSticker(boolean setBeforeSticker){
        if(graphManager !=null){
            graphManager.setFilterBeforeSticker(setBeforeSticker);
        }
    }

    @Override
    public void setCartoonFilter(int type) {
        if (this.graphManager == null) {
            return;
        }
        // The graph supplies the FaceUnity filter, and the cartoon type is applied through its
        // renderer; a missing filter makes the call a no-op.
        FaceUnityFilter beautyFilter = (FaceUnityFilter)this.graphManager.genVerifyFilter(SLMediaConstants.FilterType.FaceUnity);

        if (beautyFilter == null) {
            return;
        }

        beautyFilter.getRenderer().onCartoonFilterSelected(type);
    }

    @Override
    public void setSLFilter(int resId) {
        synchronized (this) {
            if (mPushSourceType != SL_RECORD_SOURCE_CAMERA) {
                return;
            }
            if (graphManager != null) {
                // The resource is decoded into a new bitmap on each call, using the current
                // context.
                graphManager.setSLVideoFilter(BitmapFactory.decodeResource(wrContext.get().getResources(), resId));
            }
        }
    }

    @Override
    public void setSLFilter(Bitmap bitmap) {
        synchronized (this) {
            if (mPushSourceType != SL_RECORD_SOURCE_CAMERA) {
                return;
            }
            if (graphManager != null) {
                graphManager.setSLVideoFilter(bitmap);
            }
        }
    }

    @Override
    public boolean setFUStyleBeauty(float cheekVAngleLevel, float cheekNarrowLevel, float cheekSmallLevel, float foreheadLevel, float noseLevel) {
        if (graphManager != null){
            return graphManager.setFUStyleBeauty(cheekVAngleLevel,cheekNarrowLevel,cheekSmallLevel,foreheadLevel,noseLevel);
        }
        return false;
    }

    @Override
    public void setFUFilterName(String filterName) {
        if (graphManager != null){
            graphManager.setFUFilterName(filterName);
        }
    }

    @Override
    public void setFUFilterLevel(float filterLevel) {
        if (graphManager != null){
            graphManager.setFUFilterLevel(filterLevel);
        }
    }

    @Override
    public void setFUEffect(String path, String name, int effectMode, int type, int flag) {
        if (graphManager != null){
            graphManager.setFUEffect(path,name,effectMode,type,flag);
        }
    }

    @Override
    public void setVideoViewSlideListener(IVideoViewSlideCallback callback) {
        if (graphManager != null){
            graphManager.setVideoViewSlideCallBack(callback);
        }
    }

    @Override
    public FURenderer getFUControl() {
        if (graphManager != null){
            return graphManager.getFuRenderer();
        }
        return null;
    }

    @Override
    public IChatFunc getIChatFunc() {
        return new ChatFuncImpl(wrContext.get(),this,slMediaVideoView);
    }

    @Override
    public int getFlashMode() {
        if (graphManager != null){
            return graphManager.getFlashModel();
        }
        return 1;
    }

    @Override
    public void openStream(boolean isOpen) {
        if (graphManager != null){
            graphManager.openStream(isOpen);
        }
    }

    @Override
    public boolean setCameraExposureCompensation(float value) {
        synchronized (this) {
            if (graphManager == null) {
                return false;
            }
            if (!(value >= -1.0f && value <= 1.0f)) {
                return false;
            }
            return graphManager.setCameraExposureCompensation(value);
        }
    }

    @Override
    public void setEncoderPoint(float[] encoderPoint) {
        this.mEncoderPoint = encoderPoint;
        if (mVideoWriter != null){
            mVideoWriter.setEncoderPoint(encoderPoint);
        }
    }

    @Override
    public void setPhotoCropPoint(float[] photoCropPoint) {
        this.mPhotoCropPoint = photoCropPoint;
    }

    @Override
    public void setPhotoCropRatio(int mode,float ratio, boolean isGif) {
        cropMode = mode;
        cropRatio = ratio;
        this.cropGif = isGif;
    }

    @Override
    public boolean isDetectFace() {
        return cameraReRendererSuccess && this.graphManager.isDetectFace();
    }



    @Override
    public void setFuncMode(int mode) {
        if (this.graphManager != null) {
            this.graphManager.setFuncType(mode);
        }
    }

    @Override
    public int getCameraId() {
        return cameraPos;
    }

    @Override
    public boolean setFUFaceBeauty(float redLevel, float blurLevel, float colorLevel, float eyeEnlargeLevel, float cheekThinningLevel, float chinLevel, float eyeBrightLevel) {
        if (graphManager != null) {
            return graphManager.setFUFaceBeauty(redLevel, blurLevel, colorLevel, eyeEnlargeLevel, cheekThinningLevel, chinLevel, eyeBrightLevel);
        }
        return false;
    }

    @Override
    public int[] getSDKVersion() {
        return SLMediaConstants.sdkVersion;
    }

    @Override
    public void setConfig(SLMediaRecordConfig config) {
        synchronized (this) {
            mConfig = config;
            if (mConfig.mFrontCamera){
                cameraPos = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }else {
                cameraPos = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            if (mConfig.mEnableFixedCameraPreviewMode) {
                float ratio = (float) mConfig.mFixedCameraPreviewWidth / mConfig.mFixedCameraPreviewHeight;
                float outputRatio = 0.5625f;
                switch (mConfig.mOutRatioModeForFixedCameraPreviewMode) {
                    case 1:
                        outputRatio = 9.f / 16;
                        break;
                    case 2:
                        outputRatio = 3.f / 4;
                        break;
                    case 3:
                        outputRatio = 1.f;
                        break;
                }
                if (ratio < outputRatio) {
                    mVideoWidth = ((mConfig.mFixedCameraPreviewWidth + 15) >> 4) << 4;
                    mVideoHeight = ((int) ((float) mConfig.mFixedCameraPreviewWidth / outputRatio) + 15 >> 4) << 4;
                } else {
                    mVideoHeight = ((mConfig.mFixedCameraPreviewHeight + 15) >> 4) << 4;
                    mVideoWidth = ((int) ((float) mConfig.mFixedCameraPreviewHeight * outputRatio) + 15 >> 4) << 4;
                }
            } else if (!mConfig.mEnableCustomVideoResolution) {
                // Unknown preset codes throw here, so setConfig fails before any size is stored.
                calcVideoEncoderResolution();
            } else {
                // Custom sizes skip the multiple-of-16 rounding and the push and record support
                // checks.
                mVideoWidth = mConfig.mCustomeVideoWidth;
                mVideoHeight = mConfig.mCustomeVideoHeight;
            }
        }
    }

    @Override
    public SLMediaRecordConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setVideoEncoderRatio(int encodeMode,float encodeRatio) {
        mConfig.mEncoderMode = encodeMode;
        mConfig.mEncoderRatio = encodeRatio;
    }

    @Override
    public void setFlashMode(int flashMode) {
        if (graphManager != null){
            graphManager.setFlash(flashMode);
        }
    }

    @Override
    public boolean isRecording() {
        return mPublishing;
    }


    /**
     * Turns posted codes into listener events with a timestamp and a description string. On
     * audio-encoder, video-encoder, mic or camera failure, it first submits recording teardown to
     * ThreadUtils so the stop runs off the handler.
     */
    static class RecordEventHandler extends WeakRHandler<SLMediaRecorder> {
        RecordEventHandler(SLMediaRecorder obj) {
            super(obj);
        }

        @Override
        public void onHandleMessage(final SLMediaRecorder logic, Message msg) {
            super.onHandleMessage(logic, msg);
            // Each event bundle carries the time the message was handled, not the time it was
            // posted.
            final Context context = logic.wrContext.get();
            ISLMediaRecordListener listener = logic.recordListener;
            Bundle bdl = new Bundle();
            bdl.putLong(SLMediaConstants.EVT_TIME, System.currentTimeMillis());
            switch (msg.what) {
                case SLMediaConstants.RECORD_ERR_OPEN_AUDIO_ENCODER_FAILED: {
                    ThreadUtils.submit(logic::stopRecordInternal);
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_audio_failed));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_ERR_AUDIO_ENCODE_FAIL, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_ERR_OPEN_VIDEO_ENCODER_FAILED: {
                    ThreadUtils.submit(logic::stopRecordInternal);
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_video_failed));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_ERR_VIDEO_ENCODE_FAIL, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_ERR_OPEN_MIC_FAIL: {
                    ThreadUtils.submit(logic::stopRecordInternal);
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_input_failed));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_ERR_OPEN_MIC_FAIL, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_ERR_OPEN_CAMERA_FAIL: {
                    // A camera failure stops any recording and then the preview in that order, so
                    // the writer is unbound before the graph stops.
                    ThreadUtils.submit(()->{
                        logic.stopRecordInternal();
                        logic.stopCameraPreview(true);
                    });
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_camera_failed));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_ERR_OPEN_CAMERA_FAIL, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_WARNING_HW_ACCELERATION_FAIL: {
                    // A hardware-acceleration failure reaches the listener under the
                    // video-encode-failure code, with the hardware-encoder message, and does not
                    // stop recording.
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_hardware_encoder_failed));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_ERR_VIDEO_ENCODE_FAIL, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_WARNING_PERFORMANCE_NOT_ENOUGH: {
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_encode_too_slow));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_WARNING_PERFORMANCE_NOT_ENOUGH, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_EVT_OPEN_CAMERA_SUCC: {
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_open_camera_success));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_EVT_OPEN_CAMERA_SUCC, bdl);
                    break;
                }
                case SLMediaConstants.RECORD_EVT_RECORD_VIEW_FIRST_DRAW:
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_first_frame));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_EVT_RECORD_VIEW_FIRST_DRAW, bdl);
                    break;
                case SLMediaConstants.RECORD_EVT_RECORD_BEGIN:
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_push_begin));
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_EVT_RECORD_BEGIN, bdl);
                    break;
                case SLMediaConstants.RECORD_EVT_RECORD_VIDEO_PROGRESS:
                    bdl.putString(SLMediaConstants.EVT_DESCRIPTION, context.getString(R.string.error_msg_record_video_progress));
                    bdl.putInt(SLMediaConstants.EVT_RECORD_PROGRESS, msg.arg1);
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.RECORD_EVT_RECORD_VIDEO_PROGRESS, bdl);
                    break;
                // The only event sent without a description string; its bundle holds just the
                // timestamp.
                case SLMediaConstants.CAMERA_RE_RENDERER_SUCCESS:
                    if (listener != null) listener.onRecordEvent(SLMediaConstants.CAMERA_RE_RENDERER_SUCCESS, bdl);
            }

        }
    }

}
