/*
 * Checks, under Robolectric, the application built from the manifest and a few start-up helpers.
 * The helpers are CamelApp's singleton, default zoom strings, push state and database table, then
 * MySP's typed storage, the coordinate conversion and the password hash. The tests share only
 * process statics, so the @After method clears SQLiteManager's static instance to leave it unset
 * for the next test.
 */
package com.brivoro.cattle.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.utils.MySP;
import com.brivoro.cattle.utils.token.PassWord;

import com.brivoro.cattle.dao.SQLiteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.*;

/** The app process starting from the manifest's CamelApp, and the rules its start-up classes carry. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void forgetProcessSingletons() {
        // statics outlive the test's application in Robolectric's sandbox
        SQLiteManager.sqliteManager = null;
    }

    @Test
    public void startsFromManifestAndKeepsItsDefaultsOnASecondStart() {
        // The cast holds only if the manifest names CamelApp as the application class; Robolectric
        // has already created this object and run its onCreate.
        CamelApp app = (CamelApp) RuntimeEnvironment.getApplication();
        // assertSame requires the static to be this very object, not merely an equal one.
        assertSame(app, CamelApp.mInstance);
        assertEquals("GMT+8:00", app.getZoomValues());
        assertEquals(app.defaultZoomTips, app.getZoomTips());
        assertFalse("push left running", JPushInterface.isPushStopped(app));

        // The database is opened read-only, so the check cannot create the file or the table
        // itself. getDatabasePath points at the app's own database directory.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("druid_cattle.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists the schema; the table name goes in as a bound argument.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"tb_app"});
        assertTrue("tb_app exists", c.moveToFirst());
        c.close();
        db.close();

        app.setZoomTips("UTC +9");
        app.setZoomValues("GMT+9:00");
        // A second onCreate stands for a second start. The asserts below require it to keep values
        // set beforehand, e.g. "UTC +9" stays rather than going back to defaultZoomTips.
        app.onCreate();
        assertEquals("UTC +9", app.getZoomTips());
        assertEquals("GMT+9:00", app.getZoomValues());
    }

    @Test
    public void mySpKeepsEachValuesType() {
        MySP sp = new MySP(RuntimeEnvironment.getApplication(), "T");
        sp.put("s", "x");
        sp.put("i", 3);
        sp.put("b", true);
        sp.put("f", 1.5f);
        sp.put("l", 7L);
        assertEquals("x", sp.get("s", ""));
        assertEquals(3, sp.get("i", 0));
        assertEquals(true, sp.get("b", false));
        assertEquals(1.5f, sp.get("f", 0f));
        assertEquals(7L, sp.get("l", 0L));
        // A key that was never put yields the default passed in.
        assertEquals("none", sp.get("missing", "none"));
    }

    @Test
    public void coordinatesConvertBothWays() {
        // Latitude comes first and longitude second, as the checks on index 0 and 1 show.
        double[] gcj = LatLngTransformUtils.Latlng84_To_Gcj02(40.8, 111.7);
        // GCJ-02 shifts points in China by some hundreds of metres
        assertTrue(Math.abs(gcj[0] - 40.8) > 1e-4 && Math.abs(gcj[0] - 40.8) < 0.01);
        assertTrue(Math.abs(gcj[1] - 111.7) > 1e-4 && Math.abs(gcj[1] - 111.7) < 0.01);
        // The round trip must land within 1e-5 degrees, roughly a metre, of the starting point.
        double[] back = LatLngTransformUtils.gcj_To_84(gcj[0], gcj[1]);
        assertEquals(40.8, back[0], 1e-5);
        assertEquals(111.7, back[1], 1e-5);
        // outside China nothing moves
        double[] paris = LatLngTransformUtils.Latlng84_To_Gcj02(48.85, 2.35);
        // A delta of 0 demands exactly the same double, not just a near one.
        assertEquals(48.85, paris[0], 0);
        assertEquals(2.35, paris[1], 0);
    }

    @Test
    public void passwordIsTheHexSha256OfTheSaltedText() throws Exception {
        // The expected value is computed independently with the JDK's SHA-256 over the fixed
        // literal, taken as UTF-8 bytes.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(
                "admin + SALT_PLACEHOLDER_1 + admin123 + SALT_PLACEHOLDER_2".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x writes two lowercase hex digits per byte and keeps leading zeros, so the 32 digest
        // bytes become 64 characters.
        for (byte b : d) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), PassWord.getPassword("admin", "admin123"));
    }
}
