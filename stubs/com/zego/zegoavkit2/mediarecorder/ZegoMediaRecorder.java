package com.zego.zegoavkit2.mediarecorder;

/**
 * Stand-in (Zego live SDK): the SDK's media recorder. This stand-in starts no recording, so a
 * channel never has one to stop.
 */
public class ZegoMediaRecorder {

    public void stopRecord(ZegoMediaRecordChannelIndex channel) {
    }
}
