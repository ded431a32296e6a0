/*
 * Captures frames from a registered source filter on a dedicated EGL context, optionally cropped
 * or forced to a fixed size, and delivers each one either as an ARGB Bitmap or as JPEG, PNG or
 * WEBP bytes in a ByteBuffer. captureFrame throttles by count and by interval, recomputes the
 * output size when the capture parameters change, and then queues a render task. onPostDraw reads
 * the drawn framebuffer into a fresh pixel array, which notifyBitmap or encodeAndOutput turns into
 * a Bitmap. setCaptureParams resets the capture count, so it has to be called again to resume
 * after the limit is reached.
 */
package project.android.fastimage.output;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.orhanobut.logger.Logger;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.gl.EglRenderContext;

/**
 * @description 输出不同的图片数据。
 */
public class FIFrameOutputRender extends FastImageRenderFilter {

	/**
	 * 支持指定类型的图片的压缩，处理等等。
	 */
	public static final int TYPE_ARGB8888 = 0;
	public static final int TYPE_JPEG = 1;
	public static final int TYPE_PNG = 2;
	public static final int TYPE_WEBP = 3;

	public interface ImageOutputHandler {

		public void imageOutput(int outputType, int width, int height, Object imageObject);
	}

	private int outputType;
	private IntBuffer pixelBuffer;
	private EglRenderContext glExecutor;
	private ImageOutputHandler outputHandler;
	private int outWidth, outHeight;
	private boolean started = false;

	private int captureCount = 0;
	private int maxCaptureCount;
	private int captureIntervalMs;
	private long lastCaptureTimeNs = 0;

	private int[] pixels;
	private boolean destroyed;

	private boolean sizeChanged = false;

	/**
	 * 打开新的渲染线程
	 */
	public FIFrameOutputRender(int outputType, ImageOutputHandler handler) {
		super();
		this.outputType = outputType;
		this.bufferCount = 2;
		this.outputEnabled = true;
		maxCaptureCount = 0;
		captureIntervalMs = 0;
		destroyed = false;
		outputHandler = handler;
		// This only blocks capturing once setCaptureLimits has set a positive maximum; while
		// maxCaptureCount is zero, the count check in captureFrame is skipped.
		captureCount = 9999; // 设置为超大，在设置抓取参数之前不抓取
		glExecutor = EglContextManager.createNewContext();
	}

	private void notifyBitmap() {
		Bitmap image = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
		if (null != image) {
			if (null != outputHandler) {
				outputHandler.imageOutput(outputType, outWidth, outHeight, image);
			}
		}
	}

	private void encodeAndOutput() {
		Bitmap image = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
		ByteBufferStream outputStream = new ByteBufferStream();
		// ARGB8888 never reaches this switch because captureFrame routes it to notifyBitmap; any
		// unknown type is logged and produces no callback.
		switch (outputType) {
		case TYPE_JPEG:
			image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			break;
		case TYPE_PNG:
			image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			break;
		case TYPE_WEBP:
			image.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
			break;
		default:
			Logger.t("not support sepecify out picture type");
			return;
		}
		if (null != outputHandler) {
			outputHandler.imageOutput(outputType, outWidth, outHeight, outputStream.toByteBuffer());
		}
		// The clear rewinds the ByteBuffer the handler received as soon as imageOutput returns, so
		// its bytes must be read inside the callback.
		outputStream.reset();
	}

	/**
	 * Growable in-memory sink for Bitmap.compress: capacity starts at 100 bytes and grows by 100
	 * each time it overflows, copying the bytes already written into the larger buffer.
	 */
	private class ByteBufferStream extends OutputStream {
		private static final int DEFAULT_CAPACITY = 100;
		private ByteBuffer buffer;
		private int writtenBytes = 0;

		public ByteBufferStream() {
			buffer = ByteBuffer.allocate(DEFAULT_CAPACITY);
		}

		public void reset() {
			if (null != buffer) {
				((Buffer) buffer).clear();
			}
		}

		public ByteBuffer toByteBuffer() {
			((Buffer) buffer).flip();
			return buffer;
		}

