/*
 * Serializable record of a device's uuid, ip, port and type.
 */
package com.ixrelor.ipcam.lib.control;

import java.io.Serializable;

public class LanSearchData implements Serializable {	
	public String uuid = "";
	public String ip = "";
	public int port = 0;
	public String type = "";
}
