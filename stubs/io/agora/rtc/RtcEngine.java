package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.mediaio.AgoraTextureView;
import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.MediaIO;
import io.agora.rtc.mediaio.TextureSource;

/**
 * Stand-in (Agora RTC SDK, closed and networked): an engine per user, with channels kept in this
 * process. Engines in the same channel see each other join and leave, and the frames a user's
 * video source gives go, as I420, to the renderer each other user set for it. No audio is carried
 * and nothing leaves the process; events reach the handler on the main thread.
 */
public class RtcEngine {
    private static final Map<String, CopyOnWriteArrayList<RtcEngine>> channels = new ConcurrentHashMap<>();

    private final IRtcEngineEventHandler handler;
    private final Handler events = new Handler(Looper.getMainLooper());
    private final Map<Integer, AgoraTextureView> renderers = new ConcurrentHashMap<>();
    private final Set<Integer> decoded = ConcurrentHashMap.newKeySet();
    private final IVideoFrameConsumer consumer = this::send;
    private volatile String channel;
    private int uid;
    private TextureSource videoSource;
    private volatile boolean video = true;
    private boolean localAudio = true;
    private int voiceChanger;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** A new engine, i.e. a new user; the app id is not checked here. */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        if (channel != null) {
            return -17;
        }
        this.uid = uid;
        channel = channelName;
        CopyOnWriteArrayList<RtcEngine> members = channels.computeIfAbsent(channelName, c -> new CopyOnWriteArrayList<>());
        events.post(() -> handler.onJoinChannelSuccess(channelName, uid, 0));
        for (RtcEngine other : members) {
            events.post(() -> handler.onUserJoined(other.uid, 0));
            other.events.post(() -> other.handler.onUserJoined(uid, 0));
        }
        members.add(this);
        startSource();
        return 0;
    }

    public int leaveChannel() {
        String left = channel;
        if (left == null) {
            return 0;
        }
        channel = null;
        if (videoSource != null) {
            videoSource.stop();
            videoSource.close();
        }
        CopyOnWriteArrayList<RtcEngine> members = channels.get(left);
        members.remove(this);
        for (RtcEngine other : members) {
            other.events.post(() -> other.handler.onUserOffline(uid, 0));
            other.decoded.remove(uid);
        }
        decoded.clear();
        renderers.clear();
        events.post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    /** Probes the uplink; inside the process nothing is lost, so the quality is 1 (excellent). */
    public int enableLastmileTest() {
        events.post(() -> handler.onLastmileQuality(1));
        return 0;
    }

    /** The source is opened and started while the user is in a channel with video on. */
    public void setVideoSource(TextureSource source) {
        videoSource = source;
        startSource();
    }

    public int setRemoteVideoRenderer(int uid, AgoraTextureView view) {
        renderers.put(uid, view);
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudio = enabled;
        return 0;
    }

    public int enableVideo() {
        return setVideo(true);
    }

    public int disableVideo() {
        return setVideo(false);
    }

    public int setLocalVoiceChanger(int voiceChanger) {
        this.voiceChanger = voiceChanger;
        return 0;
    }

    private int setVideo(boolean on) {
        if (video == on) {
            return 0;
        }
        video = on;
        if (channel == null) {
            return 0;
        }
        if (on) {
            startSource();
        } else if (videoSource != null) {
            videoSource.stop();
        }
        for (RtcEngine other : channels.get(channel)) {
            if (other != this) {
                other.events.post(() -> other.handler.onUserMuteVideo(uid, !on));
            }
        }
        return 0;
    }

    private void startSource() {
        if (videoSource != null && channel != null && video && videoSource.open(consumer)) {
            videoSource.start();
        }
    }

    private void send(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        String now = channel;
        if (now == null || !video) {
            return;
        }
        byte[] i420 = data;
        if (format == MediaIO.PixelFormat.NV21.intValue()) {
            // NV21 keeps V and U interleaved after the Y plane; I420 keeps a U plane, then a V plane.
            int size = width * height, quarter = size / 4;
            i420 = Arrays.copyOf(data, size + 2 * quarter);
            for (int i = 0; i < quarter; i++) {
                i420[size + i] = data[size + 2 * i + 1];
                i420[size + quarter + i] = data[size + 2 * i];
            }
        }
        for (RtcEngine other : channels.get(now)) {
            if (other != this) {
                other.receive(uid, i420, width, height);
            }
        }
    }

    private void receive(int from, byte[] i420, int width, int height) {
        if (!video) {
            return;
        }
        if (decoded.add(from)) {
            events.post(() -> handler.onFirstRemoteVideoDecoded(from, width, height, 0));
        }
        AgoraTextureView view = renderers.get(from);
        if (view != null) {
            view.renderFrame(i420, width, height);
        }
    }
}
