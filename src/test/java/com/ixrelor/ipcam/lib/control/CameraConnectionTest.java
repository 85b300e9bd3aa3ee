/*
 * Drives IpCamManager for one camera of each transport in the constants and checks connection
 * states, command replies, decoded video, pan/tilt and talk audio. Results come on the main looper
 * through the listener, which appends connect states and command replies to two lists. Each test
 * waits on those lists with Await.until, which runs that looper, before asserting.
 */
package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ixrelor.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import standin.StandInCamera;

/**
 * The stand-in cameras reached through IpCamManager, as the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {
    /**
     * Ids shaped for getP2PTypeByID: seven digits in the middle give SkyNet, six give PPCS, and
     * the long hyphenated id gives TUTK.
     */
    static final String SKYNET = "SKYN-0000001-3f136", PPCS = "PPCS-000001-5b3c0", TUTK = "TUTKSTANDINCAMERA001-9fe22";

    private IpCamManager manager;
    /**
     * Every state reported is kept, so a test can also check that a state was never reached.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<Ret_Cmd> replies = new ArrayList<>();

    @Before
    public void setUp() {
        manager = IpCamManager.getInstance();
        manager.setIpCamInterFace(new P2pLayerTest.Listener() {
            @Override
            public void onConnect(P2p_Action_Response response) {
                states.add(response.ret_Connect);
            }

            @Override
            public void onCmdIn(P2p_Action_Response response) {
                replies.add(response.ret_CmdIn);
            }
        });
    }

    @After
    public void tearDown() {
        // The manager is one shared instance, so the listener is unhooked and every camera closed,
        // so that a later test's lists get no callbacks from this test's cameras.
        manager.setIpCamInterFace(null);
        manager.unInitAll();
    }

    /**
     * Sets up the camera's API, connects, and waits up to five seconds until the wanted state is
     * among those reported.
     */
    private void connect(String did, String password, int state) {
        manager.initP2PApi(did, password);
        manager.connect(did, password);
        Await.until("state " + state, 5000, () -> states.contains(state));
    }

    /**
     * The wait only yields a boolean, so the matching reply is looked up again once it has
     * arrived.
     */
    private Ret_Cmd reply(int ioType, int sub) {
        Await.until("reply " + ioType, 5000, () -> find(ioType, sub) != null);
        return find(ioType, sub);
    }

    private Ret_Cmd find(int ioType, int sub) {
        // A reply matches when its first type is ioType and its first two data bytes,
        // little-endian, equal sub; data 09 00 gives sub 9.
        for (Ret_Cmd r : new ArrayList<>(replies))
            if (r.ioCtrlType[0] == ioType && (r.data[0] & 0xFF | r.data[1] << 8) == sub)
                return r;
        return null;
    }

    /**
     * Builds an 8-byte little-endian body: the first value as a 16-bit sub-command, the rest as
     * single bytes. command(2, 1, 70) gives 02 00 01 46 00 00 00 00.
     */
    private static ByteBuffer command(int... bytes) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) bytes[0]);
        for (int i = 1; i < bytes.length; i++)
            b.put((byte) bytes[i]);
        return b;
    }

    @Test
    public void aSkyNetCameraConnectsAndItsLampIsSetAndReadBack() {
        connect(SKYNET, "12345678", IpCamManager.DEV_CONNECTED);

        // Sub 2 writes the values 1 and 70, then sub 1 reads them back.
        manager.sendIOCmd(new CMD_Head(SKYNET, new Normal_CMD(1301, command(2, 1, 70))));
        manager.sendIOCmd(new CMD_Head(SKYNET, new Normal_CMD(1301, command(1))));
        Await.until("two lamp replies", 5000, () -> replies.size() >= 2);

        // Replies are kept in arrival order, so the read's reply is the second. The test expects
        // it to echo sub 1, with the written values at bytes 2 and 3.
        Ret_Cmd read = replies.get(1);
        assertEquals(1301, read.ioCtrlType[0]);
        assertEquals(1, read.data[0]);
        assertEquals(1, read.data[2]);
        assertEquals(70, read.data[3]);
    }

    @Test
    public void aWrongPasswordGivesInvalidPasswordAndAnUnknownIdStaysDisconnected() {
        connect(SKYNET, "wrong-password", IpCamManager.DEV_INVALID_PWD);
        assertFalse(states.contains(IpCamManager.DEV_CONNECTED));

        states.clear();
        // A SkyNet-shaped id that no camera answers must pass through connecting and end
        // disconnected, without ever connecting.
        connect("SKYN-7654321-00000", "12345678", IpCamManager.DEV_DISCONNECT);
        assertTrue(states.contains(IpCamManager.DEV_CONNECTING));
        assertFalse(states.contains(IpCamManager.DEV_CONNECTED));
    }

    @Test
    public void videoStartYieldsDecodedFramesOfThePicturesSize() {
        connect(SKYNET, "12345678", IpCamManager.DEV_CONNECTED);
        manager.readVideo(SKYNET, true);
        Base_P2P_Api api = manager.getP2pApi(SKYNET);
        final FrameBuffer[] frame = {null};
        // Polls the decoder's output until a frame comes. The one-element array lets the lambda
        // hand the frame out.
        Await.until("a decoded frame", 10000, () -> (frame[0] = api.getFrameDataDec()) != null);
        manager.readVideo(SKYNET, false);

        assertEquals(640, frame[0].yuvData.width);
        assertEquals(480, frame[0].yuvData.height);
    }

    @Test
    public void aPpcsCameraConnectsAndAnswersACommand() {
        connect(PPCS, "", IpCamManager.DEV_CONNECTED);
        manager.sendIOCmd(new CMD_Head(PPCS, new Normal_CMD(1301, command(9))));

        Ret_Cmd notify = reply(1301, 9);
        assertEquals(1, notify.data[2]);
    }

    @Test
    public void aTutkCameraConnectsAndAnswersACommand() {
        connect(TUTK, "tutkpass1", IpCamManager.DEV_CONNECTED);
        // TUTK takes raw bytes through sendCmd. Its first byte, 10, is the sub-command that the
        // reply is matched on.
        manager.sendCmd(new CMD_Head(TUTK, new TUTK_CMD(1296, new byte[]{10, 0, 0, 0})));

        Ret_Cmd disturb = reply(1296, 10);
        assertEquals(0, disturb.data[2]);
    }

    @Test
    public void aTutkCameraTurnsRightOnPanTilt() {
        connect(TUTK, "tutkpass1", IpCamManager.DEV_CONNECTED);
        manager.controlPTZ(TUTK, 1);
        // Direction 1 must reach the camera as pan/tilt code 6.
        Await.until("the pan/tilt control at the camera", 5000, () -> StandInCamera.find(TUTK).ptz == 6);
    }

    @Test
    public void g711TalkWithEchoCancellingArrivesAsTheSpokenSamples() {
        // Each read sleeps 20 ms and fills the buffer with the bytes 10 02, one repeated 16-bit
        // sample, so the samples heard can be checked against 0x0210.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(20);
                for (int i = 0; i < sizeInBytes; i++)
                    audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0x10 : 0x02);
                return sizeInBytes;
            }
        });
        String[][] cameras = {{PPCS, ""}, {SKYNET, "12345678"}, {TUTK, "tutkpass1"}};
        for (String[] did : cameras) {
            connect(did[0], did[1], IpCamManager.DEV_CONNECTED);
            Await.idleFor(500); // TUTK's audio codec is asked for on connecting
            manager.setG711(did[0], true);
            manager.setAEC(did[0], true);
            manager.speak(did[0], true);
            StandInCamera camera = StandInCamera.find(did[0]);
            int before = camera.talkReceived().length;
            // Waits until more than 1280 bytes have arrived beyond those heard before talking
            // started.
            Await.until("talk audio at " + did[0], 5000, () -> camera.talkReceived().length > before + 1280);
            manager.speak(did[0], false);
            manager.setG711(did[0], false);
            manager.setAEC(did[0], false);
            // Clears the states so the next camera's connect waits for its own connected state.
            states.clear();

            byte[] heard = camera.talkReceived();
            // The last sample heard, read little-endian, must be within 16 of 0x0210, since G.711
            // coding is lossy.
            assertEquals(did[0], 0x0210, (heard[heard.length - 2] & 0xFF) | heard[heard.length - 1] << 8, 16);
        }
    }
}
