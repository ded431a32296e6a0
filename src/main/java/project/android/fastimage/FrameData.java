package project.android.fastimage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import project.android.fastimage.output.interfaces.GLTextureInputRenderer;

/**
 * A renderer that produces frames: it registers itself with the targets it is given and hands each
 * of them every frame it renders.
 */
public class FrameData extends GLBaseRenderer {
    /** The texture handed to the targets. */
    protected int outputTexture;
    /** Time of the current frame in microseconds. */
    protected long timestamp;
    /** Pixel bytes handed on with the frame (the camera's NV21 frame), or null. */
    protected byte[] pixels;
    protected boolean outputEnabled = true;
    /** True until a frame is handed on after the last reset. */
    protected boolean firstFrame = true;
    private boolean newFrame;
    private final Map<GLTextureInputRenderer, Integer> targets = new ConcurrentHashMap<>();

    public void addTarget(GLTextureInputRenderer target) {
        if (targets.containsKey(target)) {
            return;
        }
        int index = target.nextAvailableTextureIndices();
        target.registerTextureIndices(index, this);
        targets.put(target, index);
    }

    public void removeTarget(GLTextureInputRenderer target) {
        Integer index = targets.remove(target);
        if (index != null) {
            target.unregisterTextureIndices(index);
        }
    }

    public void removeAllTargets() {
        for (GLTextureInputRenderer target : targets.keySet()) {
            removeTarget(target);
        }
    }

    /** Forgets the frames handed on so far: the next one counts as the first. */
    public void reset() {
        firstFrame = true;
    }

    /** Marks the frame about to be handed on as a new one. */
    protected void onDoFrame() {
        newFrame = true;
    }

    /** Hands the output texture to every target. */
    protected void deliverFrame() {
        boolean isNew = newFrame;
        newFrame = false;
        firstFrame = false;
        if (!outputEnabled) {
            return;
        }
        for (GLTextureInputRenderer target : targets.keySet()) {
            target.newTextureReady(pixels, outputTexture, this, isNew, timestamp);
        }
    }

    /** Frees the renderer's resources; runs on the GL thread. Subclasses add their own. */
    public void release() {
        super.destroy();
    }

    @Override
    public void destroy() {
        release();
    }
}
