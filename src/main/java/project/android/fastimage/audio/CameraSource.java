/*
 * Runs the camera preview through the filter chain. Opening, switching and resuming are queued
 * with runOnDraw, and each queued task first checks previewRunning. Once open, the camera fills a
 * ring of callback buffers with NV21 frames. Each frame posts a draw task that latches the newest
 * image into the OES texture, stores the bytes and time, and draws through the external-texture
 * shader. The camera field is shared between the caller's thread, the camera callback and queued
 * tasks, so every method that touches it is synchronized on this object.
 */
package project.android.fastimage.audio;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.orhanobut.logger.Logger;

import java.util.Collections;
import java.util.List;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.input.interfaces.IFastImageCamera;
import project.android.fastimage.input.interfaces.IFastImageCameraLisener;
import project.android.fastimage.input.interfaces.IPictureDataLisener;

/**
 * The camera (android.hardware.Camera) as the pipeline's source. Each preview frame is drawn
 * upright into the source's framebuffer, filling the output size, and handed on with its NV21
 * bytes and its time in microseconds (the clock AudioCapture uses). The camera is opened on the
 * shared GL thread.
 */
public class CameraSource extends FastImageRenderFilter implements IFastImageCamera, Camera.PreviewCallback {
    /** The camera in use, as a Camera.CameraInfo facing (0 back, 1 front). */
    private int cameraPos;
    /** Device orientation in quarter turns; 1 is the upright phone. */
    private final int orientation;
    /**
     * Null whenever the camera is closed; it is read and replaced only while holding this object's
     * lock.
     */
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private int matrixLocation;
    private final float[] transformMatrix = new float[16];
    private IFastImageCameraLisener listener;
    /**
     * Written by the caller's thread and read inside queued tasks and camera callbacks, so a stop
     * takes effect before tasks that were already queued run.
     */
    private volatile boolean previewRunning;
    /**
     * Set only when a running preview is paused, so onResume restarts a preview only if onPause
     * stopped it.
     */
    private boolean paused;
    private int outputWidth = 720, outputHeight = 1280;
    /** Fixed preview size (upright), 0 when the preview follows the output size. */
    private int previewWidth, previewHeight;
    /**
     * Frames per second; chooseFrameRate scales it by 1000 because camera fps ranges are given in
     * thousandths.
     */
    private float frameRate = 30f;
    /**
     * delayFrames is the setting, and framesToSkip is the countdown that each successful open
     * resets to it.
     */
    private int delayFrames, framesToSkip;
    private boolean autoFocus;
    /**
     * 0 off, 1 torch, 2 auto; kept even while the camera is closed so that openCamera can apply
     * it.
     */
    private int flashMode;

    public CameraSource(Context context, int cameraPos, int orientation) {
        this.cameraPos = cameraPos;
        this.orientation = orientation;
        // The render size starts at the default 720 x 1280 output.
        setRenderSize(outputWidth, outputHeight);
        setRenderMode(1);
    }

    @Override
    public void setFastImageCameraListener(IFastImageCameraLisener listener) {
        this.listener = listener;
    }

