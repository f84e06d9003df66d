package com.brivoro.cattle.jobs;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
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
        MainActivity main = Driver.login("user", "user123");
        AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        Driver.waitFor("the animals list", () -> Driver.clickDevice(tab.getView(), 1006));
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
}
