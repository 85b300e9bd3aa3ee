/*
 * Stand-in for the native JPEG decoder of the decoder library (code that can't be had here):
 * decodes with Android's BitmapFactory and gives the picture out as planar YUV 4:2:0.
 */
package com.syrevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class JpgDecoder {
    private Bitmap bitmap = null;

    public JpgDecoder(int type) {
    }

    public void consumeNalUnitsFromDirectBuffer(ByteBuffer jpeg, int numBytes, int pts) {
        byte[] data = new byte[numBytes];
        for (int i = 0; i < numBytes; i++)
            data[i] = jpeg.get(i);
        bitmap = BitmapFactory.decodeByteArray(data, 0, numBytes);
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth() & ~1;
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight() & ~1;
    }

    public int getOutputByteSize() {
        return getWidth() * getHeight() * 3 / 2;
    }

    /**
     * Writes the picture into out as Y, then U, then V (BT.601, full range).
     */
    public void decodeFrameToDirectBuffer(ByteBuffer out) {
        int width = getWidth(), height = getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] u = new byte[width * height / 4], v = new byte[width * height / 4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[row * width + col];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                out.put((byte) (0.299f * r + 0.587f * g + 0.114f * b));
                if (row % 2 == 0 && col % 2 == 0) {
                    u[row / 2 * width / 2 + col / 2] = (byte) (128 - 0.169f * r - 0.331f * g + 0.5f * b);
                    v[row / 2 * width / 2 + col / 2] = (byte) (128 + 0.5f * r - 0.419f * g - 0.081f * b);
                }
            }
        }
        out.put(u).put(v).flip();
    }
}
