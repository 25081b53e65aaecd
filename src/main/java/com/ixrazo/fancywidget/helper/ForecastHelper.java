/*
 * Keeps the latest weather forecast in a private SharedPreferences file, with typed getters and
 * setters for the current conditions, four daily slots indexed 0 to 3, and the sunrise, sunset and
 * forecast times. Every public accessor maps to a constant key and goes through one of the private
 * helpers for String, int or long. Each helper has its own empty marker: null for strings,
 * Integer.MIN_VALUE for ints and 0 for longs. Setters commit at once, so values persist and any
 * instance opened on the same file reads them. resetForecast returns most of the forecast to those
 * markers.
 */
package com.ixrazo.fancywidget.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixrazo.fancywidget.PreferencesActivity;
import com.ixrazo.fancywidget.R;

public class ForecastHelper {
    /**
     * File name given to getSharedPreferences; every instance built from the same app opens the
     * same store, so all helpers share these values.
     */
    private static final String PREFS_NAME = "FancyWidgetForecast";
    /**
     * Keys for the current conditions; the temp, high, low and wind speed entries hold ints, the
     * others strings.
     */
    private static final String KEY_CURRENT_CONDITION = "current_condition";
    private static final String KEY_CURRENT_URL = "current_url";
    private static final String KEY_CURRENT_TEMP = "current_temp";
    private static final String KEY_CURRENT_HIGH = "current_high";
    private static final String KEY_CURRENT_LOW = "current_low";
    private static final String KEY_CURRENT_HUMIDITY = "current_humidity";
    private static final String KEY_CURRENT_WIND_SPEED = "current_wind_speed";
    private static final String KEY_CURRENT_WIND_DIRECTION = "current_wind_direction";
    /**
     * Per-day keys for slots 0 to 3, chosen by a switch in each day-indexed method; a fifth day
     * would need new keys here, a new case in every switch and a wider loop in resetForecast.
     */
    private static final String KEY_DAY0_DAYOFWEEK = "day0_dayofweek";
    private static final String KEY_DAY0_CONDITION = "day0_condition";
    private static final String KEY_DAY0_URL = "day0_url";
    private static final String KEY_DAY0_HIGH = "day0_high";
    private static final String KEY_DAY0_LOW = "day0_low";
    private static final String KEY_DAY1_DAYOFWEEK = "day1_dayofweek";
    private static final String KEY_DAY1_CONDITION = "day1_condition";
    private static final String KEY_DAY1_URL = "day1_url";
    private static final String KEY_DAY1_HIGH = "day1_high";
    private static final String KEY_DAY1_LOW = "day1_low";
    private static final String KEY_DAY2_DAYOFWEEK = "day2_dayofweek";
    private static final String KEY_DAY2_CONDITION = "day2_condition";
    private static final String KEY_DAY2_URL = "day2_url";
    private static final String KEY_DAY2_HIGH = "day2_high";
    private static final String KEY_DAY2_LOW = "day2_low";
    private static final String KEY_DAY3_DAYOFWEEK = "day3_dayofweek";
    private static final String KEY_DAY3_CONDITION = "day3_condition";
    private static final String KEY_DAY3_URL = "day3_url";
    private static final String KEY_DAY3_HIGH = "day3_high";
    private static final String KEY_DAY3_LOW = "day3_low";
    /**
     * Long-valued keys; a missing one reads as 0 through getLongKey.
     */
    private static final String KEY_SUNRISE_TIME = "sunrise_time";
    private static final String KEY_SUNSET_TIME = "sunset_time";
    private static final String KEY_FORECAST_TIME = "forecast_time";

    /**
     * Both fields are assigned once in the constructor; the null checks in the helpers turn a
     * missing store into the empty markers rather than a NullPointerException.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Used only by setDayofWeek to turn day names into localized short labels.
     */
    private Resources mRes = null;

    public ForecastHelper(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mRes = context.getResources();

        // Runs on every construction, after this helper's own fields are ready; setGeoLocation
        // later calls the same class statically.
        PreferencesActivity.initPreferences(context);
    }

