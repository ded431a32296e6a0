package com.faceunity;

/**
 * Stand-in (FaceUnity SDK): the beauty and filter settings a renderer takes.
 */
public interface OnFUControlListener {

    void onFilterNameSelected(String name);

    void onFilterLevelSelected(float level);

    void onRedLevelSelected(float level);

    void onBlurLevelSelected(float level);

    void onColorLevelSelected(float level);

    void onEyeEnlargeSelected(float level);

    void onCheekThinningSelected(float level);

    void onIntensityChinSelected(float level);

    void onEyeBrightSelected(float level);

    void onCheekVSelected(float level);

    void onCheekNarrowSelected(float level);

    void onCheekSmallSelected(float level);

    void onIntensityForeheadSelected(float level);

    void onIntensityNoseSelected(float level);
}
