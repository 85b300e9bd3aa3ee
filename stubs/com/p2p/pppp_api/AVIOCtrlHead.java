/*
 * Stand-in for the PPCS SDK's IO control head (SDK code that can't be had here): the in-tree
 * com.selnovo.iot.AVIOCtrlHead, 4 bytes little-endian, type u16 then data size u16, read also
 * from a buffer's current position.
 */
package com.p2p.pppp_api;

import java.nio.ByteBuffer;

public class AVIOCtrlHead extends com.selnovo.iot.AVIOCtrlHead {

    /**
     * Reads the head at the buffer's position and moves past it.
     */
    public void setData(ByteBuffer buf) {
        byte[] head = new byte[LEN_HEAD];
        buf.get(head);
        setData(head);
    }

    public static byte[] newHead(int ioType, int dataSize) {
        return new byte[]{(byte) ioType, (byte) (ioType >> 8), (byte) dataSize, (byte) (dataSize >> 8)};
    }
}
