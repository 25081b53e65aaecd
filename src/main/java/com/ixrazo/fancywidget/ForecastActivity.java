/*
 * Shows a full-screen weather forecast built from ForecastStore data and formatted with
 * PreferenceStore settings. Every onResume refills the views. When the stored forecast is more
 * than three days old, the logo, separator and divider are hidden and an empty-forecast message is
 * shown in their place. Otherwise the current conditions and four forecast days are filled in and
 * a ViewFlipper starts fading between views. onPause finishes the activity, and both menu actions
 * also finish it after starting a forced refresh or opening the preferences. Forecast icons open a
 * link or an app chosen by the forecast tap preference, which is read when the icon is clicked.
 */
package com.ixrazo.fancywidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.flurry.android.FlurryAgent;

/**
 * The unit and format fields are set in onResume before buildCurrentCondition and buildForecast
 * run, because both methods read them.
 */
public class ForecastActivity extends Activity {
	/**
	 * Menu item ids within group 0: MENU_CONFIG is 0 and MENU_REFRESH is 1.
	 */
	private static final int MENU_OPTIONS_BASE = 0;
	private static final int MENU_CONFIG = MENU_OPTIONS_BASE + 0;
	private static final int MENU_REFRESH = MENU_OPTIONS_BASE + 1;
	
	private String mCondition = null;
	private boolean mDaytime = true;
	private PreferenceStore mPrefStore = null;
	private ForecastStore mFcStore = null;
	private SkinManager mSkinManager = null;
	private View mForecastView = null;
	/**
	 * Stays null unless a current forecast was shown, which is why onPause checks it before
	 * stopping.
	 */
	private ViewFlipper flipper = null;
	private int tempFormat;
	private boolean useCelsius;
	private boolean use24hr;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The crash handler is registered before any store or layout work so that errors there are
		// also caught.
		ExceptionHandler.register(this);
		
		mPrefStore = new PreferenceStore(this);
		mFcStore = new ForecastStore(this);
		mSkinManager = new SkinManager(this);

