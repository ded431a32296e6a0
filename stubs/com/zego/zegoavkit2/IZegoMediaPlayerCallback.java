package com.zego.zegoavkit2;

/**
 * Stand-in (Zego live SDK): told of the media player's state changes.
 */
public interface IZegoMediaPlayerCallback {
    void onPlayStart();

    void onPlayPause();

    void onPlayResume();

    void onPlayStop();
}
