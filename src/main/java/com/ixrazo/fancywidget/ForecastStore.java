package com.ixrazo.fancywidget;

import android.content.Context;
import android.content.res.Resources;

/**
 * Class for storing weather forecast.<br>
 * <br>
 * This class is used for storing weather forecast data
 * in the shared preferences.
 * 
 */
public class ForecastStore extends PreferenceHelper {
	/**
	 * These keys live in their own preferences file, separate from the default file that
	 * PreferenceStore uses, so the names only need to be unique here.
	 */
	private static final String PREFS_NAME = "FancyWidgetForecast";
	private static final String KEY_CURRENT_CONDITION = "current_condition";
	private static final String KEY_CURRENT_URL = "current_url";
	private static final String KEY_CURRENT_TEMP = "current_temp";
	private static final String KEY_CURRENT_HIGH = "current_high";
	private static final String KEY_CURRENT_LOW = "current_low";
	private static final String KEY_CURRENT_HUMIDITY = "current_humidity";
	private static final String KEY_CURRENT_WIND_SPEED = "current_wind_speed";
	private static final String KEY_CURRENT_WIND_DIRECTION = "current_wind_direction";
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
	private static final String KEY_SUNRISE_TIME = "sunrise_time";
	private static final String KEY_SUNSET_TIME = "sunset_time";
	private static final String KEY_FORECAST_TIME = "forecast_time";

	/**
	 * Null when constructed without a context. setDayofWeek then stores nothing.
	 */
	private Resources mRes = null;

	/**
	 * Instantiates a new forecast store.
	 * 
	 * @param context
	 *            the context
	 */
	public ForecastStore(Context context) {
		// A null context leaves mPrefs and mRes null. Every getter then returns its default and
		// every setter does nothing.
		if (context != null) {
			mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			mRes = context.getResources();
		}
	}

	/**
	 * Gets the current condition.
	 * 
	 * @return the current condition
	 */
	public String getCurrentCondition() {
		// A null result means no condition was stored or it was cleared by resetForecast.
		return getStringKey(KEY_CURRENT_CONDITION, null);
	}

	/**
	 * Sets the current condition.
	 * 
	 * @param condition
	 *            the new condition
	 */
	public void setCurrentCondition(String condition) {
		setStringKey(KEY_CURRENT_CONDITION, condition);
	}

	/**
	 * Gets the current URL.
	 * 
	 * @return the current url
	 */
	public String getCurrentURL() {
		return getStringKey(KEY_CURRENT_URL, null);
	}

	/**
	 * Sets the current url.
	 * 
	 * @param url
	 *            the new url
	 */
	public void setCurrentURL(String url) {
		setStringKey(KEY_CURRENT_URL, url);
	}

	/**
	 * Gets the current temperature.
	 * 
	 * @return the current temp
	 */
	public int getCurrentTemp() {
		// Integer.MIN_VALUE means no temperature is stored or it was reset. Callers must treat it
		// as missing data, not as a reading.
		return getIntKey(KEY_CURRENT_TEMP, Integer.MIN_VALUE);
	}

	/**
	 * Sets the current temperature.
	 * 
	 * @param temp
	 *            the new temp
	 */
	public void setCurrentTemp(int temp) {
		setIntKey(KEY_CURRENT_TEMP, temp);
	}

	/**
	 * Gets the current high temperature.
	 * 
	 * @return the current high
	 */
	public int getCurrentHigh() {
		return getIntKey(KEY_CURRENT_HIGH, Integer.MIN_VALUE);
	}

	/**
	 * Sets the current high temperature.
	 * 
	 * @param high
	 *            the new high
	 */
	public void setCurrentHigh(int high) {
		setIntKey(KEY_CURRENT_HIGH, high);
	}

	/**
	 * Gets the current low temperature.
	 * 
	 * @return the current low
	 */
	public int getCurrentLow() {
		return getIntKey(KEY_CURRENT_LOW, Integer.MIN_VALUE);
	}

	/**
	 * Sets the current low temperature.
	 * 
	 * @param low
	 *            the new low
	 */
	public void setCurrentLow(int low) {
		setIntKey(KEY_CURRENT_LOW, low);
	}

