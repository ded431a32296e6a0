/*
 * Draws each incoming texture onto a view's surface through an inner GL renderer, scales its quad
 * by one of four fit modes, and forwards surface life-cycle and touch events to one listener.
 * Textures arrive through newTextureReady, which the outer class hands to the inner renderer. The
 * renderer rebuilds its vertices when the size, mode or rotation flags are set, then draws, swaps
 * buffers and reports the first drawn frame. Picture capture crosses threads: capturePicture sets
 * a pending flag and queues a redraw, drawFrame passes the current texture to a lazily made
 * FIFrameOutputRender, and that renderer's callback stores the bitmap the caller polls for.
 */
package project.android.fastimage.output;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;

import project.android.fastimage.FrameData;
import project.android.fastimage.GLBaseRenderer;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.interfaces.IFastImageView;

/**
 * 抽象输出渲染器，和view相绑定
 */
public abstract class AbstractViewOutputRender implements GLTextureInputRenderer, IFastImageView {
    private static final String logTag = "FIViewOutputRender";
    
    /**
     * Inner renderer that does all drawing; destroy sets it to null, so most callers check it
     * first.
     */
    private TextureOutputRenderer renderer;
    /**
     * Created lazily by capturePicture or setCropPoint; it receives a texture only while
     * capturePending is set.
     */
    private FIFrameOutputRender frameOutputRender;
    /**
     * Set by the setters on the caller's thread and cleared by the renderer once it has rebuilt
     * its vertices.
     */
    private boolean modeChanged = false;
    private boolean rotationChanged = false;
    private IFastImageSurfaceTextureListener surfaceTextureListener;
    /**
     * Gates onFirstDrawFrame, so the first-frame callback waits until the surface has been
     * created.
     */
    private boolean surfaceReady = false;
    /**
     * Scale mode 0 to 3: 0 stretches, 1 fills and crops, 2 fits whole and centres, 3 fits whole
     * against the top; the default is fill.
     */
    private int renderMode = 1;
    private int renderRotation = 0;

    /**
     * Written by the capture callback and read by capturePicture, both under the lock on this
     * object.
     */
    private Bitmap bitmap = null;
    /**
     * Volatile because it is set on the caller's thread, then read and cleared by drawFrame on the
     * rendering side.
     */
    private volatile boolean  capturePending = false;

    public AbstractViewOutputRender() {
        renderer = new TextureOutputRenderer();
    }

    /**
     * Resizes the render target before telling the listener; setRenderSize also flags the next
     * frame to rebuild its vertices.
     */
    public void notifySurfaceUpdated(int surfaceWidth, int surfaceHeight) {
        if(this.renderer != null) {
            this.renderer.setRenderSize(surfaceWidth, surfaceHeight);
        }
        if(this.surfaceTextureListener != null) {
            this.surfaceTextureListener.onSurfaceTextureUpdated(surfaceWidth, surfaceHeight);
        }
    }

    /**
     * Marks the surface ready only after the listener is told, so the first drawn frame can be
     * reported from then on.
     */
    public void notifySurfaceCreated(int surfaceWidth, int surfaceHeight) {
        if(this.renderer != null) {
            this.renderer.setRenderSize(surfaceWidth, surfaceHeight);
        }
        if(this.surfaceTextureListener != null) {
            this.surfaceTextureListener.onSurfaceTextureCreated(surfaceWidth, surfaceHeight);
        }
        this.surfaceReady = true;
    }

    /**
     * Releases the surface from the shared EGL context before the listener learns it is gone.
     */
    public void notifySurfaceDestroyed(Object surface) {
        EglContextManager.getOrCreateContext().releaseSurface(surface);
        if(this.surfaceTextureListener != null) {
            this.surfaceTextureListener.onSurfaceTextureDestroyed();
        }
    }

