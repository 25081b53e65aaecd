/*
 * Lets the user type a place name, resolves it to a city name through a remote XML lookup and then
 * to coordinates through the platform Geocoder, and stores both before asking UpdateService for a
 * forced weather update. onClick checks the text and starts GoogleQueryTask. Its onPreExecute
 * shows the spinner dialog built in onCreateDialog, doInBackground does the network parse and
 * calls doGeocoding, and onPostExecute saves the result and finishes, or reports the failure. If
 * the stored preferences say GPS is in use, the screen closes at once. Flurry sessions follow
 * onStart and onStop.
 */
package com.ixrazo.fancywidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.ixrazo.fancywidget.weather.GoogleLocationHandler;
import com.ixrazo.fancywidget.weather.GoogleWeather;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SetLocationActivity extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener {

	private static final int DLG_BASE = 0;
	/**
	 * This id must match across showDialog, dismissDialog and onCreateDialog, or the spinner is
	 * neither built nor dismissed.
	 */
	private static final int DLG_LOADING = DLG_BASE + 1;
	private PreferenceStore mPrefStore = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Setup AndroidTrace.
        ExceptionHandler.register(this);
		
		// The same store is later written by doGeocoding on the background thread and by
		// onPostExecute on the UI thread.
		mPrefStore = new PreferenceStore(this);
		// finish runs before any content view is set, so with GPS on nothing is shown.
		if (mPrefStore.useGPS()) {
			finish();
		} else {
			setContentView(R.layout.set_location);
			((ImageButton) findViewById(R.id.btn_search)).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		EditText et = (EditText) findViewById(R.id.txt_location);
		String loc = et.getText().toString();
		// Whitespace-only input such as "   " trims to length 0, so it gets the toast and no task
		// starts.
		if (loc == null || loc.trim().length() == 0) {
			Toast.makeText(this, R.string.empty_location_msg, Toast.LENGTH_SHORT).show();
			return;
		}
		
        try {
        	new GoogleQueryTask().execute(loc);
        } catch (Exception e) {
    		Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
        	return;
        }
	}

	private class GoogleQueryTask extends AsyncTask<String, Void, String> {
		
		private String query = null;
		/**
		 * Set only once a non-empty city has been geocoded. AsyncTask runs onPostExecute after
		 * doInBackground returns, so the UI thread reads the final value.
		 */
		private boolean found = false;

		@Override
		protected void onPreExecute() {
			showLoadingMsg();
		}

		@Override
		protected String doInBackground(String... params) {
			// The trimmed text is kept for saving and for the failure message.
			query = params[0].trim();
			String city = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			
	        try {
	        	///// PHASE 1: connect to Google and get our incoming location string /////
	            URL url = new URL(GoogleWeather.GOOGLE_WEATHER_API + URLEncoder.encode(query));
	    		conn = (HttpURLConnection) url.openConnection();
	    		conn.setConnectTimeout(PreferenceStore.HTTP_CONNECT_TIMEOUT);
	    		conn.setReadTimeout(PreferenceStore.HTTP_STREAM_TIMEOUT);
	    		is = conn.getInputStream();
	    		
	    		// Parse the response with SAX to extract the city name.
	            SAXParserFactory factory = SAXParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            SAXParser saxParser = factory.newSAXParser();
	            XMLReader parser = saxParser.getXMLReader();
	            // Never resolve external entities from the remote document.
	            parser.setEntityResolver(new EntityResolver() {
	            	@Override
	            	public InputSource resolveEntity(String publicId, String systemId) {
	            		// An empty source makes any external entity or DTD reference resolve to
	            		// nothing, so parsing goes on without fetching it.
	            		return new InputSource(new StringReader(""));
	            	}
	            });
	            GoogleLocationHandler resultHandler = new GoogleLocationHandler();
	            parser.setContentHandler(resultHandler);
	            
	            // The body is decoded as ISO-8859-1 whatever the response headers say.
	            Reader reader = new InputStreamReader(is, "ISO-8859-1");
	            InputSource source = new InputSource(reader);
	            parser.parse(source);
	            city = resultHandler.getCity();
			} catch (Exception e) {
				// Any network, timeout or parse error becomes a null city, handled the same as no
				// match.
				city = null;
			} finally {
				try {
					// If the connection failed before the stream opened, is is null; that
					// exception is swallowed here so disconnect still runs.
					is.close();
				} catch (Exception e) {
				}
				if (conn != null)
					conn.disconnect();
			}
	        
	        // A null or empty city returns early with found still false, so onPostExecute shows
	        // the invalid-location toast.
	        if (city == null || city.length() <= 0) {
	        	return city;
	        }
	        
            ///// PHASE 2: convert city name to geolocation /////
			doGeocoding(city);
			found = true;
            return city;
		}
		
		@Override
		protected void onPostExecute(String city) {
			dismissLoadingMsg();
	        // Saving the query and city and forcing an update happen only after a successful
	        // lookup.
	        if (found) {
				mPrefStore.setQuery(query);
				mPrefStore.setLocation(city);
				Toast.makeText(SetLocationActivity.this, R.string.updating_weather, Toast.LENGTH_SHORT).show();
				// force an immediate update
    			Intent intent = new Intent (SetLocationActivity.this, UpdateService.class);
    			intent.setAction(UpdateService.ACTION_UPDATE_WEATHER);
    			intent.putExtra(UpdateService.UPDATE_TYPE, UpdateService.UPDATE_FORCED);
    			startService(intent);

	        	finish();
	        } else {	        	
	    		// The trimmed query is formatted into the message, and the activity stays open for
	    		// another try.
	    		Toast.makeText(SetLocationActivity.this, getString(R.string.invalid_location_msg, query), Toast.LENGTH_SHORT).show();
	        }
		}		
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling only hides the spinner. The task keeps running, and its onPostExecute may
		// still save and finish.
		dismissLoadingMsg();
	}
	@Override
	public Dialog onCreateDialog(int id) {
		ProgressDialog pdlg = null;
		switch (id) {
		case DLG_LOADING:
			pdlg = new ProgressDialog(this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setTitle(R.string.please_wait);
			pdlg.setMessage(getString(R.string.searching));
			pdlg.setIndeterminate(true);
			pdlg.setOnCancelListener(this);
			break;
		}
		// Any other id yields null.
		return pdlg;
	}

	private void showLoadingMsg() {
		showDialog(DLG_LOADING);
	}

	private void dismissLoadingMsg() {
		try {
			// dismissDialog throws IllegalArgumentException for a dialog never shown. Swallowing
			// it lets both onCancel and onPostExecute call this without harm.
			dismissDialog(DLG_LOADING);
		} catch (IllegalArgumentException ex) {
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
    }
  
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// ignore the configuration change
        super.onConfigurationChanged(newConfig);
    }
    
    private void doGeocoding(String city) {
        if (city == null || city.length() == 0) {
			// A NaN pair marks the location as having no coordinates.
			mPrefStore.setGeoLocation(Float.NaN, Float.NaN);
			return;
        }
        
        boolean result = false;
        try {
	        Geocoder fwdGeocoder = new Geocoder(this);
	        // At most one match is requested, and only the first entry is used.
	        List<Address> addrList = fwdGeocoder.getFromLocationName(city, 1);
	        int count = addrList.size();
	        if (count > 0) {
	        	Address foundAddr = addrList.get(0);
	        	if (foundAddr != null && foundAddr.hasLatitude() && foundAddr.hasLongitude()) {
	        		result = true;
					mPrefStore.setGeoLocation((float) foundAddr.getLatitude(), (float) foundAddr.getLongitude());
	        	}
	        }
        } catch (Exception ex) {
        	result = false;
        }
        
        // A NaN pair is written when nothing was found, the match lacked latitude or longitude, or
        // the Geocoder threw. This replaces any coordinates stored before.
        if (!result) {
        	mPrefStore.setGeoLocation(Float.NaN, Float.NaN);
        }
	}
}
