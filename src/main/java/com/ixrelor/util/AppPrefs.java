/*
 * Stores small app settings in a private SharedPreferences file named "MySports". initialize must
 * run first: it creates the shared instance and opens the file, and getInstance returns null until
 * then, while repeated calls keep the first ones. Every write commits synchronously; while the
 * file is not open, writes do nothing and reads return the caller's default.
 */
package com.ixrelor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static SharedPreferences _prefs = null;
    private static AppPrefs _instance = null;

    public static synchronized void initialize(Context context) {
        if (_instance == null) {
            _instance = new AppPrefs();
        }
        if (_prefs == null) {
            // 設定ファイルを開く
            _prefs = context.getSharedPreferences("MySports", Context.MODE_PRIVATE);
        }
    }

    public static synchronized AppPrefs getInstance() {
        return _instance;
    }

    public synchronized void setTemperatureCelsius(boolean is_cel) {
        // Key spellings such as "IsTempureC" are the stored names, so renaming one would lose the
        // values already saved under it.
        putBoolean("IsTempureC", is_cel);
    }

    public synchronized boolean isTemperatureCelsius() {
        return getBoolean("IsTempureC", false);
    }

    public synchronized void set12Hour(boolean is_12) {
        putBoolean("Is12", is_12);
    }

    public synchronized boolean is12Hour() {
        return getBoolean("Is12", false);
    }

    public synchronized void setVoiceEnabled(String name, boolean is) {
        // The key is the given name plus a suffix, so each name keeps its own flag; voice defaults
        // to on, and speak below defaults to off.
        putBoolean(name + "_IsVoice", is);
    }

    public synchronized boolean isVoiceEnabled(String name) {
        return getBoolean(name + "_IsVoice", true);
    }

    public synchronized void setSpeakEnabled(String name, boolean is) {
        putBoolean(name + "_IsSpeak", is);
    }

    public synchronized boolean isSpeakEnabled(String name) {
        return getBoolean(name + "_IsSpeak", false);
    }

    public synchronized void putString(String name, String value) {
        if (_prefs != null) {
            // 設定を保存する
            SharedPreferences.Editor editor = _prefs.edit();
            editor.putString(name, value);
            editor.commit();
        }
    }

    public synchronized String getString(String name, String default_value) {
        String ret = default_value;

        if (_prefs != null) {
            String tmp = _prefs.getString(name, default_value);
            // A stored empty string counts as unset: with "" saved and default "x", the result is
            // "x".
            if (tmp != null && !tmp.equals("")) {
                ret = tmp;
            }
        }

        return ret;
    }

    public synchronized void putBoolean(String name, boolean value) {
        if (_prefs != null) {
            // 設定を保存する
            SharedPreferences.Editor editor = _prefs.edit();
            editor.putBoolean(name, value);
            editor.commit();
        }
    }

    public synchronized boolean getBoolean(String name, boolean default_value) {
        boolean ret = default_value;

        if (_prefs != null) {
            ret = _prefs.getBoolean(name, default_value);
        }

        return ret;
    }
}
