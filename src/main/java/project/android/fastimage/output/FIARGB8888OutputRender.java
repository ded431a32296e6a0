/*
 * Reads each frame from a registered source filter back into an int array of pixels on a dedicated
 * EGL context, and passes the array to an ImageOutputHandler. newTextureReady runs on the
 * producer's thread: it finishes pending GL work, takes the source frame's size and queues a
 * render task on glExecutor. During that task onPostDraw copies the framebuffer into the reused
 * pixels array, which the task then passes to outputBitmap. When the executor refuses a task, the
 * frame is dropped and the handler is told that processing is too slow.
 */
package project.android.fastimage.output;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.gl.EglRenderContext;

public class FIARGB8888OutputRender extends FastImageRenderFilter {
    public static final String TAG = "FIARGB8888OutputRender";

    public interface ImageOutputHandler {
        void outputBitmap(int[] pixels, int width, int height, long timestampUs);
        void outputFrameProcessTooSlow();
    }

    private EglRenderContext glExecutor;
    private IntBuffer pixelBuffer = null;
    private int[] pixels = null;
    private ImageOutputHandler outputHandler;
    private boolean started, destroyed;

    @Override
    public void release() {
        // The destroyed flag and the parent release run inside the render context only if it is
        // still running; after that the context is torn down and the reference dropped.
        glExecutor.postIfRunning(() -> {
            destroyed = true;
            super.release();
        });
        glExecutor.destroy();
        glExecutor = null;
    }

    public FIARGB8888OutputRender(ImageOutputHandler outputHandler) {
        super();
        this.outputHandler = outputHandler;
        glExecutor = EglContextManager.createNewContext();
        // The context is created here but refreshed only when the first frame arrives in
        // newTextureReady.
        bufferCount = 2;
        outputEnabled = true;
        started = false;
        destroyed = false;
    }

    @Override
    public void newTextureReady(byte[] yuv, int texture, FrameData frameData, boolean isNew, long presentationTimeUS) {
        if (destroyed) {
            return;
        }
        if (!started && null != glExecutor) {
            glExecutor.refreshContext();
            started = true;
        }
        // Finishes the caller's GL commands so the shared texture is completely drawn before the
        // render thread samples it.
        GLES20.glFinish();
        if (frameData != sourceFilter) {
            throw new RuntimeException("this is not register source filter");
        }
        setWidth(frameData.getWidth());
        setHeight(frameData.getHeight());
        if(null == glExecutor){
            return;
        }
        // A false result means the frame was not accepted, so it is dropped and reported as too
        // slow instead of blocking the caller.
        if (!glExecutor.execute(() -> {
            if (destroyed) {
                return;
            }
            glExecutor.makeDefaultCurrent();
            if (isNew) {
                bindFramebuffer();
            }
            this.textureId = texture;
            onFrameRendered();
            glExecutor.swapBuffers();
            // pixels is the same array that onPostDraw overwrites on every frame, so a handler
            // that keeps the data past this call needs its own copy.
            if (null != outputHandler && null != pixels) {
                outputHandler.outputBitmap(pixels, getWidth(), getHeight(), presentationTimeUS);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        })) {
            // if send frame data failed
            if (null != outputHandler) {
                outputHandler.outputFrameProcessTooSlow();
            }
        }
    }

    // opengl read argb into a buffer firstly
    @Override
    protected void onPostDraw(){
        super.onPostDraw();

        if (null != outputHandler) {
            // Allocated from the size of the drawn frame, and reused until that size changes.
            if (null == pixels || pixels.length != getWidth() * getHeight()) {
                pixels = new int[getWidth() * getHeight()];
                pixelBuffer = IntBuffer.wrap(pixels);
            }
            GLES20.glReadPixels(0, 0, getWidth(), getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        }
    }

    @Override
    protected String getFragmentShader() {
        //.bgra is for android argb format
        return "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main(){\n" +
                "   gl_FragColor.rgba = texture2D(u_Texture0,v_TexCoord).bgra;\n" +
                "}\n";
    }
}
