/*
 * Walks through one widget on a simulated home screen. Device sets up the system, adds and updates
 * a widget, and gives it a location fix. The test reads the widget's views and prints them, then
 * taps the clock and the weather icon. Each tap queues an activity, which open builds from the
 * queued intent before its views are printed. It checks nothing and fails only if a step throws.
 */
package com.ixrazo.fancywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: one widget on a Robolectric home screen, updated as the system would, with a network
 * fix in Springfield, Illinois. Prints what the widget shows, then taps its clock and its icon
 * and prints what the screens that open show.
 * Run: mvn -q test -Dtest=HomeScreenStart
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart {

    @Test
    public void start() throws Exception {
        Application app = Device.setUp();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = Device.addWidget(app);
        // A network fix with 50 metres accuracy; giveFix runs the system until the widget's
        // location update has settled.
        Device.giveFix(Device.fix(Device.LATITUDE, Device.LONGITUDE, 50f));

        View widget = home.getViewFor(widgetId);
        System.out.println("Widget");
        // The clock is made of images, so digit turns each image back into its text.
        System.out.println("  clock:     " + digit(widget, R.id.hour_tens) + digit(widget, R.id.hour_units) + ":"
                + digit(widget, R.id.minute_tens) + digit(widget, R.id.minute_units) + " " + digit(widget, R.id.am_pm));
        for (int id : new int[] {R.id.date, R.id.location, R.id.condition, R.id.temp, R.id.high, R.id.low}) {
            // Pads the view's resource name with its colon to 10 characters, so the values line up
            // in one column.
            System.out.println(String.format("  %-10s %s", app.getResources().getResourceEntryName(id) + ":", Device.text(widget, id)));
        }

        widget.findViewById(R.id.clock).performClick();
        Activity settings = open(app);
        System.out.println("Clock tap opens " + settings.getClass().getSimpleName());
        System.out.println("  location:  " + ((PreferencesActivity) settings).findPreference("prefs_location").getSummary());
        // Continuation lines of the summary are indented to line up under the first line's text.
        System.out.println("  refresh:   " + ((PreferencesActivity) settings).findPreference("prefs_refresh_status").getSummary().toString().replace("\n", "\n             "));

        widget.findViewById(R.id.icon).performClick();
        Activity forecast = open(app);
        System.out.println("Icon tap opens " + forecast.getClass().getSimpleName());
        for (int id : new int[] {R.id.location, R.id.condition, R.id.temp, R.id.range, R.id.humidity, R.id.wind,
                R.id.dow_day0, R.id.temp_day0, R.id.dow_day1, R.id.temp_day1, R.id.dow_day2, R.id.temp_day2,
                R.id.dow_day3, R.id.temp_day3}) {
            System.out.println(String.format("  %-10s %s", app.getResources().getResourceEntryName(id) + ":", Device.text(forecast.getWindow().getDecorView(), id)));
        }
    }

    /** Starts the activity that the last tap asked for. */
    private static Activity open(Application app) throws Exception {
        // Takes the intent that the last tap queued. Building the activity with that intent hands
        // its extras to the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A clock image by the drawable it shows: n0 to n9 as the digit, am and pm as they are. */
    private static String digit(View root, int id) {
        String name = Device.image(root, id);
        // A hidden view, or one with no drawable, prints as empty, as it would look on the home
        // screen.
        if (root.findViewById(id).getVisibility() != View.VISIBLE || name == null) {
            return "";
        }
        // A digit drawable such as n7 prints as 7; any other name, such as am or pm, prints
        // unchanged.
        return name.matches("n\\d") ? name.substring(1) : name;
    }
}
