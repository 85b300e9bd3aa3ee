/*
 * Sends every message to Android's error log under the given tag.
 */
package com.ixrelor.log;

import android.util.Log;

public class Logger {
    public synchronized static void log(String tag, String msg) {
        Log.e(tag, msg);
    }
}
