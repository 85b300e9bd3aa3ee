package com.ixrelor.net;

/**
 * Plain holder for one device: id, password, name and model.
 */
public class DeviceEntry {
	public String deviceId = "";
	public String password = "";
	public String name = "";
	public int model = 0;

	public DeviceEntry(String did, String pw, String name, int model) {
		deviceId = did;
		password = pw;
		this.name = name;
		this.model = model;
	}

}
