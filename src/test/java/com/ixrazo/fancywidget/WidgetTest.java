/*
 * Draws the widget by applying the RemoteViews from FancyHome.buildUpdate to a fresh FrameLayout,
 * then reads texts, image names, visibility and click targets from the views. Each test first
 * writes a forecast through ForecastStore and settings through the inherited prefs, and only then
 * draws, so every draw reflects what was just stored. The default time zone is saved per test
 * instance and restored after each test, because drawAtThreePm replaces it.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The widget on the home screen and what buildUpdate draws. */
public class WidgetTest extends DeviceCase {

    /**
     * JUnit builds a new instance for every test, so this holds the zone that test started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The location is stored with its state, and the widget is expected to show only the part
     * before the comma.
     */
    private void storeForecast(String condition, int temp, int high, int low) {
        ForecastStore forecast = new ForecastStore(app);
        forecast.setCurrentCondition(condition);
        forecast.setCurrentTemp(temp);
        forecast.setCurrentHigh(high);
        forecast.setCurrentLow(low);
        prefs.setLocation("Springfield, IL");
    }

    private View draw() {
        // apply inflates the layout and runs the RemoteViews actions, so the result can be
        // searched with findViewById without a widget host.
        return FancyHome.buildUpdate(app).apply(app, new FrameLayout(app));
    }

    /** Draws at a local time of 15:xx, shifting the default zone, and redraws across an hour change. */
    private View drawAtThreePm() {
        View views;
        Date now;
        do {
            now = new Date();
            // Sets the offset so the local hour becomes 15. For example, at 9:xx local under a
            // UTC-5 default (offset -18000000), the offset becomes 6 * 3600000 - 18000000 =
            // 3600000, which is UTC+1, where 14:xx UTC reads 15:xx.
            TimeZone.setDefault(new SimpleTimeZone((15 - now.getHours()) * 3600000 + zone.getOffset(now.getTime()), "T"));
            views = draw();
        } while (new Date().getHours() != 15);
        return views;
    }

    @Test
    public void updateBroadcastRedrawsTheWidgetFromCachedWeatherAndRearmsTheAlarm() {
        storeForecast("Rain", 55, 60, 40);
        // The last assertion expects the alarm at exactly lastUpdate plus the refresh interval, so
        // the alarm must be set from this stored time and not from the current time.
        long lastUpdate = System.currentTimeMillis() - 60000;
        prefs.setLastUpdate(lastUpdate);
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // The assertions below read the host's view for this id, so they pass only if adding the
        // widget drew it from the stored forecast.
        int widgetId = Device.addWidget(app);

        View widget = home.getViewFor(widgetId);
        assertEquals("Springfield", Device.text(widget, R.id.location));
        assertEquals("Rain", Device.text(widget, R.id.condition));
        assertEquals("55°", Device.text(widget, R.id.temp));
        assertEquals("60°", Device.text(widget, R.id.high));
        assertEquals("40°", Device.text(widget, R.id.low));
        assertEquals("weather_rain", Device.image(widget, R.id.icon));
        // The minute digit depends on the clock, so only its form is checked: n followed by one
        // digit.
        assertTrue(Device.image(widget, R.id.minute_units).matches("n\\d"));
        assertEquals(lastUpdate + prefs.getRefreshInterval(), Device.alarm().triggerAtTime);

        // performClick fires the pending intents set on the clock and the icon, and the next
        // started activity shows each intent's target.
        widget.findViewById(R.id.clock).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.icon).performClick();
        assertEquals(ForecastActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hourFollowsTwelveHourModePaddingAndTwentyFourHourMode() {
        // In twelve-hour mode, 15:xx shows as 3 pm, with the tens digit hidden rather than drawn
        // as 0.
        View twelve = drawAtThreePm();
        assertEquals(View.GONE, twelve.findViewById(R.id.hour_tens).getVisibility());
        assertEquals("n3", Device.image(twelve, R.id.hour_units));
        assertEquals("pm", Device.image(twelve, R.id.am_pm));

        // The settings pile up, so padding is still on when 24-hour mode is added below, and 15
        // then fills both digits.
        prefs.setBooleanKey("prefs_zero_padded_hour", true);
        View padded = drawAtThreePm();
        assertEquals("n0", Device.image(padded, R.id.hour_tens));
        assertEquals("n3", Device.image(padded, R.id.hour_units));

        prefs.setBooleanKey("prefs_use_24hr", true);
        View full = drawAtThreePm();
        assertEquals("n1", Device.image(full, R.id.hour_tens));
        assertEquals("n5", Device.image(full, R.id.hour_units));
        assertEquals(View.GONE, full.findViewById(R.id.am_pm).getVisibility());
    }

    @Test
    public void withoutConditionTheTemperaturesAreBlank() {
        // An empty condition blanks the temperature and the high indicator and leaves the icon
        // with no image, even though temp is 55.
        storeForecast("", 55, 60, 40);
        View widget = draw();
        assertEquals("", Device.text(widget, R.id.temp));
        assertEquals("", Device.text(widget, R.id.high_indicator));
        assertNull(Device.image(widget, R.id.icon));
    }

    @Test
    public void styleColourHiddenIconAndHiddenBackground() {
        storeForecast("Sunny", 70, 75, 50);
        prefs.setStringKey("prefs_widget_style", "1");
        prefs.setWidgetTextColor(Color.RED);
        prefs.setBooleanKey("prefs_hide_icon", true);
        prefs.setBooleanKey("prefs_hide_background", true);

        View widget = draw();
        // A second buildUpdate call is made only to read the layout id that style 1 selects.
        assertEquals(R.layout.new_home_widget, FancyHome.buildUpdate(app).getLayoutId());
        assertEquals(Color.RED, ((TextView) widget.findViewById(R.id.temp)).getCurrentTextColor());
        assertNull(Device.image(widget, R.id.icon));
        // INVISIBLE keeps the background's space in the layout, whereas GONE would remove it.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.base).getVisibility());
    }

    @Test
    public void clockSkinOnExternalStorageReplacesTheBundledDigits() throws Exception {
        // The digits come from a folder named after the skin. Empty files are enough, because only
        // the chosen Uri is checked.
        File skin = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidget/clockskins/neon");
        skin.mkdirs();
        for (int digit = 0; digit < 10; digit++) {
            new FileOutputStream(new File(skin, "n" + digit + ".png")).close();
        }
        prefs.setClockSkin("neon");

        ImageView units = (ImageView) draw().findViewById(R.id.minute_units);
        // ImageView has no public getter for an image set by Uri, so the private mUri field is
        // read by reflection.
        Uri shown = ReflectionHelpers.getField(units, "mUri");
        assertTrue(shown.getPath().startsWith(skin.getAbsolutePath() + "/n"));
    }
}
