/*
 * Stand-in for the decoder library's IMA ADPCM decoder (native code that can't be had here):
 * plain Java IMA ADPCM, the inverse of com.encoder.util.EncADPCM.
 */
package com.syrevio.util;

import com.encoder.util.EncADPCM;

public class DecADPCM {

    private static final int[] state = new int[2];

    public static synchronized void ResetDecoder() {
        state[0] = 0;
        state[1] = 0;
    }

    /**
     * Decodes len bytes of codes into 4 * len bytes of 16-bit PCM in out.
     */
    public static synchronized int Decode(byte[] in, int len, byte[] out) {
        return decode(state, in, len, out);
    }

    static int decode(int[] state, byte[] in, int len, byte[] out) {
        for (int i = 0; i < 2 * len; i++) {
            int code = i % 2 == 0 ? in[i / 2] & 0x0F : (in[i / 2] >> 4) & 0x0F;
            int sample = EncADPCM.decodeStep(state, code);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return 4 * len;
    }
}
