/*
 * Converts frames from a registered source filter into YUV 4:2:0 bytes on a dedicated EGL context.
 * The fragment shader writes Y, U and V into the red, green and blue channels, and onPostDraw
 * reads them back into rgbaBytes. The render task then calls the native converter with the format
 * chosen by setYuvFormat to fill yuvBytes, and passes the result to outputBitmap. Frames are
 * queued either with execute, which can refuse a frame and report it as too slow, or in
 * synchronous mode with postIfRunning.
 */
package project.android.fastimage.output;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.gl.EglRenderContext;
import project.android.fastimage.output.interfaces.IFastImageVideoTarget;
import project.android.fastimage.utils.thread.IExec;

/**
 * @description 输出YUV类数据
 */
public class FIYUVOutputRender extends FastImageRenderFilter implements IFastImageVideoTarget {
    public static final String TAG = "FIYUVOutputRender";

    public interface ImageOutputHandler {
        int outputBitmap(byte[] yuv, int width, int height, long timestampUs);
        void outputFrameProcessTooSlow();
    }

    public static final int YUV_FORMAT_NV12 = 0;
    public static final int YUV_FORMAT_I420 = 1;
    public static final int YUV_FORMAT_NV21 = 2;

    private EglRenderContext glExecutor;
    private int yuvFormat = YUV_FORMAT_NV12;
    private ByteBuffer rgbaBuffer = null;
    private byte[] rgbaBytes = null;
    private byte[] yuvBytes = null;
    private ImageOutputHandler outputHandler;
    private boolean started, destroyed;
    private boolean synchronous = false;
    private long minPresentTimeUs = 0;

    @Override
    public void release() {
        // The destroyed flag and the parent release are posted to the render context before the
        // context is destroyed and the reference dropped.
        glExecutor.post(() -> {
            destroyed = true;
            super.release();
        }, true);
        glExecutor.destroy();
        glExecutor = null;
    }

    public FIYUVOutputRender(ImageOutputHandler outputHandler) {
        super();
        this.outputHandler = outputHandler;
        glExecutor = EglContextManager.createNewContext();
        bufferCount = 2;
        outputEnabled = true;
        started = false;
        destroyed = false;
    }

    public boolean setYuvFormat(int format) {
        // Only the three YUV_FORMAT constants, 0 to 2, are accepted; any other value keeps the
        // current format and returns false.
        if(format < 0 || format > 2) {
            return false;
        }
        yuvFormat = format;
        return true;
    }

