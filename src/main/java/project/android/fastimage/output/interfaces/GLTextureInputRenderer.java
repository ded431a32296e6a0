package project.android.fastimage.output.interfaces;

import project.android.fastimage.FrameData;

/**
 * A consumer of the textures a source or filter renders. A source registers itself with each
 * target it is given and then hands it every frame it renders.
 */
public interface GLTextureInputRenderer {

    /**
     * A new frame: the source's pixel bytes (the camera's NV21 frame, or null), its texture, the
     * source itself, whether the frame is new, and its time in microseconds.
     */
    void newTextureReady(byte[] pixels, int texture, FrameData source, boolean isNew, long timestampUs);

    void registerTextureIndices(int index, FrameData source);

    void unregisterTextureIndices(int index);

    int nextAvailableTextureIndices();
}
