/*
 * Exposes FECLib native routines as instance methods for YUV/RGB conversion and EPTZ view
 * remapping over ByteBuffers. The library loads on class initialization, and a load failure
 * propagates as an error.
 */
package main.java.photos.panaroma360.fec;

import java.nio.ByteBuffer;

//class for native function calling
public class nativeLib {
     static {
         System.loadLibrary("FECLib");
     }

     public native void YUVtoRGB(ByteBuffer YUVBuf, ByteBuffer out, int w, int h, int s);
     public native void RGBtoYUV(ByteBuffer ReadbackRGBA, ByteBuffer inOut, int inW, int inH, int sliceH);
     public native void EPTZ(float pan, float tilt, float fov, int zRatio, ByteBuffer in, ByteBuffer out, ByteBuffer mLutBuf, int w, int h);
     public native void Init(int outW, int outH, int inW, int inH, int POC);
     public native void Clear();
}
