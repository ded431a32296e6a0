/*
 * Encodes raw 4:2:0 video frames to H.264 and PCM audio to AAC with MediaCodec, and writes both
 * into an MP4 file through MediaMuxer. The calls must come in this order: configureVideo and
 * configureAudio, then openOutput, then startEncoders, then setInputSize. After that,
 * encodeVideoFrame and encodeAudioFrame are called, and stopAndRelease comes last. Each encode
 * call feeds one input buffer and drains the available output. A format-changed event adds that
 * track to the muxer. The shared muxer is started only once every enabled track has an index. A
 * native library handles frame copying and resizing between the input size and the output size.
 */
package cn.talvafen.anymedialib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DataSink {

	private MediaMuxer muxer;

	private MediaCodec videoEncoder;
	private MediaFormat videoFormat;
	private int videoColorFormat = 0;
	/**
	 * This holds -1 until the encoder reports its output format and the track is added to the
	 * muxer.
	 */
	private int videoTrackIndex = -1;
	private MediaCodec.BufferInfo videoBufferInfo;

	private MediaCodec audioEncoder;
	private int audioSampleRate;
	private int audioChannelCount;
	private MediaFormat audioFormat;
	private int audioTrackIndex = -1;
	private MediaCodec.BufferInfo audioBufferInfo;

	/**
	 * Shared by both encode paths and by drainToEnd, so the muxer is started only once and written
	 * to only after it starts.
	 */
	private boolean muxerStarted = false;
	/**
	 * Set by stopAndRelease and read by encodeAudioFrame.
	 */
	private boolean stopped = false;

	private boolean videoEnabled = false;
	private boolean audioEnabled = false;

	private int inputWidth;
	private int inputHeight;

	private int videoWidth;
	private int videoHeight;

	/**
	 * Holds one frame at the video size in 4:2:0 layout, which takes width*height*3/2 bytes.
	 */
	private byte[] yuvBuffer;

	/**
	 * The listener receives the value before it is incremented, so the first frame written is
	 * reported as 0.
	 */
	private int videoFrameCount = 0;

	private StatisticsEvent statisticsListener = null;

	public interface StatisticsEvent{
		void onVideoCount(int count);
	}

	public void setStatisticsListener(StatisticsEvent listener){
		this.statisticsListener = listener;
	}

	public void configureVideo(int colorFormat, int videoWidth, int videoHeight, int frameRate, int videoBitrate){
		videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);

		// Color format 0 selects semi-planar and 1 selects planar; any other value leaves the
		// color format key unset.
		if (colorFormat == 0) {
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		} else if (colorFormat == 1) {
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		}

		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// The key frame interval is given in seconds, so a key frame is requested every 2 seconds.
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

		//save the parameters
		this.videoColorFormat = colorFormat;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	public void configureAudio(int samplerate, int channels, int bitrate) {

		audioFormat = new MediaFormat();

		audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
		audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerate);
		// Allows input buffers of up to 1 MiB for each audio frame.
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);

		this.audioSampleRate = samplerate;
		this.audioChannelCount = channels;
	}

	public int openOutput(String path) throws FileNotFoundException {
		try {
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException from creating the muxer is turned into a FileNotFoundException, and
			// the original cause is not attached.
			throw new FileNotFoundException();
		}
		return 0;
	}

	public void setInputSize(int width, int height) {
		inputWidth = width;
		inputHeight = height;

		if (inputWidth != videoWidth || inputHeight != videoHeight) {
			// Uses the size set by configureVideo, so that call must come first; for example,
			// 1280x720 allocates 1382400 bytes.
			yuvBuffer = new byte[videoWidth * videoHeight * 3/2];
		}
	}

	public int encodeVideoFrame(byte[] buffer, int length, boolean needCopy, long pts) {

		if (inputWidth == videoWidth && inputHeight == videoHeight) {
			// A frame of the right size whose buffer length is not exactly one frame is copied
			// into yuvBuffer. Only one frame's worth of bytes is copied, but length is left as
			// passed.
			if (buffer.length != videoWidth * videoHeight * 3/2 && needCopy == false) {
				if (yuvBuffer == null) {
					yuvBuffer = new byte[videoWidth * videoHeight * 3/2];
				}
				CopyMemory(yuvBuffer, buffer, videoWidth * videoHeight * 3/2);
				buffer = yuvBuffer;
			}
		} else {
			// When sizes differ, the native call writes the converted frame into yuvBuffer, which
			// setInputSize allocated; the frame then has the video's length.
			VideoDataProcess(buffer, inputWidth, inputHeight, yuvBuffer, videoWidth, videoHeight);
			buffer = yuvBuffer;
			length = videoWidth * videoHeight * 3/2;
		}

		// Blocks with no timeout until the encoder frees an input buffer; an empty frame takes none.
		int inputBufferIndex = buffer != null && length > 0 ? videoEncoder.dequeueInputBuffer(-1) : -1;
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer;
			// From API 21 the encoder hands out the input buffer by index; before that, the older
			// buffer array is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
				inputBuffer = videoEncoder.getInputBuffer(inputBufferIndex);
			} else {
				inputBuffer = videoEncoder.getInputBuffers()[inputBufferIndex];
			}

			if (buffer != null && length > 0) {
				inputBuffer.clear();
				inputBuffer.put(buffer);
				inputBuffer.limit(length);
				videoEncoder.queueInputBuffer(inputBufferIndex, 0, length, pts, 0);
			}
		}

		int outputBufferIndex = -1;

		ByteBuffer[] outputBuffers = videoEncoder.getOutputBuffers();
		// Each call makes at most as many output dequeues as there are output buffers, and each
		// dequeue waits up to 1000 microseconds.
		for (int i = 0; i < outputBuffers.length; i++) {
			outputBufferIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 1000);
			if (outputBufferIndex >= 0) {
				// Output that arrives before the tracks are added is released unwritten. Like the
				// audio path, the video path starts the muxer once every enabled track exists.
				if (videoEnabled && videoTrackIndex != -1 && (!audioEnabled || audioTrackIndex != -1)) {
					if (!muxerStarted) {
						muxer.start();
						muxerStarted = true;
					}

					ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
					// Codec config data is never passed to writeSampleData as a sample.
					if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					{
						MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
						format.setByteBuffer("csd-0", outputBuffer);
						videoBufferInfo.size = 0;
					}
					else if (videoBufferInfo.size != 0)
					{
						// Position and limit restrict the buffer to the bytes of this one encoded
						// sample.
						outputBuffer.position(videoBufferInfo.offset);
						outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);

						if (muxer != null) {
							muxer.writeSampleData(videoTrackIndex, outputBuffer, videoBufferInfo);
							if (statisticsListener != null){
								statisticsListener.onVideoCount(videoFrameCount++);
							}
						}
					}
				}

				videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
			} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// MediaMuxer accepts tracks only before start. The start condition above waits
				// until every enabled track has been added.
				MediaFormat format = videoEncoder.getOutputFormat();
				videoTrackIndex = muxer.addTrack(format);
			}

		}

		return 0;
	}

	public int startEncoders(boolean enableVideo, boolean enableAudio) {
		// create video encoder
		if (enableVideo) {
			try {
				// If creating the video encoder fails, the call returns -1. If the audio encoder
				// then fails, it returns -2 while the video encoder keeps running. The enabled
				// flags are updated only on success.
				videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				videoEncoder.start();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

		// create audio encoder
		if (enableAudio) {
			try {
				audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				audioEncoder.start();
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
		}

		if (enableVideo) {
			videoBufferInfo = new MediaCodec.BufferInfo();
		}

		if (enableAudio) {
			audioBufferInfo = new MediaCodec.BufferInfo();
		}

		muxerStarted = false;

		videoEnabled = enableVideo;
		audioEnabled = enableAudio;

		return 0;
	}

	public void stopAndRelease(){
		// The flag is set first, so an audio call running at the same time marks end-of-stream.
		stopped = true;
		if (videoEncoder != null) {
			drainToEnd(videoEncoder, videoBufferInfo, videoTrackIndex);
			videoEncoder.stop();
			videoEncoder.release();
			videoEncoder = null;
		}

		if (audioEncoder != null) {
			drainToEnd(audioEncoder, audioBufferInfo, audioTrackIndex);
			audioEncoder.stop();
			audioEncoder.release();
			audioEncoder = null;
		}

		if (muxer != null) {
			// A muxer that never started has nothing to stop; stop would throw.
			if (muxerStarted) {
				muxer.stop();
			}
			muxer.release();
			muxer = null;
		}
	}

	/**
	 * Queues end of stream and writes what the encoder still holds, until its end-of-stream buffer
	 * comes out. Without a started muxer the output is only released.
	 */
	private void drainToEnd(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, int trackIndex) {
		// Blocks until an input buffer is free, then queues an empty buffer that carries only the
		// end-of-stream flag.
		encoder.queueInputBuffer(encoder.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		// The loop condition reads the flags that each dequeue writes into the shared BufferInfo.
		while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
			int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 1000);
			if (outputBufferIndex < 0) {
				// Every negative result, including format changes and timeouts, simply retries the
				// dequeue.
				continue;
			}
			// Empty buffers and codec config buffers are released without being written.
			if (muxerStarted && bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
				ByteBuffer outputBuffer = encoder.getOutputBuffers()[outputBufferIndex];
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
			}
			encoder.releaseOutputBuffer(outputBufferIndex, false);
		}
	}


	public int encodeAudioFrame(byte[] buffer, int length, long pts) {

		// Blocks with no timeout until an input buffer is free.
		int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);

		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = audioEncoder.getInputBuffers()[inputBufferIndex];
			if (inputBuffer == null || buffer == null) {
				return -1;
			}

			// The whole array is copied in from the buffer's current position, and then the limit
			// is set to the length passed in.
			inputBuffer.put(buffer);
			inputBuffer.limit(length);
			audioEncoder.queueInputBuffer(inputBufferIndex, 0, length, pts, 0);
		}

		ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();
		int outputBufferIndex;
		// Drains every output buffer that is ready and stops at the first timeout.
		while (true) {
			outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 1000);

			if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = audioEncoder.getOutputFormat();
				audioTrackIndex = muxer.addTrack(format);
				continue;
			}
			else if (outputBufferIndex < 0) {
				continue;
			}

			// Audio output is written only once every enabled track exists; earlier buffers are
			// released unwritten.
			if (audioEnabled && audioTrackIndex != -1 && (!videoEnabled || videoTrackIndex != -1)) {
				if (!muxerStarted) {
					muxer.start();
					muxerStarted = true;
				}

				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

				if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSampleRate, audioChannelCount);
					if (format != null)
						format.setByteBuffer("csd-0", outputBuffer);

					audioBufferInfo.size = 0;
				} else if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return 0;
				}

				if (audioBufferInfo.size != 0) {
					muxer.writeSampleData (audioTrackIndex, outputBuffer, audioBufferInfo);
				}
			}

			audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
		}

		if (stopped) {
			// Marks end-of-stream in the shared audio BufferInfo, whose flags are what the
			// drainToEnd loop checks.
			audioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
		}

		return 0;
	}
	
	static
	{
		// Loads the native library that implements CopyMemory and VideoDataProcess.
		System.loadLibrary("medialive");
	}
	
	native int CopyMemory(byte[] dest, byte[] source, int size);

	native int VideoDataProcess(byte[] src, int srcWidth, int srcHeight, byte[] dest, int destWidth, int destHeight);
}
