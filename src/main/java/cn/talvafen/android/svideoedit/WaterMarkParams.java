/*
 * Holds the watermark settings that WaterMarkExFilter.setup() reads and copies into the filter. A
 * zero frameCount selects a single image or GIF, and a positive frameCount selects a numbered
 * sequence of frame files.
 */
package cn.talvafen.android.svideoedit;

import android.content.res.AssetManager;

public class WaterMarkParams {
    public AssetManager assetManager;
    public String sourcePath;
    public boolean isGif;
    public String fileName;
    public String fileSuffix;
    /**
     * Passed straight to the filter. Width or height -1 means it is taken from the bitmap.
     */
    public Region region;
    public float rotation;
    /**
     * Target size used for scaling. -1 keeps the bitmap size for that side.
     */
    public int width, height;
    public int frameCount;
    /**
     * Milliseconds between sequence frames, used as the filter's frame delay.
     */
    public int frameInterval;
    public boolean loop;

    public WaterMarkParams() {
    }

    public void setSource(String path, boolean isGif) {
        sourcePath = path;
        this.isGif = isGif;
        // Resetting frameCount to 0 makes the filter load this single source instead of a
        // sequence.
        frameCount = 0;
    }

    public void setAssetSource(AssetManager assetManager, String path, boolean isGif) {
        this.assetManager = assetManager;
        setSource(path, isGif);
    }

    public void setFrameSequence(String folder, String fileName, String fileSuffix, int count) {
        // The folder is stored as sourcePath, which the filter uses as the frame directory.
        sourcePath = folder;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        frameCount = count;
    }

    public void setAssetFrameSequence(AssetManager assetManager, String folder, String fileName, String fileSuffix, int count) {
        this.assetManager = assetManager;
        setFrameSequence(folder, fileName, fileSuffix, count);
    }

    public void setFrameInterval(int interval) {
        frameInterval = interval;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setRegion(Region r) {
        region = r;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
