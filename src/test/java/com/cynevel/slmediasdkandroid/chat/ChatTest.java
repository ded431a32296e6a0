/*
 * Runs a two-party video chat inside one test. A second RtcEngine joins channel chat as user 2
 * with a TextureFrameSource as its camera, and the recorder then enters the same channel as user 1
 * through its IChatFunc and a video view. Callbacks on each side append strings to a list, and
 * await polls those lists, idling the main looper and sleeping, until the expected entries appear.
 * The test then sends a frame each way, toggles audio, voice and video, and exits, checking that
 * the camera is released.
 */
package com.cynevel.slmediasdkandroid.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.ViewGroup;

import cn.talvafen.android.lib.media.agroa.RtcManager;
import cn.talvafen.android.lib.media.agroa.TextureFrameSource;

import com.cynevel.slmediasdkandroid.SLMediaRecordConfig;
import com.cynevel.slmediasdkandroid.SLMediaRecorder;
import com.cynevel.slmediasdkandroid.ui.FastImageSurfaceRenderView;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.AgoraTextureView;
import io.agora.rtc.mediaio.MediaIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A video chat on the recorder's camera (Robolectric's, as in SLMediaRecorderTest) with a second
 * user in the same channel: that user is another engine, made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Strings from the recorder's chat callbacks; remote holds the strings from the second engine.
     */
    private final List<String> local = new CopyOnWriteArrayList<>();
    private final List<String> remote = new CopyOnWriteArrayList<>();
    private SLMediaRecorder recorder;

    @Test
    public void chatsWithASecondUser() {
        // Ids 0 and 1 get facing 0 and 1, which match Android's back and front constants.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        RtcEngine other = RtcEngine.create(RuntimeEnvironment.getApplication(), "", new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                remote.add("joined " + uid);
            }

            @Override
            public void onUserMuteVideo(int uid, boolean muted) {
                remote.add("muted " + uid + " " + muted);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                remote.add("offline " + uid);
            }
        });
        // This user joins first, so each side has to see the other's join.
        other.joinChannel(null, "chat", null, 2);
        TextureFrameSource otherCamera = new TextureFrameSource(null, 4, 2);
        other.setVideoSource(otherCamera);

        recorder = new SLMediaRecorder(RuntimeEnvironment.getApplication());
        recorder.setConfig(new SLMediaRecordConfig());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SLMediaVideoView view = new SLMediaVideoView(activity);
        activity.setContentView(view);
        IChatFunc chat = recorder.getIChatFunc();
        // Returns the view that the other user's video is drawn into; it is added to the activity
        // at 90x160 below.
        AgoraTextureView remoteView = chat.enterChat(view, 1, "chat", new AgoraChat.IChatCall() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                local.add("joined " + uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                local.add("offline " + uid);
            }

            @Override
            public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                local.add("video " + uid + " " + width + "x" + height);
            }

            @Override
            public void onLastmileQuality(int quality) {
                local.add("quality " + quality);
            }

            @Override
            public void onFpsChange(double fps, double averageFps) {
            }

            @Override
            public void onDetectFace(int facecount) {
            }

            @Override
            public void onFaceSmile(int smileLevel) {
            }

            @Override
            public void onFaceRect(int left, int top, int right, int bottom) {
            }
        });
        // The surface is created and sized 360x640 by hand, and the frame the other user receives
        // below has that width.
        FastImageSurfaceRenderView surface = (FastImageSurfaceRenderView) view.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), 0, 360, 640);
        activity.addContentView(remoteView, new ViewGroup.LayoutParams(90, 160));
        // Neither join alone is enough: the wait ends only when both lists show the other user.
        await(() -> remote.contains("joined 1") && local.contains("joined 2"));
        assertTrue(local.contains("quality 1"));

        // The other user's camera shows in the view the chat returned, as I420.
        otherCamera.consumer.consumeByteArrayFrame(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U'},
                MediaIO.PixelFormat.NV21.intValue(), 4, 2, 0, 0);
        await(() -> local.contains("video 2 4x2"));
        // I420 puts the U plane before the V plane, so after the unchanged luma the pairs split
        // into u, U (117, 85) and then v, V (118, 86).
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 117, 85, 118, 86]",
                Arrays.toString((byte[]) ReflectionHelpers.getField(remoteView, "frame")));

        // The recorder's processed frames go to the other user.
        AgoraTextureView otherView = new AgoraTextureView(activity);
        other.setRemoteVideoRenderer(1, otherView);
        // The condition sends a recorder frame on every poll, so frames keep flowing until the
        // other side holds one.
        await(() -> {
            sendFrame();
            return ReflectionHelpers.getField(otherView, "frame") != null;
        });
        assertEquals(360, (int) ReflectionHelpers.getField(otherView, "frameWidth"));
        // 360 * 640 * 3 / 2 = 345600 bytes, a full 360x640 frame with quarter-size chroma planes.
        assertEquals(360 * 640 * 3 / 2, ((byte[]) ReflectionHelpers.getField(otherView, "frame")).length);

        RtcEngine engine = RtcManager.getInstance().getRtcEngine();
        chat.enableLocalAudio(false);
        chat.changeVoice(3);
        // The other side sees disableVideo as a video mute of user 1, and it stops the recorder's
        // preview.
        chat.disableVideo();
        await(() -> remote.contains("muted 1 true"));
        assertFalse((Boolean) ReflectionHelpers.getField(engine, "localAudio"));
        assertEquals(3, (int) ReflectionHelpers.getField(engine, "voiceChanger"));
        assertFalse((Boolean) ReflectionHelpers.getField(recorder, "mPreviewStarted"));
        chat.enableVideo();
        // device() may be null while the preview is off, so the wait also needs a camera to be
        // open again.
        await(() -> remote.contains("muted 1 false") && device() != null);

        // Taken before exiting because device() reads the graph's current camera, and the release
        // check needs this one afterwards.
        Camera camera = device();
        chat.exitChat();
        await(() -> remote.contains("offline 1"));
        // Only user 1 left; user 2 never went offline.
        assertFalse(local.contains("offline 2"));
        await(() -> shadowOf(camera).isReleased());
    }

    private Camera device() {
        Object graph = ReflectionHelpers.getField(recorder, "graphManager");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(graph, "fastImageCamera"), "camera");
    }

    private void sendFrame() {
        // Skips the frame while the graph holds no camera.
        if (device() != null) {
            shadowOf(device()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
    }

    private static void await(BooleanSupplier done) {
        // Up to 300 rounds of a 10 ms looper advance and a 10 ms sleep; the final assert evaluates
        // the condition once more, so a condition with side effects runs one extra time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
