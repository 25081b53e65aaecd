package com.ixrazo.fancywidget;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ixrazo.fancywidget.helper.AutoSyncHelper;

/**
 * Class for storing user preferences.<br>
 * <br>
 * This class is used for storing user preferences for the widget.
 * 
 */
public class PreferenceStore extends PreferenceHelper {
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static final String WEB_BASE_URL = "http://www.widgetmaker.example/";
	public static final String WEB_PROJ_URL = WEB_BASE_URL + "fancywidget/";
	
	public static final int HTTP_CONNECT_TIMEOUT = 10000;
	public static final int HTTP_STREAM_TIMEOUT = 20000;

	public static final String DATA_DIR_BASE = "/Android/data/fancywidget/";

	/**
	 * The default 0 of getWidgetStyle equals STYLE_DIGITAL_CLASSIC.
	 */
	public static final int STYLE_DIGITAL_CLASSIC = 0;
	public static final int STYLE_DIGITAL_NEW = 1;

	/**
	 * The default 0 of getExtraInfoOption equals EXTRA_NONE.
	 */
	public static final int EXTRA_NONE = 0;
	public static final int EXTRA_DAY_NUMBER = 1;
	public static final int EXTRA_WEEK_NUMBER = 2;
	public static final int EXTRA_BATTERY_LEVEL = 3;
	public static final int EXTRA_NEXT_ALARM = 4;

	/**
	 * These are the values getAutoRefreshOption returns. Its default 1 is REFRESH_BGDATA.
	 */
	public static final int REFRESH_ALWAYS = 0;
	public static final int REFRESH_BGDATA = 1;
	public static final int REFRESH_BGSYNC = 2;
	public static final int REFRESH_NEVER  = 3;

	public static final String KEY_BG_NORMAL    = "bg_normal";
	public static final String KEY_BG_LAND      = "bg_land";
	public static final String KEY_BG_SMALL     = "bg_small";
	public static final String KEY_BG_SMALL_LAND = "bg_small_land";

	public static final String KEY_CLOCK_APP = "clock_app";
	public static final String KEY_DATE_APP = "date_app";
	public static final String KEY_WEATHER_APP = "weather_app";
	public static final String KEY_FORECAST_APP = "forecast_app";

	public static final String KEY_CLOCK_PKG = "clock_pkg";
	public static final String KEY_DATE_PKG = "date_pkg";
	public static final String KEY_WEATHER_PKG = "weather_pkg";
	public static final String KEY_FORECAST_PKG = "forecast_pkg";

	public static final String KEY_CLOCK_ACT = "clock_act";
	public static final String KEY_DATE_ACT = "date_act";
	public static final String KEY_WEATHER_ACT = "weather_act";
	public static final String KEY_FORECAST_ACT = "forecast_act";

	private static final String KEY_LAST_REFRESH = "last_refresh";

	private static final String KEY_GW_QUERY = "gw_query";
	private static final String KEY_GW_LOCATION = "gw_location";

	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	private static final String KEY_LOCATION_UPDATED = "location_updated";

	/**
	 * Used only for the system-service lookups in getAutoRefresh. It is null when constructed
	 * without a context, and those lookups are then skipped.
	 */
	private Context mContext = null;

