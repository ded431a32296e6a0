package com.cynevel.slmediasdkandroid.graph;

import project.android.fastimage.output.interfaces.GLTextureInputRenderer;
import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

/**
 * Links a writer to its video and audio encoder targets. openAudioInput and muteAudio return a
 * boolean whose meaning each implementation defines.
 */
public interface IAvWriter {

    /**
     * set a callback to video encoder
     *
     * @param videoTarget video encoder target
     */
    public void setMediaWriterVideoTarget(GLTextureInputRenderer videoTarget);

    /**
     * set a callback to audio encoder
     *
     * @param audioTarget audio encoder target
     */
    public void setMediaWriterAudioTarget(TDFastImageAudioEncodeTarget audioTarget);

    /**
     * open audio input to audio encoder
     */
    public boolean openAudioInput();

    /**
     * close audio input
     */
    public void closeAudioInput();

    /**
     * mute/unmute audio
     *
     * @param muteAudio true to mute
     */
    public boolean muteAudio(boolean muteAudio);

}
