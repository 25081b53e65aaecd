/*
 * Static helpers that turn stored preferences, forecast data and raw values into the strings and
 * flags a home-screen widget shows. Date text is built by choosing a pattern from a
 * PreferenceStore setting and then appending at most one bracketed extra. Day or night is decided
 * by clock hours unless automatic sun times are on; then cached ForecastStore times are used, else
 * a fresh sunrise and sunset calculation, whose results are written back to that store. Weather
 * condition strings go through one translation method and a set of classifier predicates that
 * share endsWithIgnoreCase for Chance phrasings. The class holds no fields of its own; the rest
 * covers unit conversion, time formatting, tap intents, device state and file cleanup.
 */
package com.ixrazo.fancywidget;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Time;

import com.ixrazo.fancywidget.suntime.Location;
import com.ixrazo.fancywidget.suntime.SunriseSunsetCalculator;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Widget utility
 */
public class WidgetUtils {

    /**
     * Returns the widget's date line: a date in the stored format, then for most extra-info
     * options a bracketed suffix with the day or week number, battery level or next alarm. A null
     * or empty result from the named patterns falls through to a numeric date, so a failed pattern
     * still yields usable text.
     */
    public static String getDateWithExtraInfo(Context context, Date date) {
        PreferenceStore prefStore = new PreferenceStore(context);
        Resources res = context.getResources();
        // Formats 0 and 1 use localized day-and-month patterns from resources; every other value
        // skips this block, leaving dateString empty so the numeric layout below is used.
        int dateFormat = prefStore.getDateFormat();
        String dateString = "";
        if (dateFormat == 0 || dateFormat == 1) {
            try {
                if (dateFormat == 0) {
                    // Short form: resource pattern, then a probe with the abbreviated weekday
                    // pattern. If the probe formats as a bare digit equal to the weekday index
                    // plus one (getDay is 0 for Sunday), the locale gave no weekday name, so the
                    // result is set to null and the numeric layout is used instead.
                    dateString = new SimpleDateFormat(res.getString(R.string.def_date_format)).format(date);
                    String day = new SimpleDateFormat("EEE").format(date);
                    if (day.equalsIgnoreCase(Integer.toString(date.getDay() + 1))) {
                        dateString = null;
                    }
                } else if (dateFormat == 1) {
                    // Long form, probed the same way with the full weekday pattern.
                    dateString = new SimpleDateFormat(res.getString(R.string.long_date_format)).format(date);
                    String day = new SimpleDateFormat("EEEEE").format(date);
                    if (day.equalsIgnoreCase(Integer.toString(date.getDay() + 1))) {
                        dateString = null;
                    }
                }
            } catch (Exception e) {
                // fall back to English day and month names
                try {
                    // Reached when a resource pattern throws, for instance on an invalid pattern
                    // string in a translation; Locale.US gives English day and month names for
                    // these fixed patterns.
                    if (dateFormat == 0) {
                        dateString = new SimpleDateFormat("EEE, MMM d", Locale.US).format(date);
                    } else if (dateFormat == 1) {
                        dateString = new SimpleDateFormat("EEEEE, MMMMM d", Locale.US).format(date);
                    }
                } catch (Exception e1) {
                    // Null here hands the work to the numeric layout below.
                    dateString = null;
                }
            }
        }
        // Numeric layout, taken for formats 2 to 10, any unknown format, and formats 0 and 1 when
        // their named pattern failed. Year, month and day come from the Date getters in the
        // default time zone.
        if (dateString == null || dateString.length() == 0) {
            StringBuilder dateBuilder = new StringBuilder();
            String year = Integer.toString(date.getYear() + 1900);
            int monthInt = date.getMonth() + 1; // The first month is indexed at 0
            String month;
            // Month and day are zero-padded to two digits by hand: month index 2 becomes 03 and
            // day 7 becomes 07.
            if (monthInt > 9) {
                month = String.valueOf(monthInt);
            } else {
                month = "0" + String.valueOf(monthInt);
            }
            int dayInt = date.getDate();
            String day;
            if (dayInt > 9) {
                day = String.valueOf(dayInt);
            } else {
                day = "0" + String.valueOf(dayInt);
            }
            // Formats 0, 1 and 2 and any unmatched value share month/day/year with slashes; 3 to
            // 10 vary the order and the separator. With month 03 and day 07, format 3 gives 07/03/
            // then the year, and format 7 gives the year then -03-07.
            switch (dateFormat) {
            case 0:
            case 1:
            case 2:
                dateBuilder.append(month).append("/").append(day).append("/").append(year);
                break;
            case 3:
                dateBuilder.append(day).append("/").append(month).append("/").append(year);
                break;
            case 4:
                dateBuilder.append(year).append("/").append(month).append("/").append(day);
                break;
            case 5:
                dateBuilder.append(month).append("-").append(day).append("-").append(year);
                break;
            case 6:
                dateBuilder.append(day).append("-").append(month).append("-").append(year);
                break;
            case 7:
                dateBuilder.append(year).append("-").append(month).append("-").append(day);
                break;
            case 8:
                dateBuilder.append(month).append(".").append(day).append(".").append(year);
                break;
            case 9:
                dateBuilder.append(day).append(".").append(month).append(".").append(year);
                break;
            case 10:
                dateBuilder.append(year).append(".").append(month).append(".").append(day);
                break;
            default:
                dateBuilder.append(month).append("/").append(day).append("/").append(year);
                break;
            }
            dateString = dateBuilder.toString();
        }
        String space = " ";
        // The extra-info option picks at most one bracketed suffix, and an unknown option appends
        // nothing. The offset shifts only the day and week numbers. Each branch catches its own
        // exceptions, so a failed suffix leaves the date text as it was.
        int extraInfo = prefStore.getExtraInfoOption();
        int adjustOffset = prefStore.getAdjustOffset();
        switch (extraInfo) {
        case PreferenceStore.EXTRA_NONE:
            // nothing
            break;
        case PreferenceStore.EXTRA_DAY_NUMBER:
            try {
                // The day is read from the current clock, not from the date argument, so the
                // suffix reflects today whatever date was passed in.
                int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                if (dayOfYear >= 1 && dayOfYear <= 366) {
                    // The adjusted value is clamped at zero: day 100 with offset 2 shows 102,
                    // while day 1 with offset -3 would be -2 and shows 0. There is no upper clamp,
                    // so day 365 with offset 5 shows 370.
                    if (dayOfYear + adjustOffset > 0) {
                        dayOfYear += adjustOffset;
                    } else {
                        dayOfYear = 0;
                    }
                    dateString = dateString + space + "(" + res.getString(R.string.day_number, dayOfYear) + ")";
                }
            } catch (Exception e) {
                // ignore
            }
            break;
        case PreferenceStore.EXTRA_WEEK_NUMBER:
            try {
                // Week of year uses the same current-clock read and clamping as the day number;
                // the default locale's calendar decides where week one starts.
                int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                if (weekOfYear >= 1 && weekOfYear <= 54) {
                    if (weekOfYear + adjustOffset > 0) {
                        weekOfYear += adjustOffset;
                    } else {
                        weekOfYear = 0;
                    }
                    dateString = dateString + space + "(" + res.getString(R.string.week_number, weekOfYear) + ")";
                }
            } catch (Exception e) {
                // ignore
            }
            break;
        case PreferenceStore.EXTRA_BATTERY_LEVEL:
            try {
                // A negative stored level is shown as --, giving (--%).
                int batteryLevel = GlobalDataStore.getBatteryLevel();
                String batLevelText = (batteryLevel >= 0 ? String.valueOf(batteryLevel) : "--");
                dateString = dateString + space + "(" + batLevelText + "%)";
            } catch (Exception e) {
                // ignore
            }
            break;
        case PreferenceStore.EXTRA_NEXT_ALARM:
            try {
                // Reads the system's preformatted next-alarm text; a null or blank value is
                // replaced by the no-alarm resource string rather than dropped.
                String nextAlarmText = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                if (nextAlarmText != null && nextAlarmText.trim().length() > 0) {
                    dateString = dateString + space + "(" + nextAlarmText + ")";
                } else {
                    dateString = dateString + space + "(" + res.getString(R.string.no_alarm) + ")";
                }
            } catch (Exception e) {
                // ignore
            }
            break;
        }

        return dateString;
    }

