/*
 * The stand-in camera of stubs/ (a camera is a device that can't be had here). One per id listed
 * in cameras.properties, reached in-process through the stand-ins of the SkyNet, PPCS and TUTK
 * SDKs, each of which frames what passes with its own heads. It keeps the settings the app's
 * screens read and change, answers their IO commands, sends H.264 video that jcodec encodes from a
 * picture it draws, 8 kHz PCM audio, and takes the talk audio sent to it. It keeps a few
 * recordings a day, which it plays and downloads.
 */
package standin;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.syrevio.util.DecADPCM;
import com.syrevio.util.DecG726;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class StandInCamera {
    /** The transports, numbered as the app's P2P types. */
    public static final int TUTK = 0, PPCS = 1, SKYNET = 2;
    public static final int WIDTH = 640, HEIGHT = 480, FPS = 10;
    /** A recording's length in seconds, and its start times in a day (hour, minute, second). */
    public static final int RECORDING_SECONDS = 6;
    private static final int[][] RECORDING_TIMES = {{9, 0, 0}, {13, 30, 0}, {20, 15, 0}};
    private static final int FRAMES_PER_CYCLE = FPS;

    private static Map<String, StandInCamera> cameras = null;
    private static byte[][] frames = null;

    public final String id;
    public final int transport;

    public volatile String password;
    /** An offline camera is not reached: a connect to it waits, as for a camera that is off. */
    public volatile boolean online = true;
    public volatile boolean lampOn = false;
    public volatile int lampValue = 50;
    public volatile boolean lampLevelOn = false;
    public volatile int lampLevel = 1;
    public volatile boolean notifyOn = true;
    public volatile int notifyLevel = 1;
    /** 0 low, 1 middle, 2 high. */
    public volatile int resolution = 2;
    /** 0 none, 1 horizontal, 2 vertical, 3 both. */
    public volatile int flip = 0;
    /** 0 off, 1 all day, 2 by schedule. */
    public volatile int recordMode = 1;
    public volatile String wifiSsid = "", wifiPassword = "";
    public volatile boolean disturbOn = false;
    public volatile int disturbSeconds = 0;
    public volatile boolean lullabyOn = false;
    public volatile int lullabyGear = 0;
    public volatile int resets = 0, formats = 0;
    /** The last pan/tilt control asked for (TUTK IO 4097), -1 before any. */
    public volatile int ptz = -1;
    /** The talk audio received, as 16-bit PCM. */
    public final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();

    private StandInCamera(String id, String password, int transport) {
        this.id = id;
        this.password = password;
        this.transport = transport;
    }

    /**
     * The camera of that id, or null when cameras.properties does not list it.
     */
    public static synchronized StandInCamera find(String id) {
        return id == null ? null : load().get(id);
    }

    /**
     * The listed cameras reached over that transport, as discovery finds them.
     */
    public static synchronized List<StandInCamera> ofTransport(int transport) {
        List<StandInCamera> found = new ArrayList<StandInCamera>();
        for (StandInCamera camera : load().values())
            if (camera.transport == transport)
                found.add(camera);
        return found;
    }

    private static Map<String, StandInCamera> load() {
        if (cameras == null) {
            cameras = new LinkedHashMap<String, StandInCamera>();
            Properties list = new Properties();
            try (InputStream in = StandInCamera.class.getResourceAsStream("cameras.properties")) {
                list.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("standin/cameras.properties can't be read", e);
            }
            for (String id : list.stringPropertyNames())
                cameras.put(id, new StandInCamera(id, list.getProperty(id),
                        IpCamManager.getInstance().getP2PTypeByID(id)));
        }
        return cameras;
    }

    /**
     * Starts a session whose replies and media go out through link. Over SkyNet it must log in
     * first; the other transports log in before they reach the camera.
     */
    public Session open(Link link) {
        return new Session(link, transport != SKYNET);
    }

    /**
     * Whether the camera is online, waiting up to timeoutMs for it to come online.
     */
    public boolean reachable(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!online && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return online;
    }

    public synchronized byte[] talkReceived() {
        return talkAudio.toByteArray();
    }

    /**
     * The recordings of a day, its times in zone, that started by now (a camera records nothing
     * later than its clock): year, month, day, hour, minute, second, channel, type, sequence.
     */
    public static int[][] recordingsOf(int year, int month, int day, TimeZone zone) {
        List<int[]> list = new ArrayList<int[]>();
        Calendar start = Calendar.getInstance(zone);
        for (int i = 0; i < RECORDING_TIMES.length; i++) {
            start.set(year, month - 1, day, RECORDING_TIMES[i][0], RECORDING_TIMES[i][1], RECORDING_TIMES[i][2]);
            if (start.getTimeInMillis() <= System.currentTimeMillis())
                list.add(new int[]{year, month, day, RECORDING_TIMES[i][0], RECORDING_TIMES[i][1], RECORDING_TIMES[i][2], 0, 0, i});
        }
        return list.toArray(new int[0][]);
    }

    /**
     * One cycle of video, the first frame a key frame: a grey picture with a white bar moving
     * across it, encoded once and shared.
     */
    static synchronized byte[][] frames() {
        if (frames == null) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(FRAMES_PER_CYCLE);
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            frames = new byte[FRAMES_PER_CYCLE][];
            for (int i = 0; i < FRAMES_PER_CYCLE; i++) {
                byte[] luma = picture.getPlaneData(0);
                for (int row = 0; row < HEIGHT; row++)
                    for (int col = 0; col < WIDTH; col++)
                        luma[row * WIDTH + col] = (byte) (Math.abs(col - i * WIDTH / FRAMES_PER_CYCLE) < 24 ? 100 : -20);
                ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, out);
                ByteBuffer data = frame.getData();
                frames[i] = new byte[data.remaining()];
                data.get(frames[i]);
            }
        }
        return frames;
    }

    /**
     * 100 ms of a 440 Hz tone, 8 kHz 16-bit little-endian PCM, starting at sample start.
     */
    static byte[] tone(long start) {
        byte[] pcm = new byte[1600];
        for (int i = 0; i < 800; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * One session of an app with this camera.
     */
    public class Session implements Runnable {
        private final Link link;
        private volatile boolean loggedIn;
        private volatile boolean open = true;
        private volatile boolean videoOn = false, audioOn = false;
        /** The recording played or downloaded, its frame, and the handle the app was given. */
        private volatile int[] recording = null;
        private volatile boolean downloading = false, paused = false;
        private volatile int playFrame = 0;
        private int playHandle = 0;
        private final long started = System.currentTimeMillis();
        private final Thread media = new Thread(this, "standin-camera");

        Session(Link link, boolean loggedIn) {
            this.link = link;
            this.loggedIn = loggedIn;
            media.setDaemon(true);
            media.start();
        }

        public void close() {
            open = false;
            media.interrupt();
        }

        /**
         * Takes one IO command; the reply, if any, goes out through the link.
         */
        public void command(int ioType, byte[] payload) {
            ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            if (ioType == 16) {
                String given = text(payload, 4, payload.length - 4);
                loggedIn = given.equals(password);
                link.reply(16, new byte[]{(byte) (loggedIn ? 0 : -1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                return;
            }
            if (!loggedIn)
                return;
            switch (ioType) {
                case 1: case 0x1FF:
                    videoOn = true;
                    break;
                case 2: case 0x2FF:
                    videoOn = false;
                    break;
                case 3: case 0x300:
                    audioOn = true;
                    break;
                case 4: case 0x301:
                    audioOn = false;
                    break;
                case 5: case 6: case 0x350: case 0x351:
                    break;
                case 18:
                    changePassword(payload);
                    break;
                case 0x32A:
                    link.reply(0x32B, new byte[]{0, 0, 0, 0, (byte) 0x8A, 0, 0, 0});
                    break;
                case 0x328:
                    link.reply(0x329, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
                    break;
                case 800:
                    resolution = payload[4];
                    link.reply(801, new byte[4]);
                    break;
                case 802:
                    link.reply(803, new byte[]{0, 0, 0, 0, (byte) resolution, 0, 0, 0});
                    break;
                case 805:
                    link.reply(805, new byte[]{0, 0, (byte) flip, 0, 0, 0, 0, 0});
                    break;
                case 0x310:
                    recordMode = payload[5];
                    link.reply(0x310, new byte[8]);
                    break;
                case 0x311:
                    link.reply(0x311, new byte[]{0, 0, 0, 0, 0, (byte) recordMode, 0, 0});
                    break;
                case 0x513:
                    link.reply(0x513, version());
                    break;
                case 834:
                    wifiSsid = text(payload, 0, 32);
                    wifiPassword = text(payload, 32, payload.length - 32);
                    link.reply(835, new byte[4]);
                    break;
                case 1301:
                    custom(in.getShort(), payload);
                    break;
                case 1296:
                    timer(in.getShort(), payload);
                    break;
                case 792:
                    if (transport == TUTK)
                        link.reply(793, events());
                    else
                        link.reply(793, recordList(payload));
                    break;
                case 794:
                    playControl(in);
                    break;
                case 4097:
                    ptz = payload[0];
                    break;
                default:
                    break;
            }
        }

        /**
         * Takes talk audio of a codec in either numbering: SkyNet and PPCS 1279 PCM, 1280 A-law,
         * 1281 µ-law; TUTK 0x8C PCM, 0x8A A-law, 0x89 µ-law, 0x8B IMA ADPCM.
         */
        public void talk(int codec, byte[] data, int offset, int length) {
            byte[] coded = new byte[length];
            System.arraycopy(data, offset, coded, 0, length);
            byte[] pcm;
            switch (codec) {
                case 1280: case 0x8A: case 1281: case 0x89:
                    pcm = new byte[2 * length];
                    DecG726.g711_decode(pcm, coded, length, codec == 1280 || codec == 0x8A ? 0 : 1);
                    break;
                case 0x8B:
                    pcm = new byte[4 * length];
                    DecADPCM.Decode(coded, length, pcm);
                    break;
                default:
                    pcm = coded;
                    break;
            }
            synchronized (StandInCamera.this) {
                talkAudio.write(pcm, 0, pcm.length);
            }
        }

        private void changePassword(byte[] payload) {
            String oldPassword = text(payload, 4, 64);
            String newPassword = text(payload, 68, 64);
            boolean ok = oldPassword.equals(password) && newPassword.length() > 0;
            if (ok)
                password = newPassword;
            link.reply(18, new byte[]{(byte) (ok ? 0 : -1), 0, 0, 0});
        }

        /**
         * IO 1301, a short sub-command first: 1 lamp, 7 lamp level, 9 notify (read), 2, 8, 10
         * (set, answered as the read), 0xF0 reset, 0xF1 SD card format.
         */
        private void custom(int sub, byte[] payload) {
            switch (sub) {
                case 2:
                    lampOn = payload[2] == 1;
                    lampValue = payload[3];
                    // fall through: the answer is the new state
                case 1:
                    link.reply(1301, state(1, lampOn, lampValue));
                    break;
                case 8:
                    lampLevelOn = payload[2] == 1;
                    lampLevel = payload[3];
                    // fall through
                case 7:
                    link.reply(1301, state(7, lampLevelOn, lampLevel));
                    break;
                case 10:
                    notifyOn = payload[2] == 1;
                    notifyLevel = payload[3];
                    // fall through
                case 9:
                    link.reply(1301, state(9, notifyOn, notifyLevel));
                    break;
                case 0xF0:
                    resets++;
                    link.reply(1301, state(0xF0, false, 0));
                    break;
                case 0xF1:
                    formats++;
                    link.reply(1301, state(0xF1, false, 0));
                    break;
                default:
                    break;
            }
        }

        /**
         * TUTK IO 1296, a short sub-command first: 10 do-not-disturb read, 11 set; 0x0C lullaby
         * read, 0x0D set (status 0 is on). Sets are not answered.
         */
        private void timer(int sub, byte[] payload) {
            switch (sub) {
                case 11:
                    disturbOn = payload[2] == 1;
                    disturbSeconds = payload[3] & 0xFF;
                    break;
                case 10:
                    link.reply(1296, state(10, disturbOn, disturbSeconds));
                    break;
                case 0x0D:
                    lullabyOn = payload[2] == 0;
                    lullabyGear = payload[3];
                    break;
                case 0x0C:
                    link.reply(1296, state(0x0C, lullabyOn, lullabyGear));
                    break;
                default:
                    break;
            }
        }

        /**
         * The recordings of the day asked for: int channel, int total, byte index, byte end (1),
         * short count, then 12 bytes each.
         */
        private byte[] recordList(byte[] request) {
            ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            int year = in.getShort(4), month = in.get(6), day = in.get(7);
            int[][] list = recordingsOf(year, month, day, TimeZone.getDefault());
            ByteBuffer out = ByteBuffer.allocate(12 + 12 * list.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(0).putInt(list.length).put((byte) 0).put((byte) 1).putShort((short) list.length);
            for (int[] r : list)
                out.putShort((short) r[0]).put((byte) r[1]).put((byte) r[2]).put((byte) 0)
                        .put((byte) r[3]).put((byte) r[4]).put((byte) r[5]).put((byte) r[6]).put((byte) r[7])
                        .putShort((short) r[8]);
            return out.array();
        }

        /**
         * TUTK's event list of the last three days, one event for each recording, UTC times.
         */
        private byte[] events() {
            List<int[]> all = new ArrayList<int[]>();
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (int d = 0; d < 3; d++) {
                for (int[] r : recordingsOf(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), day.getTimeZone()))
                    all.add(r);
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
            ByteBuffer out = ByteBuffer.allocate(12 + 12 * all.size()).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(0).putInt(all.size()).put((byte) 0).put((byte) 1).put((byte) all.size()).put((byte) 0);
            for (int[] r : all)
                out.putShort((short) r[0]).put((byte) r[1]).put((byte) r[2]).put((byte) 0)
                        .put((byte) r[3]).put((byte) r[4]).put((byte) r[5]).put((byte) 1).put((byte) 0).putShort((short) 0);
            return out.array();
        }

        /**
         * IO 794: int at 4 the command (16 start, 0 pause, 1 stop, 6 seek to the second at 8),
         * the recording's time at 12; a non-zero short at 22 asks for a download.
         */
        private void playControl(ByteBuffer in) {
            int command = in.getInt(4);
            switch (command) {
                case 16:
                    recording = new int[]{in.getShort(12), in.get(14), in.get(15), in.get(17), in.get(18), in.get(19)};
                    downloading = in.getShort(22) != 0;
                    paused = false;
                    playFrame = 0;
                    playHandle++;
                    playReply(16, RECORDING_SECONDS);
                    break;
                case 0:
                    if (recording != null) {
                        paused = !paused;
                        playReply(0, 0);
                    }
                    break;
                case 1:
                    recording = null;
                    playReply(1, 0);
                    break;
                case 6:
                    playFrame = Math.max(0, Math.min(RECORDING_SECONDS, in.getInt(8))) * FPS;
                    playReply(6, playFrame / FPS);
                    break;
                default:
                    break;
            }
        }

        private void playReply(int event, int value) {
            ByteBuffer out = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(event).putInt(playHandle).putInt(0).putInt(0).putInt(value);
            link.reply(795, out.array());
        }

        /**
         * Every 1 / FPS s: a live frame while video is on, 100 ms of audio while audio is on, and
         * the next frames of a recording being played (one) or downloaded (five), then its end.
         */
        @Override
        public void run() {
            byte[][] cycle = frames();
            long tick = 0;
            try {
                while (open) {
                    long now = System.currentTimeMillis() - started;
                    if (recording == null && videoOn)
                        link.video(cycle[(int) (tick % cycle.length)], tick % cycle.length == 0, now);
                    int[] playing = recording;
                    if (audioOn || playing != null && !paused && !downloading)
                        link.audio(tone(tick * 800), now);
                    if (playing != null && !paused) {
                        for (int i = 0; i < (downloading ? 5 : 1) && playFrame < RECORDING_SECONDS * FPS; i++, playFrame++)
                            link.video(cycle[playFrame % cycle.length], playFrame % cycle.length == 0, playFrame * 1000L / FPS);
                        if (playFrame >= RECORDING_SECONDS * FPS) {
                            recording = null;
                            playReply(7, 0);
                        }
                    }
                    tick++;
                    Thread.sleep(1000 / FPS);
                }
            } catch (InterruptedException closed) {
            }
        }
    }

    /**
     * The answer of a 1301 or 1296 read: short sub-command, on, value.
     */
    private static byte[] state(int sub, boolean on, int value) {
        return new byte[]{(byte) sub, (byte) (sub >> 8), (byte) (on ? 1 : 0), (byte) value};
    }

    /**
     * IO 0x513's answer: three 16-byte texts, the serial, the DDNS password and the firmware.
     */
    private byte[] version() {
        byte[] out = new byte[48];
        byte[] serial = id.getBytes(), firmware = "1.0.0-standin".getBytes();
        System.arraycopy(serial, 0, out, 0, Math.min(15, serial.length));
        System.arraycopy(firmware, 0, out, 32, firmware.length);
        return out;
    }

    /**
     * The text in length bytes from offset, up to the first zero byte.
     */
    static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < Math.min(data.length, offset + length) && data[end] != 0)
            end++;
        return new String(data, offset, end - offset);
    }
}
