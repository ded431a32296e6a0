package project.android.fastimage.output.interfaces;

/**
 * A video output that drops the frames earlier than its start time.
 */
public interface IFastImageVideoTarget {

    void startAtPresentTimeUs(long presentTimeUs);
}
