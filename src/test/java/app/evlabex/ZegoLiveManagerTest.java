package app.evlabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.filelog.FileLogger;

import com.zego.chatroom.manager.entity.ResultCode;
import com.zego.chatroom.manager.entity.ZegoUser;
import com.zego.chatroom.manager.room.ZegoRoomInfo;
import com.zego.chatroom.manager.room.ZegoRoomManager;
import com.zego.zegoavkit2.IZegoMediaPlayerCallback;
import com.zego.zegoliveroom.ZegoLiveRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zego.roomcallbacks.LiveStatusCallbackAdapter;
import zego.roomcallbacks.RoomManagerCallbackAdapter;

/** The live room with a second user, who is already live in room "r" (its own SDK and manager). */
@RunWith(RobolectricTestRunner.class)
public class ZegoLiveManagerTest {
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Test
    public void joinsTheRoomTakesASeatAndPlaysMedia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileLogger.init(app);
        ZegoLiveManager manager = ZegoLiveManager.getInstance();
        manager.initSDK(app, "album", "u1", "One", 1L, new byte[32], false);

        ZegoLiveRoom otherSdk = new ZegoLiveRoom();
        assertTrue(otherSdk.initSDK(1L, new byte[32], code -> { }));
        ZegoRoomManager other = ZegoRoomManager.managerWithLiveRoom(otherSdk, user("u2"), true);
        other.addManagerCallback(new RoomManagerCallbackAdapter() {
            @Override
            public void onLiveUserJoin(ZegoUser user) {
                seen.add("u2 sees " + user.userID + " live");
            }

            @Override
            public void onLiveUserLeave(ZegoUser user) {
                seen.add("u2 sees " + user.userID + " leave");
            }
        });
        other.addLiveStatusCallback(new LiveStatusCallbackAdapter() {
            @Override
            public void onExtraInfoUpdate(ZegoUser user, String extraInfo) {
                seen.add(user.userID + " info " + extraInfo);
            }
        });
        other.joinRoom(new ZegoRoomInfo("r", "Room", null), null);
        other.startLive();

        manager.setManagerCallback(new RoomManagerCallbackAdapter() {
            @Override
            public void onLiveUserJoin(ZegoUser user) {
                seen.add("u1 sees " + user.userID + " live");
            }
        });
        manager.setLiveStatusCallback(new LiveStatusCallbackAdapter() {
            @Override
            public void onLiveStatusChange(ZegoUser user, int status, ResultCode resultCode) {
                seen.add(user.userID + " status " + status);
            }
        });
        // Not in a room yet: no seat.
        manager.takeSeat();
        assertEquals(Arrays.asList(), seen);
        manager.joinRoomByIdWithCallback("r", result -> seen.add("login " + result.errorCode));
        manager.takeSeat();
        assertEquals(Arrays.asList("login 0", "u1 sees u2 live", "u1 info {\"u\":\"u1\"}", "u2 sees u1 live",
                "u1 status 1"), seen);

        manager.setMicEnabled(false);
        manager.setSpeakerEnabled(false);
        assertFalse(ReflectionHelpers.getField(manager.getLiveRoom(), "mic"));
        assertFalse(ReflectionHelpers.getField(manager.getLiveRoom(), "speaker"));

        seen.clear();
        manager.startMedia(new IZegoMediaPlayerCallback() {
            @Override
            public void onPlayStart() {
                seen.add("start");
            }

            @Override
            public void onPlayPause() {
                seen.add("pause");
            }

            @Override
            public void onPlayResume() {
                seen.add("resume");
            }

            @Override
            public void onPlayStop() {
                seen.add("stop");
            }
        }, "background.mp3");
        assertTrue(manager.isPlaying());
        manager.pauseMedia();
        assertFalse(manager.isPlaying());
        manager.resumeMedia();
        manager.setMediaVolume(30);
        assertEquals(30, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "mediaPlayer"), "volume"));
        assertEquals(Arrays.asList("start", "pause", "resume"), seen);

        // Release stops the media and the live, leaves the room and closes the SDK, once.
        manager.release();
        manager.release();
        assertEquals(Arrays.asList("start", "pause", "resume", "u2 sees u1 leave", "stop"), seen);
        assertFalse(manager.isPlaying());
        assertNull(manager.getLiveRoom());

        StringBuilder log = new StringBuilder();
        for (File file : new File(app.getExternalFilesDir(null), "Logs").listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(log.toString(), log.toString().contains("onInitSDK errorCode = 0"));
    }

    private static ZegoUser user(String id) {
        ZegoUser user = new ZegoUser();
        user.userID = id;
        return user;
    }
}
