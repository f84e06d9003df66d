/*
 * Robolectric tests for MainActivity's home tab. Most expected numbers are computed from the
 * backend's store, while the animal count, weather texts and message id are fixed. The first test
 * waits for the counts, the unread badge and the weather. It then changes data through direct API
 * requests with the logged-in token and checks that a pull on the scroll view shows the change.
 * The second test taps each tile and matches the started activity by index across two parallel
 * arrays. The third checks that an admin sees the number of non-admin users in the group slot.
 * count and firstId scan one store collection for objects whose key equals a value.
 */
package com.brivoro.cattle.jobs;

import android.content.Intent;
import android.view.View;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.ui.activity.BLELeadActivity;
import com.brivoro.cattle.ui.activity.ContactHelpActivity;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;
import com.brivoro.cattle.ui.activity.OdbaRangeActivity;
import com.brivoro.cattle.ui.activity.SearchViewActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab (Camel2VFragment in MainActivity's tab 0): counts, unread badge and weather from the
 * backend stand-in, a pull to refresh after a change, and the tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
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
    public void homeShowsTheUsersCountsBadgeAndWeatherAndFollowsAPullToRefresh() throws Exception {
        final MainActivity main = Driver.login("user", "user123");
        // The stored id of "user": devices are counted by owner_id and groups by user_id with it.
        String userId = backend.store().user("user").get("id").getAsString();
        final String devices = count("devices", "owner_id", userId);
        final String groups = count("rooms", "user_id", userId);
        // every fence of the company shows to each of its users
        final String fences = backend.store().json("fences").size() + "";
        // the records of the user's three animals and the two records bound to no tag
        Driver.waitFor("the home counts", () -> Driver.text(main, R.id.tv_count_camel).equals("5")
                && Driver.text(main, R.id.tv_count_device).equals(devices)
                && Driver.text(main, R.id.tv_count_group).equals(groups)
                && Driver.text(main, R.id.tv_count_fence).equals(fences));
        // The badge must be visible before any message is read, so its hiding after the pull means
        // something.
        Driver.waitFor("the badge", () -> main.findViewById(R.id.img_msg).getVisibility() == View.VISIBLE);

        // without a city name the tab asks for 成都's live report and forecast
        Driver.waitFor("the weather", () -> Driver.text(main, R.id.tv_weather).equals("天气/阴"));
        assertEquals("8℃", Driver.text(main, R.id.tv_temperature));
        assertEquals("风力/2级", Driver.text(main, R.id.tv_wind));
        assertEquals("6~11℃ /阴", Driver.text(main, R.id.tv_weather_today));
        assertEquals("7~12℃ /多云", Driver.text(main, R.id.tv_weather_tomorrow));
        // Tapping tomorrow's box moves the main weather line to tomorrow's forecast and moves the
        // arrow from today to tomorrow.
        Driver.click(main, R.id.ll_weather_tomorrow);
        assertEquals("天气/多云", Driver.text(main, R.id.tv_weather));
        assertEquals("7~12℃", Driver.text(main, R.id.tv_temperature));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_arrow_tomorrow).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_arrow_today).getVisibility());

        // another phone of the same account reads its message and deletes a fence; a pull shows it
        String token = com.brivoro.cattle.app.CamelApp.mInstance.token();
        // Marks the message read through the API, as another session would; 201 is the expected
        // reply. The pull below should then hide the badge.
        assertEquals(201, Driver.request("PUT", "/v1/message/", token, "{\"id\":[\"660000000000000000000007\"]}").getResponseCode());
        String fenceId = firstId("fences", "user_id", userId);
        // The user's first fence in store order is deleted with a 204 reply, so the fence count
        // should drop by one.
        assertEquals(204, Driver.request("DELETE", "/v1/ditu/area/" + fenceId, token, null).getResponseCode());
        Driver.pull(main.findViewById(R.id.scrollView), true);
        // A fence count of "4" becomes "3".
        final String fewer = (Integer.parseInt(fences) - 1) + "";
        Driver.waitFor("the refreshed counts", () -> Driver.text(main, R.id.tv_count_fence).equals(fewer)
                && main.findViewById(R.id.img_msg).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity main = Driver.login("user", "user123");
        // Gives MainActivity time to make its start-up requests before the queue is drained.
        Driver.settle(500);
        // The empty loop drains the started-activity queue, so each getNextStartedActivity below
        // returns only the tile's own intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request MainActivity makes at its start
        }
        // tiles and screens are parallel arrays: tile i must start screens[i], so a new tile needs
        // its class at the same index.
        int[] tiles = {R.id.ll_search, R.id.ll_device, R.id.rl_scan, R.id.rl_notify_message, R.id.ll_fence,
                R.id.ll_range, R.id.ll_help_msg};
        Class<?>[] screens = {SearchViewActivity.class, LocationMapActivity.class, BLELeadActivity.class,
                MessageNewActivity.class, FenceMapActivity.class, OdbaRangeActivity.class, ContactHelpActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            Driver.click(main, tiles[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // the three tiles not made yet only say so
        for (int id : new int[]{R.id.ll_inventory, R.id.ll_bio_mark, R.id.ll_more_function}) {
            Driver.click(main, id);
            assertEquals("敬请期待...", Driver.toast());
            // These tiles only toast; null shows no screen was started.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void anAdminSeesTheSubUserCountInsteadOfGroups() {
        final MainActivity main = Driver.login("admin", "admin123");
        // Every stored user except the one named "admin" counts; the text carries a "/个" suffix.
        int users = 0;
        for (JsonElement u : backend.store().json("users")) {
            if (!"admin".equals(u.getAsJsonObject().get("username").getAsString())) {
                users++;
            }
        }
        final String shown = users + "/个";
        Driver.waitFor("the sub-user count", () -> Driver.text(main, R.id.tv_count_group).equals(shown));
    }

    /**
     * Returns the count as a string to compare with TextView text. Objects without the key are
     * skipped, and no match gives "0".
     */
    private String count(String kind, String key, String value) {
        int n = 0;
        for (JsonElement e : backend.store().json(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) {
                n++;
            }
        }
        return n + "";
    }

    /**
     * Returns the id of the first match in store order, or throws AssertionError when nothing
     * matches.
     */
    private String firstId(String kind, String key, String value) {
        for (JsonElement e : backend.store().json(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) {
                return o.get("id").getAsString();
            }
        }
        throw new AssertionError("no " + kind + " of " + value);
    }
}
