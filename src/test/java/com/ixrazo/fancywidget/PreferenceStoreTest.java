/*
 * Checks the values PreferenceStore derives from stored keys and, for auto refresh, from the
 * device's auto-sync and background-data switches.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

/** The settings rules the refreshes rest on. */
public class PreferenceStoreTest extends DeviceCase {

    @Test
    public void autoRefreshFollowsItsOptionBackgroundDataAndAutoSync() {
        prefs.setStringKey("prefs_auto_refresh_option", "3");
        assertFalse(prefs.getAutoRefresh());
        prefs.setStringKey("prefs_auto_refresh_option", "2");
        ContentResolver.setMasterSyncAutomatically(false);
        assertFalse(prefs.getAutoRefresh());
        prefs.setStringKey("prefs_auto_refresh_option", "1");
        assertTrue(prefs.getAutoRefresh());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(false);
        assertFalse(prefs.getAutoRefresh());
        prefs.setStringKey("prefs_auto_refresh_option", "0");
        assertTrue(prefs.getAutoRefresh());
    }

    @Test
    public void geoLocationIsUsedUnlessACustomQueryIsSet() {
        prefs.setBooleanKey("prefs_use_gps", true);
        prefs.setBooleanKey("prefs_use_my_location", false);
        prefs.setQuery("  ");
        assertTrue(prefs.useGeoLocation());
        assertFalse(prefs.useGPS());
        prefs.setQuery("Paris");
        assertFalse(prefs.useGeoLocation());
        assertTrue(prefs.getLocationUpdated());
    }

    @Test
    public void intervalsAndSunHoursOutsideTheirListsFallBack() {
        prefs.setStringKey("prefs_refresh_interval", "7");
        assertEquals(86400000, prefs.getRefreshInterval());
        prefs.setStringKey("prefs_refresh_interval", "9");
        assertEquals(7200000, prefs.getRefreshInterval());
        prefs.setStringKey("prefs_sunrise_time", "4");
        assertEquals(6, prefs.getSunriseTime());
        prefs.setStringKey("prefs_sunset_time", "21");
        assertEquals(21, prefs.getSunsetTime());
        prefs.setBackgroundAlpha(150);
        assertEquals(100, prefs.getBackgroundAlpha());
    }
}
