/*
 * Shows one camera's live video in landscape: an OpenGL view sized from the screen, plus a
 * progress bar. The host activity calls startLive once the view exists, passing the device id and
 * password. startLive starts the video feed from IpCamManager's P2P API for that id and picks
 * touch handling from the host's zoomMode. stopLive stops the same feed using the stored id. The
 * host drives setProgressVisible from the connection status.
 */
package com.ixrelor.activity.Ipcam.CameraLive;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.util.AppEnvironment;
import com.selnovo.totokan.R;

public class CameraLiveHorizontalFragment extends Fragment {
		
	private String did;
	private String password;   
	private ProgressBar progressBar = null;		
	private OpenGLCameraView glCameraView = null;
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_cameralive_horizontal, container, false);
    		
    	/****** Create Video device *******/    	    	
      	glCameraView = rootView.findViewById(R.id.glCameraView);      	      	      	
      	// setAutoSize gets height first, then this width, which is the screen width less 10 dp.
      	// With a width of 1080 px at density 3.0 that is 1080 - 30 = 1050.
      	int viewWidth = AppEnvironment.getScreenWidth()-(int)(AppEnvironment.getScreenDensity()*10.0f);
      	int viewHeight = AppEnvironment.getScreenHeight(); 	   
      	glCameraView.setAutoSize(viewHeight, viewWidth,true, OpenGLCameraView.AutoSize_Auto);    	        		
				
    	/***** Progress ******/
    	progressBar = rootView.findViewById(R.id.progressBar1);		
  					    	    		    		
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {    	
        super.onActivityCreated(savedInstanceState);
    }
    
    public void setProgressVisible(final boolean visible){
    	if(progressBar!=null){
    	// The change is posted 50 ms later on the bar's own queue, so it runs on the UI thread
    	// whatever thread calls this. Before onCreateView the bar is null and the call is ignored.
    	progressBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(visible){  progressBar.setVisibility(View.VISIBLE);  }else{ progressBar.setVisibility(View.GONE);  }
				}
			}, 50);
    	}
    }
    
    
    public void startLive(final String did, final String password){
		this.did = did;	
		this.password = password;		
		glCameraView.startVideo(IpCamManager.getInstance().getP2pApi(this.did), true);
		// The cast requires a CameraLive_Fragment_Activity host. zoomMode 1 selects touch type 0
		// with zoom on. Any other value selects touch type 1 and leaves zoom as it is.
		if(((CameraLive_Fragment_Activity) getActivity()).zoomMode==1){
			glCameraView.setTouchType(0);
			glCameraView.setZoom(true);	
		}else{
			glCameraView.setTouchType(1);
		}
		
		int connectStatus = IpCamManager.getInstance().getConnectStatus(this.did);
		if(connectStatus==IpCamManager.DEV_CONNECTED){ setProgressVisible(false);}else{setProgressVisible(true);}
	}
		
	public void stopLive(){
		// Uses the did stored by startLive, so it reaches the same device only after a startLive
		// call.
		glCameraView.startVideo(IpCamManager.getInstance().getP2pApi(did), false);	
	}
		
	
}
