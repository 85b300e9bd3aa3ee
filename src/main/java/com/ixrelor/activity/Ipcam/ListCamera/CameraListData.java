/*
 * Holds one camera row's state: its id, password and stored entry, plus swipe, LED and reply flags
 * shared by the adapter and the activity.
 */
package com.ixrelor.activity.Ipcam.ListCamera;

import com.ixrelor.net.DeviceEntry;

public class CameraListData {
	public String did = "";
	public int ledValue;
	public String password = "";
	public DeviceEntry cameraInfo = null;
	boolean swiped = false;
	boolean ledOn = false;
	boolean connectSent = false;
	boolean gotResp = true;
	
}
