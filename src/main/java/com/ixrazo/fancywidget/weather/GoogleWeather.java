/*
 * Fetches weather for a location query over HTTP, parses the XML reply with GoogleWeatherHandler,
 * and copies the current condition and up to FORECAST_SIZE forecast days into a ForecastStore.
 * requestUpdate is the single entry point: it opens the connection, runs the SAX parse, closes the
 * stream and connection in a finally block, then writes the store and, when needed, the stored
 * location. The last parsed WeatherSet is kept in a field between calls.
 */
package com.ixrazo.fancywidget.weather;

import android.content.Context;
import android.util.Log;

import com.ixrazo.fancywidget.ForecastStore;
import com.ixrazo.fancywidget.PreferenceStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GoogleWeather {

    private static final String TAG = GoogleWeather.class.getSimpleName();
    public static final String GOOGLE_WEATHER_API = "http://www.google.com/ig/api?hl=en_US&weather=";
    private static final String WEATHER_URL = "http://mw.weather.com/setloc?q=";

    /**
     * Number of forecast days copied into the store; also the size GoogleWeatherHandler gives its
     * WeatherSet.
     */
    public static final int FORECAST_SIZE = 4;

    private final String query;
    private ForecastStore fcStore = null;
    private WeatherSet weatherSet = null;
    private final Context mContext;

    public GoogleWeather(Context context, String query) {

        this.fcStore = new ForecastStore(context);
        this.mContext = context;
        this.query = query;
    }

    /**
     * Returns true only when a parse produced a WeatherSet; any exception during fetch or parse is
     * swallowed and yields false without writing the store, while a blank query clears the stored
     * forecast first.
     */
    public boolean requestUpdate() {

        InputStream is = null;
        String city = null;
        weatherSet = null;
        if (query == null || query.trim().length() == 0) {
            Log.w(TAG, "Weather update failed: location not available.");
            resetWeather();
            return false;
        }

        try {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(GOOGLE_WEATHER_API + URLEncoder.encode(query));
                Log.d(TAG, GOOGLE_WEATHER_API + URLEncoder.encode(query));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(PreferenceStore.HTTP_CONNECT_TIMEOUT);
                conn.setReadTimeout(PreferenceStore.HTTP_STREAM_TIMEOUT);
                is = conn.getInputStream();

                /* Get a SAXParser from the SAXPArserFactory. */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is needed because the handler matches on localName, which a
                // SAX parser without it may leave empty.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                // Don't resolve external entities, where the parser supports it
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (Exception e) {
                }
                // Create a new ContentHandler (DefaultHandler) and apply it on the XMLReader.
                GoogleWeatherHandler gwh = new GoogleWeatherHandler();
                xr.setContentHandler(gwh);

                /*
                 * Create a new InputSource with the ISO-8859-1 characterset and apply it on the
                 * XMLReader.
                 */
                Reader reader = new InputStreamReader(is, "ISO-8859-1");
                InputSource src = new InputSource(reader);
                xr.parse(src);
                weatherSet = gwh.getWeatherSet();

                city = gwh.getCity();
            }
            finally {
                try {
                    is.close();
                }
                catch (Exception e) {
                }
                if (conn != null)
                    conn.disconnect();
            }
        }
        catch (Exception e) {
            // Clearing both makes the code below return false without writing the store.
            weatherSet = null;
            city = null;
        }

        if (weatherSet != null) {
            PreferenceStore prefStore = new PreferenceStore(mContext);
            String loc = prefStore.getLocation();
            // Adopts the city from the reply when no location is stored or the stored one is not
            // marked updated, then sets the flag so later calls keep the stored location; the city
            // can be null, which the next check turns into an empty string for the link URL.
            if (loc == null || loc.trim().length() == 0 || !prefStore.getLocationUpdated()) {
                loc = city;
                prefStore.setLocation(city);
                prefStore.setLocationUpdated(true);
                Log.d(TAG, "Use Google Weather location: " + city);
            }
            if (loc == null)
                loc = "";

            WeatherCurrentCondition cc = weatherSet.getWeatherCurrentCondition();
            if (cc != null) {
                fcStore.setCurrentCondition(cc.getCondition());
                fcStore.setCurrentURL(WEATHER_URL + URLEncoder.encode(loc));
                fcStore.setCurrentTemp(cc.getTemp());
                fcStore.setCurrentHumidity(cc.getHumidity());
                fcStore.setCurrentWindSpeed(cc.getWindSpeed());
                fcStore.setCurrentWindDirection(cc.getWindDirection());
                // The time stamp is set only when a current condition was parsed.
                fcStore.setForecastTime(System.currentTimeMillis());
            }
            // Indexes missing from the parse return null and are skipped without touching those
            // store slots.
            for (int i = 0; i < FORECAST_SIZE; i++) {
                WeatherForecastCondition forecast = weatherSet.getWeatherForecastCondition(i);
                if (forecast == null) {
                    continue;
                }
                fcStore.setDayofWeek(i, forecast.getDayofWeek());
                fcStore.setCondition(i, forecast.getCondition());
                fcStore.setURL(i, WEATHER_URL + URLEncoder.encode(loc));

                fcStore.setHigh(i, forecast.getTempHigh());
                fcStore.setLow(i, forecast.getTempLow());
                // Day 0 supplies today's high and low, and its condition text only when the store
                // holds no current condition text.
                if (i == 0) {
                    String condition = fcStore.getCurrentCondition();
                    if (condition == null || condition.length() == 0)
                        fcStore.setCurrentCondition(forecast.getCondition());
                    fcStore.setCurrentHigh(forecast.getTempHigh());
                    fcStore.setCurrentLow(forecast.getTempLow());
                }
            }
            return true;
        }

        return false;
    }

    private void resetWeather() {

        fcStore.resetForecast();
    }
}
