package com.brivoro.cattle.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * Stack of the open screens. Screens add themselves when created; finishActivity only takes a
 * screen off the stack (it is called from onDestroy and onBackPressed, which finish it
 * themselves); finishAllActivity finishes every screen still on the stack.
 */
public class MyActivityManager {
    private static MyActivityManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    private MyActivityManager() {
    }

    public static synchronized MyActivityManager instance() {
        if (instance == null) {
            instance = new MyActivityManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    public synchronized void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * True while a screen of this class is on the stack and not finishing.
     */
    public synchronized boolean existsActivity(Class<?> cls) {
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity.getClass().equals(cls) && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
