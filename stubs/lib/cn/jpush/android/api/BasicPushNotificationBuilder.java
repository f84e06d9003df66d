// Stand-in for JPush's BasicPushNotificationBuilder (push service SDK, not served): holds the
// notification flags and defaults the app sets; JPushInterface keeps the builder it is given.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
