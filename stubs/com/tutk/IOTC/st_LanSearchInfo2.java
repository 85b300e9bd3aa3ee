/*
 * Stand-in for TUTK's LAN search result (SDK code that can't be had here): the camera's UID,
 * address and name, zero-padded.
 */
package com.tutk.IOTC;

public class st_LanSearchInfo2 {
    public byte[] UID = new byte[21];
    public byte[] IP = new byte[47];
    public byte[] DeviceName = new byte[132];
}
