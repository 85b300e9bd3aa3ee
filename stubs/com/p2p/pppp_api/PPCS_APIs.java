/*
 * Stand-in for the PPCS P2P SDK (native code that can't be had here): the called members only.
 * Sessions are in-process: a session has two ends, each with its own numbered channels of bytes;
 * what one end writes on a channel the other reads from it. PPCS_Connect reaches the stand-in
 * camera of that id (standin.StandInCamera), if cameras.properties lists it. Listening needs the
 * API licence, which is checked by a licence server; the stand-in, like a licence server that
 * can't be reached, refuses every licence.
 */
package com.p2p.pppp_api;

import standin.ByteStream;
import standin.Link;
import standin.StandInCamera;

import java.util.HashMap;
import java.util.Map;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPCS_INVALID_APILICENSE = -21;

    private static final int CHANNELS = 8;
    private static boolean initialized = false;
    private static int nextHandle = 0;
    private static final Map<Integer, End> ends = new HashMap<Integer, End>();

    /**
     * One end of a session: the channels it reads, and the end or camera it writes to.
     */
    public static class End {
        public final int handle;
        final ByteStream[] in = new ByteStream[CHANNELS];
        End peer = null;
        CameraEnd device = null;
        boolean closedHere = false;

        End(int handle) {
            this.handle = handle;
            for (int i = 0; i < CHANNELS; i++)
                in[i] = new ByteStream();
        }
    }

    public static synchronized int PPCS_Initialize(byte[] initString) {
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static synchronized int PPCS_DeInitialize() {
        initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Opens a session to the camera did; a handle, or an error when no such camera is online.
     */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        StandInCamera camera = StandInCamera.find(did);
        if (camera != null && !camera.reachable(10000))
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        synchronized (PPCS_APIs.class) {
            if (!initialized)
                return ERROR_PPCS_NOT_INITIALIZED;
            if (camera == null || camera.transport != StandInCamera.PPCS)
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        End[] pair = openPair();
        pair[0].device = new CameraEnd(camera, pair[1]);
        return pair[0].handle;
    }

    /**
     * Two joined ends of a new session, for the stand-ins that play the far end.
     */
    public static synchronized End[] openPair() {
        End a = new End(nextHandle++), b = new End(nextHandle++);
        a.peer = b;
        b.peer = a;
        ends.put(a.handle, a);
        ends.put(b.handle, b);
        return new End[]{a, b};
    }

    /**
     * Waits for a caller; needs a valid API licence, and the stand-in accepts none.
     */
    public static int PPCS_Listen(String myId, int timeoutSec, int udpPort, byte enableInternet, String apiLicense) {
        return ERROR_PPCS_INVALID_APILICENSE;
    }

    public static synchronized int PPCS_Check(int handle, st_PPCS_Session session) {
        End end = ends.get(handle);
        if (end == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        return end.peer == null ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int handle) {
        End end;
        synchronized (PPCS_APIs.class) {
            end = ends.remove(handle);
            if (end == null)
                return ERROR_PPCS_INVALID_SESSION_HANDLE;
            end.closedHere = true;
            if (end.peer != null)
                end.peer.peer = null;
            if (end.device != null)
                ends.remove(end.device.end.handle);
        }
        for (ByteStream stream : end.in)
            stream.close();
        if (end.peer != null)
            for (ByteStream stream : end.peer.in)
                stream.close();
        if (end.device != null)
            end.device.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static synchronized End end(int handle) {
        return ends.get(handle);
    }

    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        End end = end(handle);
        if (end == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (end.peer == null)
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        if (end.device != null)
            end.device.received(channel, data, size);
        else
            end.peer.in[channel].write(data, 0, size);
        return size;
    }

    /**
     * Reads size[0] bytes from the channel, waiting up to timeoutMs (-1: forever). On a time-out
     * nothing is taken and size[0] is 0.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        End end = end(handle);
        if (end == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        int read = end.in[channel].read(buf, size[0], timeoutMs);
        if (read < size[0] && read != 0 || read < 0) {
            size[0] = Math.max(read, 0);
            return end.closedHere ? ERROR_PPCS_SESSION_CLOSED_CALLED : ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        if (read == 0 && size[0] > 0) {
            size[0] = 0;
            return ERROR_PPCS_TIME_OUT;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * What waits to be sent (nothing: writes arrive at once) and to be read on the channel.
     */
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        End end = end(handle);
        if (end == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (writeSize != null)
            writeSize[0] = 0;
        if (readSize != null)
            readSize[0] = end.in[channel].available();
        return end.peer == null ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * A stand-in camera at the far end of a session. It takes the app's writes as whole packets:
     * on channel 2 IO commands ([stream head][IO control head][payload]), on channel 3 talk audio
     * ([stream head][frame head][data]). It answers on channel 2 with [IO control head][payload]
     * and sends video and audio on channel 1 as [stream head][frame head][data].
     */
    static class CameraEnd implements Link {
        private final End end;
        private final StandInCamera.Session session;

        CameraEnd(StandInCamera camera, End end) {
            this.end = end;
            this.session = camera.open(this);
        }

        void received(int channel, byte[] data, int size) {
            AVStreamIOHead streamHead = new AVStreamIOHead();
            for (int at = 0; at + AVStreamIOHead.LEN_HEAD <= size; at += AVStreamIOHead.LEN_HEAD + streamHead.getDataSize()) {
                streamHead.setData(java.util.Arrays.copyOfRange(data, at, at + AVStreamIOHead.LEN_HEAD));
                int body = at + AVStreamIOHead.LEN_HEAD;
                if (channel == 2 && streamHead.getStreamIOType() == 3) {
                    AVIOCtrlHead ioHead = new AVIOCtrlHead();
                    ioHead.setData(java.util.Arrays.copyOfRange(data, body, body + AVIOCtrlHead.LEN_HEAD));
                    session.command(ioHead.getStreamIOType(),
                            java.util.Arrays.copyOfRange(data, body + AVIOCtrlHead.LEN_HEAD, body + streamHead.getDataSize()));
                } else if (channel == 3 && streamHead.getStreamIOType() == 2) {
                    AVFrameHead frameHead = new AVFrameHead();
                    frameHead.setData(java.util.Arrays.copyOfRange(data, body, body + AVFrameHead.LEN_HEAD));
                    session.talk(frameHead.getCodecID(), data, body + AVFrameHead.LEN_HEAD, (int) frameHead.getDataSize());
                }
            }
        }

        void close() {
            session.close();
        }

        @Override
        public void reply(int ioType, byte[] payload) {
            send(2, AVIOCtrlHead.newHead(ioType, payload.length), payload);
        }

        @Override
        public void video(byte[] frame, boolean keyFrame, long timeMs) {
            media(1, AVFrameHead.newHead(3, frame.length, keyFrame ? 0 : 1, (int) timeMs), frame);
        }

        @Override
        public void audio(byte[] pcm, long timeMs) {
            media(2, AVFrameHead.newHead(1279, pcm.length, 0x02, (int) timeMs), pcm);
        }

        private void media(int type, byte[] frameHead, byte[] data) {
            byte[] head = new byte[AVStreamIOHead.LEN_HEAD + AVFrameHead.LEN_HEAD];
            System.arraycopy(AVStreamIOHead.newHead(frameHead.length + data.length, type), 0, head, 0, AVStreamIOHead.LEN_HEAD);
            System.arraycopy(frameHead, 0, head, AVStreamIOHead.LEN_HEAD, frameHead.length);
            send(1, head, data);
        }

        private void send(int channel, byte[] head, byte[] data) {
            byte[] packet = new byte[head.length + data.length];
            System.arraycopy(head, 0, packet, 0, head.length);
            System.arraycopy(data, 0, packet, head.length, data.length);
            PPCS_Write(end.handle, (byte) channel, packet, packet.length);
        }
    }
}
