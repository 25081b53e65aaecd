/*
 * Runs UpdateService's weather action for the query Paris and checks what ends up in
 * ForecastStore, in prefs and in the alarm manager. refresh starts the service with a given update
 * type, and Device.runSystem carries out the UpdateWeatherService start that follows; that service
 * is expected to have stopped afterwards. network sets or removes the active connection so the
 * network rules can be tested. The last test feeds GoogleWeatherHandler an XML reply directly to
 * check its unit conversion.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrazo.fancywidget.weather.GoogleWeather;
import com.ixrazo.fancywidget.weather.GoogleWeatherHandler;
import com.ixrazo.fancywidget.weather.WeatherCurrentCondition;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The weather of the stored query is fetched into ForecastStore and the next run is set. */
public class WeatherRefreshTest extends DeviceCase {

    private ForecastStore forecast;

    @Before
    public void setUp() throws Exception {
        forecast = new ForecastStore(app);
        // With my location off and a query set, every refresh goes straight to the weather for
        // Paris.
        prefs.setBooleanKey("prefs_use_my_location", false);
        prefs.setQuery("Paris");
    }

    private void refresh(int updateType) {
        app.startService(new Intent(UpdateService.ACTION_UPDATE_WEATHER).setClass(app, UpdateService.class)
                .putExtra(UpdateService.UPDATE_TYPE, updateType));
        Device.runSystem();
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other value is a connected network of that
        // type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void forcedRefreshStoresTheForecastAndSchedulesTheNextRun() {
        long before = System.currentTimeMillis();
        refresh(UpdateService.UPDATE_FORCED);

        assertEquals("Light Rain", forecast.getCurrentCondition());
        assertEquals(54, forecast.getCurrentTemp());
        assertEquals(55, forecast.getCurrentHigh());
        assertEquals(47, forecast.getCurrentLow());
        assertEquals("82%", forecast.getCurrentHumidity());
        assertEquals(9, forecast.getCurrentWindSpeed());
        assertEquals("SW", forecast.getCurrentWindDirection());
        assertEquals("Partly Sunny", forecast.getCondition(3));
        assertEquals(43, forecast.getLow(3));
        assertTrue(forecast.getForecastTime() >= before);
        // The refresh also fills in the display location.
        assertEquals("Paris, Ile-de-France", prefs.getLocation());
        assertTrue(prefs.getLastUpdate() >= before);
        // The next run is armed at least a full interval after the refresh began.
        assertTrue(Device.alarm().triggerAtTime >= before + prefs.getRefreshInterval());
        assertFalse(Device.isRunning(UpdateWeatherService.class));
    }

    @Test
    public void withoutNetworkOnlyARetryIsScheduledAndUnlockRefreshesScheduleNone() {
        // Without a network, an unlock refresh schedules nothing. A cached refresh leaves the data
        // and the last update untouched but arms a retry one interval ahead.
        network(-1);
        refresh(UpdateService.UPDATE_UNLOCK);
        assertNull(Device.alarm());

        long before = System.currentTimeMillis();
        refresh(UpdateService.UPDATE_CACHED);
        assertNull(forecast.getCurrentCondition());
        assertEquals(0, prefs.getLastUpdate());
        assertTrue(Device.alarm().triggerAtTime >= before + prefs.getRefreshInterval());
        assertFalse(Device.isRunning(UpdateWeatherService.class));
    }

    @Test
    public void wifiOnlyHoldsBackScheduledRefreshesOnMobileButNotForcedOnes() {
        // Wi-Fi only is on while the device is on mobile data, with option 0 so auto refresh is
        // otherwise allowed. The scheduled run fetches nothing, but the forced run does.
        prefs.setBooleanKey("prefs_refresh_wifi", true);
        network(ConnectivityManager.TYPE_MOBILE);
        prefs.setStringKey("prefs_auto_refresh_option", "0");
        refresh(UpdateService.UPDATE_SCHED);
        assertNull(forecast.getCurrentCondition());

        refresh(UpdateService.UPDATE_FORCED);
        assertEquals("Light Rain", forecast.getCurrentCondition());
    }

    @Test
    public void aReplyWithFewerThanFourDaysIsStoredAndCountsAsAnUpdate() {
        // The reply for 81212 holds fewer days: day 1 is stored, day 2 stays null, and the update
        // still counts.
        prefs.setQuery("81212");
        refresh(UpdateService.UPDATE_FORCED);

        assertEquals("Sunny", forecast.getCondition(1));
        assertNull(forecast.getCondition(2));
        assertTrue(prefs.getLastUpdate() > 0);
    }

    @Test
    public void blankQueryClearsTheStoredForecast() {
        forecast.setCurrentCondition("Sunny");
        // A blank query makes requestUpdate return false and wipes the forecast stored before the
        // call.
        assertFalse(new GoogleWeather(app, " ").requestUpdate());
        assertNull(forecast.getCurrentCondition());
    }

    @Test
    public void metricRepliesAreConvertedToFahrenheitAndMph() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        GoogleWeatherHandler handler = new GoogleWeatherHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader("<weather><forecast_information><city data=\"Tokyo, Tokyo\"/>"
                + "<unit_system data=\"SI\"/></forecast_information><current_conditions><temp_f data=\"68\"/>"
                + "<temp_c data=\"20\"/><wind_condition data=\"Wind: S at 20 km/h\"/></current_conditions>"
                + "<forecast_conditions><low data=\"10\"/><high data=\"20\"/></forecast_conditions></weather>")));

        // With unit system SI, the high of 20 °C comes out as 68 °F and the low of 10 °C as 50 °F.
        // The current temperature is 68, matching both its temp_f and its temp_c. The 20 km/h wind
        // is about 12.4 mph and reads 12 as an int. The city keeps only the part before the comma.
        WeatherCurrentCondition current = handler.getWeatherSet().getWeatherCurrentCondition();
        assertEquals("Tokyo", handler.getCity());
        assertEquals(68, (int) current.getTemp());
        assertEquals(68, (int) handler.getWeatherSet().getWeatherForecastCondition(0).getTempHigh());
        assertEquals(50, (int) handler.getWeatherSet().getWeatherForecastCondition(0).getTempLow());
        assertEquals(12, (int) current.getWindSpeed());
    }
}
