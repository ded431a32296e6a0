package com.zego.chatroom.manager.room;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;

/**
 * Stand-in (Zego chat-room manager): live events; here each user's live status (1 live, 0 not)
 * and the extra info a live user sets.
 */
public interface ZegoRoomManagerLiveStatusCallback {
    void onExtraInfoUpdate(ZegoUser user, String extraInfo);

    void onUserGetFirstFrame(ZegoUser user);

    void onLiveStatusChange(ZegoUser user, int status, ResultCode resultCode);

    void onGetSoundLevel(ZegoUser user, float soundLevel);

    void onLiveQualityUpdate(ZegoUser user, ZegoUserLiveQuality quality);
}
