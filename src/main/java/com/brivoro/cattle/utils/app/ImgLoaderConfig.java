/*
 * Builds two Universal Image Loader settings objects: a global ImageLoaderConfiguration whose disk
 * cache sits in the SDCardUtils.DOWNLOADPHOTO folder, and display options for header images that
 * show the icon_druid_bg drawable while loading, for an empty URI and on failure. The two static
 * methods are independent and build a fresh object on each call. Each wraps its builder chain in a
 * try block that logs any exception and returns null, so callers must check for null before using
 * the result.
 */
package com.brivoro.cattle.utils.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brivoro.cattle.R;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Description : Loader配置
 *
 */
public class ImgLoaderConfig {

    /**
     * Log tag shared by both catch blocks.
     */
    private static final String TAG = "[ImgLoaderConfig.class]";
    /**
     * 获取默认ImageLoaderConfiguration
     */
    public static ImageLoaderConfiguration imageLoaderConfigDefault(Context context) {
        // Stays null if anything in the try block throws, and that null is returned.
        ImageLoaderConfiguration config = null;
        try {
            // Resolved before the builder so the same File can be handed to the LruDiskCache
            // below.
            File cacheDir = StorageUtils.getOwnCacheDirectory(context, SDCardUtils.DOWNLOADPHOTO);
            // Sizes in this chain are bytes: 2 * 1024 * 1024 is 2,097,152 (2 MB) for memory, and
            // 500 * 1024 * 1024 is 524,288,000 (500 MB) for disk, which still fits in an int. The
            // downloader allows 10,000 ms to connect and 30,000 ms to read, and the disk cache
            // keeps at most 1000 files.
            config = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(200, 300)
                    // [-]缓存在sdcard上的图片配置
                    .diskCacheExtraOptions(480, 800, null)
                    // [-]设置线程池中线程的数量
                    .threadPoolSize(3)
                    // [-]设置线程的优先级
                    .threadPriority(3)
                    // [-]LIFO(后进先出) / FIFO
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    // [-]禁止缓存多张图片
                    .denyCacheImageMultipleSizesInMemory()
                    // [-]内存缓存的单位是byte
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    // [-]设置最大使用内存大小
                    .memoryCacheSize(2 * 1024 * 1024)
                    // [-]设置最大使用内存大小为可用内存的百分比（不能和 memoryCacheSize同时使用）
                    .memoryCacheSizePercentage(13)
                    // [-]硬盘缓存
                    .diskCache(new LruDiskCache(cacheDir, null, new HashCodeFileNameGenerator(), 500 * 1024 * 1024, 1000))
                    // [-]设置硬盘缓存的最大值
                    .diskCacheSize(500 * 1024 * 1024)
                    // [-]设置硬盘缓存中存放文件的最大数量
                    .diskCacheFileCount(1000)
                    // [-]设置图片下载和解析的实现（连接超时、读取超时）
                    .imageDownloader(new BaseImageDownloader(context, 10000, 30000))
                    // [-]图片解码成Bitmap的规则
                    .imageDecoder(new BaseImageDecoder(true))
                    // [-]设置加载显示图片相关的选项
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .writeDebugLogs()
                    .build();

        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace.
            Log.e(TAG, "[imageLoaderConfigDefault][错误]:" + e);
        }

        return config;
    }

    /**
     * Header options keep nothing in memory and cache on disk, and honour EXIF orientation. They
     * decode to RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888, and fade the
     * image in over 300 ms.
     */
    public static DisplayImageOptions imageLoaderOptionsDefault_Header() {
        DisplayImageOptions options = null;
        try {
            options = new DisplayImageOptions.Builder()
                    // resource or drawable
                    .showImageOnLoading(R.drawable.icon_druid_bg)
                    // resource or drawable
                    .showImageForEmptyUri(R.drawable.icon_druid_bg)
                    // resource or drawable
                    .showImageOnFail(R.drawable.icon_druid_bg)
                    // 是否缓存到内存中
                    .cacheInMemory(false)
                    // 是否客持久化
                    .cacheOnDisk(true)
                    // 设置是否使用exif
                    .considerExifParams(true)
                    // 设置解码模式
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    // 设置下载的图片是否渐现
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "[imageLoaderOptionsDefault][错误]:" + e);
        }
        return options;
    }
}
