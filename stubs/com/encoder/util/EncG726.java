/*
 * Stand-in for the encoder library's G.711 and G.726 encoders (native code that can't be had
 * here). G.711 A-law and µ-law are the real ITU algorithms. G.726 is stood in for by 4-bit IMA
 * ADPCM: the same 32 kbit/s rate and a working codec, though not bit for bit G.726.
 */
package com.encoder.util;

public class EncG726 {

    private static final int[] g726State = new int[2];

    /**
     * Starts a G.726 stream; the rate and packing arguments are taken as 32 kbit/s.
     */
    public static synchronized int g726_enc_state_create(byte rate, byte packing) {
        g726State[0] = 0;
        g726State[1] = 0;
        return 0;
    }

    public static synchronized int g726_encode(byte[] in, int len, byte[] out, long[] outLen) {
        outLen[0] = EncADPCM.encode(g726State, in, len, out);
        return 0;
    }

    /**
     * Encodes len bytes of 16-bit PCM from in as G.711, law 0 A-law and 1 µ-law, one byte a
     * sample; returns the encoded length.
     */
    public static int g711_encode(byte[] out, byte[] in, int len, int law) {
        int samples = len / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((in[2 * i] & 0xFF) | in[2 * i + 1] << 8);
            out[i] = law == 0 ? linearToALaw(sample) : linearToULaw(sample);
        }
        return samples;
    }

    private static byte linearToALaw(int sample) {
        int sign = sample >= 0 ? 0x80 : 0;
        int magnitude = Math.min(sample >= 0 ? sample : -sample - 1, 32767) >> 3;
        int segment = 0;
        while (segment < 7 && magnitude >= (32 << segment))
            segment++;
        int mantissa = segment == 0 ? magnitude >> 1 : (magnitude >> segment) & 0x0F;
        return (byte) ((sign | segment << 4 | mantissa) ^ 0x55);
    }

    private static byte linearToULaw(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
        int segment = 7;
        while (segment > 0 && (magnitude & (0x4000 >> (7 - segment))) == 0)
            segment--;
        int mantissa = (magnitude >> (segment + 3)) & 0x0F;
        return (byte) ~(sign | segment << 4 | mantissa);
    }
}
