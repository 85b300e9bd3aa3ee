/*
 * Holds a frame header's codec ID, online count, timestamp and flag, all zeroed on construction.
 */
package com.selnovo.iot;

public class AVFrameHead {
    public static final int LEN_HEAD = 8;
    public int nCodecID;
    public int nOnlineNum;
    public long nTimeStamp;
    public int flag;

    public AVFrameHead() {
        nCodecID = 0x00;
        nOnlineNum = 0;
        flag = 0;
        nTimeStamp = 0;
    }

}
