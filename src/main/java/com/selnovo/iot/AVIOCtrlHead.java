/*
 * Keeps a four-byte copy of an I/O control header and reads two unsigned 16-bit little-endian
 * fields from it: the type from bytes 0–1 and the size from bytes 2–3.
 */
package com.selnovo.iot;

import java.util.Arrays;

public class AVIOCtrlHead {

    public static final int LEN_HEAD = 4;
    byte[] ioHead = new byte[LEN_HEAD];

    public AVIOCtrlHead() {
    }

    public AVIOCtrlHead(byte[] buf) {
        setData(buf);
    }

    public void setData(byte[] buf) {
        // Null or short input zeroes the header, so both getters then return 0.
        if (buf == null || buf.length < LEN_HEAD) {
            Arrays.fill(ioHead, (byte) 0);
        } else {
            System.arraycopy(buf, 0, ioHead, 0, ioHead.length);
        }
    }

    public int getStreamIOType() {
        // For example, bytes 0x34,0x12 give 0x1234.
        return (ioHead[1] & 0xFF)<<8 | (ioHead[0] & 0xFF);
    }

    public int getDataSize() {
        return (ioHead[3] & 0xFF)<<8 | (ioHead[2] & 0xFF);
    }
}
