/*
 * Callback that receives a captured picture as raw bytes together with its width and height.
 */
package project.android.fastimage.input.interfaces;

public interface IPictureDataLisener {

	public void onData(byte[] data, int width, int height);
}
