/*
 * Collects the city name from a location XML document during a SAX parse, taking it from the data
 * attribute of a city element, and startDocument clears it for each new parse; getCity then tidies
 * the stored value.
 */
package com.ixrazo.fancywidget.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleLocationHandler extends DefaultHandler {

    private static final String ATT_DATA = "data";

    private static final String TAG_CITY = "city";
    private static final String TAG_POSTAL = "postal_code";
    private static final String TAG_LATITUDE = "latitude_e6";
    private static final String TAG_LONGITUDE = "longitude_e6";

    // Parser states
    private String city = null;

    public GoogleLocationHandler() {
        super();
    }

    /**
     * Returns null for a missing or empty city; two parts joined by comma and space that match
     * ignoring case collapse to the first, e.g. "Boston, boston" becomes "Boston", and the field
     * is overwritten so later calls see the shortened value.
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

        city = null;
    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        if (localName.equals(TAG_CITY))
            city = atts.getValue(ATT_DATA);
        else if (localName.equals(TAG_POSTAL)) {
        } else if (localName.equals(TAG_LATITUDE)) {
        } else if (localName.equals(TAG_LONGITUDE)) {
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }
}
