/*
 * Logs in as the user, then clicks each of MainActivity's four tabs in turn and uses assertShown
 * to check that the tab's fragment type becomes visible and that no visible fragment of another
 * type remains. Between the my and home tabs it waits for the my tab's animal and group counts.
 */
package com.brivoro.cattle.ui;

import android.support.v4.app.Fragment;
import android.view.View;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.Camel2VFragment;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.brivoro.cattle.ui.fragment.SetFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** MainActivity's four tabs each show their fragment, through the tab adapter. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void eachTabShowsItsFragment() {
        Driver.freshBackend();
        final MainActivity main = Driver.login("user", "user123");

        assertShown(main, R.id.rl_animal, AnimalFragment.class);
        assertShown(main, R.id.rl_map, FenceFragment.class);
        assertShown(main, R.id.rl_my, SetFragment.class);
        // the my tab counts the user's animal records (three on its tags, two on none) and groups
        final View my = Driver.openTab(main, R.id.rl_my, SetFragment.class).getView();
        // Both counts must match in the same poll, since either may still show its old value after
        // the tab appears.
        Driver.waitFor("the counts", () -> "5".equals(Driver.text(my, R.id.tv_camel_count)) && "1".equals(Driver.text(my, R.id.tv_group_count)));
        // The home tab comes last, so it is reached by switching back from the my tab.
        assertShown(main, R.id.rl_home, Camel2VFragment.class);
    }

    /**
     * First waits for a visible fragment of the expected type. Then every visible fragment must be
     * of that type, so a fragment from an earlier tab that stays visible fails the check even
     * after the right one appears. Null entries in the manager's list are skipped.
     */
    private static void assertShown(final MainActivity main, int tab, final Class<? extends Fragment> expected) {
        Driver.click(main, tab);
        Driver.waitFor(expected.getSimpleName() + " shown", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible() && expected.isInstance(f)) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                assertTrue(f + " visible with " + expected.getSimpleName(), expected.isInstance(f));
            }
        }
    }
}
