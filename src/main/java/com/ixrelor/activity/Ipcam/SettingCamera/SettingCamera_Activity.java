/*
 * Lets the user view and edit one camera's stored name and password, and opens that camera's
 * sub-setting screens. The camera id comes from the "did" extra, and its DeviceEntry is loaded
 * through CameraDao; without an id the screen closes at once. Name and password edits from the
 * input dialogs are written only to the phone's database, but a password edit also tears down and
 * rebuilds the connection with the new password. The change-password button instead sends a type
 * 18 I/O command to the connected camera, and ipCamListener stores the new password and reconnects
 * only when the camera's reply carries result 0.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.activity.main.Web_Activity;
import com.ixrelor.db.CameraDao;
import com.ixrelor.dialog.ChangePasswordDialog;
import com.ixrelor.dialog.InputDialog;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.net.DeviceEntry;
import com.selnovo.totokan.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Settings screen for a single camera.
 */
public class SettingCamera_Activity extends Base_Activity {

    private LinearLayout cameraDetailLayout;
    private LinearLayout notifyLayout;
    private LinearLayout lightLayout;
    private LinearLayout shopLayout;
    private LinearLayout resolutionLayout;
    private ChangePasswordDialog changePasswordDialog;

    private IpCamManager ipCamManager = null;
    /**
     * Camera id from the "did" intent extra; it is the key for the DAO lookups, the
     * connection-status check, the commands this screen sends and the extras passed to the
     * sub-screens.
     */
    private String did = "";
    private CameraDao cameraDao;
    /**
     * Reloaded from cameraDao after each name or password write, so the labels and the next
     * dialog's preset text show what was actually stored.
     */
    private DeviceEntry deviceEntry;

    private TextView nameText;
    private TextView passwordText;
    private Button changePasswordButton;

    private Handler handler = new Handler();
    /**
     * Last password the user entered, shared by both password flows; the type 18 reply handler
     * reads it later, so it must still hold the value that was sent when that reply arrives.
     */
    private String newPassword = "";

