/*
 * Builds the portrait live screen: a camera area sized from the screen, snapshot saving, debug
 * text fields, back and voice buttons, and four tool buttons that swap a control panel into
 * functionLayout. The host activity owns toolMode, zoomMode and the listen flag; this fragment
 * reads and writes those fields and redraws its icons and panel from them. The host must call
 * startLive after the view exists, which stores the did used by snapshots, tool panels and
 * stopLive. It calls stopLive when leaving, so a running record panel is stopped.
 */
package com.ixrelor.activity.Ipcam.CameraLive;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IsSnapshotInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.MediaUtils;
import com.ixrelor.view.DebugView.DebugView;
import com.ixrelor.view.LiveCamera.CameraRecordView;
import com.ixrelor.view.LiveCamera.LightView;
import com.ixrelor.view.LiveCamera.Mode360Selector;
import com.ixrelor.view.LiveCamera.ReflectControlView;
import com.selnovo.totokan.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Portrait live view with video, a debug overlay and the tool panel picked by the host's toolMode.
 * The host getActivity() gives is cast to CameraLive_Fragment_Activity, so any other host throws
 * ClassCastException.
 */
public class CameraLivePortraitFragment extends Fragment {
		
	/**
	 * Set by startLive from IpCamManager for the current did.
	 */
	private Base_P2P_Api p2pApi = null;
	private String did;
	private String password;
	private RelativeLayout cameraContainer = null;
	private OpenGLCameraView glCameraView = null;
	private ProgressBar progressBar = null;
	private TextView subtitleView = null;
	private DebugView debugView = null;
    private TextView infoText1 = null;
    private TextView infoText2 = null;
    private TextView infoText3 = null;
    private TextView infoText4 = null;
    /**
     * Camera area size in pixels. It is computed 200 ms after the view is created and saved and
     * restored with the instance state.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Record or camera panel for toolModes 2 and 3; it is released and cleared whenever the panel
     * is rebuilt.
     */
    private CameraRecordView cameraModule = null;
    private LightView lightView = null;
    private Mode360Selector panoramaView = null;
    private ReflectControlView reflectView = null;
    
    /******** button ****************/
    private Button backButton;
    private Button voiceButton;
    private Button lightButton;
    private Button snapshotButton;
    private Button panoramaButton;
    private Button reflectButton;
    private LinearLayout functionLayout;
       
