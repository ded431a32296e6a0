package com.zego.zegoavkit2.mediarecorder;

/**
 * Stand-in (Zego live SDK): the channel a media recording is made from.
 */
public enum ZegoMediaRecordChannelIndex {
    MAIN
}