    /**
     * Keeps the text before the first comma, so Oslo, Norway becomes Oslo and a name without a
     * comma is returned whole. Null input yields the empty string rather than null.
     */
    public static String getCityName(String cityName) {
        String retVal = null;
        if (cityName != null) {
            int index = cityName.indexOf(',');
            if (index == -1) {
                retVal = cityName;
            } else {
                retVal = cityName.substring(0, index);
            }
        }
        return (retVal == null ? "" : retVal);
    }

    /**
     * Decides whether the current moment is daytime. The fixed sunrise and sunset hours from
     * preferences give the default answer; with automatic sun times on, cached ForecastStore
     * timestamps override it, and if those fail the checks a fresh calculation from the stored
     * coordinates does, with the new times written back to the cache.
     */
    public static boolean isDaytime(Context context) {
        PreferenceStore prefStore = new PreferenceStore(context);
        Date currentDate = new Date();
        int currentHour = currentDate.getHours();
        // Both hour bounds are inclusive on whole hours: with sunrise 6 and sunset 18, 18:59 still
        // counts as day and 5:59 does not.
        boolean isDaytime = (currentHour >= prefStore.getSunriseTime() && currentHour <= prefStore.getSunsetTime());
        if (prefStore.getAutoSuntime()) {
            long currentTime = System.currentTimeMillis();
            ForecastStore fcStore = new ForecastStore(context);
            long sunriseTime = fcStore.getSunriseTime();
            long sunsetTime = fcStore.getSunsetTime();
            // Cached times are used only when sunrise precedes sunset and both lie within one day
            // of now, which rejects zero or old timestamps from an earlier day.
            if (sunriseTime < sunsetTime && Math.abs(sunriseTime - currentTime) < AlarmManager.INTERVAL_DAY
                    && Math.abs(sunsetTime - currentTime) < AlarmManager.INTERVAL_DAY) {
                isDaytime = (currentTime >= sunriseTime && currentTime <= sunsetTime);
            } else {
                // Cleared so the later check only sees times produced by the calculation below,
                // not the rejected cached ones.
                sunriseTime = 0;
                sunsetTime = 0;
                float latitude = prefStore.getLatitude();
                float longitude = prefStore.getLongitude();
                // NaN coordinates skip the calculation, leaving the hour-based answer.
                if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                    try {
                        Calendar eventDate = Calendar.getInstance();
                        eventDate.setTimeInMillis(currentTime);
                        Location location = new Location(latitude, longitude);
                        // The calculator works in the default time zone and its results are
                        // compared directly with System.currentTimeMillis values.
                        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, eventDate.getTimeZone());
                        long tempSunriseTime = calculator.getOfficialSunriseForDate(eventDate);
                        long tempSunsetTime = calculator.getOfficialSunsetForDate(eventDate);
                        // The same order-and-proximity test as for cached values guards the
                        // write-back, so out-of-range results are neither cached nor used.
                        if (tempSunriseTime < tempSunsetTime
                                && Math.abs(tempSunriseTime - currentTime) < AlarmManager.INTERVAL_DAY
                                && Math.abs(tempSunsetTime - currentTime) < AlarmManager.INTERVAL_DAY) {
                            sunriseTime = tempSunriseTime;
                            sunsetTime = tempSunsetTime;
                            fcStore.setSunriseTime(sunriseTime);
                            fcStore.setSunsetTime(sunsetTime);
                        }
                    } catch (Exception e) {
                        // A failed calculation is only logged; the zero times then keep the
                        // hour-based answer.
                        e.printStackTrace();
                    }
                    // Zero means the calculation did not produce accepted times.
                    if (sunriseTime != 0 && sunsetTime != 0) {
                        isDaytime = (currentTime >= sunriseTime && currentTime <= sunsetTime);
                    }
                }
            }
        }
        return isDaytime;
    }

    /**
     * Maps a raw condition string to display text. Null or blank input gives the empty string. At
     * night sunny wording is first rewritten to clear wording. When english is true the possibly
     * rewritten string is returned as is; otherwise it is looked up in the chain below, and
     * unmatched text is returned unchanged.
     */
    public static String getWeatherCondition(Resources res, String condition, boolean isDaytime, boolean english) {
        String retVal;
        if (condition == null || condition.trim().length() == 0) {
            retVal = "";
        } else {
            // Applied before both the English and localized paths, so Mostly Sunny at night
            // displays as Mostly Clear or its translation; every later test sees the rewritten
            // value.
            if (!isDaytime) {
                if (condition.equalsIgnoreCase("Sunny")) {
                    condition = "Clear";
                }
                if (condition.equalsIgnoreCase("Mostly Sunny")) {
                    condition = "Mostly Clear";
                }
                if (condition.equalsIgnoreCase("Partly Sunny")) {
                    condition = "Partly Clear";
                }
            }
            // The first matching test wins. Exact names use equalsIgnoreCase, while Chance
            // phrasings use endsWithIgnoreCase so prefixes are tolerated: Slight Chance of Rain
            // maps to the chance-of-rain string. Several spellings share one resource, such as
            // Thunderstorm and Thunderstorms, Fog and Foggy, Haze and Hazy, and Chance of Freezing
            // Rain with Chance Freezing Rain.
            retVal = english ? condition : condition.equalsIgnoreCase("Sunny") ? res
                    .getString(R.string.weather_sunny) : condition.equalsIgnoreCase("Mostly Sunny") ? res
                    .getString(R.string.weather_mostly_sunny) : condition.equalsIgnoreCase("Partly Sunny") ? res
                    .getString(R.string.weather_partly_sunny) : condition.equalsIgnoreCase("Clear") ? res
                    .getString(R.string.weather_clear) : condition.equalsIgnoreCase("Mostly Clear") ? res
                    .getString(R.string.weather_mostly_clear) : condition.equalsIgnoreCase("Partly Clear") ? res
                    .getString(R.string.weather_partly_clear) : condition.equalsIgnoreCase("Clearing") ? res
                    .getString(R.string.weather_clearing) : condition.equalsIgnoreCase("Fair") ? res
                    .getString(R.string.weather_fair) : condition.equalsIgnoreCase("Cloudy") ? res
                    .getString(R.string.weather_cloudy) : condition.equalsIgnoreCase("Mostly Cloudy") ? res
                    .getString(R.string.weather_mostly_cloudy) : condition.equalsIgnoreCase("Partly Cloudy") ? res
                    .getString(R.string.weather_partly_cloudy) : condition.equalsIgnoreCase("Increasing Clouds") ? res
                    .getString(R.string.weather_increasing_clouds) : condition.equalsIgnoreCase("Overcast") ? res
                    .getString(R.string.weather_overcast) : condition.equalsIgnoreCase("Windy") ? res
                    .getString(R.string.weather_windy) : condition.equalsIgnoreCase("Drizzle") ? res
                    .getString(R.string.weather_drizzle) : endsWithIgnoreCase(condition, "Chance of Drizzle") ? res
                    .getString(R.string.weather_chance_of_drizzle) : condition.equalsIgnoreCase("Light Drizzle") ? res
                    .getString(R.string.weather_light_drizzle) : condition.equalsIgnoreCase("Moderate Drizzle") ? res
                    .getString(R.string.weather_moderate_drizzle) : condition.equalsIgnoreCase("Freezing Drizzle") ? res
                    .getString(R.string.weather_freezing_drizzle) : endsWithIgnoreCase(condition,
                    "Chance of Freezing Drizzle") ? res.getString(R.string.weather_chance_of_freezing_drizzle) :
                    endsWithIgnoreCase(condition, "Chance Freezing Drizzle") ? res.getString(R.string.weather_chance_of_freezing_drizzle)
                    : condition.equalsIgnoreCase("Light Freezing Drizzle") ? res
                    .getString(R.string.weather_light_freezing_drizzle) : condition.equalsIgnoreCase("Moderate Freezing Drizzle") ? res
                    .getString(R.string.weather_moderate_freezing_drizzle) : condition.equalsIgnoreCase("Rain") ? res
                            .getString(R.string.weather_rain) : endsWithIgnoreCase(condition, "Chance of Rain") ? res
                            .getString(R.string.weather_chance_of_rain) : condition.equalsIgnoreCase("Light Rain") ? res
                            .getString(R.string.weather_light_rain) : condition.equalsIgnoreCase("Moderate Rain") ? res
                            .getString(R.string.weather_moderate_rain) : condition.equalsIgnoreCase("Heavy Rain") ? res
                            .getString(R.string.weather_heavy_rain) : condition.equalsIgnoreCase("Freezing Rain") ? res
                            .getString(R.string.weather_freezing_rain) : endsWithIgnoreCase(condition,
                            "Chance of Freezing Rain") ? res.getString(R.string.weather_chance_of_freezing_rain) : endsWithIgnoreCase(condition,
                            "Chance Freezing Rain") ? res.getString(R.string.weather_chance_of_freezing_rain) : condition
                            .equalsIgnoreCase("Light Freezing Rain") ? res
                            .getString(R.string.weather_light_freezing_rain) : condition.equalsIgnoreCase("Moderate Freezing Rain") ? res
                            .getString(R.string.weather_moderate_freezing_rain) : condition.equalsIgnoreCase("Showers") ?
                                    res.getString(R.string.weather_showers) : endsWithIgnoreCase(condition, "Chance of Showers") ? res
                                            .getString(R.string.weather_chance_of_showers) : condition.equalsIgnoreCase("Scattered Showers") ? res
                                            .getString(R.string.weather_scattered_showers) : condition.equalsIgnoreCase("Light Showers") ? res
                                            .getString(R.string.weather_light_showers) : condition.equalsIgnoreCase("Moderate Showers") ? res
                                            .getString(R.string.weather_moderate_showers) : condition.equalsIgnoreCase("Rain Showers") ? res
                                            .getString(R.string.weather_rain_showers) : endsWithIgnoreCase(condition,
                                            "Chance of Rain Showers") ? res.getString(R.string.weather_chance_of_rain_showers) :
                                    endsWithIgnoreCase(condition, "Chance Rain Shower") ? res.getString(R.string.weather_chance_of_rain_showers)
                                            : condition.equalsIgnoreCase("Light Rain Showers") ? res
                                            .getString(R.string.weather_light_rain_showers) : condition.equalsIgnoreCase("Moderate Rain Showers") ? res
                                            .getString(R.string.weather_moderate_rain_showers) : condition.equalsIgnoreCase("Flurries") ? res
                                            .getString(R.string.weather_flurries) : endsWithIgnoreCase(condition, "Chance of Flurry") ? res
                                            .getString(R.string.weather_chance_of_flurry) : condition.equalsIgnoreCase("Snow") ? res
                                            .getString(R.string.weather_snow) : endsWithIgnoreCase(condition, "Chance of Snow") ? res
                                            .getString(R.string.weather_chance_of_snow) : condition.equalsIgnoreCase("Light Snow") ? res
                                            .getString(R.string.weather_light_snow) : endsWithIgnoreCase(condition, "Chance of Light Snow") ? res
                                            .getString(R.string.weather_chance_of_light_snow) : condition.equalsIgnoreCase("Moderate Snow") ? res
                                            .getString(R.string.weather_moderate_snow) : condition.equalsIgnoreCase("Heavy Snow") ? res
                                            .getString(R.string.weather_heavy_snow) : condition.equalsIgnoreCase("Blowing Snow") ? res
                                            .getString(R.string.weather_blowing_snow) : condition.equalsIgnoreCase("Snow Showers") ? res
                                            .getString(R.string.weather_snow_showers) : endsWithIgnoreCase(condition,
                                            "Chance of Snow Showers") ? res.getString(R.string.weather_chance_of_snow_showers) :
                                    endsWithIgnoreCase(condition, "Chance Snow Shower") ? res.getString(R.string.weather_chance_of_snow_showers)
                                            : condition.equalsIgnoreCase("Scattered Snow Showers") ? res
                                            .getString(R.string.weather_scattered_snow_showers) : condition.equalsIgnoreCase("Light Snow Showers") ? res
                                            .getString(R.string.weather_light_snow_showers) : condition.equalsIgnoreCase("Moderate Snow Showers") ? res
                                            .getString(R.string.weather_moderate_snow_showers) : condition.equalsIgnoreCase("Snow Flurry") ? res
                                            .getString(R.string.weather_snow_flurry) : condition.equalsIgnoreCase("Snow Grains") ? res
                                            .getString(R.string.weather_snow_grains) : condition.equalsIgnoreCase("Light Snow Grains") ? res
                                            .getString(R.string.weather_light_snow_grains) : condition.equalsIgnoreCase("Moderate Snow Grains") ? res
                                            .getString(R.string.weather_moderate_snow_grains) : condition.equalsIgnoreCase("Snow Storm") ? res
                                            .getString(R.string.weather_snow_storm) : condition.equalsIgnoreCase("Ice/Snow") ? res
                                            .getString(R.string.weather_ice_snow) : condition.equalsIgnoreCase("Rain and Snow") ? res
                                            .getString(R.string.weather_rain_and_snow) : condition.equalsIgnoreCase("Mostly Cloudy with Snow") ? res
                                            .getString(R.string.weather_mostly_cloudy_with_snow) : condition.equalsIgnoreCase("Frozen Mix") ? res
                                            .getString(R.string.weather_frozen_mix) : endsWithIgnoreCase(condition,
                                            "Chance of Frozen Mix") ? res.getString(R.string.weather_chance_of_frozen_mix) : condition
                                            .equalsIgnoreCase("Sleet") ? res.getString(R.string.weather_sleet) : endsWithIgnoreCase(condition,
                                            "Chance of Sleet") ? res.getString(R.string.weather_chance_of_sleet) : condition.equalsIgnoreCase("Light Sleet") ? res
                                            .getString(R.string.weather_light_sleet) : condition.equalsIgnoreCase("Moderate Sleet") ? res
                                            .getString(R.string.weather_moderate_sleet) : condition.equalsIgnoreCase("Storm") ? res
                                            .getString(R.string.weather_storm) : endsWithIgnoreCase(condition, "Chance of Storm") ? res
                                            .getString(R.string.weather_chance_of_storm) : endsWithIgnoreCase(condition, "Chance of Storms") ? res
                                            .getString(R.string.weather_chance_of_storm) : endsWithIgnoreCase(condition, "Chance of TStorm") ? res
                                            .getString(R.string.weather_chance_of_tstorm) : condition.equalsIgnoreCase("Thunderstorm") ? res
                                            .getString(R.string.weather_thunderstorm) : condition.equalsIgnoreCase("Thunderstorms") ? res
                                            .getString(R.string.weather_thunderstorm) : condition.equalsIgnoreCase("Scattered Thunderstorms") ? res
                                            .getString(R.string.weather_scattered_thunderstorms) : condition.equalsIgnoreCase("Isolated Thunderstorms") ? res
                                            .getString(R.string.weather_isolated_thunderstorms) : condition.equalsIgnoreCase("Light Thunderstorm") ? res
                                            .getString(R.string.weather_light_thunderstorm) : condition.equalsIgnoreCase("Moderate Thunderstorm") ? res
                                            .getString(R.string.weather_moderate_thunderstorm) : condition.equalsIgnoreCase("Heavy Thunderstorm") ? res
                                            .getString(R.string.weather_heavy_thunderstorm) : condition.equalsIgnoreCase("Hot") ? res
                                            .getString(R.string.weather_hot) : condition.equalsIgnoreCase("Very Hot") ? res
                                            .getString(R.string.weather_very_hot) : condition.equalsIgnoreCase("Hot and Humid") ? res
                                            .getString(R.string.weather_hot_and_humid) : condition.equalsIgnoreCase("Warm and Humid") ? res
                                            .getString(R.string.weather_warm_and_humid) : condition.equalsIgnoreCase("Cold") ? res
                                            .getString(R.string.weather_cold) : condition.equalsIgnoreCase("Very Cold") ? res
                                            .getString(R.string.weather_very_cold) : condition.equalsIgnoreCase("Icy") ? res
                                            .getString(R.string.weather_icy) : condition.equalsIgnoreCase("Fog") ? res.getString(R.string.weather_fog)
                                            : condition.equalsIgnoreCase("Foggy") ? res.getString(R.string.weather_fog) :
                                    condition.equalsIgnoreCase("Freezing Fog") ? res.getString(R.string.weather_freezing_fog) : condition
                                            .equalsIgnoreCase("Light Freezing Fog") ? res.getString(R.string.weather_light_freezing_fog) : condition.equalsIgnoreCase("Moderate Freezing Fog") ? res
                                            .getString(R.string.weather_moderate_freezing_fog) : condition.equalsIgnoreCase("Haze") ? res
                                            .getString(R.string.weather_haze) : condition.equalsIgnoreCase("Hazy") ? res
                                            .getString(R.string.weather_haze) : condition.equalsIgnoreCase("Mist") ? res
                                            .getString(R.string.weather_mist) : condition.equalsIgnoreCase("Dust") ? res
                                            .getString(R.string.weather_dust) : condition.equalsIgnoreCase("Smoke") ? res
                                            .getString(R.string.weather_smoke) : condition;
        }
        return retVal;
    }

    /**
     * The classifiers below share one shape: null gives false, otherwise a fixed list of
     * case-insensitive names is tested. This group covers clear-sky wording, day or night, plus
     * Fair and the hot conditions.
     */
    public static boolean isSunny(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Sunny")
                || condition.equalsIgnoreCase("Clear")
                || condition.equalsIgnoreCase("Fair")
                || condition.equalsIgnoreCase("Hot")
                || condition.equalsIgnoreCase("Very Hot")
                || condition.equalsIgnoreCase("Hot and Humid")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Partly Cloudy and Warm and Humid are grouped with the mostly-sunny wording here.
     */
    public static boolean isMostlySunny(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Mostly Sunny")
                || condition.equalsIgnoreCase("Mostly Clear")
                || condition.equalsIgnoreCase("Partly Cloudy")
                || condition.equalsIgnoreCase("Warm and Humid")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Partly Sunny and Partly Clear fall in this group rather than the mostly-sunny one, as does
     * Clearing.
     */
    public static boolean isMostlyCloudy(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Partly Sunny")
                || condition.equalsIgnoreCase("Partly Clear")
                || condition.equalsIgnoreCase("Mostly Cloudy")
                || condition.equalsIgnoreCase("Clearing")))
        {
            retVal = true;
        }
        return retVal;
    }

    public static boolean isCloudy(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Cloudy")
                || condition.equalsIgnoreCase("Increasing Clouds")
                || condition.equalsIgnoreCase("Overcast")))
        {
            retVal = true;
        }
        return retVal;
    }

    public static boolean isWindy(String condition) {
        boolean retVal = false;
        if (condition != null && condition.equalsIgnoreCase("Windy"))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Uses suffix matching like getWeatherCondition, so any prefix before a Chance phrase still
     * counts; Scattered Showers is the one exact-name member. Chance of Freezing Rain is not
     * caught, because it does not end with Chance of Rain, and isIcyRain takes it.
     */
    public static boolean isChanceRain(String condition) {
        boolean retVal = false;
        if (condition != null && (endsWithIgnoreCase(condition, "Chance of Drizzle")
                || endsWithIgnoreCase(condition, "Chance of Rain")
                || endsWithIgnoreCase(condition, "Chance of Showers")
                || endsWithIgnoreCase(condition, "Chance of Rain Showers")
                || endsWithIgnoreCase(condition, "Chance Rain Shower")
                || condition.equalsIgnoreCase("Scattered Showers")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Drizzle and every showers variant land here together with Light Rain, while plain, moderate
     * and heavy rain belong to isRain.
     */
    public static boolean isLightRain(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Drizzle")
                || condition.equalsIgnoreCase("Light Drizzle")
                || condition.equalsIgnoreCase("Moderate Drizzle")
                || condition.equalsIgnoreCase("Light Rain")
                || condition.equalsIgnoreCase("Showers")
                || condition.equalsIgnoreCase("Light Showers")
                || condition.equalsIgnoreCase("Moderate Showers")
                || condition.equalsIgnoreCase("Rain Showers")
                || condition.equalsIgnoreCase("Light Rain Showers")
                || condition.equalsIgnoreCase("Moderate Rain Showers")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Moderate Rain counts as full rain here, unlike Moderate Drizzle and Moderate Showers, which
     * isLightRain takes.
     */
    public static boolean isRain(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Rain")
                || condition.equalsIgnoreCase("Moderate Rain")
                || condition.equalsIgnoreCase("Heavy Rain")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Storm and the thunderstorm names without a scattered or isolated qualifier; those two are
     * left to isChanceStorm.
     */
    public static boolean isStorm(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Storm")
                || condition.equalsIgnoreCase("Thunderstorm")
                || condition.equalsIgnoreCase("Thunderstorms")
                || condition.equalsIgnoreCase("Light Thunderstorm")
                || condition.equalsIgnoreCase("Moderate Thunderstorm")
                || condition.equalsIgnoreCase("Heavy Thunderstorm")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Chance of Storms is listed separately because it does not end with Chance of Storm.
     */
    public static boolean isChanceStorm(String condition) {
        boolean retVal = false;
        if (condition != null && (endsWithIgnoreCase(condition, "Chance of Storm")
                || endsWithIgnoreCase(condition, "Chance of Storms")
                || endsWithIgnoreCase(condition, "Chance of TStorm")
                || condition.equalsIgnoreCase("Scattered Thunderstorms")
                || condition.equalsIgnoreCase("Isolated Thunderstorms")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Collects freezing drizzle, freezing rain, sleet and mixed precipitation such as Rain and
     * Snow and Frozen Mix, matching both the Chance of and Chance spellings as suffixes.
     */
    public static boolean isIcyRain(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Freezing Drizzle")
                || endsWithIgnoreCase(condition, "Chance of Freezing Drizzle")
                || endsWithIgnoreCase(condition, "Chance Freezing Drizzle")
                || condition.equalsIgnoreCase("Light Freezing Drizzle")
                || condition.equalsIgnoreCase("Moderate Freezing Drizzle")
                || condition.equalsIgnoreCase("Freezing Rain")
                || endsWithIgnoreCase(condition, "Chance Freezing Rain")
                || endsWithIgnoreCase(condition, "Chance of Freezing Rain")
                || condition.equalsIgnoreCase("Light Freezing Rain")
                || condition.equalsIgnoreCase("Moderate Freezing Rain")
                || condition.equalsIgnoreCase("Rain and Snow")
                || condition.equalsIgnoreCase("Frozen Mix")
                || endsWithIgnoreCase(condition, "Chance of Frozen Mix")
                || condition.equalsIgnoreCase("Sleet")
                || endsWithIgnoreCase(condition, "Chance of Sleet")
                || condition.equalsIgnoreCase("Light Sleet")
                || condition.equalsIgnoreCase("Moderate Sleet")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Suffix tests make prefixed forms count; Chance of Light Snow needs its own test because it
     * does not end with Chance of Snow. Mostly Cloudy with Snow is the one exact-name member.
     */
    public static boolean isChanceSnow(String condition) {
        boolean retVal = false;
        if (condition != null && (endsWithIgnoreCase(condition, "Chance of Flurry")
                || endsWithIgnoreCase(condition, "Chance of Snow")
                || endsWithIgnoreCase(condition, "Chance of Light Snow")
                || endsWithIgnoreCase(condition, "Chance of Snow Showers")
                || endsWithIgnoreCase(condition, "Chance Snow Shower")
                || condition.equalsIgnoreCase("Mostly Cloudy with Snow")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Besides snow names this group includes Ice/Snow and the cold conditions Cold, Very Cold and
     * Icy, so those are classified with snow.
     */
    public static boolean isSnow(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Flurries")
                || condition.equalsIgnoreCase("Snow")
                || condition.equalsIgnoreCase("Light Snow")
                || condition.equalsIgnoreCase("Moderate Snow")
                || condition.equalsIgnoreCase("Heavy Snow")
                || condition.equalsIgnoreCase("Blowing Snow")
                || condition.equalsIgnoreCase("Snow Showers")
                || condition.equalsIgnoreCase("Scattered Snow Showers")
                || condition.equalsIgnoreCase("Light Snow Showers")
                || condition.equalsIgnoreCase("Moderate Snow Showers")
                || condition.equalsIgnoreCase("Snow Flurry")
                || condition.equalsIgnoreCase("Snow Grains")
                || condition.equalsIgnoreCase("Light Snow Grains")
                || condition.equalsIgnoreCase("Moderate Snow Grains")
                || condition.equalsIgnoreCase("Snow Storm")
                || condition.equalsIgnoreCase("Ice/Snow")
                || condition.equalsIgnoreCase("Cold")
                || condition.equalsIgnoreCase("Very Cold")
                || condition.equalsIgnoreCase("Icy")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Fog, haze, mist, dust and smoke variants all count as fog.
     */
    public static boolean isFog(String condition) {
        boolean retVal = false;
        if (condition != null && (condition.equalsIgnoreCase("Fog")
                || condition.equalsIgnoreCase("Foggy")
                || condition.equalsIgnoreCase("Freezing Fog")
                || condition.equalsIgnoreCase("Light Freezing Fog")
                || condition.equalsIgnoreCase("Moderate Freezing Fog")
                || condition.equalsIgnoreCase("Haze")
                || condition.equalsIgnoreCase("Hazy")
                || condition.equalsIgnoreCase("Mist")
                || condition.equalsIgnoreCase("Dust")
                || condition.equalsIgnoreCase("Smoke")))
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Case-insensitive suffix test using default-locale lowercasing; a null on either side returns
     * false.
     */
    public static boolean endsWithIgnoreCase(String src, String find) {
        return (src != null && find != null) ? src.toLowerCase().endsWith(find.toLowerCase()) : false;
    }

    /**
     * Formats a Fahrenheit value with a degree sign, converting first when celsius is true;
     * Integer.MIN_VALUE is the no-data marker and yields -- ° in either unit. For example 50 gives
     * 50° or, in Celsius, 10°.
     */
    public static String formatTemp(int temp, boolean celsius) {
        String tempStr = "-- °";
        if (temp != Integer.MIN_VALUE) {
            if (celsius) {
                temp = toCelsius(temp);
            }
            tempStr = Integer.toString(temp) + "°";
        }
        return tempStr;
    }

    /**
     * Rounds (F - 32) times 5/9 to the nearest int and passes the no-data marker through: 212
     * gives 100, and 0 gives -17.78, rounded to -18.
     */
    public static int toCelsius(int fTemp) {
        return (fTemp != Integer.MIN_VALUE ? Math.round((fTemp - 32) * 0.5555556F) : Integer.MIN_VALUE);
    }

    /**
     * Inverse conversion, rounded: 100 gives 212 and -40 gives -40. The no-data marker is passed
     * through.
     */
    public static int toFahrenheit(int cTemp) {
        return (cTemp != Integer.MIN_VALUE ? Math.round(1.8f * cTemp + 32) : Integer.MIN_VALUE);
    }

    /**
     * Maps speed to a Beaufort force by exclusive upper bounds: 0 is force 0, 3 is 1, 4 is 2, 20
     * falls below 25 for force 5, and 73 or more is 12. The no-data marker passes through.
     */
    public static int toBeaufort(int windSpeed) {
        // Wind speed is in mph
        return (windSpeed != Integer.MIN_VALUE ? (windSpeed < 1 ? 0
                : (windSpeed < 4 ? 1
                : (windSpeed < 8 ? 2
                : (windSpeed < 13 ? 3
                : (windSpeed < 18 ? 4
                : (windSpeed < 25 ? 5
                : (windSpeed < 31 ? 6
                : (windSpeed < 39 ? 7
                : (windSpeed < 47 ? 8
                : (windSpeed < 55 ? 9
                : (windSpeed < 64 ? 10
                : (windSpeed < 73 ? 11 : 12))))))))))))
                : Integer.MIN_VALUE);
    }

    /**
     * Builds wind text as an optional trimmed direction plus @, then the speed. Input speed is
     * mph; windUnit picks mph (0 and any unknown value), km/h, m/s, ft/s, knots or Beaufort (5).
     * Integer.MIN_VALUE gives -- with no direction.
     */
    public static String formatWind(Resources res, int windSpeed, int windUnit, String windDir) {
        StringBuilder windStr;
        if (windSpeed == Integer.MIN_VALUE) {
            windStr = new StringBuilder("--");
        } else {
            windStr = new StringBuilder();
            if (windDir != null && windDir.trim().length() > 0) {
                windStr.append(windDir.trim()).append(" @ ");
            }
            switch (windUnit) {
            case 0: {
                windStr.append(String.valueOf(windSpeed)).append(" ").append(res.getString(R.string.unit_mph));
                break;
            }
            case 1: {
                String speedValue;
                try {
                    // One decimal place through String.format in the default locale, so the
                    // separator may be a comma; 10 mph becomes 16.1. The catch falls back to a
                    // rounded whole number.
                    speedValue = String.format("%.1f", windSpeed * 1.609344f);
                } catch (Exception e) {
                    speedValue = String.valueOf(Math.round(windSpeed * 1.609344f));
                }
                windStr.append(speedValue).append(" ").append(res.getString(R.string.unit_kph));
                break;
            }
            case 2: {
                String speedValue;
                try {
                    // 10 mph becomes 4.5 m/s.
                    speedValue = String.format("%.1f", windSpeed * 0.44704f);
                } catch (Exception e) {
                    speedValue = String.valueOf(Math.round(windSpeed * 0.44704f));
                }
                windStr.append(speedValue).append(" ").append(res.getString(R.string.unit_mps));
                break;
            }
            case 3: {
                String speedValue;
                try {
                    // 10 mph becomes 14.7 ft/s.
                    speedValue = String.format("%.1f", windSpeed * 1.466667f);
                } catch (Exception e) {
                    speedValue = String.valueOf(Math.round(windSpeed * 1.466667f));
                }
                windStr.append(speedValue).append(" ").append(res.getString(R.string.unit_fps));
                break;
            }
            case 4: {
                String speedValue;
                try {
                    // 10 mph becomes 8.7 knots.
                    speedValue = String.format("%.1f", windSpeed * 0.868976f);
                } catch (Exception e) {
                    speedValue = String.valueOf(Math.round(windSpeed * 0.868976f));
                }
                windStr.append(speedValue).append(" ").append(res.getString(R.string.unit_knot));
                break;
            }
            case 5: {
                // Shows the force number with the unit in brackets; 20 mph gives 5 followed by the
                // bracketed unit.
                windStr.append(String.valueOf(toBeaufort(windSpeed))).append(" (").append(res.getString(R.string.unit_beaufort))
                        .append(")");
                break;
            }
            default: {
                windStr.append(String.valueOf(windSpeed)).append(" ").append(res.getString(R.string.unit_mph));
                break;
            }
            }
        }
        return windStr.toString();
    }

    /**
     * Builds the time from the timestamp's local hour and minute, both zero-padded in either mode,
     * so a quarter past nine in the morning gives 09:15 AM in 12-hour mode and 09:15 in 24-hour
     * mode.
     */
    public static String formatTime(long timestamp, boolean time24Hr) {
        Date date = new Date(timestamp);
        StringBuilder timeStr = new StringBuilder();
        int hour = date.getHours();
        int minute = date.getMinutes();
        if (time24Hr) {
            timeStr.append(String.format("%02d", hour)).append(":").append(String.format("%02d", minute));
        } else {
            // AM is decided before the hour is changed. Hour 12 stays 12 with PM, hour 13 becomes
            // 01 PM, and hour 0 becomes 12 AM.
            boolean am = hour < 12;
            if (hour > 12) {
                hour = hour - 12;
            } else if (hour == 0) {
                // midnight is shown as 12 AM
                hour = 12;
            }
            timeStr.append(String.format("%02d", hour)).append(":").append(String.format("%02d", minute)).append(" ").append((am ? "AM" : "PM"));
        }
        return timeStr.toString();
    }

    /**
     * Formats the unpadded hour, minutes, an AM or PM marker in 12-hour mode, then the abbreviated
     * month and two-digit day in the default locale. If the pattern cannot be built, Date.toString
     * is used instead.
     */
    public static String formatDateTime(long timestamp, boolean time24Hr) {
        Date date = new Date(timestamp);
        SimpleDateFormat myFmt = null;
        try {
            myFmt = new SimpleDateFormat(time24Hr ? "H:mm, MMM dd" : "h:mm a, MMM dd");
        } catch (Exception e) {
            // ignore
        }
        String dateStr;
        if (myFmt == null) {
            dateStr = date.toString();
        } else {
            dateStr = myFmt.format(date);
        }
        return dateStr;
    }

    /**
     * Forces a comma as grouping separator whatever the locale, while the other symbols come from
     * the default locale: 1234567 gives 1,234,567.
     */
    public static String formatNumber(int value) {
        DecimalFormat formatter = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(value);
    }


    /**
     * Builds the intent for a tap area from three stored keys. Action 0 returns null, action 1
     * opens defActivity in this package, and any other value opens the stored app component.
     * defActivity is appended directly to the package name, so it must start with a dot to form a
     * class name.
     */
    public static Intent getTapIntent(Context context, String actionKey, String packageKey, String activityKey, String defActivity) {
        PreferenceStore prefStore = new PreferenceStore(context);
        Intent intent = new Intent();
        if (prefStore.getTapAction(actionKey) == 0) {
            // nothing
            intent = null;
        } else if (prefStore.getTapAction(actionKey) == 1) {
            // default activity of this app
            intent.setClassName(context.getPackageName(), context.getPackageName() + defActivity);
        } else {
            // other app
            String pkgName = prefStore.getTapApp(packageKey);
            String className = prefStore.getTapApp(activityKey);
            // Missing or empty app settings fall back to this package's default activity instead
            // of returning an incomplete intent.
            if (pkgName == null || className == null || pkgName.length() == 0 || className.length() == 0) {
                intent.setClassName(context.getPackageName(), context.getPackageName() + defActivity);
            } else {
                intent.setClassName(pkgName, className);
                // NEW_TASK is added only for components of other apps; the in-package intents
                // carry no flags.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }

    /**
     * Returns today's local midnight in epoch milliseconds by zeroing the time fields of the
     * current time while keeping its date.
     */
    public static long getLastMidnight() {
        Time nowTime = new Time();
        nowTime.setToNow();
        nowTime.hour = 0;
        nowTime.minute = 0;
        nowTime.second = 0;
        return nowTime.toMillis(false);
    }

    public static boolean validateEmail(String emailStr) {
        boolean result = false;
        // Inputs shorter than five characters after trimming are rejected without running the
        // regex.
        if (emailStr != null && emailStr.trim().length() >= 5) {
            // The local part is runs of letters, digits, underscores or hyphens joined by dots;
            // the domain is alphanumeric labels joined by dots, ending in a letters-only label of
            // two or more characters. Hyphenated domain labels and one-letter endings fail, and
            // since the untrimmed input is matched, surrounding spaces fail too.
            Pattern patternRegex = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher compareRegex = patternRegex.matcher(emailStr);
            result = compareRegex.matches();
        }
        return result;
    }

    public static boolean isPreEclair() {
        boolean result = true;
        try {
            // Parses the legacy SDK string and compares it with the Eclair code; if parsing fails
            // the method answers true, treating the device as older.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                result = false;
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    public static boolean isPreFroyo() {
        boolean result = true;
        try {
            // Same test against the Froyo code, with the same true-on-failure default.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
                result = false;
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    public static boolean isLandscapeMode(Context context) {
        boolean retVal = false;
        try {
            // Only landscape gives true; portrait, square, undefined or an exception all give
            // false.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                retVal = true;
            } else {
                retVal = false;
            }
        } catch (Exception e) {
            // ignore
        }
        return retVal;
    }

    public static boolean isExtStorageMounted() {
        // True only for the fully mounted state; read-only media and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks only the active network: no connectivity service or no active network means false.
     * With wifiOnly, a connected mobile network also gives false.
     */
    public static boolean isConnected(Context context, boolean wifiOnly) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                result = (ni.getState() == NetworkInfo.State.CONNECTED);
                if (wifiOnly) {
                    result = result && (ni.getType() == ConnectivityManager.TYPE_WIFI);
                }
            }
        }
        return result;
    }

    /**
     * Cuts at the first .zip, matched case-sensitively: theme.zip gives theme, a.zip.bak gives a,
     * and THEME.ZIP is returned whole. Null gives the empty string.
     */
    public static String getZipFileName(String zipFile) {
        String retVal = null;
        if (zipFile != null) {
            int index = zipFile.indexOf(".zip");
            if (index == -1) {
                retVal = zipFile;
            } else {
                retVal = zipFile.substring(0, index);
            }
        }
        return (retVal == null ? "" : retVal);
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. The first child that
     * cannot be deleted stops the walk and returns false, leaving the remaining entries in place;
     * a plain file is simply deleted.
     */
    public static boolean deleteDirectory(File path) {
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                if (!deleteDirectory(child)) {
                    return false;
                }
            }
        }
        return path.delete();
    }
}
