/*
 * Thin wrapper over the JPush push SDK. init turns on SDK debug mode and then starts the SDK, and
 * getRegistrationID asks the SDK for this device's registration ID. The constants copy JPush's
 * broadcast action names and intent extra keys, so code that receives push broadcasts can match
 * intents and read their extras through this class alone.
 */
package com.ixrelor.ipcam.lib.Notify;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class IPCamNotify {

    /**
     * 初期化を行います
     */
    public static synchronized void init(Context context)
    {
        // Debug mode is switched on at every init call, before the SDK is started.
        JPushInterface.setDebugMode(true);   // Set debug mode

        JPushInterface.init(context);
    }

    /**
     * Get registration ID after SDK startup.
     * <br/>デバイスIDを取得します
     */
    public static synchronized String getRegistrationID(Context context)
    {
        return JPushInterface.getRegistrationID(context);
    }

    //定数
    //レジストレーションIDを受信します
    public final static String ACTION_REGISTRATION_ID = JPushInterface.ACTION_REGISTRATION_ID;

    //メッセージを受信します
    public final static String ACTION_MESSAGE_RECEIVED = JPushInterface.ACTION_MESSAGE_RECEIVED;

    //通知を受信します
    public final static String ACTION_NOTIFICATION_RECEIVED = JPushInterface.ACTION_NOTIFICATION_RECEIVED;

    //通知をタップします
    public final static String ACTION_NOTIFICATION_OPENED = JPushInterface.ACTION_NOTIFICATION_OPENED;

    public static final String ACTION_RICHPUSH_CALLBACK = JPushInterface.ACTION_RICHPUSH_CALLBACK;

    //ネットワーク状態変更のイベント
    public static final String ACTION_CONNECTION_CHANGE = JPushInterface.ACTION_CONNECTION_CHANGE;

    //レジストレーションIDを受信します
    public static final String EXTRA_REGISTRATION_ID = JPushInterface.EXTRA_REGISTRATION_ID;

    /**
     * Intent extra key under which the content of a pushed message is read.
     */
    public final static String EXTRA_MESSAGE = JPushInterface.EXTRA_MESSAGE;
    //notification IDを返します
    public final static String EXTRA_NOTIFICATION_ID = JPushInterface.EXTRA_NOTIFICATION_ID;

    //現在の接続状態
    public static final String EXTRA_CONNECTION_CHANGE = JPushInterface.EXTRA_CONNECTION_CHANGE;

    /**
     * Extra key copied unchanged from JPush, like every constant in this class, so the two name
     * sets never differ.
     */
    public static final String EXTRA_EXTRA = JPushInterface.EXTRA_EXTRA;
}