	/**
	 * Gets the current humidity.
	 * 
	 * @return the current humidity
	 */
	public String getCurrentHumidity() {
		// Humidity is kept as text exactly as it was given, not parsed into a number.
		return getStringKey(KEY_CURRENT_HUMIDITY, null);
	}

	/**
	 * Sets the current humidity.
	 * 
	 * @param humidity
	 *            the new humidity
	 */
	public void setCurrentHumidity(String humidity) {
		setStringKey(KEY_CURRENT_HUMIDITY, humidity);
	}

	/**
	 * Gets the current wind speed.
	 * 
	 * @return the current wind speed
	 */
	public int getCurrentWindSpeed() {
		// Uses the same Integer.MIN_VALUE marker for "no value" as the temperatures.
		return getIntKey(KEY_CURRENT_WIND_SPEED, Integer.MIN_VALUE);
	}

	/**
	 * Sets the current wind speed.
	 * 
	 * @param speed
	 *            the new wind speed
	 */
	public void setCurrentWindSpeed(int speed) {
		setIntKey(KEY_CURRENT_WIND_SPEED, speed);
	}

	/**
	 * Gets the current wind direction.
	 * 
	 * @return the current wind direction
	 */
	public String getCurrentWindDirection() {
		return getStringKey(KEY_CURRENT_WIND_DIRECTION, null);
	}

	/**
	 * Sets the current wind direction.
	 * 
	 * @param direction
	 *            the new wind direction
	 */
	public void setCurrentWindDirection(String direction) {
		setStringKey(KEY_CURRENT_WIND_DIRECTION, direction);
	}

	/**
	 * Gets the day of week for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @return the day of the week
	 */
	public String getDayofWeek(int day) {
		// Stays null when day is outside 0..3, so preferences are not read at all.
		String retVal = null;
		String Key = null;

		// Day 0..3 selects one of the four per-day key sets.
		switch(day) {
		case 0:
			Key = KEY_DAY0_DAYOFWEEK;
			break;
		case 1:
			Key = KEY_DAY1_DAYOFWEEK;
			break;
		case 2:
			Key = KEY_DAY2_DAYOFWEEK;
			break;
		case 3:
			Key = KEY_DAY3_DAYOFWEEK;
			break;
		default:
			return retVal;
		}

		retVal = getStringKey(Key, null);
		return retVal;
	}

	/**
	 * Sets the day of week for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.<br>
	 * <br>
	 * The range for parameter dayOfWeek should be SUN, MON, TUE
	 * WED, THU, FRI, SAT or Sunday, Monday, Tuesday, Wednesday,
	 * Thursday, Friday, Saturday.
	 * 
	 * @param day
	 *            the day
	 * @param dayOfWeek
	 *            the day of week
	 */
	public void setDayofWeek(int day, String dayOfWeek) {
		String Key = null;
		String Value = null;

		// Without resources no localized name can be looked up, so the call writes nothing and any
		// old value stays.
		if (mRes != null) {
			// A day outside 0..3 returns before anything is written.
			switch (day) {
			case 0:
				Key = KEY_DAY0_DAYOFWEEK;
				break;
			case 1:
				Key = KEY_DAY1_DAYOFWEEK;
				break;
			case 2:
				Key = KEY_DAY2_DAYOFWEEK;
				break;
			case 3:
				Key = KEY_DAY3_DAYOFWEEK;
				break;
			default:
				return;
			}

			// Matching ignores case and accepts the three-letter or full English name. What gets
			// stored is the localized short name from resources, not the input; for example
			// "monday" stores the week_monday_short string.
			if (dayOfWeek != null) {
				if ((dayOfWeek.equalsIgnoreCase("SUN")) || (dayOfWeek.equalsIgnoreCase("Sunday"))) {
					Value = mRes.getString(R.string.week_sunday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("MON")) || (dayOfWeek.equalsIgnoreCase("Monday"))) {
					Value = mRes.getString(R.string.week_monday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("TUE")) || (dayOfWeek.equalsIgnoreCase("Tuesday"))) {
					Value = mRes.getString(R.string.week_tuesday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("WED")) || (dayOfWeek.equalsIgnoreCase("Wednesday"))) {
					Value = mRes.getString(R.string.week_wednesday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("THU")) || (dayOfWeek.equalsIgnoreCase("Thursday"))) {
					Value = mRes.getString(R.string.week_thursday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("FRI")) || (dayOfWeek.equalsIgnoreCase("Friday"))) {
					Value = mRes.getString(R.string.week_friday_short);
				}
				if ((dayOfWeek.equalsIgnoreCase("SAT")) || (dayOfWeek.equalsIgnoreCase("Saturday"))) {
					Value = mRes.getString(R.string.week_saturday_short);
				}
			}

			// A null or unrecognised dayOfWeek leaves Value null, which removes the key, so
			// getDayofWeek then returns null.
			setStringKey(Key, Value);
		}
	}

