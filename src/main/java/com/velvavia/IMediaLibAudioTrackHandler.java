package com.velvavia;

/**
 * Supplies PCM from an extra audio track on request; returns the bytes written into pcm.
 */
public interface IMediaLibAudioTrackHandler {
    int fetchAudioTrackPCM(int size, byte[] pcm, int offset, long ptsUs);
}
