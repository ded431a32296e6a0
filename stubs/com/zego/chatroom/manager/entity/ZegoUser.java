package com.zego.chatroom.manager.entity;

/**
 * Stand-in (Zego chat-room manager): a user of a room.
 */
public class ZegoUser {
    public String userID;
    public String userName;
}
