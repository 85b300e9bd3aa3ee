/*
 * Stand-in for TUTK's session information (SDK code that can't be had here): the called member.
 */
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public int Mode = 0;
}
