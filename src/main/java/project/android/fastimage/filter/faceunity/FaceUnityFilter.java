/*
 * Runs each camera frame through a GL pipeline that feeds the FURenderer, turns the result upright
 * and, in face-detection mode, swaps frames without a confirmed face for a mosaic. newTextureReady
 * drives every frame: on first use it builds two shader programs, four offscreen framebuffers, the
 * renderer and an accelerometer listener, then picks texture coordinates by orientation, renders
 * and delivers. Face state is shared by the tracking callback, restartDetection and the frame loop
 * through faceTracked, detectPending, detectFrameCount and faceDetected. release deletes the GL
 * objects, so it needs the GL context the frames were drawn in.
 */
package project.android.fastimage.filter.faceunity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.util.ArrayMap;

import com.faceunity.FURenderer;
import com.faceunity.entity.b_2;
import com.faceunity.wrapper.faceunity;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;
import project.android.fastimage.ImageProcess;
import project.android.fastimage.output.interfaces.OnRendererStatusListener;
import project.android.fastimage.utils.thread.ThreadUtils;

/**
 * Acts as a render filter and also receives accelerometer events and renderer callbacks, which
 * feed the listener and face state used during frame rendering.
 */
public class FaceUnityFilter extends FastImageRenderFilter implements SensorEventListener, FURenderer.OnFUDebugListener, FURenderer.OnTrackingStatusChangedListener {

    private static final String PROGRAM_KEY = "program";
    private static final String POSITION_KEY = "position";
    private static final String INPUT_IMAGE_TEXTURE_KEY = "inputImageTexture";
    private static final String INPUT_TEXTURE_COORDINATE_KEY = "inputTextureCoordinate";
    private SensorManager sensorManager;
    private Sensor sensor;

    private FURenderer renderer;//美颜道具
    private int frameWidth, frameHeight;//帧宽高
    private volatile boolean faceDetected;//是否检测到人脸
    /**
     * Two slots: index 0 is a plain copy shader and index 1 the mosaic shader. Each map holds the
     * program id (0 until loadProgram compiles it) and the attribute and uniform locations (-1
     * until looked up).
     */
    private ArrayList<ArrayMap<String, Integer>> programs;
    /**
     * Eight floats in 32 bytes, four 2D vertices, drawn as one GL_TRIANGLE_STRIP quad.
     */
    private FloatBuffer vertexBuffer;// 顶点坐标
    /**
     * Read only by renderAndReadPixels; newTextureReady rewrites it each frame for orientation 0
     * or 1.
     */
    private FloatBuffer texCoordBuffer;// 加载纹理坐标
    private Context context;
    private ImageProcess imageProcess;
    private boolean initialized;//是否已经初始化
    /**
     * Index i of framebuffers, textures and flippedTexCoordBuffers belong together: 0 gets the
     * upright result, 1 (width and height swapped) the renderer input, 2 the mosaic read back into
     * outputBytes, 3 the mosaic sent on as output.
     */
    private int[] framebuffers, textures;// 离屏渲染Id
    private int framebufferCount = 4;//离屏buffer数量
    /**
     * Both arrays are sized to the array last passed to renderWithFaceUnity and are cloned before
     * the worker callback reads them.
     */
    private byte[] frameBytes;//读取帧数据，人脸识别
    private byte[] outputBytes;//读取帧数据，输出回调
    /**
     * Heap buffer of width*height*4 bytes, so array() is available to convertRgba; reallocated
     * when the frame size changes.
     */
    private ByteBuffer pixelBuffer;
    private OnRendererStatusListener statusListener;
    private boolean renderToBuffer;//是否渲染到buffer，人脸识别回调
    /**
     * Only the value 1 matters: it enables the face-detection branch and restartDetection.
     */
    private int mode;
    private int[] pixelInts;//像素Array
    /**
     * Wraps pixelInts, so glReadPixels in renderWithProgram fills the array that convertIntPixels
     * then reads.
     */
    private IntBuffer pixelIntBuffer;//像素Buff
    private boolean faceTracked;//是否识别到人脸
    /**
     * One slot per framebuffer, filled from FLIPPED_TEXTURE_COORDS[0..3]; slots 0 and 1 are
     * overwritten per orientation.
     */
    private FloatBuffer[] flippedTexCoordBuffers = new FloatBuffer[]{null, null, null, null};//加载纹理坐标