    /**
     * Renames the camera on the phone only. The name lives in deviceEntry.name, and an empty
     * entry is refused with a toast.
     */
    private View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new InputDialog(
                    context,
                    getString(R.string.dia_setcamera_name),
                    deviceEntry.name,
                    getString(R.string.dia_cancel),
                    getString(R.string.dia_ok),
                    new com.ixrelor.dialog.DialogListener() {
                        @Override
                        public void onResult(int status, Object obj) {
                            if (status == 0) {
                                String s = (String) obj;
                                if (!s.isEmpty()) {
                                    cameraDao.updateName(deviceEntry.deviceId, s);

                                    // Reads the row back rather than editing deviceEntry in place,
                                    // so the label shows the value the DAO kept.
                                    deviceEntry = cameraDao.find(did);
                                    nameText.setText(deviceEntry.name);
                                } else {
                                    showToast(getString(R.string.setcamera_toast_noname));
                                }
                            }
                        }
                    }, null).show();
        }
    };

    /**
     * Edits the password on the phone only; no command goes to the camera. An entry of at least 8
     * characters, such as "abcd1234", is saved and the connection is rebuilt with it. A shorter
     * one, such as "abc", only shows a toast and leaves the stored password unchanged, though
     * newPassword is still overwritten.
     */
    private View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new InputDialog(
                    context,
                    getString(R.string.dia_setcamera_pw),
                    deviceEntry.password,
                    getString(R.string.dia_cancel),
                    getString(R.string.dia_ok),
                    new com.ixrelor.dialog.DialogListener() {
                        @Override
                        public void onResult(int status, Object obj) {
                            if (status == 0) {
                                newPassword = (String) obj;
                                if (newPassword.length() >= 8) {
                                    SettingCamera_Activity.this.savePasswordAndReconnect(newPassword);
                                } else {
                                    showToast(getString(R.string.setcamera_toast_nopw));
                                }
                            }
                        }
                    }, null).show();
        }
    };

    /**
     * Asks the camera itself to change its password, and only while it reports DEV_CONNECTED;
     * otherwise a connection-error toast is shown. A new ChangePasswordDialog is built only when
     * none exists or the previous one has stopped showing, so repeated taps don't stack dialogs.
     */
    private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // status 2: camera connected
            if (ipCamManager.getConnectStatus(did) == IpCamManager.DEV_CONNECTED) {
                if (changePasswordDialog == null || !changePasswordDialog.isShowing()) {
                    changePasswordDialog = new ChangePasswordDialog(context, deviceEntry,
                            new com.ixrelor.dialog.DialogListener() {
                                @Override
                                public void onResult(int status, Object obj) {
                                    if (status == 0) {
                                        // Any exception from the cast, the buffer writes or the
                                        // send is swallowed. The delayed runnable is posted before
                                        // the buffer is built, so even if a later step throws, the
                                        // progress still closes after 8 seconds.
                                        try {
                                            String pwd = (String) obj;
                                            // Keeps at most the first 63 characters; for example,
                                            // a 70-character entry is cut to 63. With single-byte
                                            // characters, the new password then fills offsets 68
                                            // to 130 and the last byte stays zero.
                                            if (pwd.length() >= 64) {
                                                pwd = pwd.substring(0, 63);
                                            }
                                            newPassword = pwd;

                                            showLoadingDialog(null, null);
                                            // Fallback if no type 18 reply arrives within 8
                                            // seconds: hides the progress and drops the dialog. If
                                            // onCmdIn already hid the progress, loadingDialog.isShowing()
                                            // is false and nothing happens.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loadingDialog.isShowing()) {
                                                        hideLoadingDialog();
                                                        if (changePasswordDialog != null) {
                                                            changePasswordDialog.dismiss();
                                                            changePasswordDialog = null;
                                                        }
                                                    }
                                                }
                                            }, 8000);

                                            // current password first, new password at offset 68
                                            ByteBuffer buf = ByteBuffer.allocate(132);
                                            // allocate zero-fills the buffer, so every byte not
                                            // written below stays 0. Byte order only affects the
                                            // putInt, which writes zero anyway.
                                            buf.order(ByteOrder.LITTLE_ENDIAN);
                                            buf.putInt(0);
                                            // The current password comes from deviceEntry, the
                                            // copy stored on the phone, and is encoded with the
                                            // platform default charset. It starts at offset 4,
                                            // which leaves 64 bytes before the new-password field.
                                            buf.put(deviceEntry.password.getBytes());
                                            ((Buffer) buf).position(68);
                                            buf.put(newPassword.getBytes());

                                            // The reply comes back through ipCamListener.onCmdIn
                                            // under the same type 18.
                                            CMD_Head cmd = new CMD_Head(did,
                                                    new Normal_CMD(18, buf));
                                            ipCamManager.sendIOCmd(cmd);
                                        } catch (Exception e) {}
                                    }
                                }
                            });
                    changePasswordDialog.show();
                }
            } else {
                showToast(getString(R.string.setcamera_msg_connecterror));
            }
        }
    };

    /**
     * Routes taps on the five rows by comparing view ids, so each row needs a distinct id in the
     * layout. Four rows pass this camera's id as the "did" extra; the shop row instead opens
     * Web_Activity with a fixed "url" extra and no id.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == cameraDetailLayout.getId()) { // Camera
                Intent it = new Intent();
                it.setClass(context, CameraDetail_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                it.putExtras(bundle);
                startActivity(it);

            } else if (id == notifyLayout.getId()) { // Notify
                Intent it = new Intent();
                it.setClass(context, SettingNotify_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                it.putExtras(bundle);
                startActivity(it);

            } else if (id == lightLayout.getId()) { // Light
                Intent it = new Intent();
                it.setClass(context, SettingLight_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                it.putExtras(bundle);
                startActivity(it);

            } else if (id == shopLayout.getId()) { // Shop
                Intent it = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.shop.example/products/baby-monitor-pre-order");
                it.putExtras(bundle);
                it.setClass(context, Web_Activity.class);
                startActivity(it);

            } else if (id == resolutionLayout.getId()) { // Resolution
                Intent it = new Intent();
                it.setClass(context, SettingResoultion_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                it.putExtras(bundle);
                startActivity(it);
            }
        }
    };

    /**
     * Only onCmdIn does any work; the other callbacks are left empty.
     */
    private IpCamInterFace ipCamListener = new IpCamInterFace() {

        @Override
        public void onConnect(P2p_Action_Response response) {}

        @Override
        public void onCmdOut(P2p_Action_Response response) {}

        @Override
        public void onCmdIn(P2p_Action_Response response) {
            // The command type is taken from ioCtrlType[0], not from the data payload.
            int type = response.ret_CmdIn.ioCtrlType[0];

            if (type == 18) {
                // Runs for every type 18 reply, success or not. Once the loading dialog is hidden
                // here, the 8-second fallback finds it not showing and does nothing.
                hideLoadingDialog();
                if (changePasswordDialog != null) {
                    changePasswordDialog.dismiss();
                    changePasswordDialog = null;
                }

                ByteBuffer buf = ByteBuffer.wrap(response.ret_CmdIn.data);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                // The first payload byte is the result. For 0 the new password is kept; any other
                // value saves nothing and shows no toast, so the phone keeps the old password.
                int result = buf.get();
                if (result == 0) {
                    // Uses newPassword, the value set when the command was built, for both the
                    // database write and the reconnect.
                    savePasswordAndReconnect(newPassword);
                    // Only the toast is posted with runOnUiThread; savePasswordAndReconnect runs
                    // directly on whatever thread delivers onCmdIn.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.dia_changepw_success));
                        }
                    });
                }
            }
        }

        @Override
        public void onVideo(P2p_Action_Response response) {}

        @Override
        public void onLanSearch(ArrayList<LanSearchData> searchResultList) {}

        @Override
        public void onActionFinish(String did, String action, Object parm) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ipCamManager = IpCamManager.getInstance();

        try {
            // If no extras were passed, getExtras() returns null and getString throws. The catch
            // then leaves did as "", and the check below closes the screen. A missing key makes
            // getString return null, which the same check handles.
            did = this.getIntent().getExtras().getString("did");
            cameraDao = getMainApp().getCameraDao();
            deviceEntry = cameraDao.find(did);
        } catch (Exception e) {}

        if (did != null && !did.equals("")) {
            initView();
        } else {
            finish();
        }
    }

    /**
     * Must run after deviceEntry is loaded, since it reads the entry's name and password. All five
     * rows share itemClickListener.
     */
    private void initView() {
        setTitleText(getString(R.string.setcamera_title));
        setRightButtonVisible(false);
        setContentLayout(R.layout.activity_setting_camera);

        nameText = contentView.findViewById(R.id.textView_name);
        nameText.setText(deviceEntry.name);
        nameText.setOnClickListener(nameClickListener);

        cameraDetailLayout = contentView.findViewById(R.id.linearLayout1);
        cameraDetailLayout.setOnClickListener(itemClickListener);
        notifyLayout = contentView.findViewById(R.id.linearLayout2);
        notifyLayout.setOnClickListener(itemClickListener);
        lightLayout = contentView.findViewById(R.id.linearLayout3);
        lightLayout.setOnClickListener(itemClickListener);
        shopLayout = contentView.findViewById(R.id.linearLayout4);
        shopLayout.setOnClickListener(itemClickListener);
        resolutionLayout = contentView.findViewById(R.id.linearLayout5);
        resolutionLayout.setOnClickListener(itemClickListener);

        passwordText = contentView.findViewById(R.id.textView_pwd);
        passwordText.setText(deviceEntry.password);
        passwordText.setOnClickListener(passwordClickListener);

        changePasswordButton = contentView.findViewById(R.id.button_pw);
        changePasswordButton.setOnClickListener(changePasswordClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the listener is set here and cleared in onPause, a type 18 reply that arrives
        // while another screen is in front is not handled here. The handler's 8-second fallback
        // still runs and closes the progress.
        ipCamManager.setIpCamInterFace(ipCamListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ipCamManager.setIpCamInterFace(null);
    }

    /**
     * Runs in a fixed order: end the old session, save pw, reload the entry and refresh the label,
     * wait 150 ms, then init and connect. The reconnect uses pw directly rather than the reloaded
     * entry. The sleep blocks whichever thread calls this method.
     */
    private void savePasswordAndReconnect(String pw) {
        ipCamManager.unInit(did);
        cameraDao.updatePassword(deviceEntry.deviceId, pw);
        deviceEntry = cameraDao.find(did);
        passwordText.setText(deviceEntry.password);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ipCamManager.initP2PApi(did, pw);
        ipCamManager.connect(did, pw);
    }
}
