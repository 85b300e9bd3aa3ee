/*
 * Lullaby settings screen for the camera named by the "did" intent extra. On creation it registers
 * its callback with the shared IpCamManager and builds the views. If that device is connected, it
 * then sends command 1296 with the payload 0x0C,0,0,0. A switch shows or hides the dial panel.
 * Turning the circular dial shows a 0–60 value while it moves, and on release it sends command
 * 1296 with 0x0D, a switch-derived status byte and that value. The callback is re-installed in
 * onResume and cleared in onPause, and incoming command data is only logged.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.dialog.Mp3SelectDialog;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.TUTK_CMD;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.view.CircleControlView.CircleControlListener;
import com.ixrelor.view.CircleControlView.CircleRedView;
import com.ixrelor.view.MySwitchView.MySwitchView;
import com.selnovo.totokan.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SettingLullaby_Activity extends Base_Activity {

	
	private MySwitchView mySwitch;					//开关控制button
	private CircleRedView circleView = null;
	private RelativeLayout switchPanel = null;
	private TextView pickerButton ;
	private TextView valueText;
	
	private IpCamManager camManager =null;
	private String deviceId ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires an extras bundle: getExtras() returning null here throws NullPointerException
		// before anything else runs.
		deviceId = this.getIntent().getExtras().getString("did");
		camManager =IpCamManager.getInstance();
		// Registered before the query below is sent, so a reply can reach onCmdIn.
		camManager.setIpCamInterFace(camIpcamInterFace);
	
		
		initView();
		
		
		// 2: connected
		if(camManager.getConnectStatus(deviceId) ==IpCamManager.DEV_CONNECTED){
			//发送一个命令，获取当前状态
			byte[] data =  new byte[]{0x0c,0x00,0x00,0x00};
			TUTK_CMD cmdObj = new TUTK_CMD(1296, data);
			CMD_Head _head =new CMD_Head(deviceId, cmdObj);
			camManager.sendCmd(_head);
		}
		
	}
	
	
	
	
	private void initView(){
		setTitleText("");
		setContentLayout(R.layout.activity_setting_lullaby);
		mySwitch = contentView.findViewById(R.id.mySwitchView1);
		mySwitch.setDrawables(R.drawable.switch_off,R.drawable.switch_on);
		mySwitch.setOutsideClickListener(switchClick);
		
		switchPanel = contentView.findViewById(R.id.relativeLayout1);
		
		circleView = contentView.findViewById(R.id.circleRedView1);
		circleView.setCircleInterface(circleListener);
		ViewGroup.LayoutParams param = circleView.getLayoutParams();
		if(param == null ){
			param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The dial is sized to the screen width minus 60dp and made square, e.g. a 1080px screen
		// at density 3 gives 1080 − 180 = 900px for both width and height.
		param.width = AppEnvironment.getScreenWidth()- (int)(60*AppEnvironment.getScreenDensity());
		param.height = param.width;
		circleView.setLayoutParams(param);
		
		valueText = contentView.findViewById(R.id.textView1);
		// Placeholder shown until the dial reports a degree through showAngleValue.
		valueText.setText("1");
		
		pickerButton = contentView.findViewById(R.id.textView2);
		pickerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Result code 0 with a String name only shows that name as a toast; other codes
				// are ignored and nothing is sent to the camera.
				Mp3SelectDialog dialog = new Mp3SelectDialog(context, new DialogListener() {
					
					@Override
					public void onResult(int resultCode, Object data) {
						if(resultCode ==0 ){
							String mp3Name = (String)data;
							showToast(mp3Name);
						}
					}
				});
				dialog.show();
			}
		});
		
		// Applies the switch's initial status so the panel matches it from the start.
		updatePanelVisibility();
	}
	


	
	
	private void updatePanelVisibility(){
		if(mySwitch.getSwitchStatus() ){
			switchPanel.setVisibility(View.VISIBLE);
		}else{
			switchPanel.setVisibility(View.GONE);
		}
	}
	/**
	 * Reads the switch status after the click. Changing the switch sends nothing; the new status
	 * reaches the camera only with the next dial release.
	 */
	private View.OnClickListener switchClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			updatePanelVisibility();
		}
	};
	private CircleControlListener circleListener = new CircleControlListener() {
		
		@Override
		public void onDegreeReleased(int degree) {
			Log.e("test", degree +"");
			if(camManager.getConnectStatus(deviceId) ==IpCamManager.DEV_CONNECTED){
				
				// Maps 0–360 degrees onto 0–60 and rounds half up, e.g. 90 gives 15 and 180 gives
				// 30; the clamp keeps negative or over-360 degrees within 0–60.
				BigDecimal b = new BigDecimal(((float)degree/360)*60);  
				int gears = b.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
				if(gears <=0){
					gears =0;
				}else if(gears >=60){
					gears =60;
				}
				// Switch on sends 0, switch off sends 1.
				int status = (mySwitch.getSwitchStatus()? 0:1);
				// Four bytes: sub-code 0x0D, a zero, the status byte and the 0–60 value.
				byte[] data = new byte[]{0x0D,0x00,(byte)status,(byte)gears};
				TUTK_CMD cmdObj = new TUTK_CMD(1296, data);
				CMD_Head cmdHead = new CMD_Head(deviceId, cmdObj);
				camManager.sendCmd(cmdHead);
			}
			// The displayed value updates whether or not the command was sent.
			showAngleValue(degree);
		}
		
		@Override
		public void onDegreeChanged(int degree) {
			showAngleValue(degree);
		}
	};
	
	/**
	 * Repeats the release handler's conversion and clamp, so the shown number equals the value
	 * sent; both must change together.
	 */
	private void showAngleValue(int degree){
		BigDecimal b = new BigDecimal(((float)degree/360)*60);  
		int gears = b.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
		if(gears <=0){
			gears =0;
		}else if(gears >=60){
			gears =60;
		}
		valueText.setText(""+gears);
	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		camManager.setIpCamInterFace(camIpcamInterFace);
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so no callback touches this screen while paused; onResume
		// installs it again.
		camManager.setIpCamInterFace(null);
		super.onPause();
	}
	
	private IpCamInterFace camIpcamInterFace = new IpCamInterFace() {
		
		@Override
		public void onVideo(P2p_Action_Response action) {
			
		}
		
		@Override
		public void onLanSearch(ArrayList<LanSearchData> lanDataList) {
			
		}
		
		@Override
		public void onConnect(P2p_Action_Response action) {
			
		}


		@Override
		public void onCmdIn(P2p_Action_Response action) {
			// Only logs the incoming data; nothing is parsed or shown.
			Log.e("test", action.ret_CmdIn.data.toString());
		}

	

		@Override
		public void onCmdOut(P2p_Action_Response action) {
			
		}

		@Override
		public void onActionFinish(String did, String action, Object data) {
			
		}

	};
}
