/*
 * Application subclass that wires up the process at launch. onCreate publishes itself through
 * static fields and reads stored settings. It then initializes storage, networking, database,
 * activity tracking, image loading, speech, crash reporting, analytics and push, and finally
 * applies the stored message-receive switch to push. Later callers use the static mInstance for
 * settings and push work; exitApp finishes all activities and ends the process.
 */
package com.brivoro.cattle.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.brivoro.cattle.R;
import com.brivoro.cattle.dao.SQLiteManager;
import com.brivoro.cattle.utils.FileUtils;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.MyActivityManager;
import com.brivoro.cattle.utils.TTSController;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brarolio.leaander.LeaAnder;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CamelApp extends BaseApp {

    public static Context context;
    public static Application application;
    /**
     * Assigned at the start of onCreate and used by BaseApp's push and alias helpers, so it is
     * null before then.
     */
    public static CamelApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // 环境变量
        application = this;
        context = getApplicationContext();
        mInstance = (CamelApp) getApplicationContext();
        // Logging is forced on regardless of the stored debug flag, which only feeds
        // AppConstant.AppDebugMode; initJPush reads L.isDebug for the push log switch.
        L.isDebug = true;
        AppConstant.AppDebugMode = mInstance.isDebug();

        // Seeds the timezone preferences with the GMT+8 defaults on first launch only.
        ckeckZoom();

        //初始化sd卡的目录
        SDCardUtils.instance();
        //添加默认的图标到缓存目录，通常用于overlay时使用
        FileUtils.addPicIcon(mInstance);

        // 初始化NoHttp
        InitializationConfig config = InitializationConfig.newBuilder(mInstance)
                .networkExecutor(new OkHttpNetworkExecutor())
                .build();
        NoHttp.initialize(config);

        //初始化数据库操作类
        SQLiteManager.init(context);
        // 初始化Activity管理器
        MyActivityManager.instance();
        // 　初始化注解框架
        LeaAnder.init(mInstance);
        // 初始化UIL
        initImageLoader();
        //初始化地图语音播报事件
        TTSController.getInstance(mInstance).init();
        //Bugly错误上报
        CrashReport.initCrashReport(mInstance, "YOUR_BUGLY_APP_ID", true);


        /**
         * 友盟统计
         */
        MobclickAgent.setDebugMode(true);
        //设置禁止自动统计Activity
        MobclickAgent.openActivityDurationTrack(false);
        //设置场景类型
        MobclickAgent.setScenarioType(mInstance, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // JPush初始化。
        initJPush();

        // Runs after initJPush so the push library is set up; on first launch getMsg_Receive saves
        // and returns true, so a stopped push is resumed.
        updateAlertMsg(getMsg_Receive());
    }

    private void initJPush() {
        JPushInterface.setDebugMode(L.isDebug);   // 设置日志开关,发布时请关闭日志

        JPushInterface.init(mInstance);     // 初始化 JPush

    }


    /**
     * 更新推送信息推送状态
     *
     * @param open
     */
    public void updateAlertMsg(boolean open) {
        // Resume is called only when push is currently stopped, so enabling an already running
        // push does nothing; disabling calls stopPush unconditionally.
        if (open) {
            if (JPushInterface.isPushStopped(mInstance)) {
                JPushInterface.resumePush(mInstance);                  //JPush消息推送恢复
            }
        } else {
            JPushInterface.stopPush(mInstance);                       //JPush消息推送停止
        }

    }

    /**
     * 谷歌
     */
    private Tracker mTracker;    // Tracker）是一个可以追踪各种数据埋点数据包

    private void initTracker() {
        // Obtain the shared Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(R.xml.global_tracker);
    }

    /**
     * Creates the tracker lazily on first use; synchronized so that concurrent first calls build
     * only one tracker.
     */
    synchronized private Tracker getDefaultTracker() {
        if (mTracker == null) {
            initTracker();
        }
        return mTracker;
    }

    /**
     * 追踪界面Visible
     *
     * @param viewName 界面名称
     */
    public void sendTrackerView(String viewName) {
        Tracker t = getDefaultTracker();
        if (t != null) {

            // Each hit sets the client id to the stored user id, or the fixed fallback text when
            // none is saved, before the screen name is set and sent.
            String userid = (String) getSP("X02000A", "_2000_10001", "未登录");
            t.setClientId(userid);
            t.setScreenName(viewName);                         // Set screen name.
            t.send(new HitBuilders.AppViewBuilder().build());   // 发送内容， an AppViewBuilder is used here.
        }
    }

    /**
     * 追踪事件
     *
     * @param eventStr
     */
    public void sendTrackerEvent(String[] eventStr) {

        // eventStr needs at least two entries, category then action; a shorter array throws before
        // any tracking, and extra entries are ignored.
        String category = eventStr[0];
        String action = eventStr[1];

        Tracker t = getDefaultTracker();
        if (t != null) {
            String userid = (String) getSP("X02000A", "_2000_10001", "未登录");
            t.setClientId(userid);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);

            Map<String, String> map = eventBuilder.build();  // 创建了事件
            t.send(map);
        }
    }

    /**
     * 初始化UIL参数
     */
    private void initImageLoader() {
        // Defaults for every display call: no memory caching, images decoded to the exact target
        // size, and disk caching on.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();
        // The disk cache is 100*1024*1024 = 104,857,600 bytes and memory is 2*1024*1024 =
        // 2,097,152 bytes. Threads run at NORM_PRIORITY-2 = 3, and LIFO loads the newest requests
        // first.
        // An explicit disk cache makes the builder ignore diskCacheSize, so the size limit is given
        // to the cache itself.
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, SDCardUtils.OriginalImage);
        DiskCache diskCache;
        try {
            // The LruDiskCache constructor can throw IOException; the UnlimitedDiskCache fallback
            // on the same directory keeps no size limit.
            diskCache = new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 100 * 1024 * 1024);
        } catch (IOException e) {
            diskCache = new UnlimitedDiskCache(cacheDir);
        }
        // denyCacheImageMultipleSizesInMemory keeps only one decoded size of each image in memory;
        // three loader threads share the queue.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(defaultOptions)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCache(diskCache)
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).threadPoolSize(3).build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * 设置UIL图片参数
     *
     * @return
     */
    public static DisplayImageOptions imageLoaderOptionsCacheinMD() {
        // Shows the same drawable while loading, for an empty URI and on failure. RGB_565 takes 2
        // bytes per pixel against 4 for ARGB_8888, so a 1000 x 1000 image needs 2,000,000 bytes
        // instead of 4,000,000.
        try {
            return new DisplayImageOptions.Builder()
                    .showImageOnLoading(
                            R.drawable.icon_animal_state_normal)
                    .showImageForEmptyUri(
                            R.drawable.icon_animal_state_normal)
                    .showImageOnFail(
                            R.drawable.icon_animal_state_normal)
                    .cacheInMemory(true) // if MD RGB_565  else CPU  ARGB_8888
                    .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer()).build();
        } catch (Exception e) {
        }
        // Reached only if building the options threw, so callers may receive null.
        return null;
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        // Every tracked activity is finished before System.exit ends the process, discarding all
        // static state such as mInstance.
        MyActivityManager.instance().finishAllActivity();

        System.exit(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, before onCreate, so onCreate's initializers
        // can load classes from secondary dex files.
        MultiDex.install(this);
    }


}
