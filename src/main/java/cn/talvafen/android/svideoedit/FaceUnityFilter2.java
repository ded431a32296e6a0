/*
 * Runs each frame through a FURenderer built from a RenderConfig, then draws the texture it
 * returns with this filter's own shader and alpha blending. Callers fill the config from getConfig
 * and call setup, which records the orientation that createRenderer reads. They then call init on
 * the GL thread, applyFrame once per frame, and destroy at the end. The first applyFrame after
 * init makes ten extra renderer.b calls before the call whose result is drawn.
 */
package cn.talvafen.android.svideoedit;

import static android.opengl.GLES20.*;

import com.faceunity.FURenderer;

public class FaceUnityFilter2 extends GlFilter implements FURenderer.OnFUDebugListener, FURenderer.OnTrackingStatusChangedListener {
    private RenderConfig config;
    private FURenderer renderer;
    /**
     * createRenderer uses this default of 270 when setup has not replaced it.
     */
    private int orientation = 270;
    /**
     * Nothing sets this back to true, so a later init on the same instance gets no second warmup.
     */
    private boolean needsWarmup = true;

    public FaceUnityFilter2(){
        // -1 means the shader program has not been built yet. init() builds it once.
        this.program = -1;
    }

    /**
     * Reads orientation, so setup must run before init.
     */
    private FURenderer createRenderer(){
        return new FURenderer.r0(config.getContext())
                .f(4)
                .e(1)
                .a((com.faceunity.entity.b_2) null)
                .b(orientation)
                .b(true)
                .a((FURenderer.OnFUDebugListener) this)
                .a((FURenderer.OnTrackingStatusChangedListener) this)
                .a();
    }

    @Override
    public void setup(int width, int height, int degrees) {
        orientation = degrees;
        // The base class receives 0 instead of the given degrees, so the degrees reach only the
        // renderer.
        super.setup(width, height, 0);
    }

    @Override
    public void init() {
        if (program == -1 ) {
            program = super.createProgram(vertexShaderSource, fragmentShaderSource);
            glUseProgram(program);
            // The sampler reads texture unit 0, which is the unit active when applyFrame binds its
            // texture, because no code here changes the active unit.
            glUniform1i(glGetUniformLocation(program, "u_Texture"), 0);
            glUseProgram(0);
        }
        FURenderer.a(config.getContext());
        renderer = createRenderer();
        renderer.n = true;
        renderer.i();
        String effectPath = config.getEffectPath();
        int effectType = config.getEffectType();
        // Only the path and the type come from the config; the other arguments are fixed.
        com.faceunity.entity.b_2 effect = new com.faceunity.entity.b_2("",-1,effectPath, 4,effectType,0);
        renderer.onEffectSelected(effect);
        String filter = config.getFilterName();
        int level = config.getFilterLevel();
        renderer.onFilterNameSelected(filter);
        // The config holds an integer percent, so 80 becomes 0.8.
        renderer.onFilterLevelSelected(level/100.0f);
    }

    RenderConfig getConfig(){
        if (config == null){
            config = new RenderConfig();
        }
        return config;
    }

    @Override
    public int applyFrame(int texture, int width, int height, long timestampUs) {
        // Before init there is no renderer, so the input texture is returned unchanged and nothing
        // is drawn.
        if (renderer != null) {
            if (needsWarmup){
                for(int i=0;i<10;i++) {
                    //warmup
                    renderer.b(texture, width, height);
                }
                needsWarmup = false;
            }
            // The returned id is drawn below and is also what this method returns to its caller.
            texture =  renderer.b(texture, width, height);
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA,GL_ONE_MINUS_SRC_ALPHA);
            glUseProgram(program);
            glViewport(0, 0, width, height);
            glBindTexture(GL_TEXTURE_2D,texture);
            super.enableAttribArrays();
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            super.disableAttribArrays();
            glBindTexture(GL_TEXTURE_2D, 0);
            glUseProgram(0);
            glDisable(GL_BLEND);
        }
        return texture;
    }


    @Override
    public void onFpsChange(double fps, double renderTime) {

    }

    @Override
    public void destroy() {
        if (renderer != null) {
            renderer.j();
        }
        super.releaseProgram();
    }

    @Override
    public void onTrackingStatusChanged(int status) {

    }
}