    /**
     * Bound to the thread that creates the fragment; used to post the snapshot error toast onto
     * that thread's queue.
     */
    private Handler handler = new Handler();
    
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_cameralive_portrait, container, false);        	  			
    	cameraContainer = rootView.findViewById(R.id.relativeLayout_camera);
    		
		/***** Progress ******/
    	progressBar = rootView.findViewById(R.id.progressBar1);		
    	
    	/****** Create Video device *******/    	    	
      	glCameraView = rootView.findViewById(R.id.glCameraView);	        	
      	// Sizing waits 200 ms and reads the bar heights through getActivity(). Any exception there
      	// falls back to a square as wide as the screen.
      	glCameraView.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					viewWidth = AppEnvironment.getScreenWidth();
					int statusHeight = MediaUtils.getStatusBarHeight(getActivity());
					int navigationHeight = MediaUtils.getNavigationBarHeight(getActivity());
					int actionBarHeight = (int) (AppEnvironment.getScreenDensity()*340.0f);	        	
		        	// A 2340 px screen at density 3.0, with an 80 px status bar and a 130 px
		        	// navigation bar, gives 2340 - 80 - 130 - 1020 = 1110 px, since 340 dp is 1020
		        	// px.
		        	viewHeight = AppEnvironment.getScreenHeight()-statusHeight-navigationHeight-actionBarHeight;
				}catch (Exception e) {
					viewWidth = AppEnvironment.getScreenWidth();
		        	viewHeight = viewWidth;
				}
	    		
	    		// The container and the GL view are both given the same computed size.
	    		ViewGroup.LayoutParams layoutParams = cameraContainer.getLayoutParams();
		    	layoutParams.width = viewWidth;
		    	layoutParams.height = viewHeight;
		    	cameraContainer.setLayoutParams(layoutParams);
	        	glCameraView.setAutoSize(viewWidth, viewHeight, true, OpenGLCameraView.AutoSize_Auto);
			}
		}, 200);
      	
      	glCameraView.setSnapshotListener(new IsSnapshotInterface() {
			@Override
			public void snapshotReady(Bitmap snapshot) {
				try{					
					// Snapshots go to DCIM/Totokan/<did>/<timestamp>.jpg under external storage,
					// using the did set by startLive.
					String sdCard=Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DCIM+"/Totokan/";
					
					File dirTotokan = new File(sdCard);
					File dirDid = new File(dirTotokan.getAbsolutePath()+"/"+did);					
					
					// Failures to create either folder are not checked here. If a folder is
					// missing, the FileOutputStream below fails and the outer catch shows the
					// error toast.
					if(!dirTotokan.exists()){try{dirTotokan.mkdir();} catch(SecurityException se){} }
					if(!dirDid.exists()) { try{ dirDid.mkdir(); } catch(SecurityException se){} }
					String dir = String.valueOf(dirDid.getAbsoluteFile());
					CameraLive_Fragment_Activity activity = ((CameraLive_Fragment_Activity)getActivity());
					String fileName = dir+"/"+CameraLive_Fragment_Activity.createTimestamp();
					
					String imagePath = fileName + ".jpg";
					// try-with-resources closes the stream even when compress throws. JPEG quality
					// is 90.
					try (FileOutputStream out = new FileOutputStream(imagePath)) {
						snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
					}
					((CameraLive_Fragment_Activity)getActivity()).addToGallery(new File(imagePath));
				
					// The scan callback can arrive off the main thread, so the success toast is
					// posted with runOnUiThread. Both are skipped when getActivity() returns null.
					MediaScannerConnection.scanFile(getActivity(), new String[]{imagePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
					    @Override
					    public void onScanCompleted(String path, Uri uri) {
					    	if(getActivity()==null) return;
					    	getActivity().runOnUiThread(new Runnable() {									
								@Override
								public void run() {
									if(getActivity()!=null) ((CameraLive_Fragment_Activity)getActivity()).showToast(getString(R.string.toast_takepic_finish));
								}
							});
					    }
					});
				}catch (Exception e){						
					// Any exception in the steps above ends up here and posts the error toast,
					// including one from calling on a null activity.
					handler.post(new Runnable() {
				        @Override
				        public void run() {
				        	// Skipped when getActivity() returns null.
				        	if(getActivity()!=null) ((CameraLive_Fragment_Activity)getActivity()).showToast(getString(R.string.toast_takepic_err));
				        }
				    });	
				}
			}
		});	      	      	
      	subtitleView = rootView.findViewById(R.id.textView_subtitle);      	
    	/************* DebugView *******************/
      	debugView = rootView.findViewById(R.id.debugView1);	
      	// The debug overlay starts hidden, and subtitleView is handed to it as its touch view.
      	debugView.setVisibility(View.GONE);
		debugView.setTouchViewForDebug(subtitleView);
		infoText1 = rootView.findViewById(R.id.textView1);
		infoText2 = rootView.findViewById(R.id.textView2);
		infoText3 = rootView.findViewById(R.id.textView3);
		infoText4 = rootView.findViewById(R.id.textView4);
		
		/*********** Process the buttons *****************************/
		backButton = rootView.findViewById(R.id.button_back);
		backButton.setOnClickListener(backClickListener);		
		voiceButton = rootView.findViewById(R.id.button_voice);
		// The voice button shares backClickListener, which tells the two buttons apart by view id.
		voiceButton.setOnClickListener(backClickListener);			

		/*********** Process the buttons *****************************/
		lightButton = rootView.findViewById(R.id.button1);
		lightButton.setOnClickListener(toolClickListener);	
		
		snapshotButton = rootView.findViewById(R.id.button2);
		snapshotButton.setOnClickListener(toolClickListener);	
		
		panoramaButton = rootView.findViewById(R.id.button3);		
		panoramaButton.setOnClickListener(toolClickListener);	
		
		reflectButton = rootView.findViewById(R.id.button4);
		reflectButton.setOnClickListener(toolClickListener);	
		
			
		functionLayout = rootView.findViewById(R.id.linearLayout_function);
		
		// Icons and panel are drawn from the host's current toolMode and listen flag, so a
		// recreated view shows the host's present state.
		updateToolButtons();
		updateVoiceButton();
        return rootView;
    }
    
    private void updateVoiceButton(){
    	// The icon follows the host's listen flag. It is set at creation and after each toggle.
    	if(((CameraLive_Fragment_Activity)getActivity()).isListenEnabled() ){
			voiceButton.setBackgroundResource(R.drawable.icon_voice_on);
		}else{
			voiceButton.setBackgroundResource(R.drawable.icon_voice_off);
		}	
    }
        
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
    	// savedInstanceState is null when no state was saved. The exception is caught and the
    	// sizes stay as they were.
    	try{
    		viewWidth = savedInstanceState.getInt("width");
        	viewHeight = savedInstanceState.getInt("height");
    	}catch (Exception e) { }
    	
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);    	
    	// Keys "width" and "height" are read back in onViewStateRestored.
    	outState.putInt("width", viewWidth);
    	outState.putInt("height", viewHeight);
    }
		
    private void updateToolButtons(){
    	
    	// Resets all four icons to off, then lights the one for the host's toolMode. For modes 1
    	// to 5 it clears functionLayout and adds that mode's panel, and mode 0 only clears it. Any
    	// other value matches no branch, so every icon stays off and the old panel remains.
    	lightButton.setBackgroundResource(R.drawable.icon_light_off);
    	snapshotButton.setBackgroundResource(R.drawable.icon_takecamera_off);
    	panoramaButton.setBackgroundResource(R.drawable.icon_360_off);
    	reflectButton.setBackgroundResource(R.drawable.icon_reflect_off);
   
    	int toolMode = ((CameraLive_Fragment_Activity)getActivity()).toolMode;
    	if(toolMode==0){    		
    		removeToolView();
    	}else if (toolMode==1) { //Light    		
    		lightButton.setBackgroundResource(R.drawable.icon_light_on);    		    		
    		removeToolView();
    		// -1 is MATCH_PARENT for both width and height.
    		lightView = new LightView(getActivity(), did);
    		lightView.setMode(0, did);
    		functionLayout.addView(lightView, new ViewGroup.LayoutParams(-1, -1));    		
		}else if (toolMode==2) { //Camera view    												
			// Modes 2 and 3 both light the snapshot icon and build a CameraRecordView. They differ
			// only in setType: 0 here and 1 in mode 3.
			snapshotButton.setBackgroundResource(R.drawable.icon_takecamera_on); 			
			
			removeToolView();
			cameraModule = new CameraRecordView(getActivity(), did, glCameraView);
			cameraModule.setType(0);
			
			// Panel is 180 dp high with 20 dp side margins; at density 3.0 that is 540 px high
			// with 60 px margins.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1,  (int)(180.0f*AppEnvironment.getScreenDensity()));
			layoutParams.leftMargin = (int)(20.0f*AppEnvironment.getScreenDensity());
			layoutParams.rightMargin = (int)(20.0f*AppEnvironment.getScreenDensity());
			
			functionLayout.addView(cameraModule, layoutParams);			
			
		}else if (toolMode==3) { //Record view
						
			snapshotButton.setBackgroundResource(R.drawable.icon_takecamera_on);						
			removeToolView();
			cameraModule = new CameraRecordView(getActivity(), did, glCameraView);
			cameraModule.setType(1);			
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1,  (int)(180.0f*AppEnvironment.getScreenDensity()));
			layoutParams.leftMargin = (int)(20.0f*AppEnvironment.getScreenDensity());
			layoutParams.rightMargin = (int)(20.0f*AppEnvironment.getScreenDensity());
			functionLayout.addView(cameraModule, layoutParams);			
			
		}else 	if (toolMode==4) { //360
			panoramaButton.setBackgroundResource(R.drawable.icon_360_on); 			
			removeToolView();			
			panoramaView= new Mode360Selector(getActivity(), glCameraView, did);
			// The 360 selector is full width and 200 dp high; it receives the GL view as well as
			// the did.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, (int)(200.0f*AppEnvironment.getScreenDensity()));			
			functionLayout.addView(panoramaView, layoutParams);
		}else 	if (toolMode==5) { //Reflex
			reflectButton.setBackgroundResource(R.drawable.icon_reflect_on);		
			removeToolView();			
			reflectView = new ReflectControlView(getActivity(), did);
			// The reflect panel is full width and 150 dp high.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, (int)(150.0f*AppEnvironment.getScreenDensity()));			
			functionLayout.addView(reflectView, layoutParams);			
		}
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);
    }
    
    public void setProgressVisible(final boolean visible){
    	if(progressBar!=null){
    	progressBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(visible){  progressBar.setVisibility(View.VISIBLE);  }else{ progressBar.setVisibility(View.GONE);  }
				}
			}, 50);
    	}
    }
    
    
    /**
     * Needs onCreateView to have run, since glCameraView and debugView are used directly.
     */
    public void startLive(final String did, final String password){
    	this.did = did;    	
    	this.password = password;    	    		    	
		
		this.p2pApi = IpCamManager.getInstance().getP2pApi(this.did);    		
		glCameraView.startVideo(IpCamManager.getInstance().getP2pApi(this.did), true);
		debugView.setTarget(this.did, glCameraView);
		
		// zoomMode 1 gives touch type 0 with zoom on; any other value gives touch type 1.
		if(((CameraLive_Fragment_Activity) getActivity()).zoomMode==1){
			glCameraView.setTouchType(0);
			glCameraView.setZoom(true);	
		}else{
			glCameraView.setTouchType(1);
		}
				
		int connectStatus = IpCamManager.getInstance().getConnectStatus(this.did);
		// Shows the progress bar unless the device already reports DEV_CONNECTED. The host's
		// onConnect later hides or shows it through setLoading.
		if(connectStatus==IpCamManager.DEV_CONNECTED){ setProgressVisible(false);}else{setProgressVisible(true);}
	}
    
    
    
    private View.OnClickListener backClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
			int id = v.getId();
			// Back finishes the host activity. Voice flips the host's listen flag, which the host
			// passes to IpCamManager at once, then redraws the icon.
			if(id==backButton.getId()){ getActivity().finish();}else if(id==voiceButton.getId()){
				boolean listen = ((CameraLive_Fragment_Activity)getActivity()).isListenEnabled();
				((CameraLive_Fragment_Activity)getActivity()).setListenEnabled(!listen);
				updateVoiceButton();
			}
		}
	};
	
	private View.OnClickListener toolClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
    		int id = v.getId();
    		int toolIndex = ((CameraLive_Fragment_Activity)getActivity()).toolMode;
    		
    		// Clicking the tool that is already active does nothing, so a panel in use is not
    		// rebuilt.
    		if(id==lightButton.getId() && toolIndex!=1){
    			((CameraLive_Fragment_Activity)getActivity()).toolMode = 1;
    			updateToolButtons();
    		}else if(id==snapshotButton.getId() && toolIndex!=2){
    			((CameraLive_Fragment_Activity)getActivity()).toolMode = ((CameraLive_Fragment_Activity)getActivity()).defaultToolMode;
    			// The snapshot branch assigns defaultToolMode, but its guard compares against 2.
    			// With defaultToolMode 2 and toolMode 3, a click rebuilds the panel as mode 2,
    			// which is CameraRecordView type 0.
    			updateToolButtons();
    		}else if(id==panoramaButton.getId() && toolIndex!=4){
    			((CameraLive_Fragment_Activity)getActivity()).toolMode = 4;
    			updateToolButtons();
    		}else if(id==reflectButton.getId() && toolIndex!=5){
    			((CameraLive_Fragment_Activity)getActivity()).toolMode = 5;
    			updateToolButtons();
    		}
		}
	};
		
	public void stopLive(){
		// Resets the debug view, stops the video feed for the stored did and ends any recording.
		// The panel itself stays in functionLayout.
		debugView.reset();
		glCameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), false);
		releaseToolView();
	}

	

	
	
	/* handle  function view */
	private void removeToolView(){	
		// Views are removed and the record panel is released before cameraModule is cleared, so a
		// later release finds nothing to stop. The light, 360 and reflect references are kept.
		functionLayout.removeAllViews();
		releaseToolView();
		cameraModule = null;
    }
	
	private void releaseToolView(){
		if(cameraModule!=null){		
			cameraModule.stopTimer();
			cameraModule.finishRecording();
		}
	}
	
	
	
	public void updateLight(boolean on, int value){
		// lightView exists once updateToolButtons has run with mode 1, which this mode check
		// relies on. In other modes the values are dropped.
		if(((CameraLive_Fragment_Activity)getActivity()).toolMode==1){
			lightView.setStatus(on);
			lightView.setValue(value);
		}		
	}
	
	public void updateReflectValue(int value){
		// As above: reflectView is built when updateToolButtons runs with mode 5, and values are
		// dropped in other modes.
		if(((CameraLive_Fragment_Activity)getActivity()).toolMode==5) reflectView.setType(value);
	}
	
}
