/*
 * Holds the process-wide database helper, its three DAOs, the audio record manager, the P2P camera
 * manager and the sound player. onCreate creates them once, and the getters hand them out.
 * getDbHelper, the DAO getters and getNotifier rebuild a missing object on demand. Each DAO getter
 * goes through getDbHelper, so the DAOs share one helper. releaseResources is reached from
 * onTerminate or called directly, and it closes the DAOs and then the helper.
 */
package com.ixrelor.application;

import android.app.Application;
import android.view.ViewConfiguration;

import com.ixrelor.db.CalendarDao;
import com.ixrelor.db.CameraDao;
import com.ixrelor.db.DbHelper;
import com.ixrelor.db.SettingDao;
import com.ixrelor.ipcam.lib.Notify.IPCamNotify;
import com.ixrelor.ipcam.lib.control.AudioRecordManager;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.sound.SoundPlayer;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.AppPrefs;
import com.selnovo.totokan.R;

import java.io.InputStream;

/**
 * 用于保存和管理一些全局共享的数据对象
 */
public class MyApplication extends Application {
    /* 数据库操作类 */
    private DbHelper dbHelper = null;
    private CalendarDao calendarDao = null;
    private CameraDao cameraDao = null;
    private SettingDao settingDao = null;
    /* 本机录音播放管理类 */
    private AudioRecordManager audioRecordManager = null;
    /* P2P模块管理类 */
    private IpCamManager ipCamManager = null;
    /* 铃声播放类 */
    private SoundPlayer notifier = null;

    /**
     * Order matters: environment and preferences are set up before the database, and all three
     * DAOs are built on the single helper held in dbHelper.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 设置应用程序运行环境
        AppEnvironment.init(this);
        // 设置用户偏好
        AppPrefs.initialize(this);
        // 打开数据库
        dbHelper = new DbHelper(this);
        // Going through getDbHelper rather than creating a new DbHelper keeps the DAOs on the
        // helper just assigned above.
        calendarDao = new CalendarDao(getDbHelper());
        cameraDao = new CameraDao(getDbHelper());
        settingDao = new SettingDao(getDbHelper());
        // 初始化本地客户端录音播放模块
        audioRecordManager = AudioRecordManager.getInstance();
        // 初始化P2P模块
        IPCamNotify.init(this);
        // initP2P is a static call made before getInstance, so the manager instance is fetched
        // only after the P2P layer has been initialised.
        IpCamManager.initP2P();
        ipCamManager = IpCamManager.getInstance();
        ipCamManager.setShowLog(false);
        ipCamManager.setDebug(false);
        // initFec takes two inputs: this raw resource stream and the device's scaled maximum fling
        // velocity. setFecResolution is applied after initFec.
        InputStream iStream = getResources().openRawResource(R.raw.test6_para);
        ipCamManager.initFec(iStream, ViewConfiguration.get(this).getScaledMaximumFlingVelocity());
        ipCamManager.setFecResolution(1, 560);

        // 获取Notifier实例
        notifier = SoundPlayer.getInstance(this);
    }

    @Override
    public void onTerminate() {
        releaseResources();
        super.onTerminate();
    }

    /** 应用程序退出,释放应用程序内加载的资源 */
    public void releaseResources() {

        // 释放本机录音资源
        try {
            // Any exception from releasing the recorder is swallowed, including one thrown because
            // the manager is null, so the database closes below still run.
            audioRecordManager.uninitAudioRecord();
        } catch (Exception e) {
        }

        // DAOs are closed before the helper they were built on. Each null check lets this method
        // run even if onCreate did not reach that object.
        if (cameraDao != null) {
            cameraDao.close();
        }
        if (settingDao != null) {
            settingDao.close();
        }
        if (calendarDao != null) {
            calendarDao.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * 用于访问应用程序配置属性
     */
    public synchronized AppPrefs getAppConfig() {
        // If AppPrefs has no instance yet, it is initialised with this context and read again.
        // synchronized keeps two callers from initialising it at the same time.
        AppPrefs appConfig = AppPrefs.getInstance();
        if (appConfig == null) {
            AppPrefs.initialize(this);
            appConfig = AppPrefs.getInstance();
        }

        return appConfig;
    }

    /*
     * 用于获取notifier句柄
     */
    public synchronized SoundPlayer getNotifier() {
        if (notifier == null) {
            notifier = SoundPlayer.getInstance(this);
        }

        return notifier;
    }

    /*
     * 用于获取dbHelper句柄
     */
    public DbHelper getDbHelper() {
        // Creates and caches the helper if the field is still null, so a DAO getter called before
        // onCreate assigns dbHelper still gets a helper.
        if (dbHelper == null) {
            dbHelper = new DbHelper(this);
        }

        return dbHelper;
    }

    /*
     * 用于获取cameraDao句柄
     */
    public CameraDao getCameraDao() {
        if (cameraDao == null) {
            cameraDao = new CameraDao(getDbHelper());
        }

        return cameraDao;
    }

    /*
     * 用于获取settingDao句柄
     */
    public SettingDao getSettingDao() {
        if (settingDao == null) {
            settingDao = new SettingDao(getDbHelper());
        }

        return settingDao;
    }
}
