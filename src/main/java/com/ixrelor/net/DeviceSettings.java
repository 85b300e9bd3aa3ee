package com.ixrelor.net;

public class DeviceSettings {
	public String name = "";
	public String password = "";
	public String bitDepth = "24";
	public String channelLayout = "C";
	public int sampleRate = 0;

	/**
	 * The constructor replaces every field, including the "24" and "C" defaults.
	 */
	public DeviceSettings(String n, String pw, String bd, String lay, int rate) {
		name = n;
		password = pw;
		bitDepth = bd;
		channelLayout = lay;
		sampleRate = rate;
	}
}
