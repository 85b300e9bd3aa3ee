/*
 * Settings menu with two rows sharing one click listener: the first opens SettingGeneral_Activity
 * and the second opens SettingDisturb_Activity. The listener tells the rows apart by view id.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrelor.activity.main.Base_Activity;
import com.selnovo.totokan.R;

public class SettingMain_Activity extends Base_Activity {
	
	
	private LinearLayout generalMenu,disturbMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	
	private void initView(){
		setTitleText("Setting");
		setBackVisible(false);
		
		setContentLayout(R.layout.activity_setting_main);
		
		generalMenu = contentView.findViewById(R.id.linearLayout1);
		generalMenu.setOnClickListener(menuClickListener);
		
		disturbMenu = contentView.findViewById(R.id.linearLayout2);
		disturbMenu.setOnClickListener(menuClickListener);
		
	}
	
	/**
	 * Clicks from any other view match neither id and do nothing.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Relies on the two rows having different ids; if they were equal, the first branch
			// would always win.
			if(id ==generalMenu.getId() ){
				Intent intent = new Intent();
				intent.setClass(context, SettingGeneral_Activity.class);
				startActivity(intent);
			}else if(id ==disturbMenu.getId()){
				Intent intent = new Intent();
				intent.setClass(context, SettingDisturb_Activity.class);
				startActivity(intent);
			}
		}
	};
}
