/*
 * Turns a latitude and longitude into a place description by querying the GeoNames web service
 * over HTTP. A caller constructs it with the coordinates, calls reverseGeocode, then reads getCity
 * and getPostal, which hold null until a lookup has set them. reverseGeocode builds the shared
 * query suffix in apiParams, tries a nearby postal code lookup first, and falls back to a nearby
 * place name lookup only when the first yields no city. Each lookup opens its own connection with
 * timeouts from PreferenceStore and feeds the XML response to a SAX handler that extracts the
 * fields.
 */
package com.ixrazo.fancywidget.geonames;

import android.util.Log;

import com.ixrazo.fancywidget.PreferenceStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GeoNames {
    // GeoNames API
    public static final String GEONAMES_API_BASE = "http://ws.geonames.org/";
    /**
     * Asks for a single nearest postal code limited to the US, and PostalCodeHandler still
     * discards any result whose countryCode is not US.
     */
    public static final String GEONAMES_POSTALCODE_API = GEONAMES_API_BASE + "findNearbyPostalCodes?maxRows=1&country=US&localCountry=true";
    /**
     * Asks for a single nearest place, and PlaceNameHandler builds the city text from its name,
     * adminName1 and countryName elements.
     */
    public static final String GEONAMES_PLACENAME_API = GEONAMES_API_BASE + "findNearbyPlaceName?maxRows=1&style=FULL";
    // Log identifier
    private static final String TAG = GeoNames.class.getSimpleName();

    // Geocoordinate
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;

    /**
     * Query suffix shared by both lookups, set by reverseGeocode just before they run; city and
     * postal hold the results of the most recent lookup.
     */
    private String apiParams = null;
    private String city = null;
    private String postal = null;

    /**
     * Passing Float.NaN for either coordinate is allowed and makes reverseGeocode return false
     * without any network access.
     */
    public GeoNames(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean reverseGeocode() {
        boolean result = false;

        // Verify latitude and longitude are valid floats
        if (Float.isNaN(this.latitude) || Float.isNaN(this.longitude)) {
            Log.w(TAG, "Reverse geocoding failed: location not available.");
        } else {
            // For latitude 40.5 and longitude -74.25 this yields "&lat=40.5&lng=-74.25", appended
            // to either endpoint, whose query string already begins with '?'.
            apiParams = "&lat=" + Float.toString(this.latitude) + "&lng=" + Float.toString(this.longitude);
            result = lookupPostalCode();

            // The place name lookup runs only when the postal code lookup produced no non-empty
            // city; it replaces city but leaves postal as the first lookup set it.
            if (!result) {
                result = lookupPlaceName();
            }
        }

        return result;
    }

    private boolean lookupPostalCode() {
        InputStream inStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(GEONAMES_POSTALCODE_API + apiParams);
            Log.d(TAG, GEONAMES_POSTALCODE_API + apiParams);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(PreferenceStore.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(PreferenceStore.HTTP_STREAM_TIMEOUT);
            inStream = connection.getInputStream();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Never resolve external entities from the response
            xmlReader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            PostalCodeHandler pch = new PostalCodeHandler();
            xmlReader.setContentHandler(pch);

            // The Reader fixes the decoding to UTF-8, the service's encoding; an encoding declared
            // inside the XML is not applied.
            Reader reader = new InputStreamReader(inStream, "UTF-8");
            InputSource is = new InputSource(reader);
            xmlReader.parse(is);

            // Both handler getters return null unless the response's countryCode was US, so a
            // non-US result sends reverseGeocode to the place name fallback.
            this.city = pch.getCity();
            this.postal = pch.getPostal();
        } catch (Exception ex) {
            // Any failure, from connecting through parsing, clears both results so no value from
            // an earlier call survives.
            this.city = null;
            this.postal = null;
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
            }
            if (connection != null)
                connection.disconnect();
        }

        // Success depends on city alone, so postal may still be null.
        return (null != this.city) && (this.city.length() > 0);
    }

    private boolean lookupPlaceName() {
        InputStream inStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(GEONAMES_PLACENAME_API + apiParams);
            Log.d(TAG, GEONAMES_PLACENAME_API + apiParams);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(PreferenceStore.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(PreferenceStore.HTTP_STREAM_TIMEOUT);
            inStream = connection.getInputStream();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Never resolve external entities from the response
            xmlReader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            PlaceNameHandler pnh = new PlaceNameHandler();
            xmlReader.setContentHandler(pnh);

            Reader reader = new InputStreamReader(inStream, "UTF-8");
            InputSource is = new InputSource(reader);
            xmlReader.parse(is);

            // The handler joins the parts, so name A, adminName1 B and countryName C become "A, B,
            // C".
            this.city = pnh.getCity();
        } catch (Exception ex) {
            this.city = null;
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
            }
            if (connection != null)
                connection.disconnect();
        }

        return (null != this.city) && (this.city.length() > 0);
    }

    public String getCity() {
        return this.city;
    }

    public String getPostal() {
        return this.postal;
    }
}
