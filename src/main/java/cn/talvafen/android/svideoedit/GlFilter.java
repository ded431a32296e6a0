package cn.talvafen.android.svideoedit;

import android.opengl.GLES20;

import project.android.fastimage.filter.faceunity.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the per-frame GL filters: a textured quad drawn with the program built from the shader
 * sources. Subclasses build the program in init(), draw in applyFrame and tear down in destroy().
 */
public abstract class GlFilter {
    protected int program = -1;
    protected String vertexShaderSource = "attribute vec2 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(a_Position, 0.0, 1.0);\n"
            + "    v_TexCoord = a_TexCoord;\n"
            + "}\n";
    protected String fragmentShaderSource = "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
            + "}\n";
    /** Four xy vertices in strip order: bottom-left, bottom-right, top-left, top-right. */
    protected FloatBuffer vertexBuffer = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /** Bitmap rows run top-down, so the bottom vertices take t = 1. */
    protected FloatBuffer texCoordBuffer = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f);
    protected int width;
    protected int height;

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void setup(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
    }

    /** Builds the GL side of the filter; runs on the GL thread. */
    public abstract void init();

    /** Frees the GL side of the filter; runs on the GL thread. */
    public abstract void destroy();

    public abstract int applyFrame(int texture, int width, int height, long timestampUs);

    /** Returns the linked program, or 0 when the link fails. */
    protected int createProgram(String vertexSource, String fragmentSource) {
        return GlUtils.createProgram(vertexSource, fragmentSource);
    }

    protected void enableAttribArrays() {
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
    }

    protected void disableAttribArrays() {
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "a_Position"));
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "a_TexCoord"));
    }

    protected void releaseProgram() {
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
    }
}