	/**
	 * Gets the weather condition for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @return the condition
	 */
	public String getCondition(int day) {
		String retVal = null;
		String Key = null;
		
		// A day outside 0..3 returns null without reading preferences.
		switch (day) {
		case 0:
			Key = KEY_DAY0_CONDITION;
			break;
		case 1:
			Key = KEY_DAY1_CONDITION;
			break;
		case 2:
			Key = KEY_DAY2_CONDITION;
			break;
		case 3:
			Key = KEY_DAY3_CONDITION;
			break;
		default:
			return retVal;
		}

		retVal = getStringKey(Key, null);
		return retVal;
	}

	/**
	 * Sets the weather condition for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @param condition
	 *            the condition
	 */
	public void setCondition(int day, String condition) {
		String Key = null;

		// A day outside 0..3 is ignored and nothing is written.
		switch(day) {
		case 0:
			Key = KEY_DAY0_CONDITION;
			break;
		case 1:
			Key = KEY_DAY1_CONDITION;
			break;
		case 2:
			Key = KEY_DAY2_CONDITION;
			break;
		case 3:
			Key = KEY_DAY3_CONDITION;
			break;
		default:
			return;
		}

		setStringKey(Key, condition);
	}

	/**
	 * Gets the URL for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @return the url
	 */
	public String getURL(int day) {
		String retVal = null;
		String Key = null;
		
		// A day outside 0..3 returns null without reading preferences.
		switch (day) {
		case 0:
			Key = KEY_DAY0_URL;
			break;
		case 1:
			Key = KEY_DAY1_URL;
			break;
		case 2:
			Key = KEY_DAY2_URL;
			break;
		case 3:
			Key = KEY_DAY3_URL;
			break;
		default:
			return retVal;
		}

		retVal = getStringKey(Key, null);
		return retVal;
	}

	/**
	 * Sets the URL for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @param url
	 *            the url
	 */
	public void setURL(int day, String url) {
		String Key = null;

		// A day outside 0..3 is ignored and nothing is written.
		switch (day) {
		case 0:
			Key = KEY_DAY0_URL;
			break;
		case 1:
			Key = KEY_DAY1_URL;
			break;
		case 2:
			Key = KEY_DAY2_URL;
			break;
		case 3:
			Key = KEY_DAY3_URL;
			break;
		default:
			return;
		}

		setStringKey(Key, url);
	}

	/**
	 * Gets the high temperature for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @return the high temperature
	 */
	public int getHigh(int day) {
		// Also returned for a day outside 0..3, so callers cannot tell a bad index from missing
		// data.
		int retVal = Integer.MIN_VALUE;
		String Key = null;

		switch (day) {
		case 0:
			Key = KEY_DAY0_HIGH;
			break;
		case 1:
			Key = KEY_DAY1_HIGH;
			break;
		case 2:
			Key = KEY_DAY2_HIGH;
			break;
		case 3:
			Key = KEY_DAY3_HIGH;
			break;
		default:
			return retVal;
		}

		retVal = getIntKey(Key, Integer.MIN_VALUE);
		return retVal;
	}

	/**
	 * Sets the high temperature for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @param high
	 *            the high temperature
	 */
	public void setHigh(int day, int high) {
		String Key = null;

		// A day outside 0..3 is ignored and nothing is written.
		switch (day) {
		case 0:
			Key = KEY_DAY0_HIGH;
			break;
		case 1:
			Key = KEY_DAY1_HIGH;
			break;
		case 2:
			Key = KEY_DAY2_HIGH;
			break;
		case 3:
			Key = KEY_DAY3_HIGH;
			break;
		default:
			return;
		}

		setIntKey(Key, high);
	}

