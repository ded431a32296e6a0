/*
 * Callbacks that carry stream details and decoded video and audio data; the duration and
 * presentation times are in microseconds.
 */
package cn.talvafen.anymedialib;

/** Receives what MediaSourceDecoder finds and decodes. */
public interface ISourceBuffer {
    void onVideoInfo(long durationUs, int width, int height, int fps, int bitrate);

    void onAudioInfo(int sampleRate, int channels, int bitrate);

    void onVideoBufferInfo(int width, int height);

    void onVideoBuffer(byte[] buffer, int length, long ptsUs);

    void onAudioBuffer(byte[] buffer, int length, long ptsUs);
}
