/*
 * Stand-in for TUTK's IO control structures (SDK code that can't be had here): the called members
 * only, little-endian as the SDK lays them out, and the SkyNet Wi-Fi request this project adds.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AVIOCTRLDEFs {

    private static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Wi-Fi settings: ssid[32], password[32], mode, encryption, reserved[10]. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte encryption) {
            return allocate(76).put(Arrays.copyOf(ssid, 32)).put(Arrays.copyOf(password, 32))
                    .put(mode).put(encryption).array();
        }
    }

    /** SkyNet's Wi-Fi settings: ssid[32], password[64]. */
    public static class SMsgAVIoctrlSetWifiReq_SkyNet {
        public static byte[] parseContent(byte[] ssid, byte[] password) {
            return allocate(96).put(Arrays.copyOf(ssid, 32)).put(Arrays.copyOf(password, 64)).array();
        }
    }

    /** Pan and tilt: control, speed, point, limit, aux, channel, reserved[2]. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** Event list request: channel, start and end (STimeDay, UTC), event, status, reserved[2]. */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startUtcMs, long endUtcMs, byte event, byte status) {
            return allocate(24).putInt(channel).put(STimeDay.parseContent(startUtcMs))
                    .put(STimeDay.parseContent(endUtcMs)).put(event).put(status).array();
        }
    }

    /** Playback control: channel, command, parameter, time (STimeDay), reserved[4]. */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] time) {
            return allocate(24).putInt(channel).putInt(command).putInt(param).put(Arrays.copyOf(time, 8)).array();
        }
    }

    /** Stream start and stop: channel, reserved[4]. */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            return allocate(8).putInt(channel).array();
        }
    }

    /** Frame info: codec u16, flags, camera index, online count, reserved[7], time stamp u32. */
    public static class SFrameInfo {
        public static byte[] parseContent(short codec, byte flags, byte cameraIndex, byte onlineNum, int timeStamp) {
            return allocate(16).putShort(codec).put(flags).put(cameraIndex).put(onlineNum)
                    .position(12).putInt(timeStamp).array();
        }
    }

    /** One event of the event list: time (STimeDay), event, status, reserved[2]. */
    public static class SAvEvent {
        public static int getTotalSize() {
            return 12;
        }
    }

    /** A UTC time: year u16, month, day, weekday, hour, minute, second. */
    public static class STimeDay {
        private final byte[] data;
        private final int year, month, day, hour, minute, second;

        public STimeDay(byte[] data) {
            this.data = Arrays.copyOf(data, 8);
            ByteBuffer in = ByteBuffer.wrap(this.data).order(ByteOrder.LITTLE_ENDIAN);
            year = in.getShort() & 0xFFFF;
            month = in.get();
            day = in.get();
            in.get();
            hour = in.get();
            minute = in.get();
            second = in.get();
        }

        public static byte[] parseContent(long utcMs) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(utcMs);
            return allocate(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                    .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
                    .put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
                    .put((byte) c.get(Calendar.SECOND)).array();
        }

        /**
         * The time in this phone's time zone, as yyyy-MM-dd HH:mm:ss.
         */
        public String getLocalTime() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return format.format(c.getTime());
        }

        public byte[] toByteArray() {
            return data.clone();
        }
    }
}
