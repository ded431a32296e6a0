/*
 * Implements the chat controls on top of one SLMediaRecorder and the shared RtcManager. enterChat
 * starts the camera preview in the given view and builds an AgoraChat that joins the channel. The
 * toggle methods switch audio or video on the current RTC engine and stop or restart the preview
 * to match. Engine calls are posted through the stored view and skipped if the engine is null when
 * they run. exitChat tears down the RTC side first, then stops the preview and destroys the
 * recorder.
 */
package com.cynevel.slmediasdkandroid.chat;

import android.content.Context;

import cn.talvafen.android.lib.media.agroa.RtcManager;

import com.orhanobut.logger.Logger;
import com.cynevel.slmediasdkandroid.SLMediaRecorder;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import io.agora.rtc.mediaio.AgoraTextureView;

public class ChatFuncImpl implements IChatFunc {

    private SLMediaVideoView view;
    private SLMediaRecorder recorder;

    private Context context;

    public ChatFuncImpl(Context context, SLMediaRecorder recorder, SLMediaVideoView view) {
        this.context = context;
        this.recorder = recorder;
        this.view = view;
    }

    @Override
    public void exitChat() {
        // The listener is cleared before leaving, so events raised while leaving are not relayed
        // to the old AgoraChat.
        RtcManager.getInstance().setEventListener(null);
        RtcManager.getInstance().leaveChannel();

        if (recorder == null) {
            return;
        }
        recorder.stopCameraPreview(true);
        recorder.setRecordListener(null);
        recorder.destroy(() -> Logger.v("destroy success~"));
    }

    @Override
    public AgoraTextureView enterChat(SLMediaVideoView videoView, int UID, String chatId, AgoraChat.IChatCall iChatCall) {
        // With no recorder, no chat is joined and callers get null instead of a remote view.
        if (recorder == null) {
            return null;
        }
        recorder.startCameraPreview(videoView);
        // Kept so that enableVideo restarts the preview in the chat view and so that posted engine
        // calls have a view to run on.
        this.view = videoView;
        AgoraChat agoraChat = new AgoraChat(context);
        agoraChat.init(recorder, UID, chatId);
        agoraChat.setiChatCall(iChatCall);
        return agoraChat.agoraTextureView;
    }

    @Override
    public void enableLocalAudio(boolean enable) {
        if (view == null || recorder == null) {
            return;
        }
        // The null check sits inside the posted task because the engine can be gone by the time
        // the task runs.
        view.post(() -> {
            if (RtcManager.getInstance().getRtcEngine() == null) {
                return;
            }
            RtcManager.getInstance().getRtcEngine().enableLocalAudio(enable);
        });
    }

    @Override
    public void disableVideo() {
        if (view == null || recorder == null) {
            return;
        }
        view.post(() -> {
            if (RtcManager.getInstance().getRtcEngine() == null) {
                return;
            }
            RtcManager.getInstance().getRtcEngine().disableVideo();
        });
        // The local preview stops at once, while the engine's disableVideo runs later on the
        // view's thread.
        recorder.stopCameraPreview(true);
    }

    @Override
    public void enableVideo() {
        if (view == null || recorder == null) {
            return;
        }
        view.post(() -> {
            if (RtcManager.getInstance().getRtcEngine() == null) {
                return;
            }
            RtcManager.getInstance().getRtcEngine().enableVideo();
        });
        recorder.startCameraPreview(view);
    }

    @Override
    public void changeVoice(int voice) {
        RtcManager.getInstance().changeVoice(voice);
    }
}
