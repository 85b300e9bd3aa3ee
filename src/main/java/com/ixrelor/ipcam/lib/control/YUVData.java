package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

/**
 * A decoded picture in planar YUV 4:2:0: the Y plane, then U, then V.
 */
public class YUVData {
	public int width = 0;
	public int height = 0;
	public ByteBuffer yuvbuffer = null;

	public YUVData(int width, int height, ByteBuffer yuvbuffer) {
		this.width = width;
		this.height = height;
		this.yuvbuffer = yuvbuffer;
	}
}
