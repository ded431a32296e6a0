package com.zego.chatroom.manager.room;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;
import com.zego.zegoliveroom.ZegoLiveRoom;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (Zego chat-room manager, closed and networked): one user's place in a room kept in this
 * process. Joining needs an initialised live room; users in the same room see each other go live
 * (with their extra info) and stop. No media is carried. Callbacks come on the caller's thread.
 */
public class ZegoRoomManager {
    private static final Map<String, List<ZegoRoomManager>> rooms = new ConcurrentHashMap<>();

    private final ZegoLiveRoom liveRoom;
    private final ZegoUser user;
    private final List<ZegoRoomManagerCallback> managerCallbacks = new CopyOnWriteArrayList<>();
    private final List<ZegoRoomManagerLiveStatusCallback> liveCallbacks = new CopyOnWriteArrayList<>();
    private String roomID;
    private String extraInfo;
    private boolean live;

    private ZegoRoomManager(ZegoLiveRoom liveRoom, ZegoUser user) {
        this.liveRoom = liveRoom;
        this.user = user;
    }

    public static ZegoRoomManager managerWithLiveRoom(ZegoLiveRoom liveRoom, ZegoUser user, boolean audioOnly) {
        return new ZegoRoomManager(liveRoom, user);
    }

    /** A room in one process never loses its connection: there is nothing to reconnect. */
    public void setAutoReconnectRoom(boolean reconnect) {
    }

    public void setReconnectTimeoutSec(int seconds) {
    }

    /** No audio is carried, so there are no sound levels to report. */
    public void setSoundLevelMonitor(boolean monitor) {
    }

    public void setLiveExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
        if (live) {
            for (ZegoRoomManager other : others()) {
                for (ZegoRoomManagerLiveStatusCallback cb : other.liveCallbacks) {
                    cb.onExtraInfoUpdate(user, extraInfo);
                }
            }
        }
    }

    public boolean isLogin() {
        return roomID != null;
    }

    /** Leaves the room it is in, then joins; code 1 when the live room's SDK is not initialised. */
    public void joinRoom(ZegoRoomInfo info, ZegoLoginRoomCallback callback) {
        leaveRoom();
        if (liveRoom.isInitialized()) {
            roomID = info.roomID;
            rooms.computeIfAbsent(roomID, id -> new CopyOnWriteArrayList<>()).add(this);
        }
        if (callback != null) {
            callback.onLoginRoom(new ResultCode(isLogin() ? 0 : 1));
        }
        for (ZegoRoomManager other : others()) {
            if (other.live) {
                for (ZegoRoomManagerCallback cb : managerCallbacks) {
                    cb.onLiveUserJoin(other.user);
                }
            }
        }
    }

    public void startLive() {
        if (isLogin() && !live) {
            live = true;
            liveChanged();
        }
    }

    public void stopLive() {
        if (live) {
            live = false;
            liveChanged();
        }
    }

    public void leaveRoom() {
        stopLive();
        if (roomID != null) {
            rooms.get(roomID).remove(this);
            roomID = null;
        }
    }

    public void release() {
        leaveRoom();
        managerCallbacks.clear();
        liveCallbacks.clear();
    }

    public void addLiveStatusCallback(ZegoRoomManagerLiveStatusCallback callback) {
        liveCallbacks.add(callback);
    }

    public void removeLiveStatusCallback(ZegoRoomManagerLiveStatusCallback callback) {
        liveCallbacks.remove(callback);
    }

    public void addManagerCallback(ZegoRoomManagerCallback callback) {
        managerCallbacks.add(callback);
    }

    public void removeManagerCallback(ZegoRoomManagerCallback callback) {
        managerCallbacks.remove(callback);
    }

    private List<ZegoRoomManager> others() {
        List<ZegoRoomManager> others = new java.util.ArrayList<>(roomID == null ? List.of() : rooms.get(roomID));
        others.remove(this);
        return others;
    }

    /** Everyone in the room hears of the status; the others also see the user come (with its extra
     * info) or go. */
    private void liveChanged() {
        for (ZegoRoomManager member : rooms.get(roomID)) {
            for (ZegoRoomManagerLiveStatusCallback cb : member.liveCallbacks) {
                cb.onLiveStatusChange(user, live ? 1 : 0, new ResultCode(0));
                if (live && member != this && extraInfo != null) {
                    cb.onExtraInfoUpdate(user, extraInfo);
                }
            }
            for (ZegoRoomManagerCallback cb : member.managerCallbacks) {
                if (member != this && live) {
                    cb.onLiveUserJoin(user);
                } else if (member != this) {
                    cb.onLiveUserLeave(user);
                }
            }
        }
    }
}
