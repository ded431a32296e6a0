/*
 * Grades colour by looking up each input pixel in a table held in a second texture.
 * setLookupBitmap only records the bitmap, and prepare uploads it on the next pass. The shader
 * scales blue to 0..63, samples the tiles for the levels just below and above, and blends them by
 * the fraction. The graded colour is then mixed with the input by level.
 */
package project.android.fastimage.effect.color;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.gl.TextureUtils;

/**
 * Colour grading through a lookup table: a 512 x 512 image of 8 x 8 tiles, one per blue level,
 * each holding red across and green down. The result is mixed with the input by the level.
 */
public class LookupFilter extends FastImageRenderFilter {
    private Bitmap lookupBitmap;
    /**
     * Set by every setLookupBitmap, including one with the same bitmap, and cleared once prepare
     * has uploaded it.
     */
    private boolean lookupChanged;
    private int lookupTexture;
    private int lookupLocation, levelLocation;
    /**
     * Protected so a subclass can set it; 0 leaves the input unchanged and 1 gives the full
     * grading.
     */
    protected float level = 1f;

    public LookupFilter(Bitmap lookupBitmap) {
        setLookupBitmap(lookupBitmap);
    }

    /** The table is uploaded on the next pass. */
    public void setLookupBitmap(Bitmap lookupBitmap) {
        this.lookupBitmap = lookupBitmap;
        lookupChanged = true;
    }

    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        lookupLocation = GLES20.glGetUniformLocation(program, "u_Texture1");
        levelLocation = GLES20.glGetUniformLocation(program, "u_Level");
    }

    @Override
    protected void prepare() {
        // The GL work happens here during a pass rather than in the setter, and the old texture is
        // deleted before the new one replaces it.
        if (lookupChanged) {
            lookupChanged = false;
            deleteLookupTexture();
            lookupTexture = TextureUtils.createTexture(lookupBitmap);
        }
        super.prepare();
    }

    @Override
    protected void bindDrawData() {
        super.bindDrawData();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        GLES20.glUniform1i(lookupLocation, 1);
        GLES20.glUniform1f(levelLocation, level);
        // Unit 0 is made active again so later binds reach the input texture rather than the
        // table.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected String getFragmentShader() {
        // Example: blue 0.5 gives level 31.5, so tiles 31 (cell 7, 3) and 32 (cell 0, 4) are each
        // sampled and mixed half and half. The half-texel offset and the shrunken scale keep
        // samples at the centres of edge texels, so linear filtering never blends in a
        // neighbouring tile.
        return "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "uniform sampler2D u_Texture1;\n" +
                "uniform float u_Level;\n" +
                "varying vec2 v_TexCoord;\n" +
                "vec2 tile(float blue, vec2 rg) {\n" +
                "   vec2 cell = vec2(mod(blue, 8.0), floor(blue / 8.0));\n" +
                "   return cell * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * rg;\n" +
                "}\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(u_Texture0, v_TexCoord);\n" +
                "   float blue = color.b * 63.0;\n" +
                "   vec4 low = texture2D(u_Texture1, tile(floor(blue), color.rg));\n" +
                "   vec4 high = texture2D(u_Texture1, tile(ceil(blue), color.rg));\n" +
                "   vec4 graded = mix(low, high, fract(blue));\n" +
                "   gl_FragColor = mix(color, vec4(graded.rgb, color.a), u_Level);\n" +
                "}\n";
    }

    private void deleteLookupTexture() {
        if (lookupTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{lookupTexture}, 0);
            lookupTexture = 0;
        }
    }

    @Override
    public void release() {
        deleteLookupTexture();
        super.release();
    }
}
