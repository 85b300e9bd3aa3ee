/*
 * Hosts the live camera screen. It connects to one camera through IpCamManager, shows it in a
 * portrait or landscape fragment inside frameLayout1 depending on the screen shape, and routes the
 * camera's callbacks back to them. On rotation, switchFragment stops the outgoing fragment, swaps
 * in the other and starts its live view 150 ms later. onResume registers camInterface and
 * connects; onPause unregisters it, stops recording, audio and video, and stores the listen and
 * speak flags per did. The fragments read and change toolMode, zoomMode and the listen flag
 * directly on this activity.
 */
package com.ixrelor.activity.Ipcam.CameraLive;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.LogManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.util.MediaUtils;
import com.selnovo.totokan.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

public class CameraLive_Fragment_Activity extends Base_Activity {

	/**
	 * Tool panel shown by the portrait fragment: 0 none, 1 light, 2 and 3 camera panel types 0 and
	 * 1, 4 the 360 selector, 5 reflect.
	 */
	public int toolMode = 0;
	/**
	 * Mode that the portrait fragment's snapshot button selects.
	 */
	public int defaultToolMode=2;
	private FragmentManager fragmentManager = null;
	private CameraLivePortraitFragment portraitFragment = null;
	private CameraLiveHorizontalFragment landscapeFragment = null;
	private String did = "";
	private String password = "";	
	private IpCamManager camManager = null;
	private int orientation = 0; // 0=Vertical | 1=Horizontal
	