    public String getCurrentCondition() {
        return getStringKey(KEY_CURRENT_CONDITION);
    }

    public void setCurrentCondition(String currCondition) {
        setStringKey(KEY_CURRENT_CONDITION, currCondition);
    }

    public String getCurrentURL() {
        return getStringKey(KEY_CURRENT_URL);
    }

    public void setCurrentURL(String currURL) {
        setStringKey(KEY_CURRENT_URL, currURL);
    }

    public int getCurrentTemp() {
        return getIntKey(KEY_CURRENT_TEMP);
    }

    public void setCurrentTemp(int currTemp) {
        setIntKey(KEY_CURRENT_TEMP, currTemp);
    }

    public int getCurrentHigh() {
        return getIntKey(KEY_CURRENT_HIGH);
    }

    public void setCurrentHigh(int currHigh) {
        setIntKey(KEY_CURRENT_HIGH, currHigh);
    }

    public int getCurrentLow() {
        return getIntKey(KEY_CURRENT_LOW);
    }

    public void setCurrentLow(int currLow) {
        setIntKey(KEY_CURRENT_LOW, currLow);
    }

    /**
     * Humidity is kept as text, unlike temperature and wind speed, so a missing value comes back
     * as null rather than Integer.MIN_VALUE.
     */
    public String getCurrentHumidity() {
        return getStringKey(KEY_CURRENT_HUMIDITY);
    }

    public void setCurrentHumidity(String currHumidity) {
        setStringKey(KEY_CURRENT_HUMIDITY, currHumidity);
    }

    public int getCurrentWindSpeed() {
        return getIntKey(KEY_CURRENT_WIND_SPEED);
    }

    public void setCurrentWindSpeed(int currWindSpeed) {
        setIntKey(KEY_CURRENT_WIND_SPEED, currWindSpeed);
    }

    public String getCurrentWindDirection() {
        return getStringKey(KEY_CURRENT_WIND_DIRECTION);
    }

    public void setCurrentWindDirection(String currWindDirection) {
        setStringKey(KEY_CURRENT_WIND_DIRECTION, currWindDirection);
    }

    /**
     * Returns the stored short label for the slot, or null when day is outside 0 to 3 or nothing
     * is stored.
     */
    public String getDayofWeek(int day) {
        String key;
        switch (day) {
        case 0:
            key = KEY_DAY0_DAYOFWEEK;
            break;
        case 1:
            key = KEY_DAY1_DAYOFWEEK;
            break;
        case 2:
            key = KEY_DAY2_DAYOFWEEK;
            break;
        case 3:
            key = KEY_DAY3_DAYOFWEEK;
            break;
        default:
            return null;
        }

        return getStringKey(key);
    }

