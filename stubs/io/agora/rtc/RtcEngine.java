package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.mediaio.AgoraTextureView;
import io.agora.rtc.mediaio.TextureSource;

/**
 * Stand-in (Agora RTC SDK, closed and networked): one engine that keeps its settings, joins and
 * leaves a channel locally and reports that to its event handler. No media leaves the device.
 */
public class RtcEngine {
    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private TextureSource videoSource;
    private boolean localAudio = true, video = true;
    private int voiceChanger;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (engine == null) {
            engine = new RtcEngine(handler);
        }
        return engine;
    }

    public static synchronized void destroy() {
        engine = null;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        channel = channelName;
        handler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        }
        return 0;
    }

    public void setVideoSource(TextureSource source) {
        videoSource = source;
    }

    public int setRemoteVideoRenderer(int uid, AgoraTextureView view) {
        return channel == null ? -7 : 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudio = enabled;
        return 0;
    }

    public int enableVideo() {
        video = true;
        return 0;
    }

    public int disableVideo() {
        video = false;
        return 0;
    }

    public int setLocalVoiceChanger(int voiceChanger) {
        this.voiceChanger = voiceChanger;
        return 0;
    }
}