    @Override
    public void newTextureReady(byte[] yuv, int texture, FrameData frameData, boolean isNew, long presentationTimeUS) {
        if (destroyed) {
            return;
        }

        // Frames earlier than the time set by startAtPresentTimeUs are dropped before any GL work
        // is done.
        if(presentationTimeUS < minPresentTimeUs) {
            return;
        }

        if (!started) {
            glExecutor.refreshContext();
            started = true;
        }
        GLES20.glFinish();
        if (frameData != sourceFilter) {
            throw new RuntimeException("this is not register source filter");
        }
        setWidth(frameData.getWidth());
        setHeight(frameData.getHeight());
        IExec exec = () -> {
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
            if (null != outputHandler && null != yuvBytes) {
                // A frame is delivered only when the native conversion returns a positive count.
                // yuvBytes is reused for every frame, so a handler must copy it to keep the data.
                if(convertYUVPlanar(yuvFormat, getWidth(), getHeight(), rgbaBytes, yuvBytes) > 0) {
                    outputHandler.outputBitmap(yuvBytes, getWidth(), getHeight(), presentationTimeUS);
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        };
        // Synchronous mode never reports a frame as too slow, because the result of postIfRunning
        // is not checked.
        if(synchronous) {
            glExecutor.postIfRunning(exec);
        }
        else {
            if (!glExecutor.execute(exec)) {
                // if send frame data failed
                if (null != outputHandler) {
                    outputHandler.outputFrameProcessTooSlow();
                }
            }
        }
    }

    @Override
    public void startAtPresentTimeUs(long presentTimeUs) {
        minPresentTimeUs = presentTimeUs;
    }

    private int convertFrame() {
        return convertRgbaToYuv();
    }

    // 半平面格式：Y平面之后U、V交错排列
    private int convertRgbaToYuvSlow() {
        int yPlaneSize = getWidth() * getHeight();
        // Chroma is sampled only from pixels on even rows and even columns. For a 4x2 frame, Y
        // fills bytes 0 to 7, and pixels 0 and 2 supply bytes 8 to 11.
        for (int i = 0, j = 0; i < yPlaneSize; i++) {
            // 着色器输出的每个像素字节依次为 Y,U,V,A
            yuvBytes[i] = rgbaBytes[i * 4];

            if (i % getWidth() % 2 == 0 && i / getWidth() % 2 == 0) {
                yuvBytes[j++ + yPlaneSize] = rgbaBytes[i * 4 + 1];
                yuvBytes[j++ + yPlaneSize] = rgbaBytes[i * 4 + 2];
            }
        }
        return getWidth() * getHeight() * 3 / 2;
    }

    // 平面格式：Y平面之后依次为U平面、V平面
    private int convertRgbaToYuv() {
        int yPlaneSize = getWidth() * getHeight();
        int uvPlaneSize = yPlaneSize / 4;
        // U takes a quarter-size plane right after Y, and V follows it. For a 4x2 frame, U sits at
        // bytes 8 and 9 and V at bytes 10 and 11.
        int uIdx = yPlaneSize;
        int vIdx = yPlaneSize + uvPlaneSize;
        for (int i = 0, j = 0; i < yPlaneSize; i++) {
            // 着色器输出的每个像素字节依次为 Y,U,V,A
            yuvBytes[i] = rgbaBytes[i * 4];
            // YUV420p,类似I420
            if (i % getWidth() % 2 == 0 && i / getWidth() % 2 == 0) {
                yuvBytes[uIdx + j] = rgbaBytes[i * 4 + 1];
                yuvBytes[vIdx + j] = rgbaBytes[i * 4 + 2];
                j++;
            }
        }
        return getWidth() * getHeight() * 3 / 2; // for YUV420
    }

    @Override
    protected void onPostDraw(){
        super.onPostDraw();
        if (null != outputHandler) {
            if (null == rgbaBytes || rgbaBytes.length != getWidth() * getHeight() * 4) {
                // Four bytes per pixel, sized from the drawn frame and reused until its size changes.
                rgbaBytes = new byte[getWidth() * getHeight() * 4];
                rgbaBuffer = ByteBuffer.wrap(rgbaBytes);
            }
            // Sized for 4:2:0 as width times height times 3/2: a 1280x720 frame needs 1,382,400
            // bytes, against 3,686,400 RGBA bytes.
            if(null == yuvBytes || yuvBytes.length != getWidth() * getHeight() * 3 / 2) {
                yuvBytes = new byte[getWidth() * getHeight() * 3 / 2];
            }
            GLES20.glReadPixels(0, 0, getWidth(), getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
        }
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    private native int convertYUVPlanar(int fmt, int width, int height, byte[] rgba, byte[] yuv);

    /**
     * The coefficients are the BT.601 limited-range RGB to YUV formulas. For white, Y = 0.257 +
     * 0.504 + 0.098 + 0.0625 = 0.9215, about 235 as a byte, and U = V = 0.5, about 128.
     */
    @Override
    protected String getFragmentShader() {
        // 在着色器中把RGB转换为YUV，分别写入r、g、b通道
        return  "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main(){\n" +
                "    vec4 rgba = texture2D(u_Texture0,v_TexCoord).rgba;\n" +
                "    gl_FragColor.r = 0.257 * rgba.r + 0.504 * rgba.g + 0.098 * rgba.b + 0.0625;\n" +
                "    gl_FragColor.g = -0.148 * rgba.r - 0.291 * rgba.g + 0.439 * rgba.b + 0.5;\n" +
                "    gl_FragColor.b = 0.439 * rgba.r - 0.368 * rgba.g - 0.071 * rgba.b + 0.5;\n" +
                "    gl_FragColor.a = rgba.a;\n" +
                "}\n";
    }
}
