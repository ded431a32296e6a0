/*
 * Mutable channel settings. Its package-private constructor keeps creation inside this package,
 * and reset clears only channelId.
 */
package cn.talvafen.android.lib.media.agroa;

public class ChannelParams {
    public String channelId;
    public int mode;
    public int role;
    public int profile;

    ChannelParams() {

    }

    public void reset() {
        channelId = null;
    }
}
