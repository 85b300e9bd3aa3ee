/*
 * Resolution picker for the camera named by the "did" extra, offering low, medium and high. On
 * creation it installs its callback and sends IO command 802 with eight zero bytes. A reply whose
 * first ioCtrlType is 803 carries a 4-byte int followed by a byte of 0, 1 or 2, and the matching
 * option is highlighted. Tapping an option sets resolution to 1–3, redraws, and sends command 800
 * with an int 0 followed by the resolution minus one.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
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

public class SettingResoultion_Activity extends Base_Activity {

	
	private TextView lowText,midText,highText;
	private String deviceId ="";
	//1:低分辨率 2：中分辨率 3：高分辨率
	private int resolution = 0;
	/**
	 * Nothing in this class changes it, so option taps are always accepted.
	 */
	private boolean enabled =true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		deviceId = this.getIntent().getExtras().getString("did");
		IpCamManager.getInstance().setIpCamInterFace(camInterface);
		
		// A freshly allocated buffer is all zeros, so byte order does not matter for this query.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(802, buffer));
		
		IpCamManager.getInstance().sendIOCmd(head);
		
		initView();
	}
	
	
	public void sendResolution(){
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Layout example: high (3) gives four zero bytes, then the byte 2, then three trailing
		// zero bytes.
		buffer.putInt(0);
		buffer.put((byte)(this.resolution -1));
		CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(800, buffer));
		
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
		setTitleText(getString(R.string.setres_title));
		setContentLayout(R.layout.activity_setting_res);
		
		
		lowText = contentView.findViewById(R.id.textView_low);
		lowText.setOnClickListener(optionClickListener);
		
		midText = contentView.findViewById(R.id.textView_mid);
		midText.setOnClickListener(optionClickListener);
		
		highText = contentView.findViewById(R.id.textView_high);
		highText.setOnClickListener(optionClickListener);
	}

	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			// One listener serves all three options and picks the level by comparing view ids.
			if(id ==lowText.getId() && enabled ){
				resolution =1;
				refreshOptions();
				sendResolution();
			}else if(id ==midText.getId() && enabled ){
				resolution = 2;
				refreshOptions();
				sendResolution();
			}else if(id ==highText.getId() && enabled ){
				resolution = 3;
				refreshOptions();
				sendResolution();
			}
		}
	};
	private void refreshOptions(){
		// All options are reset, then only the current one is highlighted; resolution 0 highlights
		// none.
		lowText.setTextColor(getResources().getColor(R.color.black_word));
		midText.setTextColor(getResources().getColor(R.color.black_word));
		highText.setTextColor(getResources().getColor(R.color.black_word));
		
		if(resolution ==1 ){
			lowText.setTextColor(getResources().getColor(R.color.orange_word));
		}else if(resolution ==2 ){
			midText.setTextColor(getResources().getColor(R.color.orange_word));
		}else if(resolution ==3){
			highText.setTextColor(getResources().getColor(R.color.orange_word));
		}
	}
	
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
			// Only the first ioCtrlType entry is checked; replies of other types are ignored.
			if(action.ret_CmdIn.ioCtrlType[0] ==803){
				// Resets all three options to plain black before the reported one is highlighted.
				lowText.setTextColor(Color.BLACK);
				midText.setTextColor(Color.BLACK);
				highText.setTextColor(Color.BLACK);
				
				ByteBuffer buffer = ByteBuffer.wrap(action.ret_CmdIn.data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				// The leading int is read only to move past it and is discarded.
				buffer.getInt();
				byte type = buffer.get();
				switch (type) {
				case 0: //低分辨率
					lowText.setTextColor(getResources().getColor(R.color.orange_word));
					break;
				case 1: //中分辨率
					midText.setTextColor(getResources().getColor(R.color.orange_word));
					break;
				case 2: //高分辨率
					highText.setTextColor(getResources().getColor(R.color.orange_word));
					break;
				// Any other byte leaves all three options black.
				default:
					break;
				}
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
