/*
 * Builds a picture that is symmetric around the vertical centre line by sampling only the left
 * half.
 */
package project.android.fastimage.effect.distortion;

import project.android.fastimage.FastImageRenderFilter;

/**
 * Mirrors the left half of the picture onto the right half.
 */
public class MirrorFilter extends FastImageRenderFilter {

    @Override
    protected String getFragmentShader() {
        // The x coordinate folds around 0.5: 0.25 and 0.75 both sample 0.25, so the right half
        // shows the left half reversed.
        return "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   vec2 uv = vec2(0.5 - abs(v_TexCoord.x - 0.5), v_TexCoord.y);\n" +
                "   gl_FragColor = texture2D(u_Texture0, uv);\n" +
                "}\n";
    }
}
