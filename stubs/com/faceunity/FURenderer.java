package com.faceunity;

import android.content.Context;
import android.os.SystemClock;

import com.faceunity.entity.b_2;

/**
 * Stand-in for the FaceUnity beauty renderer (a closed native SDK). It keeps the settings it is
 * given, hands textures and frames back unchanged, never finds a face and reports its frame rate.
 * The last chosen filter and levels are kept in the static fields, which a new renderer reads.
 */
public class FURenderer implements OnFUControlListener {
    /** Filter name and filter level. */
    public static String g1 = "origin";
    public static float u0 = 1.0f;
    /** Red, blur, colour, eye enlarge, cheek thinning, chin and eye bright levels. */
    public static float z0, w0, y0, I0, E0, J0, A0;

    public boolean n;

    private final OnFUDebugListener debugListener;
    private final OnTrackingStatusChangedListener trackingListener;
    private b_2 effect;
    private String itemName;
    private int cartoonFilter;
    private int rotation;
    private int cameraFacing;
    private int cameraOrientation;
    private float cheekV, cheekNarrow, cheekSmall, forehead, nose;
    private boolean created;
    private long fpsStartMs;
    private int fpsFrames;

    private FURenderer(r0 options) {
        effect = options.effect;
        rotation = options.orientation;
        debugListener = options.debugListener;
        trackingListener = options.trackingListener;
    }

    /** Sets the SDK up for the application; the stand-in has nothing to load. */
    public static void a(Context context) {
    }

    /** Creates the renderer's GL-side items; runs on the GL thread. */
    public void i() {
        created = true;
    }

    /** Frees the GL-side items. */
    public void j() {
        created = false;
    }

    /** Processes a texture; returns the output texture. */
    public int b(int texture, int width, int height) {
        frameDone();
        return texture;
    }

    /** Processes a camera frame with its texture; returns the output texture. */
    public int a(byte[] image, int texture, int width, int height) {
        frameDone();
        return texture;
    }

    /** As {@link #a(byte[], int, int, int)}, also writing the processed frame into out. */
    public int a(byte[] image, int texture, int width, int height, byte[] out, int outWidth, int outHeight) {
        System.arraycopy(image, 0, out, 0, Math.min(image.length, out.length));
        frameDone();
        return texture;
    }

    /** Data of the given tracked face; empty while no face is tracked, which is always. */
    public float[] a(int face) {
        return new float[0];
    }

    /** Camera facing and its orientation in degrees. */
    public void a(int facing, int orientationDegrees) {
        cameraFacing = facing;
        cameraOrientation = orientationDegrees;
    }

    /** Device rotation in degrees (0, 90, 180, 270). */
    public void e(int rotationDegrees) {
        rotation = rotationDegrees;
    }

    /** Selects the named item inside the current effect. */
    public void a(String itemName) {
        this.itemName = itemName;
    }

    /** The current effect item. */
    public b_2 d() {
        return effect;
    }

    public void onEffectSelected(b_2 effect) {
        this.effect = effect;
    }

    public void onCartoonFilterSelected(int filter) {
        cartoonFilter = filter;
    }

    @Override
    public void onFilterNameSelected(String name) {
        g1 = name;
    }

    @Override
    public void onFilterLevelSelected(float level) {
        u0 = level;
    }

    @Override
    public void onRedLevelSelected(float level) {
        z0 = level;
    }

    @Override
    public void onBlurLevelSelected(float level) {
        w0 = level;
    }

    @Override
    public void onColorLevelSelected(float level) {
        y0 = level;
    }

    @Override
    public void onEyeEnlargeSelected(float level) {
        I0 = level;
    }

    @Override
    public void onCheekThinningSelected(float level) {
        E0 = level;
    }

    @Override
    public void onIntensityChinSelected(float level) {
        J0 = level;
    }

    @Override
    public void onEyeBrightSelected(float level) {
        A0 = level;
    }

    @Override
    public void onCheekVSelected(float level) {
        cheekV = level;
    }

    @Override
    public void onCheekNarrowSelected(float level) {
        cheekNarrow = level;
    }

    @Override
    public void onCheekSmallSelected(float level) {
        cheekSmall = level;
    }

    @Override
    public void onIntensityForeheadSelected(float level) {
        forehead = level;
    }

    @Override
    public void onIntensityNoseSelected(float level) {
        nose = level;
    }

    /** Counts a processed frame and reports the rate about once a second. */
    private void frameDone() {
        long now = SystemClock.elapsedRealtime();
        if (fpsFrames++ == 0) {
            fpsStartMs = now;
        } else if (now - fpsStartMs >= 1000) {
            if (debugListener != null) {
                double elapsedMs = now - fpsStartMs;
                debugListener.onFpsChange((fpsFrames - 1) * 1000.0 / elapsedMs, elapsedMs / (fpsFrames - 1));
            }
            fpsFrames = 1;
            fpsStartMs = now;
        }
    }

    public interface OnFUDebugListener {
        void onFpsChange(double fps, double renderTime);
    }

    public interface OnTrackingStatusChangedListener {
        void onTrackingStatusChanged(int status);
    }

    /** Builder of a renderer. */
    public static class r0 {
        private b_2 effect;
        private int orientation = 270;
        private OnFUDebugListener debugListener;
        private OnTrackingStatusChangedListener trackingListener;

        public r0(Context context) {
        }

        /** Input image orientation in degrees. */
        public r0 b(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /** The effect loaded at creation (none for null). */
        public r0 a(b_2 effect) {
            this.effect = effect;
            return this;
        }

        public r0 a(OnFUDebugListener listener) {
            debugListener = listener;
            return this;
        }

        public r0 a(OnTrackingStatusChangedListener listener) {
            trackingListener = listener;
            return this;
        }

        /** Options of the SDK's face tracking and input handling, which the stand-in has no use for. */
        public r0 e(int value) {
            return this;
        }

        public r0 f(int value) {
            return this;
        }

        public r0 g(int value) {
            return this;
        }

        public r0 b(boolean value) {
            return this;
        }

        public r0 c(boolean value) {
            return this;
        }

        public r0 f(boolean value) {
            return this;
        }

        public FURenderer a() {
            return new FURenderer(this);
        }
    }
}
