/*
 * First instruction screen of the add-camera flow. Its next button opens AddCameraStep2_Activity
 * without finishing this screen, so pressing back from step 2 returns here.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrelor.activity.main.Base_Activity;
import com.selnovo.totokan.R;

public class AddCameraStep1_Activity extends Base_Activity {
	private LinearLayout nextLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	private void initViews() {
		setBackVisible(false);
		setTitleText(getString(R.string.addc1_title));

		setContentLayout(R.layout.activity_ipcam_addcamera_step1);

		// The lookup needs contentView, which setContentLayout fills just above, so the layout
		// must be set first.
		nextLayout = contentView.findViewById(R.id.linearLayout_next);
		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, AddCameraStep2_Activity.class);
				startActivity(intent);
			}
		});
	}
}
