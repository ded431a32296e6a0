package com.velvavia;

/**
 * Receives the media library's status messages (codes in MediaLiveMessage) with one parameter.
 */
public interface MediaLiveMessageHandler {
    void onMessageCallback(int type, int msg1);
}
