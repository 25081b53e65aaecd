/*
 * Starts UpdateService through Robolectric and checks which service it hands work on to, what
 * alarm it leaves and how it reacts to system broadcasts. request runs one start command and takes
 * the next service start. started flattens that start into class, action and update type so a
 * whole outcome fits one assertion. The update types seen here are 1 for cached, 2 for unlock and
 * 3 for forced, and they reach UpdateLocationService and UpdateWeatherService unchanged. The
 * broadcast tests create the service before sending and idle the main looper after each send so
 * the receiver has run.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrazo.fancywidget.helper.AutoSyncHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** UpdateService's update types, alarms and broadcasts. */
public class UpdateServiceTest extends DeviceCase {

    /** Starts a created UpdateService with the request and returns the service it starts, if any. */
    private Intent request(String action, int updateType) {
        Robolectric.buildService(UpdateService.class).create()
                .withIntent(new Intent(action).putExtra(UpdateService.UPDATE_TYPE, updateType)).startCommand(0, 1);
        return Device.nextServiceStart();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started(Intent intent) {
        // An absent start becomes null, and a missing type reads -1.
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction() + " "
                + intent.getIntExtra(UpdateService.UPDATE_TYPE, -1);
    }

    @Test
    public void updateTypesDecideWhetherTheLocationRefreshStarts() {
        // Option 3 never auto-refreshes, so a scheduled request starts nothing while a forced one
        // still starts the location service.
        prefs.setStringKey("prefs_auto_refresh_option", "3");
        assertNull(request(UpdateService.ACTION_UPDATE_LOCATION, UpdateService.UPDATE_SCHED));
        assertEquals(".UpdateLocationService null 3", started(request(UpdateService.ACTION_UPDATE_LOCATION, UpdateService.UPDATE_FORCED)));

        // An unlock weather update is skipped when the last update was 5 minutes ago and goes
        // ahead at 20 minutes, so its cutoff lies between the two.
        prefs.setLastUpdate(System.currentTimeMillis() - 5 * 60 * 1000);
        assertNull(request(UpdateService.ACTION_UPDATE_WEATHER, UpdateService.UPDATE_UNLOCK));
        prefs.setLastUpdate(System.currentTimeMillis() - 20 * 60 * 1000);
        assertEquals(".UpdateWeatherService null 2", started(request(UpdateService.ACTION_UPDATE_WEATHER, UpdateService.UPDATE_UNLOCK)));
    }

    @Test
    public void freshCachedDataRearmsTheAlarmAtItsExpiryInsteadOfRefreshing() {
        // The data is 10 minutes old and option 2 is one hour, 3600000 ms, so it is still fresh.
        // Nothing starts, and the alarm is set for lastUpdate + 3600000.
        long lastUpdate = System.currentTimeMillis() - 10 * 60 * 1000;
        prefs.setLastUpdate(lastUpdate);
        prefs.setStringKey("prefs_refresh_interval", "2");
        assertNull(request(UpdateService.ACTION_UPDATE_LOCATION, UpdateService.UPDATE_CACHED));
        assertEquals(lastUpdate + 3600000, Device.alarm().triggerAtTime);

        // Moving the last update an hour further back makes it 70 minutes old, past the hour, so
        // the same cached request now starts the location refresh.
        prefs.setLastUpdate(lastUpdate - 3600000);
        assertEquals(".UpdateLocationService null 1", started(request(UpdateService.ACTION_UPDATE_LOCATION, UpdateService.UPDATE_CACHED)));
    }

    @Test
    public void alarmsAreClampedToNowFollowTheSettingsAndCancel() {
        long now = System.currentTimeMillis();
        prefs.setBooleanKey("prefs_wakeup_refresh", true);
        // A time a minute in the past is moved up to now or later, and the wakeup setting selects
        // RTC_WAKEUP.
        UpdateService.scheduleUpdate(app, now - 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = Device.alarm();
        assertTrue(alarm.triggerAtTime >= now);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(UpdateService.ACTION_UPDATE_LOCATION, shadowOf(alarm.operation).getSavedIntent().getAction());

        prefs.setBooleanKey("prefs_use_my_location", false);
        prefs.setQuery("Paris");
        UpdateService.scheduleUpdate(app, now + 60000);
        // cancelUpdate clears the alarm armed just before it.
        UpdateService.cancelUpdate(app);
        assertNull(Device.alarm());
    }

    @Test
    public void timeTickAndBatteryLevelRedrawTheWidget() {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // A real widget instance gives the redraw a view to check.
        int widgetId = home.createWidget(FancyHome.class, R.layout.classic_home_widget);
        // Extra info 3 puts the battery level in the date line.
        prefs.setStringKey("prefs_extra_info", "3");
        app.startService(new Intent(app, UpdateService.class));
        Device.runSystem();

        // The level is scaled by the scale extra: 45 of 50 gives 90 percent, shown as (90%).
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        Device.runSystem();
        View widget = home.getViewFor(widgetId);
        assertEquals(90, GlobalDataStore.getBatteryLevel());
        assertTrue(((TextView) widget.findViewById(R.id.date)).getText().toString().endsWith("(90%)"));

        // A time tick alone is enough to redraw with the new extra info, 1, the day number.
        prefs.setStringKey("prefs_extra_info", "1");
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        Device.runSystem();
        assertTrue(((TextView) home.getViewFor(widgetId).findViewById(R.id.date)).getText().toString().contains("(Day "));
    }

    @Test
    public void unlockRefreshesWeatherExceptWhileWidgetLockerIsLocked() {
        prefs.setBooleanKey("prefs_refresh_unlock", true);
        Robolectric.buildService(UpdateService.class).create();

        // While WidgetLocker reports locked, user present starts nothing. The unlocked broadcast
        // itself then starts a weather update of the unlock type, and so does user present
        // afterwards.
        broadcast(new Intent(UpdateService.ACTION_WIDGETLOCKER_LOCKED));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(Device.nextServiceStart());

        broadcast(new Intent(UpdateService.ACTION_WIDGETLOCKER_UNLOCKED));
        assertEquals(".UpdateService " + UpdateService.ACTION_UPDATE_WEATHER + " 2", started(Device.nextServiceStart()));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(".UpdateService " + UpdateService.ACTION_UPDATE_WEATHER + " 2", started(Device.nextServiceStart()));
    }

    @Test
    public void backgroundDataAndSyncChangesRearmOrCancelTheAlarm() {
        prefs.setLastUpdate(System.currentTimeMillis());
        Robolectric.buildService(UpdateService.class).create();

        // A background-data change rearms the alarm at the last update plus the interval.
        broadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        assertEquals(prefs.getLastUpdate() + prefs.getRefreshInterval(), Device.alarm().triggerAtTime);

        // Option 2 follows auto-sync, so turning sync off and signalling the change cancels the
        // alarm.
        prefs.setStringKey("prefs_auto_refresh_option", "2");
        ContentResolver.setMasterSyncAutomatically(false);
        broadcast(new Intent(AutoSyncHelper.SYNC_CONN_STATUS_CHANGE));
        assertNull(Device.alarm());
    }
}
