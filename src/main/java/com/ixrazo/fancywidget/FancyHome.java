/*
 * Draws the home-screen clock and weather widget and starts its refreshes. On an update broadcast,
 * onReceive queues a redraw of the given widget ids, or of every id this provider owns when none
 * are given, through UpdateService. It then starts UpdateService with a cached location and
 * weather refresh. A delete broadcast is routed to onDeleted, which tells UpdateService to drop
 * the widget. buildUpdate reads PreferenceStore, ForecastStore and SkinManager at call time and
 * returns a new RemoteViews holding the time digits, date, city, weather, temperatures and tap
 * actions.
 */
package com.ixrazo.fancywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

/**
 * Fancy Widget Home Widget
 *
 */
public class FancyHome extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// A null intent is dropped without reaching the superclass, so nothing is updated or
    	// deleted for it.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
	        	// handle update request, falling back to all of this provider's widgets
		        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		        // If the manager lookup throws, appWidgetIds stays null and that null is still
		        // passed to requestUpdate.
		        if (appWidgetIds == null) {
			        try {
				        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FancyHome.class));
			        } catch (Exception ex) {
			        	// just ignore
			        }
		        }
		        UpdateService.requestUpdate(appWidgetIds);
		        
		        // After queuing the redraw, a location and weather refresh is started with
		        // UPDATE_CACHED. The forecast screen's refresh menu uses UPDATE_FORCED.
		        Intent serviceIntent = new Intent(context, UpdateService.class);
		        serviceIntent.setAction(UpdateService.ACTION_UPDATE_LOCATION);
            	serviceIntent.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_CACHED);
            	context.startService(serviceIntent);
	    	} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	    		// Only the single-id extra is read, and a missing extra defaults to
	    		// INVALID_APPWIDGET_ID, in which case onDeleted is not called.
	    		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
                    this.onDeleted(context, new int[]{appWidgetId});
                }    		
	    	} else {
	    		// Every other action, such as enable or disable, goes to AppWidgetProvider's
	    		// default dispatch.
	    		super.onReceive(context, intent);
	    	}
    	}
    }
    
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		// The ids are ignored, and only the context is handed to UpdateService.
		UpdateService.removeWidget(context);
    }

	/**
	 * Takes no widget id, so every widget built from it shows the same content. Each call reads
	 * the current time and stored data afresh.
	 */
	public static RemoteViews buildUpdate(Context context) {
		PreferenceStore prefStore = new PreferenceStore(context);
		ForecastStore fcStore = new ForecastStore(context);
		
		SkinManager skinManager = new SkinManager(context);
		Resources res = context.getResources();
		
		// White is the default text colour when no colour preference is stored. The same colour is
		// applied to every text view below.
		int widgetTextColor = prefStore.getWidgetTextColor(res.getColor(R.color.white));
		int layout;
		int style = prefStore.getWidgetStyle();
		// STYLE_DIGITAL_CLASSIC selects the classic layout. Any other value selects the new layout.
		if (style == PreferenceStore.STYLE_DIGITAL_CLASSIC) {
			layout = R.layout.classic_home_widget;
		} else {
			layout = R.layout.new_home_widget;
		}
		// The view ids set below are used for both layouts, so each layout must contain all of
		// them.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layout);
				
		// Handle time
		Date currentTime = new Date();
        // Local hour in the range 0 to 23, before any 12-hour conversion.
        int hour = currentTime.getHours();
        int minute = currentTime.getMinutes();
        // am is taken from the 24-hour value, so 13:00 gives pm even though hour later becomes 1.
        boolean am = (hour < 12);
        
        // background
        if (!prefStore.hideBackground() && prefStore.getBackgroundAlpha() != 0) {
        	updateViews.setViewVisibility(R.id.base, View.VISIBLE);
        } else {
        	updateViews.setViewVisibility(R.id.base, View.INVISIBLE);
        }
    	// The skin background is applied whether or not the base view is visible.
    	skinManager.setBackgroundImageView(updateViews, false);
        
	   	// set time
		if (!prefStore.get24HourMode()) {
			// Traces for 12-hour mode: 0 becomes 12, 12 stays 12, 15 becomes 3, and 9 stays 9, so
			// hour ends in the range 1 to 12.
			if (hour == 0 || hour == 12) {
				hour = 12;
			} else if (hour > 12) { 
				hour = hour - 12;
			} 
		} 
		
		if (prefStore.get24HourMode()) {
        	updateViews.setImageViewResource(R.id.am_pm, 0);
        	updateViews.setViewVisibility(R.id.am_pm, View.GONE);
		} else {
			skinManager.setClockImageView(updateViews, R.id.am_pm,  am ? R.drawable.am : R.drawable.pm, am ? "am" : "pm");
			updateViews.setViewVisibility(R.id.am_pm, View.VISIBLE);
		}
	   	
		// Without zero padding a one-digit hour hides the tens digit, so 9:05 shows 9. With
		// padding it shows 09, and 10 to 23 always use both digits.
		if (hour < 10 && !prefStore.getZeroPaddedHour()) {
        	updateViews.setImageViewResource(R.id.hour_tens, 0);
        	updateViews.setViewVisibility(R.id.hour_tens, View.GONE);
        	skinManager.setDigitView(updateViews, R.id.hour_units, hour);
        } else {
        	skinManager.setDigitView(updateViews, R.id.hour_tens, hour / 10);
        	skinManager.setDigitView(updateViews, R.id.hour_units, hour % 10);
        	updateViews.setViewVisibility(R.id.hour_tens, View.VISIBLE);
        }
        // Minutes always use two digits, for example 7 gives tens 0 and units 7.
        skinManager.setDigitView(updateViews, R.id.minute_tens, minute / 10);
        skinManager.setDigitView(updateViews, R.id.minute_units, minute % 10);
    	skinManager.setClockImageView(updateViews, R.id.dots, R.drawable.dots, "dots");
        
	   	// Build date string
        String date = WidgetUtils.getDateWithExtraInfo(context, currentTime);
        updateViews.setTextViewText(R.id.date, date);
        updateViews.setTextColor(R.id.date, widgetTextColor);
		
       	// Retrieve city name set by user otherwise leave empty
		String strLocation = prefStore.getLocation();
		// A null or empty stored location clears the city text rather than leaving the layout's
		// default text.
		if (strLocation != null && strLocation.length() > 0) {
	       	updateViews.setTextViewText(R.id.location, WidgetUtils.getCityName(strLocation));
		} else {
	       	updateViews.setTextViewText(R.id.location, "");
		}
        updateViews.setTextColor(R.id.location, widgetTextColor);
       	
		// Handle weather
        boolean daytime = WidgetUtils.isDaytime(context);
        boolean english = prefStore.useEnglishWeather();
        String condition = fcStore.getCurrentCondition();
        updateViews.setTextViewText(R.id.condition, WidgetUtils.getWeatherCondition(res, condition, daytime, english));
        updateViews.setTextColor(R.id.condition, widgetTextColor);
	    
	    // set weather icon
	    if (prefStore.hideIcon()) {
	    	// Resource id 0 clears the icon instead of drawing one.
	    	updateViews.setImageViewResource(R.id.icon, 0);
	    } else {
	    	skinManager.setWeatherIcon(updateViews, R.id.icon, null, condition, daytime);
	    }
	    
		// Temperatures appear only when a current condition is stored. A null or blank condition
		// empties all five temperature fields.
		if (condition != null && condition.trim().length() > 0) {
	       	boolean useCelsius = prefStore.useCelsius();
	       	String temp = WidgetUtils.formatTemp(fcStore.getCurrentTemp(), useCelsius);
	        updateViews.setTextViewText(R.id.temp, temp);

	        updateViews.setTextViewText(R.id.high_indicator, res.getString(R.string.high_indicator));
	        String high = WidgetUtils.formatTemp(fcStore.getCurrentHigh(), useCelsius);
	        updateViews.setTextViewText(R.id.high, high);
	        
	        updateViews.setTextViewText(R.id.low_indicator, res.getString(R.string.low_indicator));
	        String low = WidgetUtils.formatTemp(fcStore.getCurrentLow(), useCelsius);
	        updateViews.setTextViewText(R.id.low, low);
		} else {
	        updateViews.setTextViewText(R.id.temp, "");
	        updateViews.setTextViewText(R.id.high_indicator, "");
	        updateViews.setTextViewText(R.id.high, "");
	        updateViews.setTextViewText(R.id.low_indicator, "");
	        updateViews.setTextViewText(R.id.low, "");
		}
        // The colour is applied in both branches so that cleared and filled fields look the same.
        updateViews.setTextColor(R.id.temp, widgetTextColor);
        updateViews.setTextColor(R.id.high_indicator, widgetTextColor);
        updateViews.setTextColor(R.id.high, widgetTextColor);
        updateViews.setTextColor(R.id.low_indicator, widgetTextColor);
        updateViews.setTextColor(R.id.low, widgetTextColor);
        
		// Set onClick action
        Intent intent = WidgetUtils.getTapIntent(context, PreferencesActivity.KEY_CLOCK_TAP, PreferenceStore.KEY_CLOCK_PKG,
				PreferenceStore.KEY_CLOCK_ACT, ".PreferencesActivity");
        // Each tap binding sits in its own try, so a failure leaves only that view without a click
        // action and the rest still get bound.
        try {
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		    updateViews.setOnClickPendingIntent(R.id.clock, pendingIntent);
        } catch (Exception ex) {
        }
        
        // The date view uses the same pattern with the date tap keys.
        intent = WidgetUtils.getTapIntent(context, PreferencesActivity.KEY_DATE_TAP, PreferenceStore.KEY_DATE_PKG,
        		PreferenceStore.KEY_DATE_ACT, ".PreferencesActivity");
        try {
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		    updateViews.setOnClickPendingIntent(R.id.date, pendingIntent);
        } catch (Exception ex) {
        }
        
        // The weather tap is bound to the icon view only, not to the condition or temperature
        // text.
        intent = WidgetUtils.getTapIntent(context, PreferencesActivity.KEY_WEATHER_TAP, PreferenceStore.KEY_WEATHER_PKG,
        		PreferenceStore.KEY_WEATHER_ACT, ".ForecastActivity");
        try {
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		    updateViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
        } catch (Exception ex) {
        }
        
        return updateViews;
    }
}
