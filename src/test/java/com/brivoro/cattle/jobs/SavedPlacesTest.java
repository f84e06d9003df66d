/*
 * Exercises saved places through FenceMapActivity's dialog, with the phone position fed through
 * Driver and the backend's user record used to confirm each change. The dialog's RecyclerView is
 * read by binding fresh view holders through its adapter (rows and rowView), so every item is read
 * whether or not it is laid out; taps that must reach a displayed row use getChildAt instead.
 * Saved places live in the user's "location" array in the store, which savedPlace() searches, and
 * addPlaceThroughTheApi writes places over HTTP to reach the ten-place limit without the UI.
 */
package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AddressAddActivity;
import com.brivoro.cattle.ui.activity.AddressHomeActivity;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved places from the fence map's saved-places dialog: add one through AddressAddActivity (search,
 * name), see it in the dialog's list, and edit the list (the home row opens the home address, a
 * saved place is deleted).
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {
    private StubServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Driver.freshBackend();
        // Resets the phone position that Driver feeds, before each test.
        Driver.freshPhonePosition();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void aSearchedPlaceIsSavedUnderANameAndListedThenDeleted() {
        // AddressAddActivity lists nearby places around this fed position.
        Driver.feedPhonePosition(40.8000, 111.9000);
        FenceMapActivity map = openFenceMap();
        Driver.click(map, R.id.ll_love);
        final Dialog places = ShadowDialog.getLatestDialog();
        // Two rows: the home row the list adds, then the user's one saved place.
        Driver.waitFor("the saved places", () -> rows(places).size() == 2);
        assertEquals("家", rows(places).get(0)[0]);
        assertEquals("驼场水井", rows(places).get(1)[0]);

        // edit mode, add: search a place and choose it
        places.findViewById(R.id.ll_address_menu).performClick();
        // The menu row above toggles edit mode, and the add entry is used while edit mode is on.
        places.findViewById(R.id.tv_address_add).performClick();
        final AddressAddActivity add = Driver.next(map, AddressAddActivity.class);
        Driver.waitFor("places around the phone", () -> !Driver.firstRowTitle(add).isEmpty());
        Driver.click(add, R.id.rl_search_pop);
        // The search opens a popup window whose content view holds the query field and the result
        // list.
        Driver.waitFor("the search popup", () -> Driver.popup() != null && Driver.popup().isShowing());
        View search = Driver.popup().getContentView();
        ((TextView) search.findViewById(R.id.popup_window_et_search)).setText("白音敖包");
        final ListView found = (ListView) search.findViewById(R.id.popup_window_lv);
        Driver.waitFor("the search result", () -> found.getAdapter().getCount() > 0);
        // The first result's view is built through the adapter and clicked, so the result does not
        // need to be laid out.
        found.getAdapter().getView(0, null, found).findViewById(R.id.ll_parent).performClick();
        Driver.waitFor("the chosen place first", () -> "白音敖包".equals(Driver.firstRowTitle(add)));

        // save it under a name; a blank name is refused
        Driver.click(add, R.id.tv_right);
        Dialog name = ShadowDialog.getLatestDialog();
        // Confirming with an empty name only shows a toast; the same dialog then takes the real
        // name.
        name.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入备注名", Driver.toast());
        ((TextView) name.findViewById(R.id.et_name)).setText("敖包");
        name.findViewById(R.id.btn_confirm).performClick();
        // The screen finishing marks the save as done, and the backend record is read only
        // afterwards.
        Driver.waitFor("the saved place", () -> add.isFinishing());
        JsonObject saved = savedPlace("敖包");
        assertEquals("内蒙古自治区呼和浩特市赛罕区金河镇北梁村北", saved.get("address").getAsString());
        // Compared within 0.01 degrees, because the coordinates come from the chosen search
        // result.
        assertEquals(40.8188, saved.get("latitude").getAsDouble(), 0.01);

        // the open dialog lists it, and shows every row
        Driver.waitFor("the new place in the list", () -> rows(places).size() == 3);
        // Waiting for three laid-out children matters because the deletes below use getChildAt,
        // which sees only laid-out rows.
        Driver.waitFor("the rows shown", () -> ((RecyclerView) places.findViewById(R.id.recycle_view)).getChildCount() == 3);
        assertEquals("敖包", rows(places).get(2)[0]);
        assertEquals("内蒙古自治区呼和浩特市赛罕区金河镇北梁村北", rows(places).get(2)[1]);

        // in edit mode the home row opens the home address, a saved place's button deletes it
        places.findViewById(R.id.ll_address_menu).performClick();
        // The home row's button, reached through a freshly bound holder, opens
        // AddressHomeActivity.
        rowView(places, 0).findViewById(R.id.img_opera).performClick();
        Driver.next(map, AddressHomeActivity.class);
        RecyclerView list = (RecyclerView) places.findViewById(R.id.recycle_view);
        // Child 1 is the first saved place after the home row.
        list.getChildAt(1).findViewById(R.id.img_opera).performClick();
        Driver.waitFor("the deleted place gone", () -> rows(places).size() == 2);
        // Deleting removes the place from the user's location array in the backend.
        assertNull(savedPlace("驼场水井"));
        // the row that moved up deletes its own place
        Driver.waitFor("the rows shown", () -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.img_opera).performClick();
        Driver.waitFor("the deleted place gone", () -> rows(places).size() == 1);
        assertNull(savedPlace("敖包"));
    }

    @Test
    public void tenSavedPlacesAreTheLimit() throws Exception {
        FenceMapActivity map = openFenceMap();
        // the seed user has one saved place; nine more make ten (the list adds the home row)
        for (int i = 0; i < 9; i++) {
            addPlaceThroughTheApi("点" + i);
        }
        Driver.click(map, R.id.ll_love);
        final Dialog places = ShadowDialog.getLatestDialog();
        // Eleven rows: ten saved places and the home row.
        Driver.waitFor("the saved places", () -> rows(places).size() == 11);
        places.findViewById(R.id.ll_address_menu).performClick();
        places.findViewById(R.id.tv_address_add).performClick();
        assertEquals("最多添加10个兴趣点", Driver.toast());
        // Drains every started intent and checks that none opens AddressAddActivity; an intent
        // without a component counts as some other screen.
        for (Intent i = shadowOf(map).getNextStartedActivity(); i != null; i = shadowOf(map).getNextStartedActivity()) {
            assertNotEquals(AddressAddActivity.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Saves a place as the app does (PUT of HttpServer.AddPoi with the login's token). */
    private static void addPlaceThroughTheApi(String name) throws Exception {
        // The body is built by concatenation, so a name must not contain quotes; the HTTP 201
        // status means the place was created.
        assertEquals(201, Driver.request("PUT", HttpServer.AddPoi(), CamelApp.mInstance.token(),
                "{\"name\":\"" + name + "\",\"latitude\":40.8,\"longitude\":111.9,\"address\":\"金河镇\"}").getResponseCode());
    }

    private static FenceMapActivity openFenceMap() {
        MainActivity main = Driver.login("user", "user123");
        Driver.settle(200);
        Driver.click(main, R.id.ll_fence);
        return Driver.next(main, FenceMapActivity.class);
    }

    private JsonObject savedPlace(String name) {
        JsonObject user = backend.store().user("user");
        // A linear scan of the user's location array; it returns null when no place has that name.
        for (JsonElement e : user.getAsJsonArray("location")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The dialog's rows as shown: name and address of each. */
    private static List<String[]> rows(Dialog places) {
        RecyclerView list = (RecyclerView) places.findViewById(R.id.recycle_view);
        List<String[]> out = new ArrayList<>();
        // Iterates the adapter's item count rather than the list's children, so rows that are not
        // laid out are still read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowView(places, i);
            out.add(new String[]{((TextView) row.findViewById(R.id.tv_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.tv_address)).getText().toString()});
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static View rowView(Dialog places, int position) {
        RecyclerView list = (RecyclerView) places.findViewById(R.id.recycle_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates and binds a detached holder for the position's view type, so the returned view
        // holds the adapter's data for that item but is not the view on screen; the cast of
        // getAdapter() above is unchecked.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
