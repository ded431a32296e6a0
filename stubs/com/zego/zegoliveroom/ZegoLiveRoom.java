package com.zego.zegoliveroom;

import android.app.Application;

import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;

/**
 * Stand-in (Zego live SDK, closed, native and networked): the SDK instance. It starts once the app
 * context is set (the app id and sign key are not checked) and keeps the mic and speaker switches;
 * no audio is captured or played, so the audio-processing settings have no effect.
 */
public class ZegoLiveRoom {
    public interface SDKContext {
        Application getAppContext();

        String getSoFullPath();

        String getLogPath();
    }

    private static SDKContext sdkContext;
    private boolean initialized, mic = true, speaker = true;

    public static void setSDKContext(SDKContext context) {
        sdkContext = context;
    }

    public static void setTestEnv(boolean testEnv) {
    }

    public static void setVerbose(boolean verbose) {
    }

    public static void setAudioDeviceMode(int mode) {
    }

    public void enableNoiseSuppress(boolean enable) {
    }

    public void enableAGC(boolean enable) {
    }

    public void enableAEC(boolean enable) {
    }

    public void enableTrafficControl(int properties, boolean enable) {
    }

    public void enableAECWhenHeadsetDetected(boolean enable) {
    }

    public void setLatencyMode(int mode) {
    }

    public boolean initSDK(long appID, byte[] signKey, IZegoInitSDKCompletionCallback callback) {
        if (sdkContext == null || sdkContext.getAppContext() == null) {
            return false;
        }
        initialized = true;
        callback.onInitSDK(0);
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void unInitSDK() {
        initialized = false;
    }

    public void enableMic(boolean enable) {
        mic = enable;
    }

    public void enableSpeaker(boolean enable) {
        speaker = enable;
    }
}
