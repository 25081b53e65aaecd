/*
 * Plays the Android device and system for Robolectric tests. setUp resets the per-test state and
 * starts the replacement HTTP server once per JVM, with Java's HTTP pointed at it through proxy
 * properties. runSystem is the loop that makes the app's asynchronous work happen: it idles the
 * main looper and creates, starts and destroys service controllers kept in running. It also waits
 * for UpdateService's redraw thread. addWidget and giveFix each trigger work and then call
 * runSystem, so a test sees the settled result.
 */
package com.ixrazo.fancywidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/**
 * The host's part in tests and the start example: what a device and its system provide, the
 * replacement server behind the proxy settings, and a loop that runs the services the app starts.
 */
public final class Device {

    /** Springfield, Illinois, a place in the replacement server's data. */
    static final double LATITUDE = 39.80;
    static final double LONGITUDE = -89.64;

    /**
     * Shared by every test in the JVM and never stopped here.
     */
    private static HttpServer server;
    /**
     * Increases over the whole run, so each startCommand gets a new start id, as the system would
     * give.
     */
    private static int startId = 0;
    /**
     * One controller per service class name, so a second start of the same class reuses the
     * created service and only calls startCommand again.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Device() {
    }

    /** The device's geocoder: answers every lookup with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so tests can set it directly. setUp replaces it with an empty list, so a lookup
         * returns no addresses unless a test adds some.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The arguments are ignored: every lookup gets the same list.
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return addresses;
        }

        static Address address(String postal, String city, String region, String country, double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setPostalCode(postal);
            address.setLocality(city);
            address.setAdminArea(region);
            address.setCountryName(country);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }
    }

    /** Starts the replacement server once and points Java's HTTP at it. */
    static synchronized void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; the chosen port is read back below.
            server = ReplacementServer.start(0);
        }
        // The properties are set again on each call, in case a test changed them. They apply to
        // plain http URLs opened through Java's URL connections.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    /** Location permissions, the network provider, mounted storage; AsyncTasks run as they start. */
    static Application setUp() throws Exception {
        startServer();
        // Drops the previous test's controllers without destroying them, so no service counts as
        // running at the start.
        running.clear();
        DeviceGeocoder.addresses = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Devices report background data as on since API 14.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // A background task then runs at once on the thread that executes it, so a task's results
        // exist before runSystem returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    /** Puts a FancyHome widget on the home screen, delivers APPWIDGET_UPDATE for it and plays on. */
    static int addWidget(Application app) {
        // Sets up a widget with this provider and layout on the shadow AppWidgetManager and
        // returns its id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FancyHome.class, R.layout.classic_home_widget);
        // The explicit component makes the broadcast reach FancyHome, as the system's update
        // would.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, FancyHome.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        runSystem();
        return widgetId;
    }

    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped with the current time, so the fix does not look old to code that checks the fix
        // time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers a network fix to the location listeners. */
    static void giveFix(Location location) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        runSystem();
    }

    /**
     * Plays the system until nothing is left to do: runs the main looper, creates and starts each
     * service the app starts, destroys each service that stops itself or is stopped, and waits
     * for the widget redraw thread.
     */
    @SuppressWarnings("unchecked")
    static void runSystem() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Gives up after 30 seconds without failing, so a run that never settles still returns.
        long deadline = System.currentTimeMillis() + 30000;
        // Counts consecutive rounds with nothing to do; three in a row end the loop, which gives
        // late work a chance to show up.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each start is taken off the queue and run. A service that starts another adds to
            // this queue, and this inner loop handles that start as well.
            while ((intent = system.getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                try {
                    if (service == null) {
                        // Creates the service only on its first start, with the intent that
                        // started it.
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                        running.put(name, service);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // The startId counter only grows, so a service that tracks its start ids sees a
                // new id each time.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = system.getNextStoppedService()) != null) {
                // destroy returns true only if a controller was removed, so a stop for a service
                // that is not running does not count as work.
                busy |= destroy(intent.getComponent().getClassName());
            }
            // The keys are copied into an array because destroy removes entries while the loop
            // runs.
            for (String name : running.keySet().toArray(new String[0])) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    busy |= destroy(name);
                }
            }
            // A redraw in progress keeps the loop going even when no service work was queued.
            if (busy || redrawing()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    // The short sleep gives the redraw thread time between polls.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The text of the TextView with this id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The resource name of the drawable the ImageView with this id under root shows, or null. */
    static String image(View root, int id) {
        ImageView view = (ImageView) root.findViewById(id);
        if (view.getDrawable() == null) {
            return null;
        }
        // getCreatedFromResId gives the drawable's resource id, turned into its entry name, for
        // example n7.
        return root.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The alarm the app has set, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm() {
        Application app = RuntimeEnvironment.getApplication();
        // Peeks without removing, so calling it again gives the same alarm.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The next service start the app asked for and nobody ran yet, or null. */
    static Intent nextServiceStart() {
        // Takes the intent off the queue, so runSystem will not start it afterwards.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static boolean isRunning(Class<? extends Service> service) {
        // True from a service's first start until it is stopped or stops itself and runSystem
        // destroys it.
        return running.containsKey(service.getName());
    }

    private static boolean destroy(String name) {
        ServiceController<? extends Service> service = running.remove(name);
        if (service != null) {
            service.destroy();
        }
        return service != null;
    }

    /** UpdateService clears this flag, under its lock, once its redraw thread has nothing left. */
    private static boolean redrawing() {
        // Read by reflection because the field is private to UpdateService.
        return ReflectionHelpers.<Boolean>getStaticField(UpdateService.class, "sThreadRunning");
    }
}
