package project.android.fastimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import project.android.fastimage.filter.faceunity.GlUtils;
import project.android.fastimage.output.interfaces.GLTextureInputRenderer;

/**
 * A filter: draws the texture it gets from its source into its own framebuffer with its shaders,
 * and hands the result on to its targets. The output size follows the input unless one is set, and
 * the render mode fits the (cropped, turned) input into it.
 */
public class FastImageRenderFilter extends FrameData implements GLTextureInputRenderer {
    /** The framebuffer textures; bufferCount of them, used in turn. */
    protected int[] textureIds;
    protected int bufferCount = 1;
    /** The source registered with this filter. */
    protected FrameData sourceFilter;
    protected int pixelFormat;
    /** Fixed output size; 0 follows the input. */
    protected int renderWidth, renderHeight;

    private int[] framebuffers;
    private int framebufferWidth, framebufferHeight, current;
    private int inputWidth, inputHeight;
    private int renderMode;
    private final float[] quad = new float[8];

    @Override
    public void newTextureReady(byte[] pixels, int texture, FrameData source, boolean isNew, long timestampUs) {
        this.pixels = pixels;
        setWidth(source.getWidth());
        setHeight(source.getHeight());
        textureId = texture;
        timestamp = timestampUs;
        drawFrame();
    }

    @Override
    public void registerTextureIndices(int index, FrameData source) {
        sourceFilter = source;
    }

    @Override
    public void unregisterTextureIndices(int index) {
        sourceFilter = null;
    }

    @Override
    public int nextAvailableTextureIndices() {
        return 0;
    }

    @Override
    protected void onDrawFrame() {
        bindFramebuffer();
        onFrameRendered();
        onDoFrame();
        deliverFrame();
    }

    /** One draw of textureId into the bound target, read-back hook included. */
    public void onFrameRendered() {
        prepare();
        renderPass();
    }

    @Override
    protected void updateViewport() {
        super.updateViewport();
        float scaleX = 1f, scaleY = 1f;
        float inWidth = inputWidth * (cropRegion[2] - cropRegion[0]);
        float inHeight = inputHeight * (cropRegion[3] - cropRegion[1]);
        if (renderMode != 0 && inWidth > 0 && inHeight > 0 && width > 0 && height > 0) {
            float inAspect = rotation % 2 == 0 ? inWidth / inHeight : inHeight / inWidth;
            float outAspect = (float) width / height;
            // Mode 1 grows one axis past the output to fill it, modes 2 and 3 shrink one to fit.
            if (renderMode == 1 ? inAspect > outAspect : inAspect < outAspect) {
                scaleX = inAspect / outAspect;
            } else {
                scaleY = outAspect / inAspect;
            }
        }
        // Mode 3 keeps the top edge in place.
        float offsetY = renderMode == 3 ? 1f - scaleY : 0f;
        FloatBuffer base = positionBuffers[rotation];
        for (int i = 0; i < 8; i++) {
            quad[i] = i % 2 == 0 ? base.get(i) * scaleX : base.get(i) * scaleY + offsetY;
        }
        setRenderVertices(quad);
    }

    /** Binds the next of the framebuffers, (re)made at the output size; its texture is the output. */
    protected void bindFramebuffer() {
        if (framebuffers == null || framebufferWidth != getWidth() || framebufferHeight != getHeight()) {
            releaseFramebuffer();
            framebuffers = new int[bufferCount];
            textureIds = new int[bufferCount];
            GLES20.glGenFramebuffers(bufferCount, framebuffers, 0);
            GLES20.glGenTextures(bufferCount, textureIds, 0);
            for (int i = 0; i < bufferCount; i++) {
                GlUtils.setupFramebufferTexture(textureIds[i], framebuffers[i], getWidth(), getHeight());
            }
            framebufferWidth = getWidth();
            framebufferHeight = getHeight();
            current = 0;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[current]);
        outputTexture = textureIds[current];
        current = (current + 1) % bufferCount;
    }

    protected void releaseFramebuffer() {
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            framebuffers = null;
        }
    }

    @Override
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
        updateSize();
    }

    /** Same as setRenderSize. */
    public void setSize(int width, int height) {
        setRenderSize(width, height);
    }

    /** Input frame width; the output follows it unless a render size is set. */
    protected void setWidth(int width) {
        inputWidth = width;
        updateSize();
    }

    protected void setHeight(int height) {
        inputHeight = height;
        updateSize();
    }

    private void updateSize() {
        width = renderWidth > 0 ? renderWidth : inputWidth;
        height = renderHeight > 0 ? renderHeight : inputHeight;
    }

    /** The part of the input drawn, {x, y, x1, y1} as fractions with y from the top. */
    public void setCropRegion(float x, float y, float x1, float y1) {
        cropRegion = new float[]{x, y, x1, y1};
    }

    /** Same as setCropRegion. */
    public void setCropRect(float x, float y, float x1, float y1) {
        setCropRegion(x, y, x1, y1);
    }

    /** 0 stretch, 1 fill (crops), 2 fit (bars), 3 fit at the top: as in the view outputs. */
    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    /** Clockwise quarter turns of the output, 0..3. */
    public void rotateClockwise90Degrees(int turns) {
        rotation = turns & 3;
    }

    @Override
    public void release() {
        releaseFramebuffer();
        super.release();
    }
}
