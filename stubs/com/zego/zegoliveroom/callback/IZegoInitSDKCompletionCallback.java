package com.zego.zegoliveroom.callback;

/**
 * Stand-in (Zego live SDK): told how starting the SDK ended, 0 for success.
 */
public interface IZegoInitSDKCompletionCallback {
    void onInitSDK(int errorCode);
}
