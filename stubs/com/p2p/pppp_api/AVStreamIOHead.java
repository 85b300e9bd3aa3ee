/*
 * Stand-in for the PPCS SDK's stream head (SDK code that can't be had here): 4 bytes, the size of
 * what follows in the low 24 bits, little-endian, and the stream type in the top byte
 * (1 video, 2 audio, 3 IO control).
 */
package com.p2p.pppp_api;

import java.nio.ByteBuffer;

public class AVStreamIOHead {
    public static final int LEN_HEAD = 4;
    private final byte[] head = new byte[LEN_HEAD];

    public void setData(byte[] buf) {
        System.arraycopy(buf, 0, head, 0, LEN_HEAD);
    }

    /**
     * Reads the head at the buffer's position and moves past it.
     */
    public void setData(ByteBuffer buf) {
        buf.get(head);
    }

    public int getStreamIOType() {
        return head[3] & 0xFF;
    }

    public int getDataSize() {
        return (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16;
    }

    public static byte[] newHead(int dataSize, int streamIOType) {
        return new byte[]{(byte) dataSize, (byte) (dataSize >> 8), (byte) (dataSize >> 16), (byte) streamIOType};
    }
}
