/*
 * Drives the second half of camera setup: the phone joins the camera's own Wi-Fi, finds the camera
 * on the LAN, connects to it, and sends it the home network's SSID and password. The phone then
 * rejoins the home network, and the user is asked for a name and password to save the camera.
 * onCreate starts the join, and WifiStateReceiver waits for a connected state on the target SSID
 * with an address, then starts a LAN search. onLanSearch connects to the first device found, and
 * onConnect sends the Wi-Fi configuration and runs a timed chain back to the home network. The
 * state field drives updateViewForState; timeoutTask ends a join that never completes by opening
 * the system Wi-Fi settings, and onActivityResult resumes from there. The fields waitingWifi,
 * waitingConnect and deviceUid each let a stage's callback act only once.
 */
package com.ixrelor.activity.Ipcam.AddCamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.db.CameraDao;
import com.ixrelor.db.SettingDao;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.LogManager;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.WifiAdminLite;
import com.selnovo.totokan.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class AddCameraStep4_Activity extends Base_Activity implements IpCamInterFace {

    /** wifi's parameters */
    private String wifiSsid;
    private String wifiPassword;

    /** ssid of the camera we want to add */
    private String targetSsid;

    /** current state (0=setuping, 1=success, 2=fail) */
    private int state = 0;

    /** wifi connector */
    private WifiAdminLite wifiConnector = null;

    /** ipcam manager */
    private IpCamManager camManager = null;

    /* database helper's */
    private CameraDao cameraDao = null;
    private SettingDao settingDao = null;

    /* view's */
    private View step1Indicator;
    private View step2Indicator;
    private View step3Indicator;
    private TextView stateTitleView;
    private TextView stateMessageView;
    private EditText nameEdit;
    private EditText passwordEdit;
    private LinearLayout passwordLayout = null;
    private LinearLayout nextButton;

    /**
     * UID of the device chosen by onLanSearch. It stays null until then, and is set to "error"
     * when the search finds nothing, so that later search callbacks are ignored.
     */
    private String deviceUid;

    private Handler handler = new Handler();

    /**
     * True from the connect request in onLanSearch until onConnect receives a status other than
     * connecting. onConnect ignores callbacks while it is false.
     */
    private boolean waitingConnect = false;


    /**
     * True while a join of the camera network is pending. The receiver acts, and timeoutTask fails
     * the setup, only while it is set; whichever of the two clears it first wins, and the other
     * then does nothing.
     */
    private boolean waitingWifi = true;
    /**
     * Posted 20 s after a successful connect request, or 5 s after a failed one. onPause removes
     * it, and onResume posts it again for 5 s while the join is still awaited.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {

            if (waitingWifi) {
                waitingWifi = false;
                hideLoadingDialog();
                state = 2;
                updateViewForState();

                String str = String.format(getString(R.string.dia_addc4_connectssid), targetSsid);
                showAlertDialog(getString(R.string.dia_notice), str, getString(R.string.dia_ok), new DialogListener() {
                    @Override
                    public void onResult(int buttonIndex, Object sender) {
                        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                        // Request code 1 routes the return from the settings screen to
                        // onActivityResult, which checks the connection again.
                        startActivityForResult(wifiSettingsIntent, 1);
                    }
                }, null);
            }
        }
    };

    private WifiStateReceiver wifiStateReceiver;

    /** connect to a wifi with specified ssid (when success true, or else false) */
    private boolean connectWifi(String ssid, String pw, boolean isnewwifi)
    {
        boolean success = false;

        // The receiver is registered only when the request is accepted and isnewwifi is set. The
        // rejoin of the home network in onConnect passes false, so no receiver waits on it.
        if (wifiConnector.connect(ssid, pw)) {
            if (isnewwifi)
                registerWifiReceiver();
            success = true;
        }

        return success;
    }

    private void registerWifiReceiver()
    {
        wifiStateReceiver = new WifiStateReceiver();
        // NETWORK_STATE_CHANGED_ACTION broadcasts carry the NetworkInfo extra that onReceive
        // reads.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Set before registering, so any broadcast delivered after registration counts toward this
        // join.
        waitingWifi = true;
        registerReceiver(wifiStateReceiver, filter);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered. Its callers are the receiver,
     * after a successful match, and onDestroy while it is still registered.
     */
    private void unregisterWifiReceiver()
    {
        waitingWifi = false;
        unregisterReceiver(wifiStateReceiver);
        // Cleared so that onDestroy, which checks for null, does not unregister a second time.
        wifiStateReceiver = null;
    }

    /**
     * Called when receive wifi change
     */
    public class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Parcelable pl = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Broadcasts without network info are ignored, as are states other than CONNECTED and
            // any broadcast after the join has been resolved.
            if (pl != null) {
                NetworkInfo networkInfo = (NetworkInfo) pl;
                boolean connected = networkInfo.getState() == NetworkInfo.State.CONNECTED;

                if (waitingWifi && connected) {

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String connectSSID = wifiManager.getConnectionInfo().getSSID();

                    // WifiManager usually reports the SSID wrapped in quotes, so contains is used
                    // rather than equals to match the target.
                    if (connectSSID.contains(targetSsid)) {


                        int ip = wifiManager.getConnectionInfo().getIpAddress();

                        // The int holds the address with its lowest byte first, so that byte is
                        // printed first. For example, 0x050A0A0A gives 10, 10, 10, 5, i.e.
                        // 10.10.10.5.
                        String ipString = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                                (ip & 0xff),
                                (ip >> 8 & 0xff),
                                (ip >> 16 & 0xff),
                                (ip >> 24 & 0xff));

                        LogManager.debug("wifi", "ip:" + ipString);

                        // A zero address means the join has no IP yet. The receiver stays
                        // registered and waits for a later broadcast.
                        if (ip != 0) {
                            // Clearing the flag stops timeoutTask from failing the setup; the task
                            // stays posted but then does nothing.
                            waitingWifi = false;

                            LogManager.debug("wifi", "connect ssid:" + connectSSID);

                            unregisterWifiReceiver();

                            // The LAN search starts 1500 ms after the join. Its result reaches
                            // onLanSearch because this activity is the registered IpCamInterFace.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingDialog();
                                    showLoadingDialog("", getString(R.string.addc4_loading_search_dev));
                                    camManager.lanSearch(AddCameraStep4_Activity.this, IpCamManager.P2P_Type_SKYNET);
                                }
                            }, 1500);
                        }


                    }
                }

            }
        }
    }




    public AddCameraStep4_Activity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            wifiSsid = getIntent().getExtras().getString("wifisid");
            wifiPassword = getIntent().getExtras().getString("wifipw");
            targetSsid = getIntent().getExtras().getString("ssid");

        } catch (Exception e) { }

        cameraDao = getMainApp().getCameraDao();
        settingDao = getMainApp().getSettingDao();


        camManager = IpCamManager.getInstance();
        // This activity becomes the manager's callback target. onPause clears it and onResume sets
        // it again, so P2P results arrive only while the activity is in front.
        camManager.setIpCamInterFace(this);

        initViews();

        // The join is started only on first creation. After recreation wifiConnector stays null,
        // so neither this code nor onResume posts a timeout.
        if (savedInstanceState == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog("", getString(R.string.addc4_loading_connect2) + targetSsid);
                    wifiConnector = new WifiAdminLite(context);
                    // The camera network is joined with a fixed password literal, and isnewwifi
                    // true registers WifiStateReceiver to watch for the join.
                    boolean isSuccess = connectWifi(targetSsid, "12345678", true);

                    int delay = isSuccess ? 20000 : 5000;

                    handler.postDelayed(timeoutTask, delay);

                }
            }, 200);
        }
    }

    private void initViews()
    {
        setRightButtonVisible(false);
        setTitleText(getString(R.string.addsc_title));

        setContentLayout(R.layout.activity_ipcam_addcamera_step4);

        step1Indicator = contentView.findViewById(R.id.view1);
        step2Indicator = contentView.findViewById(R.id.view2);
        step3Indicator = contentView.findViewById(R.id.view3);
        stateTitleView = contentView.findViewById(R.id.textView1);
        stateMessageView = contentView.findViewById(R.id.textView2);
        nameEdit = contentView.findViewById(R.id.editText1);
        passwordLayout = contentView.findViewById(R.id.linearLayout_pw);
        // Hidden at first; updateViewForState shows it only in the success state.
        passwordLayout.setVisibility(View.GONE);
        passwordEdit = contentView.findViewById(R.id.editText2);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nextButton = contentView.findViewById(R.id.linearLayout_next);
        nextButton.setOnClickListener(nextClickListener);

        updateViewForState();
    }

    /** set view visibility and states for state */
    private void updateViewForState()
    {
        // Each state sets the step indicators, texts, inputs and next button together. A value
        // other than 0, 1 or 2 leaves the views as they are.
        if (state == 0) { /* setuping */

            step1Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search1);
            step2Indicator.setVisibility(View.GONE);
            step3Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search2);

            stateTitleView.setText(getString(R.string.addc4_state_detecing));
            stateMessageView.setText(getString(R.string.addc4_msg_detecing));

            nameEdit.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

        } else if (state == 1) { /* success */

            step1Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search1);
            step2Indicator.setVisibility(View.VISIBLE);
            step3Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search5);

            stateTitleView.setText(getString(R.string.addc4_state_success));
            stateMessageView.setText(getString(R.string.addc4_msg_success));

            // The success message is enlarged to 18 sp bold. No other state resets size or
            // typeface, so the change persists once made.
            stateMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            stateMessageView.setTypeface(Typeface.DEFAULT_BOLD);

            nameEdit.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);



            // Shows a warning if the phone is still on a network whose SSID contains the fixed
            // fragment. Any error reading the SSID is ignored.
            try {
                String SSID = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();

                if (SSID.contains("Totokan"))
                    showToast(getString(R.string.toast_wifi_error));
            }
            catch (Exception ex) {}
        }
        else if (state == 2) { /* fail */

            step1Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search1);
            step2Indicator.setVisibility(View.VISIBLE);
            step3Indicator.setBackgroundResource(R.drawable.icon_addcamerastep_search4);

            stateTitleView.setText(getString(R.string.addc4_state_error));
            stateMessageView.setText(getString(R.string.addc4_msg_error));

            nameEdit.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any loading dialog is closed first, for every request code.
        hideLoadingDialog();

        switch (requestCode) {

            case 1: {

                WifiAdminLite wifiAdmin = new WifiAdminLite(context);
                String currentSsid = wifiAdmin.getSSID();
                int ip = wifiAdmin.getIpAddress();

                String ipText = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));

                Toast.makeText(this, "current ssid:" + currentSsid + " ip:" + ipText, Toast.LENGTH_LONG).show();

                if (currentSsid == null || !currentSsid.contains("Totokan") || !ipText.contains("10.10.10.")) {
                   backToCameraList();
                } else {
                    showLoadingDialog("", getString(R.string.addc4_loading_search_dev));
                    // This is the same LAN search the receiver starts, so the results again arrive
                    // in onLanSearch.
                    camManager.lanSearch(this, IpCamManager.P2P_Type_SKYNET);
                }

                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);
        // The join started; a timeout that onPause removed is posted again.
        if (wifiConnector != null && waitingWifi)
            handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    protected void onDestroy() {
        if (wifiStateReceiver != null)
            unregisterWifiReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Opening the Wi-Fi settings screen also pauses this activity. This cancels a pending
        // timeout and detaches callbacks until onResume reattaches them and posts the timeout again.
        handler.removeCallbacks(timeoutTask);
        camManager.setIpCamInterFace(null);
        super.onPause();
    }

    @Override
    public void onConnect(final P2p_Action_Response p2PAction) {

        Log.e("wifi", "onConnect:" + p2PAction.did + " " + p2PAction.ret_Connect);

        // Callbacks for other devices, and any that arrive after a final status was handled, are
        // ignored.
        if (deviceUid != null && deviceUid.equals(p2PAction.did) && waitingConnect) {

            // A connecting status is intermediate: waitingConnect stays set, so the final status
            // is still handled.
            if (p2PAction.ret_Connect == IpCamManager.DEV_CONNECTING) {
                return;
            } else { /* unconnect */
                waitingConnect = false;
            }

            hideLoadingDialog();

            /* connected or need password */
            if (p2PAction.ret_Connect == IpCamManager.DEV_CONNECTED || p2PAction.ret_Connect == IpCamManager.DEV_INVALID_PWD) {
                showLoadingDialog("", "Wifi configure...");

                // Quotes are stripped, e.g. "Home" with quotes becomes Home. The password is
                // packed as given, and both go into the request bytes sent to deviceUid.
                String ssid = wifiSsid.replace("\"", "");

                byte[] bts = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), wifiPassword.getBytes(), (byte) 0x00, (byte) 0x00);
                ByteBuffer bs = ByteBuffer.wrap(bts);
                CMD_Head cmd = new CMD_Head(deviceUid, new Normal_CMD(834, bs));
                camManager.sendIOCmd(cmd);

                Log.e("wifi", "IOTYPE_USER_IPCAM_SETWIFI_REQ:" + ssid);

                // Timed chain: after 500 ms the P2P session is released; 2000 ms later the phone
                // rejoins the home network without registering the receiver; 2500 ms after that
                // the connection is checked.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        camManager.unInit(deviceUid);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectWifi(wifiSsid, wifiPassword, false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        WifiAdminLite wifiAdmin = new WifiAdminLite(context);
                                        String currentSsid = wifiAdmin.getSSID();
                                        int ip = wifiAdmin.getIpAddress();

                                        String ipText = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                                                (ip & 0xff),
                                                (ip >> 8 & 0xff),
                                                (ip >> 16 & 0xff),
                                                (ip >> 24 & 0xff));

                                        // If the phone is not yet off the camera network (SSID
                                        // null or still containing the fixed fragment, or no
                                        // address), another 2000 ms is allowed. Either way setup
                                        // ends in success, about 5 s or 7 s after the request.
                                        if (currentSsid == null || currentSsid.contains("Totokan") || ip == 0) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoadingDialog();
                                                    state = 1;
                                                    updateViewForState();
                                                }
                                            }, 2000);
                                        } else {
                                            hideLoadingDialog();
                                            state = 1;
                                            updateViewForState();
                                        }
                                    }
                                }, 2500);
                            }
                        }, 2000);
                    }
                }, 500);


            } else { /* unconnect */
                // Any other final status fails the setup; the loading dialog was already closed
                // above.
                state = 2;
                updateViewForState();
            }
        };
    }

    /**
     * The command and video callbacks are not used during setup.
     */
    @Override
    public void onCmdOut(P2p_Action_Response cmd) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response cmd) {
    }

    @Override
    public void onVideo(P2p_Action_Response cmd) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> lanSearchDatas) {

        // Only the first search callback is handled. Every later one sees a non-null deviceUid and
        // does nothing.
        if (deviceUid == null) {
            hideLoadingDialog();

            Log.e("wifi", "lanSearchDatas.size():" + lanSearchDatas.size());

            if (lanSearchDatas.size() > 0) {

                // When several devices answer, the first in the list is chosen.
                String did = lanSearchDatas.get(0).uuid;
                deviceUid = did;

                waitingConnect = true;

                // The P2P API is initialised and a connection requested with the same fixed
                // password literal used to join the camera network. The outcome arrives in
                // onConnect.
                camManager.initP2PApi(did, "12345678");
                camManager.connect(did, "12345678");
                showLoadingDialog("", getString(R.string.addc4_loading_connect_dev));
            } else {
                // The "error" marker blocks later search results, and the dialog's button leads
                // back to the camera list.
                deviceUid = "error";
                state = 2;
                updateViewForState();

                showAlertDialog("Notice", getString(R.string.addc4_msg_dev_not_found), getString(R.string.dia_ok), new DialogListener() {
                    @Override
                    public void onResult(int buttonIndex, Object sender) {
                        backToCameraList();
                    }
                }, null);
            }
        }
    }

    @Override
    public void onActionFinish(String did, String cmd, Object retobj) { }


    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            String name = nameEdit.getText().toString();
            // The password is trimmed but the name is not; both must be non-empty before anything
            // is saved.
            String pw = passwordEdit.getText().toString().trim();

            if (name.isEmpty()) {
                Toast.makeText(AddCameraStep4_Activity.this, getString(R.string.addc4_toast_inputname), Toast.LENGTH_LONG).show();
            } else if (pw.isEmpty()) {
                Toast.makeText(AddCameraStep4_Activity.this, getString(R.string.addc4_toast_inputpw), Toast.LENGTH_LONG).show();
            } else if (deviceUid != null) {

                // Stores the camera under the found UID with the typed password and name, plus a
                // settings row with fixed defaults. The activity leaves for the list 300 ms later.
                cameraDao.save(deviceUid, pw, nameEdit.getText().toString(), 0);

                settingDao.save(deviceUid, "", "24", "C", 0);

                LogManager.error("wifi", "did:" + deviceUid);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backToCameraList();
                    }
                }, 300);

            } else {
                // Without a found device, nothing is saved.
                backToCameraList();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            // Back first closes a visible loading dialog. Only a later press leaves: to the camera
            // list if any camera is stored, otherwise to the main screen. Back is always reported
            // as handled.
            if (loadingDialog != null && loadingDialog.isShowing())
                hideLoadingDialog();
            else {
                if (cameraDao.findAll().size() > 0) backToCameraList();
                else backToMain();
            }

            break;
        default:
            // All other keys get the default handling.
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

}
