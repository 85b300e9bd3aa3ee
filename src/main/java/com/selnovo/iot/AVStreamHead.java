/*
 * Builds and parses an eight-byte little-endian stream header made of a four-byte tag and a
 * four-byte payload size. One constructor maps a type constant to its tag, and the other decodes
 * received bytes; getBytes encodes the header again.
 */
package com.selnovo.iot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVStreamHead {
    public static final int LEN_HEAD = 8;

    public static final int TAG_AUDIO = 0x61646F; //ado
    public static final int TAG_VIDEO = 0x76646F; //vdo
    public static final int TAG_CMD = 0x636d64; //cmd

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_CMD = 3;

    public int tag;
    public int dataSize;

    public AVStreamHead(int type, int size) {
        switch (type) {
            case TYPE_VIDEO:
                tag = TAG_VIDEO;
                break;
            case TYPE_AUDIO:
                tag = TAG_AUDIO;
                break;
            case TYPE_CMD:
                tag = TAG_CMD;
                break;
            default:
                // Unknown types fall through to tag 0, which matches none of the TAG constants.
                tag = 0;
                break;
        }
        dataSize = size;
    }

    public AVStreamHead(byte[] buf) {
        ByteBuffer dst = ByteBuffer.wrap(buf);
        dst.order(ByteOrder.LITTLE_ENDIAN);
        // Reads from offset 0, so buf needs at least eight bytes or getInt throws
        // BufferUnderflowException.
        tag = dst.getInt();
        dataSize = dst.getInt();
    }

    public ByteBuffer getBytes() {
        ByteBuffer byteBuf = ByteBuffer.allocate(LEN_HEAD);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        // For example, TAG_VIDEO 0x76646F is written as bytes 6F 64 76 00.
        byteBuf.putInt(tag);
        byteBuf.putInt(dataSize);
        ((Buffer) byteBuf).position(0);
        // The position was rewound to 0 just above, so a later get or channel write sees all eight
        // bytes.
        return byteBuf;
    }
}
