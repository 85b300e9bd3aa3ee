package com.ixrelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files down-sampled to about the width they are shown at.
 */
public class BitmapDecoder {

    /**
     * Returns null when the file is missing or no image; a targetWidth of 0 or less decodes at
     * full size.
     */
    public static Bitmap decodeBitmap(String path, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (targetWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= targetWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