		@Override
		public void write(int oneByte) {
			writtenBytes++;
			// writtenBytes counts every byte since construction and reset does not clear it; a new
			// stream is built for each encode.
			if (writtenBytes > buffer.capacity()) {
				ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + DEFAULT_CAPACITY);
				((Buffer) buffer).flip();
				newBuffer.put(buffer);
				buffer = newBuffer;
			}
			buffer.put((byte) (oneByte & 0xFF));
		}
	}

	private int cropMode;
	private float targetAspectRatio;
	private boolean fixedSize;
	private float[] cropRect = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };

	public void setCaptureParams(int cropMode, float targetAspectRatio, boolean fixedSize) {
		captureCount = 0;
		// A change to any of the three parameters makes the next captureFrame recompute the output
		// size and crop region.
		if (this.targetAspectRatio != targetAspectRatio || this.cropMode != cropMode || this.fixedSize != fixedSize) {
			sizeChanged = true;
		}
		this.targetAspectRatio = targetAspectRatio;
		this.cropMode = cropMode;
		this.fixedSize = fixedSize;
	}

	public void setCropRect(float[] crop) {
		this.cropRect = crop;
	}

	public void setCaptureLimits(int maxCaptureCount, int captureIntervalMs) {
		// Zero or negative arguments leave the current limits unchanged.
		if (maxCaptureCount > 0)
			this.maxCaptureCount = maxCaptureCount;
		if (captureIntervalMs > 0) {
			this.captureIntervalMs = captureIntervalMs;
		}
	}

	/**
	 * 设置输出图片的大小。
	 */
	public void setOutputSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		Logger.i("set image output size to" + width + "x" + height);
		if (started) {
			releaseFramebuffer();
		}
		setRenderSize(width, height);
		this.outWidth = width;
		this.outHeight = height;
	}

	@Override
	public void newTextureReady(byte[] yuv, int texture, FrameData frameData, boolean isNew, long presentationTimeUS) {
		if (frameData != sourceFilter) {
			throw new RuntimeException("this is not register source filter");
		}
		captureFrame(texture, frameData.getWidth(), frameData.getHeight(), isNew, presentationTimeUS);
	}

	@Override
	protected void onPostDraw() {
		super.onPostDraw();
		if (null != outputHandler) {
			// A new array sized outWidth by outHeight is allocated on every draw, so it always
			// matches the size last set by captureFrame or setOutputSize.
			pixels = new int[outWidth * outHeight];
			pixelBuffer = IntBuffer.wrap(pixels);
			Logger.d("afterDraw  outWidth = " + outWidth + " outHeight = " + outHeight);
			GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		}
	}

	@Override
	public void release() {
		glExecutor.post(() -> {
			super.release();
			glExecutor.destroy();
			glExecutor = null;
		}, false);
	}

	/**
	 * 抓取一帧数据。
	 */
	public void captureFrame(int texture, int width, int height, boolean isNew, long presentationTimeUS) {
		if (destroyed) {
			Logger.w("this target has been destroyed.");
			return;
		}
		if(maxCaptureCount > 0 && captureCount >= maxCaptureCount){
			Logger.d("capture count is enough");
			return;
		}
		long now = System.nanoTime();
		// With captureIntervalMs at 100, a frame is taken only if at least 100,000,000 ns have
		// passed since the last one; an interval of 0 lets every frame through.
		if (now - lastCaptureTimeNs < captureIntervalMs * 1000000L)
			return;
		lastCaptureTimeNs = now;
		captureCount++;
		if (!started && null != glExecutor) {
			glExecutor.refreshContext();
			started = true;
		}
		// Runs on a capture while no output size has been set, or after setCaptureParams changed a
		// parameter.
		if (sizeChanged || (outHeight == 0 && outWidth == 0)) {
			sizeChanged = false;
			float x = cropRect[0];
			float y = cropRect[1];
			float x1 = cropRect[2];
			float y1 = cropRect[3];
			if (cropMode == 0) {
				outWidth = width;
				outHeight = height;
			} else {
				float originAspectRatio = ((float) width / (float) height);
				// Cropping applies only when the source aspect ratio differs from the target by at
				// least 0.01; otherwise the full frame size is kept.
				if (Math.abs(originAspectRatio - targetAspectRatio) >= 0.01f) {
					// 裁剪后的宽高向上对齐到16的倍数
					int h = (int) (height * (y1 - y));
					// Example: a height of 720 with a crop from 0.0 to 0.5 gives 360; adding 15
					// gives 375, and clearing the low four bits gives 368.
					h = h + 15;
					h = (h >> 4) << 4;
					outHeight = h;
					int w = (int) (width * (x1 - x));
					w = w + 15;
					w = (w >> 4) << 4;
					outWidth = w;
					Logger.i("need crop x:" + x + " y:" + y + " x1:" + x1 + " y1" + y1);
				} else {
					outWidth = width;
					outHeight = height;
				}
			}
			// fixedSize replaces any size derived from the crop with 400 by 400.
			if (fixedSize) {
				outWidth = 400;
				outHeight = 400;
			}
			setRenderSize(outWidth, outHeight);
			setCropRegion(x, y, x1, y1);
			Logger.i("set image output size to" + outWidth + "x" + outHeight);
		}
		// Completes the source's GL work before the other context samples the texture.
		GLES20.glFinish();
		if (null == glExecutor) {
			return;
		}
		// The task binds the framebuffer on every capture. After onPostDraw has filled pixels, it
		// delivers a Bitmap for ARGB8888 or encoded bytes for the other types.
		glExecutor.postIfRunning(() -> {
			if (destroyed) {
				Logger.w("this target has been destroyed.");
				return;
			}
			glExecutor.makeDefaultCurrent();
			bindFramebuffer();
			this.textureId = texture;
			onFrameRendered();
			glExecutor.swapBuffers();
			if (outputType == TYPE_ARGB8888) {
				notifyBitmap();
			} else {
				encodeAndOutput();
			}
		});
	}

	@Override
	protected String getFragmentShader() {
		// .bgra is for android argb format
		return "precision mediump float;\n" + "uniform sampler2D u_Texture0;\n" + "varying vec2 v_TexCoord;\n"
				+ "void main(){\n" + "   gl_FragColor.rgba = texture2D(u_Texture0,v_TexCoord).bgra;\n" + "}\n";
	}
}
