/*
 * Receives decoded audio and video from MediaSourceDecoder through the ISourceBuffer callbacks and
 * re-encodes them into an output file. Depending on useMuxer, the work goes either to DataSink or
 * to native encoder functions. startEncoding runs the whole job on a new thread in this order:
 * prepare the decoder, open and configure the output, decode (which drives the callbacks), close
 * the output, and report finish. Settings given through the setters take priority. The info
 * callbacks fill in only the sizes and audio parameters that are still -1.
 */
package cn.talvafen.anymedialib;

import java.io.FileNotFoundException;

public class SoftEncoder implements ISourceBuffer {
	
	static final String TAG = "SoftEncoder";
	
	private String sourcePath;
	private String outputPath;
	
	/**
	 * A value of -1 means unset, so the stream's own value is used when the info callback arrives.
	 */
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int audioSampleRate = -1;
	private int audioChannelCount = -1;
	private int videoBitrate = -1;
	private int audioBitrate = -1;
	private long durationUs = -1;
	private int frameRate = 25;
	/**
	 * Declared volatile because these are read on the encoding thread and changed from the
	 * caller's thread.
	 */
	private volatile boolean running = false;
	private volatile boolean useMuxer = false;

	private DataSink muxer = new DataSink();

	private IEncoderListener listener;

	@Override
	public void onAudioBuffer(byte[] buffer, int length, long pts) {
		if (useMuxer) {
			muxer.encodeAudioFrame(buffer, length, pts);
		} else {
			// The native path receives the timestamp multiplied by 10; for example, 40000 becomes
			// 400000.
			WriteAudioSample(buffer, length, pts * 10);
		}
	}

	@Override
	public void onAudioInfo(int samplerate, int channels, int bits) {
		if (audioSampleRate == -1)
			audioSampleRate = samplerate;
			
		if (audioChannelCount == -1)
			audioChannelCount = channels;
	}

	@Override
	public void onVideoBuffer(byte[] buffer, int length, long pts) {

		if (useMuxer) {
			muxer.encodeVideoFrame(buffer, length, false, pts);
		} else {
			WriteVideoSample(buffer, length, pts * 10);
		}

		if (listener != null) {
			// Progress is the timestamp divided by the duration; for example, 5000000 out of
			// 10000000 gives 0.5.
			listener.onProgress((float) ((double)pts / (double)durationUs));
		}
	}

	@Override
	public void onVideoBufferInfo(int inputWidth, int inputHeight) {

		if (useMuxer) {
			muxer.setInputSize(inputWidth, inputHeight);
		} else {
			SetVideoBufferInfo(inputWidth, inputHeight);
		}
	}
	
	@Override
	public void onVideoInfo(long duration, int frameWidth, int frameHeight, int framerate, int videobitrate) {
		durationUs = duration;
		// The frame rate always comes from the stream, while the width and height are kept if
		// already set; the stream's video bitrate is ignored.
		frameRate = framerate;
		
		if (videoWidth == -1)
			videoWidth = frameWidth;

		if (videoHeight == -1)
			videoHeight = frameHeight;
	}
	
	static
	{
		System.loadLibrary("medialive");
	}
	
	public void setOutputPath(String path) {
		outputPath = path;
	}

	public void setListener(IEncoderListener l) {
		listener = l;
	}
	
	public void setVideoParams(int width, int height, int bitrate) {
		videoWidth = width;
		videoHeight = height;
		videoBitrate = bitrate;
	}
	
	public void setSourcePath(String path) {
		sourcePath = path;
	}
	
	public void setAudioParams(int samplerate, int channels, int bitrate) {
		audioSampleRate = samplerate;
		audioChannelCount = channels;
		audioBitrate = bitrate;
	}

	public boolean setUseMuxer(boolean use) {
		// Refuses to switch modes while an encode is running and reports this by returning false.
		if (running) {
			return false;
		}
		useMuxer = use;
		return true;
	}

	public void startEncoding() {
		
			// Every call starts another thread, and all of those threads share the same DataSink.
			new Thread(new Runnable() {
				@Override
				public void run() {
					MediaSourceDecoder decoder = new MediaSourceDecoder();
					decoder.setDataPath(sourcePath);
					decoder.setCallback(SoftEncoder.this);
            		decoder.prepare();
            		if (listener != null) {
            			listener.onPrepare();
            		}
            		// running becomes true only after prepare has finished and onPrepare has been
            		// reported.
            		running = true;
            		if (useMuxer) {
            			try {
							muxer.openOutput(outputPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// Nothing is encoded without an output, and no finish is reported.
							running = false;
							return;
						}
            			// Color format 0 requests semi-planar input from the video encoder.
            			muxer.configureVideo(0, videoWidth, videoHeight, frameRate, videoBitrate);
            			muxer.configureAudio(audioSampleRate, audioChannelCount, audioBitrate);
            			muxer.startEncoders(true, true);
            			// Decoding runs on this thread and calls back into this object;
            			// stopAndRelease runs only after all input has been delivered.
            			decoder.decode();
            			muxer.stopAndRelease();
            		} else {
            			SetOutputFile(outputPath);
	            		SetVideoSettings(videoWidth, videoHeight, frameRate, videoBitrate);
	            		SetAudioSettings(audioSampleRate, audioChannelCount, audioBitrate);
	            		OpenEncoder();
	            		decoder.decode();
	            		CloseEncoder();
            		}
            		// Finish is reported after either path closes its output.
            		running = false;
            		if (listener != null) {
            			listener.onFinish();
            		}
				}
			}).start();
		
	}
	
	native int SetOutputFile(String path);
	
	native void SetVideoSettings(int width, int height, int framerate, int videoBitrate);
	
	native void SetAudioSettings(int samplerate, int channels, int bitrate);
	
	native int OpenEncoder();
	
	native void CloseEncoder();
	
	native int WriteAudioSample(byte[] buffer, int length, long pts);

	native int WriteVideoSample(byte[] buffer, int length, long pts);

	native void SetVideoBufferInfo(int inputWidth, int inputHeight);
}
