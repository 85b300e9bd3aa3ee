/*
 * Stand-in for TUTK's received frame (SDK code that can't be had here): reads the frame info the
 * AV API gives with it, as laid out by AVIOCTRLDEFs.SFrameInfo.
 */
package com.tutk.IOTC;

public class AVFrame {
    private static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private final byte[] frameInfo;
    private final int size;

    public AVFrame(long frameNo, byte state, byte[] frameInfo, byte[] data, int size) {
        this.frameInfo = frameInfo;
        this.size = size;
    }

    public short getCodecId() {
        return (short) ((frameInfo[0] & 0xFF) | (frameInfo[1] & 0xFF) << 8);
    }

    /**
     * For audio: bits 2 and up the sample rate's index, bit 1 16-bit, bit 0 stereo.
     */
    public byte getFlags() {
        return frameInfo[2];
    }

    public int getFrmSize() {
        return size;
    }

    public static int getSamplerate(byte flags) {
        int index = (flags & 0xFF) >> 2;
        return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 8000;
    }
}