	private boolean speakEnabled = false;
	private boolean listenEnabled = true;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle bundle) {
		// Keeps the display awake while this window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(bundle);				
		// The did and pw extras are read here and handed to IpCamManager before setupView, whose
		// fragments look up the P2P API for this did.
		did = getIntent().getExtras().getString("did");
		password = getIntent().getExtras().getString("pw");				
		camManager = IpCamManager.getInstance();	
		camManager.initP2PApi(did, password);
		
		fragmentManager = getFragmentManager();
		
		/******** Load saved listen/speak settings **************/
		listenEnabled = getMainApp().getAppConfig().isVoiceEnabled(did);
		speakEnabled = getMainApp().getAppConfig().isSpeakEnabled(did);
		
		/**************** create fragment *********************/
		setupView();
	}

	private void setupView(){
		setTitleBarVisible(false);
		setBottomBarVisible(false);				
		setContentLayout(R.layout.activity_fragment);
		/**** Find orientation ******/
		DisplayMetrics metrics = MediaUtils.getDisplayMetrics(this);
		// Wider than tall means landscape (1); otherwise portrait, including a square screen.
		if(metrics.widthPixels>metrics.heightPixels){ orientation = 1;}else{orientation=0;}
		switchFragment(orientation);
	}
		
	private void switchFragment(int orientation){		
		if(orientation==0){ //Vertical
			setStatusBarVisible(true);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The outgoing fragment is stopped first. Instances are kept, so returning to an
			// orientation reuses the same fragment.
			if(landscapeFragment!=null) landscapeFragment.stopLive();
			if(portraitFragment==null) portraitFragment = new CameraLivePortraitFragment();
			transaction.replace(R.id.frameLayout1, portraitFragment);
			transaction.commit();			
			// commit is asynchronous, so startLive waits 150 ms for the fragment's views, which it
			// uses directly.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					portraitFragment.startLive(did, password);																
				}
			}, 150);
		}else if (orientation==1) { //Horizontal
			
			setStatusBarVisible(false);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if(portraitFragment!=null) portraitFragment.stopLive();
			if(landscapeFragment==null) landscapeFragment = new CameraLiveHorizontalFragment();
			transaction.replace(R.id.frameLayout1, landscapeFragment);
			transaction.commit();			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {					
					landscapeFragment.startLive(did, password);																
				}
			}, 150);
		}				
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);	         	
		//Checks the orientation of the screen	
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ orientation = 0;}				
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){  orientation = 1;}		
		switchFragment(orientation);
	}
		
	@Override
	protected void onResume() {	
		super.onResume();
		// The interface is registered before connect so the connection result reaches
		// camInterface.onConnect.
		camManager.setIpCamInterFace(camInterface);
		camManager.connect(did, password);		
		if(orientation==0){ portraitFragment.startLive(did, password); }else if (orientation==1){ landscapeFragment.startLive(did, password);}													
	}
	
	@Override
	protected void onPause() {	
		// Callbacks are unregistered first; then recording, listening, speaking and video reading
		// stop for this did.
		camManager.setIpCamInterFace(null);
		camManager.stopRecNow(did);
		camManager.listen(did, false);
		camManager.speak(did, false);
		camManager.readVideo(did, false);
		if(orientation==0){	portraitFragment.stopLive(); }else if (orientation==1){	landscapeFragment.stopLive(); }									
		
		// Flags are saved per did and read back in onCreate.
		getMainApp().getAppConfig().setVoiceEnabled(did, this.listenEnabled);
		getMainApp().getAppConfig().setSpeakEnabled(did, this.speakEnabled);		
		super.onPause();
	}
			
	
	
	private IpCamInterFace camInterface = new IpCamInterFace() {
		
		@Override
		public void onConnect(P2p_Action_Response actionResponse) {
			// Callbacks for other dids are ignored.
			if(actionResponse.did.equals(did)){
				if(actionResponse.ret_Connect==IpCamManager.DEV_CONNECTED){	
					// On connect, video starts and listening follows listenEnabled. Any other
					// status stops video, listening and speaking and shows the progress bar.
					camManager.readVideo(did, true);
					camManager.listen(did, listenEnabled);	
					setLoading(false);
				}else {
					LogManager.error("Live", "!!! onConnect:"+actionResponse.ret_Connect);
					camManager.readVideo(did, false);
					camManager.listen(did, false);
					camManager.speak(did, false);
					setLoading(true);
				}
			}			
		}
	
		@Override
		public void onCmdOut(P2p_Action_Response actionResponse) {
			
		}
		
		@Override
		public void onCmdIn(P2p_Action_Response actionResponse) {
			try{						
				// Commands are told apart by ioCtrlType[0]. For 805, the byte at offset 2 is
				// stored in statusCode and sent to the reflect panel.
				if(actionResponse.ret_CmdIn.ioCtrlType[0]==805){	
					
					ByteBuffer buffer = ByteBuffer.wrap(actionResponse.ret_CmdIn.data);				
					buffer.order(ByteOrder.LITTLE_ENDIAN);
				
					statusCode = buffer.get(2);
					updateReflectValue(statusCode);
					
				}else if(actionResponse.ret_CmdIn.ioCtrlType[0]==1301){	
					ByteBuffer buffer = ByteBuffer.wrap(actionResponse.ret_CmdIn.data);				
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					// For 1301, data starts with a little-endian short that must be 1. A status
					// byte follows (any nonzero is on), then a level byte read as signed. Bytes 1,
					// 0, 1, 50 give on with level 50.
					if(buffer.getShort()==1){
						byte lightStatus = buffer.get();											
						lightOn = (lightStatus==(byte)0)?false:true;
						lightLevel = (int)buffer.get();
						updateLight(lightOn, lightLevel);
					}				
				}
			}catch(Exception e){ }				
		}
		
		@Override
		public void onVideo(P2p_Action_Response actionResponse) {
		
		}
		
		@Override
		public void onLanSearch(ArrayList<LanSearchData> msg) {
			
		}
		
		@Override
		public void onActionFinish(String did, String action, Object obj) {
			
		}		
	};
		
	/**
	 * Goes to the fragment of the current orientation. If that fragment is not created yet,
	 * nothing happens.
	 */
	public void setLoading(boolean b){
		if(orientation==0 && portraitFragment!=null){
			portraitFragment.setProgressVisible(b);
		}else if(orientation==1 && landscapeFragment!=null){
			landscapeFragment.setProgressVisible(b);
		}
	}	
	
	public boolean isSpeakEnabled() {
		return speakEnabled;
	}

	/**
	 * Applied to the camera at once and persisted in onPause.
	 */
	public void setSpeakEnabled(boolean speakEnabled) {
		this.speakEnabled = speakEnabled;
		camManager.speak(did, speakEnabled);
	}

	public boolean isListenEnabled() {
		return listenEnabled;
	}

	/**
	 * Applied to the camera at once and persisted in onPause; the portrait voice button toggles
	 * it.
	 */
	public void setListenEnabled(boolean listenEnabled) {
		this.listenEnabled = listenEnabled;
		camManager.listen(did, listenEnabled);
	}
	
	public static String createTimestamp(){
		Calendar calendar = Calendar.getInstance();		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int milli = calendar.get(Calendar.MILLISECOND);
		// Calendar months start at 0, hence the +1. The result has the form yyyyMMdd_HHmmss_SSS,
		// so 9:05:07.042 ends in _090507_042.
		String val = String.format("%4d%02d%02d_%02d%02d%02d_%03d", year, month, day, hour, minute, second, milli);
		return val;
	}
	
	/**
	 * The JPEG must already be written. Only its path and MIME type are stored. From Android 10
	 * the _data column can't be written; the scan that follows registers the file there.
	 */
	public void addToGallery(File photoFile) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
		// Register the image in the MediaStore.
		ContentValues values = new ContentValues();						
		values.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/********** Control light view ******************/
	public boolean lightOn = false;
	/**
	 * lightOn and lightLevel hold the last light state read from a 1301 command.
	 */
	public int  lightLevel = 0;		
	
	/**
	 * 1 selects touch type 0 with zoom in both fragments; other values select touch type 1.
	 */
	public int zoomMode = 1;
	/**
	 * Last value read from an 805 command.
	 */
	public int statusCode = 0;
	private void updateLight(boolean isLightON, int lightValue){
		// Light and reflect updates go only to the portrait fragment, and only while it is
		// attached.
		if(portraitFragment!=null && portraitFragment.isAdded()){
			portraitFragment.updateLight(isLightON, lightValue);
		}
	}
	
	private void updateReflectValue(int statusCode){
		if(portraitFragment!=null && portraitFragment.isAdded()){
			portraitFragment.updateReflectValue(statusCode);
		}
	}
	

}
