/*
 * Declares the controls a fast-rendering camera source offers to callers: a listener, output size,
 * frame rate and aspect mode, the resume, pause and preview lifecycle, camera switching, flash,
 * focus, rotation, frame delay and still capture. Captured stills come back through the
 * IPictureDataLisener given to snapPicture.
 */
package project.android.fastimage.input.interfaces;

/**
 * @description 快速渲染的相机对外接口定义
 */
public interface IFastImageCamera {

	public void setFastImageCameraListener(IFastImageCameraLisener fastImageCameraListener);

	/**
	 * 相机变化分辨率
	 */
	public void setOutputSize(int width, int height);

	/**
	 * 设置相机的帧率
	 */
	public void setFrameRate(float fps);

	/**
	 * 设置全屏或者比例模式
	 * 
	 * @param ratio
	 */
	public void setOutputRatio(int ratio);

	/**
	 * 设置固定分辨率的camera数据预览模式
	 */
	public void setFixedCameraPreview(int width, int height, int ratio);

	public void onResume();

	public void changeCameraPos();

	public boolean setFlashModel(int flashModel);

	public void onPause();

	public void startPreview();

	public void stopPreview();

	public void snapPicture(IPictureDataLisener pictureCallBack);

	/**
	 * 设置的是相机旋转的角度
	 */
	public void rotateClockwise90Degrees(int turns);

	public void setTouchedFocus(float x, float y, float size);

	public void delayFrames(int frames);

	public void enableAutoFocus(boolean enable);
}
