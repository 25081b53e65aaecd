package com.ixrazo.fancywidget;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.ixrazo.fancywidget.weather.GoogleWeather;
import com.flurry.android.FlurryAgent;

/**
 * Fetches the weather once per start, pushes it to the widgets, then stops itself, scheduling the
 * next run when auto refresh is on.
 */
public class UpdateWeatherService extends Service {
    private static final String TAG = UpdateWeatherService.class.getSimpleName();

    private PreferenceStore mPrefStore = null;
    /**
     * Static, so a later start can cancel a task left running by an earlier instance of the
     * service.
     */
    private static WeatherUpdateTask weatherTask = null;
    private int updateType = UpdateService.UPDATE_SCHED;
    private boolean autoRefresh;
    private long refreshInterval;

    @Override
    public void onCreate() {
        super.onCreate();
        ExceptionHandler.register(this);
        mPrefStore = new PreferenceStore(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        this.handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.handleStart(intent, startId);
        return START_STICKY;
    }

    private void handleStart(Intent intent, int startId) {
        // Record basic stats
        FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);

        // Extract the update type, if applicable
        if (null != intent) {
            // With no intent, updateType keeps its value from the previous start (UPDATE_SCHED on
            // the first).
            updateType = intent.getIntExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_SCHED);
        }

        // Specify if weather update should occur based on auto refresh
        this.autoRefresh = mPrefStore.getAutoRefresh();
        // Get the refresh interval for scheduling future weather updates
        this.refreshInterval = mPrefStore.getRefreshInterval();

        boolean weatherFailure = false;

        // Determine if Wi-Fi Only setting is enabled
        boolean wifiOnly = mPrefStore.getRefreshWiFiOnly();
        // Cached and forced updates ignore the Wi-Fi Only setting
        if (updateType == UpdateService.UPDATE_CACHED || updateType == UpdateService.UPDATE_FORCED) {
            wifiOnly = false;
        }

        // Perform a weather update if a connection is available
        if (WidgetUtils.isConnected(this, wifiOnly)) {
            // Only one weather task runs at a time; a cancelled AsyncTask skips onPostExecute, so
            // it neither reschedules nor stops the service.
            if (null != weatherTask) {
                weatherTask.cancel(true);
            }

            weatherTask = new WeatherUpdateTask();
            try {
                weatherTask.execute();
            } catch (Exception ex) {
                weatherFailure = true;
                Log.w(TAG, "Failed to start weather update task.");
            }
        } else {
            weatherFailure = true;
            Log.d(TAG, "No network connection (" + Boolean.toString(wifiOnly) + ").");
        }

        if (weatherFailure) {
            // Weather update failed, schedule an automatic update if applicable
            if (autoRefresh && updateType != UpdateService.UPDATE_UNLOCK) {
                // Next run is refreshInterval milliseconds from now; for example, 3600000 puts it
                // one hour ahead.
                UpdateService.scheduleUpdate(this, System.currentTimeMillis() + this.refreshInterval);
            }

            // Shutdown the service because there is no weather update available
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private class WeatherUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the main thread; a failed request is only logged, so onPostExecute still
         * refreshes, reschedules and records the update time.
         */
        protected Void doInBackground(Void... params) {
            // Attempt to update the weather forecast via Google Weather
            Log.d(TAG, "Updating weather...");
            String query = mPrefStore.getQuery();
            GoogleWeather gw = new GoogleWeather(UpdateWeatherService.this, query);
            if (!gw.requestUpdate()) {
                Log.w(TAG, "Weather update failed.");
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // Attempt to push updates to the homescreen
            Intent updateIntent = new Intent(UpdateWeatherService.this, UpdateService.class);
            updateIntent.setAction(UpdateService.ACTION_UPDATE_ALL);
            startService(updateIntent);

            // Schedule an automatic update if applicable
            if (autoRefresh && updateType != UpdateService.UPDATE_UNLOCK) {
                UpdateService.scheduleUpdate(UpdateWeatherService.this, System.currentTimeMillis() + refreshInterval);
            }

            // Record the last update time
            mPrefStore.setLastUpdate(System.currentTimeMillis());

            // Shutdown the service because the work is complete
            stopService(new Intent(UpdateWeatherService.this, UpdateWeatherService.class));
        }
    }
}
