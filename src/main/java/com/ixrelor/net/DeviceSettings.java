/*
 * Holds one device's display settings. The only constructor overwrites every field, including the
 * defaults "24", "C" and 0.
 */
package com.ixrelor.net;

public class DeviceSettings {
	public String did = "";
	public String imagePath = "";
	public String timeClock = "24";
	public String temperature = "C";
	public int nonStop = 0;

	public DeviceSettings(String did, String imagePath, String timeClock, String temperature, int nonStop) {
		this.did = did;
		this.imagePath = imagePath;
		this.timeClock = timeClock;
		this.temperature = temperature;
		this.nonStop = nonStop;
	}
}