	/**
	 * Gets the low temperature for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @return the low temperature
	 */
	public int getLow(int day) {
		// Also returned for a day outside 0..3, just as in getHigh.
		int retVal = Integer.MIN_VALUE;
		String Key = null;

		switch (day) {
		case 0:
			Key = KEY_DAY0_LOW;
			break;
		case 1:
			Key = KEY_DAY1_LOW;
			break;
		case 2:
			Key = KEY_DAY2_LOW;
			break;
		case 3:
			Key = KEY_DAY3_LOW;
			break;
		default:
			return retVal;
		}

		retVal = getIntKey(Key, Integer.MIN_VALUE);
		return retVal;
	}

	/**
	 * Sets the low temperature for a particular forecast day.<br>
	 * <br>
	 * The parameter day should be 0, 1, 2 or 3, representing
	 * the next four days forecast.
	 * 
	 * @param day
	 *            the day
	 * @param low
	 *            the low temperature
	 */
	public void setLow(int day, int low) {
		String Key = null;

		// A day outside 0..3 is ignored and nothing is written.
		switch (day) {
		case 0:
			Key = KEY_DAY0_LOW;
			break;
		case 1:
			Key = KEY_DAY1_LOW;
			break;
		case 2:
			Key = KEY_DAY2_LOW;
			break;
		case 3:
			Key = KEY_DAY3_LOW;
			break;
		default:
			return;
		}

		setIntKey(Key, low);
	}

	/**
	 * Gets the sunrise time.
	 * 
	 * @return the sunrise time
	 */
	public long getSunriseTime() {
		// 0 means no time stored. The unit is whatever the caller passed to setSunriseTime.
		return getLongKey(KEY_SUNRISE_TIME, 0);
	}

	/**
	 * Sets the sunrise time.
	 * 
	 * @param time
	 *            the new sunrise time
	 */
	public void setSunriseTime(long time) {
		setLongKey(KEY_SUNRISE_TIME, time);
	}

	/**
	 * Gets the sunset time.
	 * 
	 * @return the sunset time
	 */
	public long getSunsetTime() {
		return getLongKey(KEY_SUNSET_TIME, 0);
	}

	/**
	 * Sets the sunset time.
	 * 
	 * @param time
	 *            the new sunset time
	 */
	public void setSunsetTime(long time) {
		setLongKey(KEY_SUNSET_TIME, time);
	}

	/**
	 * Gets the forecast time.
	 * 
	 * @return the forecast time
	 */
	public long getForecastTime() {
		// 0 means no forecast stored, and it is the value resetForecast writes.
		return getLongKey(KEY_FORECAST_TIME, 0);
	}

	/**
	 * Sets the forecast time.
	 * 
	 * @param time
	 *            the new forecast time
	 */
	public void setForecastTime(long time) {
		setLongKey(KEY_FORECAST_TIME, time);
	}

	/**
	 * Reset the stored forecast to default values.
	 */
	public void resetForecast() {
		// Null strings remove their keys and Integer.MIN_VALUE matches the getter defaults, so
		// afterwards every reset getter reports the same as if nothing had ever been stored.
		// Sunrise and sunset times are not reset here.
		setCurrentCondition(null);
		setCurrentURL(null);
		setCurrentTemp(Integer.MIN_VALUE);
		setCurrentHigh(Integer.MIN_VALUE);
		setCurrentLow(Integer.MIN_VALUE);
		setCurrentHumidity(null);
		setCurrentWindSpeed(Integer.MIN_VALUE);
		setCurrentWindDirection(null);

		// Four days, matching the indexes 0..3 that the per-day setters accept.
		for (int i=0; i<4; i++) {
			setDayofWeek(i, null);
			setCondition(i, null);
			setURL(i, null);
			setHigh(i, Integer.MIN_VALUE);
			setLow(i, Integer.MIN_VALUE);
		}

		// 0 matches the default of getForecastTime.
		setForecastTime(0);
	}
}
