/*
 * Runs HTTP requests on their own threads and returns the results through one static Handler.
 * requestAsync wraps each outcome in an HttpResult, tags it with the caller's callback and status,
 * and posts it as message 6000. The handler then calls onResponse on the thread it is bound to.
 * cleanOldFiles separately deletes files in the image directory by age.
 */
package com.ixrelor.net;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

import com.ixrelor.http.Envelope;
import com.ixrelor.http.HttpRequest;
import com.ixrelor.http.HttpResult;
import com.ixrelor.util.AppEnvironment;

public class HttpClient {

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class.
	 * Messages 6000, 6100 and 6200 go to onResponse, onMessage and onResult respectively, and any
	 * with a null object or listener are dropped.
	 */
	public static Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 6000)// QUERY ANSWER RESULT BACK
			{
				if (msg.obj != null) {
					HttpResult hr = (HttpResult) msg.obj;

					if (hr.payload != null) {
						hr.payload.onResponse(hr.status, hr);
					}
				}
			} else if (msg.what == 6100) {
				if (msg.obj != null) {
					Envelope ev = (Envelope) msg.obj;

					if (ev.payload != null) {
						ev.payload.onMessage(ev.key);
					}
				}
			} else if (msg.what == 6200) {
				if (msg.obj != null) {
					ResultHolder ev = (ResultHolder) msg.obj;

					if (ev != null && ev.listener != null) {
						ev.listener.onResult(ev);
					}
				}
			}

		}
	};

	public static synchronized void requestAsync(final int status, final RequestCallback cb, final String url, final String method, final JSONObject body, final boolean chunk, final String token) {
		// Starts a new thread for each call; synchronized covers only starting it, so requests
		// still run in parallel.
		new Thread() {
			public void run() {
				HttpResult hr = null;

				try {

					HttpRequest http = new HttpRequest(url, method, true, true, token);

					if (method.equals("POST")) {
						http.setBody(body, chunk);
						hr = http.execute();
					} else if (method.equals("GET")) {
						hr = http.executeGet();
					}

				} catch (Exception ex) {
					// Any failure becomes an empty HttpResult, so the callback is still called
					// with the caller's status.
					hr = new HttpResult();
				} finally {
					// The finally block posts a result on both success and failure.
					hr.payload = cb;
					hr.status = status;

					Message msg = new Message();
					msg.what = 6000;// QUERY ANSWER RESULT
					msg.obj = hr;
					mainHandler.sendMessage(msg);
				}
			}
		}.start();

	}

	public static synchronized void cleanOldFiles(int keepDays) {
		Calendar c = Calendar.getInstance();
		long fileAge = 0;
		File  imageDir = new File(AppEnvironment.getImageDir());

		// Does nothing when the image directory is missing or is not a directory.
		if (imageDir.exists() && imageDir.isDirectory()) {
			File[] files = imageDir.listFiles();

			for (int i = 0; i < files.length; i++) {
				fileAge = c.getTimeInMillis() - files[i].lastModified();

				// Deletes files whose age differs from now by more than keepDays days; 3 days is
				// 259,200,000 ms. Because of Math.abs, files dated far in the future are deleted
				// too.
				if (Math.abs(fileAge) > 60L * 1000 * 60 * 24 * keepDays) {
					files[i].delete();
				}

			}

		}

	}

}
