/*
 * Adapts Agora engine callbacks to an RtcEventListener, and engineHandler is the object handed to
 * the engine. Five events are forwarded: first remote video decoded, join success, last-mile
 * quality, user joined and user offline. The other overrides are empty or only call the
 * superclass. setListener and clearListener may run on a different thread from the one delivering
 * engine callbacks.
 */
package cn.talvafen.android.lib.media.agroa;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Forwards selected Agora engine events to an optional RtcEventListener. Other events are ignored.
 */
public class RtcEventBridge{
    private ChannelParams config;
    private Context context;
    /**
     * Volatile, so a set or clear on one thread is seen by the thread running the engine
     * callbacks.
     */
    private volatile RtcEventListener listener;

    public RtcEventBridge(Context context, ChannelParams config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Every forwarding callback reads listener once and checks that for null, since it may be unset
     * or cleared at any time.
     */
    final IRtcEngineEventHandler engineHandler = new IRtcEngineEventHandler() {
        @Override
        public void onError(int err) {
            // Errors are passed only to the superclass and never reach the listener.
            super.onError(err);
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        }

        private static final String TAG = "IRtcEngineEventHandler";

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            RtcEventListener l = listener;
            if (l != null) {
                l.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            RtcEventListener l = listener;
            if (l != null) {
                l.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
        }

        @Override
        public void onRtcStats(RtcStats stats) {
        }

        @Override
        public void onLastmileQuality(int quality) {
            // The superclass handler runs first, and only then is the quality forwarded.
            super.onLastmileQuality(quality);
            RtcEventListener l = listener;
            if (l != null) {
                l.onLastmileQuality(quality);
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // Network quality is not forwarded to the listener.
            super.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            RtcEventListener l = listener;
            if (l != null) {
                l.onUserJoined(uid, elapsed);
            }

        }

        @Override
        public void onUserOffline(int uid, int reason) {
            RtcEventListener l = listener;
            if (l != null) {
                l.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
        }

        @Override
        public void onWarning(int warn) {
        }
    };

    /**
     * Ignores its argument and clears whichever listener is registered.
     */
    public void clearListener(RtcEventListener rtcListener) {
        listener = null;
    }

    /**
     * Replaces any earlier listener, and passing null has the same effect as clearListener.
     */
    public void setListener(RtcEventListener rtcListener) {
        listener = rtcListener;
    }
}
