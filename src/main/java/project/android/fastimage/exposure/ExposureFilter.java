/*
 * Applies a luminance-based exposure curve in its fragment shader and draws each incoming frame
 * through it.
 */
package project.android.fastimage.exposure;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.FrameData;

public class ExposureFilter extends FastImageRenderFilter {

    @Override
    protected String getFragmentShader()
    {
        // Luminance L = 0.3R + 0.59G + 0.11B; with ex 1.1, b = 3.4 and a = −2.4, every channel,
        // alpha included, is scaled by L(aL + b). L = 0.5 gives 1.1 and L = 1 gives 1.0, but the
        // scale exceeds 1 only for L between about 0.42 and 1, so darker pixels dim toward 0.
        String fragShader = "" +
                "precision mediump float;\n" +
                "uniform sampler2D u_Texture0;\n" +
                "varying vec2 v_TexCoord;\n" +
                "vec4 xposure(vec4 _color, float gray, float ex)  \n" +
                "{\t\t\t\t\t\t\t  \n" +
                "\tfloat b = (4.0*ex - 1.0);     \n" +
                "\tfloat a = 1.0 - b;          \n" +
                "\tfloat f = gray*(a*gray + b); \n" +
                "\treturn f*_color;\t\t  \n" +
                "}\t\t\t\t\t\t\t  \n" +
                "void main()\t\t\t\t  \n" +
                "{\t\t\t\t\t\t\t  \n" +
                "\tvec4 _dsColor = texture2D(u_Texture0,v_TexCoord); \n" +
                "\tfloat _lum = 0.3*_dsColor.x + 0.59*_dsColor.y + 0.11*_dsColor.z;    \n" +
                "\tvec4 _fColor = texture2D(u_Texture0,v_TexCoord);  \n" +
                "\tgl_FragColor = xposure(_fColor, _lum, 1.1);         \n" +
                "}                                                    \n";

        return fragShader;
    }

    @Override
    public void newTextureReady(byte[] pixel, int texture, FrameData frameData,boolean isNew, long timestamp)
    {
        // Stores the frame bytes and size and draws at once; the texture argument is stored as
        // pixelFormat.
        pixels = pixel;
        setWidth(frameData.getWidth());
        setHeight(frameData.getHeight());
        // Shader state is rebuilt only for a new frame.
        if (isNew)
            reInitialize();
        this.pixelFormat = texture;
        this.timestamp = timestamp;
        setRenderSize(renderWidth, renderHeight);
        drawFrame();
    }
}
