/*
 * Shows rendered frames on a TextureView by forwarding calls to an inner AbstractViewOutputRender
 * subclass, with the view acting as its own SurfaceTextureListener. When the SurfaceTexture
 * becomes available, changes size or is destroyed, the renderer is told. On availability the
 * renderer first points the EglContextManager context at this view. Frames are forwarded only
 * while the SurfaceTexture is available. After destroy the renderer reference is null and the
 * forwarding methods do nothing, returning null or false where a value is expected.
 */
package project.android.fastimage.output.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.AbstractViewOutputRender;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.interfaces.IFastImageView;

public class TDFITextureView
extends TextureView
implements GLTextureInputRenderer, IFastImageView,
		   TextureView.SurfaceTextureListener
{

	/**
	 * Renderer that does the drawing; it is created in every constructor and cleared by destroy.
	 */
	private TextureViewOutput textureViewOutput;

	/**
	 * Each constructor builds the renderer before registering the listener, so the availability
	 * callback finds it in place.
	 */
	public TDFITextureView(Context context) {
		super(context);
		textureViewOutput = new TextureViewOutput(this);
		setSurfaceTextureListener(this);
	}

	public TDFITextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textureViewOutput = new TextureViewOutput(this);
		setSurfaceTextureListener(this);
	}

	public TDFITextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textureViewOutput = new TextureViewOutput(this);
		setSurfaceTextureListener(this);
	}

	@Override
	public void addSurfaceTextureListener(IFastImageSurfaceTextureListener surfaceTextureListener)
	{
		if (textureViewOutput != null)
		{
			textureViewOutput.addSurfaceTextureListener(surfaceTextureListener);
		}
	}

	@Override
	public Bitmap capturePicture(int cropMode, float aspectRatio,  boolean fixedSize) {
		if (textureViewOutput != null) {
			return textureViewOutput.capturePicture( cropMode,aspectRatio,fixedSize);
		}
		else {
			return null;
		}
	}

	@Override
	public void clearLastFrame() {
		if (textureViewOutput != null) {
			textureViewOutput.clearLastFrame();
		}
	}

	/**
	 * This view stays registered as its own SurfaceTexture listener, so a later destroy callback
	 * takes the fallback branch that releases the surface directly.
	 */
	@Override
	public void destroy() {
		if (textureViewOutput != null) {
			textureViewOutput.destroy();
		}

		textureViewOutput = null;

	}

	@Override
	public void newTextureReady(
			byte[] pixel,
			int texture,
			FrameData source,
			boolean isNew,
			long timestamp) {
		// Frames that arrive before the SurfaceTexture exists, or after it is gone, are dropped
		// rather than queued.
		if (this.isAvailable())
		{
			if (textureViewOutput != null)
			{
				textureViewOutput.newTextureReady(pixel, texture, source, isNew,timestamp);
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (textureViewOutput != null)
		{
			textureViewOutput.notifySurfaceCreated(width, height);
		}
	}

	/**
	 * When there is no renderer, as after destroy, the EGL surface bound to this view is released
	 * directly through the context manager.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (textureViewOutput != null)
		{
			textureViewOutput.notifySurfaceDestroyed(this);
		}
		else
		{
			EglContextManager.getOrCreateContext().releaseSurface(this);
		}
		// The EGL surface on it is gone by now, so TextureView may release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
			int width, int height) {
		if (textureViewOutput != null)
		{
			textureViewOutput.notifySurfaceUpdated(width, height);
		}

	}

	/**
	 * The renderer is not told about per-frame SurfaceTexture updates.
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		if(textureViewOutput != null)
		{
			// Coordinates become fractions of the view size: on a 1920-pixel-tall view, a touch at
			// y 480 gives top 0.25. Other actions, and touches the renderer declines, go to the
			// default TextureView handling.
			float w = getRight() - getLeft();
			float h = getBottom() - getTop();
			float left = event.getX()/w;
			float top = event.getY()/h;
			// Touch position is passed normalized to the view size; actions map to 0 down, 1 move, 2 up, 3 cancel
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(textureViewOutput.dispatchTouch(event, 0, left, top)) {
					return true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if(textureViewOutput.dispatchTouch(event, 1, left, top)) {
					return true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if(textureViewOutput.dispatchTouch(event, 2, left, top)) {
					return true;
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if(textureViewOutput.dispatchTouch(event, 3, left, top)) {
					return true;
				}
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Unlike TDFISurfaceView, nothing has to be registered again here, because destroy never
	 * removes the listener.
	 */
	@Override
	public void reInitialize() {
		if (textureViewOutput != null) {
			textureViewOutput.reInitialize();
		}
	}

	@Override
	public void refreshLastFrame() {
		if (textureViewOutput != null) {
			textureViewOutput.refreshLastFrame();
		}
	}

	@Override
	public void setBackGroundColor(float red, float green,float blue,float alpha) {

		if (textureViewOutput !=null) {
			textureViewOutput.setBackGroundColor(red, green,  blue,  alpha);
		}

	}

	/**
	 * Crop points are ignored by this view type.
	 */
	@Override
	public void setCropPoint(float[] cropPoint) {

	}

	@Override
	public void setRenderMode(int mode) {

		if (textureViewOutput !=null) {
			textureViewOutput.setRenderMode(mode);
		}
	}

	@Override
	public boolean setRenderRotation(int rotation) {

		if (textureViewOutput !=null) {
			return textureViewOutput.setRenderRotation(rotation);
		}

		return false;
	}

	/**
	 * Always reports index 0; registering and unregistering do nothing here.
	 */
	@Override
	public int nextAvailableTextureIndices() {
		return 0;
	}

	@Override
	public void registerTextureIndices(int index, FrameData source) {

	}

	@Override
	public void unregisterTextureIndices(int index) {
	}

	@Override
	public void setRotation(int rotation,boolean mirror) {
		if (textureViewOutput !=null) {
			textureViewOutput.setRotation(rotation,mirror);
		}
	}

	public static final String logTag = "TDFastImageTextureView";


	/**
	 * Inner renderer bound to one TextureView; because the class is not static, it also holds a
	 * reference to the enclosing view.
	 */
	private class TextureViewOutput
		extends AbstractViewOutputRender
	{
		private TextureView textureView;

		TextureViewOutput(TextureView textureView) {
			super();
			this.textureView = textureView;
		}

		/**
		 * Binds the shared EGL context to this view before the base setup, so drawing goes to its
		 * SurfaceTexture.
		 */
		@Override
		public void notifySurfaceCreated(int width, int height) {
			EglContextManager.getOrCreateContext().setSurface(textureView);
			super.notifySurfaceCreated(width, height);
		}

		/**
		 * Drops the view reference before the base teardown.
		 */
		@Override
		public void destroy() {
			textureView = null;
			super.destroy();
		}
	}

}
