/*
 * Stand-in for TUTK's AV SDK (native code that can't be had here): the called members only. An
 * AV client on a session of IOTCAPIs opens a session of the stand-in camera, which logs it in
 * with its password. IO commands reach the camera at once; what it sends waits in the client's
 * queues, video with TUTK's 24-byte frame info (codec 78, bit 0 of the flags a key frame), audio
 * as G.711 A-law (0x8A, 8 kHz 16-bit mono). The app's talk server hands its audio to the camera.
 */
package com.tutk.IOTC;

import standin.Link;
import standin.StandInCamera;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AVAPIs {
    public static final int AV_ER_NoERROR = 0;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_INVALID_ARG = -20000;
    /** The version reported, 1.0.0.0. */
    private static final int VERSION = 0x01000000;

    private static int nextIndex = 0;
    private static final Map<Integer, Client> clients = new HashMap<Integer, Client>();
    /** The app's talk servers and the session each serves. */
    private static final Map<Integer, Integer> servers = new HashMap<Integer, Integer>();

    /**
     * An AV client: its camera session and what the camera sent, each item {head, data}.
     */
    static class Client implements Link {
        final int sid;
        final StandInCamera.Session session;
        final LinkedBlockingQueue<byte[][]> ioCtrl = new LinkedBlockingQueue<byte[][]>();
        final LinkedBlockingQueue<byte[][]> video = new LinkedBlockingQueue<byte[][]>();
        final LinkedBlockingQueue<byte[][]> audio = new LinkedBlockingQueue<byte[][]>();

        Client(int sid, StandInCamera camera) {
            this.sid = sid;
            this.session = camera.open(this);
        }

        @Override
        public void reply(int ioType, byte[] payload) {
            ioCtrl.add(new byte[][]{{(byte) ioType, (byte) (ioType >> 8)}, payload});
        }

        @Override
        public void video(byte[] frame, boolean keyFrame, long timeMs) {
            byte[] info = new byte[24];
            System.arraycopy(AVIOCTRLDEFs.SFrameInfo.parseContent((short) 78, (byte) (keyFrame ? 1 : 0), (byte) 0, (byte) 1, (int) timeMs), 0, info, 0, 16);
            video.add(new byte[][]{info, frame});
        }

        @Override
        public void audio(byte[] pcm, long timeMs) {
            byte[] coded = new byte[pcm.length / 2];
            com.encoder.util.EncG726.g711_encode(coded, pcm, pcm.length, 0);
            audio.add(new byte[][]{AVIOCTRLDEFs.SFrameInfo.parseContent((short) 0x8A, (byte) 0x02, (byte) 0, (byte) 1, (int) timeMs), coded});
        }
    }

    public static int avGetAVApiVer() {
        return VERSION;
    }

    public static int avInitialize(int maxChannels) {
        return AV_ER_NoERROR;
    }

    public static int avDeInitialize() {
        return AV_ER_NoERROR;
    }

    /**
     * Starts a client on the session's channel: its index, or an error for an unknown session or
     * a password the camera does not take.
     */
    public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] serviceType, int channel, int[] resend) {
        StandInCamera camera;
        synchronized (IOTCAPIs.class) {
            camera = IOTCAPIs.sessions.get(sid);
        }
        if (camera == null)
            return AV_ER_INVALID_SID;
        if (!camera.password.equals(password))
            return AV_ER_WRONG_VIEWACCorPWD;
        Client client = new Client(sid, camera);
        synchronized (AVAPIs.class) {
            clients.put(nextIndex, client);
            return nextIndex++;
        }
    }

    private static synchronized Client client(int index) {
        return clients.get(index);
    }

    public static int avClientStop(int index) {
        Client client;
        synchronized (AVAPIs.class) {
            client = clients.remove(index);
        }
        if (client != null)
            client.session.close();
        return AV_ER_NoERROR;
    }

    public static int avClientExit(int sid, int channel) {
        return AV_ER_NoERROR;
    }

    /**
     * Stops every client and talk server of a closed session.
     */
    static void closeSession(int sid) {
        synchronized (AVAPIs.class) {
            for (Iterator<Client> it = clients.values().iterator(); it.hasNext(); ) {
                Client client = it.next();
                if (client.sid == sid) {
                    client.session.close();
                    it.remove();
                }
            }
            servers.values().removeIf(served -> served == sid);
        }
    }

    public static int avClientCleanVideoBuf(int index) {
        Client client = client(index);
        if (client != null)
            client.video.clear();
        return AV_ER_NoERROR;
    }

    public static int avClientCleanAudioBuf(int index) {
        Client client = client(index);
        if (client != null)
            client.audio.clear();
        return AV_ER_NoERROR;
    }

    public static int avSendIOCtrl(int index, int ioType, byte[] data, int size) {
        Client client = client(index);
        if (client == null)
            return AV_ER_INVALID_SID;
        client.session.command(ioType, java.util.Arrays.copyOf(data, size));
        return AV_ER_NoERROR;
    }

    /**
     * The next IO command reply, waiting up to timeoutMs: its size, with its type in ioType[0].
     */
    public static int avRecvIOCtrl(int index, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
        Client client = client(index);
        byte[][] item = take(client == null ? null : client.ioCtrl, timeoutMs);
        if (item == null)
            return client == null ? AV_ER_INVALID_SID : AV_ER_TIMEOUT;
        ioType[0] = (item[0][0] & 0xFF) | (item[0][1] & 0xFF) << 8;
        int size = Math.min(item[1].length, maxSize);
        System.arraycopy(item[1], 0, buf, 0, size);
        return size;
    }

    /**
     * The next video frame, waiting up to 20 ms: its size, with its frame info in frameInfo.
     */
    public static int avRecvFrameData2(int index, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] frameNo) {
        Client client = client(index);
        byte[][] item = take(client == null ? null : client.video, 20);
        if (item == null)
            return client == null ? AV_ER_INVALID_SID : AV_ER_DATA_NOREADY;
        return deliver(item, buf, bufSize, frameInfo, frameInfoSize, outFrameSize, outFrameInfoSize);
    }

    /**
     * The next audio frame, waiting up to 20 ms: its size, with its frame info in frameInfo.
     */
    public static int avRecvAudioData(int index, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frameNo) {
        Client client = client(index);
        byte[][] item = take(client == null ? null : client.audio, 20);
        if (item == null)
            return client == null ? AV_ER_INVALID_SID : AV_ER_DATA_NOREADY;
        return deliver(item, buf, bufSize, frameInfo, frameInfoSize, null, null);
    }

    private static int deliver(byte[][] item, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] outFrameSize, int[] outFrameInfoSize) {
        if (item[1].length > bufSize)
            return AV_ER_INVALID_ARG;
        System.arraycopy(item[1], 0, buf, 0, item[1].length);
        int infoSize = Math.min(item[0].length, frameInfoSize);
        System.arraycopy(item[0], 0, frameInfo, 0, infoSize);
        if (outFrameSize != null)
            outFrameSize[0] = item[1].length;
        if (outFrameInfoSize != null)
            outFrameInfoSize[0] = infoSize;
        return item[1].length;
    }

    private static byte[][] take(LinkedBlockingQueue<byte[][]> queue, int timeoutMs) {
        if (queue == null)
            return null;
        try {
            return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Starts the app's talk server for the camera of session sid, on channel: its index.
     */
    public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int serviceType, int channel) {
        synchronized (IOTCAPIs.class) {
            if (!IOTCAPIs.sessions.containsKey(sid))
                return AV_ER_INVALID_SID;
        }
        synchronized (AVAPIs.class) {
            servers.put(nextIndex, sid);
            return nextIndex++;
        }
    }

    public static synchronized int avServStop(int index) {
        servers.remove(index);
        return AV_ER_NoERROR;
    }

    /**
     * Hands talk audio to the camera of the server's session; the codec is in the frame info.
     */
    public static int avSendAudioData(int index, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        Client listener = null;
        synchronized (AVAPIs.class) {
            Integer sid = servers.get(index);
            if (sid == null)
                return AV_ER_INVALID_SID;
            for (Client client : clients.values())
                if (client.sid == sid)
                    listener = client;
        }
        if (listener != null)
            listener.session.talk(new AVFrame(0, (byte) 0, frameInfo, data, size).getCodecId(), data, 0, size);
        return AV_ER_NoERROR;
    }
}
