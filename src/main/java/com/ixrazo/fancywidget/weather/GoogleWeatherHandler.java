/*
 * Builds a WeatherSet from a weather XML reply as a SAX handler, reading each value from the data
 * attribute of its element rather than from text content. startDocument creates the set;
 * current_conditions and forecast_conditions open a section whose flag routes day, icon and
 * condition values to the current entry or the newest forecast entry, and endElement clears the
 * flag. A unit_system of SI turns on conversion to Fahrenheit and miles per hour for values after
 * it.
 */
package com.ixrazo.fancywidget.weather;

import com.ixrazo.fancywidget.WidgetUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherHandler extends DefaultHandler {

    private static final String ATT_DATA = "data";

    private static final String TAG_CITY = "city";
    private static final String TAG_UNIT_SYSTEM = "unit_system";
    private static final String TAG_CURRENT = "current_conditions";
    private static final String TAG_DAY = "day_of_week";
    private static final String TAG_ICON = "icon";
    private static final String TAG_CONDITION = "condition";
    private static final String TAG_TEMPF = "temp_f";
    private static final String TAG_TEMPC = "temp_c";
    private static final String TAG_HUMIDITY = "humidity";
    private static final String TAG_WIND = "wind_condition";
    private static final String TAG_HIGH = "high";
    private static final String TAG_LOW = "low";
    private static final String TAG_FORECAST = "forecast_conditions";

    // Parser states
    private WeatherSet weatherSet = null;
    private String city = null;
    /**
     * True between the start and end of current_conditions; it is checked before withinForecast,
     * so if both were set the current condition wins.
     */
    private boolean withinCurrent = false;
    private boolean withinForecast = false;
    /**
     * Both are set together by unit_system SI and stay set for the rest of the parse; useCelsius
     * drives temperature conversion and useMetric wind speed conversion.
     */
    private boolean useCelsius = false;
    private boolean useMetric = false;

    public GoogleWeatherHandler() {
        super();
    }

    public WeatherSet getWeatherSet() {

        return weatherSet;
    }

    /**
     * Null for a missing or empty city; "X, x" pairs matching ignoring case reduce to the first
     * part, overwriting the field.
     */
    public String getCity() {

        if (city == null || city.length() == 0)
            return null;

        String[] substr = city.split(", ");
        if (substr != null && substr.length == 2) {
            // Strip out dupes
            if (substr[0].equalsIgnoreCase(substr[1])) {
                city = substr[0];
            }
        }
        return city;
    }

    @Override
    public void startDocument() throws SAXException {

        // A new set per document, which keeps at most seven forecast entries and reads back only
        // up to FORECAST_SIZE.
        weatherSet = new WeatherSet(GoogleWeather.FORECAST_SIZE);
    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        if (localName.equals(TAG_CITY))
            city = atts.getValue(ATT_DATA);
        else if (localName.equals(TAG_CURRENT)) {
            weatherSet.setWeatherCurrentCondition(new WeatherCurrentCondition());
            withinCurrent = true;
        } else if (localName.equals(TAG_FORECAST)) {
            // Each forecast_conditions adds an empty entry that later tags fill through
            // getLastWeatherForecastCondition.
            weatherSet.addWeatherForecastCondition();
            withinForecast = true;
        } else {
            String data = atts.getValue(ATT_DATA);
            if (data == null) {
                data = "";
            } else {
                data = data.trim();
            }

            // Integer.MIN_VALUE marks a value that is not a whole number, such as condition text;
            // it is never converted.
            int value = Integer.MIN_VALUE;
            try {
                value = Integer.parseInt(data);
                // Conversion applies only if unit_system SI came earlier in the document, so
                // element order matters. temp_f is Fahrenheit in every unit system.
                if (useCelsius && !localName.equals(TAG_TEMPF))
                    value = WidgetUtils.toFahrenheit(value);
            }
            catch (NumberFormatException nfex) {
            }

            if (localName.equals(TAG_UNIT_SYSTEM)) {
                if (data.equals("SI")) {
                    useCelsius = true;
                    useMetric = true;
                }
            } else if (localName.equals(TAG_DAY)) {
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setDayofWeek(data);
                else if (withinForecast) {
                    weatherSet.getLastWeatherForecastCondition().setDayofWeek(data);
                }
            } else if (localName.equals(TAG_ICON)) {
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setIcon(data);
                else if (withinForecast) {
                    weatherSet.getLastWeatherForecastCondition().setIcon(data);
                }
            } else if (localName.equals(TAG_CONDITION)) {
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setCondition(data);
                else if (withinForecast) {
                    weatherSet.getLastWeatherForecastCondition().setCondition(data);
                }
            } else if (localName.equals(TAG_TEMPF)) {
                // Written into the current condition, so a current_conditions element must have
                // started before temp_f.
                weatherSet.getWeatherCurrentCondition().setTemp(value);
            } else if (localName.equals(TAG_TEMPC)) {
                // Ignored; the current temperature is taken from temp_f
            } else if (localName.equals(TAG_HUMIDITY)) {
                String humid = "";
                try {
                    // Keeps the text after the first space, e.g. "Humidity: 62%" gives "62%"; with
                    // no space indexOf is -1 and the whole string is kept.
                    int start = data.indexOf(" ");
                    humid = data.substring(start + 1);
                }
                catch (Exception ex) {
                }

                weatherSet.getWeatherCurrentCondition().setHumidity(humid);
            } else if (localName.equals(TAG_WIND)) {
                // Needs at least five space-separated tokens with direction second and speed
                // fourth, e.g. "Wind: N at 10 mph" gives N and 10; under SI a speed of 16 becomes
                // round(9.94) = 10. A non-numeric speed stores Integer.MIN_VALUE but the direction
                // is still set.
                String[] tokens = data.split(" ");
                if (tokens.length >= 5) {
                    int windSpeed = Integer.MIN_VALUE;
                    try {
                        windSpeed = Integer.parseInt(tokens[3]);
                        if (useMetric)
                            windSpeed = Math.round(windSpeed * 0.621371f);
                    }
                    catch (NumberFormatException ex) {
                    }
                    weatherSet.getWeatherCurrentCondition().setWindSpeed(windSpeed);
                    weatherSet.getWeatherCurrentCondition().setWindDirection(tokens[1]);
                }
            } else if (localName.equals(TAG_LOW)) {
                // Low and high go to the newest forecast entry whatever the section flags say.
                weatherSet.getLastWeatherForecastCondition().setTempMin(value);
            } else if (localName.equals(TAG_HIGH)) {
                weatherSet.getLastWeatherForecastCondition().setTempMax(value);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        if (localName.equals(TAG_CURRENT)) {
            withinCurrent = false;
        } else if (localName.equals(TAG_FORECAST)) {
            withinForecast = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }
}
