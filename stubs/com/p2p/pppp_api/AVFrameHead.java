/*
 * Stand-in for the PPCS SDK's frame head (SDK code that can't be had here), filling the fields of
 * the in-tree com.selnovo.iot.AVFrameHead. 16 bytes little-endian: codec u16 at 0, online count at
 * 2, flag at 3, data size u32 at 8, time stamp u32 at 12.
 */
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVFrameHead extends com.selnovo.iot.AVFrameHead {
    public static final int LEN_HEAD = 16;
    private long dataSize = 0;

    public void setData(byte[] buf) {
        setData(ByteBuffer.wrap(buf, 0, LEN_HEAD));
    }

    /**
     * Reads the head at the buffer's position and moves past it.
     */
    public void setData(ByteBuffer buf) {
        ByteBuffer head = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
        nCodecID = head.getShort(0) & 0xFFFF;
        nOnlineNum = head.get(2) & 0xFF;
        flag = head.get(3) & 0xFF;
        dataSize = head.getInt(8) & 0xFFFFFFFFL;
        nTimeStamp = head.getInt(12) & 0xFFFFFFFFL;
        buf.position(buf.position() + LEN_HEAD);
    }

    public int getCodecID() {
        return nCodecID;
    }

    public int getFlag() {
        return flag;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getTimeStamp() {
        return nTimeStamp;
    }

    public static byte[] newHead(int codecId, int dataSize, int flag, int timeStamp) {
        ByteBuffer head = ByteBuffer.allocate(LEN_HEAD).order(ByteOrder.LITTLE_ENDIAN);
        head.putShort((short) codecId).put((byte) 0).put((byte) flag).putInt(0).putInt(dataSize).putInt(timeStamp);
        return head.array();
    }
}
