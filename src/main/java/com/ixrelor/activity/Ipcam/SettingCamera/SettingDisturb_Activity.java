/*
 * Reads and sets an on/off flag and a 0 to 180 time value on the first connected camera, using
 * TUTK command 1296. onCreate sends a sub-type 10 read request. The sub-type 10 reply sets
 * disturbRead and fills the switch, the dial and the label. From then on, toggling the switch or
 * releasing the dial sends sub-type 11 with the enable byte and the time. The circular dial maps
 * 360 degrees onto 180 time units.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.TUTK_CMD;
import com.ixrelor.net.DeviceEntry;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.view.CircleControlView.CircleControlListener;
import com.ixrelor.view.CircleControlView.CircleRedView;
import com.ixrelor.view.MySwitchView.MySwitchView;
import com.selnovo.totokan.R;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SettingDisturb_Activity extends Base_Activity {

    private MySwitchView switchView;
    private TextView timeText;

    private CircleRedView circleView = null;
    private RelativeLayout timeLayout = null;

    private IpCamManager ipCamManager = null;
    /**
     * Every stored camera; scanned once in onCreate, in findAll order, to pick did.
     */
    private ArrayList<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();
    /**
     * Stays "" when no camera is connected. The status checks then fail, and neither onCreate nor
     * the dial sends anything.
     */
    private String did = "";

    private int disturbStatus;
    /**
     * Holds 0 to 255 as read from the camera, or 0 to 180 after a dial release; it is sent as one
     * byte.
     */
    private int disturbTime;
    /** Set once the camera's timer has been read; nothing is sent before. */
    private boolean disturbRead = false;

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingDisturb_Activity.this.applySwitchStatus();
        }
    };

    private CircleControlListener circleListener = new CircleControlListener() {
        @Override
        public void onDegreeChanged(int degree) {

            showTime(degree);
        }

        @Override
        public void onDegreeReleased(int degree) {
            Log.e("test", degree + "");

            // status 2: camera connected
            if (ipCamManager.getConnectStatus(did) == IpCamManager.DEV_CONNECTED) {
                // Maps the dial with half-up rounding and clamps the result to 0 to 180: 90
                // degrees gives 45 and 200 gives 100. A degree outside 0 to 360 still yields an
                // in-range value.
                int seconds = new BigDecimal((float) degree / 360
                        * 180).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .intValue();

                if (seconds <= 0) {
                    seconds = 0;
                } else if (seconds >= 180) {
                    seconds = 180;
                }

                byte enable = (byte) (switchView.getSwitchStatus() ? 1 : 0);

                // Payload {11, 0, enable, time}. Times above 127 wrap as a Java byte, so 180 is
                // stored as -76, which has the same bit pattern as unsigned 180.
                CMD_Head cmd = new CMD_Head(did, new TUTK_CMD(
                        1296,
                        new byte[]{11, 0, enable, (byte) seconds}));

                ipCamManager.sendCmd(cmd);
                // Updated only after the send, so a later switch toggle resends this time.
                disturbTime = seconds;
            }

            // The label updates even when the camera isn't connected and nothing was sent.
            showTime(degree);
        }
    };

    private IpCamInterFace ipCamListener = new IpCamInterFace() {
        @Override
        public void onConnect(P2p_Action_Response response) {}

        @Override
        public void onCmdOut(P2p_Action_Response response) {}

        @Override
        public void onCmdIn(P2p_Action_Response response) {

            ByteBuffer buf = ByteBuffer.wrap(response.ret_CmdIn.data);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // The first two payload bytes, read little-endian, hold the sub-type; 10 marks the
            // reply to the read request.
            int ioType = buf.getShort();

            if (ioType == 10) {
                // Set before applySwitchStatus below, so that call does send.
                disturbRead = true;
                disturbStatus = buf.get();
                // The & 0xFF reads the byte as unsigned, giving 0 to 255.
                disturbTime = buf.get() & 0xFF;

                boolean disturbOn = (disturbStatus == 1);
                switchView.setSwitchStatus(disturbOn);

                // Besides showing or hiding the time panel, this sends a sub-type 11 command with
                // the received enable flag and time.
                applySwitchStatus();

                // Reverses the dial mapping: 45 gives 90 degrees. Values above 180 are clamped, so
                // 255 gives 510 and then 360.
                float degree = (float) disturbTime / 180 * 360;

                if (degree > 360) {
                    degree = 360;
                }
                if (degree < 0) {
                    degree = 0;
                }

                circleView.setDegree((int) degree);

                // For example, 75 shows "1H15", 45 shows "45" and 5 shows "05".
                if (disturbTime >= 60) {
                    timeText.setText(String.format("%dH%02d",
                            (disturbTime / 60),
                            (disturbTime % 60)));
                } else {
                    timeText.setText(String.format("%02d", disturbTime));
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
        // Set before the read request goes out, so an early reply still reaches ipCamListener
        // before onResume runs.
        ipCamManager.setIpCamInterFace(ipCamListener);

        // use the first connected camera
        deviceList = getMainApp().getCameraDao().findAll();
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceEntry deviceItem = deviceList.get(i);
            if (ipCamManager.getConnectStatus(deviceItem.deviceId) == IpCamManager.DEV_CONNECTED) {
                did = deviceItem.deviceId;
                break;
            }
        }

        if (ipCamManager.getConnectStatus(did) == IpCamManager.DEV_CONNECTED) {
            CMD_Head cmd = new CMD_Head(did, new TUTK_CMD(
                    1296,
                    new byte[]{(byte) 10, (byte) 0, (byte) 0, (byte) 0}));
            ipCamManager.sendCmd(cmd);
        }

        initView();
    }

    private void initView() {
        setTitleText("");
        setRightButtonVisible(false);
        setContentLayout(R.layout.activity_setting_disturb);

        switchView = contentView.findViewById(R.id.mySwitchView1);
        switchView.setDrawables(R.drawable.switch_off, R.drawable.switch_on);
        switchView.setOutsideClickListener(switchClickListener);

        timeLayout = contentView.findViewById(R.id.relativeLayout1);

        circleView = contentView.findViewById(R.id.circleRedView1);
        circleView.setCircleInterface(circleListener);

        ViewGroup.LayoutParams params = circleView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Makes the dial a square that is the screen width minus 60 dp; for example, 1080 px at
        // density 3 gives 900 px.
        params.width = AppEnvironment.getScreenWidth()
                - (int) (60.0F * AppEnvironment.getScreenDensity());
        params.height = params.width;
        circleView.setLayoutParams(params);

        timeText = contentView.findViewById(R.id.textView1);
        timeText.setText("00");

        // Must run after switchView and timeLayout are assigned, since it reads both. It sends no
        // command yet, as the camera's timer has not been read.
        applySwitchStatus();
    }

    /**
     * Shows the time panel only while the switch is on. Callers are the switch click, initView and
     * the sub-type 10 reply.
     */
    private void applySwitchStatus() {
        if (switchView.getSwitchStatus()) {
            timeLayout.setVisibility(View.VISIBLE);
        } else {
            timeLayout.setVisibility(View.GONE);
        }
        if (!disturbRead) return;

        byte enable = (byte) (switchView.getSwitchStatus() ? 1 : 0);

        CMD_Head cmd = new CMD_Head(did, new TUTK_CMD(
                1296, new byte[]{
                (byte) 11, (byte) 0, enable, (byte) disturbTime}));
        ipCamManager.sendCmd(cmd);
    }

    /**
     * Uses the same mapping and clamp as onDegreeReleased for the live label while dragging: 200
     * degrees gives 100, shown as "1H40", and 60 degrees gives 30, shown as "30".
     */
    private void showTime(int degree) {
        int seconds = new BigDecimal((float) degree / 360 * 180)
                .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        if (seconds <= 0) {
            seconds = 0;
        } else if (seconds >= 180) {
            seconds = 180;
        }

        int hour = seconds / 60;
        int minute = seconds % 60;
        if (hour > 0) {
            timeText.setText(hour + "H" + String.format("%02d", minute));
        } else {
            timeText.setText(String.format("%02d", seconds));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ipCamManager.setIpCamInterFace(ipCamListener);
    }

    @Override
    protected void onPause() {
        // Clears the listener before super.onPause, so no reply is handled after this screen
        // leaves the foreground.
        ipCamManager.setIpCamInterFace(null);
        super.onPause();
    }
}
