/*
 * Checks CameraDao and SettingDao against a DbHelper database on Robolectric's application
 * context. Saving a known camera id must update its row rather than add one, and the pw column
 * must not hold the plain password. Settings must round-trip through save, updateImg, find and
 * delete.
 */
package com.ixrelor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.ixrelor.net.DeviceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private DbHelper helper;
    private CameraDao cameras;
    private SettingDao settings;

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        // Both DAOs share this one helper, so they work on the same database.
        cameras = new CameraDao(helper);
        settings = new SettingDao(helper);
    }

    @Test
    public void saveOfAKnownCameraUpdatesItsOnlyRowAndStoresThePasswordEncrypted() {
        cameras.save("AAAA-1234567-ABCDE", "first-pw1", "Hall", 0);
        // The same id is saved twice, and the test expects one row holding the later password and
        // name, so save matches on the id.
        cameras.save("AAAA-1234567-ABCDE", "second-pw", "Porch", 0);

        assertEquals(1, cameras.findAll().size());
        assertEquals("second-pw", cameras.find("AAAA-1234567-ABCDE").password);
        // Reads the column straight from the database, past CameraDao, to check what is stored
        // rather than what find returns. The stored text must be neither blank nor the plain
        // password.
        Cursor c = helper.getReadableDatabase().rawQuery("select pw from table_camera", null);
        c.moveToFirst();
        String stored = c.getString(0);
        c.close();
        assertNotEquals("", stored.trim());
        assertNotEquals("second-pw", stored.trim());
    }

    @Test
    public void settingsAreSavedFoundGivenAnImageAndDeleted() {
        settings.save("AAAA-1234567-ABCDE", "", "24", "C", 0);
        settings.updateImg("AAAA-1234567-ABCDE", "/data/pic.jpg");
        // An id with no settings row: updateImg must change nothing and not throw, and find then
        // returns null for it.
        settings.updateImg("UNKNOWN-1234567-ABCDE", "/data/other.jpg");

        DeviceSettings found = settings.find("AAAA-1234567-ABCDE");
        assertEquals("AAAA-1234567-ABCDE", found.did);
        assertEquals("/data/pic.jpg", found.imagePath);
        assertEquals("24", found.timeClock);
        assertEquals("C", found.temperature);
        assertNull(settings.find("UNKNOWN-1234567-ABCDE"));

        settings.delete("AAAA-1234567-ABCDE");
        assertNull(settings.find("AAAA-1234567-ABCDE"));
    }
}
