/*
 * Obtains a device location fix, stores it, turns it into a display name and a search query, then
 * hands off to the weather update. handleStart reads the update type, picks a 60 or 10 second
 * wait, and registers for network fixes and, when allowed and enabled, GPS fixes. Every fix is
 * saved; the first accurate enough, or the last known fix once the timeout fires, goes to a
 * background reverse geocoding task. That task writes both names to preferences and stops the
 * service, and onDestroy then starts UpdateService with ACTION_UPDATE_WEATHER and the same update
 * type.
 */
package com.ixrazo.fancywidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.ixrazo.fancywidget.geonames.GeoNames;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Locale;

public class UpdateLocationService extends Service implements LocationListener {

	private static final String TAG = UpdateLocationService.class.getSimpleName();
	/**
	 * Fixes with an accuracy radius at or above this are still stored but do not start geocoding;
	 * 1200 m passes, 6000 m does not.
	 */
	private static final float MIN_LOCATION_ACCURACY = 5000.0f; // m
	private static final long AUTO_REFRESH_TIMEOUT = 60 * 1000; // Update location in 60 seconds
	private static final long FORCE_REFRESH_TIMEOUT = 10 * 1000; // Forced update wait for 10 seconds
	/**
	 * Shared by every instance so that handleStart can remove a timeout posted by an earlier
	 * start.
	 */
	private static final Handler handler = new Handler();
	private static Runnable timeoutListener = null;
	private static ReverseGeocodingTask reverseGeocoder = null;

	private PreferenceStore mPrefStore = null;
	private LocationManager locationManager = null;

	/**
	 * Taken from the start intent; a null intent leaves the current value in place, and onDestroy
	 * passes it on to the weather step.
	 */
	private int updateType = UpdateService.UPDATE_SCHED;
	private long locationTimeout = 0;
	private boolean useGPS = false;

