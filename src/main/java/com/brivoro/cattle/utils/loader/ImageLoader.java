package com.brivoro.cattle.utils.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

/**
 * Decodes local photos at a reduced size for full-screen viewing.
 */
public class ImageLoader {

    /**
     * The image file at path, sampled down by powers of two while both sides stay at least
     * reqSize px. Throws when the file is missing or not an image.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("no image at " + path);
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException("no image at " + path);
        }
        return bitmap;
    }

    static int calculateInSampleSize(int width, int height, int reqSize) {
        int inSampleSize = 1;
        if (reqSize <= 0) {
            return inSampleSize;
        }
        while (width / (inSampleSize * 2) >= reqSize && height / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
