/*
 * Checks how IpCamManager chooses a transport from the shape of a camera id. It also holds the
 * listener base that CameraConnectionTest extends.
 */
package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class P2pLayerTest {

    @After
    public void tearDown() {
        IpCamManager.getInstance().unInitAll();
    }

    @Test
    public void theTransportFollowsTheShapeOfTheId() {
        IpCamManager manager = IpCamManager.getInstance();
        // Seven digits between hyphens give SkyNet and six give PPCS, and the exact text
        // JeilinWifi has its own type. The twenty-letter id, and a hyphenated id with neither
        // digit count, fall to TUTK.
        assertEquals(IpCamManager.P2P_Type_SKYNET, manager.getP2PTypeByID("AB-1234567-CD"));
        assertEquals(IpCamManager.P2P_Type_PPCS, manager.getP2PTypeByID("AB-123456-CD"));
        assertEquals(IpCamManager.P2P_Type_JeilinWifi, manager.getP2PTypeByID("JeilinWifi"));
        assertEquals(IpCamManager.P2P_Type_TUTK, manager.getP2PTypeByID("ABCDEFGHIJKLMNOPQRST"));
        assertEquals(IpCamManager.P2P_Type_TUTK, manager.getP2PTypeByID("A-B-"));
    }

    /**
     * An IpCamInterFace that ignores everything it is not overridden for.
     */
    public static class Listener implements IpCamInterFace {
        /**
         * The bodies are empty, so a test overrides only the callbacks it records.
         */
        public void onLanSearch(ArrayList<LanSearchData> data) {}
        public void onConnect(P2p_Action_Response response) {}
        public void onCmdOut(P2p_Action_Response response) {}
        public void onCmdIn(P2p_Action_Response response) {}
        public void onVideo(P2p_Action_Response response) {}
        public void onActionFinish(String did, String action, Object object) {}
    }
}
