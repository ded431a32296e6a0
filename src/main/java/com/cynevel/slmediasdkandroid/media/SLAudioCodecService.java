/*
 * Lazily creates one static MPEG audio decoder and keeps it for later calls.
 */
package com.cynevel.slmediasdkandroid.media;

import android.media.MediaCodec;

import java.io.IOException;

public class SLAudioCodecService {

    private static final String AUDIO_MPEG = "audio/mpeg";

    private static MediaCodec sDecoder;

    public static void start() {
        if (sDecoder == null) {
            //初始化解码器
            try {
                // An IOException leaves sDecoder null, so the next start call tries to create the
                // decoder again.
                sDecoder = MediaCodec.createDecoderByType(AUDIO_MPEG);
            } catch (IOException e) {
                //ignore
            }
        }

    }
}
