/*
 * Calls the static helpers of WidgetUtils directly and checks date lines, temperature and wind
 * formatting, condition wording, city names and the daytime rule. setUp replaces the inherited
 * prefs with a new PreferenceStore on the same app. Settings written by one assertion stay set for
 * the following ones, so the order of the lines in each test matters.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** The rules the widget and forecast texts rest on. */
public class WidgetUtilsTest extends DeviceCase {

    private Resources res;

    @Before
    public void setUp() throws Exception {
        res = app.getResources();
        prefs = new PreferenceStore(app);
    }

    private String dateLine(String format, String extraInfo) {
        prefs.setStringKey("prefs_date_format", format);
        prefs.setStringKey("prefs_extra_info", extraInfo);
        // Date's deprecated constructor counts years from 1900 and months from zero, and the
        // expected strings show the day this gives at local midnight.
        return WidgetUtils.getDateWithExtraInfo(app, new Date(126, 2, 7));
    }

    @Test
    public void dateFormatsAndExtraInformation() {
        assertEquals("Sat, Mar 7", dateLine("0", "0"));
        assertEquals("Saturday, March 7", dateLine("1", "0"));
        assertEquals("2026/03/07", dateLine("4", "0"));
        assertEquals("07.03.2026", dateLine("9", "0"));
        // This offset stays set for the later lines too, not only for extra info 1.
        prefs.setStringKey("prefs_adjust_offset", "-400");
        assertEquals("03/07/2026 (Day 0)", dateLine("2", "1"));
        // A battery level of -1 is shown as --% rather than as a number.
        GlobalDataStore.setBatteryLevel(-1);
        assertEquals("03-07-2026 (--%)", dateLine("5", "3"));
        assertEquals("2026-03-07 (No alarm)", dateLine("7", "4"));
    }

    @Test
    public void temperaturesAndWindUnits() {
        // Integer.MIN_VALUE gives "-- °", with a space. With the flag set, 212 is converted from
        // Fahrenheit: (212 - 32) * 5 / 9 = 100.
        assertEquals("-- °", WidgetUtils.formatTemp(Integer.MIN_VALUE, true));
        assertEquals("100°", WidgetUtils.formatTemp(212, true));
        assertEquals("70°", WidgetUtils.formatTemp(70, false));
        assertEquals("--", WidgetUtils.formatWind(res, Integer.MIN_VALUE, 0, "N"));
        // Unit choice 5 is Beaufort: 14 mph is force 4, and the direction comes first.
        assertEquals("N @ 4 (Beaufort)", WidgetUtils.formatWind(res, 14, 5, "N"));
        // Choice 2 multiplies mph by 0.44704 and prints one decimal in the default locale (10 mph
        // gives 4.5 where the decimal mark is a point). A blank direction is left out.
        assertEquals(String.format("%.1f", 10 * 0.44704f) + " m/s", WidgetUtils.formatWind(res, 10, 2, " "));
        assertEquals("12 mph", WidgetUtils.formatWind(res, 12, 9, null));
    }

    @Test
    public void conditionsTakeTheNightWordingAndCityNameStopsAtTheComma() {
        // With the last flag set, Sunny takes its night wording, Clear. The later lines show that
        // casing is normalised, a leading Slight is dropped, unknown conditions pass through
        // unchanged and a blank condition becomes empty.
        assertEquals("Clear", WidgetUtils.getWeatherCondition(res, "Sunny", false, true));
        assertEquals("Mostly Sunny", WidgetUtils.getWeatherCondition(res, "mostly sunny", true, false));
        assertEquals("Chance of Rain", WidgetUtils.getWeatherCondition(res, "Slight Chance of Rain", true, false));
        assertEquals("Volcanic Ash", WidgetUtils.getWeatherCondition(res, "Volcanic Ash", true, false));
        assertEquals("", WidgetUtils.getWeatherCondition(res, " ", true, false));
        assertEquals("Springfield", WidgetUtils.getCityName("Springfield, IL"));
        assertEquals("", WidgetUtils.getCityName(null));
    }

    @Test
    public void daytimeComesFromStoredOrComputedSunTimes() {
        ForecastStore forecast = new ForecastStore(app);
        long now = System.currentTimeMillis();
        forecast.setSunriseTime(now - 3600000);
        forecast.setSunsetTime(now + 3600000);
        assertTrue(WidgetUtils.isDaytime(app));
        forecast.setSunriseTime(now + 3600000);
        forecast.setSunsetTime(now + 7200000);
        assertFalse(WidgetUtils.isDaytime(app));

        // With sunrise reset to 0, isDaytime works out the sun times from the stored coordinates
        // and writes them back to ForecastStore, where they are read below.
        forecast.setSunriseTime(0);
        prefs.setGeoLocation((float) Device.LATITUDE, (float) Device.LONGITUDE);
        boolean daytime = WidgetUtils.isDaytime(app);
        long sunrise = forecast.getSunriseTime();
        long sunset = forecast.getSunsetTime();
        // Day length varies through the year, so only rough bounds are checked: between 8 and 16
        // hours.
        assertTrue(sunrise > 0 && sunset - sunrise > 8 * 3600000 && sunset - sunrise < 16 * 3600000);
        // daytime is compared with the times just written rather than with a fixed value, so the
        // test holds at any hour.
        assertEquals(now >= sunrise && now <= sunset, daytime);
    }
}
