package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixrelor.Await;
import com.p2p.pppp_api.AVFrameHead;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class P2pLayerTest {

    @After
    public void tearDown() {
        IpCamManager.getInstance().unInitAll();
    }

    @Test
    public void theTransportFollowsTheShapeOfTheId() {
        IpCamManager manager = IpCamManager.getInstance();
        assertEquals(IpCamManager.P2P_Type_SKYNET, manager.getP2PTypeByID("AB-1234567-CD"));
        assertEquals(IpCamManager.P2P_Type_PPCS, manager.getP2PTypeByID("AB-123456-CD"));
        assertEquals(IpCamManager.P2p_Type_JeilinWifi, manager.getP2PTypeByID("JeilinWifi"));
        assertEquals(IpCamManager.P2P_Type_TUTK, manager.getP2PTypeByID("ABCDEFGHIJKLMNOPQRST"));
        assertEquals(IpCamManager.P2P_Type_TUTK, manager.getP2PTypeByID("A-B-"));
    }

    @Test
    public void skyNetDiscoveryRecordsBecomeTheLanList() {
        final ArrayList<LanSearchData> found = new ArrayList<>();
        final boolean[] answered = {false};
        IpCamManager manager = IpCamManager.getInstance();
        manager.setIpCamInterFace(new Listener() {
            @Override
            public void onLanSearch(ArrayList<LanSearchData> data) {
                found.addAll(data);
                answered[0] = true;
            }
        });
        manager.lanSerch(Robolectric.buildActivity(Activity.class).get(), IpCamManager.P2P_Type_SKYNET);
        Await.until("the LAN list", 8000, () -> answered[0]);

        assertEquals(1, found.size());
        assertEquals("SKYN-0000001-3f136", found.get(0).uuid);
        assertEquals("127.0.0.1", found.get(0).ip);
        assertEquals("IPCAM", found.get(0).type);
    }

    @Test
    public void frameHeadersGiveCodecAndKeyFrameOfEachTransport() {
        FrameHeader header = new FrameHeader();
        byte[] tutkInfo = new byte[24];
        tutkInfo[0] = 78;
        tutkInfo[2] = 1;
        header.parseHeader(tutkInfo, 100);
        assertEquals(78, header.codecId);
        assertTrue(header.keyFrame);
        tutkInfo[2] = 0;
        header.parseHeader(tutkInfo, 100);
        assertFalse(header.keyFrame);

        AVFrameHead head = new AVFrameHead();
        head.setData(AVFrameHead.newHead(3, 100, 0, 0));
        header.setFromAvFrameHead(head);
        assertEquals(3, header.codecId);
        assertTrue(header.keyFrame);
        header.setFromAvFrameHeadAlt(head);
        assertFalse(header.keyFrame);

        head.setData(AVFrameHead.newHead(78, 100, 1, 0));
        header.setFromAvFrameHead(head);
        assertFalse(header.keyFrame);
        header.setFromAvFrameHeadAlt(head);
        assertTrue(header.keyFrame);
    }

    @Test
    public void anH264KeyFrameIsDecodedToYuv() {
        Picture picture = Picture.create(320, 240, ColorSpace.YUV420J);
        Arrays.fill(picture.getPlaneData(0), (byte) 50);
        ByteBuffer encoded = H264Encoder.createH264Encoder().encodeFrame(picture, ByteBuffer.allocate(200000)).getData();

        Base_P2P_Api api = new Base_P2P_Api("AB-1234567-CD", "", null);
        FrameBuffer frame = api.getlockFrame();
        frame.dataLength = encoded.remaining();
        encoded.get(frame.data, 0, frame.dataLength);
        frame.header.codecId = 78;
        frame.header.keyFrame = true;
        api.base_Queue_FrameDataNotDec.offer(frame);
        api.baseDecFrameData();

        FrameBuffer decoded = api.getFrameDataDec();
        assertNotNull(decoded);
        assertEquals(320, decoded.yuvData.width);
        assertEquals(240, decoded.yuvData.height);
        assertEquals(320 * 240 * 3 / 2, decoded.yuvData.yuvbuffer.remaining());
        assertEquals(178, decoded.yuvData.yuvbuffer.get(1000) & 0xFF, 3);
    }

    /**
     * An IpCamInterFace that ignores everything it is not overridden for.
     */
    public static class Listener implements IpCamInterFace {
        public void onLanSearch(ArrayList<LanSearchData> data) {}
        public void onConnect(P2p_Action_Response response) {}
        public void onCmdOut(P2p_Action_Response response) {}
        public void onCmdIn(P2p_Action_Response response) {}
        public void onVideo(P2p_Action_Response response) {}
        public void onActionFinish(String action, String did, Object object) {}
    }
}
