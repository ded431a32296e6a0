/*
 * Integer codes sent to the message handler. Negative codes mark failures in initialisation or
 * setup, such as the codec, container and output failures MediaLiveContext reports, while zero and
 * positive codes cover success, progress and encoding states.
 */
package com.velvavia;

public class MediaLiveMessage {
    public static final int ML_START_SUCCESS = 1;
    public static final int ML_SUCCESS = 0;
    public static final int ML_SETUP_CODEC_FAILED = -2;
    public static final int ML_INIT_FAILED = -1;
    public static final int ML_SETUP_CONTAINER_FAILED = -3;
    public static final int ML_SETUP_OUTPUT_FAILED = -4;
    public static final int ML_ENCODE_VIDEO_FAILED = 2;
    public static final int ML_VIDEO_PUSH_PROGRESS = 4;
    public static final int ML_ENCODE_VIDEO_BUFFER_FULL = 3;
    public static final int ML_INIT_VIDEO_ENCODER_FAILED = 5;
    public static final int ML_INIT_AUDIO_ENCODER_FAILED = 6;
}
