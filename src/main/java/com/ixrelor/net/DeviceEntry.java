package com.ixrelor.net;

/**
 * Plain holder for one device: id, name, address and port.
 */
public class DeviceEntry {
	public String deviceId = "";
	public String deviceName = "";
	public String address = "";
	public int port = 0;

	public DeviceEntry(String did, String name, String ad, int po) {
		deviceId = did;
		deviceName = name;
		address = ad;
		port = po;
	}

}
