/*
 * Shows the stored cameras as a list, keeps them connected while the screen is visible, and opens
 * a camera's live view from its row. Each onResume rebuilds the list from CameraDao and connects
 * every camera through IpCamManager. It also registers this activity as the manager's callback and
 * starts a five-second loop that redraws the rows and re-sends the lamp query to connected
 * cameras; onPause undoes the callback and the loop. A camera counts as ready when it is connected
 * and gotResp is set, which onCmdIn does on a reply, while onConnect clears it when a connection
 * starts or drops. A camera id from a push waits until that camera is ready, then opens its live
 * view.
 */
package com.ixrelor.activity.Ipcam.ListCamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ixrelor.activity.Ipcam.AddCamera.AddCameraSelect_Activity;
import com.ixrelor.activity.Ipcam.CameraLive.CameraLive_Fragment_Activity;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.db.CameraDao;
import com.ixrelor.db.SettingDao;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.ipcam.lib.Notify.IPCamNotify;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.LogManager;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.net.ApiService;
import com.ixrelor.net.DeviceEntry;
import com.selnovo.totokan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ListCamera_Activity extends Base_Activity implements IpCamInterFace {

	private IpCamManager ipCamManager = null;

	private ListView listView = null;
	private CameraListAdapter adapter = null;
	/**
	 * The adapter holds this same list object, so loadCameraList clears and refills it in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<CameraListData> cameraList = new ArrayList<CameraListData>();

	private CameraDao cameraDao = null;
	private SettingDao settingDao = null;

	/**
	 * The camera whose thumbnail a picked image replaces in onActivityResult; it survives activity
	 * recreation through the saved instance state.
	 */
	private DeviceEntry restoredCamera = null;

	// The camera of an opened push ("device_data"), from the start intent or the in-app broadcast;
	// its live view opens once it is connected and has answered.
	private String pushedCamera = null;
	/**
	 * A later broadcast replaces any camera id still waiting to open.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pushedCamera = intent.getStringExtra("device_data");
			openPushedCamera();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ipCamManager = IpCamManager.getInstance();
		cameraDao = getMainApp().getCameraDao();
		settingDao = getMainApp().getSettingDao();
		initView();
		// Not opened here: the list is only filled in onResume, so the id waits until
		// openPushedCamera finds that camera ready, normally after its reply in onCmdIn.
		pushedCamera = getIntent().getStringExtra("device_data");
		IntentFilter pushFilter = new IntentFilter("com.selnovo.PixCam");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(pushReceiver, pushFilter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(pushReceiver, pushFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * Opens the pushed camera's live view, once, when it is connected and has answered; an id that
	 * is not in the list opens nothing.
	 */
	private void openPushedCamera() {
		for (CameraListData data : cameraList) {
			if (data.did.equals(pushedCamera) && ipCamManager.getConnectStatus(data.did) == IpCamManager.DEV_CONNECTED && data.gotResp) {
				// Clearing the id before opening makes the match happen once; later replies from
				// the same camera then find no pending id.
				pushedCamera = null;
				openLiveView(data);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String did = savedInstanceState.getString("did");
		String password = savedInstanceState.getString("pw");
		String name = savedInstanceState.getString("name");
		int model = savedInstanceState.getInt("model");
		if(did != null){
			restoredCamera = new DeviceEntry(did, password, name, model);
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		if(restoredCamera != null){
			outState.putString("did", restoredCamera.deviceId);
			outState.putString("pw", restoredCamera.password);
			outState.putString("name", restoredCamera.name);
			outState.putInt("model", restoredCamera.model);
		}
	}

	private void initView() {
		setTitleBarVisible(true);
		setContentLayout(R.layout.activity_ipcam_listcamera);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.icon_add);
		rightButton.setText("");
		rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddCameraSelect_Activity.class);
				startActivity(intent);
			}
		});

		listView = ( ListView ) this.contentView.findViewById( R.id.listView1 );
		// The adapter gets this activity's list and its connect, LED and delete listeners, which
		// all read their camera from the clicked view's tag.
		adapter = new CameraListAdapter( this, cameraList, connectClickListener, ledClickListener, deleteClickListener );
		listView.setAdapter( adapter );
	}

	private void loadCameraList() {
		// Builds fresh CameraListData objects, so flags set on the old entries, including those
		// cleared in onPause, are dropped; a new entry starts with gotResp true and connectSent
		// false.
		cameraList.clear();
		ArrayList<DeviceEntry> camera_list = getMainApp().getCameraDao().findAll();
		if ( camera_list.size() > 0) {
			for ( int i = 0; i < camera_list.size(); i++ ) {
				CameraListData itemBean = new CameraListData();
				DeviceEntry camera = camera_list.get( i );
				itemBean.did = camera.deviceId;
				itemBean.password = camera.password;
				itemBean.cameraInfo = camera;
				cameraList.add( itemBean );
				
				this.ipCamManager.initP2PApi(itemBean.did, itemBean.password);
				this.ipCamManager.setFec(itemBean.did, false);
			}
		}


		// The sync runs even when no camera is stored, passing the empty list and the push
		// registration id.
		ApiService.syncDevices(this, this, camera_list, IPCamNotify.getRegistrationID(getApplicationContext()));
	}

	//查询已连接摄像机的灯状态
	private void requestLampStates(){
		for(int i=0; i<this.cameraList.size(); i++){
			CameraListData data = cameraList.get(i);
			if(this.ipCamManager.getConnectStatus(data.did) == IpCamManager.DEV_CONNECTED ){ //已连上了，就向摄像机发送查询  
				// The query is four little-endian bytes starting with the short 1, the rest left
				// zero, sent as command 1301; its answer arrives in onCmdIn.
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putShort((short) 1); //1: 读取灯状态
				CMD_Head head = new CMD_Head(data.did, new Normal_CMD(1301, bb));
				IpCamManager.getInstance().sendIOCmd(head);
				Log.e("dbg", "getLampState:" + data.did);
			}

		}
	}
	private void connectAllCameras() {

		for(int i=0; i<this.cameraList.size(); i++){
			CameraListData data = cameraList.get(i);
			this.ipCamManager.connect(data.did, data.password);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        ipCamManager.setCheckConnectTime(5000);
		ipCamManager.setIpCamInterFace( this );
		loadCameraList();
        connectAllCameras();
		// Starts the refresh loop; handleMessage keeps re-posting it until onPause removes it.
		refreshHandler.sendEmptyMessageDelayed(REFRESH_WHAT, REFRESH_DELAY_MS);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		refreshHandler.removeMessages(REFRESH_WHAT);
		// With the callback detached, connect events and replies that arrive while paused no
		// longer reach this list.
		ipCamManager.setIpCamInterFace( null );
        ipCamManager.setCheckConnectTime(10 * 1000);
        for(CameraListData cameraListData : cameraList) {
            cameraListData.connectSent = false;
            cameraListData.gotResp = false;
            LogManager.debug("resp", "cameraListData.gotResp = false ;");
        }
	}

	@Override
	public void onActionFinish( String did, String cmd, Object param ) {
	}

	@Override
	public void onConnect( P2p_Action_Response ret ) {
		//2: 已连接, 0: 已断开
		if ( ret.ret_Connect == IpCamManager.DEV_CONNECTED ) {
            for ( CameraListData bean : cameraList) {
                // Only the first DEV_CONNECTED event per entry sends the query, because
                // connectSent stays true until a disconnect or onPause clears it. gotResp is
                // cleared so the row shows not ready until the reply arrives.
                if ( bean.did.compareTo( ret.did ) == 0 && !bean.connectSent ) {
                    bean.connectSent = true;
                    bean.gotResp = false;

                    ByteBuffer bb = ByteBuffer.allocate( 4 );
                    bb.order( ByteOrder.LITTLE_ENDIAN );
                    bb.putShort( ( short ) 1 );

                    CMD_Head head = new CMD_Head(ret.did, new Normal_CMD(1301, bb));
                    IpCamManager.getInstance().sendIOCmd( head );
                }
            }
        } else if(ret.ret_Connect == IpCamManager.DEV_DISCONNECT) {
			Log.e("dbg", "onConnect( Disconnect )  !!!");
            // A disconnect clears both flags so the next connect sends the query again.
            for ( CameraListData bean : cameraList ) {
                if ( bean.did.compareTo( ret.did ) == 0 ) {
                    bean.connectSent = false;
                    bean.gotResp = false;
                }
            }
        }
	}

	@Override
	public void onCmdOut( P2p_Action_Response ret ) {
	}

	@Override
	public void onCmdIn( P2p_Action_Response ret ) {

		try {
			// The reply starts with a little-endian short; only value 1 is handled, followed by a
			// switch byte and a value byte. Example: bytes 01 00 01 05 give length 1, then sw 1 so
			// ledOn is true, and ledValue 5. Data that is too short or null throws and is ignored
			// by the catch.
			ByteBuffer cmd = ByteBuffer.wrap( ret.ret_CmdIn.data );
			cmd.order( ByteOrder.LITTLE_ENDIAN );
			short cmdLen = cmd.getShort();
			if ( cmdLen == 1 ) {
				byte sw = cmd.get();
				byte value = cmd.get();

				Log.e( "dbg", "sw:" + sw + " value:" + value + " did:" + ret.did );

				for( CameraListData bean : cameraList ){
					if( bean.did.compareTo( ret.did ) == 0 ){
						bean.ledOn = ( sw == 0x01 ? true : false );
						bean.ledValue = value;
                        bean.gotResp = true;
                        LogManager.debug("resp", "cameraListData.gotResp = true ; " + ret.did);
						break;
					}

				}
				// Redraws every row, then checks whether this reply made the pushed camera ready
				// to open.
				adapter.notifyDataSetChanged();
				openPushedCamera();
			}
		} catch ( Exception e ) {
		}
	}

	@Override
	public void onVideo( P2p_Action_Response ret ) {
	}

	@Override
	public void onLanSearch( ArrayList<LanSearchData> dataList ) {
	}

	private View.OnClickListener connectClickListener = new View.OnClickListener() {

		@Override
		public void onClick( View v ) {
			try {
				CameraListData cameraListData = ( CameraListData ) v.getTag();
				int connect_status = ipCamManager.getConnectStatus( cameraListData.did );
                // A camera counts as ready only when it is connected and has answered. Otherwise
                // status 1 gets the connecting message, status 3 the list_camera_msg_chk_pwd
                // message, and every other status, including connected without a reply, the
                // generic one. Exceptions, such as a tag that is not CameraListData, are
                // swallowed.
                if( connect_status != IpCamManager.DEV_CONNECTED || !cameraListData.gotResp ) {
                    switch ( connect_status ) {
                        case 1:
                            showToast(getString( R.string.list_camera_msg_connecting ));
                            break;
                        case 3:
                            showToast(getString( R.string.list_camera_msg_chk_pwd ));
                            break;
                        default:
                            showToast(getString( R.string.list_camera_msg_chk_status ));
                            break;
                    }
                } else {
                    openLiveView(cameraListData);
                }
			} catch ( Exception e ) {
			}
		}
	};

	private void openLiveView(CameraListData cameraListData) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString( "did", cameraListData.did );
		bundle.putString( "pw", cameraListData.password);
		intent.putExtras( bundle );
		intent.setClass(ListCamera_Activity.this, CameraLive_Fragment_Activity.class);
		startActivity(intent);
	}

	private View.OnClickListener ledClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CameraListData cameraListData = (CameraListData) view.getTag();
			int connect_status = ipCamManager.getConnectStatus(cameraListData.did);
			// Only the connection status is checked here, not gotResp. ledOn is flipped locally
			// before sending, so the row shows the new state without waiting for the camera.
			// Example: ledOn false and ledValue 5 become ledOn true and the bytes 02 00 01 05, the
			// short 2 followed by the switch and value bytes.
			if( connect_status == IpCamManager.DEV_CONNECTED ){	
				CameraListData data = (CameraListData)view.getTag();
				data.ledOn = !data.ledOn;
			
				byte on = 0;
				if( data.ledOn == true ) on = 1;
				ByteBuffer bb = ByteBuffer.allocate( 4 );
				bb.order( ByteOrder.LITTLE_ENDIAN );
				bb.putShort( ( short ) 2); //2: 设置灯状态
				bb.put(on);
				bb.put((byte)data.ledValue);
				CMD_Head head = new CMD_Head( data.did, new Normal_CMD( 1301, bb ) );
				ipCamManager.sendIOCmd( head );
				
				adapter.notifyDataSetChanged();
			}
		}
	};
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final CameraListData cameraListData = (CameraListData) view.getTag();
			// The tapped entry is passed as the dialog parameter and comes back as param in
			// onResult.
			showConfirmDialog(
					getString(R.string.dia_notice),
					String.format(getString(R.string.dia_remove_camera), cameraListData.cameraInfo.name),
					getString(R.string.dia_cancel),
					getString(R.string.dia_ok),
					new DialogListener() {
						@Override
						public void onResult(int which, Object param) {
							if (which == 0) {
								CameraListData data = (CameraListData) param;
								// Removes the camera from both stores and releases its P2P setup
								// before reloading, so the rebuilt list no longer contains it;
								// reloading also re-initialises and re-syncs the remaining
								// cameras.
								cameraDao.delete(data.cameraInfo.deviceId);
								settingDao.delete(data.cameraInfo.deviceId);
								ipCamManager.unInit(data.cameraInfo.deviceId);
								loadCameraList();
								adapter.notifyDataSetChanged();
							}
						}
					},
					cameraListData
			);
		}
	};

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {

		// Only request code 200 with RESULT_OK is handled here; every other result goes to the
		// superclass.
		if ( requestCode == 200  && resultCode == RESULT_OK) {
			Uri selectedImageUri = data.getData();

			String selectedImagePath = null;
			if (null != selectedImageUri) {
				String[] uri_columns = {MediaStore.Images.Media.DATA,};
				Cursor cursor = null;
				if (Build.VERSION.SDK_INT > 19){
					// The document id has the form "type:id". For example "image:42" gives "42",
					// which is looked up in MediaStore by _ID. A link that is no document, or an id
					// without a colon, is queried itself instead.
					try {
						String documentId = DocumentsContract.getDocumentId(selectedImageUri);
						String id = documentId.split(":")[1];
						cursor =  getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uri_columns, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
					} catch (Exception e) {
						cursor =  this.getContentResolver().query(selectedImageUri, uri_columns, null, null, null);
					}
				} else {
					cursor =  this.getContentResolver().query(selectedImageUri, uri_columns, null, null, null);
				}


				// If the cursor is null or empty, the exception is caught and selectedImagePath
				// stays null, but it is still passed to updateImg. The cursor is closed either way.
				try {
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					selectedImagePath = cursor.getString(columnIndex).toString();
				} catch (Exception e) {
				} finally {
					if (cursor != null) cursor.close();
				}


				// The picked path is stored only when a camera has been restored; the redraw then
				// reloads thumbnails from SettingDao.
				if(this.restoredCamera != null){
					settingDao.updateImg(this.restoredCamera.deviceId, selectedImagePath);
					adapter.notifyDataSetChanged();
				}
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private final int REFRESH_WHAT = 1000;
	private final int REFRESH_DELAY_MS = 5 * 1000;
	private Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == REFRESH_WHAT){
				// Removing pending messages before re-posting keeps only one refresh queued; each
				// pass redraws the rows and asks connected cameras for their lamp state again.
				refreshHandler.removeMessages(REFRESH_WHAT);
				
				adapter.notifyDataSetChanged();

				refreshHandler.sendEmptyMessageDelayed(REFRESH_WHAT, REFRESH_DELAY_MS);
				requestLampStates();
			}
		}
	    
	};

}
