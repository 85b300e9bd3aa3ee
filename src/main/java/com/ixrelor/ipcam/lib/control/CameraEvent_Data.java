/*
 * Holds one camera event in three public fields set by the constructor: type and status bytes and
 * an STimeDay, kept as given.
 */
package com.ixrelor.ipcam.lib.control;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * One event of a camera's event list.
 */
public class CameraEvent_Data {
	public byte eventType;
	public AVIOCTRLDEFs.STimeDay eventTime;
	public byte eventStatus;

	public CameraEvent_Data(byte eventType, AVIOCTRLDEFs.STimeDay eventTime, byte eventStatus) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.eventStatus = eventStatus;
	}
}
