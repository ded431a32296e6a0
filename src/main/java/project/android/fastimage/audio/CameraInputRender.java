/*
 * Captures Camera2 preview frames into an external OES texture and draws them through the filter
 * chain, rotated by the configured orientation. startPreview starts a handler thread and queues a
 * GL task that sets restartPending. The next onDrawFrame then closes and reopens the camera,
 * choosing a preview size and buffer size. The device and session callbacks on the handler thread
 * build a repeating preview request whose target is the Surface wrapped around the SurfaceTexture,
 * so the camera relies on createSurfaceTexture having made that Surface. Each onFrameAvailable
 * queues a GL task that latches the image, stamps it in microseconds and, subject to the
 * frame-rate limit, draws it.
 */
package project.android.fastimage.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.nio.Buffer;
import java.util.Arrays;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.gl.EglContextManager;
import project.android.fastimage.input.interfaces.IFastImageCamera;
import project.android.fastimage.input.interfaces.IFastImageCameraLisener;
import project.android.fastimage.input.interfaces.IPictureDataLisener;

/**
 * 该类是简化的摄像头采集类,封装了摄像头的启动,停止,相关回调
 * 将采集到的图像(以纹理的形式)传递给下一级filter进行处理或渲染
 */
@TargetApi(21)
public class CameraInputRender extends FastImageRenderFilter
        implements SurfaceTexture.OnFrameAvailableListener, IFastImageCamera {
    //- Constant values
    public static final int ROTATION_0 = 0;
    /**
     * The ROTATION values index texCoordBuffers in bindDrawData, and updateBufferSize tests
     * rotation against ROTATION_0.
     */
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;
    /**
     * This class's own facing numbers; openCamera matches them against the Camera2 LENS_FACING
     * constants.
     */
    public final static int FACING_BACK = 0;
    public final static int FACING_FRONT = 1;
    /**
     * Must match the uniform declared in getVertexShader, or glGetUniformLocation finds nothing.
     */
    private static final String UNIFORM_MATRIX_NAME = "u_Matrix";
    public static final String TAG = "FICameraInputRender";
    // 摄像头是否前置
    private int cameraFacing = FACING_BACK;

    /**
     * Looked up once in initUniformLocations and filled with the SurfaceTexture matrix on every
     * bindDrawData.
     */
    private int matrixLocation;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    //- Handler threads
    private Handler cameraHandler;
    /**
     * Camera device and session callbacks run on this thread, not on the GL thread; startPreview
     * creates it and stopCameraThread joins it.
     */
    private HandlerThread handlerThread;
    // 摄像头的方向参数
    private int orientation;
    // 预览尺寸
    private Size previewSize;
    private float[] transformMatrix = new float[16];
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;
    private CameraCaptureSession captureSession;
    /**
     * Set by startPreview's GL task and by changeCameraPos, and read and cleared in onDrawFrame,
     * so it is volatile.
     */
    private volatile boolean restartPending = false;
    // 期望的输出尺寸
    private int outputWidth;
    private int outputHeight;
    // 输出的帧率
    private float frameRate = 20.0F;
    // 每帧的间隔时间(微秒)
    private float frameDurationUs;
    /**
     * Used only to reach the CameraManager; openCamera fails when it is null, as it is after
     * nothing else here clears it.
     */
    private Context context;
    // 相机的状态回调
    private IFastImageCameraLisener listener;
    // 相机采集的状态
    private boolean previewRunning;
    // A preview stopped by onPause, started again by onResume
    private boolean paused;

    //==== 实现限帧功能相关参数
    // 是否限帧
    private boolean fpsLimitEnabled;
    // 帧率统计的起始时间(微秒)
    private long frameStartTime = 0;
    // 上一帧的时间(微秒)
    private long lastFrameTime = 0;
    // 帧率统计的时间窗口(微秒)
    private long rateWindowUs = (long) (1e9f / 200);
    // 帧计数器
    private int frameCount = 0;
    // 消除时间误差的参数,accumulatedDrift可以消除时间的误差积累
    private long accumulatedDrift = 0;


    /**
     * The facing, orientation and output size given here are used when startPreview next opens the
     * camera. The listener may be null, since every callback checks it first.
     */
    public CameraInputRender(Context context, int cameraFacing, int orientation,
                             IFastImageCameraLisener listener) {
        this.context = context;
        this.listener = listener;
        this.cameraFacing = cameraFacing;
        this.orientation = orientation;
        // 将Camera2的方向参数转换成FastImage的方向参数
        rotation = 1 - (this.orientation % 2);
        // Orientation 0..3 maps to rotation 1, 0, 1, 0. Orientations 2 and 3 also set
        // mirror, which is never cleared here.
        if (this.orientation / 2 > 0) {
            mirror = true;
        }
        // The defaults are 720x1280 output at 20 fps, so frameDurationUs is 1,000,000 / 20 =
        // 50,000 microseconds.
        this.outputWidth = 720;
        this.outputHeight = 1280;
        this.fpsLimitEnabled = true;
        this.frameRate = 20;
        this.frameDurationUs = (1000 * 1000) / this.frameRate;
    }

    /**
     * 帧可用的回调,实际的纹理更新和渲染在OpenGL线程中执行
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {

        // Frames that arrive while the preview is stopped are neither latched nor drawn.
        if (previewRunning) {

            // SurfaceTexture timestamps are in nanoseconds, so dividing by 1000 gives
            // microseconds: 5,000,000,000 ns becomes 5,000,000 µs.
            final long timestamp = surfaceTexture.getTimestamp() / 1000;
            runOnDraw(() -> {
                prepare();
                // 记录当前帧的时间戳(微秒)
                this.timestamp = timestamp;
                // 更新图像数据,注意:SurfaceTexture需要获取图像时,才调用该方法,而不是一调用这个方法就一定能获取数据
                try {
                    // Exceptions are swallowed, so the timestamp and rate checks below still run.
                    this.surfaceTexture.updateTexImage();
                } catch (Exception e) {
                }

                // 时间戳为0时跳过渲染
                if (this.timestamp == 0) {
                    return;
                }

                // Checked again because stopPreview may run between posting this task and running
                // it.
                if (previewRunning) {
                    boolean dropFrame = false;
                    if (fpsLimitEnabled) {
                        // rateWindowUs is 1e9 / 200 = 5,000,000, which is a 5 s window for
                        // microsecond timestamps. The count restarts on the first frame or after a
                        // gap of more than 10 s.
                        if (frameStartTime == 0 || this.timestamp - frameStartTime > rateWindowUs * 2) {
                            frameStartTime = this.timestamp;
                            frameCount = 0;
                        }

                        // Example at 20 fps: 101 counted frames over 5 s give 20.2 > 20, so the
                        // frame is dropped. On the first frame the elapsed time is 0 and 0 / 0f is
                        // NaN, which compares false, so the first frame is always drawn.
                        if (frameCount / ((this.timestamp - frameStartTime) / 1e6f) > frameRate) {
                            dropFrame = true;
                        }

                        // Past the window, the start slides forward by the last gap. Each full
                        // frameDurationUs of slid time (50,000 µs at 20 fps) takes one frame off
                        // the count, at most one per call, so the count follows the shorter span.
                        if (this.timestamp - frameStartTime > rateWindowUs) {
                            frameStartTime += this.timestamp - lastFrameTime;
                            accumulatedDrift += this.timestamp - lastFrameTime;
                            if (accumulatedDrift / frameDurationUs > 1.0f) {
                                frameCount--;
                                accumulatedDrift -= (long) frameDurationUs;
                            }
                        }

                        // lastFrameTime moves only while limiting is on, so the sliding step above
                        // measures the gap between limited frames.
                        lastFrameTime = this.timestamp;
                    }

                    // A dropped frame has already been latched by updateTexImage but is neither
                    // counted nor drawn.
                    if (!dropFrame) {
                        frameCount++;
                        drawFrame();
                    }
                }
            });
        }
    }

    /**
     * 根据期望的旋转方向,确定预览纹理的宽高(注意,不一定是期望输出的宽高)
     */
    private void updateBufferSize() {
        // A non-zero rotation swaps the sides: a 1920x1080 preview with rotation 1 gets a
        // 1080x1920 buffer.
        if (rotation == ROTATION_0) {
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        } else {
            surfaceTexture.setDefaultBufferSize(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    private void startCameraThread() {

        // Calling this again while the thread exists reuses that thread and its handler.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Camera preview handler thread");
            handlerThread.start();
            // 相机的回调在该线程中执行
            cameraHandler = new Handler(handlerThread.getLooper());
        }
    }

    private void stopCameraThread() {

        if (handlerThread == null) {
            return;
        }

        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // end before the fields are cleared.
        handlerThread.quitSafely();

        try {
            handlerThread.join();
            handlerThread = null;
            if (cameraHandler != null) {
                cameraHandler.removeCallbacksAndMessages(null);
            }
            cameraHandler = null;
        } catch (InterruptedException e) {

        }
    }

    // 关闭摄像头
    private void closeCamera() {

        // The session is stopped and closed before the device. A failure to stop repeating is only
        // logged, and the close still goes ahead.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // Clearing the builder means setFlashModel fails and returns false until a new session is
        // configured.
        if (requestBuilder != null) {
            requestBuilder.removeTarget(surface);
            requestBuilder = null;
        }
    }

    // 开启摄像头
    private boolean openCamera() {
        // 如果上下文环境为空,直接返回false,
        if (context == null) {
            return false;
        }

        CameraManager cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }

        try {
            // Only the first camera that passes the facing test is used. A camera whose
            // LENS_FACING is null is accepted whatever cameraFacing is. Camera2 numbers the front
            // lens 0 and the back lens 1.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer value = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (value != null) {

                    if (cameraFacing == FACING_BACK && value == CameraCharacteristics.LENS_FACING_BACK
                            || cameraFacing == FACING_FRONT && value == CameraCharacteristics.LENS_FACING_FRONT) {

                        String str = "find camera,camera id:" + cameraId;
                    } else {
                        // 查找下一个
                        continue;
                    }
                }

                android.util.Size[] sizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(SurfaceTexture.class);
                if (sizes == null) {
                    // A camera without SurfaceTexture sizes ends the search with false rather than
                    // trying the next camera.
                    return false;
                }
                previewSize = chooseSize(sizes, outputWidth, outputHeight, orientation);

                // 更新纹理大小,按期望的方向,确定预览图像的大小
                updateBufferSize();

                // Opening is asynchronous: true only means the request was made, and the outcome
                // arrives in cameraStateCallback on cameraHandler.
                cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
                // 找到对应的摄像头,打开摄像头即可,无需再遍历其他摄像头
                return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Reached when no camera matches the facing or when one of the caught exceptions is
        // thrown.
        return false;
    }

    @Override
    public void setOutputRatio(int ratio) {
        // null, intentionally left without implementation
    }

    @Override
    public void setOutputSize(int width, int height) {

        // The camera itself is not reconfigured here; chooseSize uses the new target the next time
        // the camera opens.
        this.outputWidth = width;
        this.outputHeight = height;

        // 此时,setRenderSize方法中,并不是真实的摄像头输出,而是需要输出的大小
        setRenderSize(this.outputWidth, this.outputHeight);
    }

    @Override
    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
        // At 30 fps this gives 1,000,000 / 30 ≈ 33,333 µs, the step the limiter uses to take
        // frames off its count.
        this.frameDurationUs = (1000 * 1000) / this.frameRate;
    }

    // 设置相机采集的回调
    @Override
    public void setFastImageCameraListener(IFastImageCameraLisener listener) {
        this.listener = listener;
    }

    // 启动摄像头录制
    @Override
    public void startPreview() {

        // Set before the thread and the GL task, so onFrameAvailable and onDrawFrame accept work
        // from this point.
        previewRunning = true;

        startCameraThread();

        runOnDraw(() -> {
            // Set on the GL thread so the next onDrawFrame closes and reopens the camera instead
            // of drawing.
            restartPending = true;

            // 启动或重启时,都会在OpenGL上下文中先渲染一帧,起到热身的效果
            EglContextManager.getOrCreateContext().makeCurrent();
            drawFrame();
            EglContextManager.getOrCreateContext().releaseCurrent();
            // Success is reported once the session is configured, failure where the open fails.
        });
    }

    @Override
    public void stopPreview() {

        // A second call, or a call before any start, changes nothing.
        if (!previewRunning) {
            return;
        }
        previewRunning = false;
        // The camera is closed before its callback thread is stopped.
        closeCamera();
        stopCameraThread();
    }

    @Override
    public void release() {
        // stopPreview runs first so the camera no longer writes into the SurfaceTexture when it is
        // released below.
        stopPreview();
        if (surfaceTexture != null) {
            // 移除摄像头回调工作
            surfaceTexture.setOnFrameAvailableListener(null);

            // 释放摄像头surface资源
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            int[] textures = new int[1];
            textures[0] = textureId;
            // 删除纹理缓冲中的纹理
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = 0;
        }
        // Covers a handler thread that is still alive when stopPreview returned early because the
        // preview was not running.
        stopCameraThread();
    }

    @Override
    public void onPause() {
        // Records whether the preview was running, so onResume restarts only a preview that
        // onPause stopped.
        if (previewRunning) {
            paused = true;
        }
        this.stopPreview();
    }

    @Override
    public void onResume() {
        this.resume();
        if (paused) {
            paused = false;
            this.startPreview();
        }
    }

    //- Rendering and GL stuff
    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        matrixLocation = GLES20.glGetUniformLocation(program, UNIFORM_MATRIX_NAME);
    }

    @Override
    protected void createSurfaceTexture() {
        super.createSurfaceTexture();

        int[] tex = new int[1];

        // Any previous texture is deleted first, so repeated calls keep only one OES texture.
        if (textureId > 0) {
            tex[0] = textureId;
            GLES20.glDeleteTextures(1, tex, 0);
            textureId = 0;
        }

        // 激活OES纹理缓冲区,分配OES纹理,这个纹理就是专门用于接收相机采集的图像数据
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);

        // 设置纹理缩放模式
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // 设置相机输出图像的纹理拉伸方式
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // 将相机输出图像对应的纹理保存起来
        textureId = tex[0];


        // 将相机输出图像对应的纹理与SurfaceTexture绑定起来,SurfaceTexture将会接收相机采集到的数据
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            // 先释放旧的SurfaceTexture
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // 创建SurfaceTexture,只有先设置了纹理id,才能创建和相机关联的SurfaceTexture
        surfaceTexture = new SurfaceTexture(textureId);

        // 设置SurfaceTexture接收数据时的回调机制
        surfaceTexture.setOnFrameAvailableListener(this);

        // 设置默认的缓冲区大小
        surfaceTexture.setDefaultBufferSize(1080, 1440);

        // 创建与SurfaceTexture关联的Surface,供相机输出图像
        surface = new Surface(surfaceTexture);
    }

    @Override
    protected void onDrawFrame() {

        if (!previewRunning) {
            return;
        }

        // The restart branch draws nothing in that frame; an open failure is reported through the
        // listener.
        if (restartPending) {
            closeCamera();
            if (!openCamera()) {
                if (listener != null) {
                    listener.onCameraPreviewFailedListener();
                }
            }
            // Cleared even after a failed open, so no retry happens until startPreview or
            // changeCameraPos sets it again.
            restartPending = false;
        } else {
            super.onDrawFrame();
        }
    }

    // 绘制每帧时,绑定渲染数据,主要是将纹理ID绑定到相应上
    @Override
    protected void bindDrawData() {
        ((Buffer) positionBuffer).position(0);
        // The stride of 8 bytes is two floats of 4 bytes each, one x/y pair per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        ((Buffer) texCoordBuffers[rotation]).position(0);
        // rotation picks the texture coordinate set, so orientation is applied here.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffers[rotation]);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        // 每次绑定渲染数据时,都要去更新变换矩阵
        surfaceTexture.getTransformMatrix(transformMatrix);

        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, transformMatrix, 0);
    }

    @Override
    protected String getVertexShader() {
        // Positions pass through unchanged; only the texture coordinates are multiplied by the
        // SurfaceTexture matrix.
        return "uniform mat4 u_Matrix;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_TexCoord;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   vec4 texPos = u_Matrix * vec4(a_TexCoord, 1, 1);\n" +
                "   v_TexCoord = texPos.xy;\n" +
                "   gl_Position = a_Position;\n" +
                "}\n";
    }

    @Override
    protected String getFragmentShader() {
        // The extension line must come first for samplerExternalOES, the only sampler type that
        // can read the camera's OES texture.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES u_Texture0;\n" + // 相机输出的OES纹理
                "varying vec2 v_TexCoord;\n" + // 传递过来的变化的纹理坐标
                "void main() {\n" + // 对OES纹理采样,得到当前片元的颜色
                "   gl_FragColor = texture2D(u_Texture0, v_TexCoord);\n" +
                "}\n";
    }


    /**
     * Sizes below 90% of the target pixel count are skipped. For odd orientations, height/width is
     * compared with the target ratio. Example: a 720x1280 target (ratio 0.5625) and 1920x1080 with
     * an odd orientation give a ratio error of 0 and pixelFactor 2,073,600 / 921,600 = 2.25.
     */
    private Size chooseSize(android.util.Size[] sizes, int targetWidth, int targetHeight, int orientation) {
        float targetRatio;
        float ratioError;
        float bestRatioError = 1;
        float bestPixelFactor = 100;

        targetRatio = (float)targetWidth / (float)targetHeight; // 期望的宽高比

        // If no size reaches 0.9 of the target pixels, the first entry of sizes is returned.
        int bestSizeIdx = 0;
        float targetPixels = targetWidth * targetHeight;
        for (int i = 0; i < sizes.length; i++) {
            float pixelFactor = (sizes[i].getWidth() * sizes[i].getHeight()) / targetPixels;
            if (pixelFactor > 0.9) {
                if (orientation % 2 != 0) {
                    ratioError = Math.abs((float) sizes[i].getHeight() / sizes[i].getWidth() - targetRatio);
                } else {
                    ratioError = Math.abs((float) sizes[i].getWidth() / sizes[i].getHeight() - targetRatio);
                }

                // A size wins when its ratio error is more than 10% lower, or when it is within
                // 10% of the best error with fewer pixels. Example: best error 0.1 at pixelFactor
                // 2.25, candidate 0.105 at 1.5 gives (0.105 - 0.1) / 0.1 = 0.05 < 0.1 with fewer
                // pixels, so it wins.
                if ((ratioError < bestRatioError && ((bestRatioError - ratioError) / ratioError > 0.1 || pixelFactor < bestPixelFactor)) ||
                        ((ratioError - bestRatioError) / bestRatioError < 0.1 && pixelFactor < bestPixelFactor)) {
                    bestSizeIdx = i;
                    bestRatioError = ratioError;
                    bestPixelFactor = pixelFactor;
                }
            }
        }

        return sizes[bestSizeIdx];
    }

    // 设置渲染的时延
    @Override
    public void delayFrames(int delay) {
        // null, intentionally left without implementation
    }

    // 摄像头的状态回调
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            if (listener != null) {
                listener.onCameraPreviewFailedListener();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (listener != null) {
                listener.onCameraPreviewFailedListener();
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // Kept so closeCamera can close it and onConfigured can tell whether the camera was
            // closed meanwhile.
            cameraDevice = camera;

            try {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(surface);

                // Create our capture session
                cameraDevice.createCaptureSession(Arrays.asList(surface), sessionStateCallback, cameraHandler);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onCameraPreviewFailedListener();
                }
            }
        }
    };

    // 摄像头会话的状态回调
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            if (listener != null) {
                listener.onCameraPreviewFailedListener();
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {

            // A null device means closeCamera ran while the session was being configured, so the
            // session is not used.
            if (cameraDevice == null) {
                return;
            }

            captureSession = session;

            // Create a capture request with some default settings...
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                captureRequest = requestBuilder.build();
                // The repeating request keeps frames flowing into the Surface, and each one
                // triggers onFrameAvailable.
                captureSession.setRepeatingRequest(captureRequest, null, cameraHandler);

                if (listener != null) {
                    listener.onCameraPreviewSuccessListener();
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onCameraPreviewFailedListener();
                }
            }
        }
    };

    //- Capture stuff
    @Override
    public void setFixedCameraPreview(int width, int height, int ratio) {
        // null, intentionally left without implementation
    }

    @Override
    public void snapPicture(final IPictureDataLisener pictureCallBack) {
        // null, intentionally left without implementation
    }

    @Override
    public boolean setFlashModel(int mode) {

        try {
            // Update the existing request with the new torch settings. FLASH_MODE applies only
            // while auto-exposure does not drive the flash itself.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.FLASH_MODE, mode);
            // The request is rebuilt from the same builder, so the autofocus mode set in
            // onConfigured is kept. Without a session or builder the exception is caught and false
            // is returned.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void setTouchedFocus(float x, float y, float touchSize) {
        // null, intentionally left without implementation
    }

    @Override
    public void changeCameraPos() {

        // Only toggles the stored facing; the new camera is opened by the restart below.
        if (this.cameraFacing == FACING_BACK) {
            this.cameraFacing = FACING_FRONT;
        } else {
            this.cameraFacing = FACING_BACK;
        }

        // The restart happens in the next onDrawFrame and only while the preview runs; otherwise
        // the new facing is used on the next startPreview.
        restartPending = true;
    }

    @Override
    public void enableAutoFocus(boolean enable) {

    }
}
