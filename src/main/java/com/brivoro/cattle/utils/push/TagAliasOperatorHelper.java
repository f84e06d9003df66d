/*
 * Turns one TagAliasBean into the matching JPushInterface call, passing the caller's sequence
 * number through unchanged. The single lazily created instance keeps no state of its own. The
 * public static sequence field lives on the class only for callers to read and raise. Null inputs,
 * unsupported actions and a check with no tags send nothing to JPush.
 */
package com.brivoro.cattle.utils.push;

import android.content.Context;

import com.brivoro.cattle.utils.L;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * Hands one push tag or alias operation to JPush. The caller raises sequence before each call so
 * every request carries a new number. Tag actions: 1 add, 2 set, 3 delete, 4 clean, 5 get,
 * 6 check (the first tag of the set). Alias actions: 2 set, 3 delete, 5 get.
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "[TagAliasOperatorHelper.class]";

    /**
     * handleAction takes its sequence as a parameter and neither reads nor changes this field.
     */
    public static int sequence = 1;

    public static final int ACTION_ADD = 1;
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;
    public static final int ACTION_CHECK = 6;

    private static TagAliasOperatorHelper mInstance;

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            // The outer test skips the lock once the instance exists. The inner test stops two
            // threads that both saw null from each building one.
            synchronized (TagAliasOperatorHelper.class) {
                if (mInstance == null) {
                    mInstance = new TagAliasOperatorHelper();
                }
            }
        }
        return mInstance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (context == null || tagAliasBean == null) {
            L.w(TAG, "tagAliasBean was null");
            return;
        }
        // The flag picks which action table applies, so the same number means different calls: 2
        // sets an alias here but replaces tags below.
        if (tagAliasBean.isAliasAction) {
            switch (tagAliasBean.action) {
                case ACTION_GET:
                    JPushInterface.getAlias(context, sequence);
                    break;
                case ACTION_DELETE:
                    JPushInterface.deleteAlias(context, sequence);
                    break;
                case ACTION_SET:
                    JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
                    break;
                // Alias actions 1, 4 and 6 land here, and returning skips the log at the end.
                default:
                    L.w(TAG, "unsupport alias action type");
                    return;
            }
        } else {
            switch (tagAliasBean.action) {
                case ACTION_ADD:
                    JPushInterface.addTags(context, sequence, tagAliasBean.tags);
                    break;
                case ACTION_SET:
                    JPushInterface.setTags(context, sequence, tagAliasBean.tags);
                    break;
                case ACTION_DELETE:
                    JPushInterface.deleteTags(context, sequence, tagAliasBean.tags);
                    break;
                case ACTION_CLEAN:
                    JPushInterface.cleanTags(context, sequence);
                    break;
                case ACTION_GET:
                    JPushInterface.getAllTags(context, sequence);
                    break;
                case ACTION_CHECK:
                    // A check needs one tag, so a null or empty set sends nothing.
                    if (tagAliasBean.tags == null || tagAliasBean.tags.isEmpty()) {
                        return;
                    }
                    // Only the first element the set's iterator yields is checked; for an
                    // unordered set, which element that is is not fixed.
                    JPushInterface.checkTagBindState(context, sequence, tagAliasBean.tags.iterator().next());
                    break;
                default:
                    L.w(TAG, "unsupport tag action type");
                    return;
            }
        }
        // Reached only when a JPush call was made; every early return above skips this log.
        L.i(TAG, "sequence:" + sequence + "," + tagAliasBean);
    }

    public static class TagAliasBean {
        /**
         * One of the ACTION_ constants; which ones are accepted depends on isAliasAction.
         */
        public int action;
        public Set<String> tags;
        public String alias;
        public boolean isAliasAction;

        @Override
        public String toString() {
            return "TagAliasBean{action=" + action + ", tags=" + tags + ", alias='" + alias + "'"
                    + ", isAliasAction=" + isAliasAction + "}";
        }
    }
}
