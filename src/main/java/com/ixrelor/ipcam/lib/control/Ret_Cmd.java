package com.ixrelor.ipcam.lib.control;

/**
 * A command reply from a camera. The type array is copied, since readers reuse theirs.
 */
public class Ret_Cmd {

	public int[] ioCtrlType = null;
	public byte[] data = null;

	public Ret_Cmd(int[] ioCtrlType, byte[] data) {
		this.ioCtrlType = ioCtrlType == null ? null : ioCtrlType.clone();
		this.data = data;
	}
}
