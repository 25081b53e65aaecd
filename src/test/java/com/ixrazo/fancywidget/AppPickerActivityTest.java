/*
 * Covers the app picker in a Robolectric run. setUp registers two launcher apps with the shadow
 * package manager, and open starts the picker for the weather tap. row finds a list position by
 * the label the adapter draws. Both tests click through the list and buttons and check
 * PreferenceStore afterwards. The second test also checks the launch intent WidgetUtils builds
 * from the stored package and class.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Choosing the app a tap action launches. */
public class AppPickerActivityTest extends DeviceCase {

    @Before
    public void setUp() throws Exception {
        // The intent must equal the one AppPickerActivity queries with, so the shadow returns
        // these entries for that query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launchable("Weather Radar", "com.example.radar", ".Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launchable("Almanac", "com.example.almanac", ".Start"));
    }

    private static ResolveInfo launchable(String label, String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        // nonLocalizedLabel gives a display name with no string resource, and the picker sorts and
        // shows by that name.
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The full class name, such as com.example.radar.Main, is what the picker stores.
        info.activityInfo.name = packageName + activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    private AppPickerActivity open() {
        // setup() takes the activity through create, start and resume, so the list and buttons
        // exist when this returns.
        return Robolectric.buildActivity(AppPickerActivity.class, new Intent().putExtra("app_type", "app_weather")).setup().get();
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is drawn fresh with a null convertView, so the label read is this
            // position's label and not that of a reused row.
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText().toString().equals(label)) {
                return i;
            }
        }
        // An AssertionError fails the test with the missing label named.
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void okStoresTheCheckedAppThatTheWeatherTapThenLaunches() {
        AppPickerActivity screen = open();
        ListView list = screen.getListView();
        // Almanac sorts before Weather Radar, so this checks the display-name sort.
        assertTrue(row(list, "Almanac") < row(list, "Weather Radar"));

        int radar = row(list, "Weather Radar");
        // performItemClick reaches onListItemClick, which moves mChecked.
        list.performItemClick(null, radar, radar);
        assertTrue(((CheckBox) list.getAdapter().getView(radar, null, list).findViewById(R.id.app_checked)).isChecked());
        screen.findViewById(R.id.btn_ok).performClick();

        assertEquals("Weather Radar", prefs.getTapApp(PreferenceStore.KEY_WEATHER_APP));
        // The tap setting 2 makes getTapIntent launch the stored app. com.example.radar.Main then
        // shortens to com.example.radar/.Main, because the class starts with the package name.
        prefs.setStringKey("prefs_weather_tap", "2");
        Intent tap = WidgetUtils.getTapIntent(app, "prefs_weather_tap", PreferenceStore.KEY_WEATHER_PKG,
                PreferenceStore.KEY_WEATHER_ACT, ".ForecastActivity");
        assertEquals("com.example.radar/.Main", tap.getComponent().flattenToShortString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedAppStartsCheckedCancelKeepsItAndClearRemovesIt() {
        // All three keys are stored before open, so onCreate finds Almanac and checks its row.
        prefs.setTapApp(PreferenceStore.KEY_WEATHER_APP, "Almanac");
        prefs.setTapApp(PreferenceStore.KEY_WEATHER_PKG, "com.example.almanac");
        prefs.setTapApp(PreferenceStore.KEY_WEATHER_ACT, "com.example.almanac.Start");
        AppPickerActivity screen = open();
        ListView list = screen.getListView();
        int almanac = row(list, "Almanac");
        assertTrue(((CheckBox) list.getAdapter().getView(almanac, null, list).findViewById(R.id.app_checked)).isChecked());

        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals("Almanac", prefs.getTapApp(PreferenceStore.KEY_WEATHER_APP));

        // A fresh picker is opened, because Cancel finished the first one.
        open().findViewById(R.id.btn_clear).performClick();
        assertNull(prefs.getTapApp(PreferenceStore.KEY_WEATHER_APP));
        assertNull(prefs.getTapApp(PreferenceStore.KEY_WEATHER_ACT));
    }
}
