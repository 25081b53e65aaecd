/*
 * Builds the real PreferencesActivity with Robolectric and checks how its preferences react to
 * stored values and to user actions. The tests drive the screen without showing list dialogs. pick
 * replays a list choice through the preference's change listener, and press clicks a dialog button
 * and then drains the main looper so posted work finishes before any assertion. Side effects are
 * read back from the shadows: started activities, the latest dialog and toast, the scheduled alarm
 * and the files written under external storage. setUp turns the first-run notice off so it does
 * not become the latest dialog in every test.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen on preferences.xml. */
public class PreferencesActivityTest extends DeviceCase {

    @Before
    public void setUp() throws Exception {
        prefs.setShowNotice(false);
    }

    private PreferencesActivity open() {
        // setup runs create, start and resume, so listeners and summaries are in place when it
        // returns.
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /** What a list dialog does with the picked value. */
    private static void pick(Preference preference, String value) {
        // Mirrors ListPreference: the listener sees the new value before it is saved and may veto
        // it. Only an accepted value, or one with no listener, is stored.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            ((ListPreference) preference).setValue(value);
        }
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesAndEnabledStatesFollowTheStoredSettings() {
        // Each value written here drives one summary or enabled state asserted below, so all of
        // them must be stored before the screen opens.
        prefs.setStringKey("prefs_date_format", "3");
        prefs.setStringKey("prefs_auto_refresh_option", "3");
        prefs.setStringKey("prefs_clock_tap", "2");
        prefs.setTapApp(PreferenceStore.KEY_CLOCK_APP, "Alarm Clock");
        prefs.setStringKey("prefs_forecast_tap", "2");
        prefs.setBooleanKey("prefs_hide_background", true);
        prefs.setLocation("Springfield, IL");
        PreferencesActivity screen = open();

        assertEquals("DD/MM/YYYY", screen.findPreference("prefs_date_format").getSummary());
        // The day offset stays disabled until extra info is set to 1, Day number, as the pick at
        // the end shows.
        assertFalse(screen.findPreference("prefs_adjust_offset").isEnabled());
        assertEquals("Springfield, IL", screen.findPreference("prefs_location").getSummary());
        assertFalse(screen.findPreference("prefs_location").isEnabled());
        // Auto refresh option 3 never refreshes, so the interval is greyed out. Hiding the
        // background likewise disables the alpha setting.
        assertFalse(screen.findPreference("prefs_refresh_interval").isEnabled());
        assertFalse(screen.findPreference("prefs_background_alpha").isEnabled());
        assertEquals("Launch Alarm Clock", screen.findPreference("prefs_clock_tap").getSummary());
        assertTrue(screen.findPreference("prefs_forecast_website").isEnabled());
        assertFalse(screen.findPreference("prefs_sunrise_time").isEnabled());
        // No last update is stored, so the status reads never.
        assertEquals("Last refresh: never", screen.findPreference("prefs_refresh_status").getSummary());

        pick(screen.findPreference("prefs_extra_info"), "1");
        assertTrue(screen.findPreference("prefs_adjust_offset").isEnabled());
        assertEquals("Day number", screen.findPreference("prefs_extra_info").getSummary());
    }

    @Test
    public void refreshNowStartsAForcedLocationRefreshAndCloses() {
        PreferencesActivity screen = open();
        // Passing null works because this click listener makes no use of the preference it is
        // given.
        screen.findPreference("prefs_refresh_now").getOnPreferenceClickListener().onPreferenceClick(null);

        Intent refresh = Device.nextServiceStart();
        assertEquals(UpdateService.ACTION_UPDATE_LOCATION, refresh.getAction());
        // 3 is the forced update type, the same value a search in SetLocationActivity sends.
        assertEquals(3, refresh.getIntExtra(UpdateService.UPDATE_TYPE, 0));
        assertEquals("Updating location and weather…", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shortIntervalWarnsAndReschedulesFromTheLastUpdate() {
        // The last update was a minute ago and interval 0 is 900000 ms, fifteen minutes. The next
        // alarm therefore lands at lastUpdate + 900000, not fifteen minutes from now.
        long lastUpdate = System.currentTimeMillis() - 60000;
        prefs.setLastUpdate(lastUpdate);
        PreferencesActivity screen = open();

        pick(screen.findPreference("prefs_refresh_interval"), "0");
        assertEquals("Attention", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(lastUpdate + 900000, Device.alarm().triggerAtTime);
        assertTrue(screen.findPreference("prefs_refresh_status").getSummary().toString().contains("\nNext refresh: "));
    }

    @Test
    public void gpsWithItsProviderOffOffersTheLocationSettings() {
        PreferencesActivity screen = open();
        // The provider is switched off after the screen opens, and only turning GPS on raises the
        // dialog, so the check runs when the setting changes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        prefs.setBooleanKey("prefs_use_gps", true);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS is disabled", shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void noticeIsShownUntilSkippedAndLinksOpen() {
        prefs.setShowNotice(true);
        PreferencesActivity screen = open();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.skip_notice)).setChecked(true);
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getShowNotice());

        screen.findPreference("prefs_help").getOnPreferenceClickListener().onPreferenceClick(null);
        // Help opens its page through a view intent, and the about entry's title starts with the
        // app name.
        assertEquals("http://www.widgetmaker.example/fancy-widget-faq/", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.findPreference("prefs_about").getTitle().toString().startsWith("Fancy Widget"));
    }

    @Test
    public void dayOffsetIsClampedAndTapActionTwoOpensTheAppPicker() {
        PreferencesActivity screen = open();
        EditTextPreference offset = (EditTextPreference) screen.findPreference("prefs_adjust_offset");
        // 400 is past the 365 limit. The listener rejects it, so 400 is never saved, and it writes
        // 365 to both the text field and the store instead.
        assertFalse(offset.getOnPreferenceChangeListener().onPreferenceChange(offset, "400"));
        assertEquals("365", offset.getText());
        assertEquals(365, prefs.getAdjustOffset());

        // Tap action 2 launches a chosen app, so picking it opens AppPickerActivity for the clock
        // slot. The action is still stored, because the listener accepts it.
        pick(screen.findPreference("prefs_clock_tap"), "2");
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("app_clock", picker.getStringExtra("app_type"));
        assertEquals(2, prefs.getTapAction("prefs_clock_tap"));
    }

    @Test
    public void newBackgroundAlphaMakesTranslucentBackgroundCopies() {
        PreferencesActivity screen = open();
        // The seek-bar dialog opens from the preference's protected onClick, hence the reflective
        // call.
        ReflectionHelpers.callInstanceMethod(screen.findPreference("prefs_background_alpha"), "onClick");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The seek bar is the second child of the view that holds the dialog's message.
        SeekBar seekBar = (SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.message).getParent()).getChildAt(1);
        seekBar.setProgress(50);
        // Saving alpha 50 renames the backgrounds with a _50 suffix and writes translucent copies
        // into the cache folder, including one for the small landscape base.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(50, prefs.getBackgroundAlpha());
        assertEquals("default_base_50.png", prefs.getBackground(PreferenceStore.KEY_BG_NORMAL));
        File cache = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidget/cache");
        assertTrue(new File(cache, "default_base_small_land_50.png").length() > 0);
    }
}
