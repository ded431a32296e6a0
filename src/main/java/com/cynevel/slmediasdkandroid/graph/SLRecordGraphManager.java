/*
 * Drives camera recording: it builds a camera frame source, feeds it into the inherited filter
 * chain that ends at lastRender, and attaches a preview view, a video writer target and an audio
 * capture that sends samples to an encode target. Setup runs through setupGraphInternal or
 * replaceFilter, which create the camera (CameraInputRender on API 21+ when mUseNewCameraApi is
 * set, otherwise CameraSource), assign it as source and then defer to the base class. startPreview
 * binds the view and starts the camera after a short delay. Size, frame rate, focus and flash
 * settings are kept in fields so they can be applied again whenever a camera is created or the
 * view changes. Taken photos come back through onData, are scaled and rotated to the picture size,
 * and are passed to the inherited onBitmap.
 */
package com.cynevel.slmediasdkandroid.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;

import com.faceunity.FURenderer;
import com.faceunity.OnFUControlListener;
import com.faceunity.entity.b_2;
import com.orhanobut.logger.Logger;
import com.cynevel.slmediasdkandroid.SLMediaConstants;
import com.cynevel.slmediasdkandroid.SLMediaConstants.FilterType;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaTakePictureListener;
import com.cynevel.slmediasdkandroid.media.SLAudioCodecService;
import com.cynevel.slmediasdkandroid.ui.IRenderViewCallbackInternal.ISLViewCallback;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import java.security.InvalidParameterException;

import project.android.fastimage.FrameData;
import project.android.fastimage.GLBaseRenderer;
import project.android.fastimage.audio.AudioCapture;
import project.android.fastimage.audio.CameraInputRender;
import project.android.fastimage.audio.CameraSource;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.filter.faceunity.FaceUnityFilter;
import project.android.fastimage.input.interfaces.IFastImageCamera;
import project.android.fastimage.input.interfaces.IFastImageCameraLisener;
import project.android.fastimage.input.interfaces.IPictureDataLisener;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

/**
 * Serves as the IAvWriter that receives the writer's audio and video targets, and as the
 * IPictureDataLisener that snapPicture calls back with JPEG bytes.
 */
public class SLRecordGraphManager extends SLBaseGraphManager implements IAvWriter,IPictureDataLisener {
    /**
     * 镜头的id
     **/
    private int cameraPos;
    /**
     * 手机的方向
     **/
    private int mOritation;
    /**
     * Gets preview success or failure, camera re-render and first-frame events; destroy clears it.
     */
    private SLMediaGraphManagerListener mListener;
    private IFastImageCamera fastImageCamera = null;
    private AudioCapture audioSource;
    private GLTextureInputRenderer writeTarget = null;
    private TDFastImageAudioEncodeTarget mAudioEncodeTarget;
    /**
     * Cleared by both preview result callbacks; while it is true, stopPreview does nothing.
     */
    private volatile boolean mWaitPreviewSuccess = false;
    private int mFps;
    private int mAudioChannels;
    private int mAudioSampleRate;
    private int mAudioSampleBits;
    private volatile boolean mMuteAudio;
    /**
     * Set by pause and cleared by resume; while it is set, replaceFilter neither creates a camera
     * nor rebuilds the chain.
     */
    private volatile boolean paused;
    private boolean mUseNewCameraApi;
    private int mVideoSourceType;
    /**
     * Flash mode 0, 1 or 2, cycled by switchFlash; it changes only when the camera accepts a mode.
     */
    private int mFlashModel = 1;
    private boolean enableAutoFocus;
    private boolean mEnableTouchFocus;
    /**
     * Set only by the fixed-preview constructor; in that mode the camera gets
     * setFixedCameraPreview instead of setOutputSize.
     */
    boolean mEnableFixedCameraPreviewMode = false;
    int mFixedCameraPreviewWidth = 720;
    int mFixedCameraPreviewHeight = 1280;
    /**
     * 1, 2 and 3 select a 9:16, 3:4 or 1:1 output in _setOutRatioModeForFixedCameraPreviewMode;
     * any other value falls back to 9:16.
     */
    int mOutRatioModeForFixedCameraPreviewMode = 1;
    /**
     * The size a taken picture is scaled to. changeVideoSize recomputes mPictureHeight to follow
     * the output aspect.
     */
    int mPictureWidth = 1080;
    int mPictureHeight = 1920;
    /**
     * Passed to the camera in startPreview only when it is greater than zero.
     */
    int delayFrames = 0;
    private ISLMediaTakePictureListener mTakePictureListener;
    /**
     * 截屏需要
     **/
    protected Bitmap mGrabImage = null;

