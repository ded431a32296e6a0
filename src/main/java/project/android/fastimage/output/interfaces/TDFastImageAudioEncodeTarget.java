package project.android.fastimage.output.interfaces;

import java.nio.ByteBuffer;

/**
 * The consumer of captured PCM audio; times are in microseconds.
 */
public interface TDFastImageAudioEncodeTarget {

    void audioCaptureError(int error);

    void setHasAudioTrack(boolean hasAudioTrack);

    void encodeAudioFrame(byte[] data, int offset, int length, long timestampUs);

    void encodeAudioFrame(ByteBuffer data, int length, long timestampUs);
}
