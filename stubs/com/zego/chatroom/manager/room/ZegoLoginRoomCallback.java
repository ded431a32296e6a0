package com.zego.chatroom.manager.room;

import com.zego.chatroom.manager.entity.ResultCode;

/**
 * Stand-in (Zego chat-room manager): told whether joining a room succeeded.
 */
public interface ZegoLoginRoomCallback {
    void onLoginRoom(ResultCode result);
}
