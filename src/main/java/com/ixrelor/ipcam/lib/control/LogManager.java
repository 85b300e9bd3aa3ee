package com.ixrelor.ipcam.lib.control;

import android.util.Log;

/**
 * Logger of the P2P layer: log follows IpCamManager.m_showLog, debug follows m_showDebug, and
 * errors are always written.
 */
public class LogManager {

	public static void log(String tag, String msg) {
		if (IpCamManager.m_showLog)
			Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (IpCamManager.m_showDebug)
			Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
