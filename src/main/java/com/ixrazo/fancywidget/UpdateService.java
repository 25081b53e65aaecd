/*
 * Keeps the home screen widgets drawn and drives the refresh cycle. handleStart sorts start
 * intents: ACTION_UPDATE_LOCATION and ACTION_UPDATE_WEATHER pass an update-type gate and launch
 * UpdateLocationService or UpdateWeatherService, while any other intent queues widget ids and
 * starts a single worker thread that redraws them. The queue, running flag and lock are static, so
 * requestUpdate can feed the queue from any thread. A receiver registered in onCreate turns clock,
 * battery, alarm, sync and unlock broadcasts into redraws, alarm changes or unlock refreshes, and
 * scheduleUpdate and cancelUpdate manage the next refresh alarm.
 */
package com.ixrazo.fancywidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.ixrazo.fancywidget.helper.AutoSyncHelper;
import com.flurry.android.FlurryAgent;

import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {

	private static final String TAG = UpdateService.class.getSimpleName();

	public static final String ACTION_WIDGETLOCKER_LOCKED = "com.teslacoilsw.widgetlocker.intent.LOCKED";
	public static final String ACTION_WIDGETLOCKER_UNLOCKED = "com.teslacoilsw.widgetlocker.intent.UNLOCKED";
	public static final String ACTION_UPDATE_ALL = "com.ixrazo.fancywidget.UPDATE_ALL";
	public static final String ACTION_UPDATE_LOCATION = "com.ixrazo.fancywidget.UPDATE_LOCATION";
	public static final String ACTION_UPDATE_WEATHER = "com.ixrazo.fancywidget.UPDATE_WEATHER";
	public static final String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
	public static final String UPDATE_TYPE = "update_type";
	/**
	 * Values sent in UPDATE_TYPE; handleStart gates each one differently before any fetch.
	 */
	public static final int UPDATE_SCHED = 0; // On schedule
	public static final int UPDATE_CACHED = 1; // Use cached data
	public static final int UPDATE_UNLOCK = 2; // On screen unlock
	public static final int UPDATE_FORCED = 3; // On clicking

	/**
	 * Set by ACTION_WIDGETLOCKER_LOCKED and cleared by ACTION_WIDGETLOCKER_UNLOCKED; while set,
	 * ACTION_USER_PRESENT triggers no refresh.
	 */
	private static boolean isLocked = false;
	private static Object sLock = new Object();
	/**
	 * Guarded by sLock; true while a worker thread drains sAppWidgetIds, so at most one worker
	 * runs at a time.
	 */
	private static boolean sThreadRunning = false;
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	private PreferenceStore mPrefStore = null;

	/**
	 * Queue widgets to be refreshed. This method is thread safe.
	 * 
	 * @param appWidgetIds A list of widget ids to be refreshed.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		// Null input adds nothing; a duplicate id is queued again and redrawn once per entry.
		synchronized (sLock) {
			if (appWidgetIds != null)
				for (int appWidgetId : appWidgetIds)
					sAppWidgetIds.add(appWidgetId);
		}
	}

	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasMore = !sAppWidgetIds.isEmpty();
			if (hasMore == false)
				// Reset the value here to avoid the condition when the thread exits and
				// another widget id is queued unattended.
				sThreadRunning = false;
			return hasMore;
		}
	}

	private static int getNextUpdate() {
		synchronized (sLock) {
			// Returns 0 when the queue is empty, otherwise removes and returns the head.
			return (sAppWidgetIds.peek() == null) ? 0 : sAppWidgetIds.poll();
		}
	}

	public void onCreate() {
		super.onCreate();
		ExceptionHandler.register(this);
		mPrefStore = new PreferenceStore(this);
		if (WidgetUtils.isPreEclair())
			setForeground(true);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		intentFilter.addAction(AutoSyncHelper.SYNC_CONN_STATUS_CHANGE);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(ACTION_ALARM_CHANGED);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(ACTION_WIDGETLOCKER_LOCKED);
		intentFilter.addAction(ACTION_WIDGETLOCKER_UNLOCKED);
		// The receiver lives as long as the service and is unregistered in onDestroy.
		registerReceiver(intentReceiver, intentFilter);
	}

	public void onStart(Intent intent, int startId) {
		FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
		handleStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
		handleStart(intent, startId);
		return START_STICKY;
	}

	private void handleStart(Intent intent, int startId) {
		if (intent != null) {
			// Queues every placed widget instance; this branch does not return, so the thread
			// start at the end also runs. An error from the widget manager is ignored and leaves
			// the queue unchanged.
			if (ACTION_UPDATE_ALL.equals(intent.getAction())) {
				// Update all instances of the widget
				try {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					requestUpdate(appWidgetManager.getAppWidgetIds(new ComponentName(this, FancyHome.class)));
				} catch (Exception e) {
				}
			} else if (ACTION_UPDATE_LOCATION.equals(intent.getAction()) || ACTION_UPDATE_WEATHER.equals(intent.getAction())) {
				// Update the location/weather info
				boolean autoRefresh = mPrefStore.getAutoRefresh();
				long lastUpdate = mPrefStore.getLastUpdate();
				long refreshInterval = mPrefStore.getRefreshInterval();
				int updateType = intent.getIntExtra(UPDATE_TYPE, UPDATE_SCHED);
				// SCHED needs auto refresh, CACHED redraws from stored data while lastUpdate plus
				// the interval lies ahead, UNLOCK skips within 15 minutes of lastUpdate and FORCED
				// always fetches. Any other value falls through and fetches.
				switch (updateType) {
					case UPDATE_SCHED:
						if (autoRefresh == false) {
							Log.d(TAG, "Auto refresh disabled.");
							return;
						}
						Log.d(TAG, "Refresh on schedule.");
						break;
					case UPDATE_CACHED:
						// With lastUpdate at minute 0 and a 60 minute interval, a start at minute
						// 30 re-arms the alarm for minute 60 and only redraws the widgets; at
						// minute 65 it falls through to fetch.
						if (System.currentTimeMillis() < (lastUpdate + refreshInterval)) {
							if (autoRefresh)
								scheduleUpdate(this, lastUpdate + refreshInterval);
							Log.d(TAG, "Use cached data.");
							handleStart(new Intent(ACTION_UPDATE_ALL), 0);
							return;
						}
						break;
					case UPDATE_UNLOCK:
						// With lastUpdate at minute 0, an unlock at minute 10 is ignored and one
						// at minute 20 refreshes.
						if (System.currentTimeMillis() < (lastUpdate + AlarmManager.INTERVAL_FIFTEEN_MINUTES)) {
							Log.d(TAG, "Last update less than 15 minutes ago.");
							return;
						}
						Log.d(TAG, "Refresh on unlock.");
						break;
					case UPDATE_FORCED:
						Log.d(TAG, "Refresh on request.");
						break;
				}
				// The type is forwarded so the child service picks its own wait and, for location,
				// passes it on to the weather step through its onDestroy.
				Intent i = null;
				if (ACTION_UPDATE_LOCATION.equals(intent.getAction()))
					i = new Intent(this, UpdateLocationService.class);
				if (ACTION_UPDATE_WEATHER.equals(intent.getAction()))
					i = new Intent(this, UpdateWeatherService.class);
				if (i != null) {
					i.putExtra(UPDATE_TYPE, updateType);
					startService(i);
				}
				return;
			}
		}
		// Checked and set under sLock, the same lock hasMoreUpdates holds when clearing the flag,
		// so an id queued as the worker finishes is either seen by that worker or starts a new
		// one. A null intent, as from a sticky restart, also reaches here.
		synchronized (sLock) {
			if (sThreadRunning == false) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	/**
	 * Consume the updates queue. An update is considered complete after the call updateAppWidget() exits.
	 */
	public void run() {
		// Every widget gets views from FancyHome.buildUpdate, rebuilt per id; an exception for one
		// id is swallowed so the rest of the queue is still drawn. The loop ends only when
		// hasMoreUpdates finds the queue empty and clears the running flag.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		while (hasMoreUpdates()) {
			int appWidgetId = getNextUpdate();
			try {
				RemoteViews updateViews = FancyHome.buildUpdate(this);
				if (updateViews != null)
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A time in the past is raised to now so the alarm fires at once. The alarm targets the
	 * location step when geolocation is on, otherwise the weather step, and carries no UPDATE_TYPE
	 * extra, so handleStart treats it as UPDATE_SCHED. The wake-up preference picks RTC_WAKEUP
	 * over RTC.
	 */
	public static void scheduleUpdate(Context context, long nextUpdate) { // millisecond
		if (nextUpdate < System.currentTimeMillis())
			nextUpdate = System.currentTimeMillis();
		PreferenceStore prefStore = new PreferenceStore(context);
		boolean wakeup = prefStore.enableWakeupRefresh();
		String action = prefStore.useGeoLocation() ? ACTION_UPDATE_LOCATION : ACTION_UPDATE_WEATHER;
		Intent i = new Intent(action);
		i.setClass(context, UpdateService.class);
		try {
			// Request code 0 and no flags let a matching PendingIntent be reused, so setting an
			// alarm with it replaces any earlier alarm for the same action.
			PendingIntent p = PendingIntent.getService(context, 0, i, 0);
			AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			a.set(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, nextUpdate, p);
		} catch (Exception e) {
			Log.w(TAG, "Fail to schedule the next update.");
		}
	}

	public static void cancelUpdate(Context context) {
		try {
			AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Both actions are cancelled because the alarm may have been set for either, depending
			// on the geolocation preference when it was scheduled.
			Intent i = new Intent(ACTION_UPDATE_LOCATION);
			i.setClass(context, UpdateService.class);
			PendingIntent p = PendingIntent.getService(context, 0, i, 0);
			a.cancel(p);
			i = new Intent(ACTION_UPDATE_WEATHER);
			i.setClass(context, UpdateService.class);
			p = PendingIntent.getService(context, 0, i, 0);
			a.cancel(p);
		} catch (Exception e) {
			Log.w(TAG, "Fail to cancel the next update.");
		}
	}

	private static boolean hasWidget(Context context) {
		// Defaults to true so that a failing widget lookup never stops the service.
		boolean hasWidget = true;
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, FancyHome.class));
			hasWidget = appWidgetIds.length > 0;
		} catch (Exception e) {
		}
		return hasWidget;
	}

	public static void removeWidget(Context context) {
		if (hasWidget(context) == false) {
			Log.d(TAG, "All widgets are removed. Stop update service.");
			context.stopService(new Intent(context, UpdateService.class));
		}
	}

	private final Handler mHandler = new Handler();
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = -1;
					try {
						int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						// -1 marks an unknown level. A level of 45 on a scale of 50 stores 90;
						// integer division rounds down.
						if (rawLevel >= 0 && scale > 0)
							level = (rawLevel * 100) / scale;
					} catch (Exception e) {
						Log.w(TAG, "Unable to get battery level.");
					}
					GlobalDataStore.setBatteryLevel(level);
				}
				// Preferences are read on each broadcast, so changes take effect without
				// restarting the service.
				int extraInfoOption = mPrefStore.getExtraInfoOption();
				int autoRefreshOption = mPrefStore.getAutoRefreshOption();
				boolean refreshOnUnlock = mPrefStore.enableRefreshUnlock();
				// The battery level extra redraws on battery changes and the next alarm extra on
				// alarm changes.
				if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
						|| Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_CONFIGURATION_CHANGED.equals(action)
						|| (Intent.ACTION_BATTERY_CHANGED.equals(action) && extraInfoOption == PreferenceStore.EXTRA_BATTERY_LEVEL)
						|| (ACTION_ALARM_CHANGED.equals(action) && extraInfoOption == PreferenceStore.EXTRA_NEXT_ALARM)) {
					// Redraw only, no fetch: ACTION_UPDATE_ALL queues all widgets and starts the
					// worker.
					mHandler.post(new Runnable() {
						public void run() {
							handleStart(new Intent(ACTION_UPDATE_ALL), 0);
						}
					});
				} else if ((ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)
						&& (autoRefreshOption == PreferenceStore.REFRESH_BGDATA || autoRefreshOption == PreferenceStore.REFRESH_BGSYNC))
						|| (AutoSyncHelper.SYNC_CONN_STATUS_CHANGE.equals(action) && autoRefreshOption == PreferenceStore.REFRESH_BGSYNC)) {
					// When the background data or sync setting that matters for the chosen refresh
					// option changes, the alarm is re-armed at lastUpdate plus the interval
					// (raised to now by scheduleUpdate) or removed if auto refresh is off.
					if (mPrefStore.getAutoRefresh()) {
						long nextUpdate = mPrefStore.getLastUpdate() + mPrefStore.getRefreshInterval();
						scheduleUpdate(context, nextUpdate);
					} else
						cancelUpdate(context);
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
					// Unlock refreshes go straight to the weather step with UPDATE_UNLOCK, so the
					// 15 minute gate in handleStart still applies and the location step is
					// skipped.
					if (!isLocked && refreshOnUnlock) {
						mHandler.post(new Runnable() {
							public void run() {
								Intent i = new Intent(UpdateService.this, UpdateService.class);
								i.setAction(ACTION_UPDATE_WEATHER);
								i.putExtra(UPDATE_TYPE, UpdateService.UPDATE_UNLOCK);
								startService(i);
							}
						});
					}
				} else if (ACTION_WIDGETLOCKER_LOCKED.equals(action)) {
					isLocked = true;

				} else if (ACTION_WIDGETLOCKER_UNLOCKED.equals(action)) {
					// Clearing isLocked lets later ACTION_USER_PRESENT events refresh again; this
					// broadcast itself triggers the same unlock refresh.
					isLocked = false;
					if (refreshOnUnlock) {
						mHandler.post(new Runnable() {
							public void run() {
								Intent i = new Intent(UpdateService.this, UpdateService.class);
								i.setAction(ACTION_UPDATE_WEATHER);
								i.putExtra(UPDATE_TYPE, UpdateService.UPDATE_UNLOCK);
								startService(i);
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Resets the shared battery level to the unknown marker and stops both child services.
	 */
	public void onDestroy() {
		unregisterReceiver(intentReceiver);
		GlobalDataStore.setBatteryLevel(-1);
		stopService(new Intent(this, UpdateLocationService.class));
		stopService(new Intent(this, UpdateWeatherService.class));
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
