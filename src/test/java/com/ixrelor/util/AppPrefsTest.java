package com.ixrelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void defaultsAndRoundTrips() {
        AppPrefs.initialize(RuntimeEnvironment.getApplication());
        AppPrefs prefs = AppPrefs.getInstance();

        assertTrue(prefs.isVoiceEnabled("CAM-NEW"));
        assertFalse(prefs.isSpeakEnabled("CAM-NEW"));
        assertEquals("none", prefs.getString("NeverStored", "none"));

        prefs.setVoiceEnabled("CAM1", false);
        prefs.setSpeakEnabled("CAM1", true);
        assertFalse(prefs.isVoiceEnabled("CAM1"));
        assertTrue(prefs.isVoiceEnabled("CAM2"));
        assertTrue(prefs.isSpeakEnabled("CAM1"));
        for (boolean value : new boolean[]{true, false}) {
            prefs.setIs12Hour(value);
            prefs.setTemperatureCelsius(!value);
            assertEquals(value, prefs.isIs12Hour());
            assertEquals(!value, prefs.isTemperatureCelsius());
        }
    }

    @Test
    public void anEmptyStoredStringReadsAsTheDefault() {
        AppPrefs.initialize(RuntimeEnvironment.getApplication());
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString("JpushRegID", "reg-1");
        assertEquals("reg-1", prefs.getString("JpushRegID", "none"));
        prefs.putString("JpushRegID", "");
        assertEquals("none", prefs.getString("JpushRegID", "none"));
    }
}
