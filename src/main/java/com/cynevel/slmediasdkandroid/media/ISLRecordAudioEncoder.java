/*
 * Audio encoder contract: open with sample rate, channels and bitrate, feed timestamped PCM
 * frames, receive output through an AudioFrame array, then close.
 */
package com.cynevel.slmediasdkandroid.media;

public interface ISLRecordAudioEncoder {
    class AudioFrame {
        /**
         * This marks a frame that carries codec configuration instead of audio data.
         */
        public boolean config;
        public int pts;
        public byte[] frameData;
    }
    boolean openEncoder(int sampleRate, int channelCount, int bitRate);
    boolean encodeFrame(byte[] data, int length, long pts, ISLRecordAudioEncoder.AudioFrame[] audioFrame);
    boolean setEncodeBitrate(int bitrate);
    boolean closeEncoder();
}
