/*
 * Builds JSON bodies for the login and device-sync endpoints and hands them to
 * HttpClient.requestAsync, which sends them on a background thread. The status passed in (5001 for
 * login, 5000 for sync) comes back as the statuscode of the callback's onResponse.
 */
package com.ixrelor.net;

import com.ixrelor.activity.main.Base_Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService {


	public synchronized static void login(Base_Activity activity,
			RequestCallback cb, String email, String password) {

		if (activity != null) {
			// Shown before the request starts; nothing in this class dismisses it.
			activity.showLoadingDialog("", "");
		}

		String url = "https://auth.service.example/api/users/login";
		JSONObject body = new JSONObject();

		// Any JSON error is swallowed, so the request is still sent with whatever fields were
		// added before it.
		try {
			body.put("realm", "example-realm");
			body.put("email", email.trim());
			body.put("password", password.trim());
		} catch (Exception ex) {
		}

		HttpClient.requestAsync(5001, cb, url, "POST", body, false, null);

	}

	public synchronized static void syncDevices(Base_Activity activity,

	RequestCallback cb, ArrayList<DeviceEntry> deviceList, String userId) {
		String url = String
				.format("https://api.service.example/api/Devices/%s/sync-devices",
						userId);

		JSONObject body = new JSONObject();

		JSONArray ids = new JSONArray();

		// One ID per entry, in list order; an empty list sends an empty array.
		for (DeviceEntry device : deviceList) {
			ids.put(device.deviceId);
		}

		try {
			body.put("device_id", ids);
			body.put("device_type", "0");
			body.put("app_id", "YOUR_APP_ID");
		} catch (Exception ex) {
		}

		// With a null callback, HttpClient's handler finds no payload and delivers no response for
		// this request.
		HttpClient.requestAsync(5000, null, url, "POST", body, false, null);

	}

}
