package project.android.fastimage.effect.distortion;

import project.android.fastimage.FastImageRenderFilter;

/**
 * A fish-eye lens: the middle of the picture is magnified, the edges stay in place.
 */
public class FishEyeFilter extends FastImageRenderFilter {

    @Override
    protected String getFragmentShader() {
        return "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "void main() {\n" +
                "   vec2 p = v_TexCoord * 2.0 - 1.0;\n" +
                "   float r = min(length(p), 1.0);\n" +
                "   gl_FragColor = texture2D(u_Texture0, p * (0.5 + 0.5 * r * r) * 0.5 + 0.5);\n" +
                "}\n";
    }
}
