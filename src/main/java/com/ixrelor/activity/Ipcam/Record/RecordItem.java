/*
 * Holds one recording entry read from a camera's record-list reply, plus selection and download
 * progress used only by the list screen. It packs its timestamp and sequence into 24-byte
 * little-endian payloads for search, download and playback commands. getTimeText and getFileName
 * produce the same yyyyMMdd-HHmmss text.
 */
package com.ixrelor.activity.Ipcam.Record;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordItem implements Serializable {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int channel;
	public int recordType;
	public int sequence;
	private boolean checked = false;
	private int progress = 0;
	
	public boolean isChecked(){
		return checked;
	}
	
	public void setChecked(boolean value){
		checked = value;
	}
	
	public int getProgress(){
		return progress;
	}
	
	public void setProgress(int value){
		progress = value;
	}

	public String getTimeText(){
		return String.format("%04d%02d%02d-%02d%02d%02d", year, month, day, hour, minute, second);
	}
	
	/**
	 * Layout: three ints (result, index, 0), then a 2-byte year, month, day, a zero byte, hour,
	 * minute, second, the 2-byte sequence and a 2-byte zero. That is 12 + 8 + 2 + 2 = 24 bytes, so
	 * the buffer is exactly full and is returned with its position at 24, not flipped.
	 */
	public ByteBuffer toSearchCmd(int result, int index) {
		ByteBuffer buffer = ByteBuffer.allocate(24);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(result); // result
		buffer.putInt(index);
		buffer.putInt(0);

		buffer.putShort((short) year);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) 0x0);
		buffer.put((byte) hour);
		buffer.put((byte) minute);
		buffer.put((byte) second);

		buffer.putShort((short) sequence);
		buffer.putShort((short) 0);

		return buffer;
	}
	
	public ByteBuffer toDownloadCmd(int result, int step, int trans) {
		ByteBuffer buffer = ByteBuffer.allocate(24);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(result); // result
		buffer.putInt(step);
		buffer.putInt(0);

		buffer.putShort((short) year);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) 0x0);
		buffer.put((byte) hour);
		buffer.put((byte) minute);
		buffer.put((byte) second);

		buffer.putShort((short) sequence);
		// A trans value of 3 writes 4 into the final short; any other value writes 2.
		if(trans ==3){
			buffer.putShort((short) 4);
		}
		else{
			buffer.putShort((short) 2);
		}
		

		return buffer;
	}
	
	/**
	 * Only 22 bytes are written, so the last two bytes of the 24-byte buffer stay zero and the
	 * position is left at 22.
	 */
	public ByteBuffer toPlayCmd(int step, int number, int index) {
		ByteBuffer buffer = ByteBuffer.allocate(24);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(step);
		buffer.putInt(number);
		buffer.putInt(index);

		buffer.putShort((short) year);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) 0x0);
		buffer.put((byte) hour);
		buffer.put((byte) minute);
		buffer.put((byte) second);

		buffer.putShort((short) sequence);

		return buffer;
	}
	
	public String getFileName(){
		return String.format("%04d%02d%02d-%02d%02d%02d", year, month, day, hour, minute, second);
	}
}
