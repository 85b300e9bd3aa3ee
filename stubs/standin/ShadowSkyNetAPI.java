/*
 * Stand-in for the SkyNet SDK (libsniot, native code that can't be had here): a Robolectric
 * shadow of com.selnovo.iot.SkyNetAPI's called native methods. A connection reaches the stand-in
 * camera of that id, if cameras.properties lists it. The app writes whole packets, a 4-byte stream
 * head first ([head][IO control head][payload] for commands, [head][frame head][data] for talk);
 * each read gives one packet the camera sent, framed the same way. Discovery finds the listed
 * SkyNet cameras at this machine's address.
 */
package standin;

import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.selnovo.iot.SkyNetAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(value = SkyNetAPI.class, isInAndroidSdk = false)
public class ShadowSkyNetAPI {
    /** connect's answer when no camera of that id is online. */
    public static final int ERROR_DEVICE_OFFLINE = -6;
    /** getConnectMode's answer: the stand-in network is local. */
    public static final int MODE_LAN = 0;

    private static int nextHandle = 0;
    private static final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
    private static boolean discovering = false;

    /**
     * A connection to a stand-in camera: what the camera sent, waiting to be read.
     */
    static class Connection implements Link {
        final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<byte[]>();
        StandInCamera.Session session;

        @Override
        public void reply(int ioType, byte[] payload) {
            toApp.add(packet(3, AVIOCtrlHead.newHead(ioType, payload.length), payload));
        }

        @Override
        public void video(byte[] frame, boolean keyFrame, long timeMs) {
            toApp.add(packet(1, AVFrameHead.newHead(78, frame.length, keyFrame ? 1 : 0, (int) (timeMs * 1000)), frame));
        }

        @Override
        public void audio(byte[] pcm, long timeMs) {
            toApp.add(packet(2, AVFrameHead.newHead(1279, pcm.length, 0x02, (int) (timeMs * 1000)), pcm));
        }

        private static byte[] packet(int type, byte[] head, byte[] data) {
            byte[] packet = new byte[AVStreamIOHead.LEN_HEAD + head.length + data.length];
            System.arraycopy(AVStreamIOHead.newHead(head.length + data.length, type), 0, packet, 0, AVStreamIOHead.LEN_HEAD);
            System.arraycopy(head, 0, packet, AVStreamIOHead.LEN_HEAD, head.length);
            System.arraycopy(data, 0, packet, AVStreamIOHead.LEN_HEAD + head.length, data.length);
            return packet;
        }
    }

    @Implementation
    protected static int init() {
        return 0;
    }

    @Implementation
    protected static int deInit() {
        return 0;
    }

    @Implementation
    protected static String getVer() {
        return "standin-1.0";
    }

    @Implementation
    protected static int notReuseLocalPort() {
        return 0;
    }

    @Implementation
    protected static int forceRelay() {
        return 0;
    }

    @Implementation
    protected static int connect(String id) {
        StandInCamera camera = StandInCamera.find(id);
        if (camera == null || camera.transport != StandInCamera.SKYNET || !camera.reachable(10000))
            return ERROR_DEVICE_OFFLINE;
        Connection connection = new Connection();
        connection.session = camera.open(connection);
        synchronized (ShadowSkyNetAPI.class) {
            connections.put(nextHandle, connection);
            return nextHandle++;
        }
    }

    private static synchronized Connection connection(int handle) {
        return connections.get(handle);
    }

    @Implementation
    protected static int check(int handle) {
        return connection(handle) == null ? 0 : 1;
    }

    @Implementation
    protected static int getConnectMode(int handle) {
        return connection(handle) == null ? -1 : MODE_LAN;
    }

    @Implementation
    protected static int disconnect(int handle) {
        Connection connection;
        synchronized (ShadowSkyNetAPI.class) {
            connection = connections.remove(handle);
        }
        if (connection == null)
            return -1;
        connection.session.close();
        return 0;
    }

    /**
     * Hands the packets of one write to the camera: IO commands and talk audio.
     */
    @Implementation
    protected static int write(int handle, int block, byte[] data, int size) {
        Connection connection = connection(handle);
        if (connection == null)
            return -1;
        ByteBuffer in = ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= AVStreamIOHead.LEN_HEAD) {
            AVStreamIOHead streamHead = new AVStreamIOHead();
            streamHead.setData(in);
            int body = in.position();
            if (streamHead.getStreamIOType() == 3) {
                AVIOCtrlHead ioHead = new AVIOCtrlHead();
                ioHead.setData(in);
                connection.session.command(ioHead.getStreamIOType(),
                        Arrays.copyOfRange(data, in.position(), body + streamHead.getDataSize()));
            } else if (streamHead.getStreamIOType() == 2) {
                AVFrameHead frameHead = new AVFrameHead();
                frameHead.setData(in);
                connection.session.talk(frameHead.getCodecID(), data, in.position(), (int) frameHead.getDataSize());
            }
            in.position(body + streamHead.getDataSize());
        }
        return size;
    }

    /**
     * One packet from the camera, cut to bufSize, or 0 when none comes within 10 ms.
     */
    @Implementation
    protected static int read(int handle, int block, byte[] buffer, int bufSize) {
        Connection connection = connection(handle);
        if (connection == null)
            return -1;
        try {
            byte[] packet = connection.toApp.poll(10, TimeUnit.MILLISECONDS);
            if (packet == null)
                return 0;
            int length = Math.min(packet.length, bufSize);
            System.arraycopy(packet, 0, buffer, 0, length);
            return length;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    @Implementation
    protected static int startDiscovery() {
        discovering = true;
        return 0;
    }

    @Implementation
    protected static int stopDiscovery() {
        return 0;
    }

    /**
     * The SkyNet cameras found, as 112-byte records (int type, 28-byte id, 16-byte address,
     * 64-byte type name); returns how many.
     */
    @Implementation
    protected static int readDiscovery(byte[] buf, int bufSize) {
        if (!discovering)
            return 0;
        discovering = false;
        List<StandInCamera> found = StandInCamera.ofTransport(StandInCamera.SKYNET);
        ByteBuffer out = ByteBuffer.wrap(buf, 0, bufSize).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        for (StandInCamera camera : found) {
            if (out.remaining() < 112)
                break;
            out.putInt(1);
            out.put(Arrays.copyOf(camera.id.getBytes(), 28));
            out.put(Arrays.copyOf("127.0.0.1".getBytes(), 16));
            out.put(Arrays.copyOf("IPCAM".getBytes(), 64));
            count++;
        }
        return count;
    }
}
