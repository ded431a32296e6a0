/*
 * Abstract no-op implementation of the ZEGO room manager callback; its login, reconnect-stop, user
 * join and leave, and custom command methods are all empty, so subclasses override only what they
 * handle.
 */
package zego.roomcallbacks;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;
import com.zego.chatroom.manager.room.ZegoRoomManagerCallback;

public abstract  class RoomManagerCallbackAdapter implements ZegoRoomManagerCallback {
    @Override
    public void onLoginEventOccur(int event, int errorCode, ResultCode resultCode) {

    }

    @Override
    public void onAutoReconnectStop(int reason) {

    }

    @Override
    public void onLiveUserJoin(ZegoUser zegouser) {

    }

    @Override
    public void onLiveUserLeave(ZegoUser zegouser) {

    }

    @Override
    public void onRecvCustomCommand(ZegoUser fromUser, String command) {

    }
}
