package com.ixrelor.ipcam.lib.control;

/**
 * One received video frame: its header, the coded bytes, and the picture once decoded.
 */
public class FrameBuffer {
	public FrameHeader header = new FrameHeader();
	/** As large as the readers' buffers. */
	public byte[] data = new byte[384 * 1024];
	public int dataLength = 0;
	/** Which reader filled it: 0 TUTK, 1 PPCS, 2 SkyNet, 3 Jeilin Wi-Fi. */
	public int frameNo = 0;
	/** When it was made, in milliseconds, or 0. */
	public long time = 0;
	/** The decoded picture, kept for reuse when the frame goes back to its pool. */
	public YUVData yuvData = null;

	public FrameBuffer(long time) {
		this.time = time;
	}

	public boolean isKeyFrame() {
		return header.keyFrame;
	}
}
