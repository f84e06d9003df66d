// Stand-in for JPush's JPushInterface (push service SDK, not served; it needs the vendor's
// servers and native code). Keeps the push state in memory: debug switch, init, stopped/resumed,
// the default notification builder, and the tags and alias the app sets. Tag and alias operations
// change that state at once; the app registers no result receiver, so their results are
// written to the log under the tag "JPush"; the lifecycle calls are logged in debug mode only.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";

    private static boolean debugMode = false;
    private static boolean inited = false;
    private static boolean stopped = false;
    private static BasicPushNotificationBuilder defaultBuilder;
    private static final Set<String> tags = new LinkedHashSet<String>();
    private static String alias = "";

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void init(Context context) {
        inited = true;
        log("init");
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
        log("stopPush");
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
        log("resumePush");
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    public static synchronized void setTags(Context context, int sequence, Set<String> newTags) {
        tags.clear();
        if (newTags != null) {
            tags.addAll(newTags);
        }
        result("setTags", sequence);
    }

    public static synchronized void addTags(Context context, int sequence, Set<String> newTags) {
        if (newTags != null) {
            tags.addAll(newTags);
        }
        result("addTags", sequence);
    }

    public static synchronized void deleteTags(Context context, int sequence, Set<String> oldTags) {
        if (oldTags != null) {
            tags.removeAll(oldTags);
        }
        result("deleteTags", sequence);
    }

    public static synchronized void cleanTags(Context context, int sequence) {
        tags.clear();
        result("cleanTags", sequence);
    }

    public static synchronized void getAllTags(Context context, int sequence) {
        result("getAllTags", sequence);
    }

    public static synchronized void checkTagBindState(Context context, int sequence, String tag) {
        log("checkTagBindState sequence=" + sequence + " tag=" + tag + " bind=" + tags.contains(tag));
    }

    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias == null ? "" : newAlias;
        result("setAlias", sequence);
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        alias = "";
        result("deleteAlias", sequence);
    }

    public static synchronized void getAlias(Context context, int sequence) {
        result("getAlias", sequence);
    }

    private static void result(String operation, int sequence) {
        Log.i(TAG, operation + " sequence=" + sequence + " tags=" + Collections.unmodifiableSet(tags) + " alias=" + alias);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
