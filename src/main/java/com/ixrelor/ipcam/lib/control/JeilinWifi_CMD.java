/*
 * Pairs an IO control type code with a raw command buffer, stored and returned as the same array.
 */
package com.ixrelor.ipcam.lib.control;

public class JeilinWifi_CMD extends Base_CMD{

	int ioType=0;
	byte[] iocmd=new byte[0];
	public JeilinWifi_CMD(int ioType,byte[] iocmd)
	{
		this.ioType=ioType;
		this.iocmd=iocmd;
	}
	
	public int getIoType()
	{
		return ioType;
	}
	
	public byte[] getIoCtrlBuf()
	{
		return iocmd;
	}
}
