package com.brivoro.cattle.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.MapDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.*;

/** One animal: its screen from the animals tab, and the map detail it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnimalTest {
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
    public void anAnimalWithAFixShowsItsDataRecordAndFences() {
        MainActivity main = MapTest.login("user", "user123");
        Driver.click(main, R.id.rl_animal);
        Driver.waitFor("the animals list", () -> clickRow(MapTest.animalTab(main).getView(), 1006));
        final AnimalInfoMapActivity info = Driver.next(main, AnimalInfoMapActivity.class);
        Driver.waitFor("the animal record", () -> Driver.text(info, R.id.tv_bio_weight).equals("480  kg"));
        assertEquals("驼驼", Driver.text(info, R.id.tv_title));
        assertEquals("阿拉善双峰驼", Driver.text(info, R.id.tv_bio_remark));
        assertEquals("我的骆驼", Driver.text(info, R.id.tv_group_name));
        Driver.waitFor("the fences", () -> Driver.text(info, R.id.tv_fence_name).equals("已绑定"));

        Driver.click(info, R.id.rl_device);
        MapDetailActivity detail = Driver.next(info, MapDetailActivity.class);
        DeviceBean shown = (DeviceBean) detail.getIntent().getSerializableExtra("ActionRequest-DATA");
        assertEquals(backend.store().device("1006").get("id").getAsString(), shown.id);
    }

    /** Clicks the row of the device with this mark in the first list holding devices under root. */
    static boolean clickRow(View root, int mark) {
        ListView list = findList(root);
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof DeviceBean && ((DeviceBean) item).mark == mark) {
                AdapterView.OnItemClickListener l = list.getOnItemClickListener();
                l.onItemClick(list, null, i, i);
                return true;
            }
        }
        return false;
    }

    private static ListView findList(View v) {
        if (v instanceof ListView && v.isShown()) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getCount(); i++) {
                if (l.getItemAtPosition(i) instanceof DeviceBean) {
                    return l;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
