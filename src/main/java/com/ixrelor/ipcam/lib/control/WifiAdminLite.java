package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the add-camera screens use it, over Android's WifiManager.
 */
public class WifiAdminLite {
	private WifiManager wifiManager;

	public WifiAdminLite(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The joined network's name, in quotes as Android gives it.
	 */
	public String getSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null || info.getSSID() == null ? "" : info.getSSID();
	}

	/**
	 * The phone's IPv4 address on Wi-Fi, its first byte lowest.
	 */
	public int getIpAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/**
	 * WifiManager's state: 3 is WIFI_STATE_ENABLED.
	 */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	public List<ScanResult> getScanResults() {
		return wifiManager.getScanResults();
	}

	/**
	 * Joins the network ssid, adding it first: WPA with a password, open without one. False when
	 * Android refuses it.
	 */
	public boolean connect(String ssid, String pw) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid.replace("\"", "") + "\"";
		if (pw == null || pw.isEmpty()) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pw + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		int networkId = wifiManager.addNetwork(config);
		return networkId != -1 && wifiManager.enableNetwork(networkId, true);
	}
}
