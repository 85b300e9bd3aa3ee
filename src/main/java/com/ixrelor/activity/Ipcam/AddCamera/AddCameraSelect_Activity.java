/*
 * Entry screen of the add-camera flow with two choices: a new camera, which opens
 * AddCameraStep2_Activity, or a search, which opens AddCamera_Activity. On creation it builds the
 * layout, sizes the background block from the screen width, and has IpCamManager uninitialize
 * everything. Each choice finishes this screen before starting the next one, so pressing back
 * there does not return here.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.util.AppEnvironment;
import com.selnovo.totokan.R;

public class AddCameraSelect_Activity extends Base_Activity {
	private LinearLayout bgLayout = null;
	private View bgView = null;
	private LinearLayout newCameraLayout = null;
	private LinearLayout searchLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		
		// Runs on every creation of this screen, including re-creation after a configuration
		// change.
		IpCamManager.getInstance().unInitAll();		
	}

	private void initViews() {
		setBackVisible(false);
		setContentLayout(R.layout.activity_ipcam_addcameraselect);

		bgLayout = contentView.findViewById(R.id.linearLayout_bg);
		ViewGroup.LayoutParams lp = bgLayout.getLayoutParams();
		// Height is 1.065 times the screen width: a 1080-pixel-wide screen gives 1150 pixels, with
		// 1150.2 truncated by the int cast.
		lp.height = (int) (AppEnvironment.getScreenWidth() * 1.065);
		bgLayout.setLayoutParams(lp);
		
		bgView = contentView.findViewById(R.id.view_bg);
		lp = bgView.getLayoutParams();
		// A square half the screen width, e.g. 540 by 540 on a 1080-pixel screen.
		lp.width = (int) (AppEnvironment.getScreenWidth() * 0.5);
		lp.height = (int) (AppEnvironment.getScreenWidth() * 0.5);
		bgView.setLayoutParams(lp);

		newCameraLayout = contentView.findViewById(R.id.linearLayout_new);
		newCameraLayout.setOnClickListener(clickListener);

		searchLayout = contentView.findViewById(R.id.linearLayout_search);
		searchLayout.setOnClickListener(clickListener);

		setTitleText(getString(R.string.addsc_title));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// IDs are compared with the stored layouts, so only the two views given this listener
			// trigger navigation.
			if (id == newCameraLayout.getId()) {
				finish();
				Intent intent = new Intent(context, AddCameraStep2_Activity.class);
				startActivity(intent);
			} else if (id == searchLayout.getId()) {
				finish();
				Intent intent = new Intent(context, AddCamera_Activity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