	public void onCreate() {
		super.onCreate();
		ExceptionHandler.register(this);
		mPrefStore = new PreferenceStore(this);
	}

	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	/**
	 * Because this override does not call super, the platform does not also invoke onStart, so
	 * handleStart runs once per start.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		return START_STICKY;
	}

	private void handleStart(Intent intent, int startId) {
		FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
		if (intent != null)
			updateType = intent.getIntExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_SCHED);
		locationTimeout = (updateType == UpdateService.UPDATE_SCHED) ? AUTO_REFRESH_TIMEOUT : FORCE_REFRESH_TIMEOUT;
		// The timeout runnable and geocoding task are static and shared across starts. A new start
		// first drops the previous listener, the pending timeout and any running lookup, then makes
		// its own timeout, so that it acts on this instance and not on an earlier, destroyed one.
		if (timeoutListener != null) {
			unregisterLocationListener();
			handler.removeCallbacks(timeoutListener);
		}
		timeoutListener = new Runnable() {
			public void run() {
				// Time out
				unregisterLocationListener();
				useLastLocation();
			}
		};
		if (reverseGeocoder != null)
			reverseGeocoder.cancel(true);
		// With geolocation off nothing is looked up, but stopping still runs onDestroy, so the
		// weather update follows.
		if (!mPrefStore.useGeoLocation()) {
			stopSelf();
			return;
		}
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			locationManager = null;
			Log.w(TAG, "Could not initialize location manager.");
		}
		if (locationManager == null) {
			Log.w(TAG, "Location manager not available.");
			stopSelf();
			return;
		}
		// GPS is used only when the preference allows it and the provider reports enabled; an
		// error while checking counts as disabled. useLastLocation reads this same flag.
		useGPS = mPrefStore.useGPS();
		if (useGPS) {
			try {
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
					useGPS = false;
			} catch (Exception e) {
				useGPS = false;
			}
		}
		registerLocationListener();
	}

	/**
	 * Zero minimum time and distance ask for every fix the providers deliver. The timeout is
	 * posted only after registration succeeds; on failure the last known fix is used at once.
	 */
	private void registerLocationListener() {
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			if (useGPS)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			handler.postDelayed(timeoutListener, locationTimeout);
		} catch (Exception e) {
			Log.w(TAG, "Could not register location listener.");
			useLastLocation();
		}
	}

	/**
	 * Runs on timeout or failed registration. The network fix is preferred and GPS is read only
	 * when it is missing. If no fix exists, or updateLocation rejects it as too coarse or cannot
	 * start geocoding, the service stops, which still triggers the weather update in onDestroy.
	 */
	private void useLastLocation() {
		if (locationManager != null) {
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation == null && useGPS)
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation != null) {
				Log.d(TAG, "Use last location fix.");
				if (updateLocation(lastLocation))
					return;
			}
		}
		stopSelf();
		return;
	}

	private boolean updateLocation(Location location) {
		if (location == null)
			return false;
		float locationError = location.getAccuracy();
		float latitude = (float) location.getLatitude();
		float longitude = (float) location.getLongitude();
		// Coordinates are saved before the accuracy check, so even a coarse fix replaces the
		// stored position.
		mPrefStore.setGeoLocation(latitude, longitude);
		Log.d(TAG, "Location update: " + Float.toString(latitude) + ", " + Float.toString(longitude) + " +/-" + location.getAccuracy());
		// Accepted when 0 <= accuracy < 5000; a negative value is rejected. Accepting removes the
		// pending timeout, and the static reference lets the next start cancel this task.
		if (locationError >= 0f && locationError < MIN_LOCATION_ACCURACY) {
			handler.removeCallbacks(timeoutListener);
			reverseGeocoder = new ReverseGeocodingTask();
			try {
				reverseGeocoder.execute();
			} catch (Exception e) {
				Log.w(TAG, "Failed to start reverse geocoding task.");
				return false;
			}
			return true;
		}
		return false;
	}

	private void unregisterLocationListener() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	/**
	 * Every delivered fix goes through updateLocation, which stores it and starts geocoding when
	 * it is accurate enough.
	 */
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Lookups run on a background thread; onPostExecute writes results on the main thread. query
	 * holds the string passed to setQuery and location the name passed to setLocation.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void> {

		private String query = null;
		private String location = null;
		private GeoNames geocoder = null;

		protected Void doInBackground(Void... unused) {
			float latitude = mPrefStore.getLatitude();
			float longitude = mPrefStore.getLongitude();
			// Coordinates are read back as updateLocation stored them. If either is NaN, both
			// platform lookups are skipped and query stays null, leaving only the alternative
			// geocoder.
			if ((Float.isNaN(latitude) == false) && (Float.isNaN(longitude) == false)) {
				// Get location string for query
				try {
					// The query name is always built in US English with the postal code preferred
					// (see getLocationName), independent of the display language.
					Geocoder gc = new Geocoder(UpdateLocationService.this, Locale.US); // Use English as query location
					List<Address> a = gc.getFromLocation(latitude, longitude, 1);
					if (a.size() > 0)
						query = getLocationName(a.get(0), true);
					if (query != null)
						Log.d(TAG, "Query location: " + query);
				} catch (Exception e) {
					query = null;
				}
				// Get location string for display
				Locale l = mPrefStore.useEnglishLocation() ? Locale.US : Locale.getDefault();
				// The display name uses US English or the device locale per the preference and
				// never carries the postal code.
				try {
					Geocoder gc = new Geocoder(UpdateLocationService.this, l);
					List<Address> a = gc.getFromLocation(latitude, longitude, 1);
					if (a.size() > 0)
						location = getLocationName(a.get(0), false);
					if (location != null)
						Log.d(TAG, "Display location: " + location);
				} catch (Exception e) {
					location = null;
				}
			}
			// Only a missing query brings in GeoNames. Its postal code is preferred for the query,
			// falling back to the city, and its city fills the display name only when the platform
			// lookup gave none.
			if (query == null) { // Try alternative geocoder
				if (mPrefStore.enableAltGeocoder()) {
					geocoder = new GeoNames(latitude, longitude);
					if (geocoder.reverseGeocode()) {
						String p = geocoder.getPostal();
						String c = geocoder.getCity();
						query = (p == null) ? c : p;
						location = (location == null) ? c : location;
						Log.d(TAG, "GeoNames location: " + c + ((p == null) ? "" : ("(" + p + ")")));
					} else
						Log.w(TAG, "GeoNames lookup failed.");
				} else
					Log.w(TAG, "Alternative geocoder disabled.");
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			if (location != null) {
				mPrefStore.setLocationUpdated(true);
				mPrefStore.setLocation(location);
			} else {
				mPrefStore.setLocationUpdated(false);
				Log.w(TAG, "Reverse geolocation failed.");
			}
			// A display name without a query, for example when the alternative geocoder is
			// disabled, doubles as the query.
			if (query == null && location != null)
				query = location;
			if (query != null)
				mPrefStore.setQuery(query);
			else
				Log.w(TAG, "Location update failed.");
			// Stopping here runs onDestroy, which removes the location listeners and starts the
			// weather update.
			stopService(new Intent(UpdateLocationService.this, UpdateLocationService.class));
		}
	}

	/**
	 * Joins city, region and country, skipping a region equal to the city and a US country name.
	 * With locality set, the postal code wins only for US or country-less addresses: San
	 * Francisco, California, United States with postal 94103 gives 94103, while Paris,
	 * Ile-de-France, France gives the full joined string. Any exception yields null.
	 */
	private String getLocationName(Address address, boolean locality) {
		if (address == null)
			return null;
		String postal = null, city = null, region = null, country = null;
		StringBuilder l = new StringBuilder();
		try {
			if (locality)
				postal = address.getPostalCode();
			city = address.getLocality();
			if (city != null)
				l.append(city);
			region = address.getAdminArea();
			if (region != null && !region.equalsIgnoreCase(address.getLocality())) {
				if (!l.toString().equalsIgnoreCase(""))
					l.append(", ").append(region);
				else
					l.append(region);
			}
			country = address.getCountryName();
			if (country != null && !country.equalsIgnoreCase("USA") && !country.equalsIgnoreCase("United States")) {
				if (!l.toString().equalsIgnoreCase(""))
					l.append(", ").append(country);
				else
					l.append(country);
				if (locality)
					postal = l.toString();
			}
		} catch (Exception e) {
			return null;
		}
		return (postal == null) ? l.toString() : postal;
	}

	/**
	 * Runs on every stop, whether after geocoding, a failed lookup or disabled geolocation, so
	 * each location attempt ends in a weather update with the same update type.
	 */
	public void onDestroy() {
		unregisterLocationListener();
		// Continue with the weather update
		Intent i = new Intent(this, UpdateService.class);
		i.setAction(UpdateService.ACTION_UPDATE_WEATHER);
		i.putExtra(UpdateService.UPDATE_TYPE, updateType);
		startService(i);
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
