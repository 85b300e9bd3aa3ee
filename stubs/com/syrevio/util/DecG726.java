/*
 * Stand-in for the decoder library's G.711 and G.726 decoders (native code that can't be had
 * here). G.711 A-law and µ-law are the real ITU algorithms; G.726 is the 4-bit IMA ADPCM of
 * com.encoder.util.EncG726.
 */
package com.syrevio.util;

public class DecG726 {

    private static final int[] g726State = new int[2];

    public static synchronized int g726_dec_state_create(byte rate, byte packing) {
        g726State[0] = 0;
        g726State[1] = 0;
        return 0;
    }

    public static synchronized void g726_dec_state_destroy() {
        g726_dec_state_create((byte) 0, (byte) 0);
    }

    public static synchronized int g726_decode(byte[] in, int len, byte[] out, long[] outLen) {
        outLen[0] = DecADPCM.decode(g726State, in, len, out);
        return 0;
    }

    /**
     * Decodes len G.711 bytes, law 0 A-law and 1 µ-law, into 16-bit PCM; returns its length.
     */
    public static int g711_decode(byte[] out, byte[] in, int len, int law) {
        for (int i = 0; i < len; i++) {
            int sample = law == 0 ? aLawToLinear(in[i]) : uLawToLinear(in[i]);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return 2 * len;
    }

    static int aLawToLinear(byte code) {
        int value = (code ^ 0x55) & 0xFF;
        int segment = (value >> 4) & 7;
        int magnitude = ((value & 0x0F) << 4) + 8;
        if (segment > 0)
            magnitude = (magnitude + 0x100) << (segment - 1);
        return (value & 0x80) != 0 ? magnitude : -magnitude;
    }

    static int uLawToLinear(byte code) {
        int value = ~code & 0xFF;
        int magnitude = ((((value & 0x0F) << 3) + 0x84) << ((value >> 4) & 7)) - 0x84;
        return (value & 0x80) != 0 ? -magnitude : magnitude;
    }
}