    /**
     * Stores a localized short weekday label instead of the raw input.
     */
    public void setDayofWeek(int day, String dayOfWeek) {
        String key = null;
        String val = null;

        // Without resources nothing is written, not even a null, so any earlier label stays in
        // place.
        if (mRes != null) {
            switch (day) {
            case 0:
                key = KEY_DAY0_DAYOFWEEK;
                break;
            case 1:
                key = KEY_DAY1_DAYOFWEEK;
                break;
            case 2:
                key = KEY_DAY2_DAYOFWEEK;
                break;
            case 3:
                key = KEY_DAY3_DAYOFWEEK;
                break;
            default:
                return;
            }

            // Matching is case-insensitive against English three-letter and full names: "tue" or
            // "TUESDAY" both store the week_tuesday_short string, while "Tues" matches no test and
            // leaves val null. The names are all distinct, so at most one branch assigns.
            if (dayOfWeek != null) {
                if (dayOfWeek.equalsIgnoreCase("SUN") || dayOfWeek.equalsIgnoreCase("Sunday")) {
                    val = mRes.getString(R.string.week_sunday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("MON") || dayOfWeek.equalsIgnoreCase("Monday")) {
                    val = mRes.getString(R.string.week_monday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("TUE") || dayOfWeek.equalsIgnoreCase("Tuesday")) {
                    val = mRes.getString(R.string.week_tuesday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("WED") || dayOfWeek.equalsIgnoreCase("Wednesday")) {
                    val = mRes.getString(R.string.week_wednesday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("THU") || dayOfWeek.equalsIgnoreCase("Thursday")) {
                    val = mRes.getString(R.string.week_thursday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("FRI") || dayOfWeek.equalsIgnoreCase("Friday")) {
                    val = mRes.getString(R.string.week_friday_short);
                }
                if (dayOfWeek.equalsIgnoreCase("SAT") || dayOfWeek.equalsIgnoreCase("Saturday")) {
                    val = mRes.getString(R.string.week_saturday_short);
                }
            }

            // A null val, from null or unrecognized input, is passed to putString, which removes
            // the key, so getDayofWeek then returns null.
            setStringKey(key, val);
        }
    }

    /**
     * Same slot pattern as getDayofWeek; unlike setDayofWeek, setCondition stores its string
     * unchanged.
     */
    public String getCondition(int day) {
        String key;
        switch (day) {
        case 0:
            key = KEY_DAY0_CONDITION;
            break;
        case 1:
            key = KEY_DAY1_CONDITION;
            break;
        case 2:
            key = KEY_DAY2_CONDITION;
            break;
        case 3:
            key = KEY_DAY3_CONDITION;
            break;
        default:
            return null;
        }

        return getStringKey(key);
    }

    public void setCondition(int day, String condition) {
        String key = null;
        switch (day) {
        case 0:
            key = KEY_DAY0_CONDITION;
            break;
        case 1:
            key = KEY_DAY1_CONDITION;
            break;
        case 2:
            key = KEY_DAY2_CONDITION;
            break;
        case 3:
            key = KEY_DAY3_CONDITION;
            break;
        default:
            return;
        }

        setStringKey(key, condition);
    }

    public String getURL(int day) {
        String key;
        switch (day) {
        case 0:
            key = KEY_DAY0_URL;
            break;
        case 1:
            key = KEY_DAY1_URL;
            break;
        case 2:
            key = KEY_DAY2_URL;
            break;
        case 3:
            key = KEY_DAY3_URL;
            break;
        default:
            return null;
        }

        return getStringKey(key);
    }

    public void setURL(int day, String url) {
        String key = null;
        switch (day) {
        case 0:
            key = KEY_DAY0_URL;
            break;
        case 1:
            key = KEY_DAY1_URL;
            break;
        case 2:
            key = KEY_DAY2_URL;
            break;
        case 3:
            key = KEY_DAY3_URL;
            break;
        default:
            return;
        }

        setStringKey(key, url);
    }

    /**
     * Integer.MIN_VALUE for an out-of-range day matches the unset marker from getIntKey, so
     * callers need one check for both cases.
     */
    public int getHigh(int day) {
        String key;
        switch (day) {
        case 0:
            key = KEY_DAY0_HIGH;
            break;
        case 1:
            key = KEY_DAY1_HIGH;
            break;
        case 2:
            key = KEY_DAY2_HIGH;
            break;
        case 3:
            key = KEY_DAY3_HIGH;
            break;
        default:
            return Integer.MIN_VALUE;
        }

        return getIntKey(key);
    }

    /**
     * An out-of-range day returns without writing anything.
     */
    public void setHigh(int day, int high) {
        String key = null;
        switch (day) {
        case 0:
            key = KEY_DAY0_HIGH;
            break;
        case 1:
            key = KEY_DAY1_HIGH;
            break;
        case 2:
            key = KEY_DAY2_HIGH;
            break;
        case 3:
            key = KEY_DAY3_HIGH;
            break;
        default:
            return;
        }

        setIntKey(key, high);
    }

    public int getLow(int day) {
        String key;
        switch (day) {
        case 0:
            key = KEY_DAY0_LOW;
            break;
        case 1:
            key = KEY_DAY1_LOW;
            break;
        case 2:
            key = KEY_DAY2_LOW;
            break;
        case 3:
            key = KEY_DAY3_LOW;
            break;
        default:
            return Integer.MIN_VALUE;
        }

        return getIntKey(key);
    }

    public void setLow(int day, int low) {
        String key = null;
        switch (day) {
        case 0:
            key = KEY_DAY0_LOW;
            break;
        case 1:
            key = KEY_DAY1_LOW;
            break;
        case 2:
            key = KEY_DAY2_LOW;
            break;
        case 3:
            key = KEY_DAY3_LOW;
            break;
        default:
            return;
        }

        setIntKey(key, low);
    }

    /**
     * The location is not saved in this file but passed to PreferencesActivity, and only when both
     * coordinates are numbers; a NaN in either leaves the call out entirely.
     */
    public void setGeoLocation(float lat, float lon) {
        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            PreferencesActivity.setGeoLocation(lat, lon);
        }
    }

    /**
     * Returns 0 when never set; resetForecast does not touch the sunrise or sunset times.
     */
    public long getSunriseTime() {
        return getLongKey(KEY_SUNRISE_TIME);
    }

    public void setSunriseTime(long sunriseTime) {
        setLongKey(KEY_SUNRISE_TIME, sunriseTime);
    }

    public long getSunsetTime() {
        return getLongKey(KEY_SUNSET_TIME);
    }

    public void setSunsetTime(long sunsetTime) {
        setLongKey(KEY_SUNSET_TIME, sunsetTime);
    }

    /**
     * A missing key and a reset both yield 0, so callers cannot tell the two apart.
     */
    public long getForecastTime() {
        return getLongKey(KEY_FORECAST_TIME);
    }

    public void setForecastTime(long forecastTime) {
        setLongKey(KEY_FORECAST_TIME, forecastTime);
    }

    /**
     * Writes each type's empty marker: null strings remove their keys, ints become
     * Integer.MIN_VALUE and the forecast time becomes 0. Afterwards the getters report the same
     * values as on a fresh store. Each setter commits on its own.
     */
    public void resetForecast() {
        setCurrentCondition(null);
        setCurrentURL(null);
        setCurrentTemp(Integer.MIN_VALUE);
        setCurrentHigh(Integer.MIN_VALUE);
        setCurrentLow(Integer.MIN_VALUE);
        setCurrentHumidity(null);
        setCurrentWindSpeed(Integer.MIN_VALUE);
        setCurrentWindDirection(null);

        // Four passes cover slots 0 to 3; setDayofWeek with null still removes the label as long
        // as resources are present.
        for (int i = 0; i < 4; i++) {
            setDayofWeek(i, null);
            setCondition(i, null);
            setURL(i, null);
            setHigh(i, Integer.MIN_VALUE);
            setLow(i, Integer.MIN_VALUE);
        }

        setForecastTime(0);
    }

    /**
     * Absent keys read as null, the same value returned when there is no store.
     */
    private String getStringKey(String key) {
        if (mPrefs == null) {
            return null;
        }

        return mPrefs.getString(key, null);
    }

    /**
     * commit writes before returning, so a getter called right after, from any instance on the
     * same file, sees the new value; a null val removes the key.
     */
    private void setStringKey(String key, String val) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }

    // Integer.MIN_VALUE marks a value that is not set
    private int getIntKey(String key) {
        // The same marker comes back whether the store or the key is missing.
        if (mPrefs == null) {
            return Integer.MIN_VALUE;
        }

        return mPrefs.getInt(key, Integer.MIN_VALUE);
    }

    /**
     * Storing Integer.MIN_VALUE is how resetForecast marks an int unset, so a genuine reading of
     * that value would look the same as no value.
     */
    private void setIntKey(String key, int val) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }

    /**
     * A missing store and a missing key both read as 0, which is also what resetForecast stores
     * for the forecast time.
     */
    private long getLongKey(String key) {
        if (mPrefs == null) {
            return 0;
        }

        return mPrefs.getLong(key, 0);
    }

    /**
     * Longs are committed one at a time, like the other types.
     */
    private void setLongKey(String key, long val) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, val);
            editor.commit();
        }
    }
}
