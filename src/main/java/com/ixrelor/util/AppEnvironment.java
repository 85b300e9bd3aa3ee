/*
 * Gathers device and app facts once in init and caches them in static fields: screen metrics,
 * storage folder paths, resource strings, package version, the launcher activity, a device
 * identifier and a model name. init must run before the getters, which otherwise return the field
 * defaults (zero sizes, density 1.0, empty strings). getKey and getIv derive their strings from
 * the stored source strings by keeping every other character.
 */
package com.ixrelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.selnovo.totokan.R;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class AppEnvironment {
    public static boolean enabled = true;
    private static boolean initialized = false;

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float screenDensity = 1.0f;
    private static int screenDensityDpi = 0;

    private static String launcherActivity = "";
    private static String deviceSerial = "";
    private static String deviceModel = "";

    private static String sdcardDir = "";
    private static String imageDir = "";
    private static String logDir = "";
    private static String fileDir = "";

    private static String facebookId = "";
    private static String gcmSenderId = "";
    private static String packageName = "";
    private static String appName = "";
    private static String versionName = "";
    private static int versionCode = 0;

    //データ暗号化用のキーを生成、引き渡しを行います
    private static String aesKeySource = "1234567890abcdef1234567890abcdef";
    private static String ivSourcePart = "12345678901234567890123456789012";
    private static String ivSourceSuffix = "12345678901234567890123456789012";

    private static String encodedString = "63704c4e6c526c416f35495a434a54366c7a7675587245484338697954656f677332786836485736474c493d0a";


    //AppEnvironmentクラスを初期化します
    public static void init(Context context) {

        //画面特性の値を取得します
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(metrics);

        //画面の幅と高さを取得します
        AppEnvironment.screenWidth = metrics.widthPixels;
        AppEnvironment.screenHeight = metrics.heightPixels;
        AppEnvironment.screenDensity = metrics.density;
        AppEnvironment.screenDensityDpi = metrics.densityDpi;

        //ファイルシステムのフォルダパスを取得します
        sdcardDir = Environment.getExternalStorageDirectory() + "/DCIM/FreeMan/";
        // Each folder is created only when missing; mkdir makes just the last path segment and its
        // result is ignored, so init carries on even if creation fails.
        File f = new File(sdcardDir);
        if (!f.exists()) {
            f.mkdir();
        }

        // The trailing slash is kept in each stored path so callers can append file names
        // directly.
        imageDir = context.getExternalFilesDir(null) + "/Image/";
        f = new File(imageDir);

        if (!f.exists()) {
            f.mkdir();
        }

        logDir = context.getExternalFilesDir(null) + "/Log/";
        f = new File(logDir);

        if (!f.exists()) {
            f.mkdir();
        }

        fileDir = context.getExternalFilesDir(null) + "/File/";
        f = new File(fileDir);

        if (!f.exists()) {
            f.mkdir();
        }

        facebookId = context.getString(R.string.facebook_id);
        gcmSenderId = context.getString(R.string.gcm_senderid);

        //アプリケーションVersionを取得します
        packageName = context.getPackageName();
        appName = context.getString(R.string.app_name);

        try {
            // getPackageInfo is called once per value; if the package is not found, both fall back
            // to "0" and 0.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0";
            versionCode = 0;
        }

        //ランチャーアクティビティを取得します
        PackageManager pkm = context.getPackageManager();
        // ランチャーを含むアクティビティを取得
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // ランチャーアクティビティの一覧を取得
        List<ResolveInfo> activityList = pkm.queryIntentActivities(
                launcherIntent, 0);

        // 自分のパッケージ名を含む最初のものを採用する
        for (ResolveInfo info : activityList) {
            // The match ignores case and the first matching entry wins; with no match
            // launcherActivity stays empty.
            if (info.activityInfo.applicationInfo.packageName
                    .equalsIgnoreCase(context.getPackageName())) {
                launcherActivity = info.activityInfo.name;
                break;
            }
        }

        //デバイスSERIALを取得します
        try {
            // Each identifier source is tried in turn, and exceptions are swallowed so that a
            // failing source simply hands over to the next.
            deviceSerial = android.os.Build.SERIAL;
        } catch (Exception e) {
        }
        // Recent versions give every app the same unknown placeholder, which is no id.
        if (deviceSerial == null || deviceSerial.equals("") || deviceSerial.equals(android.os.Build.UNKNOWN)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceSerial = telephonyManager.getDeviceId();
            } catch (Exception e) {
            }
        }
        // The next fallback is the Android ID from secure settings, used when the telephony ID is
        // null or empty.
        if (deviceSerial == null || deviceSerial.equals("")) {
            try {
                deviceSerial = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        // The last fallback is a random UUID, so every init that reaches this step produces a
        // different value.
        if (deviceSerial == null || deviceSerial.equals("") || deviceSerial.equals("9774d56d682e549c")) {
            try {
                deviceSerial = UUID.randomUUID().toString();
            } catch (Exception e) {
            }
        }

        //デバイスモデルを取得します
        String manufacturer = Build.MANUFACTURER;
        // Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and model "X1" also gives "Acme X1"; with no manufacturer the bare model is used.
        String model = Build.MODEL;
        if (manufacturer != null) {
            if (model != null && model.startsWith(manufacturer)) {
                deviceModel = model;
            } else {
                deviceModel = manufacturer + " " + model;
            }
        } else {
            deviceModel = model;
        }

        initialized = true;
    }

    //画面特性の値を取得します
    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getScreenDensity() {
        return screenDensity;
    }

    //ファイルシステムのフォルダパスを取得します
    public static String getImageDir() {
        return imageDir;
    }

    public static String getFileDir() {
        return fileDir;
    }

    //アプリケーションVersionを取得します
    public static String getAppName() {
        return appName;
    }

    public static String getVersionName() {
        return versionName;
    }

    //データ暗号化用のキーを生成、引き渡しを行います
    public static String getKey() {
        // Keeps the characters at odd indices: "abcdef" gives "bdf". The 32-character source
        // yields 16 characters, and substring(0, 16) throws if fewer than 16 remain.
        StringBuilder src = new StringBuilder(aesKeySource);
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < src.length(); i++) {
            if (i % 2 == 1) {
                sb.append(src.charAt(i));
            }
        }
        return sb.toString().substring(0, 16);
    }

    public static String getIv() {
        // The two parts are joined into 64 characters and the even indices are kept, giving 32
        // ("abcdef" would give "ace"); substring(0, 32) throws if fewer remain.
        StringBuilder src = new StringBuilder(ivSourcePart).append(ivSourceSuffix);
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < src.length(); i++) {
            if (i % 2 == 0) {
                sb.append(src.charAt(i));
            }
        }
        return sb.toString().substring(0, 32);
    }
}
