/*
 * Renders each incoming frame into its own offscreen texture and passes that texture id, size and
 * timestamp to a TextureOutListener. Frames whose timestamp is earlier than the start time set by
 * startAtPresentTimeUs are skipped.
 */
package project.android.fastimage.output;

import android.opengl.GLES20;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.output.interfaces.IFastImageVideoTarget;

/**
 * @description 离屏OpenGL纹理输出渲染器
 */
public class FITextureOutputRender extends FastImageRenderFilter implements IFastImageVideoTarget{

	public interface TextureOutListener {

		public void textureOut(int textureId, int width, int height, long timestampUs);

		public void textureDestroyed();
	}

	private TextureOutListener listener;
	private long presentTimeUs = 0;

	public void setTextureOutListener(TextureOutListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFrameRendered() {
		// While presentTimeUs is left at 0, no frame with a non-negative timestamp is skipped.
		if (timestamp < presentTimeUs) {
			return;
		}
		bindFramebuffer();
		super.onFrameRendered();
		if (null != listener) {
			// 等待渲染完成后再回调纹理
			GLES20.glFinish();
			listener.textureOut(textureIds[0], getWidth(), getHeight(), timestamp);
		}
	}

	@Override
	public void startAtPresentTimeUs(long presentTimeUs) {
		this.presentTimeUs = presentTimeUs;
	}
}
