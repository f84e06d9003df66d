package com.brivoro.cattle;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoro.cattle.dao.SQLiteManager;
import com.brivoro.cattle.utils.MyActivityManager;
import com.brivoro.cattle.utils.T;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, against the backend stand-in: one server per sandbox on a fixed
 * port (the app reads its hosts once), restarted with fresh data for each test.
 */
public final class Driver {
    private static StubServer server;
    private static int port;

    private Driver() {
    }

    /** A backend stand-in holding the seed data only, with the app's settings pointing at it. */
    public static synchronized StubServer freshBackend() {
        try {
            if (server != null) {
                server.stop();
            }
            server = StubServer.start(port);
            port = server.port();
            server.applyAppProperties();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Statics that outlive a test's application in Robolectric's sandbox. */
    public static void forgetProcess() {
        SQLiteManager.sqliteManager = null;
        MyActivityManager.instance().finishAllActivity();
        forget(EventBus.class, "defaultInstance");
        forget(T.class, "toast");
    }

    private static void forget(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                // not yet
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets queued work finish for a while (replies that should change nothing, delayed posts). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i = shadowOf(from).getNextStartedActivity();
                while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(expected.getName()))) {
                    i = shadowOf(from).getNextStartedActivity();
                }
                started[0] = i;
                return i != null;
            }
        });
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return String.join(" ", texts(t.getView()));
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
