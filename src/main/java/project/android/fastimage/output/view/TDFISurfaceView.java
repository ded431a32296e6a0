/*
 * Shows rendered frames on a SurfaceView by handing each call to a nested AbstractViewOutputRender
 * subclass, while the view itself only relays surface lifecycle and touch events. SurfaceHolder
 * callbacks tell the renderer when the surface is created, resized or destroyed. On creation the
 * renderer first points the EglContextManager context at this view's surface. Frames arrive
 * through newTextureReady and are forwarded unchanged. After destroy the renderer reference is
 * null, so the forwarding methods do nothing and the ones that return a value give null or false.
 */
package project.android.fastimage.output.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.orhanobut.logger.Logger;

import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.AbstractViewOutputRender;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.interfaces.IFastImageView;

public class TDFISurfaceView
extends SurfaceView
implements GLTextureInputRenderer, SurfaceHolder.Callback, IFastImageView
{

	/**
	 * Renderer that does the drawing; it is set in init and cleared only by destroy.
	 */
	private SurfaceViewOutput surfaceViewOutput;

	public TDFISurfaceView(Context context) {
		super(context);
		init();
	}

	public TDFISurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The holder callback is registered first, but surface callbacks only arrive later from the
	 * framework, and by then the renderer below exists.
	 */
	private void init() {
		getHolder().addCallback(this);
		surfaceViewOutput = new SurfaceViewOutput(this);
	}

	@Override
	public void addSurfaceTextureListener(IFastImageSurfaceTextureListener surfaceTextureListener) {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.addSurfaceTextureListener(surfaceTextureListener);
		}
	}

	@Override
	public Bitmap capturePicture(int cropMode, float aspectRatio,  boolean fixedSize) {
		if (surfaceViewOutput != null) {
			return surfaceViewOutput.capturePicture(cropMode,aspectRatio,fixedSize);
		}else {
			return null;
		}
	}

	@Override
	public void clearLastFrame() {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.clearLastFrame();
		}
	}

	/**
	 * The renderer is torn down before the holder callback is unregistered, so later surface
	 * events no longer reach this view; reInitialize adds the callback back.
	 */
	@Override
	public void destroy() {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.destroy();
			surfaceViewOutput = null;
		}

		getHolder().removeCallback(this);
	}

	@Override
	public void newTextureReady(
			byte[] pixel,
			int texture,
			FrameData source,
			boolean isNew,
			long timestamp)
	{
		if (surfaceViewOutput != null) {
			surfaceViewOutput.newTextureReady(pixel, texture, source, isNew,timestamp);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		if(surfaceViewOutput != null)
		{
			// The size comes from the layout bounds, so coordinates become fractions of the view:
			// on a 1080-pixel-wide view, a touch at x 540 gives left 0.5. Other actions, and
			// touches the renderer declines, fall through to the default SurfaceView handling.
			float w = getRight() - getLeft();
			float h = getBottom() - getTop();
			float left = event.getX()/w;
			float top = event.getY()/h;

			// Touch position is passed normalized to the view size; actions map to 0 down, 1 move, 2 up, 3 cancel
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (surfaceViewOutput.dispatchTouch(event, 0, left, top)) {
					return true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (surfaceViewOutput.dispatchTouch(event, 1, left, top)) {
					return true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (surfaceViewOutput.dispatchTouch(event, 2, left, top)) {
					return true;
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if (surfaceViewOutput.dispatchTouch(event, 3, left, top)) {
					return true;
				}
			}
		}


		return super.onTouchEvent(event);
	}


	/**
	 * Adds back the holder callback that destroy removes, so surface events reach this view again.
	 */
	@Override
	public void reInitialize() {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.reInitialize();
		}
		getHolder().addCallback(this);
	}

	@Override
	public void refreshLastFrame() {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.refreshLastFrame();
		}
	}

	@Override
	public void setBackGroundColor(float red, float green,float blue,float alpha) {

		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.setBackGroundColor(red, green,  blue,  alpha);
		}
	}

	@Override
	public void setCropPoint(float[] cropPoint) {
		if (surfaceViewOutput != null) {
			surfaceViewOutput.setCropPoint(cropPoint);
		}
	}


	@Override
	public void setRenderMode(int mode) {

		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.setRenderMode(mode);
		}
	}

	@Override
	public boolean setRenderRotation(int rotation) {

		if (surfaceViewOutput != null)
		{
			return surfaceViewOutput.setRenderRotation(rotation);
		}
		return false;
	}

	@Override
	public void setRotation(int rotation,boolean mirror) {
		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.setRotation(rotation,mirror);
		}

	}

	/**
	 * Always reports index 0; registration does nothing here, while unregistration is still
	 * forwarded to the renderer.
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
		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.unregisterTextureIndices(index);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.notifySurfaceUpdated(width, height);
		}
	}

	/**
	 * This callback carries no size, so the view's current width and height are passed instead.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.e("onSurfacetextureAvailable comes");
		if (surfaceViewOutput != null) {
			surfaceViewOutput.notifySurfaceCreated(getWidth(), getHeight());
		}
	}

	/**
	 * Passes the view itself so the renderer knows which view's surface is going away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.e("onSurfacetextureDestroyed  comes");
		if (surfaceViewOutput != null)
		{
			surfaceViewOutput.notifySurfaceDestroyed(this);
		}
	}

	/**
	 * Static nested renderer that ties the base render logic to one SurfaceView.
	 */
	private static class SurfaceViewOutput
		extends AbstractViewOutputRender
	{
		private SurfaceView surfaceView;


		public SurfaceViewOutput(SurfaceView view)
		{
			super();
			this.surfaceView = view;
		}

		/**
		 * Binds the shared EGL context to this view's surface before the base class runs, so its
		 * setup draws onto that surface.
		 */
		@Override
		public void notifySurfaceCreated(int width, int height) {
			EglContextManager.getOrCreateContext().setSurface(surfaceView);
			super.notifySurfaceCreated(width, height);
		}

		/**
		 * Drops the view reference before the base teardown runs.
		 */
		@Override
		public void destroy() {
			surfaceView = null;
			super.destroy();
		}
	}

}
