/*
 * Collects the Wi-Fi password for a new camera and passes it, with the phone's current SSID, to
 * AddCameraStep3_Activity as the extras "wifisid" and "wifipw". Each time the screen resumes, it
 * uses WifiAdminLite to check that Wi-Fi is on and offers the system Wi-Fi settings if not. It
 * then starts a scan and shows the current SSID, read at once or 350 ms later depending on
 * checkState. The password must be typed twice and match; an empty or mismatched pair opens a
 * dialog from which the user can continue with an empty password.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.ipcam.lib.control.WifiAdminLite;
import com.selnovo.totokan.R;

public class AddCameraStep2_Activity extends Base_Activity {
	private EditText passwordEdit;
	private EditText confirmEdit;
	private CheckBox showPasswordCheck;
	private LinearLayout nextLayout = null;
	private WifiAdminLite cameraController = null;
	/**
	 * Created while the activity instance is built on the main thread, so the delayed SSID read in
	 * onResume runs on the UI thread and may update ssidText.
	 */
	private Handler handler = new Handler();
	private TextView ssidText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before initViews because the click handlers and onResume both read
		// cameraController.
		cameraController = new WifiAdminLite(context);
		initViews();
	}

	private void initViews() {
		setBackVisible(false);
		setTitleText(getString(R.string.addsc_title));
		setContentLayout(R.layout.activity_ipcam_addcamera_step2);
		ssidText = contentView.findViewById(R.id.textView1);
		passwordEdit = contentView.findViewById(R.id.editText3);
		confirmEdit = contentView.findViewById(R.id.editText4);

		showPasswordCheck = contentView.findViewById(R.id.checkBox1);
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows both fields as plain text; unchecked restores the password input
				// type and the masking transformation on both.
				if (isChecked) {
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		nextLayout = contentView.findViewById(R.id.linearLayout_next);
		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String password = passwordEdit.getText().toString().trim();
				String echoPW = confirmEdit.getText().toString().trim();

				// Both values are already trimmed, so a password of only spaces counts as empty,
				// and "abc " matches "abc".
				if (password == null || echoPW == null || password.equals("") || !password.equals(echoPW)) {
					showConfirmDialog(getString(R.string.dia_notice), getString(R.string.dia_addc2_pw), getString(R.string.dia_nopw), getString(R.string.dia_ok), new DialogListener() {
						@Override
						public void onResult(int which, Object data) {
							// continue without a Wi-Fi password
							if (which == 1) {
								Intent intent = new Intent();
								intent.setClass(context, AddCameraStep3_Activity.class);
								Bundle bundle = new Bundle();
								// Read directly from cameraController; the quote removal done in
								// onResume applies only to the displayed text.
								bundle.putString("wifisid", cameraController.getSSID());
								bundle.putString("wifipw", "");
								intent.putExtras(bundle);
								startActivity(intent);
							}

						}
					}, null);

					// Returns so the normal path below does not also start step 3 while the dialog
					// is open.
					return;
				}

				Intent intent = new Intent();
				intent.setClass(context, AddCameraStep3_Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("wifisid", cameraController.getSSID());
				bundle.putString("wifipw", password);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Treats an SSID equal to "0x", in any letter case, as invalid. It shows a notice dialog that
	 * opens the system Wi-Fi settings when the result is 0, and returns false so the caller leaves
	 * ssidText unchanged.
	 */
	private boolean isSsidValid(String ssid) {
		boolean ret = true;

		if (ssid.equalsIgnoreCase("0x")) {
			showConfirmDialog(getString(R.string.dia_notice), getString(R.string.dia_addc2_connectwifi), getString(R.string.dia_cancel), getString(R.string.dia_ok), new DialogListener() {

				@Override
				public void onResult(int which, Object data) {
					if (which == 0) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}
			}, null);

			ret = false;
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When Wi-Fi is off, only the dialog is shown: no scan starts and ssidText keeps its
		// previous text.
		if (!cameraController.isWifiEnabled()) {
			showConfirmDialog(getString(R.string.dia_notice), getString(R.string.dia_addc2_connectwifi), getString(R.string.dia_cancel), getString(R.string.dia_ok), new DialogListener() {

				@Override
				public void onResult(int which, Object data) {
					if (which == 0) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}
			}, null);
		} else {
			cameraController.startScan();

			// When checkState returns 3 the SSID is read immediately. For any other value it is
			// read once more after 350 ms, with no further retries.
			if (cameraController.checkState() == 3) {
				// Removes double quotes, so an SSID reported as "HomeNet" in quotes is shown as
				// HomeNet.
				String ssid = cameraController.getSSID().toString().replace("\"", "");
				if (isSsidValid(ssid)) {
					ssidText.setText(ssid);
				}
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						String ssid = cameraController.getSSID().toString().replace("\"", "");
						if (isSsidValid(ssid)) {
							ssidText.setText(ssid);
						}
					}
				}, 350);
			}
		}
	}
}