		setContentView(R.layout.forecast);
	}
	
    public void onStart() {
    	super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// If the layout has no forecast root, the activity closes instead of filling views.
		mForecastView = findViewById(R.id.forecast);
		if (mForecastView == null) {
			finish();
		} else {
			// determine whether forecast is older than three days and needs to be hidden
			boolean hasForecast = false;
			long lastForecastTime = mFcStore.getForecastTime();
			// Forecasts stored more than three days ago are treated as absent.
			if (lastForecastTime + 3 * AlarmManager.INTERVAL_DAY > System.currentTimeMillis()) {
				hasForecast = true;
			}
			
			mCondition = mFcStore.getCurrentCondition();
			mDaytime = WidgetUtils.isDaytime(this);

			int alpha = mPrefStore.getForecastAlpha();
			// Converts a percentage to an 8-bit alpha, for example 50 gives round(127.5) = 128.
			// The clamps cover values outside 0 to 100, so 120 maps to 306 and is cut to 255.
			alpha = Math.round((alpha/100.0f) * 255);
			if (alpha < 0) {
				alpha = 0;
			}
			if (alpha > 255) {
				alpha = 255;
			}
			// Translucent black behind the whole forecast.
			mForecastView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
			
			if (!hasForecast) {
				findViewById(R.id.logo).setVisibility(View.INVISIBLE);
				findViewById(R.id.separator).setVisibility(View.INVISIBLE);
				findViewById(R.id.divider).setVisibility(View.INVISIBLE);
				findViewById(R.id.empty_forecast).setVisibility(View.VISIBLE);
			} else {
				// Read here, before the build calls, because buildCurrentCondition and
				// buildForecast use these fields.
				use24hr = mPrefStore.get24HourMode();
				tempFormat = mPrefStore.getTempFormat();
				useCelsius = mPrefStore.useCelsius();
				setImage(R.id.logo, R.drawable.google_logo, null);
				buildCurrentCondition();
				buildForecast();
				
				long lastUpdateTime = mPrefStore.getLastUpdate();
				// A value of 0 means no update time is stored, and the last_update view is then
				// left unset.
				if (lastUpdateTime > 0) {
					setText(R.id.last_update, getString(R.string.last_refresh, WidgetUtils.formatDateTime(lastUpdateTime, use24hr)));
				}
				flipper = (ViewFlipper) findViewById(R.id.flipper);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
				// Flipping starts only in this branch, and onPause stops it.
				flipper.startFlipping();
			}
		}
	}

	/**
	 * The activity never stays in the back stack. Reopening it runs onCreate and onResume again.
	 */
	public void onPause() {
		super.onPause();

		if (flipper != null) {
			flipper.stopFlipping();
		}
		
		// Skips finish when a menu action has already finished the activity.
		if (!isFinishing()) {
			finish();
		}
	}
	
    public void onStop() {
    	super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values 1 and 2 place refresh before config.
		menu.add(MENU_OPTIONS_BASE, MENU_REFRESH, 1, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(MENU_OPTIONS_BASE, MENU_CONFIG, 2, R.string.config).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = new Intent();
		switch (item.getItemId()) {
			case MENU_REFRESH:
				Toast.makeText(this, R.string.updating_location_weather, Toast.LENGTH_SHORT).show();
				i.setClass(this, UpdateService.class);
				i.setAction(UpdateService.ACTION_UPDATE_LOCATION);
				// UPDATE_FORCED marks a refresh requested from this screen. The widget itself
				// sends UPDATE_CACHED.
				i.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED);
				startService(i);
				// Finishing right after starting the service brings the user back to the previous
				// screen while the refresh runs.
				finish();
				return true;
			case MENU_CONFIG:
				i.setClass(this, PreferencesActivity.class);
				startActivity(i);
				finish();
				return true;
		}
		// Any other item id is passed to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Relies on mCondition, mDaytime and the unit fields having been set in onResume.
	 */
	private void buildCurrentCondition() {
		setText(R.id.location, WidgetUtils.getCityName(mPrefStore.getLocation()));
		boolean useEnglishCondition = mPrefStore.useEnglishWeather();
		setText(R.id.condition, WidgetUtils.getWeatherCondition(getResources(), mCondition, mDaytime, useEnglishCondition));
		String url = mFcStore.getCurrentURL();
		setWeatherIcon(R.id.icon, mCondition, mDaytime, url);
		
		String humidity = mFcStore.getCurrentHumidity();
		// A null or blank humidity clears the line instead of showing a bare label.
		if (humidity != null && humidity.trim().length() > 0) {
			setText(R.id.humidity, getString(R.string.humidity) + ": " + humidity);
		} else {
			setText(R.id.humidity, ""); // no humidity
		}
	
		int windSpeed = mFcStore.getCurrentWindSpeed();
		// Integer.MIN_VALUE marks a missing wind reading, and that case clears the line.
		if (windSpeed != Integer.MIN_VALUE) {
			setText(R.id.wind, getString(R.string.wind) + ": " + WidgetUtils.formatWind(getResources(), windSpeed, mPrefStore.getWindUnit(), mFcStore.getCurrentWindDirection()));
		} else {
			setText(R.id.wind, ""); // no wind
		}
		
		setText(R.id.temp, WidgetUtils.formatTemp(mFcStore.getCurrentTemp(), useCelsius));
		String high = WidgetUtils.formatTemp(mFcStore.getCurrentHigh(), useCelsius);
		String low = WidgetUtils.formatTemp(mFcStore.getCurrentLow(), useCelsius);
		// With tempFormat 0, a high H and low L show as "H/L". Any other value shows "L/H".
		setText(R.id.range, (tempFormat == 0) ?
				(high + "/" + low) :
				(low + "/" + high));
		
        long currentTime = System.currentTimeMillis();
		long sunrise = mFcStore.getSunriseTime();
		long sunset = mFcStore.getSunsetTime();
		// Times are shown only when auto suntime is on, sunrise is before sunset and both lie
		// within one day of now. Otherwise GONE removes both rows from the layout.
		if (mPrefStore.getAutoSuntime() && sunrise < sunset && 
				Math.abs(sunrise - currentTime) < AlarmManager.INTERVAL_DAY &&
				Math.abs(sunset - currentTime) < AlarmManager.INTERVAL_DAY) {
			setText(R.id.sunrise, getString(R.string.sunrise) + ": " + WidgetUtils.formatTime(sunrise, use24hr));
			setText(R.id.sunset, getString(R.string.sunset) + ": " + WidgetUtils.formatTime(sunset, use24hr));
		} else {
			// hide sunrise/sunset
			findViewById(R.id.sunrise).setVisibility(View.GONE);
			findViewById(R.id.sunset).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills four fixed forecast days, indexes 0 to 3. Day icons always use the daytime variant,
	 * and each uses the same high and low order rule as the current range.
	 */
	private void buildForecast() {
		String day = mFcStore.getDayofWeek(0);
		String condition = mFcStore.getCondition(0);
		String url = mFcStore.getURL(0);
		String high = WidgetUtils.formatTemp(mFcStore.getHigh(0), useCelsius);
		String low = WidgetUtils.formatTemp(mFcStore.getLow(0), useCelsius);
		
		setText(R.id.dow_day0, day);
		setText(R.id.temp_day0, (tempFormat == 0) ?
				(high + "/" + low) :
				(low + "/" + high));
		setWeatherIcon(R.id.icon_day0, condition, true, url);

		day = mFcStore.getDayofWeek(1);
		condition = mFcStore.getCondition(1);
		url = mFcStore.getURL(1);
		high = WidgetUtils.formatTemp(mFcStore.getHigh(1), useCelsius);
		low = WidgetUtils.formatTemp(mFcStore.getLow(1), useCelsius);
		
		setText(R.id.dow_day1, day);
		setText(R.id.temp_day1, (tempFormat == 0) ?
				(high + "/" + low) :
				(low + "/" + high));
		setWeatherIcon(R.id.icon_day1, condition, true, url);

		day = mFcStore.getDayofWeek(2);
		condition = mFcStore.getCondition(2);
		url = mFcStore.getURL(2);
		high = WidgetUtils.formatTemp(mFcStore.getHigh(2), useCelsius);
		low = WidgetUtils.formatTemp(mFcStore.getLow(2), useCelsius);
		
		setText(R.id.dow_day2, day);
		setText(R.id.temp_day2, (tempFormat == 0) ?
				(high + "/" + low) :
				(low + "/" + high));
		setWeatherIcon(R.id.icon_day2, condition, true, url);

		day = mFcStore.getDayofWeek(3);
		condition = mFcStore.getCondition(3);
		url = mFcStore.getURL(3);
		high = WidgetUtils.formatTemp(mFcStore.getHigh(3), useCelsius);
		low = WidgetUtils.formatTemp(mFcStore.getLow(3), useCelsius);
		
		setText(R.id.dow_day3, day);
		setText(R.id.temp_day3, (tempFormat == 0) ?
				(high + "/" + low) :
				(low + "/" + high));
		setWeatherIcon(R.id.icon_day3, condition, true, url);
	}
	
	/**
	 * Views that are missing or are not TextViews are skipped, so a layout without one of these
	 * ids does not fail.
	 */
	private void setText(int id, String text) {
		View view = findViewById(id);
		if (view != null && view instanceof TextView) {
			((TextView)view).setText(text);
		}
	}

	/**
	 * Called here only for the logo with a null url, so no click listener is attached in that use.
	 */
	private void setImage(int id, int drawableId, final String url) {
		View view = findViewById(id);
		if (view != null && view instanceof ImageView) {
			((ImageView)view).setImageResource(drawableId);
			if (url != null) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
				        // Only ActivityNotFoundException is caught here, and it is shown to the
				        // user as a toast.
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        try {
				    		startActivity(intent);
				        } catch (ActivityNotFoundException ex) {
				        	Toast.makeText(ForecastActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
				        }
					}	
				});
			}
		}
	}

	private void setWeatherIcon(int id, String condition, boolean daytime, final String url) {
		View v = findViewById(id);
		if (v != null && v instanceof ImageView) {
			// Passing a null RemoteViews and id 0 makes SkinManager draw straight into the given
			// ImageView.
			mSkinManager.setWeatherIcon(null, 0, (ImageView) v, condition, daytime);
			if (url != null) {
				// The tap preference is read on each click, so a changed setting takes effect
				// without rebuilding the screen.
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						Intent intent = new Intent();
						int type = mPrefStore.getTapAction(PreferencesActivity.KEY_FORECAST_TAP);

						// Type 0 and unknown types do nothing. Type 1 opens the forecast link,
						// type 2 opens the configured website, and type 3 opens the configured
						// app, with the last two falling back to the link when their setting is
						// blank.
						if (type == 0) {
							return;
						} else if (type == 1) {
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
						} else if (type == 2) {
							intent.setAction(Intent.ACTION_VIEW);
							String website = mPrefStore.getForecastWebsite();
							if (website == null || website.trim().length() <= 0) {
								intent.setData(Uri.parse(url));
							} else {
								intent.setData(Uri.parse(website.trim()));
							}
						} else if (type == 3) {
							// use the configured application, otherwise fall back to the forecast link
							String packageName = mPrefStore.getTapApp(PreferenceStore.KEY_FORECAST_PKG);
							String activityName = mPrefStore.getTapApp(PreferenceStore.KEY_FORECAST_ACT);
							if (packageName == null || activityName == null || 
									packageName.length() <= 0 || activityName.length() <= 0) {
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
							} else {
								intent.setClassName(packageName, activityName);
							}
						} else {
							return;
						}
						// NEW_TASK lets the target start in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        try {
				    		startActivity(intent);
				        } catch (Exception ex) {
				        	Toast.makeText(ForecastActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
				        }
					}	
				});
			}
		}
	}
}
