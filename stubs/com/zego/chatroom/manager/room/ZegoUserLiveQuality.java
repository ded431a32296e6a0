package com.zego.chatroom.manager.room;

/**
 * Stand-in (Zego chat-room manager): a live stream's quality; a room kept in one process has no
 * network to measure, so none is reported.
 */
public class ZegoUserLiveQuality {
}
