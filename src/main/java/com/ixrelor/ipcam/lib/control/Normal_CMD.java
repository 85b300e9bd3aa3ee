package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

/**
 * A command of no particular protocol; IpCamManager.sendIOCmd rewraps it for the camera's one.
 */
public class Normal_CMD extends Base_CMD {

	int ioType = 0;
	ByteBuffer ioCtrlBuf = null;

	public Normal_CMD(int ioType, ByteBuffer ioCtrlBuf) {
		this.ioType = ioType;
		this.ioCtrlBuf = ioCtrlBuf;
	}
}