	/**
	 * Instantiates a new preference store.
	 * 
	 * @param context
	 *            the context
	 */
	public PreferenceStore(Context context) {
		// A null context leaves mPrefs null, so all getters return their defaults and all setters
		// are no-ops.
		if (context != null) {
			mContext = context;
			// Unlike ForecastStore, this reads the default shared preferences file.
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Gets whether 24 hour mode is enabled.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return the 24 hour mode setting
	 */
	public boolean get24HourMode() {
		return getBooleanKey("prefs_use_24hr", false);
	}

	/**
	 * Gets whether to use zero padded hour.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to use zeor padded hour
	 */
	public boolean getZeroPaddedHour() {
		return getBooleanKey("prefs_zero_padded_hour", false);
	}

	/**
	 * Gets the date format.
	 * 
	 * @return the date format
	 */
	public int getDateFormat() {
		return getIntStringKey("prefs_date_format", 0);
	}

	/**
	 * Gets the extra info option.
	 * 
	 * @return the extra info option
	 */
	public int getExtraInfoOption() {
		return getIntStringKey("prefs_extra_info", 0);
	}

	/**
	 * Gets the adjust offset.
	 * 
	 * @return the adjust offset
	 */
	public int getAdjustOffset() {
		return getIntStringKey("prefs_adjust_offset", 0);
	}

	/**
	 * Gets whether to use my location.<br>
	 * <br>
	 * Default is <b>true</b>.
	 * 
	 * @return whether to use my location
	 */
	public boolean useMyLocation() {
		return getBooleanKey("prefs_use_my_location", true);
	}

	/**
	 * Gets whether to use geo location.<br>
	 * <br>
	 * This is also the case when no custom location query is set.
	 * 
	 * @return whether to use geo location
	 */
	public boolean useGeoLocation() {
		// Geo location is used when "use my location" is on, or when there is no usable custom
		// query. A query of only spaces counts as none.
		boolean retVal = useMyLocation();
	
		if (retVal == false) {
			String query = getQuery();
			if ((query == null) || (query.trim().length() == 0))
				retVal = true;
		}

		return retVal;
	}

	/**
	 * Gets whether to use GPS location.<br>
	 * <br>
	 * Default is <b>false</b>.<br>
	 * <br>
	 * This preference is only applicable when "use my location"
	 * is also enabled.
	 * 
	 * @return whether to use GPS location
	 */
	public boolean useGPS() {
		// Reported off whenever "use my location" is off, regardless of the stored prefs_use_gps
		// value.
		if (useMyLocation() == false) {
			return false;
		}

		return getBooleanKey("prefs_use_gps", false);
	}

	/**
	 * Gets the custom location query string when geo location is not used.
	 * 
	 * @return the location query string
	 */
	public String getQuery() {
		return getStringKey(KEY_GW_QUERY, null);
	}

	/**
	 * Sets the custom query string for weather retrieval.
	 * 
	 * @param query
	 *            the new query string
	 */
	public void setQuery(String query) {
		setStringKey(KEY_GW_QUERY, query);
	}

	/**
	 * Gets the current location.
	 * 
	 * @return the current location
	 */
	public String getLocation() {
		return getStringKey(KEY_GW_LOCATION, null);
	}

	/**
	 * Sets the current location.
	 * 
	 * @param location
	 *            the new location
	 */
	public void setLocation(String location) {
		setStringKey(KEY_GW_LOCATION, location);
	}

	/**
	 * Gets the current latitude.
	 * 
	 * @return the latitude
	 */
	public float getLatitude() {
		// NaN means no stored coordinate. Test it with Float.isNaN, since NaN never compares equal
		// to itself.
		return getFloatKey(KEY_LATITUDE, Float.NaN);
	}

	/**
	 * Gets the current longitude.
	 * 
	 * @return the longitude
	 */
	public float getLongitude() {
		return getFloatKey(KEY_LONGITUDE, Float.NaN);
	}

	/**
	 * Sets the current location latitude and longitude.
	 * 
	 * @param latitude
	 *            the latitude
	 * @param longitude
	 *            the longitude
	 */
	public synchronized void setGeoLocation(float latitude, float longitude) {
		// The two values are committed separately. synchronized only orders calls to this method
		// on the same instance.
		setFloatKey(KEY_LATITUDE, latitude);
		setFloatKey(KEY_LONGITUDE, longitude);
	}

	/**
	 * Gets the location updated flag.
	 * 
	 * @return true, if location updated
	 */
	public boolean getLocationUpdated() {
		// With a custom query no location is needed, so the flag reads as already set.
		if (useGeoLocation() == false)
			return true;

		return getBooleanKey(KEY_LOCATION_UPDATED, false);
	}

	/**
	 * Sets the location updated flag.
	 * 
	 * @param update
	 *            the new location updated flag
	 */
	public void setLocationUpdated(boolean update) {
		setBooleanKey(KEY_LOCATION_UPDATED, update);
	}

	/**
	 * Gets whether to display temperature in Celsius.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to use celsius
	 */
	public boolean useCelsius() {
		return getBooleanKey("prefs_use_celsius", false);
	}

	/**
	 * Gets the temperature format option.
	 * 
	 * @return the temperature format option
	 */
	public int getTempFormat() {
		return getIntStringKey("prefs_temp_format", 0);
	}

	/**
	 * Gets the wind unit option.
	 * 
	 * @return the wind unit option
	 */
	public int getWindUnit() {
		return getIntStringKey("prefs_wind_unit", 0);
	}

	/**
	 * Gets the auto refresh option.
	 * 
	 * @return the auto refresh option
	 */
	public int getAutoRefreshOption() {
		return getIntStringKey("prefs_auto_refresh_option", 1);
	}

	/**
	 * Gets whether to refresh in background.
	 * 
	 * @return whether to refresh in background
	 */
	public boolean getAutoRefresh() {
		boolean retVal = true;
		int option = getAutoRefreshOption();

		// Options outside 0..3 take the else branch and keep retVal true unless they equal
		// REFRESH_BGDATA or REFRESH_BGSYNC.
		if (option == REFRESH_ALWAYS)
			retVal = true;
		else if (option == REFRESH_NEVER)
			retVal = false;
		else {
			// Both flags start true, so a missing context, a missing service or any exception
			// counts as enabled.
			boolean backgroundData = true;
			boolean masterSync = true;

			//Determine whether the device has been setup to have refresh in background enabled
			try {
				if (mContext != null) {
					ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null)
						backgroundData = cm.getBackgroundDataSetting();
					// Master sync is read only when AutoSyncHelper reports it available. Otherwise
					// it counts as on.
					if (AutoSyncHelper.isAvailable(mContext)) {
						masterSync = AutoSyncHelper.getMasterSyncAutomatically(mContext);
					}
				}
			} catch (Exception e) {
			}

			// REFRESH_BGDATA follows the background data setting alone. REFRESH_BGSYNC also needs
			// master sync to be on.
			if (option == REFRESH_BGDATA)
				retVal = backgroundData;
			if (option == REFRESH_BGSYNC)
				if (backgroundData && masterSync)
					retVal = true;
				else
					retVal = false;
		}

		return retVal;
	}

	/**
	 * Gets the last update timestamp.
	 * 
	 * @return the last update timestamp
	 */
	public long getLastUpdate() {
		return getLongKey(KEY_LAST_REFRESH, 0);
	}

	/**
	 * Sets the last update timestamp.
	 * 
	 * @param time
	 *            the new time stamp
	 */
	public void setLastUpdate(long time) {
		setLongKey(KEY_LAST_REFRESH, time);
	}

	/**
	 * Gets the refresh interval in milliseconds.
	 * 
	 * @return the refresh interval in milliseconds
	 */
	public long getRefreshInterval() {
		// The default option 3 maps to two hours.
		int interval = getIntStringKey("prefs_refresh_interval", 3);
		return getRefreshValue(interval);
	}

	/**
	 * Maps an option index to milliseconds: 0 gives 15 minutes (900000), 1 gives 30 minutes, 2
	 * gives 1 hour, 3 gives 2 hours, 4 gives 3 hours, 5 gives 6 hours, 6 gives 12 hours and 7
	 * gives 24 hours (86400000). Any other index gives 2 hours, the same as the default option.
	 */
	private long getRefreshValue(int option) {
		long retVal = 2 * AlarmManager.INTERVAL_HOUR;
		switch (option) {
		case 0:
			retVal = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
			break;
		case 1:
			retVal = AlarmManager.INTERVAL_HALF_HOUR;
			break;
		case 2:
			retVal = AlarmManager.INTERVAL_HOUR;
			break;
		case 3:
			retVal = 2 * AlarmManager.INTERVAL_HOUR;
			break;
		case 4:
			retVal = 3 * AlarmManager.INTERVAL_HOUR;
			break;
		case 5:
			retVal = 6 * AlarmManager.INTERVAL_HOUR;
			break;
		case 6:
			retVal = AlarmManager.INTERVAL_HALF_DAY;
			break;
		case 7:
			retVal = AlarmManager.INTERVAL_DAY;
			break;
		default:
			break;
		}

		return retVal;
	}
	
	/**
	 * Gets whether to refresh after Wake Up from Sleep.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to refresh after wake up
	 */
	public boolean enableWakeupRefresh() {
		return getBooleanKey("prefs_wakeup_refresh", false);
	}

	/**
	 * Gets whether to refresh on WiFi only.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to refresh on WiFi only
	 */
	public boolean getRefreshWiFiOnly() {
		return getBooleanKey("prefs_refresh_wifi", false);
	}

	/**
	 * Gets whether to refresh on unlock.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to refresh on unlock
	 */
	public boolean enableRefreshUnlock() {
		return getBooleanKey("prefs_refresh_unlock", false);
	}

	/**
	 * Gets the widget text color.
	 * 
	 * @param defColor
	 *            the default color to be returned when there is no stored value
	 * @return the color of the widget text
	 */
	public int getWidgetTextColor(int defColor) {
		return getIntKey("prefs_text_color", defColor);
	}

	/**
	 * Sets the widget text color.
	 * 
	 * @param color
	 *            the color of the text
	 */
	public void setWidgetTextColor(int color) {
		setIntKey("prefs_text_color", color);
	}

	/**
	 * Gets whether to hide background.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to hide background
	 */
	public boolean hideBackground() {
		return getBooleanKey("prefs_hide_background", false);
	}

	/**
	 * Gets the background alpha.
	 * 
	 * @return the background alpha
	 */
	public int getBackgroundAlpha() {
		// The default is 100. The getter does not clamp values stored under this key by other
		// code.
		return getIntKey("prefs_background_alpha", 100);
	}

	/**
	 * Sets the background alpha.
	 * 
	 * @param alpha
	 *            the new background alpha
	 */
	public void setBackgroundAlpha(int alpha) {
		// Clamped to 0..100 before storing; for example -5 stores 0 and 150 stores 100.
		if (alpha < 0)
			alpha = 0;
		if (alpha > 100)
			alpha = 100;
		setIntKey("prefs_background_alpha", alpha);
	}

	/**
	 * Gets the file path of the background image.
	 * 
	 * @param key
	 *            the key of the background mode
	 * @return the file path of the background image
	 */
	public String getBackground(String key) {
		return getStringKey(key, null);
	}

	/**
	 * Sets file path of the background image.
	 * 
	 * @param key
	 *            the key of the background mode
	 * @param filepath
	 *            the new background image filepath
	 */
	public void setBackground(String key, String filepath) {
		setStringKey(key, filepath);
	}

	/**
	 * Reset all background file paths.
	 */
	public void resetBackground() {
		// Each null removes its key, so getBackground returns null afterwards. Only the four
		// KEY_BG_* keys are cleared.
		setBackground(KEY_BG_NORMAL, null);
		setBackground(KEY_BG_LAND, null);
		setBackground(KEY_BG_SMALL, null);
		setBackground(KEY_BG_SMALL_LAND, null);
	}

	/**
	 * Gets whether to hide weather icon.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to hide weather icon
	 */
	public boolean hideIcon() {
		return getBooleanKey("prefs_hide_icon", false);
	}

	/**
	 * Gets the style of widget.
	 * 
	 * @return the widget style
	 */
	public int getWidgetStyle() {
		return getIntStringKey("prefs_widget_style", 0);
	}

	/**
	 * Gets the clock skin.
	 * 
	 * @return the clock skin
	 */
	public String getClockSkin() {
		return getStringKey("prefs_clock_skin", null);
	}

	/**
	 * Sets the clock skin.
	 * 
	 * @param skin
	 *            the new clock skin
	 */
	public void setClockSkin(String skin) {
		setStringKey("prefs_clock_skin", skin);
	}

	/**
	 * Gets the weather skin.
	 * 
	 * @return the weather skin
	 */
	public String getWeatherSkin() {
		return getStringKey("prefs_weather_skin", null);
	}

	/**
	 * Sets the weather skin.
	 * 
	 * @param skin
	 *            the new weather skin
	 */
	public void setWeatherSkin(String skin) {
		setStringKey("prefs_weather_skin", skin);
	}

	/**
	 * Gets the forecast alpha.
	 * 
	 * @return the forecast alpha
	 */
	public int getForecastAlpha() {
		return getIntKey("prefs_forecast_alpha", 90);
	}

	/**
	 * Gets the tap action option.
	 * 
	 * @param key
	 *            the key
	 * @return the tap option
	 */
	public int getTapAction(String key) {
		// Gives option 1 when the key is missing or not numeric.
		return getIntStringKey(key, 1);
	}

	/**
	 * Gets the tap app option.
	 * 
	 * @param key
	 *            the key
	 * @return the tap app option
	 */
	public String getTapApp(String key) {
		return getStringKey(key, null);
	}

	/**
	 * Sets the tap app option.
	 * 
	 * @param key
	 *            the key
	 * @param tapApp
	 *            the tap app option
	 */
	public void setTapApp(String key, String tapApp) {
		setStringKey(key, tapApp);
	}

	/**
	 * Gets the forecast website.
	 * 
	 * @return the forecast website
	 */
	public String getForecastWebsite() {
		// Never returns null: a missing value becomes "" and surrounding whitespace is trimmed.
		String website = getStringKey("prefs_forecast_website", null);

		if (website == null)
			website = "";

		return website.trim();
	}

	/**
	 * Gets whether to automatically determine sunrise and sunset time.<br>
	 * <br>
	 * Default is <b>true</b>.
	 * 
	 * @return whether to automatically determine sunrise and sunset time
	 */
	public boolean getAutoSuntime() {
		return getBooleanKey("prefs_auto_suntime", true);
	}

	/**
	 * Gets the sunrise time.<br>
	 * <br>
	 * Default is <b>6</b>.
	 * 
	 * @return the sunrise time
	 */
	public int getSunriseTime() {
		int retVal = 6;

		int option = getIntStringKey("prefs_sunrise_time", 6);
		// Only hours 5..9 are accepted. Anything else, for example a stored "4" or "abc", gives 6.
		if (option >=5 && option <= 9)
			retVal = option;

		return retVal;
	}

	/**
	 * Gets the sunset time.<br>
	 * <br>
	 * Default is <b>18</b>.
	 * 
	 * @return the sunset time
	 */
	public int getSunsetTime() {
		int retVal = 18;

		int option = getIntStringKey("prefs_sunset_time", 18);
		// Only hours 17..21 are accepted. For example a stored "22" gives 18.
		if (option >= 17 && option <= 21)
			retVal = option;

		return retVal;
	}

	/**
	 * Gets whether to use English location.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to use English location
	 */
	public boolean useEnglishLocation() {
		return getBooleanKey("prefs_english_location", false);
	}

	/**
	 * Gets whether to use English weather.<br>
	 * <br>
	 * Default is <b>false</b>.
	 * 
	 * @return whether to use English weather
	 */
	public boolean useEnglishWeather() {
		return getBooleanKey("prefs_english_weather", false);
	}

	/**
	 * Gets whether to use alternate geo coder.<br>
	 * <br>
	 * Default is <b>true</b>.
	 * 
	 * @return whether to use alternate geo coder
	 */
	public boolean enableAltGeocoder() {
		return getBooleanKey("prefs_alt_geocoder", true);
	}

	/**
	 * Gets whether to show notice.<br>
	 * <br>
	 * Default is <b>true</b>.
	 * 
	 * @return whether to show notice
	 */
	public boolean getShowNotice() {
		return getBooleanKey("prefs_show_notice", true);
	}

	/**
	 * Sets whether to show notice.
	 * 
	 * @param flag
	 *            the flag
	 */
	public void setShowNotice(boolean flag) {
		setBooleanKey("prefs_show_notice", flag);
	}
}
