/*
 * Notification settings screen for the camera named by the "did" extra, holding an on/off flag and
 * a level from 1 to 3. On creation it installs its callback and sends IO command 1301 whose
 * little-endian short is 9. A reply that starts with short 9 carries a state byte and a level
 * byte, which set both fields and redraw the UI. Tapping the switch row toggles the flag, and
 * tapping a level while enabled sets it. Both taps redraw through refreshUi and send command 1301
 * with short 10, the state byte and the level minus one.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.selnovo.totokan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SettingNotify_Activity extends Base_Activity{

	
	private LinearLayout switchLayout ;
	private View ledView;
	private TextView switchText;
	
	private TextView lowText;
	private TextView midText;
	private TextView highText;
	
	private String deviceId ="";
	
	//通知级别：1->低  2->中  3->高
	private int level = 0;
	/**
	 * Starts true, so level taps are accepted before any reply arrives.
	 */
	private boolean enabled =true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deviceId = this.getIntent().getExtras().getString("did");
		IpCamManager.getInstance().setIpCamInterFace(camInterface);
		
		// Only the 2-byte type is written; the rest of the 4-byte buffer stays zero.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)9); 
		CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(1301, buffer));
		
		IpCamManager.getInstance().sendIOCmd(head);
		
		
		initView();
	}
	
	/**
	 * Builds the 4-byte little-endian payload, e.g. enabled with level 2 gives
	 * 0x0A,0x00,0x01,0x01.
	 */
	public void sendSettings(){
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)10);
		byte nfState = 1;
		if(!this.enabled){
			nfState = 0;
		}else{
			nfState = 1;
		}
		buffer.put(nfState);
		// Levels 1–3 go on the wire as 0–2, the inverse of the mapping in onCmdIn.
		buffer.put((byte)(this.level -1));
		CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(1301, buffer));
		
		IpCamManager.getInstance().sendIOCmd(head);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-installed because onPause clears it.
		IpCamManager.getInstance().setIpCamInterFace(camInterface);
	}
	
	
	
	 
	@Override
	protected void onPause() {
		super.onPause();
		IpCamManager.getInstance().setIpCamInterFace(null);
	}




	private void initView(){
		setTitleText(getString(R.string.setnotify_title));
		setContentLayout(R.layout.activity_setting_notify);
		
		switchLayout = contentView.findViewById(R.id.linearLayout_switch);
		switchLayout.setOnClickListener(switchClickListener);
		ledView = contentView.findViewById(R.id.view_switch);
		
		switchText = contentView.findViewById(R.id.textView_switch);
		
		lowText = contentView.findViewById(R.id.textView_low);
		lowText.setOnClickListener(levelClickListener);
		
		midText = contentView.findViewById(R.id.textView_mid);
		midText.setOnClickListener(levelClickListener);
		
		highText = contentView.findViewById(R.id.textView_high);
		highText.setOnClickListener(levelClickListener);
	}
	private View.OnClickListener switchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggled first so refreshUi and sendSettings both use the new value.
			enabled = !enabled;
			refreshUi();
			sendSettings();
		}
	};
	
	private void refreshUi(){
		if(enabled){
			ledView.setBackgroundResource(R.drawable.icon_led_on);
			switchText.setText("ON");
			switchText.setTextColor(getResources().getColor(R.color.green_select));
			
			
			// All levels are reset to the normal color, then only the current one is highlighted.
			lowText.setTextColor(getResources().getColor(R.color.black_word));
			midText.setTextColor(getResources().getColor(R.color.black_word));
			highText.setTextColor(getResources().getColor(R.color.black_word));
			
			if(level ==1){
				lowText.setTextColor(getResources().getColor(R.color.orange_word));
			}else if(level ==2){
				midText.setTextColor(getResources().getColor(R.color.orange_word));
			}else if(level ==3){
				highText.setTextColor(getResources().getColor(R.color.orange_word));
			}
			
		}else{
			// Grays every level but keeps the level field, so turning notifications back on
			// restores the same highlight.
			ledView.setBackgroundResource(R.drawable.icon_led_off);
			switchText.setText("OFF");
			switchText.setTextColor(getResources().getColor(R.color.gray_word));
			
			lowText.setTextColor(getResources().getColor(R.color.gray_word));
			midText.setTextColor(getResources().getColor(R.color.gray_word));
			highText.setTextColor(getResources().getColor(R.color.gray_word));
		}
	}
	
	private View.OnClickListener levelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// While disabled, level taps change nothing and send nothing.
			if(id ==lowText.getId() && enabled){
				level =1;
				refreshUi();
				sendSettings();
			}else if(id ==midText.getId() && enabled){
				level =2;
				refreshUi();
				sendSettings();
			}else if(id ==highText.getId() && enabled){
				level =3;
				refreshUi();
				sendSettings();
			}
		}
	};
	
	
	private IpCamInterFace camInterface = new IpCamInterFace() {
		
		@Override
		public void onVideo(P2p_Action_Response action) {
			
		}
		
		@Override
		public void onLanSearch(ArrayList<LanSearchData> lanDataList) {
			
		}
		
		@Override
		public void onConnect(P2p_Action_Response action) {
			
		}
		/**
		 * 用户回调事件
		 */
		@Override
		public void onCmdIn(P2p_Action_Response action) {
			// Reads from the start of the reply data, so it needs at least four bytes; shorter
			// data makes the reads throw BufferUnderflowException.
			ByteBuffer buffer = ByteBuffer.wrap(action.ret_CmdIn.data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			short type = buffer.getShort();
			if(9 == type){
				byte nfStatus = buffer.get();
				byte level = buffer.get();
				// Any nonzero state byte counts as enabled.
				if(nfStatus ==0){
					enabled =false;
				}else{
					enabled =true;
				}
				// Wire 0 maps to 1 and wire 1 maps to 2; any other byte, such as 2 or a negative
				// value, maps to 3. The local variable shadows the field, hence the qualified
				// name.
				if(level ==0){
					SettingNotify_Activity.this.level =1;
				}else if(level ==1){
					SettingNotify_Activity.this.level =2;
				}else{
					SettingNotify_Activity.this.level =3;
				}
				
				// Runs only for type 9; replies of any other type leave the screen unchanged.
				refreshUi();
			}
		}

		@Override
		public void onCmdOut(P2p_Action_Response action) {
			
		}

		@Override
		public void onActionFinish(String did, String action, Object data) {
			
		}

	};
}
