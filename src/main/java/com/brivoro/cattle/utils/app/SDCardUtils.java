/*
 * Defines a fixed folder layout under the external storage root, namely root/Druid/Cattle with
 * subfolders a, b, d, log and a map data path. instance() lazily creates one shared object whose
 * constructor makes these folders. printf appends timestamped lines to log/log.txt, but only once
 * the log folder exists, so instance() must have run first for lines to be written.
 */
package com.brivoro.cattle.utils.app;

import android.os.Environment;

import com.brivoro.cattle.utils.DateTimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Description :android_sdcard工具类.
 */
public class SDCardUtils {


    public static SDCardUtils sdCardUtils;
    /**
     * 包名
     */
    public static final String packagename = "Druid";
    /**
     * SDCARD路径
     */
    public static final String rootFilder = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * 根目录
     */
    public static final String PDPATH = rootFilder + File.separator + packagename + File.separator + "Cattle";
    /**
     * 下载图片文件夹
     */
    public static final String DOWNLOADPHOTO = PDPATH + File.separator + "a";
    /**
     * 用户所有图片文件夹
     */
    public static final String PHOTOPATHFOM = PDPATH + File.separator + "b";
    /**
     * 拍照图片文件夹
     */
    public static final String PHOTOPATHORGIN = PDPATH + File.separator + "d";
    /**
     * 原图文件夹
     */
    public static final String OriginalImage = PHOTOPATHORGIN + File.separator
            + "original";
    /**
     * 错误文件夹
     */
    public static final String ERRORLOG = PDPATH + File.separator + "log";
    /**
     * 错误文件
     */
    public static final String log = ERRORLOG + "/log.txt";
    /**
     * 加号的图标
     */
    public static final String ADD_PIC_ICON = "QUREX1BJQ19JQ09O12";

    /**
     * 地图数据文件夹
     */
    public static final String PathOfflineMap = PDPATH + File.separator + "Map" + File.separator + "offlineMap" + File.separator + "data_v6" + File.separator + "map";

    /**
     * mkdirs also creates missing parents, so the first call makes Druid/Cattle as well; folders
     * that already exist are left untouched.
     */
    private void createFolder() {
        File file = new File(ERRORLOG);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(PHOTOPATHFOM);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(DOWNLOADPHOTO);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(PHOTOPATHORGIN);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(PathOfflineMap);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private SDCardUtils() {
        createFolder();
    }

    /**
     * The first call builds the object and so creates the folders; later calls return the same
     * object without touching storage.
     */
    public static SDCardUtils instance() {
        if (sdCardUtils == null)
            sdCardUtils = new SDCardUtils();
        return sdCardUtils;
    }

    /* 创建文件 */
    private static void createText() throws IOException {
        File file = new File(log);
        if (!file.exists())
            try {
                // Failure here is swallowed; a missing log folder then shows up as an IOException
                // from the FileWriter in printf, which is caught and printed.
                file.createNewFile();
            } catch (Exception e) {
            }
    }

    /* 文件写入 */
    public static void printf(String msg) {
        try {
            createText();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileWriter writer = null;
        BufferedWriter fw = null;
        try {
            // true opens in append mode, so earlier entries are kept.
            writer = new FileWriter(log, true);
            fw = new BufferedWriter(writer);
            // For msg "boot" the text is "[" + current date + "]boot"; the "\n" plus newLine()
            // then leave a blank line after each entry.
            String mm = "[" + DateTimeUtils.getCurrentDate() + "]" + msg;
            fw.write(mm + "\n");
            fw.newLine();
            fw.flush();
            fw.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (fw != null) fw.close();
                if (writer != null) writer.close();
            } catch (IOException e2) {

            }
        }
    }
}
