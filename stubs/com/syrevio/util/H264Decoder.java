/*
 * Stand-in for the native H.264 decoder of the decoder library (code that can't be had here):
 * hands the work on to jcodec's H.264 decoder and gives the picture out as planar YUV 4:2:0.
 */
package com.syrevio.util;

import com.encoder.util.MP4;

import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

public class H264Decoder {
    private final org.jcodec.codecs.h264.H264Decoder decoder = new org.jcodec.codecs.h264.H264Decoder();
    private byte[][] planes = null;
    private Picture picture = null;
    private boolean frameReady = false;

    public H264Decoder(int type) {
    }

    /**
     * Decodes one access unit, numBytes of Annex B NAL units from the start of the buffer. A frame
     * that can't be decoded leaves no frame ready.
     */
    public void consumeNalUnitsFromDirectBuffer(ByteBuffer nalUnits, int numBytes, long pts) {
        byte[] data = new byte[numBytes];
        for (int i = 0; i < numBytes; i++)
            data[i] = nalUnits.get(i);
        frameReady = false;
        if (MP4.hasNalUnit(data, 7)) {
            try {
                Size size = decoder.getCodecMeta(ByteBuffer.wrap(data)).getSize();
                int planeSize = ((size.getWidth() + 15) & ~15) * ((size.getHeight() + 15) & ~15);
                if (planes == null || planes[0].length != planeSize)
                    planes = new byte[3][planeSize];
            } catch (RuntimeException brokenHeader) {
            }
        }
        if (planes == null)
            return;
        try {
            picture = decoder.decodeFrame(ByteBuffer.wrap(data), planes);
            frameReady = picture != null;
        } catch (RuntimeException brokenFrame) {
        }
    }

    public boolean isFrameReady() {
        return frameReady;
    }

    public int getWidth() {
        return picture == null ? 0 : picture.getCroppedWidth();
    }

    public int getHeight() {
        return picture == null ? 0 : picture.getCroppedHeight();
    }

    public int getOutputByteSize() {
        return getWidth() * getHeight() * 3 / 2;
    }

    /**
     * Writes the frame into out as Y, then U, then V, and uses it up.
     */
    public void decodeFrameToDirectBuffer(ByteBuffer out) {
        int width = getWidth(), height = getHeight();
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int rowStride = picture.getPlaneWidth(plane);
            byte[] data = picture.getPlaneData(plane);
            for (int row = 0; row < height >> shift; row++)
                for (int col = 0; col < width >> shift; col++)
                    out.put((byte) (data[row * rowStride + col] + 128));
        }
        out.flip();
        frameReady = false;
    }
}
