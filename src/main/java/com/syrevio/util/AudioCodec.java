/*
 * Exposes native audio encode and decode functions from the "AudioCodec" library, loaded once when
 * the class initializes. A load failure is only printed, so later calls throw
 * UnsatisfiedLinkError.
 */
package com.syrevio.util;

import java.nio.ByteBuffer;

public class AudioCodec 
{
	static
	{
		try
		{
			System.loadLibrary("AudioCodec");
		}
		catch (UnsatisfiedLinkError e)
		{
			System.out.println("loadLibrary(AudioCodec)," + e.getMessage());
		}
	}
	
	public native static int encode(int length, ByteBuffer input, ByteBuffer output);
	
	public native static int decode(int length, ByteBuffer input, ByteBuffer output);
}
