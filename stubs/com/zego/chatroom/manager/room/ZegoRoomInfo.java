package com.zego.chatroom.manager.room;

import com.zego.chatroom.manager.entity.ZegoUser;

/**
 * Stand-in (Zego chat-room manager): the room to join, its name and its owner (may be null).
 */
public class ZegoRoomInfo {
    public final String roomID, roomName;
    public final ZegoUser owner;

    public ZegoRoomInfo(String roomID, String roomName, ZegoUser owner) {
        this.roomID = roomID;
        this.roomName = roomName;
        this.owner = owner;
    }
}
