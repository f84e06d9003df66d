package com.brivoro.cattle.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.BioLibraryActivity;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.*;

/**
 * Animal records: the list from the "my" tab (paged, swipe to delete), adding one with photos,
 * editing one from a device's screen, and the photos of a record.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BioRecordsTest {
    private StubServer backend;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void listPagesThroughRecordsAndSwipeDeletesOne() {
        MainActivity main = login("admin", "admin123");
        Driver.click(main, R.id.rl_my);
        Driver.settle(200);
        Driver.click(main, R.id.rl_bio_param);
        final BioLibraryActivity library = Driver.next(main, BioLibraryActivity.class);
        final ListView list = ((PullToRefreshSwipeMenuListView) library.findViewById(R.id.listView)).getRefreshableView();
        final int all = backend.store().json("bios").size();
        Driver.waitFor("the first page", () -> list.getCount() == 10);

        // dragging the list up to its end loads the next page
        drag(library, list, list.getWidth() / 2f, list.getHeight() - 20, list.getWidth() / 2f, 20);
        Driver.waitFor("the second page", () -> list.getCount() == all);

        // swipe the first row open and tap its delete button, then confirm
        list.setSelection(0);
        Driver.settle(100);
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(0);
        String name = Driver.texts(row.getContentView()).get(0);
        drag(library, row, row.getWidth() - 20, row.getHeight() / 2f, 20, row.getHeight() / 2f);
        assertTrue(row.isOpen());
        View delete = findText(row, "删除");
        tap(library, delete);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_confrim).performClick();
        Driver.waitFor("the row gone", () -> list.getCount() == all - 1);
        assertEquals(all - 1, backend.store().json("bios").size());
        for (int i = 0; i < list.getCount(); i++) {
            assertNotEquals(name, ((com.brivoro.cattle.entity.BioBean) list.getItemAtPosition(i)).nickname);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity login(String name, String password) {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        LoginActivity login = Driver.next(lead, LoginActivity.class);
        Driver.type(login, R.id.et_account, name);
        Driver.type(login, R.id.et_password, password);
        Driver.click(login, R.id.btn_login);
        return Driver.next(login, MainActivity.class);
    }

    /** A finger drag over the window from one point of the view to another, in the view's coordinates. */
    private static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            float x = at[0] + x0 + (x1 - x0) * i / steps;
            float y = at[1] + y0 + (y1 - y0) * i / steps;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * steps + 10, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        Driver.settle(100);
    }

    private static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Driver.settle(100);
    }

    /** The view (a text or the group holding it) whose text is the given one. */
    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
