/*
 * Lets the user add a camera by typing its ID, password and name, by filling the ID and password
 * from a scanned QR code, or by tapping a device found in a LAN search. onCreate builds the views
 * and, 300 ms later, clicks the search button in code. Search results come back through
 * ipCamCallback, which is registered with the IpCamManager singleton only between onResume and
 * onPause. The callback replaces searchResults and rebinds a fresh adapter. The confirm button
 * checks the inputs in a fixed order, saves the camera and its default settings through the app's
 * DAOs, and closes the screen once the user dismisses the confirmation dialog.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.activity.qrcode.ScanQR_Activity;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.util.CryptoUtil;
import com.selnovo.totokan.R;

import java.util.ArrayList;

public class AddCamera_Activity extends Base_Activity
{
	private ProgressBar progressBar = null;
	private View qrCodeView;
	private EditText didInput, nameInput, passwordInput;
	private View searchButton;

	private ListView deviceListView = null;;
	private DeviceListAdapter deviceAdapter = null;
	private NsdManager nsdManager = null;
	/**
	 * DeviceListAdapter reads this field on every getCount and getView call, so reassigning it in
	 * onLanSearch changes what the list shows. It starts empty, so the list stays empty until the
	 * first search answers.
	 */
	private ArrayList<LanSearchData> searchResults = new ArrayList<LanSearchData>();
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		nsdManager = (NsdManager) this.getSystemService(Context.NSD_SERVICE);

		initViews();

		// start a LAN search shortly after the screen opens
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Goes through searchListener exactly as a tap would, so the spinner appears and
				// the search starts together.
				searchButton.performClick();
			}
		}, 300);
	}

	private void initViews()
	{
		setRightButtonVisible(false);
		setContentLayout(R.layout.activity_ipcam_addcamera);
		// The right button is shown again after the call above and is turned into the confirm
		// button that runs addListener.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.icon_yes);
		rightButton.setOnClickListener(addListener);

		qrCodeView = contentView.findViewById(R.id.view_qrcoe);
		qrCodeView.setOnClickListener(scanQrListener);

		// The view IDs are not in field order: editText1 holds the ID, editText2 the password and
		// editText3 the name.
		didInput = contentView.findViewById(R.id.editText1);
		passwordInput = contentView.findViewById(R.id.editText2);
		nameInput = contentView.findViewById(R.id.editText3);

		searchButton = contentView.findViewById(R.id.view_search);
		searchButton.setOnClickListener(searchListener);
		progressBar = contentView.findViewById(R.id.progressBar1);
		// The spinner stays hidden until a search starts and is hidden again when onLanSearch
		// answers.
		progressBar.setVisibility(View.GONE);

		deviceListView = contentView.findViewById(R.id.listView1);
		deviceAdapter = new DeviceListAdapter(context);
		deviceListView.setAdapter(deviceAdapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The manager holds one callback at a time, and onPause clears it, so onLanSearch can
		// reach this screen only while it is in the foreground.
		IpCamManager.getInstance().setIpCamInterFace(ipCamCallback);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		IpCamManager.getInstance().setIpCamInterFace(null);
	}

	private View.OnClickListener scanQrListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(AddCamera_Activity.this, ScanQR_Activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "Portrait");
			intent.putExtras(bundle);
			// Request code 800 is the one onActivityResult checks for the scan result.
			AddCamera_Activity.this.startActivityForResult(intent, 800);

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and other request codes leave the fields unchanged.
		if (requestCode == 800 && resultCode == RESULT_OK)
		{
			// QR code content is "did,password" or just the did
			String result = data.getExtras().getString("QRCODE");
			String[] rs = result.split(",");
			// For example, "ABC-1,secret12" fills the ID with ABC-1 and the password with
			// secret12, and any fields after the second are ignored. Text without a comma goes
			// wholly into the ID and clears the password.
			if (rs.length > 1)
			{
				didInput.setText(rs[0]);
				passwordInput.setText(rs[1]);
			}
			else
			{
				try
				{
					didInput.setText(result);
					passwordInput.setText("");
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private View.OnClickListener searchListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			progressBar.setVisibility(View.VISIBLE);
			// This returns before any devices are found; the list arrives later through
			// ipCamCallback.onLanSearch.
			IpCamManager.getInstance().lanSearch(AddCamera_Activity.this, IpCamManager.P2P_Type_SKYNET);
		}
	};

	private IpCamInterFace ipCamCallback = new IpCamInterFace()
	{

		@Override
		public void onLanSearch(ArrayList<LanSearchData> lsList)
		{
			progressBar.setVisibility(View.GONE);
			// The field now points at the manager's list. Binding a new adapter makes the ListView
			// redraw from it.
			searchResults = lsList;
			deviceAdapter = new DeviceListAdapter(context);
			deviceListView.setAdapter(deviceAdapter);
		}

		@Override
		public void onVideo(P2p_Action_Response response)
		{

		}

		@Override
		public void onConnect(P2p_Action_Response response)
		{

		}

		@Override
		public void onCmdOut(P2p_Action_Response response)
		{

		}

		@Override
		public void onCmdIn(P2p_Action_Response response)
		{

		}

		@Override
		public void onActionFinish(String did, String action, Object data)
		{

		}

	};

	// the part after the last '-' must match the last 5 characters of the hash of the rest plus a salt
	private boolean verifyDid(String did)
	{
		// A '-' at index 0, or no '-' at all, fails at once. For "ABC-1f2e3", s1 is "1f2e3" and s2
		// is "ABC" plus the salt. The ID passes only if the last five characters of the MD5 string
		// of s2 equal s1, ignoring case. An empty suffix such as in "ABC-" can never match the
		// five characters.
		boolean verifys = false;
		int n = did.lastIndexOf("-");
		if (n > 0)
		{
			String s1 = did.substring(n + 1);
			String s2 = did.substring(0, n);
			s2 += "YOUR_DID_SALT";
			String s3 = CryptoUtil.md5(s2);
			s3 = s3.substring(s3.length() - 5);
			if (s3.compareToIgnoreCase(s1) == 0)
			{
				verifys = true;
			}
		}

		return verifys;
	}

	private View.OnClickListener addListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String deviceName = nameInput.getText().toString().trim();
			String deviceId = didInput.getText().toString().trim();
			String devicePw = passwordInput.getText().toString().trim();
			// The checks run in this order and stop at the first failure. An empty password gets
			// past this check but is caught by the length check below.
			if (deviceName.equals("") || deviceId.equals(""))
			{
				showAlertDialog(getString(R.string.dia_notice), getString(R.string.dia_addc_inputdev),
						getString(R.string.dia_ok), null, null);
				return;
			}

			if (!verifyDid(deviceId))
			{
				showAlertDialog(getString(R.string.dia_notice), getString(R.string.dia_addc_verifydid),
						getString(R.string.dia_ok), null, null);
				return;
			}
			// The length is counted after trimming, so surrounding spaces do not count towards the
			// 8 characters.
			if (devicePw.length() < 8)
			{
				showAlertDialog(getString(R.string.dia_notice),
						getString(R.string.setcamera_toast_nopw),
						getString(R.string.dia_ok), null, null);
				return;
			}

			// Cameras are keyed by ID, so an ID that is already stored is refused rather than
			// overwritten.
			if (getMainApp().getCameraDao().find(deviceId) != null)
			{
				showAlertDialog(getString(R.string.dia_notice), getString(R.string.dia_addc_devinlist),
						getString(R.string.dia_ok), null, null);
				return;
			}

			getMainApp().getCameraDao().save(deviceId, devicePw, deviceName, 0);
			// A settings row with fixed initial values is stored alongside each new camera.
			getMainApp().getSettingDao().save(deviceId, "", "24", "C", 0);

			showAlertDialog(getString(R.string.dia_notice), getString(R.string.dia_addc_addfinish),
					getString(R.string.dia_ok), new DialogListener()
					{

						@Override
						public void onResult(int id, Object data)
						{
							// The screen closes only after the user answers the confirmation
							// dialog.
							AddCamera_Activity.this.finish();
						}
					}, null);
		}
	};

	private class DeviceListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		/**
		 * A single holder field is shared by all rows and only holds the holder of the row
		 * currently being bound.
		 */
		private DeviceViewHolder viewHolder = null;

		private class DeviceViewHolder
		{
			TextView uuidText;
			TextView ipText;
		}

		public DeviceListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount()
		{
			return searchResults.size();
		}

		@Override
		public Object getItem(int position)
		{
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			if (convertView == null)
			{
				viewHolder = new DeviceViewHolder();
				convertView = inflater.inflate(R.layout.adapter_listdeviceinfo, null);
				viewHolder.uuidText = convertView.findViewById(R.id.textView1);
				// The click listener is attached once, when the row is inflated. Recycled rows
				// keep it and only get new text.
				viewHolder.uuidText.setOnClickListener(itemClickListener);
				viewHolder.ipText = convertView.findViewById(R.id.textView2);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (DeviceViewHolder) convertView.getTag();
			}

			LanSearchData rd = searchResults.get(position);
			// The tag is refreshed on every bind, but the click handler reads only the text shown.
			viewHolder.uuidText.setTag(rd);
			viewHolder.uuidText.setText(rd.uuid);
			viewHolder.ipText.setText(rd.ip);
			return convertView;
		}

		// tapping a found device copies its uuid into the did field
		private View.OnClickListener itemClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					TextView t = (TextView) v;
					// Copies the ID shown in the tapped row, which is the row's uuid, into the ID
					// field.
					didInput.setText(t.getText());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	}

}
