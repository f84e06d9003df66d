/*
 * Provides small file helpers. They read a text file into one string or a file into a byte array,
 * test a file against a one-mebibyte size limit, copy a bundled asset image under a fixed name
 * into two SDCardUtils directories, and delete a file from the download directory. Failures are
 * mostly swallowed, so callers get empty, null or unchanged results rather than exceptions.
 */
package com.brivoro.cattle.utils;

import android.content.Context;

import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Lines are joined with their line terminators dropped. A missing file or a read error returns
     * whatever text was gathered so far, which is an empty string if nothing was read.
     */
    public static String getFileFromSD(String fileName) {
        String x = "";
        String out = "";
        try (FileInputStream fis = new FileInputStream(fileName);
             BufferedReader in = new BufferedReader(new InputStreamReader(fis))) {

            while (true) {
                x = in.readLine();
                if (x == null) {
                    break;
                } else {
                    out = out + x;
                }
            }

        } catch (Exception e) {
        }
        return out;
    }

    public static byte[] readBytes(String fileName) {
        byte[] buffer = null;
        try (FileInputStream fis = new FileInputStream(fileName)) {
            // The buffer is sized from available() and filled with a single read call. Any
            // exception prints its message and makes the method return null.
            int len = fis.available();
            buffer = new byte[len];
            fis.read(buffer);
        } catch (Exception err) {
            System.out.println(err.getMessage());
            buffer = null;
        }
        return buffer;
    }

    /**
     * 1 × 1024 × 1024 = 1,048,576 bytes.
     */
    private static final int COMPRESS_M = 1 * 1024 * 1024;


    public static boolean isNeedCompress(String path){
        // Precondition: the file must be readable, since readBytes returns null otherwise and the
        // length access then throws NullPointerException. The limit is inclusive, so a file of
        // exactly 1,048,576 bytes needs compressing.
        byte[] picDatas = readBytes(path);
        return picDatas.length >= COMPRESS_M;
    }

    /**
     * Copies the same asset to two destinations, each only when that destination file does not
     * exist yet. Existing copies are never overwritten, and an IOException ends the method
     * quietly.
     */
    public static void addPicIcon(Context context){
        InputStream assetStream = null;
        InputStream isFile = null;
        try {
                String fileName = "icon_add_photo1.png";
                // The asset is opened before the existence check, so it is opened even when no
                // copy is made; the finally block closes it either way.
                assetStream = context.getAssets().open(fileName);
                String wPath = SDCardUtils.DOWNLOADPHOTO + File.separator + "QUREX1BJQ19JQ09O12";
                File file = new File(wPath);
                if(!file.exists()){
                    FileOutputStream fos = new FileOutputStream(wPath);
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = assetStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                    fos.close();
                    assetStream.close();
                }

                String hPath = SDCardUtils.PHOTOPATHFOM + File.separator + "QUREX1BJQ19JQ09O12";
                File file2 = new File(hPath);
                String newfile = "icon_add_photo1.png";
                // A second stream is opened because the first one has been read to its end and
                // closed by the first copy.
                isFile = context.getAssets().open(newfile);
                if(!file2.exists()){
                    FileOutputStream fos2 = new FileOutputStream(hPath);
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = isFile.read(buffer)) > 0) {
                        fos2.write(buffer, 0, count);
                    }
                    fos2.flush();
                    fos2.close();
                    isFile.close();
                }

            return;
        } catch (IOException e) {
            return;
        } finally {
            // closeQuietly tolerates null and streams that are already closed, so this cleanup
            // holds on every path.
            closeQuietly(assetStream);
            closeQuietly(isFile);
        }
    }

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void deleteAPP(String filename){
        // Only files inside the DOWNLOADPHOTO directory are targeted. A missing file is a no-op,
        // and the result of delete is ignored.
        String path = SDCardUtils.DOWNLOADPHOTO + File.separator + filename;
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }
}
