package com.brivoro.cattle.map.utils;

import android.content.Context;
import android.os.Environment;

import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;

/**
 * Folder of the offline map data (given to MapsInitializer.sdcardDir).
 */
public class OffLineMapUtils {

    /**
     * Druid/Cattle/Map/offlineMap/ on the SD card, under which the map keeps data_v6/map (made by
     * SDCardUtils); the app's own files folder when no SD card is mounted.
     */
    public static String getSdCacheDir(Context context) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(SDCardUtils.PDPATH + File.separator + "Map" + File.separator + "offlineMap");
        } else {
            dir = new File(context.getFilesDir(), "offlineMap");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
