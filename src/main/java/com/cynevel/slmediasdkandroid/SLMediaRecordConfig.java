package com.cynevel.slmediasdkandroid;

import android.graphics.Bitmap;

/**
 * Recording options kept as package-visible fields with defaults. Every setter stores its
 * arguments as given, with no range or null checks.
 */
public class SLMediaRecordConfig extends SLBaseConfig {
    int mSLBeautyLevel = 0;
    int mSLWhiteningLevel = 0;
    boolean mFaceDetect = false;
    boolean mFrontCamera = true;
    int mHomeOrientation = 0;
    boolean mMuteAudio = false;
    int mPushType = SLMediaConstants.PUSH_TYPE_FILE;
    Bitmap mWaterMarkImg = null;
    /**
     * Default watermark placement is x 0.8, y 0.8 and width 0.15. setWatermark replaces all three
     * and the image together.
     */
    float mWatermarkX = 0.8f;
    float mWatermarkY = 0.8f;
    float mWatermarkWidth = 0.15f;
    /***
     * 打开关闭自动对焦
     */
    boolean mAutoFocus = false;

    /***
     * 打开关闭触摸对焦
     */
    boolean mTouchFocus = false;

    /***
     * 打开关闭人脸关键点
     */
    boolean mShowFacePoints = false;

    /***
     * 使用camera固定宽高比预览
     */
    boolean mEnableFixedCameraPreviewMode = false;

    /**
     * camera预览输出宽, 当{@link #mEnableFixedCameraPreviewMode}为{@code true}时有效
     */
    int mFixedCameraPreviewWidth = 720;

    /**
     * camera预览输出高, 当{@link #mEnableFixedCameraPreviewMode}为{@code true}时有效
     */
    int mFixedCameraPreviewHeight = 1280;

    /**
     * camera预览输出比例模式
     * <br>
     * 当{@link #mEnableFixedCameraPreviewMode}为{@code true}时有效
     */
    int mOutRatioModeForFixedCameraPreviewMode = 1;

    /***
     * 设置是否打开自动对焦
     * @param isEnable
     */
    public void enableAutoFocus(boolean isEnable) {
        mAutoFocus = isEnable;
    }

    /***
     * 设置是否打开人脸检测
     * @param isEnable
     */
    public void enableFaceDetect(boolean isEnable) {
        mFaceDetect = isEnable;
    }

    public void enableShowFacePoints(boolean isEnable) {
        mShowFacePoints = isEnable;
    }

    public void enableTouchFocus(boolean isEnable) {
        mTouchFocus = isEnable;
    }

    /**
     * 设置使用固定比例的camera预览
     *
     * @param cameraWidth  camera预览宽
     * @param cameraHeight camera预览高
     */
    public void setFixedCameraPreview(int cameraWidth, int cameraHeight) {
        // Calling this always switches fixed-size preview on and resets the ratio mode to 1.
        // Nothing in this class switches fixed mode off again.
        mEnableFixedCameraPreviewMode = true;
        mFixedCameraPreviewWidth = cameraWidth;
        mFixedCameraPreviewHeight = cameraHeight;
        mOutRatioModeForFixedCameraPreviewMode = 1;
    }

    /***
     * 设置初始摄像头为前摄还是后摄
     * @param isFrontCamera
     */
    public void setFrontCamera(boolean isFrontCamera) {
        mFrontCamera = isFrontCamera;
    }

    /***
     * 设置屏幕相对于自然方向的偏转角
     * @param homeOrientation
     */
    public void setHomeOrientation(int homeOrientation) {
        // The angle is stored unchecked.
        mHomeOrientation = homeOrientation;
    }

    /***
     * 设置是否静音
     * @param muteAudio
     */
    public void setMuteAudio(boolean muteAudio) {
        mMuteAudio = muteAudio;
    }

    /***
     * 设置SL美颜效果
     * @param beautyLevel    美颜等级
     * @param whiteningLevel 美白等级
     */
    public void setSLBeautyFilter(int beautyLevel, int whiteningLevel) {
        // Both levels are stored unchecked, and no range is enforced here.
        mSLBeautyLevel = beautyLevel;
        mSLWhiteningLevel = whiteningLevel;
    }

    /***
     * 设置水印效果
     * @param waterMarkImg 水印图片
     * @param x            水印x位置
     * @param y            水印y位置
     * @param width        水印宽度
     */
    public void setWatermark(Bitmap waterMarkImg, float x, float y, float width) {
        mWaterMarkImg = waterMarkImg;
        mWatermarkX = x;
        mWatermarkY = y;
        mWatermarkWidth = width;
    }
}
