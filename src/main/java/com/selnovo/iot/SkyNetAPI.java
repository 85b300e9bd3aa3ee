/*
 * Declares static JNI bindings into the sniot native library, which loads when the class
 * initializes. A failed load only prints the stack trace, so the error surfaces later as
 * UnsatisfiedLinkError on the first native call. Most calls return an int status or handle, and
 * calls made for a session take an nSID integer.
 */
package com.selnovo.iot;

public class SkyNetAPI {
    static {
        try {
            System.loadLibrary("sniot");
        }catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    public static native int init();
    public static native int deInit();
    public static native int notReuseLocalPort();
    public static native int startDiscovery();
    public static native int stopDiscovery();
    public static native int readDiscovery(byte[] buf,int bufSize);
    public static native int connect(String id);
    public static native int listen(String id,String challengeCode,String macCode, int maxSessionNumber, int timeOutSecond);
    public static native int forceRelay();
    public static native int getConnectMode(int nSID);
    public static native int write(int nSID, int nBlkID, byte[] data, int dataSize);
    public static native int read(int nSID, int nBlkID, byte[] buffer, int bufSize);
    public static native int devWrite(int nSID,byte[] data, int dataSize);
    /**
     * Takes nSID as an int array rather than a value, so native code can write into it.
     */
    public static native int devRead(int []   nSID,byte[] buffer, int bufSize);
    public static native int check(int nSID);
    public static native int disconnect(int nSID);
    public static native String getVer();
}
