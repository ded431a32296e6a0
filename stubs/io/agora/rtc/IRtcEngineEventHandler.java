package io.agora.rtc;

/**
 * Stand-in (Agora RTC SDK): the engine's event callbacks, each empty until overridden.
 */
public abstract class IRtcEngineEventHandler {
    /**
     * The SDK's RtcStats carries many more statistics fields than these two.
     */
    public static class RtcStats {
        public int totalDuration;
        public int users;
    }

    public void onError(int err) {}

    public void onWarning(int warn) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onRtcStats(RtcStats stats) {}

    public void onLastmileQuality(int quality) {}

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {}

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
}
