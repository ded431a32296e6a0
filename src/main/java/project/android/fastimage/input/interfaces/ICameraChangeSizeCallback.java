package project.android.fastimage.input.interfaces;

/**
 * @description 更新CameraChange 回调 接口
 */
public interface ICameraChangeSizeCallback {

	/**
	 * Invoked when a camera size change has completed successfully.
	 */
	public void onChangeSuccess();
}
