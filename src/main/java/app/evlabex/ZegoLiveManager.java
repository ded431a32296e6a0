/*
 * Holds one process-wide wrapper around the Zego live room, its room manager and a media player.
 * initSDK must be called first: it creates or reuses the live room, sets audio options, starts SDK
 * init and builds the room manager. The other methods use roomManager or liveRoom without null
 * checks, so calling them before initSDK or after release throws. release tears everything down
 * once per initSDK, and the playing flag records the media state asked for even when no player
 * exists.
 */
package app.evlabex;

import android.app.Application;
import android.widget.Toast;

import app.filelog.FileLogger;

import com.zego.chatroom.manager.entity.ZegoUser;
import com.zego.chatroom.manager.log.ZLog;
import com.zego.chatroom.manager.room.ZegoLoginRoomCallback;
import com.zego.chatroom.manager.room.ZegoRoomInfo;
import com.zego.chatroom.manager.room.ZegoRoomManager;
import com.zego.chatroom.manager.room.ZegoRoomManagerCallback;
import com.zego.chatroom.manager.room.ZegoRoomManagerLiveStatusCallback;
import com.zego.zegoavkit2.IZegoMediaPlayerCallback;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ZegoLiveManager {
    private static final String TAG = "a";
    private ZegoRoomManager roomManager;
    private ZegoRoomManagerLiveStatusCallback liveStatusCallback;
    private ZegoRoomManagerCallback managerCallback;
    /**
     * Set by release and cleared by initSDK, so teardown runs at most once per initialization.
     */
    private boolean released;

    private ZegoMediaPlayer mediaPlayer;

    private ZegoLiveRoom liveRoom;

    /**
     * Updated before each media null check, so it reflects the last request rather than what a
     * player did.
     */
    private boolean playing;

    /**
     * Only Holder creates the instance.
     */
    private ZegoLiveManager() { }

    /**
     * Holder is initialized on first use, and JVM class initialization makes that creation happen
     * once even across threads.
     */
    public static ZegoLiveManager getInstance() {
        return Holder.INSTANCE;
    }

    public ZegoLiveRoom getLiveRoom() {
        return liveRoom;
    }

    public void initSDK(Application app, String appName, String userID, String userName,
                        long appID, byte[] signKey, boolean isTestEnv) {
        // destroyLiveRoom nulls this field, so the next initSDK after a release builds a fresh
        // live room.
        if (liveRoom == null) {
            liveRoom = new ZegoLiveRoom();
        }

        released = false;
        playing = false;

        ZegoLiveRoom.setSDKContext(new ZegoLiveRoom.SDKContext() {
            @Override
            public Application getAppContext() {
                return app;
            }

            @Override
            public String getSoFullPath() {
                return null;
            }

            @Override
            public String getLogPath() {
                return null;
            }

        });
        ZegoLiveRoom.setTestEnv(isTestEnv);
        ZegoLiveRoom.setVerbose(isTestEnv);
        ZegoLiveRoom.setAudioDeviceMode(2);
        liveRoom.enableNoiseSuppress(true);//降噪
        liveRoom.enableAGC(true);//自动增益补偿，即AGC
        liveRoom.enableAEC(true);//回声消除，即AEC
        liveRoom.enableTrafficControl(4, true);

        liveRoom.enableAECWhenHeadsetDetected(false);
        liveRoom.setLatencyMode(4);//设置延迟级别

        FileLogger.debug(TAG, "-->:: initSDK start");
        // The boolean is the immediate result; the completion callback only logs its error code.
        boolean initOk = liveRoom.initSDK(appID, signKey, new IZegoInitSDKCompletionCallback() {
            @Override
            public void onInitSDK(int errorCode) {
                FileLogger.debug(TAG, "-->:: onInitSDK errorCode = " + errorCode);
            }
        });
        // On failure only a toast is shown, and setup still goes on to build the room manager.
        if (!initOk) {
            Toast.makeText(app, "Zego SDK初始化失败!", Toast.LENGTH_LONG).show();
        }

        ZegoUser zegoUser = new ZegoUser();
        zegoUser.userID = userID;
        zegoUser.userName = userName;

        roomManager = ZegoRoomManager.managerWithLiveRoom(liveRoom, zegoUser, true);

        roomManager.setAutoReconnectRoom(true); //自动重连
        // 10 * 60 gives a reconnect timeout of 600 seconds.
        roomManager.setReconnectTimeoutSec(10 * 60);//设置10分钟为超时时间
        roomManager.setSoundLevelMonitor(true);//要监听有人说话  开启

        // Extra info is a JSON object with key "u" set to the user ID; a JSONException is
        // swallowed and the object is sent as built so far.
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("u", userID);
        } catch (JSONException e) {
            // Ignore
        }
        roomManager.setLiveExtraInfo(userInfo.toString());
    }

    public void setSpeakerEnabled(boolean b) {
        liveRoom.enableSpeaker(b);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pauseMedia() {
        playing = false;
        if (mediaPlayer == null) return;
        mediaPlayer.pause();
    }

    public void resumeMedia() {
        playing = true;
        if (mediaPlayer == null) return;
        mediaPlayer.resume();
    }

    public void stopLive() {
        roomManager.stopLive();
    }

    public void stopMedia() {
        playing = false;
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
    }

    public void takeSeat() {
        // When not logged in, the request is only logged and dropped.
        if (roomManager.isLogin()) {
            roomManager.startLive();
        } else {
            ZLog.d(TAG, "takeSeat isLogin == false");
        }
    }

    /**
     * Nulling the field makes repeated calls no-ops.
     */
    public void destroyLiveRoom(){
        if(liveRoom != null){
            liveRoom.unInitSDK();
            liveRoom = null;
        }
    }

    /**
     * Only the latest callback is registered with the room manager at any time.
     */
    public void setLiveStatusCallback(ZegoRoomManagerLiveStatusCallback cb) {
        // Only the latest callback is kept: an earlier one is removed here, the last in release.
        if (liveStatusCallback != null) {
            roomManager.removeLiveStatusCallback(liveStatusCallback);
        }
        liveStatusCallback = cb;
        roomManager.addLiveStatusCallback(liveStatusCallback);
    }

    public void setManagerCallback(ZegoRoomManagerCallback cb) {
        if (managerCallback != null) {
            roomManager.removeManagerCallback(managerCallback);
        }
        managerCallback = cb;
        roomManager.addManagerCallback(managerCallback);
    }

    public void joinRoom(String roomID, String roomName, ZegoUser roomUser) {
        ZegoRoomInfo roomInfo = new ZegoRoomInfo(roomID, roomName, roomUser);
        roomManager.joinRoom(roomInfo, null);
    }

    public void joinRoomWithCallback(String roomID, String roomName, ZegoUser roomUser,
                                     ZegoLoginRoomCallback callback) {
        ZegoRoomInfo roomInfo = new ZegoRoomInfo(roomID, roomName, roomUser);
        roomManager.joinRoom(roomInfo, callback);
    }

    /**
     * The room name is left empty and the user null.
     */
    public void joinRoomById(String roomID) {
        ZegoRoomInfo roomInfo = new ZegoRoomInfo(roomID, "", null);
        roomManager.joinRoom(roomInfo, null);
    }

    public void joinRoomByIdWithCallback(String roomID, ZegoLoginRoomCallback callback) {
        ZegoRoomInfo roomInfo = new ZegoRoomInfo(roomID, "", null);
        roomManager.joinRoom(roomInfo, callback);
    }

    public void setMicEnabled(boolean enabled) {
        liveRoom.enableMic(enabled);
    }

    /**
     * The early return makes a second call harmless, and roomManager is left null, so only initSDK
     * restores a usable manager.
     */
    public void release() {
        if(released) return;
        released = true;

        if (liveStatusCallback != null) {
            roomManager.removeLiveStatusCallback(liveStatusCallback);
        }
        if (managerCallback != null) {
            roomManager.removeManagerCallback(managerCallback);
        }
        // Live is stopped and the room left before the manager is released. Media is stopped, the
        // player uninitialized and the SDK uninitialized afterwards.
        roomManager.stopLive();
        roomManager.leaveRoom();
        roomManager.release();
        roomManager = null;
        // Also sets playing to false before the player is uninitialized.
        stopMedia();
        if (mediaPlayer != null) {
            mediaPlayer.uninit();
            mediaPlayer = null;
        }
        destroyLiveRoom();
    }

    public void startMedia(IZegoMediaPlayerCallback callback, String url) {
        // Set even if start then fails inside the player.
        playing = true;
        // The player is created once and reused until release. Its callback is replaced on every
        // start.
        if (mediaPlayer == null) {
            mediaPlayer = new ZegoMediaPlayer();
            mediaPlayer.init(1);
        }
        mediaPlayer.setCallback(callback);
        // Repeat mode is enabled again on every start, not just on creation.
        mediaPlayer.enableRepeatMode(true);
        mediaPlayer.start(url, false);
    }

    public void setMediaVolume(int volume) {
        // Without a player the volume is dropped rather than stored for later.
        if (mediaPlayer == null) return;

        mediaPlayer.setVolume(volume);
    }

    /**
     * 单例持有者
     */
    private static final class Holder {
        private static ZegoLiveManager INSTANCE = new ZegoLiveManager();
    }
}