    /**
     * Stores the size directly, because this path does not use fixed-preview mode; audio defaults
     * to 2 channels, 44100 Hz and 16 bits, with the front camera.
     */
    public SLRecordGraphManager(Context context, int videoWidth, int videoHeight, int fps) {
        super(context, videoWidth, videoHeight);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.mFps = fps;
        videoView = null;
        mAudioChannels = 2;
        mAudioSampleRate = 44100;
        mAudioSampleBits = 16;
        mMuteAudio = false;
        paused = false;
        mUseNewCameraApi = false;
        mVideoSourceType = SLMediaConstants.SL_VIDEO_SOURCE_TYPE_CAMERA;
        cameraPos = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mOritation = 1;
    }

    /**
     * Passes 0 x 0 to super and then derives videoWidth and videoHeight from the fixed preview
     * size. The mode flag must be set before the helper is called, because the helper returns at
     * once when fixed mode is off.
     */
    public SLRecordGraphManager(Context context, int fixedCameraPreviewWidth, int fixedCameraPreviewHeight,
        int outputRatioModeForFixedCamera, int fps) {
        super(context, 0, 0);
        mEnableFixedCameraPreviewMode = true;
        mFixedCameraPreviewWidth = fixedCameraPreviewWidth;
        mFixedCameraPreviewHeight = fixedCameraPreviewHeight;
        _setOutRatioModeForFixedCameraPreviewMode(outputRatioModeForFixedCamera);
        fastImageCamera = null;
        writeTarget = null;
        mWaitPreviewSuccess = false;

        this.mFps = fps;
        videoView = null;
        mAudioChannels = 2;
        mAudioSampleRate = 44100;
        mAudioSampleBits = 16;
        mMuteAudio = false;
        paused = false;
        mUseNewCameraApi = false;
        mVideoSourceType = SLMediaConstants.SL_VIDEO_SOURCE_TYPE_CAMERA;
        cameraPos = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mOritation = 1;
    }

    /**
     * Chooses an output size with the target aspect that covers the preview on its limiting side.
     * Because + binds tighter than >>, each value is rounded up to a multiple of 16. For example,
     * 1080x1920 with mode 3: the ratio 0.5625 is below 1, so the width becomes (1080+15)>>4<<4 =
     * 1088 and the height becomes 1088 as well.
     */
    private void _setOutRatioModeForFixedCameraPreviewMode(int mode) {
        if (!mEnableFixedCameraPreviewMode) {
            return;
        }

        mOutRatioModeForFixedCameraPreviewMode = mode;
        float ratio = (mFixedCameraPreviewWidth + 0.0f) / mFixedCameraPreviewHeight;
        float targetRatio = 0.5625f;

        switch (mOutRatioModeForFixedCameraPreviewMode) {
            case 2:
                targetRatio = 0.75f;
                break;
            case 3:
                targetRatio = 1f;
                break;
            default:
                targetRatio = 0.5625f;
                break;
        }

        // 宽高向上对齐到16的倍数
        if (ratio < targetRatio) {
            videoWidth = mFixedCameraPreviewWidth + 15 >> 4 << 4;
            videoHeight = (int)(mFixedCameraPreviewWidth / targetRatio) + 15 >> 4 << 4;
        } else {
            // Example: 1080x1440 with mode 1 gives a ratio of 0.75, which is at least 0.5625. The
            // height is (1440+15)>>4<<4 = 1440, and the width is (int)(1440*0.5625) = 810, rounded
            // up to 816.
            videoHeight = mFixedCameraPreviewHeight + 15 >> 4 << 4;
            videoWidth = (int)(mFixedCameraPreviewHeight * targetRatio) + 15 >> 4 << 4;
        }
    }

    /**
     * The target is not recorded in writeTarget, so setMediaWriterVideoTarget never removes a
     * target added here.
     */
    public void addTarget(GLTextureInputRenderer target) {
        lastRender.addTarget(target);
    }

