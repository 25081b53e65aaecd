/*
 * Drives the location refresh from start to finish. Each test starts UpdateService with a forced
 * location update and lets Device.runSystem carry out the service starts that follow. It then
 * hands UpdateLocationService a fix through Device.giveFix and checks the query and display name
 * stored in prefs and the weather stored in ForecastStore for that query. A fix is named in one of
 * two ways: by the platform geocoder when Device.DeviceGeocoder holds a matching address, and
 * otherwise by the GeoNames lookups, which give a postal code inside the US and a place name
 * elsewhere. Every test calls refresh before it calls giveFix.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A location fix is named, stored as location and query, and handed on to the weather. */
@Config(shadows = Device.DeviceGeocoder.class)
public class LocationRefreshTest extends DeviceCase {

    /**
     * Starts UpdateService the way the system would, with the forced type so that no freshness or
     * auto-refresh rule can skip the run, and then runs whatever that start sets off.
     */
    private void refresh() {
        app.startService(new Intent(UpdateService.ACTION_UPDATE_LOCATION).setClass(app, UpdateService.class)
                .putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED));
        Device.runSystem();
    }

    @Test
    public void fixNamedByGeoNamesPostalCodeThenWeatherIsFetched() {
        refresh();
        // An accuracy of 100 metres is accepted, unlike the 6000 metre fix further down.
        Device.giveFix(Device.fix(Device.LATITUDE, Device.LONGITUDE, 100f));

        assertEquals("62701", prefs.getQuery());
        assertEquals("Springfield, IL", prefs.getLocation());
        assertEquals(Device.LATITUDE, prefs.getLatitude(), 0.001);
        // This condition can only come from the weather step, so it shows the fix's query was
        // passed on.
        assertEquals("Sunny", new ForecastStore(app).getCurrentCondition());
        assertTrue(prefs.getLastUpdate() > 0);
    }

    @Test
    public void fixOutsideTheUsIsNamedByGeoNamesPlaceName() {
        refresh();
        Device.giveFix(Device.fix(48.86, 2.35, 100f));

        assertEquals("Paris, Ile-de-France, France", prefs.getQuery());
        assertEquals("Light Rain", new ForecastStore(app).getCurrentCondition());
    }

    @Test
    public void accentedNamesFromBothGeoNamesLookupsKeepTheirLetters() {
        refresh();
        Device.giveFix(Device.fix(38.44, -105.24, 100f));
        // The first fix takes the US path and the second the place-name path, so accented letters
        // are checked in both replies.
        assertEquals("Cañon City, CO", prefs.getLocation());

        refresh();
        Device.giveFix(Device.fix(47.38, 8.54, 100f));
        assertEquals("Zürich, Zürich, Switzerland", prefs.getQuery());
    }

    @Test
    public void platformGeocoderGivesPostalQueryAndDisplayNameWithoutCountry() {
        // A matching address in the platform geocoder wins over GeoNames here. Its postal code
        // becomes the query, and the display name leaves out the country.
        Device.DeviceGeocoder.addresses.add(Device.DeviceGeocoder.address("94043", "Mountain View", "California",
                "United States", 37.42, -122.06));
        refresh();
        Device.giveFix(Device.fix(37.42, -122.06, 100f));

        assertEquals("94043", prefs.getQuery());
        assertEquals("Mountain View, California", prefs.getLocation());
        assertEquals("Mostly Sunny", new ForecastStore(app).getCurrentCondition());
    }

    @Test
    public void inaccurateFixIsIgnoredAndTheRefreshStillEndsInAWeatherUpdateAfterTheTimeout() {
        refresh();
        Device.giveFix(Device.fix(Device.LATITUDE, Device.LONGITUDE, 100f));
        // Clearing the forecast means the Sunny asserted at the end can only come from the second
        // refresh.
        new ForecastStore(app).resetForecast();

        refresh();
        // At 6000 metres the fix is too coarse, so the service keeps waiting rather than using it.
        Device.giveFix(Device.fix(40.75, -74.0, 6000f));
        assertTrue(Device.isRunning(UpdateLocationService.class));
        // Advancing the main looper 11 seconds lets the service's timeout fire. The service then
        // stops, and the weather update runs on the query stored by the first refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Device.runSystem();

        assertFalse(Device.isRunning(UpdateLocationService.class));
        assertEquals("62701", prefs.getQuery());
        assertEquals("Sunny", new ForecastStore(app).getCurrentCondition());
    }

    @Test
    public void customQueryWithoutMyLocationSkipsTheFixAndRefreshesTheWeather() {
        // With my location off and a query set, the refresh goes straight to the weather for that
        // query without waiting for a fix.
        prefs.setBooleanKey("prefs_use_my_location", false);
        prefs.setQuery("Tokyo");
        refresh();

        assertEquals("Tokyo", prefs.getQuery());
        assertEquals("Thunderstorm", new ForecastStore(app).getCurrentCondition());
    }
}
