/*
 * Chat controls offered to callers: entering returns the view that shows the remote user, and the
 * other methods toggle local audio and video, change the voice or leave.
 */
package com.cynevel.slmediasdkandroid.chat;

import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;

import io.agora.rtc.mediaio.AgoraTextureView;

public interface IChatFunc {
    AgoraTextureView enterChat(SLMediaVideoView videoView, int UID, String chatId, AgoraChat.IChatCall iChatCall);

    void enableLocalAudio(boolean enable);

    void disableVideo();

    void enableVideo();

    void changeVoice(int voice);

    void exitChat();

}
