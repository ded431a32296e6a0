package project.android.fastimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import project.android.fastimage.filter.faceunity.GlUtils;
import project.android.fastimage.gl.EglContextManager;

/**
 * Draws a texture as a quad onto the current surface, turned by quarter turns and mirrored. The
 * base of the view outputs, sources and filters. Tasks given to runOnDraw run on the shared GL
 * thread, before the next pass.
 */
public class GLBaseRenderer {
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** Texture coordinates per clockwise quarter turn, in the quad's order BL, BR, TL, TR. */
    private static final float[][] TURNS = {
            {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f}, {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f},
            {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f}, {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f}};

    /** The texture drawn; 0 or -1 for none. */
    protected int textureId;
    /** Clockwise quarter turns 0..3, and a horizontal flip, of the drawn picture. */
    protected int rotation;
    protected boolean mirror;
    protected int width, height;
    protected int program, positionLocation, texCoordLocation, textureLocation;
    /** The quad drawn, in clip space. */
    protected FloatBuffer positionBuffer = floats(QUAD);
    /** Per rotation: the unscaled quad and the texture coordinates. */
    protected FloatBuffer[] positionBuffers = {floats(QUAD), floats(QUAD), floats(QUAD), floats(QUAD)};
    protected FloatBuffer[] texCoordBuffers = {floats(TURNS[0]), floats(TURNS[1]), floats(TURNS[2]), floats(TURNS[3])};
    /** Part of the texture drawn, {x, y, x1, y1} as fractions with y from the top. */
    protected float[] cropRegion = {0f, 0f, 1f, 1f};

    private final FloatBuffer texCoordBuffer = floats(TURNS[0]);
    private final float[] coords = new float[8];
    private final Queue<Runnable> drawTasks = new ConcurrentLinkedQueue<>();
    private final float[] background = new float[4];
    private volatile boolean initialized;

    protected static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** One pass: the queued tasks, then set-up if needed, then the draw. */
    public void drawFrame() {
        runPendingTasks();
        prepare();
        onDrawFrame();
    }

    protected void onDrawFrame() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        renderPass();
    }

    void renderPass() {
        updateViewport();
        onDraw();
        if (textureId > 0) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        endDraw();
        onPostDraw();
    }

    /** Builds the program the first time, and again after reInitialize. */
    protected void prepare() {
        if (initialized) {
            return;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = GlUtils.createProgram(getVertexShader(), getFragmentShader());
        initUniformLocations();
        createSurfaceTexture();
        initialized = true;
    }

    protected void initUniformLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture0");
    }

    /** Creates what the renderer draws from; a source overrides it. */
    protected void createSurfaceTexture() {
    }

    protected String getVertexShader() {
        return "attribute vec4 a_Position;\n" +
                "attribute vec2 a_TexCoord;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   v_TexCoord = a_TexCoord;\n" +
                "   gl_Position = a_Position;\n" +
                "}\n";
    }

    protected String getFragmentShader() {
        return "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(u_Texture0, v_TexCoord);\n" +
                "}\n";
    }

    /** Sets the viewport and the texture coordinates for the rotation, mirror and crop. */
    protected void updateViewport() {
        GLES20.glViewport(0, 0, width, height);
        FloatBuffer turn = texCoordBuffers[rotation];
        for (int i = 0; i < 8; i++) {
            // Mirroring swaps the left and right corners: BL with BR, TL with TR.
            float c = turn.get(mirror ? i ^ 2 : i);
            coords[i] = i % 2 == 0 ? cropRegion[0] + c * (cropRegion[2] - cropRegion[0])
                    : 1f - cropRegion[3] + c * (cropRegion[3] - cropRegion[1]);
        }
        texCoordBuffer.put(coords).position(0);
    }

    protected void onDraw() {
        GLES20.glUseProgram(program);
        GLES20.glClearColor(background[0], background[1], background[2], background[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        bindDrawData();
    }

    protected void bindDrawData() {
        bindGeometry();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
    }

    /** Hands the quad and its texture coordinates to the program's attributes. */
    protected void bindGeometry() {
        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
    }

    protected void endDraw() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /** Runs after the draw, with the target still bound; outputs read back here. */
    protected void onPostDraw() {
    }

    /** The GL objects are built again on the next pass, e.g. for a new surface. */
    public void reInitialize() {
        initialized = false;
    }

    public void runOnDraw(Runnable task) {
        drawTasks.add(task);
        EglContextManager.getOrCreateContext().queueEvent(this::runPendingTasks);
    }

    private void runPendingTasks() {
        Runnable task;
        while ((task = drawTasks.poll()) != null) {
            task.run();
        }
    }

    public float getBackgroundRed() {
        return background[0];
    }

    public float getBackgroundGreen() {
        return background[1];
    }

    public float getBackgroundBlue() {
        return background[2];
    }

    public float getBackgroundAlpha() {
        return background[3];
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        background[0] = red;
        background[1] = green;
        background[2] = blue;
        background[3] = alpha;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The quad in clip space, corners in the order BL, BR, TL, TR. */
    protected void setRenderVertices(float[] vertices) {
        positionBuffer.put(vertices).position(0);
    }

    public void setRenderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Frees the GL objects; runs on the GL thread. */
    public void destroy() {
        drawTasks.clear();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        initialized = false;
    }

    /** After a pause the GL objects may be gone, so they are built again. */
    public void resume() {
        reInitialize();
    }
}
