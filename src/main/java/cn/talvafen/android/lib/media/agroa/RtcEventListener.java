/*
 * Receives forwarded engine events. Four must be implemented, while onLastmileQuality does nothing
 * unless it is overridden.
 */
package cn.talvafen.android.lib.media.agroa;

public abstract class RtcEventListener{
    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onUserOffline(int uid, int reason);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onJoinChannelSuccess(final String channel, final int uid, final int elapsed);

    public void onLastmileQuality(int quality){}
}
