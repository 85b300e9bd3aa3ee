package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

public class SkyNet_CMD extends Base_CMD {

	int ioType = 0;
	ByteBuffer ioCtrlBuf = null;

	public SkyNet_CMD(int ioType, ByteBuffer ioCtrlBuf) {
		this.ioType = ioType;
		this.ioCtrlBuf = ioCtrlBuf;
	}

	public int getIoType() {
		return ioType;
	}

	public ByteBuffer getIoCtrlBuf() {
		return ioCtrlBuf;
	}
}
