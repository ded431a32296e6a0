package project.android.fastimage.filter.faceunity;

import android.opengl.GLES20;

import com.orhanobut.logger.Logger;

/**
 * Quad coordinates, program building and framebuffer textures. Texture coordinates list the
 * corners in the quad's order BL, BR, TL, TR.
 */
public class GlUtils {
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TURN_90 = {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f};
    private static final float[] TURN_270 = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};
    /** The upright frame turned to the front and to the back camera's sensor orientation. */
    public static final float[] TEXTURE_COORDS_SOURCE = TURN_270;
    public static final float[] TEXTURE_COORDS_ROTATED = TURN_90;
    /**
     * Per pass: front camera to sensor and back, the two mosaic passes (unturned), back camera to
     * sensor and back.
     */
    public static final float[][] FLIPPED_TEXTURE_COORDS = {
            TURN_270, TURN_90, TEXTURE_COORDS, TEXTURE_COORDS, TURN_90, TURN_270};

    /** Compiles and links a program; 0 when that fails. */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Logger.w("program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Logger.w("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Gives the texture w x h RGBA storage and attaches it to the framebuffer. */
    public static void setupFramebufferTexture(int texture, int framebuffer, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
