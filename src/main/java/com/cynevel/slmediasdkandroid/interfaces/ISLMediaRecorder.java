/*
 * Declares the camera recording API: listener registration, function mode, camera preview and
 * switching, focus and exposure, SL, cartoon and FU filters and beauty levels, encoder ratio and
 * resolution, video or GIF recording, flash, photo capture with cropping, and teardown. The photo,
 * log and encoder callbacks it refers to are separate interfaces.
 */
package com.cynevel.slmediasdkandroid.interfaces;

import android.graphics.Bitmap;

import com.faceunity.FURenderer;
import com.cynevel.slmediasdkandroid.SLMediaRecordConfig;
import com.cynevel.slmediasdkandroid.chat.IChatFunc;
import com.cynevel.slmediasdkandroid.ui.IVideoViewSlideCallback;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import project.android.fastimage.output.interfaces.OnRendererStatusListener;
import project.android.fastimage.utils.thread.IExec;

public interface ISLMediaRecorder {

    /**
     *
     * @param listener   录制事件回调接口
     */
    void setRecordListener(ISLMediaRecordListener listener);

    /**
     * This registers the callback the video view uses to report slide gestures.
     */
    void setVideoViewSlideListener(IVideoViewSlideCallback c);

    /**
     * This returns the chat function object tied to this recorder.
     */
    IChatFunc getIChatFunc();

    /**
     * 设置录制状态
     * @param state 0 待机状态 1 视频模式 2 语音模式 3 照相模式
     */
    void setFuncMode(int state);

    /**
     * 语音流开关
     * @param isOn true 打开语音流 false 关闭
     */
    void openStream(boolean isOn);

    /**
     * setConfig and getConfig exchange the whole SLMediaRecordConfig as one object.
     */
    void setConfig(SLMediaRecordConfig config);
    SLMediaRecordConfig getConfig();

    int[] getSDKVersion();

    /**
     * Preview frames are rendered into the given SLMediaVideoView.
     */
    void startCameraPreview(SLMediaVideoView videoView);

    /**
     * The flag chooses whether stopping the preview also releases the camera.
     */
    void stopCameraPreview(boolean releaseCamera);

    void enableAutoFocus(boolean enable);

    void enableTouchFocus(boolean enable);


    /**
     * 切换摄像头（前后摄像头切换）
     */
    void switchCamera();

    /**
     * 获取摄像头ID
     * @return 0 后置 1 前置
     */
    int getCameraId();

    boolean isDetectFace();

    /**
     * The boolean result reports whether the exposure compensation value was accepted.
     */
    boolean setCameraExposureCompensation(float value);

    /**
     * This chooses whether the filter is applied before or after the sticker in the processing
     * order.
     */
    void setFilterBeforeSticker(boolean before);

    /**
     * 设置滤镜
     * @param filterId 滤镜id
     */
    void setSLFilter(int filterId);

    /**
     * This overload takes the filter as a Bitmap instead of a filter id.
     */
    void setSLFilter(Bitmap img);

    /**
     * 设置Acg滤镜
     * @param type Acg滤镜类型
     */
    void setCartoonFilter(int type);



    /**
     *
     * @param encodeRatio 录制编码宽高比
     * @param encodeMode 编码模式(SLMediaConstants.VIDEO_ENCODER_MODE_PRESERVE_AR 或者 SLMediaConstants.VIDEO_ENCODER_MODE_CUSTOM_AR)
     */
    void setVideoEncoderRatio(int encodeMode, float encodeRatio);

    /**
     * This takes the target resolution as an int code.
     */
    void changeVideoResolution(int resolution);



    /**
     *  打开视频录制音频编码。
     *
     * @param outPutPath 输出录制文件路径
     * @param isGif true 录制GIF false 录制视频
     */
    int startRecord(String outPutPath, boolean isGif);

    /**
     *  关闭视频录制音频编码。
     */
    void stopRecord();

    boolean isRecording();

    /**
     *  手电筒闪光灯切换
     * @return 0 关闭闪光灯 1 开启闪光灯
     */
    int switchFlash();

    /**
     *  系统自带截取视频帧相关函数
     */
    void captureVideoFrame(OnRendererStatusListener listener);

        /**
         * 拍照
         */
        void takePhoto2(ISLMediaTakePictureListener listener);

        /**
         * This is the synchronous form of takePhoto2: the Bitmap is returned directly instead of
         * passed to a listener.
         */
        Bitmap takePhoto();

        void setPhotoCropRatio(int orientation, float ratio, boolean centerCrop);

        /**
         * The crop rectangle is passed as a float array.
         */
        void setPhotoCropPoint(float[] rect);

        /**
         *
         * 必须保证是在startRecord开始
         */

        void setEncoderPoint(float[] rect);

        void setFlashMode(int mode);

        int getFlashMode();

        void setMute(boolean isMute);

        void delayFrames(int count);

        /**
         * This applies an FU effect described by a file path, a name and the mode, type and flag
         * codes.
         */
        void setFUEffect(String path, String name, int effectMode, int type, int flag);

        void setFUFilterName(String filterName);

        void setFUFilterLevel(float level);

        /**
         * Each beauty level is a separate float argument, and the boolean reports whether the
         * values were applied.
         */
        boolean setFUFaceBeauty(float redLevel, float blurLevel, float colorLevel, float eyeEnlargeLevel,
                                float cheekThinningLevel, float chinLevel, float eyeBrightLevel);

        boolean setFUStyleBeauty(float cheekVAngleLevel, float cheekNarrowLevel, float cheekSmallLevel, float foreheadLevel, float noseLevel);

        /**
         *
         * @return 返回FU控制类
         */
        FURenderer getFUControl();

        /**
         *
         * 销毁相关资源
         */
        void destroy();

        /**
         * This overload takes an IExec callback in addition to the teardown done by destroy().
         */
        void destroy(IExec exec);



}
