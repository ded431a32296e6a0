package com.zego.chatroom.manager.entity;

/**
 * Stand-in (Zego chat-room manager): the outcome of a room request, 0 when it succeeded.
 */
public class ResultCode {
    public final int errorCode;

    public ResultCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
