/*
 * Stand-in for TUTK's IOTC SDK (native code that can't be had here): the called members only.
 * A session reaches the stand-in camera of that UID in-process, if cameras.properties lists it;
 * the LAN search finds the listed TUTK cameras.
 */
package com.tutk.IOTC;

import standin.StandInCamera;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;
    /** The version reported, 1.0.0.0. */
    private static final int VERSION = 0x01000000;

    private static int nextSessionId = 0;
    /** The open sessions and the camera each reaches. */
    static final Map<Integer, StandInCamera> sessions = new HashMap<Integer, StandInCamera>();

    public static void IOTC_Get_Version(int[] version) {
        version[0] = VERSION;
    }

    public static int IOTC_Initialize2(int udpPort) {
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_DeInitialize() {
        return IOTC_ER_NoERROR;
    }

    public static synchronized int IOTC_Get_SessionID() {
        return nextSessionId++;
    }

    /**
     * Opens session sid to the camera uid: sid, or an error when no such camera is online.
     */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        StandInCamera camera = StandInCamera.find(uid);
        if (camera == null || camera.transport != StandInCamera.TUTK || !camera.reachable(10000))
            return IOTC_ER_CAN_NOT_FIND_DEVICE;
        synchronized (IOTCAPIs.class) {
            sessions.put(sid, camera);
        }
        return sid;
    }

    public static synchronized int IOTC_Session_Check(int sid, St_SInfo info) {
        if (!sessions.containsKey(sid))
            return IOTC_ER_INVALID_SID;
        info.Mode = 2;
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Close(int sid) {
        synchronized (IOTCAPIs.class) {
            sessions.remove(sid);
        }
        AVAPIs.closeSession(sid);
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return IOTC_Session_Close(sid);
    }

    /**
     * The TUTK cameras on the LAN; count[0] is set to how many.
     */
    public static st_LanSearchInfo2[] IOTC_Lan_Search2_Ex(int[] count, int waitMs, int intervalMs) {
        List<StandInCamera> found = StandInCamera.ofTransport(StandInCamera.TUTK);
        st_LanSearchInfo2[] list = new st_LanSearchInfo2[found.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new st_LanSearchInfo2();
            list[i].UID = Arrays.copyOf(found.get(i).id.getBytes(), 21);
            list[i].IP = Arrays.copyOf("127.0.0.1".getBytes(), 47);
            list[i].DeviceName = Arrays.copyOf("IPCAM".getBytes(), 132);
        }
        count[0] = list.length;
        return list;
    }
}
