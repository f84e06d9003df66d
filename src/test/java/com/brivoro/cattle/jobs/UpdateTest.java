package com.brivoro.cattle.jobs;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.SetFragment;
import com.brivoro.cattle.map.offline.OfflineMapActivity;
import com.brivoro.cattle.service.DownloadApkService;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.UpdateActivity;
import com.brivoro.cattle.utils.app.SDCardUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check of UpdateActivity (BaseActivity.checkApkCode) against the version the stand-in
 * offers: the same version, a newer one (dialog, download, installer) and a forced one; and the
 * offline-map page.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() {
        Driver.freshBackend();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void sameVersionSaysSoAndOfflineMapsOpen() {
        UpdateActivity update = openUpdate(false);
        assertEquals("V " + StubServer.APP_VERSION_NAME, Driver.text(update, R.id.tv_app_ver));
        Driver.click(update, R.id.rl_app_ver);
        Driver.waitFor("the up-to-date note", () -> "当前已是最新版本".equals(Driver.toast()));

        Driver.click(update, R.id.rl_offline_map);
        OfflineMapActivity offline = Driver.next(update, OfflineMapActivity.class);
        assertEquals("离线地图", Driver.text(offline, R.id.tv_title));
        assertFalse(Driver.text(offline, R.id.tv_offline_state).isEmpty());
    }

    @Test
    public void newerVersionShowsTheDialogAndDownloadsTheFile() throws Exception {
        UpdateActivity update = openUpdate(true);
        StubServer.setOfferedVersion(StubServer.APP_VERSION_CODE + 1, "1.0.33");
        Driver.click(update, R.id.rl_app_ver);
        Dialog dialog = updateDialog();
        // unlike the location warning shown before it, this prompt closes on a tap outside
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals("新版本 1.0.33\n正式版", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.ll_confirm).performClick();

        // the download service gets the file's address and version, fetches it and opens the installer
        samePhoneStorage();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadApkService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 1);
        final Intent[] install = new Intent[1];
        Driver.waitFor("the installer", () -> {
            install[0] = shadowOf(app).getNextStartedActivity();
            return install[0] != null && Intent.ACTION_VIEW.equals(install[0].getAction());
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(SDCardUtils.DOWNLOADPHOTO, "cattle.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("cattle 1.0.33"));
    }

    @Test
    public void forcedVersionShowsTheForcedDialog() throws Exception {
        UpdateActivity update = openUpdate(false);
        StubServer.setOfferedVersion(StubServer.APP_VERSION_CODE + 2, "1.0.34", StubServer.APP_VERSION_CODE + 1);
        Driver.click(update, R.id.rl_app_ver);
        final Dialog dialog = updateDialog();
        assertEquals("服务器更新，部分功能已经暂停使用,请下载新版本APP",
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());

        // its download shows the progress up to the whole file
        samePhoneStorage();
        dialog.findViewById(R.id.ll_confirm).performClick();
        Driver.waitFor("the whole file", () -> "100%".equals(((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString()));
    }

    /** The dialog titled "版本更新" once it shows (MainActivity's permission dialog may be up too). */
    private static Dialog updateDialog() {
        Driver.waitFor("the update dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_tips) != null
                    && "版本更新".equals(((TextView) d.findViewById(R.id.tv_tips)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The app keeps the storage paths of the sandbox's first application in statics; a phone keeps
     * one storage root, so give this test's application that root again and drop FileProvider's
     * cached roots.
     */
    private static void samePhoneStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCardUtils.rootFilder));
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static UpdateActivity openUpdate(boolean locationRefused) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Driver.login("user", "user123");
        if (locationRefused) {
            // refused for good: MainActivity warns, with a dialog that only its button closes
            main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        Driver.openTab(main, R.id.rl_my, SetFragment.class);
        Driver.click(main, R.id.rl_app_update);
        return Driver.next(main, UpdateActivity.class);
    }
}
