/*
 * Drives the cattle app through Robolectric against a StubServer built anew before each test,
 * following the screens for an animal's record. Each test logs in through Driver and walks real
 * screens by clicks, typed text and touch events dispatched at the window. Assertions read both
 * the views and the backend's JSON store (bios, images, devices), so they check what the screens
 * show and what reached the backend. Results of child activities are handed back by hand with
 * giveResult. pictures writes PNG files into a folder that the photo picker is pointed at through
 * a system property. Native graphics mode lets the tests decode real bitmaps and compare their
 * widths.
 */
package com.brivoro.cattle.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.ui.activity.AddBioActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.BioEditActivity;
import com.brivoro.cattle.ui.activity.BLELeadActivity;
import com.brivoro.cattle.ui.activity.BioLibraryActivity;
import com.brivoro.cattle.ui.activity.ChooseBioLibraryActivity;
import com.brivoro.cattle.ui.activity.PicLocalScanActivity;
import com.brivoro.cattle.ui.activity.PicScanActivity;
import com.brivoro.cattle.ui.activity.ScanDeviceInfoActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qrcode.zxing.CaptureActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.dagger.photopicker.PhotoPickerActivity;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Animal records: the list from the "my" tab (paged, swipe to delete), adding one with photos,
 * editing one from a device's screen, and the photos of a record.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BioRecordsTest {
    /**
     * Assigned in setUp before every test, and read by bioWith and by the assertions on the store.
     */
    private StubServer backend;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed.
        Driver.forgetProcess();
    }

    /**
     * Expects the bios collection to hold more than one page of ten rows, and the second page to
     * bring the list up to all of them.
     */
    @Test
    public void listPagesThroughRecordsAndSwipeDeletesOne() {
        MainActivity main = Driver.login("admin", "admin123");
        Driver.click(main, R.id.rl_my);
        Driver.settle(200);
        Driver.click(main, R.id.rl_bio_param);
        final BioLibraryActivity library = Driver.next(main, BioLibraryActivity.class);
        final ListView list = ((PullToRefreshSwipeMenuListView) library.findViewById(R.id.listView)).getRefreshableView();
        // Read from the store before anything is deleted, so it is both the total the list must
        // reach and the baseline for the delete checks.
        final int all = backend.store().json("bios").size();
        // getCount includes the pull-to-refresh list's header views, so every row count below
        // subtracts header.
        final int header = list.getHeaderViewsCount();
        Driver.waitFor("the first page", () -> list.getCount() - header == 10);

        // dragging the list up to its end loads the next page
        drag(library, list, list.getWidth() / 2f, list.getHeight() - 20, list.getWidth() / 2f, 20);
        // Waits for all records rather than twenty, so it holds whatever the second page brings,
        // as long as that is the remainder.
        Driver.waitFor("the second page", () -> list.getCount() - header == all);

        // swipe the first row open and tap its delete button: cancelling keeps the record, confirming deletes it
        list.setSelection(0);
        // setSelection scrolls back to the top, and the settle lets layout bind the first row
        // before getChildAt reads it.
        Driver.settle(100);
        // With the list at the top, the header views take the child indices below header, so this
        // index is the first data row.
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(header);
        // The first text in the row's content view is kept as the record's name, to be checked
        // against the remaining nicknames after the delete.
        String name = Driver.texts(row.getContentView()).get(0);
        // A right-to-left drag, from 20 px inside the right edge to 20 px from the left, opens the
        // row's swipe menu.
        drag(library, row, row.getWidth() - 20, row.getHeight() / 2f, 20, row.getHeight() / 2f);
        assertTrue(row.isOpen());
        // The button is pressed with real touch events at its centre, so the swipe layout handles
        // the press as it would from a finger.
        tap(library, Driver.findText(row, "删除"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        Driver.settle(200);
        // After the cancel the store still holds every record.
        assertEquals(all, backend.store().json("bios").size());
        // The row is dragged open again before the second tap on the delete label.
        drag(library, row, row.getWidth() - 20, row.getHeight() / 2f, 20, row.getHeight() / 2f);
        tap(library, Driver.findText(row, "删除"));
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_confrim).performClick();
        // Waits for the list to shrink by one before the store is checked.
        Driver.waitFor("the row gone", () -> list.getCount() - header == all - 1);
        assertEquals(all - 1, backend.store().json("bios").size());
        // No remaining row's BioBean may carry the nickname taken from the swiped row.
        for (int i = header; i < list.getCount(); i++) {
            assertNotEquals(name, ((com.brivoro.cattle.entity.BioBean) list.getItemAtPosition(i)).nickname);
        }
    }

    @Test
    public void addRecordWithPhotosPreviewedAndOneRemoved() throws Exception {
        // Writes cow0 to cow2 at 60, 70 and 80 px wide before the screen opens, so the picker
        // lists them.
        pictures(3);
        final AddBioActivity add = newRecordForAScannedTag();
        final GridView grid = (GridView) add.findViewById(R.id.grid);
        // One cell before any pick. After three picks the grid holds four, so this extra cell
        // stays after the photos.
        assertEquals(1, grid.getCount());

        // without the storage permission the rationale comes first; granted, the picker opens
        Driver.click(add, R.id.rl_photo);
        // Accepts the rationale dialog. The permission is then granted on the shadow application
        // before the second click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Driver.click(add, R.id.rl_photo);
        PhotoPickerActivity picker = Driver.next(add, PhotoPickerActivity.class);
        // Driver.find returns a GridView under the picker's decor view, here its cell grid.
        GridView cells = (GridView) Driver.find(picker.getWindow().getDecorView(), GridView.class);
        // Clicks positions 1 to 3 and leaves position 0 unpicked.
        for (int i = 1; i <= 3; i++) {
            cells.performItemClick(null, i, i);
        }
        // The done label counts the picked photos against the allowance, here 3 of 3.
        Driver.findText(picker.getWindow().getDecorView(), "完成(3/3)").performClick();
        // The picker must already be finishing; its result is delivered to add by hand.
        giveResult(add, picker);
        Driver.settle(100);
        assertEquals(4, grid.getCount());

        // preview from the first photo and remove it: the next photo shows, the grid keeps two
        String second = (String) grid.getItemAtPosition(1);
        // second is read first because removing photo 0 shifts it to position 0. Position 0 opens
        // the local preview at the first photo.
        grid.performItemClick(null, 0, 0);
        PicLocalScanActivity preview = Driver.next(add, PicLocalScanActivity.class);
        // The counter shows the page index over the photo count: page 1 of the three picked.
        assertEquals("1/3", Driver.text(preview, R.id.page_text));
        // tv_right removes the photo in view. The counter drops to 1/2 and the next photo takes
        // its place.
        Driver.click(preview, R.id.tv_right);
        Driver.settle(100);
        assertEquals("1/2", Driver.text(preview, R.id.page_text));
        // The pictures differ in width, so the decoded file's width matching the shown bitmap's
        // width identifies which photo is on screen.
        assertEquals(pictureWidth(second), shownWidth(preview));
        // The grid now has two photos plus the picker cell, and removing a photo did not close the
        // add screen.
        assertEquals(3, grid.getCount());
        assertFalse(add.isFinishing());

        // opening the picker again and backing out keeps the photos
        grid.performItemClick(null, 2, 2);
        // With two photos, position 2 is the picker cell.
        PhotoPickerActivity again = Driver.next(add, PhotoPickerActivity.class);
        again.onBackPressed();
        // Backing out still finishes the picker, so giveResult's check holds, and the result it
        // returns leaves the grid unchanged.
        giveResult(add, again);
        assertEquals(3, grid.getCount());

        // the number is required: the stand-in's warning shows
        Driver.click(add, R.id.tv_right);
        // waitFor polls Driver.toast because the warning may show after the click returns.
        Driver.waitFor("the warning", () -> "请填写生物编号".equals(Driver.toast()));

        // The names of the two photos left, in grid order. second moved to position 0, so position
        // 1 now holds the third picture.
        List<String> kept = Arrays.asList(new File(second).getName(), new File((String) grid.getItemAtPosition(1)).getName());
        Driver.type(add, R.id.et_bio_name, "B-2025");
        // Weight is typed as text and is expected back in the store as the integer 210.
        Driver.type(add, R.id.et_bio_weight, "210");
        Driver.type(add, R.id.et_bio_remark, "新来的");
        Driver.click(add, R.id.tv_right);
        // The screen finishing marks the save as done; the store is read only after that.
        Driver.waitFor("the record saved", add::isFinishing);
        JsonObject made = bioWith("nickname", "B-2025");
        assertNotNull(made);
        assertEquals(210, made.get("weight").getAsInt());
        // The backend must hold exactly the two kept file names for the new record's id, in grid
        // order.
        assertEquals(kept, backend.store().imageNames(made.get("id").getAsString()));
    }

    @Test
    public void addRecordTellsOfAPhotoThatCannotGoUp() throws Exception {
        pictures(1);
        // Granted up front, so the first click on rl_photo opens the picker without the rationale
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final AddBioActivity add = newRecordForAScannedTag();
        Driver.click(add, R.id.rl_photo);
        PhotoPickerActivity picker = Driver.next(add, PhotoPickerActivity.class);
        ((GridView) Driver.find(picker.getWindow().getDecorView(), GridView.class)).performItemClick(null, 1, 1);
        Driver.findText(picker.getWindow().getDecorView(), "完成(1/3)").performClick();
        giveResult(add, picker);
        Driver.settle(100);

        // the photo is gone from the phone by the time the record is saved
        assertTrue(new File((String) ((GridView) add.findViewById(R.id.grid)).getItemAtPosition(0)).delete());
        Driver.type(add, R.id.et_bio_name, "B-2026");
        Driver.click(add, R.id.tv_right);
        Driver.waitFor("the record saved", add::isFinishing);
        // The save still finishes. The failure shows only as this toast, and the record is stored
        // with no images.
        assertEquals("图片上传失败", Driver.toast());
        JsonObject made = bioWith("nickname", "B-2026");
        assertNotNull(made);
        assertTrue(backend.store().imageNames(made.get("id").getAsString()).isEmpty());
    }

    @Test
    public void editRecordFromTheDeviceScreen() {
        // openRecordOf finds the device marked 1001 on the animals tab and walks from it to its
        // record's editor.
        final BioEditActivity edit = openRecordOf(Driver.login("admin", "admin123"), 1001);
        final GridView grid = (GridView) edit.findViewById(R.id.grid);
        // Waits until both the name text and the three grid cells are filled, since both arrive
        // after the screen opens.
        Driver.waitFor("the record", () -> "小花".equals(Driver.text(edit, R.id.et_bio_name)) && grid.getCount() == 3);
        assertEquals("雌", Driver.text(edit, R.id.et_bio_sex));
        assertEquals("420", Driver.text(edit, R.id.et_bio_weight));
        assertEquals("牛", Driver.text(edit, R.id.et_bio_species));
        // the title bar's 保存 stands at its right edge, clear of the back arrow
        View save = edit.findViewById(R.id.tv_right);
        // save's right edge equals its parent's width, so it sits flush with the title bar's right
        // side.
        assertEquals(((View) save.getParent()).getWidth(), save.getRight());

        Driver.click(edit, R.id.ll_sex);
        // Sex is chosen from a popup window. ll_unknow is picked here and is later stored as
        // gender 0.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_unknow).performClick();
        assertEquals("未知", Driver.text(edit, R.id.et_bio_sex));
        Driver.click(edit, R.id.ll_species);
        // The settle lets the species popup show before getLatestPopupWindow reads it.
        Driver.settle(200);
        // ll_104 picks the species that the device record later stores as 104.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_104).performClick();
        assertEquals("骆驼", Driver.text(edit, R.id.et_bio_species));
        Driver.click(edit, R.id.rl_bio_age);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        List<View> wheels = new ArrayList<>();
        // collect walks depth-first in child order, so the wheels come out in layout order: year,
        // month, day, as set below.
        collect(picker.getWindow().getDecorView(), NumberPicker.class, wheels);
        ((NumberPicker) wheels.get(0)).setValue(2020);
        ((NumberPicker) wheels.get(1)).setValue(3);
        ((NumberPicker) wheels.get(2)).setValue(15);
        Driver.findText(picker.getWindow().getDecorView(), "确定").performClick();
        Driver.type(edit, R.id.et_bio_weight, "455");

        Driver.click(edit, R.id.tv_right);
        Driver.waitFor("the save", edit::isFinishing);
        // The edited bio is found by the id of the device it is bound to.
        JsonObject bio = bioWith("device_id", "630000000000000000000001");
        assertEquals(0, bio.get("gender").getAsInt());
        assertEquals(455, bio.get("weight").getAsInt());
        // Month 3 and day 15 on the wheels come back as 2020-03-15, so the wheel values are
        // calendar months with no offset.
        assertTrue(bio.get("birth_date").getAsString().startsWith("2020-03-15"));
        // Species is saved on the device record, not on the bio.
        assertEquals(104, backend.store().device("630000000000000000000001").get("species").getAsInt());
    }

    @Test
    public void photosOfARecordPageAndDeleteOnTheStandIn() {
        final BioEditActivity edit = openRecordOf(Driver.login("admin", "admin123"), 1001);
        final GridView grid = (GridView) edit.findViewById(R.id.grid);
        // Three cells: the record's two photos plus the picker cell, as the 1/2 counter below
        // confirms.
        Driver.waitFor("the photos", () -> grid.getCount() == 3);
        // A stored record's photo opens PicScanActivity, not the local preview used before saving.
        grid.performItemClick(null, 0, 0);
        final PicScanActivity photos = Driver.next(edit, PicScanActivity.class);
        assertEquals("1/2", Driver.text(photos, R.id.page_text));
        ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
        // A right-to-left drag across the pager moves to the next page.
        drag(photos, pager, pager.getWidth() - 10, pager.getHeight() / 2f, 10, pager.getHeight() / 2f);
        Driver.waitFor("the second photo", () -> "2/2".equals(Driver.text(photos, R.id.page_text)));

        // tv_right deletes the photo in view, the second one. The counter then shows the one left.
        Driver.click(photos, R.id.tv_right);
        Driver.waitFor("the photo deleted", () -> "1/1".equals(Driver.text(photos, R.id.page_text)));
        // The backend's image list for the record keeps only the other photo.
        assertEquals(Arrays.asList("cow-1001-a.png"), backend.store().imageNames("640000000000000000000001"));
        // The editor reloads its grid after the delete: one photo plus the picker cell.
        Driver.waitFor("the editor's photos reloaded", () -> grid.getCount() == 2);
    }

    @Test
    public void photosPickedInTheEditorGoUpAtOnce() throws Exception {
        pictures(3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final BioEditActivity edit = openRecordOf(Driver.login("admin", "admin123"), 1006);
        final GridView grid = (GridView) edit.findViewById(R.id.grid);
        // Two cells: the record's one stored photo and the picker cell.
        Driver.waitFor("the record's one photo", () -> grid.getCount() == 2);

        // the picker offers as many as the record still has room for
        grid.performItemClick(null, 1, 1);
        // Position 1 is the picker cell, so tapping it opens the picker.
        PhotoPickerActivity picker = Driver.next(edit, PhotoPickerActivity.class);
        GridView cells = (GridView) Driver.find(picker.getWindow().getDecorView(), GridView.class);
        cells.performItemClick(null, 1, 1);
        cells.performItemClick(null, 2, 2);
        // The label counts two picks against an allowance of two. With one photo stored, that
        // brings the record to three, the same total the add test reached.
        assertNotNull(Driver.findText(picker.getWindow().getDecorView(), "完成(2/2)"));
        Driver.findText(picker.getWindow().getDecorView(), "完成(2/2)").performClick();
        giveResult(edit, picker);
        // No save is clicked: the picks must reach the store on their own. The wait covers both
        // the grid and the store.
        Driver.waitFor("the photos uploaded and shown", () -> grid.getCount() == 3
                && backend.store().imageNames("640000000000000000000006").size() == 3);
        // The existing photo comes first, then cow2.png and cow1.png. pictures gives cow2.png the
        // latest modification time.
        assertEquals(Arrays.asList("camel-1006-a.png", "cow2.png", "cow1.png"),
                backend.store().imageNames("640000000000000000000006"));
        // Grid items are file names, with the new photos after the existing one.
        assertEquals("cow1.png", grid.getItemAtPosition(2));
    }

    // ------------------------------------------------------------------ helpers

    /** A finger drag over the window from one point of the view to another, in the view's coordinates. */
    private static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        // getLocationInWindow shifts view coordinates into window coordinates. Events are
        // dispatched at the decor view, so parents can intercept them as they would a real touch.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        // Ten MOVE events, 20 ms apart, walk linearly from start to end. For x0=100 and x1=400,
        // step 5 is at at[0]+250 at time down+100.
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            float x = at[0] + x0 + (x1 - x0) * i / steps;
            float y = at[1] + y0 + (y1 - y0) * i / steps;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP lands on the end point at down+210 ms. The settle then lets scrolling and animations
        // run.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * steps + 10, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        Driver.settle(100);
    }

    private static void tap(Activity a, View v) {
        // Uses the view's centre in window coordinates.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP are only 50 ms apart, well under the long-press timeout, so the pair reads
        // as a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Driver.settle(100);
    }

    /** A new record from the tag scanned on the main screen, through the record chooser. */
    private static AddBioActivity newRecordForAScannedTag() {
        MainActivity main = Driver.login("admin", "admin123");
        Driver.click(main, R.id.rl_scan);
        BLELeadActivity lead = Driver.next(main, BLELeadActivity.class);
        Driver.click(lead, R.id.btn_submmit);
        CaptureActivity scan = Driver.next(lead, CaptureActivity.class);
        // The tag's code is typed into the capture screen's edit field, and button1 submits it.
        Driver.type(scan, android.R.id.edit, "2641010-A4:C1:38:00:03:F2");
        Driver.click(scan, android.R.id.button1);
        // The scan result goes back to the lead screen, which then opens ScanDeviceInfoActivity.
        giveResult(lead, scan);
        final ScanDeviceInfoActivity info = Driver.next(lead, ScanDeviceInfoActivity.class);
        // Waits for the tag's record status text before opening the chooser.
        Driver.waitFor("the tag's record state", () -> "未绑定".equals(Driver.text(info, R.id.tv_bio_status)));
        Driver.click(info, R.id.rl_bio_choose);
        ChooseBioLibraryActivity choose = Driver.next(info, ChooseBioLibraryActivity.class);
        // tv_right on the chooser leads to the AddBioActivity that is returned.
        Driver.click(choose, R.id.tv_right);
        return Driver.next(choose, AddBioActivity.class);
    }

    /** Three (or n) noisy pictures of different widths in the picker's folder. */
    private static File pictures(int n) throws Exception {
        // Files go into a pictures folder under the app's cache directory, created if missing.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        dir.mkdirs();
        // A fixed seed of 7 makes the pixels identical on every run.
        java.util.Random r = new java.util.Random(7);
        for (int i = 0; i < n; i++) {
            // Width is 60 + 10*i, so 60, 70 and 80 px for three pictures; every picture is 60 px
            // high.
            Bitmap b = Bitmap.createBitmap(60 + 10 * i, 60, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < b.getWidth(); x++) {
                for (int y = 0; y < b.getHeight(); y++) {
                    // Alpha is forced to 0xff, so every pixel is opaque with a random RGB value.
                    b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
                }
            }
            File f = new File(dir, "cow" + i + ".png");
            try (FileOutputStream o = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            // Modification times sit 1,000,000 ms apart and rise with i, so cow2.png is the newest
            // of three.
            f.setLastModified(1000000L * (i + 1));
        }
        // The photopicker.dir property points the picker at this folder, and is set once the files
        // are written.
        System.setProperty("photopicker.dir", dir.getPath());
        return dir;
    }

    private static int pictureWidth(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, so outWidth is filled without decoding
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth;
    }

    /** Width of the bitmap on the pager's page in view. */
    private static int shownWidth(Activity a) {
        // The page in view is the child whose left edge equals the pager's scroll offset. If none
        // lines up, for example mid-scroll, the result is -1.
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                ImageView image = (ImageView) page.findViewById(R.id.image_view);
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            }
        }
        return -1;
    }

    /** Hands the result the child activity finished with back to the activity that started it. */
    private static void giveResult(Activity from, Activity child) {
        // Fails if the child has not called finish. The child's own intent is passed, so the
        // parent can match the result to the request it made.
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** From the animals tab, the device's screen, then its record's editor. */
    private static BioEditActivity openRecordOf(MainActivity main, final int mark) {
        Driver.click(main, R.id.rl_animal);
        final List<View> lists = new ArrayList<>();
        // A one-slot array lets the lambda hand back the row index.
        final int[] at = new int[1];
        // Searches every ListView in the window. On a match, lists is cut down to the matching
        // list, so lists.get(0) is that list afterwards.
        Driver.waitFor("the animal " + mark + " listed", () -> {
            lists.clear();
            collect(main.getWindow().getDecorView(), ListView.class, lists);
            for (View v : lists) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    if (item instanceof DeviceBean && ((DeviceBean) item).mark == mark) {
                        lists.clear();
                        lists.add(list);
                        at[0] = i;
                        return true;
                    }
                }
            }
            return false;
        });
        ((ListView) lists.get(0)).performItemClick(null, at[0], at[0]);
        // Peeks at the started intent without consuming it, to see which of the two device screens
        // opened; Driver.next then takes that one.
        Intent started = shadowOf(main).peekNextStartedActivity();
        Activity device = AnimalInfoMapActivity.class.getName().equals(started.getComponent().getClassName())
                ? Driver.next(main, AnimalInfoMapActivity.class) : Driver.next(main, AnimalInfoMapNoActivity.class);
        // ll_basic_info on either device screen opens the record's editor.
        Driver.click(device, R.id.ll_basic_info);
        return Driver.next(device, BioEditActivity.class);
    }

    private JsonObject bioWith(String field, String value) {
        // Returns the first bio whose field, read as a string, equals value, or null if no bio
        // matches.
        for (JsonElement b : backend.store().json("bios")) {
            if (value.equals(b.getAsJsonObject().get(field).getAsString())) {
                return b.getAsJsonObject();
            }
        }
        return null;
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        // Pre-order depth-first: a match is added before its children, and siblings are visited in
        // index order.
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