    /**
     * Converts a touch from view fractions to image fractions by undoing the scale of the current
     * mode, and returns the listener's result, or false with no listener.
     */
    public boolean dispatchTouch(MotionEvent motionEvent, int pointId, float imageX, float imageY) {
        if(this.surfaceTextureListener == null) {
            return false;
        }
        // No frame has been sized yet, so the scales mean nothing and the raw point is passed on.
        if(this.renderer.frameWidth == 0 || this.renderer.frameHeight == 0) {
            return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, imageX, imageY);
        }
        // Map view coordinates to image coordinates for the current render mode
        float mappedX;
        float mappedY;
        switch(this.renderMode) {
            case 0:
                return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, imageX, imageY);
            // Fill: the quad spans scaleX (at least 1) view widths, centred, so a 16:9 frame in a
            // square view gives scaleX about 1.778, and imageX 0 maps to (0 + 0.389) / 1.778 =
            // 0.219, the left edge of the visible crop.
            case 1:
                mappedX = (imageX + (this.renderer.scaleX - 1.0F) / 2.0F) / this.renderer.scaleX;
                mappedY = (imageY + (this.renderer.scaleY - 1.0F) / 2.0F) / this.renderer.scaleY;
                return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, mappedX, mappedY);
            // Fit: the image covers a scale of at most 1 of the view, centred; with scaleY 0.5625,
            // imageY 0.219 maps to 0 and imageY 0.781 maps to 1, the image's top and bottom.
            case 2:
                mappedX = (imageX - (1.0F - this.renderer.scaleX) / 2.0F) / this.renderer.scaleX;
                mappedY = (imageY - (1.0F - this.renderer.scaleY) / 2.0F) / this.renderer.scaleY;
                return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, mappedX, mappedY);
            // Top-aligned fit: X maps as in mode 2, but the image starts at the view's top, so Y
            // only needs dividing by scaleY.
            case 3:
                mappedX = (imageX - (1.0F - this.renderer.scaleX) / 2.0F) / this.renderer.scaleX;
                mappedY = imageY / this.renderer.scaleY;
                return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, mappedX, mappedY);
            default:
                return this.surfaceTextureListener.onSurfaceTextureViewTouched(motionEvent, pointId, imageX, imageY);
        }
    }

    @Override
    public void addSurfaceTextureListener(IFastImageSurfaceTextureListener listener) {
        this.surfaceTextureListener = listener;
    }

    /**
     * Draws onto the view surface and keeps the frame size and fit scales that dispatchTouch
     * reads, along with the first-frame and start-delay state.
     */
    private class TextureOutputRenderer extends GLBaseRenderer implements GLTextureInputRenderer {
        private float textureAspect = 1.0F;
        private float viewAspect = 1.0F;
        /**
         * Half-extent of the quad in normalised device units, relative to the ±1 full-view quad.
         */
        private float scaleX = 1.0F;
        private float scaleY = 1.0F;
        /**
         * True until a frame is drawn with the surface ready; reInitialize sets it again.
         */
        private boolean firstFrame = true;
        private boolean needsRedraw = false;
        /**
         * Start delay in milliseconds; at zero, the first frame passes the delay check at once.
         */
        private int delayMs = 0;
        private long startTime = 0L;
        private boolean delayElapsed = false;
        private int frameWidth = 0;
        private int frameHeight = 0;

        public TextureOutputRenderer() {
        }

        @Override
        protected void onDrawFrame() {
            super.onDrawFrame();
        }

        @Override
        public void newTextureReady(byte[] pixel, int texture, FrameData frameData, boolean needsUpdateTexture, long timestamp) {
            // A negative texture asks for a redraw of the last texture, as refreshLastFrame does;
            // frameData may then be null and is not read.
            if(texture < 0) {
                this.drawFrame();
            } else {
                // Skip frames until the start delay has elapsed
                if(!this.delayElapsed) {
                    // With a delay set, the first frame only records the start time and is
                    // dropped, and later frames are dropped until delayMs, such as 500 ms, has
                    // passed.
                    if(this.delayMs != 0 && this.startTime == 0L) {
                        this.startTime = System.nanoTime() / 1000000L;
                        return;
                    }

                    if(System.nanoTime() / 1000000L - this.startTime < this.delayMs) {
                        return;
                    }

                    this.delayElapsed = true;
                }

                this.textureId = texture;
                // All four sizes must be non-zero, because the aspects below divide by the
                // heights.
                if(frameData.getWidth() != 0 && frameData.getHeight() != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                    boolean sizeChanged = this.frameWidth != frameData.getWidth() || this.frameHeight != frameData.getHeight();
                    this.frameWidth = frameData.getWidth();
                    this.frameHeight = frameData.getHeight();
                    // Vertices are rebuilt only when something that affects them has changed, so
                    // the same settings are not rebuilt on every frame.
                    if((sizeChanged || this.firstFrame || this.needsRedraw || AbstractViewOutputRender.this.modeChanged || AbstractViewOutputRender.this.rotationChanged)) {
                        this.needsRedraw = false;
                        AbstractViewOutputRender.this.modeChanged = false;
                        AbstractViewOutputRender.this.rotationChanged = false;
                        rotation = AbstractViewOutputRender.this.renderRotation;
                        // An odd rotation turns the frame a quarter, so its aspect becomes height
                        // over width: a 1280x720 frame at rotation 1 gives 0.5625 instead of
                        // 1.778.
                        this.textureAspect = rotation % 2 == 0 ? (float) frameData.getWidth() / frameData.getHeight() : (float) frameData.getHeight() / frameData.getWidth();
                        this.viewAspect = (float) this.getWidth() / this.getHeight();
                        switch(AbstractViewOutputRender.this.renderMode) {
                            case 0:
                                // The full quad stretches the frame to the view, whatever the two
                                // aspects are.
                                this.setRenderVertices(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
                                break;
                            case 1:
                                // Fill scales one axis beyond ±1 so the quad covers the view and
                                // crops on that axis.
                                if(this.textureAspect > this.viewAspect) {
                                    this.scaleX = this.textureAspect / this.viewAspect;
                                    this.scaleY = 1.0F;
                                } else {
                                    this.scaleY = this.viewAspect / this.textureAspect;
                                    this.scaleX = 1.0F;
                                }

                                this.setRenderVertices(new float[]{-this.scaleX, -this.scaleY, this.scaleX, -this.scaleY, -this.scaleX, this.scaleY, this.scaleX, this.scaleY});
                                break;
                            case 2:
                                // Fit shrinks one axis below ±1 so the whole frame shows, with
                                // bars on that axis.
                                if(this.textureAspect > this.viewAspect) {
                                    this.scaleY = this.viewAspect / this.textureAspect;
                                    this.scaleX = 1.0F;
                                } else {
                                    this.scaleX = this.textureAspect / this.viewAspect;
                                    this.scaleY = 1.0F;
                                }

                                this.setRenderVertices(new float[]{-this.scaleX, -this.scaleY, this.scaleX, -this.scaleY, -this.scaleX, this.scaleY, this.scaleX, this.scaleY});
                                break;
                            case 3:
                                if(this.textureAspect > this.viewAspect) {
                                    this.scaleY = this.viewAspect / this.textureAspect;
                                    this.scaleX = 1.0F;
                                } else {
                                    this.scaleX = this.textureAspect / this.viewAspect;
                                    this.scaleY = 1.0F;
                                }

                                // Same scales as fit, but the quad's top sits at y = 1 and it
                                // reaches down 2 * scaleY, so any bar lies at the bottom.
                                this.setRenderVertices(new float[]{-this.scaleX, 1.0F - 2.0F * this.scaleY, this.scaleX, 1.0F - 2.0F * this.scaleY, -this.scaleX, 1.0F, this.scaleX, 1.0F});
                        }
                    }

                    this.drawFrame();
                    // Reported once per initialisation, and never before the surface exists.
                    if(this.firstFrame && AbstractViewOutputRender.this.surfaceReady) {
                        this.firstFrame = false;
                        if(AbstractViewOutputRender.this.surfaceTextureListener != null) {
                            AbstractViewOutputRender.this.surfaceTextureListener.onFirstDrawFrame();
                        }
                    }

                }
            }
        }

        @Override
        public int nextAvailableTextureIndices() {
            // Asking for an index marks the vertices for a rebuild on the next frame; the index is
            // always 0.
            this.needsRedraw = true;
            return 0;
        }

        @Override
        public void drawFrame() {
            // Hand the current texture to the capture renderer when a picture was requested
            if(AbstractViewOutputRender.this.capturePending && AbstractViewOutputRender.this.frameOutputRender != null &&
                    frameWidth > 0 && frameHeight > 0) {
                AbstractViewOutputRender.this.frameOutputRender.captureFrame(this.textureId, this.frameWidth, this.frameHeight, true, 0);
                AbstractViewOutputRender.this.capturePending = false;
            }
            super.drawFrame();
            // Presents the frame; without the swap, nothing drawn reaches the view.
            EglContextManager.getOrCreateContext().swapBuffers();
        }

        @Override
        public void reInitialize() {
            super.reInitialize();
            // Resets the start delay and the first-frame report along with the base state.
            this.delayElapsed = false;
            this.startTime = 0L;
            this.firstFrame = true;
        }

        public void clearFrame() {
            // The clear runs as a queued draw task so it uses the GL context; binding framebuffer
            // 0 targets the window surface, and the swap shows the cleared colour.
            this.runOnDraw(new Runnable() {
                public void run() {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClearColor(TextureOutputRenderer.this.getBackgroundRed(), TextureOutputRenderer.this.getBackgroundGreen(), TextureOutputRenderer.this.getBackgroundBlue(), TextureOutputRenderer.this.getBackgroundAlpha());
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    GLES20.glFinish();
                    EglContextManager.getOrCreateContext().swapBuffers();
                }
            });
            // Forgets the current texture at once, before the queued clear runs.
            this.textureId = -1;
        }

        @Override
        public void registerTextureIndices(int index, FrameData data) {
        }

        @Override
        public void unregisterTextureIndices(int i) {
            this.textureId = -1;
        }

        public void setRotationState(int rotation, boolean mirror) {
            // Writes the inherited rotation and mirror fields; rotation is replaced by
            // renderRotation whenever the vertices are rebuilt.
            this.rotation = rotation;
            this.mirror = mirror;
        }

        @Override
        public void setRenderSize(int width, int height) {
            this.width = width;
            this.height = height;
            // A new surface size changes the view aspect, so the vertices are rebuilt on the next
            // frame.
            this.needsRedraw = true;
        }
    }

    @Override
    public void clearLastFrame() {
        if(this.renderer != null) {
            this.renderer.clearFrame();
        }

    }

    @Override
    public void reInitialize() {
        if(this.renderer != null) {
            this.renderer.reInitialize();
        }

    }

    @Override
    public void destroy() {
        if(this.renderer != null) {
            // The renderer and the capture renderer are released inside an EGL context task, so
            // their GL objects are freed in that context.
            EglContextManager.executeTask(new Runnable() {
                public void run() {
                    if(AbstractViewOutputRender.this.renderer != null) {
                        AbstractViewOutputRender.this.renderer.destroy();
                        AbstractViewOutputRender.this.renderer = null;
                    }

                    if(AbstractViewOutputRender.this.frameOutputRender != null) {
                        AbstractViewOutputRender.this.frameOutputRender.release();
                        AbstractViewOutputRender.this.frameOutputRender = null;
                    }

                }
            }, true);
        }
        this.surfaceTextureListener = null;
    }

    @Override
    public void refreshLastFrame() {
        if(this.renderer != null) {
            // Queues a redraw of the last texture on the EGL context and makes the context current
            // first; texture -1 takes the redraw path, which also serves a pending capture.
            EglContextManager.getOrCreateContext().queueEvent(new Runnable() {
                public void run() {
                    EglContextManager.getOrCreateContext().makeCurrent();
                    AbstractViewOutputRender.this.renderer.newTextureReady(null, -1, null, true, 0L);
                }
            });
        }

    }

    /**
     * Blocks the calling thread for up to about three seconds and returns the captured bitmap, or
     * null if none arrived in time or the wait was interrupted.
     */
    @Override
    public Bitmap capturePicture(int cropMode, float aspectRatio, boolean fixedSize) {
        if (frameOutputRender == null) {
            // The handler runs when the capture renderer produces an image, and stores it under
            // this object's lock for the polling loop below.
            frameOutputRender = new FIFrameOutputRender(0, new FIFrameOutputRender.ImageOutputHandler() {
                @Override
                public void imageOutput(int outputType, int width, int height, Object image) {
                    synchronized (AbstractViewOutputRender.this) {
                        bitmap = (Bitmap) image;
                    }

                }
            });
        }
        // Cleared before the capture is requested, so a bitmap from an earlier request is not
        // returned. The parameters and the pending flag are set before the redraw is queued, so
        // the redraw captures with them.
        bitmap = null;
        frameOutputRender.setCaptureParams(cropMode, aspectRatio, fixedSize);
        capturePending = true;
        this.refreshLastFrame();
        int i = 0;
        // Wait up to about three seconds for the captured bitmap
        while (true) {
            synchronized (this) {
                if (bitmap != null) {
                    break;
                }
            }
            i++;
            // The check comes before the sleep, so there are at most 30 sleeps of 100 ms: i
            // reaches 31, and 3100 > 3000 ends the wait.
            if (i*100 > 3000) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers can still see it, and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Cleared so that a frame drawn after a timeout does not capture for a request that was
        // given up.
        capturePending = false;
        return bitmap;
    }

    @Override
    public void setRenderMode(int mode) {
        // Modes outside 0..3 are ignored and only trigger a redraw of the last frame.
        if(mode >= 0 && mode <= 3) {
            if(this.renderMode != mode) {
                // Only a real change flags a rebuild, so setting the same mode again costs
                // nothing.
                this.modeChanged = true;
            }

            this.renderMode = mode;
        } else {
            this.refreshLastFrame();
        }

    }

    @Override
    public boolean setRenderRotation(int mode) {
        // Same range as the listener's ROTATION_ constants; out of range, the method only redraws
        // and returns false.
        if(mode <= 3 && mode >= 0) {
            if(this.renderRotation != mode) {
                this.rotationChanged = true;
            }

            this.renderRotation = mode;
            return true;
        } else {
            this.refreshLastFrame();
            return false;
        }
    }

    @Override
    public void setBackGroundColor(final float red, final float green, final float blue, final float alpha) {
        if(this.renderer != null) {
            this.renderer.setBackgroundColor(red, green, blue, alpha);
        }

    }

    @Override
    public void setRotation(int rotation, boolean mirror) {
        if(this.renderer != null) {
            this.renderer.setRotationState(rotation, mirror);
        }
    }

    @Override
    public void setCropPoint(float[] cropPoint) {
        if (frameOutputRender == null) {
            // Created as in capturePicture, so the crop rectangle can be set before any capture.
            frameOutputRender = new FIFrameOutputRender(0, new FIFrameOutputRender.ImageOutputHandler() {
                @Override
                public void imageOutput(int outputType, int width, int height, Object image) {
                    synchronized (AbstractViewOutputRender.this) {
                        bitmap = (Bitmap) image;
                    }

                }
            });
        }
        frameOutputRender.setCropRect(cropPoint);
    }

    @Override
    public void newTextureReady(byte[] pixel, int texture, FrameData frameData, boolean needsUpdateTexture, long timestamp) {
        this.renderer.newTextureReady(pixel, texture, frameData, needsUpdateTexture, timestamp);
    }

    @Override
    public void registerTextureIndices(int index, FrameData data) {
    }

    @Override
    public void unregisterTextureIndices(int i) {
        if(this.renderer != null) {
            this.renderer.unregisterTextureIndices(i);
        }

    }

    /**
     * Unlike the inner renderer's version, this does not flag a vertex rebuild.
     */
    @Override
    public int nextAvailableTextureIndices() {
        return 0;
    }

}
