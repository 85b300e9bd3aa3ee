package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

/**
 * A SkyNet command: SkyNet frames its commands with the PPCS heads, so it is a PPCS command too.
 */
public class SkyNet_CMD extends PPCS_CMD {

	public SkyNet_CMD(int ioType, ByteBuffer ioCtrlBuf) {
		super(ioType, ioCtrlBuf);
	}
}
