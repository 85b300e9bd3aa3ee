/*
 * Keeps one connection object per device ID, picks its transport class from the shape of the ID,
 * and routes the caller's connect, stream, recording and command requests to that object through
 * instanceof checks. Results from the connection objects and from the LAN searches come back as
 * Messages to one Handler, which forwards them to the single registered IpCamInterFace. A caller
 * gets the shared instance, registers a listener, calls initP2PApi for a did, and only then uses
 * the per-did methods, because most of them look the did up in the registry. Static fields also
 * hold settings shared by all connections and the state of the native fisheye library that
 * initFec, setFecResolution and setFecMode set up in that order.
 */
package com.ixrelor.ipcam.lib.control;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IFrameTimer;
import com.p2p.pppp_api.AVStreamIO_Proto;
import com.selnovo.iot.SkyNetAPI;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import main.java.photos.panaroma360.fec.nativeLib;

public class IpCamManager
{
	public static final String Version = "20160425_1";
	public static final String AuthDate = "20180701";
	
	/**
	 * getConnectStatus returns DEV_DISCONNECT for a did that has no registered connection object.
	 */
	public static final int DEV_DISCONNECT = 0, DEV_CONNECTING = 1, DEV_CONNECTED = 2, DEV_INVALID_PWD = 3;

	/**
	 * These codes are also the Message.what values that m_Handler switches on. Action_DisConnect
	 * and Action_No have no case there, so messages with those codes reach no callback.
	 */
	public static final int Action_No = -1, Action_LanSearch = 0, Action_Connect = 1, Action_DisConnect = 2,
			Action_CmdOut = 3, Action_CmdIn = 4, Action_Video = 5, Action_ETC = 10;

	/**
	 * Keyed by did. initP2PApi adds entries, and unInit and unInitAll remove them. Nearly every
	 * per-did method starts with a lookup here.
	 */
	private HashMap<String, Base_P2P_Api> m_Base_P2P_Apis = new HashMap<>();
	
	/**
	 * With no interface set, handleMessage drops every result.
	 */
	private IpCamInterFace m_IpCamInterFace = null;

	/**
	 * Created by the first getInstance call and then reused.
	 */
	private static IpCamManager m_Instance = null;
	
	/**
	 * Static, so one value is shared by every manager; only the getter and setter below touch it
	 * here.
	 */
	private static volatile long CheckConnectTime = 10000;
	
	/**
	 * Static flags, changed through the instance methods setShowLog and setDebug.
	 */
	public static boolean m_showLog = false, m_showDebug = false;
	
	/**
	 * getP2PTypeByID returns only these four values, and initP2PApi switches on them.
	 */
	public static final int P2P_Type_TUTK = 0, P2P_Type_PPCS = 1, P2P_Type_SKYNET = 2, P2P_Type_JeilinWifi = 3; 
	
	/**
	 * Both fields are written together by setDecInterface and apply to every connection, since
	 * they are static.
	 */
	public static boolean m_IsDecInterface = false;
	
	public static int m_CustomQueueSize = 10;
	
