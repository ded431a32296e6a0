/*
 * Connects the recorder's processed camera frames to an RTC call and shows the remote participant
 * in a texture view. init starts RtcManager with the uid and registers a listener that relays
 * join, leave, decode and quality events to the IChatCall. It then joins the channel and installs
 * a TextureFrameSource as the engine's video source. It also hooks the recorder's frame callback
 * so that each NV21 frame goes to that source's consumer while it is capturing. When a remote user
 * joins, agoraTextureView is set up with the source's EGL context and bound as that user's
 * renderer. setiChatCall can come after init, because each callback reads the field when the event
 * fires.
 */
package com.cynevel.slmediasdkandroid.chat;

import android.content.Context;

import cn.talvafen.android.lib.media.agroa.RtcEventListener;
import cn.talvafen.android.lib.media.agroa.RtcManager;
import cn.talvafen.android.lib.media.agroa.TextureFrameSource;

import com.cynevel.slmediasdkandroid.SLMediaConstants;
import com.cynevel.slmediasdkandroid.interfaces.ISLMediaRecorder;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.AgoraTextureView;
import io.agora.rtc.mediaio.MediaIO;

import project.android.fastimage.output.interfaces.RendererStatusAdapter;

public class AgoraChat {

    /**
     * Created in the constructor and returned to callers (ChatFuncImpl.enterChat hands it out) for
     * placement in a layout; it shows remote video only after onUserJoined binds it.
     */
    public AgoraTextureView agoraTextureView;

    private Context context;

    public AgoraChat(Context context) {
        agoraTextureView = new AgoraTextureView(context);
        this.context = context;
    }

    /**
     * Assigned in init after joinChannel; both the join handler and the frame callback read it
     * when they fire.
     */
    private TextureFrameSource source;
    private IChatCall iChatCall;

    /**
     * Face and fps callbacks come from the recorder's frame pipeline; the others come from RTC
     * events.
     */
    public interface IChatCall {
        void onUserJoined(int uid, int elapsed);

        void onUserOffline(int uid, int reason);

        void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

        void onLastmileQuality(int quality);

        void onFpsChange(double fps, double averageFps);

        void onDetectFace(int facecount);

        void onFaceSmile(int smileLevel);

        void onFaceRect(int left, int top, int right, int bottom);
    }

    /**
     * Order matters: the listener is set before joinChannel so that channel events are relayed,
     * and the frame source is registered with the engine before the recorder starts delivering
     * frames via captureVideoFrame and openStream(true).
     */
    public void init(ISLMediaRecorder recorder, int uid, String chatId) {
        RtcManager.getInstance().init(context, uid);
        RtcManager.getInstance().getEventHandler().setListener(new RtcEventListener() {

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                if (iChatCall != null) {
                    iChatCall.onUserJoined(uid, elapsed);
                }
                // Work on the view is posted to the view's own thread. It is initialized with the
                // local source's EGL context, set to I420 byte-array input, and only then bound to
                // this uid.
                agoraTextureView.post(() -> {
                    agoraTextureView.init(source.getEglContext());

                    agoraTextureView.setBufferType(MediaIO.BufferType.BYTE_ARRAY);
                    agoraTextureView.setPixelFormat(MediaIO.PixelFormat.I420);
                    RtcEngine engine = RtcManager.getInstance().getRtcEngine();
                    // Without an engine the view is initialized but never bound as a remote
                    // renderer.
                    if (engine == null) {
                        return;
                    }
                    engine.setRemoteVideoRenderer(uid, agoraTextureView);
                });
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                if (iChatCall != null) {
                    iChatCall.onUserOffline(uid, reason);
                }
            }

            @Override
            public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                if (iChatCall != null) {
                    iChatCall.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
                }
            }

            @Override
            public void onLastmileQuality(int quality) {
                super.onLastmileQuality(quality);
                if (iChatCall != null) {
                    iChatCall.onLastmileQuality(quality);
                }
            }

        });
        RtcManager.getInstance().joinChannel(chatId);

        // The source is declared at 360x640 in NV21, which matches the NV21 format id passed with
        // each frame in onDrawFrame.
        source = new TextureFrameSource(null, 360, 640);
        source.setPixelFormat(MediaIO.PixelFormat.NV21);

        RtcManager.getInstance().getVideoSourceManager().setVideoSource(source);
        // The recorder is switched to call mode before its frames are captured for the call.
        recorder.setFuncMode(SLMediaConstants.FuncMode.CALL);
        recorder.captureVideoFrame(new RendererStatusAdapter() {
            @Override
            public int onDrawFrame(byte[] bytes, int textureId, int width, int height, long timestamp) {
                // Frames are dropped while the source is not capturing. Each pushed frame uses
                // rotation 0 and the wall-clock time in milliseconds, not the frame's own
                // timestamp.
                if (source.capturing) {
                    source.consumer.consumeByteArrayFrame(bytes, MediaIO.PixelFormat.NV21.intValue(),
                            width, height, 0, System.currentTimeMillis());
                }
                return 0;
            }

            @Override
            public void onFpsChange(double fps, double avgFps) {
                if (iChatCall == null) {
                    return;
                }
                iChatCall.onFpsChange(fps, avgFps);
            }

            @Override
            public void onDetectFace(int count) {
                super.onDetectFace(count);
                if (iChatCall == null) {
                    return;
                }
                iChatCall.onDetectFace(count);
            }

            @Override
            public void onFaceSmile(int isSmile) {
                super.onFaceSmile(isSmile);
                if (iChatCall == null) {
                    return;
                }
                iChatCall.onFaceSmile(isSmile);
            }

            @Override
            public void onFaceRect(int l, int t, int r, int b) {
                super.onFaceRect(l, t, r, b);
                if (iChatCall == null) {
                    return;
                }
                iChatCall.onFaceRect(l, t, r, b);
            }
        });
        // Called last, once the frame listener is in place, so streamed frames already have a
        // consumer.
        recorder.openStream(true);
    }


    public void setiChatCall(IChatCall iChatCall) {
        this.iChatCall = iChatCall;
    }

}
