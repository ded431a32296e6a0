/*
 * Holds the settings FaceUnityFilter2 reads when it builds its renderer: the Android context, an
 * effect path and type, a filter name and level, and several beauty levels. Every field starts out
 * empty or zero and changes only through its setter. FaceUnityFilter2.init reads the context,
 * effect and filter values once, so later changes reach the renderer only through another init.
 */
package cn.talvafen.android.svideoedit;

import android.content.Context;

public class RenderConfig {
    private Context context = null;
    /**
     * Stays empty until setEffect is called; init passes it on as it is.
     */
    private String effectPath = "";
    private int effectType = 0;
    private String filterName = "";
    /**
     * An integer percent: FaceUnityFilter2 divides it by 100, so 50 becomes 0.5.
     */
    private int filterLevel = 0;
    private float smoothLevel = 0;   //美肤
    private float redLevel = 0;      //红润
    private float faceShapeLevel = 0;//美型
    private float thinLevel = 0;
    private float enlargeLevel = 0;
    private float brightLevel = 0;
    private float sharpenLevel = 0;

    /**
     * Must be set before FaceUnityFilter2.init, which passes it to FURenderer.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public float getRedLevel() {
        return redLevel;
    }


    public void setFaceShapeLevel(float faceShapeLevel) {
        this.faceShapeLevel = faceShapeLevel;
    }

    public float getFaceShapeLevel() {
        return faceShapeLevel;
    }

    public void setThinLevel(float thinLevel) {
        this.thinLevel = thinLevel;
    }

    public float getThinLevel() {
        return thinLevel;
    }

    public void setSmoothLevel(float smoothLevel) {
        this.smoothLevel = smoothLevel;
    }

    public Context getContext() {
        return context;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getEffectPath() {
        return effectPath;
    }

    public int getEffectType() {
        return effectType;
    }

    /**
     * Path and type are set together because init builds the renderer's effect from both.
     */
    public void setEffect(String effectPath, int effectType) {
        this.effectPath = effectPath;
        this.effectType = effectType;
    }

    public void setEnlargeLevel(float enlargeLevel) {
        this.enlargeLevel = enlargeLevel;
    }

    public float getEnlargeLevel() {
        return enlargeLevel;
    }

    public void setSharpenLevel(float sharpenLevel) {
        this.sharpenLevel = sharpenLevel;
    }

    public float getSharpenLevel() {
        return sharpenLevel;
    }

    public void setBrightLevel(float brightLevel) {
        this.brightLevel = brightLevel;
    }

    public float getSmoothLevel() {
        return smoothLevel;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setFilterLevel(int filterLevel) {
        this.filterLevel = filterLevel;
    }

    public void setRedLevel(float redLevel) {
        this.redLevel = redLevel;
    }

    public float getBrightLevel() {
        return brightLevel;
    }
}
