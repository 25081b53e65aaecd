/*
 * Covers the forecast screen, fed by a real GoogleWeather update that goes through Device's
 * replacement server. setUp stores a Paris location, fetches weather for it and records the update
 * time. The tests then open the activity and read its views. They also drive menu items and icon
 * taps, checking which service start or activity start each one queues.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixrazo.fancywidget.weather.GoogleWeather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The forecast screen. */
public class ForecastActivityTest extends DeviceCase {

    @Before
    public void setUp() throws Exception {
        prefs.setGeoLocation(48.86f, 2.35f);
        // The update must succeed, or every test below would read empty views.
        assertTrue(new GoogleWeather(app, "Paris").requestUpdate());
        prefs.setLastUpdate(System.currentTimeMillis());
    }

    private static String text(ForecastActivity screen, int id) {
        return Device.text(screen.getWindow().getDecorView(), id);
    }

    private ForecastActivity open() {
        return Robolectric.buildActivity(ForecastActivity.class).setup().get();
    }

    @Test
    public void showsCurrentConditionsFourDaysAndSunTimes() {
        prefs.setStringKey("prefs_temp_format", "1");
        // With wind unit 1, the wind is expected in km/h: 9 times 1.609344 is about 14.48, shown
        // as 14.5.
        prefs.setStringKey("prefs_wind_unit", "1");
        ForecastActivity screen = open();

        assertEquals("Paris", text(screen, R.id.location));
        assertEquals("54°", text(screen, R.id.temp));
        assertEquals("47°/55°", text(screen, R.id.range));
        assertEquals("Humidity: 82%", text(screen, R.id.humidity));
        assertEquals("Wind: SW @ " + String.format("%.1f", 9 * 1.609344f) + " km/h", text(screen, R.id.wind));
        // Day 3 is expected to be three days after today, named with a short English day name.
        String inThreeDays = new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        assertEquals(inThreeDays, text(screen, R.id.dow_day3));
        assertEquals("43°/55°", text(screen, R.id.temp_day3));
        assertTrue(text(screen, R.id.sunrise).startsWith("Sunrise: "));
        assertTrue(text(screen, R.id.last_update).startsWith("Last refresh: "));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_forecast).getVisibility());
    }

    @Test
    public void forecastOlderThanThreeDaysShowsTheNoForecastMessage() {
        // 4 days back is 345,600,000 ms, past the three-day limit, so the screen shows the
        // no-forecast message.
        new ForecastStore(app).setForecastTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        ForecastActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_forecast).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void menuRefreshesOrOpensTheSettings() {
        ActivityController<ForecastActivity> controller = Robolectric.buildActivity(ForecastActivity.class).setup();
        // clickMenuItem takes the menu item id. Id 1 asks UpdateService for a location update of
        // type 3 and closes the screen.
        shadowOf(controller.get()).clickMenuItem(1);
        Intent refresh = Device.nextServiceStart();
        assertEquals(UpdateService.ACTION_UPDATE_LOCATION, refresh.getAction());
        assertEquals(3, refresh.getIntExtra(UpdateService.UPDATE_TYPE, 0));
        assertTrue(controller.get().isFinishing());

        // A new screen is opened because the refresh closed the first one.
        ForecastActivity screen = open();
        shadowOf(screen).clickMenuItem(0);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iconTapFollowsTheForecastTapSetting() {
        ForecastActivity screen = open();
        View icon = screen.findViewById(R.id.icon_day0);

        icon.performClick();
        // With no tap setting stored, the icon is expected to open a URL with the encoded place,
        // Paris, Ile-de-France, as its query.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("setloc?q=Paris%2C+Ile-de-France"));

        prefs.setStringKey("prefs_forecast_tap", "2");
        // The surrounding spaces are expected to be trimmed from the website before it is opened.
        prefs.setStringKey("prefs_forecast_website", " http://forecast.example/ ");
        icon.performClick();
        assertEquals("http://forecast.example/", shadowOf(screen).getNextStartedActivity().getDataString());

        prefs.setStringKey("prefs_forecast_tap", "3");
        prefs.setTapApp(PreferenceStore.KEY_FORECAST_PKG, "com.example.weather");
        prefs.setTapApp(PreferenceStore.KEY_FORECAST_ACT, "com.example.weather.Main");
        icon.performClick();
        assertEquals("com.example.weather.Main", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        prefs.setStringKey("prefs_forecast_tap", "0");
        icon.performClick();
        // Tap setting 0 starts nothing, so the queue of started activities is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
