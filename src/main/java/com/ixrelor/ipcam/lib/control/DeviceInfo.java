/*
 * Two camera version strings, each starting empty rather than null.
 */
package com.ixrelor.ipcam.lib.control;

public class DeviceInfo {
	public String apiVersion = "";
	public String firmVersion = "";
}
