/*
 * Adapts the graph's audio encode target to a PCMOutputHandler by forwarding raw byte-array frames
 * and capture errors.
 */
package com.cynevel.slmediasdkandroid.media;

import java.nio.ByteBuffer;

import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

public class SLRecordAudioPCMTransfer implements TDFastImageAudioEncodeTarget {
    public interface PCMOutputHandler {
        public void onPCMFrame(byte[] frameData, int length, long timestamp);
        public void onPCMCaptureError(int error);
    }
    private PCMOutputHandler pcmListenner;
    public SLRecordAudioPCMTransfer(PCMOutputHandler pcmListener) {
        this.pcmListenner = pcmListener;
    }
    @Override
    public void audioCaptureError(int captureError) {
        if (pcmListenner != null) {
            // The handler receives -1 whatever captureError value arrived.
            pcmListenner.onPCMCaptureError(-1);
        }
    }

    @Override
    public void setHasAudioTrack(boolean hasAudio) {

    }

    @Override
    public void encodeAudioFrame(byte[] audioBuffer, int offset, int length, long timestamp) {
        if (pcmListenner != null) {
            // The array, length and timestamp are passed on unchanged, and offset is not passed to
            // the handler.
            pcmListenner.onPCMFrame(audioBuffer, length, timestamp);
        }
    }

    @Override
    public void encodeAudioFrame(ByteBuffer audioBuffer, int length, long timestamp) {
    }
}