    /**
     * Armed by a tracked status or restartDetection; cleared once detectFrameCount passes 5.
     */
    private boolean detectPending;//是否检测人脸

    {
        initialized = false;
        faceDetected = false;
        detectPending = false;
    }

    private int detectFrameCount = 0;//人脸检测，检测次数
    private int orientation = 0;//视频帧方向
    /**
     * Starts equal to orientation so the first frame is not dropped as an orientation change.
     */
    private int lastOrientation = orientation;//上一次方向
    /**
     * Filled by fuGetFaceInfo; updateSmile reads indices 27 and 28.
     */
    private float[] expressionValues = new float[46];//脸部特征数据
    private float[] faceRectValues = new float[4];//人脸检测框数据
    private int smileCount = 0;
    /**
     * Latch so one held smile produces a single onFaceSmile call.
     */
    private boolean smileActive;

    public FaceUnityFilter(Context context) {
        this.context = context;
        imageProcess = new ImageProcess();
        // Anonymous ArrayList subclass whose initializer adds the two program maps; 5 is only the
        // initial capacity.
        programs = new ArrayList<ArrayMap<String, Integer>>(5) {
            {
                for (int i = 0; i < 2; i++) {
                    ArrayMap<String, Integer> program = new ArrayMap<>();
                    program.put(PROGRAM_KEY, 0);
                    program.put(POSITION_KEY, -1);
                    program.put(INPUT_IMAGE_TEXTURE_KEY, -1);
                    program.put(INPUT_TEXTURE_COORDINATE_KEY, -1);
                    add(program);
                }
            }
        };
        vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlUtils.VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(GlUtils.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(GlUtils.TEXTURE_COORDS_SOURCE).position(0);
        // Each flipped buffer holds 8 floats and starts with the FLIPPED_TEXTURE_COORDS entry of
        // the same index.
        for (int i = 0; i < framebufferCount; i++) {
            flippedTexCoordBuffers[i] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            flippedTexCoordBuffers[i].put(GlUtils.FLIPPED_TEXTURE_COORDS[i]).position(0);
        }
    }

    /**
     * 释放离屏
     */
    private void releaseFramebuffers() {
        // Nulling both arrays lets prepareFramebuffers regenerate them and makes a repeated call
        // do nothing.
        if (textures != null) {
            GLES20.glDeleteTextures(framebufferCount, textures, 0);
            textures = null;
        }

        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebufferCount, framebuffers, 0);
            framebuffers = null;
        }
    }

    private FURenderer createRenderer() {
        // The casts choose among overloaded a(...) methods: this implements both listener
        // interfaces, and a bare null has no type.
        return new FURenderer.r0(context).e(1).a((b_2) null).b(270).b(true).a((FURenderer.OnFUDebugListener) this).a((FURenderer.OnTrackingStatusChangedListener) this).a();
    }

    /**
     * 人脸渲染离屏
     */
    private int renderToFramebuffer(int inputTexture, int frameWidth, int frameHeight) {
        // Texture 1 is height by width, so the viewport is swapped to match; a 1280x720 frame
        // gives a 720x1280 viewport. Program 0 and flipped coordinate slot 1 are used.
        GLES20.glViewport(0, 0, frameHeight, frameWidth);
        return renderWithProgram(inputTexture, frameWidth, frameHeight, 1, 0, null);
    }

    /**
     * 离屏，旋转转成正方向。
     */
    private int renderToTexture(int inputTexture, int frameWidth, int frameHeight) {
        // Callers pass height and width already swapped, so this swap restores the frame size for
        // texture 0: renderToTexture(t, 720, 1280) for a 1280x720 frame sets a 1280x720 viewport.
        GLES20.glViewport(0, 0, frameHeight, frameWidth);
        return renderWithProgram(inputTexture, frameWidth, frameHeight, 0, 0, null);
    }

    /**
     * 初始化着色器程序、离屏缓冲、美颜道具和方向传感器
     */
    private void initialize(int frameWidth, int frameHeight) {
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        // Returns when the stored size already matches, so the objects below are only built when
        // the size differs from the stored one.
        if (this.frameWidth == frameWidth && this.frameHeight == frameHeight) return;
        // 程序中加载顶点着色器和片段着色器
        loadProgram("precision mediump float;\nvarying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}", programs.get(0));
        // Mosaic shader: texSize and mosaicSize are set by renderMosaic on each draw.
        loadProgram("precision mediump float;\nvarying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform vec2 texSize;\nuniform float mosaicSize;\nvoid main()\n{\n   vec2 blockSize = vec2(mosaicSize,mosaicSize);\n" +
                "\tvec2 absXy = vec2(textureCoordinate.x*texSize.x, textureCoordinate.y*texSize.y);\n" +
                "\tvec2 xy = vec2(floor(absXy.x/blockSize.x)*blockSize.x,floor(absXy.y/blockSize.y)*blockSize.y);\n" +
                "\tvec2 uv = vec2(xy.x/texSize.x,xy.y/texSize.y);\n" +
                "\tvec4 clr = texture2D(inputImageTexture,uv);\n" +
                "\tgl_FragColor = clr;\n}", programs.get(1));

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Runs after the size is stored and the programs exist; rebuilds all four framebuffers at
        // the new size.
        prepareFramebuffers(frameWidth, frameHeight);

        this.renderer = createRenderer();//创建道具实例
        this.renderer.i();
        // The listener is registered only after the renderer exists, because onSensorChanged calls
        // into renderer without a null check.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        initialized = true;

        // Set last; newTextureReady reads pixelBuffer.array() on the readback path.
        pixelBuffer = ByteBuffer.allocate(frameWidth * frameHeight * 4);
    }

    /**
     * 是否识别到人脸
     */
    public boolean isFaceDetected() {
        // Logs on every call, so polling this each frame logs each frame.
        Logger.d("isDetectFace:" + faceDetected);
        return faceDetected;
    }

    /**
     * 重新人脸识别
     */
    public void restartDetection() {
        // Only acts in mode 1; resetting the counter makes confirmation wait the full window
        // again.
        if (mode == 1) {
            faceDetected = false;
            detectPending = true;
            detectFrameCount = 0;
        }
    }

    /**
     * 设置人脸识别回调
     */
    public void setStatusListener(OnRendererStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 设置模式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void newTextureReady(byte[] data, int inputTexture, FrameData frameInfo, boolean isDoFrame, long frameTime) {
        // Identity check: only the FrameData registered as sourceFilter is accepted; any other
        // throws.
        if (frameInfo != sourceFilter) {
            throw new RuntimeException("this is not register source filter");
        }

        int frameWidth = frameInfo.getWidth();
        int frameHeight = frameInfo.getHeight();
        if (!initialized) initialize(frameWidth, frameHeight);
        // After initialization a size change rebuilds only the framebuffers and pixelBuffer;
        // programs and renderer are kept.
        if (frameWidth != this.frameWidth || frameHeight != this.frameHeight) {
            prepareFramebuffers(frameWidth, frameHeight);
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            pixelBuffer = ByteBuffer.allocate(frameWidth * frameHeight * 4);
        }
        // 方向变化时丢弃当前帧
        if (lastOrientation != orientation) {
            // The frame returns before deliverFrame, so exactly one frame is skipped per
            // orientation change.
            lastOrientation = orientation;
            return;
        }

        // Orientation 1 and 0 pick coordinate sets; any other value keeps what the buffers already
        // hold.
        if (lastOrientation == 1) {
            texCoordBuffer.put(GlUtils.TEXTURE_COORDS_SOURCE).position(0);
            flippedTexCoordBuffers[1].put(GlUtils.FLIPPED_TEXTURE_COORDS[0]).position(0);
            flippedTexCoordBuffers[0].put(GlUtils.FLIPPED_TEXTURE_COORDS[1]).position(0);
        } else if (lastOrientation == 0) {
            texCoordBuffer.put(GlUtils.TEXTURE_COORDS_ROTATED).position(0);
            flippedTexCoordBuffers[1].put(GlUtils.FLIPPED_TEXTURE_COORDS[4]).position(0);
            flippedTexCoordBuffers[0].put(GlUtils.FLIPPED_TEXTURE_COORDS[5]).position(0);
        }

        int fuTexId;
        int dataSize = frameWidth * frameHeight;
        // YUV 4:2:0 byte count; 1280x720 gives 921600 * 1.5 = 1382400. The cast truncates, so a
        // 3x3 frame gives 13.
        int length = (int) (dataSize * 1.5);
        // Null data, or any length besides the YUV size and the two fixed lengths, takes the
        // readback path.
        if (data == null || (data.length != 2332800 && data.length != 3110400 && data.length != length)) {
            int size = frameWidth * frameHeight * 4;
            byte[] frame = new byte[size];
            // Renders the input into framebuffer 1, reads height x width RGBA into pixelBuffer,
            // converts it into frame, and hands the renderer textures[1] with width and height
            // swapped.
            int readTexture = renderAndReadPixels(inputTexture, frameWidth, frameHeight, pixelBuffer);
            imageProcess.convertRgba(pixelBuffer.array(), frame, frameHeight, frameWidth);
            fuTexId = renderWithFaceUnity(frame, readTexture, frameHeight, frameWidth, null);
        } else {
            if (data.length == length) {//YUV 数据
                // The YUV bytes go to the renderer unchanged, with texture 1 from the swapped
                // framebuffer.
                fuTexId = renderWithFaceUnity(data, renderToFramebuffer(inputTexture, frameWidth, frameHeight), frameHeight, frameWidth, null);
            } else {
                // For the two fixed lengths the FaceUnity pass is skipped and the input texture
                // goes straight to rotation.
                fuTexId = inputTexture;
            }
        }

        // Writes into framebuffer 0 using flipped coordinate slot 0.
        int outputTextureId = renderToTexture(fuTexId, frameHeight, frameWidth);//旋转回正帧

        // Post-increment: checks see counts 0 to 5 as false and 6 as true, so a face is confirmed
        // on the seventh frame after arming, and only if faceTracked still holds.
        if (detectPending && detectFrameCount++ > 5) {
            detectFrameCount = 0;
            detectPending = false;
            if (faceTracked) {
                faceDetected = true;
            }
        }
        // Any mode other than 1 sends the upright renderer output on with no face gating.
        if (mode != 1) {
            //不带人脸识别
            if (isDoFrame) {
                onDoFrame();
            }
            outputTexture = outputTextureId;
        } else {
            //带人脸识别
            float[] faceInfo = renderer.a(0);
            // An empty result or a zero first element clears faceDetected; a nonzero one leaves it
            // as is, so only the detectPending window sets it true.
            if (faceInfo.length == 0) {
                faceDetected = false;
            } else if (faceInfo[0] == 0) {
                faceDetected = false;
            }
            if (!faceDetected) {
                //未检测到人脸，直接渲染不带美颜的buff
                outputTextureId = renderIntoBuffer(inputTexture, frameWidth, frameHeight, 2, outputBytes);
            }
            //是否渲染到buffer，人脸识别回调
            if (renderToBuffer) {
                // Runs on a ThreadUtils worker, so it gets copies of this frame's arrays and face
                // state: the next frame writes into frameBytes and outputBytes meanwhile.
                int finalOutputTextureId = outputTextureId;
                boolean detected = faceDetected;
                byte[] frame = frameBytes == null ? null : frameBytes.clone();
                byte[] output = outputBytes == null ? null : outputBytes.clone();
                ThreadUtils.submit(() -> {
                    //回调
                    if (statusListener != null) {
                        // Without a face, output holds the mosaic readback; with a face,
                        // rotateFrame overwrites it from the renderer's frame copy.
                        if (detected) {
                            //按方向旋转帧数据
                            imageProcess.rotateFrame(frame, frameHeight, frameWidth, orientation == 1 ? 90 : 270, output);
                            //回调上层预览
                            statusListener.onDrawFrame(output, finalOutputTextureId, frameWidth, frameHeight, 0);
                        } else {
                            //回调上层预览
                            statusListener.onDrawFrame(output, finalOutputTextureId, frameWidth, frameHeight, 0);
                        }

                    }
                });
            }

            if (isDoFrame) {
                onDoFrame();
            }

            if (!faceDetected) {
                // A second mosaic into framebuffer 3, without readback, becomes the delivered
                // texture.
                outputTexture = renderPass(inputTexture, frameWidth, frameHeight, 3);
            } else {
                outputTexture = outputTextureId;
            }
        }
        // Timestamp and size are set before deliverFrame; smile and face-rect queries run after
        // delivery.
        timestamp = frameTime;

        setWidth(frameWidth);
        setHeight(frameHeight);
        deliverFrame();
        updateSmile();
        updateFaceRect();
    }

    @Override
    public void onFpsChange(double fps, double renderTime) {
        if (statusListener != null) {
            statusListener.onFpsChange(fps, renderTime);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                if (Math.abs(x) > Math.abs(y)) {
                    // Axes beyond 3 in magnitude count; the larger one wins and ties go to y. For
                    // x = 9.8, y = 0.5 the angle passed is 0; for x = -9.8 it is 180.
                    renderer.e((x > 0) ? 0 : 180);
                } else {
                    renderer.e((y > 0) ? 90 : 270);
                }
            }
        }
    }

    @Override
    public void onTrackingStatusChanged(int status) {
        if (statusListener != null) {
            // The raw status is forwarded before the local state changes.
            statusListener.onDetectFace(status);
        }
        // Only status 1 counts as tracked; anything else clears detection, while a tracked status
        // arms detectPending without resetting the counter.
        faceTracked = status == 1;
        if (!faceTracked) {
            faceDetected = false;
            detectPending = false;
            detectFrameCount = 0;
        } else {
            detectPending = true;
        }
    }

    //人脸检测框数据
    public void updateFaceRect() {
        if (renderer == null) {
            return;
        }
        // A zero return skips the callback and leaves the previous values in faceRectValues.
        if (faceunity.fuGetFaceInfo(0, "face_rect", faceRectValues) == 0) {
            return;
        }
        if (statusListener != null) {
            // Pairs are passed swapped: index 1 before 0, then 3 before 2, truncated to int.
            statusListener.onFaceRect((int) faceRectValues[1], (int) faceRectValues[0], (int) faceRectValues[3], (int) faceRectValues[2]);
        }
    }

    //笑脸检测
    public void updateSmile() {
        if (renderer == null) {
            return;
        }
        if (faceunity.fuGetFaceInfo(0, "expression", expressionValues) == 0) {
            return;
        }
        float smile1 = expressionValues[27];
        float smile2 = expressionValues[28];
        // Equivalent to both values above 0.8; 0.85 and 0.9 pass, 0.85 and 0.7 do not.
        boolean smileTest = 10 * smile1 > 8 && 10 * smile2 > 8;
        if (smileTest) {
            if (!smileActive) {
                smileActive = true;
                if (statusListener != null) {
                    // Receives the count before incrementing, so the first smile reports 0.
                    statusListener.onFaceSmile(smileCount);
                }
                smileCount++;
            }
        } else {
            smileActive = false;
        }
    }

    public FURenderer getRenderer() {
        return renderer;
    }

    /**
     * 程序中加载顶点着色器和片段着色器
     */
    private void loadProgram(String fragmentShaderCode, ArrayMap<String, Integer> program) {
        // Compiles only when the slot still holds id 0, so repeated initialize calls do not
        // rebuild a program.
        if (program.get(PROGRAM_KEY) == 0) {
            // Shared vertex shader that passes position and texture coordinates through unchanged.
            int programId = GlUtils.createProgram("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n\nvarying vec2 textureCoordinate;\n\nvoid main()\n{\n\ttextureCoordinate = inputTextureCoordinate.xy;\n\tgl_Position = position;\n}", fragmentShaderCode);
            program.put(PROGRAM_KEY, programId);
            program.put(POSITION_KEY, GLES20.glGetAttribLocation(programId, POSITION_KEY));
            program.put(INPUT_IMAGE_TEXTURE_KEY, GLES20.glGetUniformLocation(programId, INPUT_IMAGE_TEXTURE_KEY));
            program.put(INPUT_TEXTURE_COORDINATE_KEY, GLES20.glGetAttribLocation(programId, INPUT_TEXTURE_COORDINATE_KEY));
        }
    }

    private void prepareFramebuffers(int frameWidth, int frameHeight) {
        releaseFramebuffers();
        // releaseFramebuffers has just nulled framebuffers, so this branch always runs and
        // regenerates all four.
        if (framebuffers == null) {
            framebuffers = new int[framebufferCount];
            textures = new int[framebufferCount];

            GLES20.glGenFramebuffers(framebufferCount, framebuffers, 0);
            GLES20.glGenTextures(framebufferCount, textures, 0);

            // 索引 1 的离屏纹理宽高互换
            for (int i = 0; i < framebufferCount; i++) {
                // For a 1280x720 frame, texture 1 is 720x1280 and textures 0, 2 and 3 are
                // 1280x720.
                GlUtils.setupFramebufferTexture(textures[i], framebuffers[i], i == 1 ? frameHeight : frameWidth, i == 1 ? frameWidth : frameHeight);
            }
        }

    }

    private int renderIntoBuffer(int inputTexture, int frameWidth, int frameHeight, int mode, byte[] byteArray) {
        // Reallocates only when the pixel count changes; the wrap below is redone each call.
        if (pixelInts == null || pixelInts.length != frameWidth * frameHeight) {
            pixelInts = new int[frameWidth * frameHeight];
        }

        pixelIntBuffer = IntBuffer.wrap(pixelInts);
        // A non-null byteArray makes renderWithProgram read back into pixelInts, which needs the
        // buffer prepared here.
        return renderMosaic(inputTexture, frameWidth, frameHeight, mode, byteArray);
    }

    /**
     * 上层的旋转方向
     */
    public void setOrientation(int orientation, int rotationDegrees) {
        // newTextureReady compares this against lastOrientation on the next frame.
        this.orientation = orientation;

        if (renderer != null) {
            // Before the first frame there is no renderer, so the value is only stored.
            renderer.a(orientation, rotationDegrees);
        }
    }

    @Override
    public void release() {
        // Cleared first so render paths reaching the initialized check return -1 while teardown
        // proceeds.
        initialized = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (flippedTexCoordBuffers != null) {
            for (FloatBuffer flippedTexCoordBuffer : flippedTexCoordBuffers) {
                flippedTexCoordBuffer.clear();
            }
            flippedTexCoordBuffers = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }

        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }

        if (pixelBuffer != null) {
            pixelBuffer.clear();
        }

        if (pixelIntBuffer != null) {
            pixelIntBuffer.clear();
        }
        frameBytes = null;
        if (renderer != null) {
            // The renderer is shut down before its reference is dropped and before the
            // framebuffers it drew into are deleted.
            renderer.j();
        }
        renderer = null;
        releaseFramebuffers();
        for (int i = 0; i < programs.size(); i++) {
            // Deletes each stored program id; the list is then emptied.
            GLES20.glDeleteProgram(programs.get(i).get(PROGRAM_KEY));
        }
        programs.clear();
        super.release();
    }

    private int renderAndReadPixels(
            int inputTexture, int frameWidth, int frameHeight, ByteBuffer rgbaPixels) {
        // Returns -1 with no framebuffers, and again after glUseProgram if not initialized,
        // without drawing.
        if (framebuffers == null) {
            return -1;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1]);
        // Framebuffer 1 is height by width, so viewport and readback use the swapped size.
        GLES20.glViewport(0, 0, frameHeight, frameWidth);

        GLES20.glUseProgram(programs.get(0).get(PROGRAM_KEY));
        if (!initialized) {
            return -1;
        }

        vertexBuffer.position(0);
        int glPositionLocation = programs.get(0).get(POSITION_KEY);
        int glTextureCoordinateLocation = programs.get(0).get(INPUT_TEXTURE_COORDINATE_KEY);
        GLES20.glVertexAttribPointer(glPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(glPositionLocation);

        // Uses texCoordBuffer rather than flipped slot 1, unlike renderToFramebuffer into the same
        // framebuffer.
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(glTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(glTextureCoordinateLocation);

        if (inputTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            GLES20.glUniform1i(programs.get(0).get(INPUT_IMAGE_TEXTURE_KEY), 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (rgbaPixels != null) {
            // Reads height*width RGBA pixels, the width*height*4 bytes pixelBuffer was sized for.
            GLES20.glReadPixels(0, 0, frameHeight, frameWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaPixels);
        }

        GLES20.glDisableVertexAttribArray(glPositionLocation);
        GLES20.glDisableVertexAttribArray(glTextureCoordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The caller passes textures[1] on to the renderer as its input texture.
        return textures[1];
    }

    private int renderPass(int inputTexture, int frameWidth, int frameHeight, int mode) {
        // Mosaic into framebuffer 3 with no readback.
        return renderMosaic(inputTexture, frameWidth, frameHeight, mode, null);
    }

    /**
     * 像素渲染
     */
    private int renderMosaic(int inputTexture, int frameWidth, int frameHeight, int mode, byte[] byteArray) {
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        ArrayMap<String, Integer> program = programs.get(1);

        GLES20.glUseProgram(program.get(PROGRAM_KEY));
        // Uniform locations are looked up on each call; -1 means the uniform is absent and the set
        // is skipped.
        int texSizeLocation = GLES20.glGetUniformLocation(program.get(PROGRAM_KEY), "texSize");
        if (texSizeLocation != -1) {
            GLES20.glUniform2f(texSizeLocation, frameWidth, frameHeight);
        }
        int mosaicSizeLocation = GLES20.glGetUniformLocation(program.get(PROGRAM_KEY), "mosaicSize");
        if (mosaicSizeLocation != -1) {
            // Blocks are 42 pixels: x = 100 floors to 84, so pixels 84 through 125 sample the same
            // texel.
            GLES20.glUniform1f(mosaicSizeLocation, 42.0f);
        }

        // Program index 1 is the mosaic shader; mode picks framebuffer and coordinate slot, 2 or 3
        // here.
        return renderWithProgram(inputTexture, frameWidth, frameHeight, mode, 1, byteArray);
    }

    /**
     * 指定buffer渲染
     */
    private int renderWithProgram(
            int inputTexture, int frameWidth, int frameHeight, int mode, int programIndex, byte[] rgbaFrame) {
        if (framebuffers == null) {
            return -1;
        }

        // mode selects both the framebuffer and the coordinate slot, so it must be 0 to 3.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[mode]);

        GLES20.glUseProgram(programs.get(programIndex).get(PROGRAM_KEY));
        if (!initialized) {
            return -1;
        }

        vertexBuffer.position(0);
        int glPositionLocation = programs.get(programIndex).get(POSITION_KEY);
        int glTextureCoordinateLocation = programs.get(programIndex).get(INPUT_TEXTURE_COORDINATE_KEY);
        GLES20.glVertexAttribPointer(glPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(glPositionLocation);

        flippedTexCoordBuffers[mode].position(0);
        GLES20.glVertexAttribPointer(glTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, flippedTexCoordBuffers[mode]);
        GLES20.glEnableVertexAttribArray(glTextureCoordinateLocation);

        if (inputTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            GLES20.glUniform1i(programs.get(programIndex).get(INPUT_IMAGE_TEXTURE_KEY), 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (rgbaFrame != null) {
            // Reads width*height ints into pixelIntBuffer; only renderIntoBuffer passes a non-null
            // rgbaFrame, and it prepares that buffer first.
            GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelIntBuffer);
            imageProcess.convertIntPixels(pixelInts, rgbaFrame, frameWidth, frameHeight);
        }

        GLES20.glDisableVertexAttribArray(glPositionLocation);
        GLES20.glDisableVertexAttribArray(glTextureCoordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Texture of the selected framebuffer; callers chain it into the next pass.
        return textures[mode];
    }

    /**
     * FaceUnity 美颜渲染
     *
     * @param frameArray  帧数据
     * @param texture     输入纹理
     * @param frameWidth  帧宽
     * @param frameHeight 帧高
     * @param faceInfo    未使用
     * @return 美颜后的纹理
     */
    private int renderWithFaceUnity(
            byte[] frameArray, int texture, int frameWidth, int frameHeight, float[] faceInfo) {
        // Both arrays are reallocated together when the input length changes, so outputBytes
        // always matches frameBytes in size.
        if (frameBytes == null || frameBytes.length != frameArray.length) {
            frameBytes = new byte[frameArray.length];
            outputBytes = new byte[frameArray.length];
        }
        // With renderToBuffer set, frameBytes and the dimensions are passed as extra arguments;
        // otherwise the texture-only overload is used.
        if (renderToBuffer) {
            return renderer.a(frameArray, texture, frameWidth, frameHeight, frameBytes, frameWidth, frameHeight);
        } else {
            return renderer.a(frameArray, texture, frameWidth, frameHeight);
        }
    }

    public void setRenderToBuffer(boolean renderToBuffer) {
        // Read on the next frame, both here and in the callback check of newTextureReady.
        this.renderToBuffer = renderToBuffer;
    }
}
