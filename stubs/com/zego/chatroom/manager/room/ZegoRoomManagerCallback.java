package com.zego.chatroom.manager.room;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;

/**
 * Stand-in (Zego chat-room manager): room events; here users going live in the room and leaving it.
 */
public interface ZegoRoomManagerCallback {
    void onLoginEventOccur(int event, int errorCode, ResultCode resultCode);

    void onAutoReconnectStop(int reason);

    void onLiveUserJoin(ZegoUser user);

    void onLiveUserLeave(ZegoUser user);

    void onRecvCustomCommand(ZegoUser fromUser, String command);
}