    /**
     * Does nothing when there is no camera yet. Example: with mPictureWidth 1080, a 720x960 output
     * gives mPictureHeight (1080/720)*960 = 1440.
     */
    public void changeVideoSize(int width, int height) {
        if (fastImageCamera != null) {
            fastImageCamera.setOutputSize(width, height);
            onCameraChange(cameraPos);
            mPictureHeight = (int)(((float)mPictureWidth / width) * height);
        }
    }

    @Override
    public void closeAudioInput() {
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
    }

    public void delayFrames(int frames) {
        delayFrames = frames;
    }

    @Override
    public void destroy() {
        if (fastImageCamera != null) {
            fastImageCamera.setFastImageCameraListener(null);
            ((FrameData)fastImageCamera).reset();

            // The camera is released and the field cleared inside an EGL context task, so
            // fastImageCamera stays non-null until that task runs.
            EglContextManager.executeTask(() -> {
                ((FrameData)fastImageCamera).release();
                fastImageCamera = null;
            }, true);
        }
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
        if (videoView != null) {
            videoView.setSLMediaViewCallback(null);
            videoView.setSLMediaViewUserCallback(null);
            videoView.bindToFastImageSource(null);
            videoView.destroy();
            videoView = null;
        }
        if (writeTarget != null) {
            writeTarget = null;
        }
        mListener = null;
        super.destroy();
    }

    /**
     * Stored so the setting is applied again when setupGraphInternal creates a camera and when
     * startPreview binds a view.
     */
    public void enableAutoFocus(boolean enable) {
        enableAutoFocus = enable;
        if (fastImageCamera != null) {
            fastImageCamera.enableAutoFocus(enable);
        }
    }

    /**
     * Only stored; SLGraphViewTouched reads it on each touch.
     */
    public void enableTouchFocus(boolean enable) {
        mEnableTouchFocus = enable;
    }

    public int getFlashModel() {
        return mFlashModel;
    }

