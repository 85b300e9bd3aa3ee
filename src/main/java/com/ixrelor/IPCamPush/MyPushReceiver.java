/*
 * Handles JPush broadcasts according to their action. A new registration ID is saved in AppPrefs
 * under "JpushRegID". Custom messages, rich-push callbacks and connection changes are only logged,
 * and a notification that merely arrives is ignored. When the user opens a notification,
 * forwardPushToApp uses isAppOnTop to choose a route and passes on the first word of the alert
 * text, taken by extractDeviceData.
 */
package com.ixrelor.IPCamPush;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import com.ixrelor.activity.main.Start_Activity;
import com.ixrelor.log.Logger;
import com.ixrelor.util.AppPrefs;

public class MyPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regID = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			// Overwrites any ID stored by an earlier registration broadcast.
			AppPrefs.getInstance().putString("JpushRegID", regID);
			Logger.log("JpushReceiver", "Registration Id=>" + regID);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String extra = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			Logger.log("JpushReceiver", "define message=>" + extra);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// nothing to do until the notification is opened
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Logger.log("JpushReceiver", "user click notify");
			forwardPushToApp(context, bundle);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Logger.log("JpushReceiver", "用戶收到RICH PUSH CALLBACK=>" + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Logger.log("JpushReceiver", intent.getAction() + " connected state change to " + connected);
		} else {
			Logger.log("JpushReceiver", "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * If the app is not in front, this starts Start_Activity in a new task; otherwise it
	 * broadcasts "com.selnovo.PixCam" to the running app. Both carry the alert's first word as
	 * "device_data".
	 */
	private void forwardPushToApp(Context context, Bundle bundle) {
		Bundle forwardData = null;

		if (!isAppOnTop(context)) {
			Log.d("jpush", "app not open");

			Intent intent = new Intent(context, Start_Activity.class);
			forwardData = new Bundle();
			forwardData.putString("device_data", extractDeviceData(bundle.getString(JPushInterface.EXTRA_ALERT)));
			intent.putExtras(forwardData);
			// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
			// removes activities above an existing Start_Activity in that task, so it is brought
			// to the front rather than stacked again.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			Log.d("Jpush", "app open");

			// Sent as an implicit broadcast with this action, so only receivers registered for it
			// get the device_data extra.
			Intent intent = new Intent("com.selnovo.PixCam");
			forwardData = new Bundle();
			forwardData.putString("device_data", extractDeviceData(bundle.getString(JPushInterface.EXTRA_ALERT)));
			intent.putExtras(forwardData);
			context.sendBroadcast(intent);
		}
	}

	private String extractDeviceData(String alert) {
		// Splits on single spaces and keeps the first piece. "CAM123 motion detected" gives
		// "CAM123", an alert with no space is returned whole, and one starting with a space gives
		// "".
		String[] pushArr = alert.split(" ");
		return pushArr[0];
	}

	/**
	 * Checks whether the top activity of the most recent task belongs to this app; with no task,
	 * it does not.
	 */
	private boolean isAppOnTop(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		if (taskInfo.isEmpty()) {
			return false;
		}
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		// Compares packages, not classes, so any activity of this app on top counts as the app
		// being in front.
		if (componentInfo.getPackageName().equals(context.getPackageName())) {
			return true;
		}
		return false;
	}
}