	// Dispatches the results of the P2P actions to the registered interface
	private Handler m_Handler = new Handler()
	{
		// A Handler built with no Looper argument uses the Looper of the thread that creates it.
		// Here that is the thread that first calls getInstance, so every callback runs on that
		// thread.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// A null obj is passed to onLanSearch as null instead of being cast.
			case Action_LanSearch:
				if (m_IpCamInterFace != null)
				{
					if (msg.obj != null)
						m_IpCamInterFace.onLanSearch((ArrayList) msg.obj);
					else
						m_IpCamInterFace.onLanSearch(null);
				}
				break;

			case Action_Connect:
				if (m_IpCamInterFace != null)
					m_IpCamInterFace.onConnect((P2p_Action_Response) msg.obj);
				break;

			case Action_CmdOut:
				if (m_IpCamInterFace != null)
					m_IpCamInterFace.onCmdOut((P2p_Action_Response) msg.obj);
				break;

			case Action_CmdIn:
				if (m_IpCamInterFace != null)
					m_IpCamInterFace.onCmdIn((P2p_Action_Response) msg.obj);
				break;

			case Action_Video:
				if (m_IpCamInterFace != null)
					m_IpCamInterFace.onVideo((P2p_Action_Response) msg.obj);
				break;

			// The three fields of P2p_Action_ETC become the three arguments of onActionFinish.
			case Action_ETC:
				if (m_IpCamInterFace != null)
				{
					P2p_Action_ETC etc = (P2p_Action_ETC) msg.obj;
					m_IpCamInterFace.onActionFinish(etc.did, etc.action, etc.object);
				}
				break;

			// Unlisted codes, such as Action_DisConnect, end here without a callback.
			default:
				break;
			}
		}
	};
	
	/**
	 * checkAuth always returns true, so this never returns null. The first call must come from a
	 * thread that has a Looper, because it builds m_Handler.
	 */
	public static IpCamManager getInstance()
	{
		if (!checkAuth())
			return null;
		else
		{
			if (m_Instance == null)
				m_Instance = new IpCamManager();
			return m_Instance;
		}
	}
	
	/**
	 * Only the SkyNet library is set up here. Both lanSearch methods call TutkP2pApi.initLibrary
	 * themselves before they search.
	 */
	public static void initP2P()
	{
		SkyNetP2pApi.initSkyNet();
	}
	
	/**
	 * Shuts down all three native libraries but leaves m_Base_P2P_Apis as it is, so registered
	 * objects stay in the map.
	 */
	public static void deInitP2P()
	{
		TutkP2pApi.deinitLibrary();
		SessionConnector.deinitPpcs();
		SkyNetP2pApi.deInitSkyNet();
	}
	
	/**
	 * Only true has an effect; false does not undo an earlier call. setForceRelay behaves the same
	 * way.
	 */
	public static void setChinaMobile(boolean isChinaMobile)
	{
		if (isChinaMobile)
			SkyNetAPI.notReuseLocalPort();
	}
	
	public static void setForceRelay(boolean isForceRelay)
	{
		if (isForceRelay)
			SkyNetAPI.forceRelay();
	}
	
	/**
	 * Always true, so the null branches in getInstance and initP2PApi are never taken.
	 */
	private static boolean checkAuth()
	{
		return true;
	}
	
	/**
	 * did must belong to a registered SkyNet or PPCS connection. Otherwise the cast or the call
	 * throws. PPCS gives 0, which keeps the default transfer mode.
	 */
	public int getConnectMode(String did)
	{
		if (did == null || did.isEmpty())
			return -1;
		else if (getP2pApi(did) instanceof SessionConnector)
			return 0;
		else
		{
			SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)getP2pApi(did);
			return skyNetP2pApi.getConnectMode();
		}
	}
	
	/**
	 * One file name and one flag for the whole manager, not one per did. A download on any device
	 * uses these same two fields.
	 */
	private String _dlFile;
	private boolean _isDownload = false;
	
	/**
	 * stopDownload does not clear _dlFile, so after a stop this still returns the last name passed
	 * to startDownload.
	 */
	public String get_dlFile() {
		return _dlFile;
	}
	
	/**
	 * A second start before a stop is only logged, and _dlFile is overwritten. The did must belong
	 * to a registered SkyNet or PPCS connection. PPCS writes the file in its stream reader.
	 */
	public boolean startDownload(String did, String fileName)
	{
		// The result is false only for a null or empty argument. Otherwise it is true, whatever
		// the backend call does.
		if (did == null || did.isEmpty() || fileName == null || fileName.isEmpty())
			return false;
		else
		{
			if (_isDownload)
				LogManager.error("P2PManager", String.format("!!! %s not call stop yet !!!", _dlFile));
			LogManager.debug("P2PManager", String.format("*** startDownload (%s : %s) ", did, fileName));
			_dlFile = fileName;
			_isDownload = true;
			
			// Any object that is not a SessionConnector is cast to SkyNetP2pApi, so a TUTK or
			// JeilinWifi did makes the cast throw.
			Base_P2P_Api base_P2P_Api = getP2pApi(did);
			if (base_P2P_Api instanceof SessionConnector)
			{
				SessionConnector sessionConnector = (SessionConnector)base_P2P_Api;
				sessionConnector.startRec(fileName);
				sessionConnector.recording = true;
			}
			else
			{
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)base_P2P_Api;
				skyNetP2pApi.startRecording(fileName);
			}
		}
		
		return true;
	}
	
	/**
	 * Undoes startDownload on the same backend. The SessionConnector flag is cleared only after
	 * forceStopRec returns. A null or empty did returns at once.
	 */
	public void stopDownload(String did)
	{
		if (did == null || did.isEmpty())
			return;
		else
		{
			Base_P2P_Api base_P2P_Api = getP2pApi(did);
			if (base_P2P_Api instanceof SessionConnector)
			{
				SessionConnector sessionConnector = (SessionConnector)base_P2P_Api;
				sessionConnector.forceStopRec();
				sessionConnector.recording = false;
			}
			else
			{
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)base_P2P_Api;
				skyNetP2pApi.stopRecording();
			}
		}
	}
	
	/**
	 * The did must already be registered through initP2PApi, because the lookup result is used
	 * without a null check.
	 */
	public void setFrameTimerListener(String did, IFrameTimer frameTimer)
	{
		if (did == null || did.isEmpty() || frameTimer == null)
			return;
		else
		{
			Base_P2P_Api base_P2P_Api = getP2pApi(did);
			base_P2P_Api.setFrameTimerListener(frameTimer);
		}
	}

	/**
	 * Messages already queued go to whichever interface is set when handleMessage runs, not the
	 * one set when they were posted.
	 */
	public void setIpCamInterFace(IpCamInterFace ipCamInterFace)
	{
		this.m_IpCamInterFace = ipCamInterFace;
	}

	/**
	 * An already registered did returns its existing object, and the pw given now is ignored;
	 * changePW is the way to replace it. Only TutkP2pApi and SkyNetP2pApi receive pw.
	 */
	public Base_P2P_Api initP2PApi(String did, String pw)
	{
		if (!checkAuth())
			return null;
		else
		{
			Base_P2P_Api base_P2P_Api = m_Base_P2P_Apis.get(did);
			if (base_P2P_Api == null)
			{
				// getP2PTypeByID yields only the four listed types, so the default branch is never
				// reached. A null did throws inside that call.
				switch (getP2PTypeByID(did))
				{
				case P2P_Type_TUTK:
					base_P2P_Api = new TutkP2pApi(did, pw, m_Handler);
					m_Base_P2P_Apis.put(did, base_P2P_Api);
					break;

				case P2P_Type_PPCS:
					base_P2P_Api = new SessionConnector(did, m_Handler);
					m_Base_P2P_Apis.put(did, base_P2P_Api);
					break;

				case P2P_Type_SKYNET:
					base_P2P_Api = new SkyNetP2pApi(did, pw, m_Handler);
					m_Base_P2P_Apis.put(did, base_P2P_Api);
					break;

				case P2P_Type_JeilinWifi:
					base_P2P_Api = new JeilinWifi_P2P_Api(did, m_Handler);
					m_Base_P2P_Apis.put(did, base_P2P_Api);
					break;

				default:
					base_P2P_Api = new SkyNetP2pApi(did, pw, m_Handler);
					m_Base_P2P_Apis.put(did, base_P2P_Api);
					break;
				}
			}
			return base_P2P_Api;
		}
	}

	/**
	 * uninit runs before removal, so the object is shut down while it is still in the map. An
	 * unknown or null did does nothing.
	 */
	public void unInit(String did)
	{
		if (m_Base_P2P_Apis != null)
		{
			Base_P2P_Api base_P2P_Api = getP2pApi(did);
			if (base_P2P_Api != null)
			{
				base_P2P_Api.uninit();
				m_Base_P2P_Apis.remove(did);
			}
		}
	}

	/**
	 * Every entry's uninit runs before the map is cleared in one step.
	 */
	public void unInitAll()
	{
		LogManager.error("IPCampManager", "+++ unInitAll");
		if (m_Base_P2P_Apis != null)
		{
			for (Iterator<Map.Entry<String, Base_P2P_Api>> it = m_Base_P2P_Apis.entrySet().iterator(); it.hasNext();)
			{
				it.next().getValue().uninit();
			}
			m_Base_P2P_Apis.clear();
		}
		LogManager.error("IPCampManager", "--- unInitAll");
	}
	
	/**
	 * Only the stored base_pw field is replaced; no reconnect is started. The result is false when
	 * the did is not registered.
	 */
	public boolean changePW(String did, String pw)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
		if (base_P2P_Api != null)
		{
			base_P2P_Api.base_pw = pw;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * The field is static, while the lock is this instance; volatile is what makes the write
	 * visible to other threads.
	 */
	public synchronized void setCheckConnectTime(long checkConnectTime)
	{
		CheckConnectTime = checkConnectTime;
	}
	
	public synchronized long getCheckConnectTime()
	{
		return CheckConnectTime;
	}
	
	/**
	 * The ID must not be null, because split is called on it directly.
	 */
	public int getP2PTypeByID(String id)
	{
		int P2P_Type = P2P_Type_PPCS;
		
		// String.split drops trailing empty strings, so "A-B-" gives two parts and goes to the
		// TUTK or JeilinWifi branch, not the three-part branch.
		String[] strs = id.split("-");
		// Example: "AB-1234567-CD" has a 7-character middle part and gives SKYNET, while
		// "AB-123456-CD" has a 6-character middle part and stays PPCS.
		if (strs.length == 3)
		{
			if (strs[1].length() >= 7)
				P2P_Type = P2P_Type_SKYNET;
		}
		else
		{
			// An ID without exactly three dash-separated parts is TUTK unless it equals
			// JeilinWifi_P2P_Api.DID. For example, "ABCDEF" gives TUTK.
			if (id.equals(JeilinWifi_P2P_Api.DID))
				P2P_Type = P2P_Type_JeilinWifi;
			else
				P2P_Type = P2P_Type_TUTK;
		}
		return P2P_Type;
	}
	
	/**
	 * This and the next three setters pass the flag on to a registered object. An unknown did is
	 * ignored without error.
	 */
	public void setFec(String did, boolean b)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
		if (base_P2P_Api != null)
			base_P2P_Api.setFec(b);
	}
	
	public void setG711(String did, boolean b)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
		if (base_P2P_Api != null)
			base_P2P_Api.setG711(b);
	}
	
	public void setAEC(String did, boolean b)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
		if (base_P2P_Api != null)
			base_P2P_Api.setAEC(b);
	}
	
	public void setMediaDec(String did, boolean b)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
		if (base_P2P_Api != null)
			base_P2P_Api.setMediaDec(b);
	}
	
	/**
	 * The instance setter writes a static field, so the value holds for every manager and
	 * connection.
	 */
	public void setShowLog(boolean b)
	{
		m_showLog = b;
	}
	
	public void setDebug(boolean b)
	{
		m_showDebug = b;
	}
	
	/**
	 * queueSize is stored even when b is false.
	 */
	public void setDecInterface(boolean b,int queueSize)
	{
		m_IsDecInterface = b;
		m_CustomQueueSize = queueSize;
	}
	
	/**
	 * Requires a registered did; an unknown did makes the chained call throw.
	 */
	public YUVData getCustomDecYUVData(String did)
	{
		return getP2pApi(did).getCustomYuvData();
	}
	
	/**
	 * Static state shared with the rendering code. setFecMode sets _ow and _oh (default 640x480),
	 * and _pmode, _longitude and _latitude are also written there; _veloc comes from initFec. _fov
	 * keeps its 40.0 default because no method here changes it.
	 */
	public static int _ow = 640, _oh = 480, _initResolution, _pmode, _veloc;
	public static float _longitude, _latitude, _fov = 40.0f;
    /**
     * Direct buffer holding the 336 bytes read by initFec. It stays null until initFec runs.
     */
    public static ByteBuffer _fec;
    public static nativeLib _lib;
    /**
     * Unlike its neighbours this is an instance field. It is read only when setFecMode calls Init.
     */
    private int _radius;
    
	/**
	 * Must run before setFecMode, which calls _lib and would throw on null. Each call replaces
	 * _lib with a new nativeLib. The caller keeps ownership of input, which is not closed here.
	 */
	public void initFec(InputStream input, int velo) {
		_lib = new nativeLib();
        byte[] buffer = new byte[336];
        try {
			// A single read may return fewer than 336 bytes. The rest of the buffer then keeps its
			// initial contents, and an IOException is only printed.
			input.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
        ByteBuffer fec = ByteBuffer.allocateDirect(336);
        fec.put(buffer);
        
        _veloc = velo;
        _fec = fec;
	}
	
	/**
	 * Stores the values that the next setFecMode passes to Init, so call it before setFecMode for
	 * them to take effect.
	 */
	public void setFecResolution(int resolution, int radius) {
		_initResolution = resolution;
		_radius = radius;
	}
	
    /**
     * Resets the view angles and re-creates the native state with Clear followed by Init. Both
     * calls need _lib from initFec.
     */
    public void setFecMode(int pmode) {
    	_pmode = pmode;
    	_longitude = _latitude = 0.0f;
        // Modes 1 to 4 give 640x480, and modes 5 and 6 give 800x250. Any other mode keeps the
        // previous size: mode 7 after mode 5 stays 800x250.
        switch (pmode) {
        case 1:
            _ow = 640;
        	_oh = 480;
        	break;
        case 2:
            _ow = 640;
        	_oh = 480;
        	break;
        case 3:
            _ow = 640;
        	_oh = 480;
        	break;
        case 4:
            _ow = 640;
        	_oh = 480;
        	break;
        case 5:
            _ow = 800;
        	_oh = 250;
        	break;
        case 6:
            _ow = 800;
        	_oh = 250;
        	break;
        }
        
        _lib.Clear();
        _lib.Init(_ow, _oh, _initResolution, 4, _radius);
    }
    
    /**
     * Only the angles are zeroed; the native library is not re-initialized.
     */
    public void resetFec() {
    	_longitude = _latitude = 0.0f;
    }
    
	/**
	 * An unregistered did still produces an onConnect callback through the message below, so the
	 * listener always hears back. A registered object of a class not in the chain is not
	 * connected.
	 */
	public synchronized void connect(String did, String id)
    {
        Base_P2P_Api base_P2P_Api = getP2pApi(did);
        if (base_P2P_Api == null)
        {
            // Built with did and false and sent through the same Handler path as a real result.
            P2p_Action_Response response = new P2p_Action_Response(Action_Connect, did, 0, 0, false, null, null);
            Message msg = new Message();
            msg.what = response.action_Type;
            msg.obj = response;
            m_Handler.sendMessage(msg);
            return;
        }
        else
        {
            if (base_P2P_Api instanceof TutkP2pApi)
                ((TutkP2pApi)base_P2P_Api).connect();
            else if (base_P2P_Api instanceof SessionConnector)
                ((SessionConnector)base_P2P_Api).connect();
            else if (base_P2P_Api instanceof SkyNetP2pApi)
                ((SkyNetP2pApi)base_P2P_Api).connect();
            else if (base_P2P_Api instanceof JeilinWifi_P2P_Api)
            	((JeilinWifi_P2P_Api)base_P2P_Api).connect();
        }
    }
	
	/**
	 * The returned number depends on the backend: the AV index for TUTK, the session ID for
	 * SessionConnector, and the handle for SkyNet. -9999 means not registered or a JeilinWifi
	 * device.
	 */
	public int getConnectSession(String did)
	{
        Base_P2P_Api base_P2P_Api = getP2pApi(did);
        
        if (base_P2P_Api == null)
            return -9999;
        else
        {
            if (base_P2P_Api instanceof TutkP2pApi)
                return ((TutkP2pApi)base_P2P_Api).getAvIndex();
            else if (base_P2P_Api instanceof SessionConnector)
                return ((SessionConnector)base_P2P_Api).getSessionId();
            else if (base_P2P_Api instanceof SkyNetP2pApi)
                return ((SkyNetP2pApi)base_P2P_Api).getHandle();
            else
            	return -9999;
        }
	}
	
	/**
	 * For an unknown did, the Action_DisConnect message below finds no case in handleMessage, so
	 * no listener is called.
	 */
	public void disConnect(String did)
	{
		Base_P2P_Api base_P2P_Api = getP2pApi(did);
        if (base_P2P_Api == null)
        {
            // Built in the same shape as the failure response in connect, but with
            // Action_DisConnect.
            P2p_Action_Response response = new P2p_Action_Response(Action_DisConnect, did, 0, 0, false, null, null);
            Message msg = new Message();
            msg.what = response.action_Type;
            msg.obj = response;
            m_Handler.sendMessage(msg);
            return;
        }
        else
        {
        	if (base_P2P_Api instanceof TutkP2pApi)
        		((TutkP2pApi)base_P2P_Api).disConnect();
        	else if (base_P2P_Api instanceof SessionConnector)
        		((SessionConnector)base_P2P_Api).disConnect();
        	else if (base_P2P_Api instanceof SkyNetP2pApi)
        		((SkyNetP2pApi)base_P2P_Api).disConnect();
        	else if (base_P2P_Api instanceof JeilinWifi_P2P_Api)
        		((JeilinWifi_P2P_Api)base_P2P_Api).disConnect();
        }
	}

	/**
	 * Runs on a new thread and always posts a non-null list, which may be empty, as
	 * Action_LanSearch.
	 */
	public void lanSearch()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				TutkP2pApi.initLibrary();
				
				int i, j;
				int[] nServerCount = new int[4];
				final int MaxSearchCount = 7000;
				String tmp;
				ArrayList<LanSearchData> arrayList = new ArrayList<LanSearchData>();
				HashMap<String, String> hashMap = new HashMap<String, String>();
				LogManager.error("P2PManager","lansearch+++++++++++++++++");
				
				// Three search rounds, each followed by a 500 ms sleep. An interrupt only prints
				// its trace, and the next round still runs.
				for (i=0; i<3; i++)
				{
					st_LanSearchInfo2[] listLanDevice = IOTCAPIs.IOTC_Lan_Search2_Ex(nServerCount, MaxSearchCount, 200);
					if (listLanDevice != null)
					{
						for (j=0; j<listLanDevice.length; j++)
						{
							// Fixed-size byte fields are turned into Strings and trimmed.
							tmp = new String(listLanDevice[j].UID).trim();
							String deviceName = new String(listLanDevice[j].DeviceName).trim();
							LogManager.error("P2PManager", "lansearch:"+ tmp +" :"+ deviceName);
							String key = tmp;
							// A device is kept only when its trimmed DeviceName equals "yes",
							// ignoring case.
							if (deviceName.equalsIgnoreCase("yes")) {
								
								// hashMap remembers UIDs across all three rounds, so a UID found
								// in rounds 1 and 3 is added once.
								if (hashMap.get(key) == null) {
									hashMap.put(key, key);
									LanSearchData data = new LanSearchData();
									data.uuid = tmp;
									arrayList.add(data);
								}
							}
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				LogManager.error("P2PManager","lansearch------------------");
				// The list is filled on this thread and then handed off through the message, which
				// is why it is sent only after all rounds end.
				Message msg = new Message();
				msg.what = Action_LanSearch;
				msg.obj = arrayList;
				m_Handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Every branch sends exactly one Action_LanSearch message with arrayList, except that an
	 * interrupted SkyNet search sends none. Unknown types and API levels below JELLY_BEAN get an
	 * empty list at once.
	 */
	public void lanSearch(final Activity act,int type) {
		final ArrayList<LanSearchData> arrayList = new ArrayList<>();

		// One TUTK search round with no name filter and no de-duplication, unlike the no-argument
		// lanSearch.
		if (type == P2P_Type_TUTK) {
			new Thread() {
				@Override
				public void run() {
					TutkP2pApi.initLibrary();

					int i, MaxSearchCount = 8000;
					int[] nServerCount = new int[1];

					st_LanSearchInfo2[] listLanDevice = IOTCAPIs.IOTC_Lan_Search2_Ex(nServerCount, MaxSearchCount, 200);

					if (listLanDevice != null) {
						for (i = 0; i < listLanDevice.length; i++) {
							LanSearchData data = new LanSearchData();
							data.uuid = new String(listLanDevice[i].UID).trim();

							arrayList.add(data);
						}
					}

					Message msg = new Message();
					msg.what = Action_LanSearch;
					msg.obj = arrayList;
					m_Handler.sendMessage(msg);
				}

			}.start();
		} else if (type == P2P_Type_PPCS) {
			// NsdManager exists from API 16 (JELLY_BEAN), so older systems skip discovery.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				final NsdManager nsdManager = (NsdManager) act.getSystemService(Context.NSD_SERVICE);

				final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
			        @Override
			        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			        }

			        @Override
			        public void onStopDiscoveryFailed(String serviceType, int errorCode)
			        {
			        }

			        @Override
			        public void onDiscoveryStarted(String serviceType)
			        {
			        }

			        @Override
			        public void onDiscoveryStopped(String serviceType)
			        {
			        }

			        @Override
			        public void onServiceFound(NsdServiceInfo service)
			        {
			            LanSearchData data = new LanSearchData();
			            data.uuid = service.getServiceName();
			            // The host is not resolved yet when a service is found.
			            data.ip = service.getHost() == null ? "" : service.getHost().getHostAddress();
			            data.port = service.getPort();

			            arrayList.add(data);
			        }

			        @Override
			        public void onServiceLost(NsdServiceInfo service)
			        {
			        }
			    };

			    // Found services are appended as they arrive. Discovery stops and the list is handed
			    // over 8000 ms after it starts.
			    nsdManager.discoverServices("_ppcs._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			    m_Handler.postDelayed(new Runnable()
			    {
					@Override
					public void run() {
						nsdManager.stopServiceDiscovery(discoveryListener);
						Message msg = new Message();
						msg.what = Action_LanSearch;
						msg.obj = arrayList;
						m_Handler.sendMessage(msg);
					}
			    }, 8000);
			} else {
				Message msg = new Message();
				msg.what = Action_LanSearch;
				msg.obj = arrayList;
				m_Handler.sendMessage(msg);
			}
		} else if (type == P2P_Type_SKYNET)
		{
			// The SkyNet search uses the same API-level gate even though it does not use
			// NsdManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				new Thread() {
					@Override
					public void run() {
						// If the sleep is interrupted, the catch only prints the trace and no
						// message is posted, so onLanSearch does not fire for this search.
						try {
							HashMap<String, LanSearchData> map = new HashMap<>();
							SkyNetAPI.init();
							SkyNetAPI.getVer();
							SkyNetAPI.startDiscovery();
							Thread.sleep(4000);
							SkyNetAPI.stopDiscovery();
							// Records are collected by uuid, so a repeated uuid keeps only its
							// last record. The list order follows HashMap iteration, not arrival
							// order.
							getDiscoveryResult(map);
							for (Map.Entry<String, LanSearchData> dis : map.entrySet()) {
								arrayList.add(dis.getValue());
							}
							
							Message msg = new Message();
							msg.what = Action_LanSearch;
							msg.obj = arrayList;
							m_Handler.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}.start();
			} else {
				Message msg = new Message();
				msg.what = Action_LanSearch;
				msg.obj = arrayList;
				m_Handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = Action_LanSearch;
			msg.obj = arrayList;
			m_Handler.sendMessage(msg);
		}
	}

	/**
	 * Parses the discovery output as 112-byte records: a 4-byte int, a 28-byte uuid, a 16-byte ip
	 * and a 64-byte type.
	 */
	private void getDiscoveryResult(HashMap<String, LanSearchData> map) {
		final int MAX_SIZE = 4 * 1024;
		byte[] objBuff = new byte[MAX_SIZE];
		int len = SkyNetAPI.readDiscovery(objBuff, MAX_SIZE);
		
		ByteBuffer dBuffer = ByteBuffer.wrap(objBuff);
		dBuffer.order(ByteOrder.LITTLE_ENDIAN);
		final int RECORD_SIZE = 4 + 28 + 16 + 64;
		// Both bounds must hold. A 4096-byte buffer holds at most 36 whole records (36 × 112 =
		// 4032, leaving 64 bytes), and len ≤ 0 reads none.
		for (int i = 0; i < len && dBuffer.remaining() >= RECORD_SIZE; i++) {
			// The leading int is skipped: data.type comes from the 64-byte field further on.
			dBuffer.getInt();
			int pos = dBuffer.position();

			LanSearchData data = new LanSearchData();
			// Fields are read at absolute offsets from pos. In the first record, uuid is bytes
			// 4–31, ip is 32–47 and type is 48–111.
			data.uuid = ByteBufferUtil.readString(dBuffer, pos, 28);
			data.ip = ByteBufferUtil.readString(dBuffer, pos + 28, 16);
			data.type = ByteBufferUtil.readString(dBuffer, pos + 28 + 16, 64);
			// The position moves past the type field, so the next record begins 112 bytes after
			// this one, at offset 112 for the second record.
			dBuffer.position(pos + 28 + 16 + 64);

			map.put(data.uuid, data);
		}
	}

	/**
	 * Only TUTK and SkyNet devices get a command. For a SessionConnector or an unregistered did
	 * nothing is sent. ssid and passwd must be non-null.
	 */
	public void setWifi(String did, String ssid, String passwd)
    {
        Base_P2P_Api base_p2p_Api = getP2pApi(did);
        if (base_p2p_Api instanceof TutkP2pApi)
        {
            // Encoded with the platform default charset. The two trailing byte arguments are fixed
            // at 0.
            CMD_Head head = new CMD_Head(did, new TUTK_CMD(834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), passwd.getBytes(), (byte) 0, (byte) 0)));
            sendCmd(head);
        }
        else if (base_p2p_Api instanceof SessionConnector)
        {
        }
        else if (base_p2p_Api instanceof SkyNetP2pApi)
        {
            // Fixed 96-byte payload. parseContent output longer than that makes put throw
            // BufferOverflowException.
            ByteBuffer param = ByteBuffer.allocate(96);
            param.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] bytes = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq_SkyNet.parseContent(ssid.getBytes(), passwd.getBytes());
            param.put(bytes);
            
            // Rewound so the command carries the payload from its start.
            param.position(0);
        	CMD_Head head = new CMD_Head(did, new SkyNet_CMD(834, param));
        	sendCmd(head);
        }
    }
	
	/**
	 * A null did returns null without a map lookup. An unregistered did also gives null, which the
	 * many instanceof checks below treat as no match.
	 */
	public Base_P2P_Api getP2pApi(String did)
	{
		return did == null ? null : m_Base_P2P_Apis.get(did);
	}

	/**
	 * Returns the live registry itself, so changes made by the caller change what every other
	 * method sees.
	 */
	public HashMap<String, Base_P2P_Api> getP2PApis() {
		return m_Base_P2P_Apis;
	}
	
	/**
	 * A new list of the keys at this moment; later changes to the registry do not affect it. The
	 * order is unspecified.
	 */
	public ArrayList<String> getP2pDids()
	{
		ArrayList<String> arrayList = new ArrayList<>();
		if (m_Base_P2P_Apis != null)
		{
			for (Iterator<Map.Entry<String, Base_P2P_Api>> it = m_Base_P2P_Apis.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Base_P2P_Api> item = it.next();
				arrayList.add(item.getKey());
			}
		}
		return arrayList;
	}

	/**
	 * Delegates to the registered object; an unknown did reports DEV_DISCONNECT.
	 */
	public int getConnectStatus(String did)
	{
		Base_P2P_Api basP2pApi = getP2pApi(did);
		return basP2pApi == null ? DEV_DISCONNECT : basP2pApi.getConnectStatus();
	}

	/**
	 * Rebuilds a Normal_CMD into the command class of the backend, keeping ioType, ioCtrlBuf and
	 * the did. Only SessionConnector and SkyNet devices are handled. TUTK and JeilinWifi devices,
	 * an unknown did, and a head without a Normal_CMD all give false.
	 */
	public boolean sendIOCmd(CMD_Head cmdHead)
	{
		Base_P2P_Api basP2pApi;
		if (cmdHead == null || (basP2pApi = getP2pApi(cmdHead.getDid())) == null)
			return false;
		else
		{
			if (basP2pApi instanceof SessionConnector)
			{
				Normal_CMD normalCmd = cmdHead.getNormalCMD();
				if (normalCmd != null)
				{
					PPCS_CMD ppcsCmd = new PPCS_CMD(normalCmd.ioType, normalCmd.ioCtrlBuf);
					cmdHead = new CMD_Head(cmdHead.getDid(), ppcsCmd);
					return basP2pApi.sendCmd(cmdHead);
				}
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				Normal_CMD normalCmd = cmdHead.getNormalCMD();
				if (normalCmd != null)
				{
					SkyNet_CMD skyNetCmd = new SkyNet_CMD(normalCmd.ioType, normalCmd.ioCtrlBuf);
					cmdHead = new CMD_Head(cmdHead.getDid(), skyNetCmd);
					return basP2pApi.sendCmd(cmdHead);
				}
			}
		}
		
		// Reached for backends without a branch above, and when getNormalCMD returns null.
		return false;
	}
	
	/**
	 * Passes the head on unchanged, so its command class must already match the backend. setWifi,
	 * controlPTZ, sendEventListREQ and sendPlayBack send through here.
	 */
	@Deprecated
	public boolean sendCmd(CMD_Head cmdHead)
	{
		Base_P2P_Api basP2pApi;
		if (cmdHead == null || (basP2pApi = getP2pApi(cmdHead.getDid())) == null)
			return false;
		else
			return basP2pApi.sendCmd(cmdHead);
	}

	/**
	 * Only TUTK fills in version fields. SessionConnector and SkyNet get an empty DeviceInfo, and
	 * JeilinWifi or an unknown did get null.
	 */
	public DeviceInfo getDevInfo(String did)
	{
		DeviceInfo devInfo = null;
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) == null)
			return devInfo;
		else
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				devInfo = new DeviceInfo();
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				devInfo.apiVersion = tutkP2pApi.getAvApiVersion();
				devInfo.firmVersion = tutkP2pApi.getIotcVersion();
				
				return devInfo;
			}
			else if (basP2pApi instanceof SessionConnector)
			{
				// No fields are set, so the caller receives default values rather than null.
				devInfo = new DeviceInfo();
				return devInfo;
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				devInfo = new DeviceInfo();
				return devInfo;
			}
			else if (basP2pApi instanceof JeilinWifi_P2P_Api)
			{
				
			}
		}
		
		return devInfo;
	}

	/**
	 * ioMode is used only by SessionConnector; every other backend ignores it. The two-argument
	 * readVideo is the same as this one with ioMode 0.
	 */
	public void readVideo(String did, int ioMode , boolean isENC) {
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) == null)
			return;
		else {
			if (basP2pApi instanceof TutkP2pApi) {
				TutkP2pApi tutkP2pApi = (TutkP2pApi) basP2pApi;
				tutkP2pApi.setVideoEnabled(tutkP2pApi.getAvIndex(), isENC, m_Handler);
			} else if (basP2pApi instanceof SessionConnector) {
				SessionConnector sessionConnector = (SessionConnector)basP2pApi;
				sessionConnector.setIoMode(ioMode);
				sessionConnector.setDecodeEnabled(isENC, m_Handler);
			} else if (basP2pApi instanceof SkyNetP2pApi) {
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi) basP2pApi;
				skyNetP2pApi.setDecVideoThread(isENC, m_Handler);
			} else if (basP2pApi instanceof JeilinWifi_P2P_Api) {
				JeilinWifi_P2P_Api jeilinWifi_P2P_Api = (JeilinWifi_P2P_Api) basP2pApi;
				jeilinWifi_P2P_Api.startReadVideo(isENC, m_Handler);
			}
		}
	}
	
	/**
	 * Same as readVideo(did, 0, isENC).
	 */
	public void readVideo(String did, boolean isENC)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) == null)
			return;
		else
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				tutkP2pApi.setVideoEnabled(tutkP2pApi.getAvIndex(), isENC, m_Handler);
			}
			else if (basP2pApi instanceof SessionConnector)
			{
				SessionConnector sessionConnector = (SessionConnector)basP2pApi;
				sessionConnector.setIoMode(0);
				sessionConnector.setDecodeEnabled(isENC, m_Handler);
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)basP2pApi;
				skyNetP2pApi.setDecVideoThread(isENC, m_Handler);
			}
			else if (basP2pApi instanceof JeilinWifi_P2P_Api)
			{
				JeilinWifi_P2P_Api jeilinWifi_P2P_Api = (JeilinWifi_P2P_Api)basP2pApi;
				jeilinWifi_P2P_Api.startReadVideo(isENC, m_Handler);
			}
		}
	}

	
	/**
	 * An unregistered did gives null, which fails every instanceof, so nothing happens.
	 */
	public void listen(String did, boolean isENC)
	{
		Base_P2P_Api basP2pApi = getP2pApi(did);
		if (basP2pApi instanceof TutkP2pApi)
		{
			TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
			tutkP2pApi.setAudioEnabled(tutkP2pApi.getAvIndex(), isENC);
		}
		else if (basP2pApi instanceof SessionConnector)
		{
			SessionConnector sessionConnector = (SessionConnector)basP2pApi;
			sessionConnector.setAudioListenEnabled(isENC);
		}
		else if (basP2pApi instanceof SkyNetP2pApi)
		{
			SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)basP2pApi;
			skyNetP2pApi.setReadAudioThread(isENC);
		}
		else if (basP2pApi instanceof JeilinWifi_P2P_Api)
		{
			JeilinWifi_P2P_Api jeilinWifi_P2P_Api = (JeilinWifi_P2P_Api)basP2pApi;
			jeilinWifi_P2P_Api.startReadAudio(isENC);
		}
	}

	/**
	 * Starts playback video for TUTK, SessionConnector and SkyNet devices; JeilinWifi and unknown
	 * dids are ignored. playBackMode is used only on the TUTK path.
	 */
	public void readPlayBack(String did, boolean isENC, int playBackMode)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) != null)
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				// The video is enabled on the index returned by startAvClient, not on the
				// live-view index that readVideo uses.
				int av_index = tutkP2pApi.startAvClient(playBackMode);
				tutkP2pApi.setVideoEnabled(av_index, isENC, m_Handler);
			}
			else if (basP2pApi instanceof SessionConnector)
			{
				SessionConnector sessionConnector = (SessionConnector)basP2pApi;
				sessionConnector.setFrameDecodeEnabled(isENC, m_Handler);
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)basP2pApi;
				skyNetP2pApi.setPlaybackThread(isENC, m_Handler);
			}
		}
	}
	
	/**
	 * Mirrors readPlayBack for audio, with the same backends and the same use of playBackMode.
	 */
	public void listenPlayBack(String did, boolean isENC, int playBackMode)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) != null)
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				// startAvClient runs again here, separately from readPlayBack, and audio is
				// enabled on the index this call returns.
				int av_index = tutkP2pApi.startAvClient(playBackMode);
				tutkP2pApi.setAudioEnabled(av_index, isENC);
			}
			else if (basP2pApi instanceof SessionConnector)
			{
				SessionConnector sessionConnector = (SessionConnector)basP2pApi;
				sessionConnector.setAudioPlaybackEnabled(isENC);
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)basP2pApi;
				skyNetP2pApi.setPlaybackAudioThread(isENC);
			}
		}
	}

	/**
	 * As in listen, an unregistered did matches no branch and is ignored.
	 */
	public void speak(String did, boolean isENC)
	{
		Base_P2P_Api basP2pApi = getP2pApi(did);
		if (basP2pApi instanceof TutkP2pApi)
		{
			TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
			tutkP2pApi.setRecordEnabled(isENC);
		}
		else if (basP2pApi instanceof SessionConnector)
		{
			SessionConnector sessionConnector = (SessionConnector)basP2pApi;
			sessionConnector.setAudioRecordEnabled(isENC);
		}
		else if (basP2pApi instanceof SkyNetP2pApi)
		{
			SkyNetP2pApi skyNetP2pApi = (SkyNetP2pApi)basP2pApi;
			skyNetP2pApi.setSpeakThread(isENC);
		}
		else if (basP2pApi instanceof JeilinWifi_P2P_Api)
		{
			JeilinWifi_P2P_Api jeilinWifi_P2P_Api = (JeilinWifi_P2P_Api)basP2pApi;
			jeilinWifi_P2P_Api.startSpeak(isENC);
		}
	}
	
	/**
	 * TUTK accepts nCmdValue 0 to 4, and the other two backends accept 0 to 3. Other values,
	 * JeilinWifi devices and unknown dids send nothing.
	 */
	public void controlPTZ(String did, int nCmdValue)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) == null)
			return;
		else
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				ByteBuffer param;
				// nCmdValue chooses the first byte: 0→1, 1→6, 2→2, 3→3, 4→0. All the other
				// arguments are the same in every case.
				switch (nCmdValue)
				{
				case 0:
					param = ByteBuffer.wrap(AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
					sendCmd(new CMD_Head(did, new TUTK_CMD(4097, param.array())));
					break;
					
				case 1:
					param = ByteBuffer.wrap(AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
					sendCmd(new CMD_Head(did, new TUTK_CMD(4097, param.array())));
					break;
					
				case 2:
					param = ByteBuffer.wrap(AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
					sendCmd(new CMD_Head(did, new TUTK_CMD(4097, param.array())));
					break;
					
				case 3:
					param = ByteBuffer.wrap(AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
					sendCmd(new CMD_Head(did, new TUTK_CMD(4097, param.array())));
					break;
					
				case 4:
					param = ByteBuffer.wrap(AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
					sendCmd(new CMD_Head(did, new TUTK_CMD(4097, param.array())));
					break;
				}
			}
			else if (basP2pApi instanceof SessionConnector)
			{
				ByteBuffer param;
				// nCmdValue chooses the third newReq argument: 0→1, 1→4, 2→2, 3→3. The buffer is
				// rewound before it is sent.
				switch (nCmdValue)
				{
				case 0:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 1, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 1:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 4, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 2:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 2, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 3:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 3, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
				}
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
				// Builds the same PPCS_CMD requests as the SessionConnector branch, with the same
				// 0→1, 1→4, 2→2, 3→3 mapping.
				ByteBuffer param;
				switch (nCmdValue)
				{
				case 0:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 1, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 1:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 4, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 2:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 2, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
					
				case 3:
					param = AVStreamIO_Proto.PTZ.newReq(0x1234, 0x99, 3, -1);
					param.position(0);
					sendCmd(new CMD_Head(did, new PPCS_CMD(802, param)));
					break;
				}
			}
		}
	}
	
	/**
	 * Only TUTK devices get a request; the other backends, and unknown dids, send nothing.
	 */
	public void sendEventListREQ(String did)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) != null)
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				// getTimeZone falls back to GMT for an ID it does not know, so both calendars are
				// GMT whether or not the lowercase ID is matched.
				final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
				// With no daylight saving in GMT, the start is exactly 72 hours (259,200,000 ms)
				// before the end time taken just below.
				c.add(Calendar.DAY_OF_YEAR, -3);
				Calendar ce = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
				sendCmd(new CMD_Head(did, new TUTK_CMD(792, AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(tutkP2pApi.channelId, c.getTimeInMillis(), ce.getTimeInMillis(), (byte) 0, (byte) 0))));
			}
			else if (basP2pApi instanceof SessionConnector)
			{
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
			}
		}
	}

	public void sendPlayBack(String did, byte[] szFileName, int mode)
	{
		Base_P2P_Api basP2pApi;
		if ((basP2pApi = getP2pApi(did)) != null)
		{
			if (basP2pApi instanceof TutkP2pApi)
			{
				TutkP2pApi tutkP2pApi = (TutkP2pApi)basP2pApi;
				// mode picks the second parseContent argument: 0→16, 1→0, 2→7. Any other mode
				// passes null to sendCmd, which returns false, so nothing is sent.
				sendCmd(mode == 0 ? new CMD_Head(did, new TUTK_CMD(794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(tutkP2pApi.channelId, 16, 0, szFileName))) : mode == 1 ? new CMD_Head(did, new TUTK_CMD(794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(tutkP2pApi.channelId, 0, 0, szFileName))) : mode == 2 ? new CMD_Head(did, new TUTK_CMD(794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(tutkP2pApi.channelId, 7, 0, szFileName))) : null);
			}
			else if (basP2pApi instanceof SessionConnector)
			{
			}
			else if (basP2pApi instanceof SkyNetP2pApi)
			{
			}
		}
	}
	
	/**
	 * This and the four recording methods below chain straight onto the lookup, so the did must
	 * already be registered.
	 */
	public boolean startRec(String did, String filename)
	{
		return getP2pApi(did).startRec(filename);
	}
	
	public boolean stopRec(String did)
	{
		return getP2pApi(did).stopRec();
	}
	
	public void stopRecNow(String did)
	{
		getP2pApi(did).stopRecNow();
	}
	
	public boolean isStartRec(String did)
	{
		return getP2pApi(did).isStartRec();
	}
	
	public Calendar getRecStartTime(String did)
	{
		return getP2pApi(did).getRecStartTime();	
	}
	
	/**
	 * Only TUTK devices play the file; any other did is ignored.
	 */
	@Deprecated
	public void sendMp3(String did, String filename, String displayName)
	{
		Base_P2P_Api basP2pApi = getP2pApi(did);
		if (basP2pApi instanceof TutkP2pApi)
		{
			((TutkP2pApi)basP2pApi).playFileAudio(filename, displayName);
		}
	}
	
	/**
	 * Goes through sendIOCmd, so only SessionConnector and SkyNet devices receive it. The boolean
	 * result is discarded.
	 */
	public void sendHttpCmd(String did, String url)
	{
		// 80 << 3 is 640 bytes. A URL longer than that, once encoded, makes put throw.
		ByteBuffer param = ByteBuffer.allocate(80 << 3);
		param.order(ByteOrder.LITTLE_ENDIAN);
		param.put(url.getBytes());
		
		sendIOCmd(new CMD_Head(did, new Normal_CMD(1536, param)));
	}
}