    /**
     * Returns null when genVerifyFilter yields no FaceUnity filter.
     */
    public FURenderer getFuRenderer() {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return null;
        }
        return filter.getRenderer();
    }

    public int getVideoSourceType() {
        return mVideoSourceType;
    }

    public boolean isDetectFace() {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return false;
        }
        return filter.isFaceDetected();
    }

    @Override
    public boolean muteAudio(boolean mute) {
        mMuteAudio = mute;
        if (audioSource != null) {
            audioSource.setSimulated(mute);
        }
        return true;
    }

    @Override
    public void onData(byte[] data, int dataSize, int angle) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        mGrabImage = dealBitmap(bmp,mPictureHeight,mPictureWidth);
        onBitmap(mGrabImage);
    }

    /**
     * Scales the source by width/srcWidth horizontally and height/srcHeight vertically, then
     * rotates it by 90 or 270 degrees so the axes swap. For example, a 1280x720 JPEG with
     * arguments 1920 and 1080 scales by 1.5 to 1920x1080 and comes out as 1080x1920.
     */
    private Bitmap dealBitmap(Bitmap sourceBitmap, int width, int height) {

        if (sourceBitmap == null) {
            return null;
        }

        //缩放图片
        int srcHeight = sourceBitmap.getHeight();// 存储原图的高
        int srcWidth = sourceBitmap.getWidth();// 获得原图的宽
        //计算出这次要缩放的比例

        float yscale = (float)width / srcWidth;
        float xscale = (float)height / srcHeight;

        Matrix m = new Matrix();
        //产生缩放效果
        if (xscale != 1 || yscale != 1) {
            m.postScale(yscale, xscale);
        }
        // 镜头位置为 0 时旋转 90 并镜像，否则旋转 270
        if (cameraPos == Camera.CameraInfo.CAMERA_FACING_BACK) {
            m.postRotate(90);
            m.postScale(-1, 1);
        } else {
            m.postRotate(270);
        }

        // The matrix always contains a rotation, so it is never the identity. The source is
        // recycled only after this copy has been made.
        Bitmap result = Bitmap.createBitmap(sourceBitmap, 0, 0, srcWidth, srcHeight, m, false);

        if (!sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }

        return result;
    }

    @Override
    protected void onSnapImage(Bitmap image) {
        if (mTakePictureListener != null) {
            mTakePictureListener.onPictureTaked(image, mOritation, cameraPos);
        }
    }

    @Override
    public boolean openAudioInput() {
        if (audioSource == null) {
            try {
                audioSource = new AudioCapture(weakContext.get(), mAudioChannels, mAudioSampleRate, mAudioSampleBits);
            } catch (InvalidParameterException e) {
                return false;
            }
        }
        // Mute and encode target are applied on every open, so changes made while the capture was
        // closed still take effect.
        audioSource.setSimulated(mMuteAudio);
        audioSource.setEncodeTarget(mAudioEncodeTarget);
        return audioSource.start();
    }

    /**
     * Sets only the paused flag, and returns true in every case.
     */
    public boolean pause(Bitmap bitmap, int fillMode, int type) {
        paused = true;
        return true;
    }

    @Override
    protected void replaceFilter() {

        if (fastImageCamera != null)
            ((FrameData)fastImageCamera).reset();

        if (!paused) {
            if (fastImageCamera == null) {
                if (Build.VERSION.SDK_INT >= 21 && mUseNewCameraApi) {
                    fastImageCamera = new CameraInputRender(weakContext.get(), cameraPos, mOritation, null);
                } else {
                    fastImageCamera = new CameraSource(weakContext.get(), cameraPos, mOritation);
                }
            }
            source = (FrameData)fastImageCamera;
            super.replaceFilter();
        }
    }

    @Override
    protected void createGraphSource() {
        //source will create in replaceFilter()
    }

    /**
     * Resumes the renderer and camera first, then rebuilds the filter chain only when the video
     * source is the camera.
     */
    public void resume() {
        paused = false;
        GLBaseRenderer render = lastRender;
        if (render != null) {
            render.resume();
        }
        if (fastImageCamera != null) {
            fastImageCamera.onResume();
        }
        if (mVideoSourceType == SLMediaConstants.SL_VIDEO_SOURCE_TYPE_CAMERA) {
            source = (FrameData)fastImageCamera;
            replaceFilter();
        }
    }

    /**
     * Accepts 1 or 2 channels, a rate of 22050, 44100 or 48000, and 8 or 16 bits; on any other
     * value it returns false and keeps the previous settings.
     */
    public boolean setAudioParams(int numChannels, int sampleRate, int sampleBits) {
        if (numChannels < 1 || numChannels > 2 || (sampleRate != 22050 && sampleRate != 44100 && sampleRate != 48000) || (sampleBits != 8 && sampleBits != 16)) {
            return false;
        }
        mAudioChannels = numChannels;
        mAudioSampleRate = sampleRate;
        mAudioSampleBits = sampleBits;
        return true;
    }

    public boolean setCameraExposureCompensation(float value) {
        // The exact class comparison means CameraInputRender, or any subclass of CameraSource,
        // returns false.
        if (fastImageCamera != null && fastImageCamera.getClass() == CameraSource.class) {
            return ((CameraSource)fastImageCamera).setExposureCompensation(value);
        } else {
            return false;
        }
    }

    /**
     * Not stored, so a camera created later does not get this ratio.
     */
    public void setCameraOutputRatio(int mode) {
        if (fastImageCamera != null) {
            fastImageCamera.setOutputRatio(mode);
        }
    }

    /**
     * Builds a b_2 from the item path and the three effect values, then restarts face detection.
     * The item name is passed on only when it is non-empty; nothing happens without a FaceUnity
     * filter or renderer.
     */
    public void setFUEffect(String itemPath, String itemName, int effectMode, int effectType, int effectFlag) {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }
        FURenderer renderer = filter.getRenderer();
        if (renderer != null) {
            renderer.onEffectSelected(
                new b_2("", -1, itemPath, effectMode, effectType, effectFlag));
            filter.restartDetection();
            if (!TextUtils.isEmpty(itemName)) {
                renderer.a(itemName);
            }
        }
    }

    /**
     * Returns false only when there is no FaceUnity filter; when the renderer is null the levels
     * are skipped and the result is still true.
     */
    public boolean setFUFaceBeauty(float redLevel, float blurLevel, float colorLevel, float eyeEnlargeLevel,
        float cheekThinningLevel, float chinLevel, float eyeBrightLevel) {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return false;
        }
        OnFUControlListener listener = filter.getRenderer();
        if (listener != null) {
            listener.onRedLevelSelected(redLevel);
            listener.onBlurLevelSelected(blurLevel);
            listener.onColorLevelSelected(colorLevel);
            listener.onEyeEnlargeSelected(eyeEnlargeLevel);
            listener.onCheekThinningSelected(cheekThinningLevel);
            listener.onIntensityChinSelected(chinLevel);
            listener.onEyeBrightSelected(eyeBrightLevel);
        }
        return true;
    }

    public void setFUFilterLevel(float level) {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }
        OnFUControlListener listener = filter.getRenderer();
        if (listener != null) {
            listener.onFilterLevelSelected(level);
        }
    }

    public void setFUFilterName(String filterName) {
        // Clears the filter set through setSLVideoFilter before choosing the FaceUnity filter; a
        // null or empty name selects "origin".
        setSLVideoFilter(null);
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }
        OnFUControlListener listener = filter.getRenderer();
        if (listener != null) {
            listener.onFilterNameSelected(TextUtils.isEmpty(filterName) ? "origin" : filterName);
        }
    }

    /**
     * Same return rule as setFUFaceBeauty: false only when there is no FaceUnity filter.
     */
    public boolean setFUStyleBeauty(float cheekVAngleLevel, float cheekNarrowLevel, float cheekSmallLevel,
        float foreheadLevel, float noseLevel) {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return false;
        }
        OnFUControlListener listener = filter.getRenderer();
        if (listener != null) {
            listener.onCheekVSelected(cheekVAngleLevel);
            listener.onCheekNarrowSelected(cheekNarrowLevel);
            listener.onCheekSmallSelected(cheekSmallLevel);
            listener.onIntensityForeheadSelected(foreheadLevel);
            listener.onIntensityNoseSelected(noseLevel);
        }
        return true;
    }

    /**
     * Only a camera source (type 0) with a camera accepts the mode. mFlashModel is stored only
     * when the camera takes it, so a rejected mode leaves the one in effect.
     */
    public boolean setFlash(int model) {
        if (mVideoSourceType == SLMediaConstants.SL_VIDEO_SOURCE_TYPE_CAMERA && fastImageCamera != null) {
            if (!fastImageCamera.setFlashModel(model)) {
                return false;
            }
            mFlashModel = model;
            return true;
        } else {
            return false;
        }
    }

    public void setGraphManagerListener(SLMediaGraphManagerListener listener) {
        mListener = listener;
    }

    @Override
    public void setMediaWriterAudioTarget(TDFastImageAudioEncodeTarget target) {
        mAudioEncodeTarget = target;
        if (audioSource != null) {
            audioSource.setEncodeTarget(target);
            if (target == null) {
                audioSource.stop();
                audioSource = null;
            }
        }
    }

    /**
     * 设置视频写入目标, target 为 null 时移除当前目标
     */
    @Override
    public void setMediaWriterVideoTarget(GLTextureInputRenderer target) {
        // Keeps at most one writer target on lastRender by removing the previous one before adding
        // the new one. When lastRender is null, the new target is not stored.
        if (target != null && lastRender != null) {
            if (writeTarget != null) {
                lastRender.removeTarget(writeTarget);
                writeTarget = null;
            }
            lastRender.addTarget(target);
            writeTarget = target;
        } else if (lastRender != null && writeTarget != null) {
            lastRender.removeTarget(writeTarget);
            Logger.i("remove video target:" + writeTarget.getClass().getName());
            writeTarget = null;
        }
    }

    /**
     * Recomputes the video size (only in fixed-preview mode) and also passes the mode to an
     * existing camera.
     */
    public void setOutRatioModeForFixedCameraPreviewMode(int mode) {
        _setOutRatioModeForFixedCameraPreviewMode(mode);
        if (fastImageCamera != null) {
            fastImageCamera.setOutputRatio(mode);
        }
    }

    /**
     * Only stored; these values reach the camera at the next setupGraphInternal or at startPreview
     * for a new view.
     */
    public void setVideoParams(int width, int height, int fps) {
        videoWidth = width;
        videoHeight = height;
        mFps = fps;
    }

    /**
     * Used only when a camera is created; an existing camera keeps its current position and
     * orientation.
     */
    public void setupCamera(int index, int orientation) {
        cameraPos = index;
        mOritation = orientation;
    }

    @Override
    protected void setupGraphInternal() {
        if (fastImageCamera == null) {
            if (Build.VERSION.SDK_INT >= 21 && mUseNewCameraApi) {
                fastImageCamera = new CameraInputRender(weakContext.get(), cameraPos, mOritation, null);
            } else {
                fastImageCamera = new CameraSource(weakContext.get(), cameraPos, mOritation);
            }
            fastImageCamera.enableAutoFocus(enableAutoFocus);
        } else {
            ((FrameData)fastImageCamera).reset();
        }
        // In fixed-preview mode the camera gets the preview size and ratio mode; otherwise it gets
        // the output size.
        if (!mEnableFixedCameraPreviewMode) {

            fastImageCamera.setOutputSize(videoWidth, videoHeight);
        } else {
            fastImageCamera.setFixedCameraPreview(mFixedCameraPreviewWidth, mFixedCameraPreviewHeight,
                mOutRatioModeForFixedCameraPreviewMode);
        }
        fastImageCamera.setFrameRate(mFps);
        source = (FrameData)fastImageCamera;
        super.setupGraphInternal();
    }

    /**
     * Builds the graph on first use. All binding and configuration runs only when the view differs
     * from the current one, so calling again with the same view only reschedules the delayed
     * steps.
     */
    public void startPreview(SLMediaVideoView view) {
        if (view == null) {
            throw new NullPointerException("SLMediaVideoView is don,t Empty~~~");
        }
        if (fastImageCamera == null) {
            setupGraphInternal();
        }
        if (videoView != view) {
            // Unbinds the previous view so that only one view draws from lastRender.
            if (videoView != null) {
                videoView.setSLMediaViewCallback(null);
                videoView.bindToFastImageSource(null);
            }
            view.bindToFastImageSource(lastRender);
            view.setSLMediaViewCallback(previewCallback);
            // Camera settings are applied again here because the camera may have been created
            // before the latest setters ran.
            SLAudioCodecService.start();
            fastImageCamera.enableAutoFocus(enableAutoFocus);
            if (!mEnableFixedCameraPreviewMode) {
                fastImageCamera.setOutputSize(videoWidth, videoHeight);
            } else {
                fastImageCamera.setFixedCameraPreview(mFixedCameraPreviewWidth, mFixedCameraPreviewHeight,
                    mOutRatioModeForFixedCameraPreviewMode);
            }
            if (delayFrames > 0) {
                fastImageCamera.delayFrames(delayFrames);
            }
            fastImageCamera.setFrameRate(mFps);
            fastImageCamera.setFastImageCameraListener(new IFastImageCameraLisener() {
                @Override
                public void onAudioRecordFailedListener() {
                    if (null != mListener) {
                        mListener.onStartCameraPreviewed(false);
                    }
                }

                @Override
                public void onCameraPreviewFailedListener() {
                    mWaitPreviewSuccess = false;
                    if (null != mListener) {
                        mListener.onStartCameraPreviewed(false);
                    }
                }

                @Override
                public void onCameraPreviewSuccessListener() {
                    mWaitPreviewSuccess = false;
                    if (null != mListener) {
                        mListener.onStartCameraPreviewed(true);
                    }
                }

                @Override
                public void onCameraSwitch(int pos) {
                    onCameraChange(pos);
                    cameraPos = pos;
                }

                @Override
                public void onCameraReRendererSuccess() {
                    if (null != mListener) {
                        mListener.onCameraReRendererSuccess();
                    }
                }
            });
            videoView = view;
        }

        // Starts the camera 50 ms later on the view's handler, and skips the start if destroy has
        // cleared the camera by then.
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.e("videoView:" + (videoView == null));
                if (fastImageCamera == null) {
                    return;
                }
                fastImageCamera.startPreview();
                if (videoView != null) {
                    videoView.removeCallbacks(this);
                }
            }
        }, 50);
        // At 100 ms, after the preview start, the FaceUnity state is pushed to the renderer again,
        // unless the view has been destroyed.
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d("videoView:" + (videoView == null));
                if (videoView == null) {
                    return;
                }
                resetFaceuParams();
                if (videoView != null) {
                    videoView.removeCallbacks(this);
                }
            }
        }, 100);
    }

    /**
     * Selects the renderer's current b_2 item again by first selecting an empty one, unless its
     * c() is 16; errors there are ignored. It then restores the filter and beauty values from
     * FURenderer's static fields.
     */
    private void resetFaceuParams() {
        FaceUnityFilter filter = (FaceUnityFilter)genVerifyFilter(FilterType.FaceUnity);
        if (filter == null) {
            return;
        }
        FURenderer renderer = filter.getRenderer();
        if (renderer != null) {
            renderer.i();
            b_2 item = renderer.d();
            if (item != null) {
                if (item.c() != 16) {
                    try {
                        renderer.onEffectSelected(new b_2("", -1, "", 1, 0, 0));
                        renderer.onEffectSelected(item);
                    } catch (Exception exc) {
                    }
                }
            }
            renderer.onFilterNameSelected(FURenderer.g1);
            renderer.onFilterLevelSelected(FURenderer.u0);
            renderer.onRedLevelSelected(FURenderer.z0);
            renderer.onBlurLevelSelected(FURenderer.w0);
            renderer.onColorLevelSelected(FURenderer.y0);
            renderer.onEyeEnlargeSelected(FURenderer.I0);
            renderer.onCheekThinningSelected(FURenderer.E0);
            renderer.onIntensityChinSelected(FURenderer.J0);
            renderer.onEyeBrightSelected(FURenderer.A0);
        }
    }

    /**
     * Does nothing while a preview result is pending or when the source is not the camera. Pending
     * EGL tasks are dropped before the camera is reset and stopped.
     */
    public void stopPreview() {
        if (mWaitPreviewSuccess || mVideoSourceType != SLMediaConstants.SL_VIDEO_SOURCE_TYPE_CAMERA) {
            return;
        }
        EglContextManager.destroyTask();
        if (fastImageCamera != null) {
            ((FrameData)fastImageCamera).reset();
            fastImageCamera.stopPreview();
        }
    }

    /**
     * The new position arrives later through the listener's onCameraSwitch, which updates
     * cameraPos.
     */
    public void switchCamera() {
        if (fastImageCamera != null) {
            fastImageCamera.changeCameraPos();
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0; any other value is retried unchanged. For example, 2 tries
     * 0, and if the camera rejects it, 2 is returned. Without a camera, the current mode is
     * returned.
     */
    public int switchFlash() {
        if (fastImageCamera != null) {
            int mode = mFlashModel;
            switch (mFlashModel) {
                case 0:
                    mode = 1;
                    break;
                case 1:
                    mode = 2;
                    break;
                case 2:
                    mode = 0;
                    break;
            }
            if (setFlash(mode)) {
                mFlashModel = mode;
            } else {
                mode = mFlashModel;
            }
            return mode;
        }
        return mFlashModel;
    }

    /**
     * The listener is replaced on every call and kept even when there is no camera. The camera
     * reports the picture through onData.
     */
    public void takePhoto(ISLMediaTakePictureListener listener) {
        mTakePictureListener = listener;
        if (fastImageCamera != null) {
            fastImageCamera.snapPicture(this);
        }
    }


    /**
     * Callbacks to the owner of the manager; the preview callbacks run from the camera listener
     * installed in startPreview.
     */
    public interface SLMediaGraphManagerListener {
        void onStartScreenCaptureResult(boolean result);
        void onStartCameraPreviewed(boolean result);
        void onCameraReRendererSuccess();
        void onGraphViewFirstDrawFrame();
    }


    //view事件处理
    @Override
    protected void SLGraphViewFirstDrawFrame() {
        if (null != mListener) {
            mListener.onGraphViewFirstDrawFrame();
        }
    }

    /**
     * Touch coordinates are passed to the camera with a focus area size of 0.15.
     */
    @Override
    protected boolean SLGraphViewTouched(int action,float x,float y) {
        // When touch focus is on, every action is consumed, but only a tap (finger-up) moves the
        // focus point and the rectangle.
        if (mEnableTouchFocus && fastImageCamera != null) {
            if (action == ISLViewCallback.ISLView_TOUCH_TYPE_UP) {
                if (videoView != null) {
                    videoView.showTouchRect(x,y);
                }
                fastImageCamera.setTouchedFocus(x, y,0.15f);
            }
            return true;
        }
        return false;
    }
}
