/*
 * Pairs a command type with a raw byte payload; the payload starts empty but takes whatever the
 * constructor gets.
 */
package com.ixrelor.ipcam.lib.control;

public class TUTK_CMD extends Base_CMD {

	int ioType = 0;
	byte[] ioCtrlBuf = new byte[0];

	public TUTK_CMD(int ioType, byte[] ioCtrlBuf) {
		this.ioType = ioType;
		this.ioCtrlBuf = ioCtrlBuf;
	}

	public int getIoType() {
		return ioType;
	}

	public byte[] getIoCtrlBuf() {
		return ioCtrlBuf;
	}
}
