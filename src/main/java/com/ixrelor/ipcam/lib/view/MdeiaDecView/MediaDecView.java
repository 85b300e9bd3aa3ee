/*
 * Decodes an H.264 stream on a background thread straight onto this view's surface. startVideo
 * keeps one current DecodeThread, and starts, replaces or stops it depending on the api it is
 * given. Each thread starts a MediaCodec bound to the surface. It then loops taking undecoded
 * frames from its api, queues those of two codec ids, drains one output buffer per frame and hands
 * each fetched frame back.
 */
package com.ixrelor.ipcam.lib.view.MdeiaDecView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.FrameBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecView extends SurfaceView {
	private static final String MIME_TYPE = "video/avc";
	private static final int VIDEO_WIDTH = 1280;
	private static final int VIDEO_HEIGHT = 720;
	private static final int TIME_INTERNAL = 30;

	private static final int HEAD_OFFSET = 512;
	private Base_P2P_Api m_Base_P2P_Api = null;

	public MediaDecView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediaDecView(Context context) {
		super(context);
	}

	/**
	 * Creates layout params when the view has none, so the size applies either way.
	 */
	public void setSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		}
		params.width = width;
		params.height = height;

		setLayoutParams(params);
	}

	/**
	 * True when either test passes; the second matches the start code 0, 0, 1 at offset, and
	 * reading offset + 2 needs two bytes after offset.
	 */
	static boolean checkHead(byte[] buffer, int offset) {
		if (buffer[offset] == 0 && buffer[offset + 1] == 0
				&& buffer[offset + 2] == 0 && buffer[3] == 1) {
			return true;
		}
		if (buffer[offset] == 0 && buffer[offset + 1] == 0
				&& buffer[offset + 2] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first start code at or after HEAD_OFFSET, or 0 when none is found
	 * before len or it sits exactly at HEAD_OFFSET; a code first seen at 600 gives 600.
	 */
	static int findHead(byte[] buffer, int len) {
		int i;
		for (i = HEAD_OFFSET; i < len; i++) {
			if (checkHead(buffer, i))
				break;
		}

		if (i == len)
			return 0;
		if (i == HEAD_OFFSET)
			return 0;
		return i;
	}

	public int getFPS() {
		return 0;
	};

	/**
	 * Opening with the running thread's own api changes nothing, while another api stops and
	 * replaces it. Stopping from here only ends the old loop, and that thread releases its codec
	 * itself.
	 */
	public void startVideo(Base_P2P_Api api, boolean bOpen) {
		if (bOpen) {
			if (m_Thread_StartMediaDec != null
					&& m_Thread_StartMediaDec.isAlive()) {
				if (api != m_Thread_StartMediaDec.getApi()) {
					m_Thread_StartMediaDec.stopDecoding();
					m_Thread_StartMediaDec = null;

					m_Thread_StartMediaDec = new DecodeThread(api);
					m_Thread_StartMediaDec.start();
				}
			} else {
				m_Thread_StartMediaDec = new DecodeThread(api);
				m_Thread_StartMediaDec.start();
			}
		} else {
			if (m_Thread_StartMediaDec != null) {
				m_Thread_StartMediaDec.stopDecoding();
				m_Thread_StartMediaDec = null;
			}
		}
	}

	private DecodeThread m_Thread_StartMediaDec = null;

	/**
	 * Owns one MediaCodec for its lifetime; only this thread touches the codec and buffer arrays,
	 * while other threads end it through running.
	 */
	class DecodeThread extends Thread {
		private volatile boolean running = true;
		private volatile boolean decoding = false;
		private final Base_P2P_Api api;
		private MediaCodec codec = null;
		private ByteBuffer[] inputBuffers = null;
		private ByteBuffer[] outputBuffers = null;

		int frameIndex = 0;

		MediaFormat format;

		/**
		 * The api is kept by the thread, and in the outer field, which every DecodeThread shares.
		 */
		public DecodeThread(Base_P2P_Api api) {
			this.api = api;
			m_Base_P2P_Api = api;
		}

		/**
		 * The outer field is cleared only while it holds this thread's api. Called from another
		 * thread, this only ends the loop; the decoding thread then releases the codec itself.
		 * Exceptions from stop or release are swallowed, so this can run with no codec or a
		 * released one and still reset the flags.
		 */
		public void stopDecoding() {
			running = false;
			if (m_Base_P2P_Api == api) m_Base_P2P_Api = null;
			if (Thread.currentThread() != this) return;
			try {
				codec.stop();
				codec.release();
			} catch (Exception ex) {

			}
			codec = null;
			decoding = false;
		}

		public Base_P2P_Api getApi() {
			return api;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			super.run();
			// If configuration fails, decoding stays false, the loop is skipped and the thread
			// goes straight to stopDecoding.
			if (!decoding) {
				decoding = configureCodec(codec);
			}

			while (running && decoding) {
				if (api != null) {
					FrameBuffer frame = api.getFrameDataNotDec();
					if (frame != null) {

						int frameType = frame.header.codecId;
						// Only codec ids 0x4e and 0x03 reach the decoder; frames with other ids
						// are still handed back below.
						if (frameType == 0x4e || frameType == 0x03) {
							// Waits at most TIME_INTERNAL microseconds for an input slot; without
							// one this frame's data is not queued, but output is still polled.
							int inIndex = codec.dequeueInputBuffer(TIME_INTERNAL);
							if (inIndex >= 0) {
								ByteBuffer buffer = inputBuffers[inIndex];
								buffer.clear();
								buffer.put(frame.data, 0, frame.dataLength);

								codec.queueInputBuffer(inIndex, 0,
										frame.dataLength, TIME_INTERNAL, 0);
							}

							MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							int outIndex = codec.dequeueOutputBuffer(info,
									TIME_INTERNAL);

							if (outIndex >= 0) {

								ByteBuffer buffer = outputBuffers[outIndex];
								// The frame keeps a reference to the output buffer, which goes
								// back to the codec just below.
								frame.yuvData.yuvbuffer = buffer;
								frame.yuvData.width = format
										.getInteger(MediaFormat.KEY_WIDTH);
								frame.yuvData.height = format
										.getInteger(MediaFormat.KEY_HEIGHT);

								// The int timestamp selects the long overload of
								// releaseOutputBuffer, which renders the buffer to the surface.
								codec.releaseOutputBuffer(outIndex, TIME_INTERNAL);
							} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

								// Refreshes the cached array so that later output indexes map to
								// the right buffers.
								outputBuffers = codec.getOutputBuffers();
							} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

								format = codec.getOutputFormat();

							}
						}

						api.unLockFrame(frame);
					}
				}
			}
			// Runs on this thread, so the codec is also stopped and released here.
			stopDecoding();
		}

		/**
		 * The parameter is replaced by a new decoder that is also stored in the field. Only
		 * IOException is caught; other exceptions end the thread.
		 */
		private boolean configureCodec(MediaCodec codec) {
			boolean ret = false;
			try {
				codec = this.codec = MediaCodec.createDecoderByType(MIME_TYPE);

				MediaFormat mediaFormat = MediaFormat.createVideoFormat(
						MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
				codec.configure(mediaFormat, getHolder().getSurface(), null, 0);
				format = codec.getOutputFormat();
				codec.start();
				inputBuffers = codec.getInputBuffers();
				outputBuffers = codec.getOutputBuffers();
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;

		}
	}
}
