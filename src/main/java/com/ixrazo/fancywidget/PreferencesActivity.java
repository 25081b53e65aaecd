/*
 * Backs the widget's settings screen. It loads the preference tree from XML, wires click and
 * change listeners on known keys, and keeps summaries and enabled states in step with the values
 * held by PreferenceStore. A change passes through two listeners: onPreferenceChange sees the new
 * value before it is saved and can reject it or open a dialog or picker, and
 * onSharedPreferenceChanged runs after the save to update summaries, reschedule refreshes through
 * UpdateService, or mark that the widget needs redrawing. That mark, refreshRequested, becomes a
 * single ACTION_UPDATE_ALL service request when the screen pauses. refresh() rebuilds the
 * summaries on each resume, and background alpha changes run on a worker thread behind a modal
 * spinner.
 */
package com.ixrazo.fancywidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.flurry.android.FlurryAgent;

import java.util.Date;

/**
 * Acts as the pre-save change listener for a few chosen preferences and as the post-save
 * shared-preference listener for the whole screen. The second role is attached only between
 * onResume and onPause.
 */
public class PreferencesActivity extends PreferenceActivity
         implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Dialog ids
     */
    private static final int DLG_BASE = 0;
    /**
     * Ids passed to showDialog and handled in onCreateDialog. The activity builds each of these
     * managed dialogs once per id and reuses it on later showDialog calls.
     */
    private static final int DLG_ATTENTION = 1;
    private static final int DLG_SAVING = 2;
    private static final int DLG_NOTICE = 3;

    /**
     * Other Constants
     */
    private static final String WEB_ABOUT_URL = "http://www.widgetmaker.example/";
    /**
     * The help and about pages open through ACTION_VIEW. The market URI below is used both by the
     * upgrade preference and by the notice dialog's upgrade button.
     */
    private static final String WEB_HELP_URL = "http://www.widgetmaker.example/fancy-widget-faq/";
    private static final String FW_MARKET_URI = "market://details?id=com.ixrazo.fancywidgets";
    private static final String TAG = PreferencesActivity.class.getSimpleName();

    /**
     * Preference names
     */
    static final String KEY_EXTRA_INFO = "prefs_extra_info";
    /**
     * These keys must match the keys in the preference XML, because findPreference and the key
     * comparisons in both listeners use them. A key with no matching preference makes
     * findPreference return null, and the null checks below then skip that entry. They are
     * package-private, so other classes in this package can use the same keys.
     */
    static final String KEY_ADJUST_OFFSET = "prefs_adjust_offset";
    static final String KEY_LOCATION = "prefs_location";
    static final String KEY_ENGLISH_LOCATION = "prefs_english_location";
    static final String KEY_USE_GPS = "prefs_use_gps";
    static final String KEY_ALT_GEOCODER = "prefs_alt_geocoder";
    static final String KEY_ENGLISH_WEATHER = "prefs_english_weather";
    static final String KEY_TEMP_FORMAT = "prefs_temp_format";
    static final String KEY_USE_CELSIUS = "prefs_use_celsius";    
    static final String KEY_WIND_UNIT = "prefs_wind_unit";
    static final String KEY_AUTO_REFRESH = "prefs_auto_refresh_option";
    static final String KEY_REFRESH_UNLOCK = "prefs_refresh_unlock";
    static final String KEY_WAKEUP_REFRESH = "prefs_wakeup_refresh";
    static final String KEY_REFRESH_WIFI = "prefs_refresh_wifi";
    static final String KEY_REFRESH_INTERVAL = "prefs_refresh_interval";
    static final String KEY_REFRESH_STATUS = "prefs_refresh_status";
    static final String KEY_REFRESH_NOW = "prefs_refresh_now";
    static final String KEY_TEXT_COLOR = "prefs_text_color";
    static final String KEY_BACKGROUND_ALPHA = "prefs_background_alpha";
    static final String KEY_HIDE_BACKGROUND = "prefs_hide_background";
    static final String KEY_CLOCK_SKIN = "prefs_clock_skin";
    static final String KEY_WEATHER_SKIN = "prefs_weather_skin";
    static final String KEY_WIDGET_STYLE = "prefs_widget_style";
    static final String KEY_HIDE_ICON = "prefs_hide_icon";
    static final String KEY_HELP = "prefs_help";
    static final String KEY_ABOUT = "prefs_about";
    static final String KEY_CLOCK_TAP = "prefs_clock_tap";
    static final String KEY_DATE_TAP = "prefs_date_tap";
    static final String KEY_WEATHER_TAP = "prefs_weather_tap";
    static final String KEY_FORECAST_TAP = "prefs_forecast_tap";
    static final String KEY_UPGRADE = "prefs_upgrade";
    static final String KEY_INSTALLED_VERSION = "prefs_installed_version";
    static final String KEY_SHOW_NOTICE = "prefs_show_notice";
    static final String KEY_ZERO_PADDED_HOUR = "prefs_zero_padded_hour";
    static final String KEY_USE_24HR = "prefs_use_24hr";
    static final String KEY_USE_MY_LOCATION = "prefs_use_my_location";
    static final String KEY_DATE_FORMAT = "prefs_date_format";
    static final String KEY_FORECAST_ALPHA = "prefs_forecast_alpha";
    static final String KEY_FORECAST_WEBSITE = "prefs_forecast_website";
    static final String KEY_AUTO_SUNTIME = "prefs_auto_suntime";
    static final String KEY_SUNRISE_TIME = "prefs_sunrise_time";
    static final String KEY_SUNSET_TIME = "prefs_sunset_time";
    
    /**
     * Local variables
     */
    private PreferenceStore mPrefStore = null;
    /**
     * Null when the location service could not be obtained. The GPS branch of
     * onSharedPreferenceChanged checks for null before using it.
     */
    private LocationManager locationManager;
    /**
     * Set by change handlers that need the widget redrawn, and cleared in onPause when the single
     * ACTION_UPDATE_ALL request is sent. Several changes made in one visit therefore produce only
     * one update.
     */
    private boolean refreshRequested = false;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        // Must run before any findPreference call below. Each lookup in onCreate is null-checked,
        // so a key missing from the XML leaves that feature unwired instead of failing.
        addPreferencesFromResource(R.xml.preferences);
        // This store is shared by every handler in the class and by ApplyBackgroundAlphaTask on
        // its worker thread.
        mPrefStore = new PreferenceStore(this);

        // Get installed version and app name
        String appName = getString(R.string.app_name);
        // Stays empty if the package lookup fails. In that case the about title is built with an
        // empty version.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }

        // Init location manager
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        } catch (Exception e) {
            locationManager = null;
            Log.w(TAG, "Could not initialize location manager.");
        }
        
        // Setup listeners for EditTextPreference fields
        Preference adjustOffsetPref = findPreference(KEY_ADJUST_OFFSET);
        if (adjustOffsetPref != null) {
            // Offset input is validated and clamped in onPreferenceChange before it is stored.
            adjustOffsetPref.setOnPreferenceChangeListener(this);
        }
        
        // Setup intent to start SetLocationActivity
        Preference setLocationPref = findPreference(KEY_LOCATION);
        if (setLocationPref != null) {
            Intent intent = new Intent(this, SetLocationActivity.class);
            setLocationPref.setIntent(intent);
        }
        
        // Setup listener for ListPreference fields
        Preference refreshIntervalPref = findPreference(KEY_REFRESH_INTERVAL);
        Preference refreshNowPref = findPreference(KEY_REFRESH_NOW);
        if (refreshIntervalPref != null) {
            // Gets a pre-save check so that picking one of the first interval entries can show the
            // attention dialog.
            refreshIntervalPref.setOnPreferenceChangeListener(this);
        }
        if (refreshNowPref != null) {
            // Forces a location and weather update right away, then closes the screen. finish()
            // leads to onPause, which also sends ACTION_UPDATE_ALL if other changes were pending.
            refreshNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(PreferencesActivity.this, R.string.updating_location_weather,
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PreferencesActivity.this, UpdateService.class);
                    intent.setAction(UpdateService.ACTION_UPDATE_LOCATION);
                    intent.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED);
                    startService(intent);
                    finish();
                    return true;
                }
            });
        }

        // Setup intent for color picker & skin selector
        Preference textColorPref = findPreference(KEY_TEXT_COLOR);
        Preference clockSkinPref = findPreference(KEY_CLOCK_SKIN);
        Preference weatherSkinPref = findPreference(KEY_WEATHER_SKIN);
        if (textColorPref != null) {
            Intent textColorIntent = new Intent(this, ColorPickerActivity.class);
            textColorPref.setIntent(textColorIntent);     
        }
        if (clockSkinPref != null) {
            Intent clockSkinIntent = new Intent(this, SkinListActivity.class);
            // Both skin entries open the same list activity. The SKIN_TYPE extra selects clock or
            // weather skins.
            clockSkinIntent.putExtra(SkinListActivity.SKIN_TYPE, SkinListActivity.SKIN_CLOCK);
            clockSkinPref.setIntent(clockSkinIntent);
        }
        if (weatherSkinPref != null) {
            Intent weatherSkinIntent = new Intent(this, SkinListActivity.class);
            weatherSkinIntent.putExtra(SkinListActivity.SKIN_TYPE, SkinListActivity.SKIN_WEATHER);
            weatherSkinPref.setIntent(weatherSkinIntent);
        }

        // Setup listeners for tap action preferences
        Preference clockTapPref = findPreference(KEY_CLOCK_TAP);
        Preference dateTapPref = findPreference(KEY_DATE_TAP);
        Preference weatherTapPref = findPreference(KEY_WEATHER_TAP);
        Preference forecastTapPref = findPreference(KEY_FORECAST_TAP);
        // The four tap lists get a pre-save listener, so choosing the launch-app entry can open
        // AppPickerActivity at once.
        if (clockTapPref != null) {
            clockTapPref.setOnPreferenceChangeListener(this);
        }
        if (dateTapPref != null) {
            dateTapPref.setOnPreferenceChangeListener(this);
        }
        if (weatherTapPref != null) {
            weatherTapPref.setOnPreferenceChangeListener(this);
        }
        if (forecastTapPref != null) {
            forecastTapPref.setOnPreferenceChangeListener(this);
        }
        
        // Setup about link
        Preference aboutDialogPref = findPreference(KEY_ABOUT);
        if (aboutDialogPref != null) {
            aboutDialogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_ABOUT_URL));
                    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. When no activity
                    // handles the URL, a toast is shown instead of letting the exception escape.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(PreferencesActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            aboutDialogPref.setTitle(getString(R.string.about_title, appName, versionName));
            // Date.getYear returns the year minus 1900, so adding 1900 restores the full year for
            // the summary text.
            aboutDialogPref.setSummary(getString(R.string.about_summary, new Date().getYear() + 1900));
        }

        // Setup upgrade
        Preference upgradePref = findPreference(KEY_UPGRADE);
        if (upgradePref != null) {
            upgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                     // Unlike help and about, this launch adds no NEW_TASK flag. Any failure to
                     // open the market URI is ignored without a message.
                     Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(FW_MARKET_URI));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }
        
        // Setup help link
        Preference helpDialogPref = findPreference(KEY_HELP);
        if (helpDialogPref != null) {
            helpDialogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_HELP_URL));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(PreferencesActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
        
        if (mPrefStore.getShowNotice()) {
            // The notice appears on each creation until the user ticks the skip box and presses
            // either of its buttons.
            showDialog(DLG_NOTICE);
        }
    }
/* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop, so the pair brackets the time the
        // screen is visible.
        FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are rebuilt before the listener is attached, because stored values may have
        // changed while it was detached, for example on return from an activity started from this
        // screen.
        refresh();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Detached here, so shared-preference writes made while paused are not handled until
        // refresh() runs on the next resume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
        if (refreshRequested) {
            // Cleared before the service starts, so a later pause with no new changes sends
            // nothing.
            refreshRequested = false;
            Intent updateIntent = new Intent(this, UpdateService.class);
            updateIntent.setAction(UpdateService.ACTION_UPDATE_ALL);
            startService(updateIntent);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass. No preference state is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // dlg is final and assigned exactly once in each branch. Unknown ids go to the superclass,
        // whose default returns null.
        final Dialog dlg;
        switch (id) {
        case DLG_ATTENTION:
            dlg = new AlertDialog.Builder(this).setTitle(
                           getString(R.string.attention))
                                   .setMessage(getString(R.string.refresh_interval_msg))
                                   .setPositiveButton(R.string.btn_ok, null).create();
            break;
        case DLG_SAVING:
            // An indeterminate, non-cancelable spinner shown while ApplyBackgroundAlphaTask works.
            // The back key cannot close it, so only dismissSavingMsg removes it.
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(R.string.please_wait);
            progDialog.setMessage(getString(R.string.saving));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            dlg = progDialog;
            break;
        case DLG_NOTICE:
            LayoutInflater inflater = getLayoutInflater();
            View checkBoxLayout = inflater.inflate(R.layout.notice, null);
            // The checkbox is taken from the inflated layout, so both button handlers can read its
            // state at click time.
            final CheckBox skipNotice = (CheckBox) checkBoxLayout.findViewById(R.id.skip_notice);            
            dlg = new AlertDialog.Builder(this).setTitle(R.string.notice_title)
                    .setIcon(R.drawable.ic_launcher_new)
                    .setView(checkBoxLayout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(FW_MARKET_URI));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            
                            // Stores the inverse of the checkbox: ticked stores false, and
                            // onCreate then stops showing the notice. The flag is written after
                            // the market launch attempt, whether or not that launch succeeded.
                            mPrefStore.setShowNotice(!skipNotice.isChecked());
                        }
                    })
                    .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           mPrefStore.setShowNotice(!skipNotice.isChecked());
                           dialog.dismiss();
                        }
                    }).create();
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }
    
    /**
     * Show saving message
     */
    private void showSavingMsg() {
        showDialog(DLG_SAVING);
    }

    /**
     * Dismiss saving message
     */
    private void dismissSavingMsg() {
        try {
            // dismissDialog throws IllegalArgumentException when no dialog with this id was shown
            // through showDialog. The catch keeps onPostExecute from failing in that case.
            dismissDialog(DLG_SAVING);
        } catch (IllegalArgumentException e) {
        }
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // False is the default. Keys not handled below, and the adjust-offset branch, return
        // false, so the framework does not save newValue itself.
        boolean isValid = false;
        int idx = 0;
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Runs before the save, so the index comes from newValue rather than the stored entry.
            // findIndexOfValue returns -1 when newValue is not among the entry values, and
            // non-list preferences keep index 0.
            idx = listPreference.findIndexOfValue((String) newValue);
        }
        String key = preference.getKey();
        if (key.equals(KEY_ADJUST_OFFSET)) {
            EditTextPreference adjustOffsetPref = (EditTextPreference) preference;
            int value = 0;
            try {
                // A non-numeric or empty entry leaves value at 0. Traced through the clamp: "400"
                // becomes 365, "-500" becomes -365, and "abc" becomes 0.
                value = Integer.parseInt((String) newValue);
            } catch (Exception e) {
            }
            if (value < -365) {
                value = -365;
            }
            if (value > 365) {
                value = 365;
            }
            // The clamped value is stored here, so the raw input is rejected
            adjustOffsetPref.setText(String.valueOf(value));
            adjustOffsetPref.setSummary(String.valueOf(value));
            refreshRequested = true;
        } else if (key.equals(KEY_REFRESH_INTERVAL)) {
            // Entries at index 0, 1 and 2 show the attention dialog before the choice is saved. An
            // index of -1 from an unknown value also passes this test. The change is accepted
            // either way.
            if (idx < 3) {
                showDialog(DLG_ATTENTION);
            }
            isValid = true;
        } else if (key.equals(KEY_CLOCK_TAP)) {
            // For the clock, date and weather taps, index 2 is the launch-app choice; refresh()
            // also reads tap action 2 as an app. The app_type extra differs for each tap.
            if (idx == 2) {
                Intent intent = new Intent(this, AppPickerActivity.class);
                intent.putExtra("app_type", "app_clock");
                startActivity(intent);
            }
            isValid = true;
        } else if (key.equals(KEY_DATE_TAP)) {
            if (idx == 2) {
                Intent intent = new Intent(this, AppPickerActivity.class);
                intent.putExtra("app_type", "app_date");
                startActivity(intent);
            }
            isValid = true;
        } else if (key.equals(KEY_WEATHER_TAP)) {
            if (idx == 2) {
                Intent intent = new Intent(this, AppPickerActivity.class);
                intent.putExtra("app_type", "app_weather");
                startActivity(intent);
            }
            isValid = true;
        } else if (key.equals(KEY_FORECAST_TAP)) {
            // The forecast list is shifted by one. Index 2 is the custom website, which enables
            // the website field, and index 3 opens the app picker. For example, choosing index 3
            // disables the website field and starts the picker.
            Preference forecastWebsite = findPreference(KEY_FORECAST_WEBSITE);
            if (forecastWebsite != null) {
                forecastWebsite.setEnabled(idx == 2);
            }
            
            if (idx == 3) {
                Intent intent = new Intent(this, AppPickerActivity.class);
                intent.putExtra("app_type", "app_forecast");
                startActivity(intent);
            }
            isValid = true;
        }
        return isValid;
    }

    /* (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The branches that cast this value and set its summary need the key's preference to exist
        // on this screen.
        Preference preference = findPreference(key);
        
        // These keys only affect how the widget draws, so they just request the update that
        // onPause sends.
        if (key.equals(KEY_USE_24HR) || key.equals(KEY_ZERO_PADDED_HOUR) || key.equals(KEY_USE_CELSIUS)
                 || key.equals(KEY_HIDE_ICON)) {
            refreshRequested = true;
        } else if (key.equals(KEY_DATE_FORMAT) || key.equals(KEY_TEMP_FORMAT) || key.equals(KEY_WIND_UNIT) || key.equals(KEY_WIDGET_STYLE)
                || key.equals(KEY_CLOCK_TAP) || key.equals(KEY_DATE_TAP) || key.equals(KEY_WEATHER_TAP)
                || key.equals(KEY_FORECAST_TAP) || key.equals(KEY_SUNRISE_TIME) || key.equals(KEY_SUNSET_TIME)) {
            // After the save, getEntry returns the label of the stored value, so the summary names
            // the chosen option. For tap keys, refresh() replaces this with app-aware text on the
            // next resume, for example after returning from AppPickerActivity.
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
            refreshRequested = true;
        } else if (key.equals(KEY_EXTRA_INFO)) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
            Preference adjustOffsetPref = findPreference(KEY_ADJUST_OFFSET);
            if (adjustOffsetPref != null) {
                // The offset applies only to the day and week number extras. refresh() applies the
                // same rule and has to match it.
                int extraInfo = mPrefStore.getExtraInfoOption();
                if (extraInfo == PreferenceStore.EXTRA_DAY_NUMBER
                        || extraInfo == PreferenceStore.EXTRA_WEEK_NUMBER) {
                    adjustOffsetPref.setEnabled(true);
                } else {
                    adjustOffsetPref.setEnabled(false);
                }
            }
            refreshRequested = true;
        } else if (key.equals(KEY_USE_MY_LOCATION)) {
            Preference setLocationPref = findPreference(KEY_LOCATION);
            if (setLocationPref != null) {
                // Manual location is disabled while device location is in use. A forced location
                // update is sent whether the option was turned on or off.
                setLocationPref.setEnabled(!mPrefStore.useMyLocation());
            }
            Intent intent = new Intent(this, UpdateService.class);
            intent.setAction(UpdateService.ACTION_UPDATE_LOCATION);
            intent.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED);
            startService(intent);
        } else if (key.equals(KEY_USE_GPS)) {
            // Acts only when GPS was turned on. If the GPS provider is enabled, a forced location
            // update starts; otherwise a dialog offers the system location settings. Errors from
            // the provider check are ignored.
            if (mPrefStore.useGPS() && locationManager != null) {
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Intent intent = new Intent(this, UpdateService.class);
                        intent.setAction(UpdateService.ACTION_UPDATE_LOCATION);
                        intent.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED);
                        startService(intent);
                    } else {
                        buildAlertMessageNoGps();
                    }
                } catch (Exception e) {

                }
            }
        } else if (key.equals(KEY_AUTO_REFRESH)) {
            // Auto-refresh REFRESH_NEVER disables the interval, wake-up and Wi-Fi options. refresh()
            // applies the same rule when the screen resumes.
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
            ListPreference refreshInterval = (ListPreference) findPreference(KEY_REFRESH_INTERVAL);
            if (refreshInterval != null) {
                refreshInterval.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
            }
            Preference wakeupRefresh = findPreference(KEY_WAKEUP_REFRESH);
            if (wakeupRefresh != null) {
                wakeupRefresh.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
            }
            Preference refreshWifi = findPreference(KEY_REFRESH_WIFI);
            if (refreshWifi != null) {
                refreshWifi.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
            }

            // With auto refresh on, the next update is timed from the last update rather than from
            // now. A last update at time T with a 30-minute interval schedules T plus 30 minutes.
            // With it off, any pending update is cancelled.
            if (mPrefStore.getAutoRefresh()) {
                long interval = mPrefStore.getRefreshInterval();
                UpdateService.scheduleUpdate(
                        this,
                        mPrefStore.getLastUpdate() + interval);
            } else {
                UpdateService.cancelUpdate(this);
            }
            // Runs last, so the status text reflects the schedule just set.
            updateRefreshStatus();
        } else if (key.equals(KEY_REFRESH_INTERVAL)) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
            // Unlike the auto-refresh branch, nothing is cancelled here. With auto refresh off,
            // only the summary changes.
            if (mPrefStore.getAutoRefresh()) {
                long interval = mPrefStore.getRefreshInterval();
                UpdateService.scheduleUpdate(
                        this,
                        mPrefStore.getLastUpdate() + interval);
            }
            updateRefreshStatus();
        } else if (key.equals(KEY_WAKEUP_REFRESH)) {
            // Issues the same schedule time again so that it is made anew after the wake-up option
            // changes.
            if (mPrefStore.getAutoRefresh()) {
                long interval = mPrefStore.getRefreshInterval();
                UpdateService.scheduleUpdate(
                        this,
                        mPrefStore.getLastUpdate() + interval);
            }
        } else if (key.equals(KEY_HIDE_BACKGROUND)) {
            Preference bgAlphaPref = findPreference(KEY_BACKGROUND_ALPHA);
            if (bgAlphaPref != null) {
                // The alpha control is greyed out while the background is hidden, the same rule
                // refresh() applies.
                bgAlphaPref.setEnabled(!mPrefStore.hideBackground());
            }
            refreshRequested = true;
        } else if (key.equals(KEY_BACKGROUND_ALPHA)) {
            // The alpha work runs only when external storage is mounted. Otherwise a toast is
            // shown and no widget update is requested.
            if (WidgetUtils.isExtStorageMounted()) {
                try {
                    // A new task object is needed each time, because an AsyncTask instance can
                    // execute only once.
                    new ApplyBackgroundAlphaTask().execute();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                }
                refreshRequested = true;
            } else {
                Toast.makeText(this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
            }
        } else if (key.equals(KEY_FORECAST_WEBSITE)) {
            // Shows the stored website address as the summary.
            preference.setSummary(mPrefStore.getForecastWebsite());
        } else if (key.equals(KEY_AUTO_SUNTIME)) { 
                Preference sunriseTime = findPreference(KEY_SUNRISE_TIME);
                if (sunriseTime != null) {
                    // Manual sunrise and sunset entries are editable only while automatic times
                    // are off. refresh() enforces the same rule on resume.
                    sunriseTime.setEnabled(!mPrefStore.getAutoSuntime());
                }
                Preference sunsetTime = findPreference(KEY_SUNSET_TIME);
                if (sunsetTime != null) {
                    sunsetTime.setEnabled(!mPrefStore.getAutoSuntime());
                }
                refreshRequested = true;
            }
    }
    
    /**
     * Refresh summary data that may have changed
     */
    private void refresh() {
        // Update date summary
        ListPreference listPreference = (ListPreference) findPreference(KEY_DATE_FORMAT);
        // Each list summary is set to the label of its stored value. Every lookup in refresh() is
        // null-checked, so a key missing from the screen is skipped.
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }

        // Update extra info summary and related fields
        listPreference = (ListPreference) findPreference(KEY_EXTRA_INFO);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }

        int extraInfo = mPrefStore.getExtraInfoOption();
        Preference adjustOffsetPref = findPreference(KEY_ADJUST_OFFSET);
        if (adjustOffsetPref != null) {
            if (extraInfo == PreferenceStore.EXTRA_DAY_NUMBER
                    || extraInfo == PreferenceStore.EXTRA_WEEK_NUMBER) {
                adjustOffsetPref.setEnabled(true);
            } else {
                adjustOffsetPref.setEnabled(false);
            }
            // The summary shows the stored offset even while the field is disabled.
            adjustOffsetPref.setSummary(String.valueOf(mPrefStore.getAdjustOffset()));
        }
        
        // Set location summary
        Preference setLocationPref = findPreference(KEY_LOCATION);
        if (setLocationPref != null) {          
            // Disabled while device location is used, but the summary still shows the stored
            // location.
            setLocationPref.setEnabled(!mPrefStore.useMyLocation());
            setLocationPref.setSummary(mPrefStore.getLocation());
        }

        // Update temp summary
        listPreference = (ListPreference) findPreference(KEY_TEMP_FORMAT);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }

        // Update wind unit summary
        listPreference = (ListPreference) findPreference(KEY_WIND_UNIT);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }

        // Update auto refresh summary
        listPreference = (ListPreference) findPreference(KEY_AUTO_REFRESH);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }

        // Update refresh interval summary
        listPreference = (ListPreference) findPreference(KEY_REFRESH_INTERVAL);
        if (listPreference != null) {
            // The interval, wake-up and Wi-Fi options are enabled unless the auto-refresh option
            // is REFRESH_NEVER, matching the KEY_AUTO_REFRESH branch.
            listPreference.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
            listPreference.setSummary(listPreference.getEntry());
        }

        // Update wake up refresh enabled
        Preference wakeupRefresh = findPreference(KEY_WAKEUP_REFRESH);
        if (wakeupRefresh != null) {
            wakeupRefresh.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
        }

        // Update refresh wifi enabled
        Preference refreshWifi = findPreference(KEY_REFRESH_WIFI);
        if (refreshWifi != null) {
            refreshWifi.setEnabled(mPrefStore.getAutoRefreshOption() != PreferenceStore.REFRESH_NEVER);
        }
        
        // Update background alpha enabled
        Preference bgAlphaPref = findPreference(KEY_BACKGROUND_ALPHA);
        if (bgAlphaPref != null) {
            bgAlphaPref.setEnabled(!mPrefStore.hideBackground());
        }
        
        // Update widget style summary
        listPreference = (ListPreference) findPreference(KEY_WIDGET_STYLE);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
        }
        
        // Update clock tap summary
        listPreference = (ListPreference) findPreference(KEY_CLOCK_TAP);
        if (listPreference != null) {
            // Tap summaries come from the stored action rather than the list entry, so action 2
            // can name the picked app. Action 2 with a stored app gives the launch_app text with
            // its name; with no app stored, the text falls back to the action-1 wording. Values
            // outside 0 to 2 leave the summary unchanged.
            if (mPrefStore.getTapAction(KEY_CLOCK_TAP) == 0) {
                listPreference.setSummary(getString(R.string.do_nothing));
            } else if (mPrefStore.getTapAction(KEY_CLOCK_TAP) == 1) {
                listPreference.setSummary(getString(R.string.launch_config_screen));
            } else if (mPrefStore.getTapAction(KEY_CLOCK_TAP) == 2) {
                String app = mPrefStore.getTapApp(PreferenceStore.KEY_CLOCK_APP);
                if (app == null) {
                    listPreference.setSummary(getString(R.string.launch_config_screen));
                } else {
                    listPreference.setSummary(getString(R.string.launch_app, app));
                }
            }
        }

        // Update date tap summary
        listPreference = (ListPreference) findPreference(KEY_DATE_TAP);
        if (listPreference != null) {
            if (mPrefStore.getTapAction(KEY_DATE_TAP) == 0) {
                listPreference.setSummary(getString(R.string.do_nothing));
            } else if (mPrefStore.getTapAction(KEY_DATE_TAP) == 1) {
                listPreference.setSummary(getString(R.string.launch_config_screen));
            } else if (mPrefStore.getTapAction(KEY_DATE_TAP) == 2) {
                String app = mPrefStore.getTapApp(PreferenceStore.KEY_DATE_APP);
                if (app == null) {
                    listPreference.setSummary(getString(R.string.launch_config_screen));
                } else {
                    listPreference.setSummary(getString(R.string.launch_app, app));
                }
            }
        }

        // Update weather tap summary
        listPreference = (ListPreference) findPreference(KEY_WEATHER_TAP);
        if (listPreference != null) {
            if (mPrefStore.getTapAction(KEY_WEATHER_TAP) == 0) {
                listPreference.setSummary(getString(R.string.do_nothing));
            } else if (mPrefStore.getTapAction(KEY_WEATHER_TAP) == 1) {
                listPreference.setSummary(getString(R.string.launch_weather_forecast));
            } else if (mPrefStore.getTapAction(KEY_WEATHER_TAP) == 2) {
                String app = mPrefStore.getTapApp(PreferenceStore.KEY_WEATHER_APP);
                if (app == null) {
                    listPreference.setSummary(getString(R.string.launch_weather_forecast));
                } else {
                    listPreference.setSummary(getString(R.string.launch_app, app));
                }
            }
        }

        // Update forecast tap summary
        listPreference = (ListPreference) findPreference(KEY_FORECAST_TAP);
        if (listPreference != null) {
            if (mPrefStore.getTapAction(KEY_FORECAST_TAP) == 0) {
                listPreference.setSummary(getString(R.string.do_nothing));
            } else if (mPrefStore.getTapAction(KEY_FORECAST_TAP) == 1) {
                // In the forecast numbering, 1 is the default site, 2 is the custom site, and 3 is
                // an app. A null app at 3 falls back to the default-site text.
                listPreference.setSummary(getString(R.string.launch_default_forecast_website));
            } else if (mPrefStore.getTapAction(KEY_FORECAST_TAP) == 2) {
                listPreference.setSummary(getString(R.string.launch_custom_forecast_website));
            } else if (mPrefStore.getTapAction(KEY_FORECAST_TAP) == 3) {
                String app = mPrefStore.getTapApp(PreferenceStore.KEY_FORECAST_APP);
                if (app == null) {
                    listPreference.setSummary(getString(R.string.launch_default_forecast_website));
                } else {
                    listPreference.setSummary(getString(R.string.launch_app, app));
                }
            }
        }
        
        Preference forecastWebsite = findPreference(KEY_FORECAST_WEBSITE);
        if (forecastWebsite != null) {
            forecastWebsite.setSummary(mPrefStore.getForecastWebsite());
            // Enabled only for action 2, the custom website, matching the index test in
            // onPreferenceChange.
            forecastWebsite.setEnabled(mPrefStore.getTapAction(KEY_FORECAST_TAP) == 2);
        }
        
        // Update sunrise and sunset summaries
        listPreference = (ListPreference) findPreference(KEY_SUNRISE_TIME);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
            listPreference.setEnabled(!mPrefStore.getAutoSuntime());
        }
        listPreference = (ListPreference) findPreference(KEY_SUNSET_TIME);
        if (listPreference != null) {
            listPreference.setSummary(listPreference.getEntry());
            listPreference.setEnabled(!mPrefStore.getAutoSuntime());
        }        

        // Update refresh status summary
        updateRefreshStatus();
    }

    /**
     * Background alpha worker task
     *
     */
    private class ApplyBackgroundAlphaTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is up before any work
            // starts.
            showSavingMsg();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Off the UI thread, calls clearAlphaBitmap, then resetBackground on the shared store,
            // then applyBackgroundAlpha, in that order.
            SkinManager skinManager = new SkinManager(PreferencesActivity.this);
            skinManager.clearAlphaBitmap();
            mPrefStore.resetBackground();
            skinManager.applyBackgroundAlpha();
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Runs on the UI thread after the work ends and removes the spinner.
            dismissSavingMsg();
        }
    }
    
    /**
     * Update last update and refresh interval status
     */
    private void updateRefreshStatus() {
        Preference refreshStatus = findPreference(KEY_REFRESH_STATUS);
        if (refreshStatus != null) {
            StringBuilder sb = new StringBuilder();
            long lastUpdate = mPrefStore.getLastUpdate();
            boolean use24hr = mPrefStore.get24HourMode();
            // A last update of zero or less shows the never-refreshed text instead of a formatted
            // time.
            if (lastUpdate <= 0) {
                sb.append(getString(R.string.last_refresh, getString(R.string.never_refresh)));                
            } else {
                sb.append(getString(R.string.last_refresh, WidgetUtils.formatDateTime(lastUpdate, use24hr)));
            }
            if (mPrefStore.getAutoRefresh()) {
                // For example, lastUpdate at 1,000,000 ms with an interval of 1,800,000 ms gives a
                // next refresh at 2,800,000 ms, shown only while the current time is below it.
                // With lastUpdate at 0, the sum equals the interval, which is long past, so no
                // next-refresh line appears.
                long nextUpdate = lastUpdate + mPrefStore.getRefreshInterval();
                if (System.currentTimeMillis() < nextUpdate) {
                    sb.append("\n").append(getString(R.string.next_refresh, WidgetUtils.formatDateTime(nextUpdate, use24hr)));
                }
            }
            refreshStatus.setSummary(sb.toString());
        }
    }
    
    /**
     * Show "no gps" dialog
     */
    private void buildAlertMessageNoGps() {
        // Built and shown directly rather than through a managed dialog id. Its only button leads
        // to the location settings, and dismissing it any other way does nothing further.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_gps_title);
        builder.setMessage(R.string.no_gps_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(@SuppressWarnings("unused")  final DialogInterface dialog,
                    @SuppressWarnings("unused") final int id) {
                launchGPSOptions();
            }
        });
        builder.show();
    }

    /**
     * Launch gps options on device
     */
    private void launchGPSOptions() {
        // Opens the system location source settings in a new task. A toast is shown if no activity
        // can handle the request.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
        }
    }
}