    /** Output size; the preview size nearest to it is picked when the camera next opens. */
    @Override
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        setRenderSize(width, height);
    }

    @Override
    public void setFrameRate(float fps) {
        frameRate = fps;
    }

    /** With a fixed preview: 1 (9:16), 2 (3:4) or 3 (1:1) output, cropped from the preview. */
    @Override
    public void setOutputRatio(int ratio) {
        // Without a fixed preview, the ratio is ignored and the output size stays as it was.
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        // Any ratio other than 2 or 3 falls back to 9:16.
        float target = ratio == 2 ? 0.75f : ratio == 3 ? 1f : 0.5625f;
        // The preview side narrower than the ratio is kept; sizes are aligned up to 16.
        boolean narrower = (float) previewWidth / previewHeight < target;
        // Example: an upright 1080 x 1920 preview (0.5625) with ratio 2 (0.75) is narrower, so the
        // width stays 1080 and the height becomes 1080 / 0.75 = 1440.
        int width = narrower ? previewWidth : (int) (previewHeight * target);
        int height = narrower ? (int) (previewWidth / target) : previewHeight;
        // Addition binds tighter than the shifts, so each side is rounded up to a multiple of 16:
        // 1080 becomes 1088 and 1440 stays 1440.
        setOutputSize(width + 15 >> 4 << 4, height + 15 >> 4 << 4);
    }

    @Override
    public void setFixedCameraPreview(int width, int height, int ratio) {
        // Only recorded here; choosePreviewSize reads these values the next time the camera opens.
        previewWidth = width;
        previewHeight = height;
        setOutputRatio(ratio);
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
            startPreview();
        }
    }

    @Override
    public void onPause() {
        if (previewRunning) {
            paused = true;
            stopPreview();
        }
    }

    @Override
    public void startPreview() {
        // The flag is set before the task is queued, so a stopPreview that comes in between makes
        // the queued task return without opening.
        previewRunning = true;
        runOnDraw(() -> {
            if (!previewRunning) {
                return;
            }
            // If the camera is already open, success is reported again instead of reopening it.
            if (camera == null) {
                openCamera();
            } else if (listener != null) {
                listener.onCameraPreviewSuccessListener();
            }
        });
    }

    @Override
    public void stopPreview() {
        // Clearing the flag first makes any frame callback still in flight drop its frame;
        // closeCamera then runs on this thread under the lock.
        previewRunning = false;
        closeCamera();
    }

    @Override
    public void changeCameraPos() {
        // Any value other than back becomes back, so an unexpected cameraPos snaps to the back
        // camera.
        cameraPos = cameraPos == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The switch runs as a queued task; the camera is reopened only while the preview runs,
        // but the listener is told in either case.
        runOnDraw(() -> {
            closeCamera();
            if (previewRunning) {
                openCamera();
            }
            if (listener != null) {
                listener.onCameraSwitch(cameraPos);
            }
        });
    }

    /** 0 off, 1 on (torch), 2 auto; false when the camera lacks the mode. */
    @Override
    public synchronized boolean setFlashModel(int mode) {
        // Stored first so a closed camera gets the mode at openCamera; with no camera the call
        // reports true.
        flashMode = mode;
        if (camera == null) {
            return true;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // An unsupported mode returns false, and the camera's parameters are left untouched.
            if (!applyFlash(parameters)) {
                return false;
            }
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Takes a still picture; the listener gets the JPEG bytes and the picture size. */
    @Override
    public synchronized void snapPicture(IPictureDataLisener pictureCallBack) {
        if (camera == null) {
            return;
        }
        // The third callback of takePicture receives the JPEG; the size is read from the camera's
        // parameters when that callback runs.
        camera.takePicture(null, null, (data, taken) -> {
            Camera.Size size = taken.getParameters().getPictureSize();
            pictureCallBack.onData(data, size.width, size.height);
            // Taking a picture stops the preview.
            if (previewRunning) {
                taken.startPreview();
            }
        });
    }

    /** Focuses on the point (x, y), in fractions of the output, over an area of the given size. */
    @Override
    public synchronized void setTouchedFocus(float x, float y, float size) {
        if (camera == null) {
            return;
        }
        // First undo the front camera's mirroring. The loop below then maps (x, y) to (y, 1 - x)
        // once per quarter turn; with rotation 1, the point (0.2, 0.3) becomes (0.3, 0.8).
        float sensorX = mirror ? 1f - x : x, sensorY = y;
        // Turn the point back from the upright picture to the sensor's.
        for (int i = 0; i < rotation; i++) {
            float t = sensorX;
            sensorX = sensorY;
            sensorY = 1f - t;
        }
        // Camera areas span -1000..1000, so a size of 0.1 gives a half-width of 100, which is one
        // tenth of the full span.
        int half = (int) (size * 1000);
        // Continuing the example, (0.3, 0.8) maps to a centre of (-400, 600), giving the rectangle
        // (-500, 500, -300, 700); its edges are clamped to the valid span.
        int centerX = (int) (sensorX * 2000) - 1000, centerY = (int) (sensorY * 2000) - 1000;
        Rect area = new Rect(Math.max(-1000, centerX - half), Math.max(-1000, centerY - half),
                Math.min(1000, centerX + half), Math.min(1000, centerY + half));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        try {
            // Any focus run still going is cancelled before the areas change, and areas are set
            // only when the camera reports support for them.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            // Switches to single-shot auto focus and starts one run; the continuous mode chosen by
            // enableAutoFocus is not restored until that method is called again.
            setFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            Logger.w("touch focus failed: " + e);
        }
    }

    /** Frames dropped after the preview starts. */
    @Override
    public void delayFrames(int frames) {
        // Takes effect at the next openCamera, which copies it into framesToSkip.
        delayFrames = frames;
    }

    @Override
    public synchronized void enableAutoFocus(boolean enable) {
        autoFocus = enable;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                applyFocus(parameters);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Logger.w("focus mode failed: " + e);
            }
        }
    }

    /** Exposure compensation from -1 (the camera's lowest) to 1 (its highest). */
    public synchronized boolean setExposureCompensation(float value) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            int min = parameters.getMinExposureCompensation(), max = parameters.getMaxExposureCompensation();
            // Equal bounds, usually both 0, mean the camera has no exposure compensation.
            if (min == max) {
                return false;
            }
            // Positive values scale the maximum and negative values scale the minimum: 0.5 with a
            // maximum of 12 gives 6, and -1 with a minimum of -4 gives -4; values outside -1..1
            // are not clamped.
            parameters.setExposureCompensation(Math.round(value >= 0 ? value * max : -value * min));
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!previewRunning) {
            return;
        }
        // Skipped frames still give their buffer back, so the camera keeps delivering frames while
        // the countdown runs.
        if (framesToSkip > 0) {
            framesToSkip--;
            frameCamera.addCallbackBuffer(data);
            return;
        }
        // The time is taken when the camera delivers the frame, not when it is drawn.
        long timeUs = System.nanoTime() / 1000;
        runOnDraw(() -> {
            // Latches the newest camera image into the OES texture before drawing; on failure the
            // frame is still drawn with the image already in the texture.
            if (surfaceTexture != null) {
                try {
                    surfaceTexture.updateTexImage();
                } catch (RuntimeException e) {
                    Logger.w("no camera image: " + e);
                }
            }
            pixels = data;
            timestamp = timeUs;
            // firstFrame is sampled before drawFrame, so the success callback depends on the value
            // this frame started with.
            boolean first = firstFrame;
            drawFrame();
            if (first && listener != null) {
                listener.onCameraReRendererSuccess();
            }
            synchronized (this) {
                // The buffer goes back only to the camera that filled it; after a close or a
                // switch, the new camera keeps its own buffers sized for its own preview.
                if (camera == frameCamera) {
                    frameCamera.addCallbackBuffer(data);
                }
            }
        });
    }

    private synchronized void openCamera() {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches cameraPos; if none matches, id stays -1 and
        // the failure callback runs.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraPos) {
                id = i;
            }
        }
        boolean opened = false;
        if (id >= 0) {
            try {
                camera = Camera.open(id);
                // Device quarter turns become degrees: 1 gives 0, 2 gives 90 and 0 gives 270.
                int degrees = ((orientation - 1) & 3) * 90;
                boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // Quarter turns from the sensor to upright. A back sensor at 90 gives (90 - 0 +
                // 360) % 360 / 90 = 1, and a front sensor at 270 gives (360 - 270) % 360 / 90 = 1.
                rotation = (front ? 360 - (info.orientation + degrees) % 360 : info.orientation - degrees + 360) % 360 / 90;
                mirror = front;
                Camera.Parameters parameters = camera.getParameters();
                // This must come after rotation is set, because choosePreviewSize swaps the wanted
                // sides when rotation is odd.
                choosePreviewSize(parameters);
                parameters.setPreviewFormat(ImageFormat.NV21);
                chooseFrameRate(parameters);
                applyFocus(parameters);
                applyFlash(parameters);
                camera.setParameters(parameters);
                // The size the camera actually accepted is read back and becomes the source size,
                // in sensor orientation.
                Camera.Size preview = camera.getParameters().getPreviewSize();
                setWidth(preview.width);
                setHeight(preview.height);
                // surfaceTexture is still null if createSurfaceTexture has not run yet; that
                // method attaches the texture to the camera when it is created later.
                camera.setPreviewTexture(surfaceTexture);
                for (int i = 0; i < 3; i++) {
                    // An NV21 frame is w * h luma bytes plus half as many interleaved chroma
                    // bytes; 1280 x 720 needs 1,382,400 bytes per buffer.
                    camera.addCallbackBuffer(new byte[preview.width * preview.height * 3 / 2]);
                }
                camera.setPreviewCallbackWithBuffer(this);
                camera.startPreview();
                framesToSkip = delayFrames;
                reset();
                opened = true;
            } catch (Exception e) {
                Logger.w("camera failed: " + e);
                closeCamera();
            }
        }
        if (listener != null) {
            if (opened) {
                listener.onCameraPreviewSuccessListener();
            } else {
                listener.onCameraPreviewFailedListener();
            }
        }
    }

    private synchronized void closeCamera() {
        if (camera != null) {
            // The frame callback is cleared before the preview stops, so no frame arrives for a
            // camera that is being released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The supported size nearest in aspect, then in area, to the wanted one (sensor-oriented). */
    private void choosePreviewSize(Camera.Parameters parameters) {
        // A fixed preview size takes priority over the output size.
        int width = previewWidth > 0 ? previewWidth : outputWidth;
        int height = previewWidth > 0 ? previewHeight : outputHeight;
        // When rotation is odd, the sides are swapped to the sensor's orientation: a 720 x 1280
        // output with rotation 1 wants 1280 x 720.
        float wantedWidth = rotation % 2 == 0 ? width : height, wantedHeight = rotation % 2 == 0 ? height : width;
        Camera.Size best = null;
        float bestScore = Float.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
            // The aspect gap is weighted by 4 and the relative area gap is added. For a wanted
            // 1280 x 720, the sizes score 1280x720 = 0, 1920x1080 = 1.25 and 1280x960 ≈ 2.11. The
            // comparison is strict, so ties keep the earlier size.
            float score = 4 * Math.abs((float) size.width / size.height - wantedWidth / wantedHeight)
                    + Math.abs(size.width * size.height / (wantedWidth * wantedHeight) - 1f);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        // If no sizes are listed, the camera keeps its default preview size.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
    }

    /** The supported range nearest to the frame rate. */
    private void chooseFrameRate(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int wanted = (int) (frameRate * 1000);
        int[] best = null;
        for (int[] range : ranges == null ? Collections.<int[]>emptyList() : ranges) {
            // Scores how far the upper bound is from the wanted rate plus how wide the range is.
            // For 30000, [30000,30000] scores 0, [24000,24000] scores 6000 and [15000,30000]
            // scores 15000, so narrow ranges win.
            if (best == null || Math.abs(range[1] - wanted) + range[1] - range[0]
                    < Math.abs(best[1] - wanted) + best[1] - best[0]) {
                best = range;
            }
        }
        if (best != null) {
            parameters.setPreviewFpsRange(best[0], best[1]);
        }
    }

    private void applyFocus(Camera.Parameters parameters) {
        // A mode the camera does not support leaves the parameters as they were.
        setFocusMode(parameters, autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private static void setFocusMode(Camera.Parameters parameters, String mode) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFocusMode(mode);
        }
    }

    private boolean applyFlash(Camera.Parameters parameters) {
        // Any mode value other than 1 or 2 maps to off.
        String mode = flashMode == 1 ? Camera.Parameters.FLASH_MODE_TORCH
                : flashMode == 2 ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        return true;
    }

    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        // The matrix uniform lives in the vertex shader, where it transforms the texture
        // coordinates.
        matrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
    }

    /** The camera's OES texture and the SurfaceTexture that receives its frames. */
    @Override
    protected void createSurfaceTexture() {
        // Releasing first keeps a recreated texture from leaving the old one and its
        // SurfaceTexture alive.
        releaseSurfaceTexture();
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        textureId = texture[0];
        surfaceTexture = new SurfaceTexture(textureId);
        // Covers the case where the camera opened before any texture existed; the lock matches the
        // one held by openCamera and closeCamera.
        synchronized (this) {
            if (camera != null) {
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (java.io.IOException e) {
                    Logger.w("camera lost its texture: " + e);
                }
            }
        }
    }

    @Override
    protected void bindDrawData() {
        bindGeometry();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        // The SurfaceTexture's matrix maps the quad's coordinates into the latched camera image;
        // it follows the latest updateTexImage.
        surfaceTexture.getTransformMatrix(transformMatrix);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, transformMatrix, 0);
    }

    @Override
    protected String getVertexShader() {
        // Only the texture coordinates are transformed, so the quad always covers the whole
        // framebuffer.
        return "uniform mat4 u_Matrix;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_TexCoord;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   v_TexCoord = (u_Matrix * vec4(a_TexCoord, 0.0, 1.0)).xy;\n" +
                "   gl_Position = a_Position;\n" +
                "}\n";
    }

    @Override
    protected String getFragmentShader() {
        // Camera images live in an external OES texture, which needs this extension and the
        // samplerExternalOES type.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(u_Texture0, v_TexCoord);\n" +
                "}\n";
    }

    private void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // A non-positive id means no texture was created, or it has already been deleted.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    @Override
    public void release() {
        // The camera is stopped before the SurfaceTexture it draws into is released, and the
        // superclass is released last.
        stopPreview();
        releaseSurfaceTexture();
        super.release();
    }
}
