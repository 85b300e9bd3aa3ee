/*
 * Checks that AppPrefs gives the caller's default for a key whose stored string is empty, and for
 * a key never stored, here null.
 */
package com.ixrelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void anEmptyStoredStringReadsAsTheDefault() {
        // AppPrefs is initialised on the application context before getInstance is called.
        AppPrefs.initialize(RuntimeEnvironment.getApplication());
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString("JpushRegID", "reg-1");
        assertEquals("reg-1", prefs.getString("JpushRegID", "none"));
        prefs.putString("JpushRegID", "");
        assertEquals("none", prefs.getString("JpushRegID", "none"));
        assertNull(prefs.getString("never-stored", null));
    }
}
