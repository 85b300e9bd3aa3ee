package com.ixrelor.ipcam.lib.control;

import com.p2p.pppp_api.AVFrameHead;

/**
 * The codec and key-frame flag of one frame, read from the head each transport sends.
 */
public class FrameHeader {
	public int codecId = 0;
	public boolean keyFrame = false;
	public int flags = 0;

	/**
	 * TUTK's 24-byte frame info, little-endian: codec u16 at 0, flags at 2 (bit 0: key frame).
	 */
	public void parseHeader(byte[] frmInfo, int frameSize) {
		codecId = (frmInfo[0] & 0xFF) | (frmInfo[1] & 0xFF) << 8;
		flags = frmInfo[2] & 0xFF;
		keyFrame = (flags & 1) != 0;
	}

	/**
	 * PPCS's 16-byte frame head, whose flag 0 marks a key frame.
	 */
	public void setFromAvFrameHead(AVFrameHead head) {
		setFrom(head);
		keyFrame = flags == 0;
	}

	/**
	 * SkyNet's 16-byte frame head, whose flags follow TUTK's: bit 0 marks a key frame.
	 */
	public void setFromAvFrameHeadAlt(AVFrameHead head) {
		setFrom(head);
		keyFrame = (flags & 1) != 0;
	}

	/**
	 * A frame that carries no head of its own, only its data: one whole picture, so a key frame,
	 * of MJPEG (79) when the data starts with JPEG's FF D8.
	 */
	public void setAudioFrame(byte[] data) {
		codecId = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 ? 79 : 0;
		keyFrame = true;
		flags = 0;
	}

	private void setFrom(AVFrameHead head) {
		codecId = head.getCodecID();
		flags = head.getFlag();
	}
}
