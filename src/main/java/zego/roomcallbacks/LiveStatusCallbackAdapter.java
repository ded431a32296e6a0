/*
 * Abstract no-op implementation of the ZEGO room live status callback: all five methods are empty,
 * so subclasses override only the events they need, such as first frame, status change, sound
 * level or quality updates.
 */
package zego.roomcallbacks;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;
import com.zego.chatroom.manager.room.ZegoRoomManagerLiveStatusCallback;
import com.zego.chatroom.manager.room.ZegoUserLiveQuality;

public abstract class LiveStatusCallbackAdapter implements ZegoRoomManagerLiveStatusCallback {

    @Override
    public void onExtraInfoUpdate(ZegoUser user, String extraInfo) {

    }

    @Override
    public void onUserGetFirstFrame(ZegoUser user) {

    }

    @Override
    public void onLiveStatusChange(ZegoUser user, int status, ResultCode resultCode) {

    }

    @Override
    public void onGetSoundLevel(ZegoUser zegouser, float soundLevel) {

    }

    @Override
    public void onLiveQualityUpdate(ZegoUser zegouser, ZegoUserLiveQuality liveQuality) {

    }
}
