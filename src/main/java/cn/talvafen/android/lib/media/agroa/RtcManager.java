package cn.talvafen.android.lib.media.agroa;

import android.content.Context;

import com.cynevel.slmediasdkandroid.R;

import io.agora.rtc.RtcEngine;

/**
 * Owns the RTC engine for one user: its events go through an RtcEventBridge to the listener set
 * here, and it joins (probing the uplink's quality first) and leaves channels and takes the
 * local video source.
 */
public class RtcManager {
    private static RtcManager instance;

    private RtcEngine engine;
    private RtcEventBridge eventBridge;
    private ChannelParams params;
    private int uid;

    public static synchronized RtcManager getInstance() {
        if (instance == null) {
            instance = new RtcManager();
        }
        return instance;
    }

    /** Creates the engine once, with the app id from the resources; a later call changes the uid. */
    public void init(Context context, int uid) {
        this.uid = uid;
        if (engine == null) {
            params = new ChannelParams();
            eventBridge = new RtcEventBridge(context, params);
            engine = RtcEngine.create(context, context.getString(R.string.agora_app_id), eventBridge.engineHandler);
        }
    }

    public RtcEventBridge getEventHandler() {
        return eventBridge;
    }

    /** A null listener stops the forwarding of events. */
    public void setEventListener(RtcEventListener listener) {
        if (eventBridge != null) {
            eventBridge.setListener(listener);
        }
    }

    public void joinChannel(String channelId) {
        if (engine == null) {
            return;
        }
        params.channelId = channelId;
        engine.enableLastmileTest();
        engine.joinChannel(null, channelId, null, uid);
    }

    public void leaveChannel() {
        if (engine == null) {
            return;
        }
        engine.leaveChannel();
        params.reset();
    }

    public RtcManager getVideoSourceManager() {
        return this;
    }

    public void setVideoSource(TextureFrameSource source) {
        if (engine != null) {
            engine.setVideoSource(source);
        }
    }

    public RtcEngine getRtcEngine() {
        return engine;
    }

    /** Voice preset: AgoraConstants.DEFAULT (off) or one of its LogLevel options. */
    public void changeVoice(int voice) {
        if (engine != null) {
            engine.setLocalVoiceChanger(voice);
        }
    }
}
