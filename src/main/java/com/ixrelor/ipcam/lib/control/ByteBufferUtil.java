package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

public class ByteBufferUtil {

	/**
	 * The text of at most maxLen bytes from absolute position pos, up to the first zero byte and
	 * trimmed. The buffer's position is not moved.
	 */
	public static String readString(ByteBuffer buf, int pos, int maxLen) {
		int len = 0;
		while (len < maxLen && pos + len < buf.limit() && buf.get(pos + len) != 0)
			len++;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
			bytes[i] = buf.get(pos + i);
		return new String(bytes).trim();
	}
}
