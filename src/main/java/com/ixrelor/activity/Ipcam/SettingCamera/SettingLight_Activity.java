/*
 * Shows a camera's light state and level in a LightView for the camera whose id arrives in the
 * "did" extra. ipCamListener parses incoming payloads and, for sub-type 7, pushes the on/off flag
 * and the value into the view. The listener is set in onCreate and onResume and cleared in
 * onPause, so updates are applied only while this screen is active.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.os.Bundle;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.view.LiveCamera.LightView;
import com.selnovo.totokan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SettingLight_Activity extends Base_Activity {

    private String did = "";
    private IpCamManager ipCamManager = null;
    private LightView lightView = null;

    private IpCamInterFace ipCamListener = new IpCamInterFace() {
        @Override
        public void onConnect(P2p_Action_Response response) {}
        @Override
        public void onCmdOut(P2p_Action_Response response) {}

        @Override
        public void onCmdIn(P2p_Action_Response response) {
            // Payload layout: a little-endian short sub-type, then a state byte, then a value
            // byte.
            ByteBuffer buf = ByteBuffer.wrap(response.ret_CmdIn.data);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int ioType = buf.getShort();

            if (ioType == 7) {
                byte state = buf.get();
                byte value = buf.get();

                // Only state 1 counts as on; any other value shows off.
                lightView.setStatus(state == 1);
                // The value is passed as a signed byte, so a raw 200 arrives as -56.
                lightView.setValue(value);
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

        // Requires the "did" extra; without extras, getExtras() returns null and this line throws.
        // SettingCamera_Activity's light row supplies the id.
        did = this.getIntent().getExtras().getString("did");

        ipCamManager = IpCamManager.getInstance();
        // Set here and again in onResume, and cleared in onPause.
        ipCamManager.setIpCamInterFace(ipCamListener);

        initView();
    }

    private void initView() {
        setTitleText(getString(R.string.setlight_title));
        setContentLayout(R.layout.activity_setting_light);

        lightView = contentView.findViewById(R.id.lightView1);
        // Hands the camera id to the view together with mode 1.
        lightView.setMode(1, did);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ipCamManager.setIpCamInterFace(ipCamListener);
    }

    @Override
    protected void onPause() {
        ipCamManager.setIpCamInterFace(null);
        super.onPause();
    }
}
