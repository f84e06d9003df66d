package com.brivoro.cattle.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares picked photos for upload.
 */
public class BitMapUtils {
    /**
     * Longest side, in pixels, of a photo prepared for upload.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Decodes the photo at path, halving its size until neither side exceeds 1280 px, and writes
     * it under SDCardUtils.PHOTOPATHFOM with the same file name (PNG stays PNG, anything else is
     * written as JPEG); the uploads read it from there.
     */
    public static void revitionImageSize(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("无法读取图片: " + path);
        }
        int sample = 1;
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + path);
        }

        File dir = new File(SDCardUtils.PHOTOPATHFOM);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = StringUtils.getPicName(path);
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("图片保存失败: " + name);
            }
            out.flush();
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
