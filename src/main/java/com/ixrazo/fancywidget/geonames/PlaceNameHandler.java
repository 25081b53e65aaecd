/*
 * Collects the text of the name, adminName1 and countryName elements from a place name XML
 * response and joins them into one comma-separated city string. startElement records the current
 * element's local name, characters stores trimmed, non-empty text under the matching field, and
 * getCity is read after parsing.
 */
package com.ixrazo.fancywidget.geonames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlaceNameHandler extends DefaultHandler {
    private static final String TAG_NAME = "name";
    private static final String TAG_COUNTRY = "countryName";
    private static final String TAG_ADMIN = "adminName1";

    private String nodeName = null;
    private String city = null;
    private String admin = null;
    private String country = null;

    public String getCity() {
        String result = null;

        // No name means no result even if the other parts exist; with name A, an empty admin and
        // country C the result is "A, C".
        if ((null != city) && (city.length() != 0)) {
            StringBuilder place = new StringBuilder(city);

            if ((null != admin) && (admin.length() > 0)) {
                place.append(", ").append(admin);
            }

            if ((null != country) && (country.length() > 0)) {
                place.append(", ").append(country);
            }

            result = place.toString();
        }

        return result;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears earlier results so one handler can serve another parse.
        city = null;
        admin = null;
        country = null;
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        nodeName = localName;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String value = new String(ch, start, length).trim();

        // nodeName is not cleared on end tags, so this empty check keeps whitespace between
        // elements from overwriting a stored value; a later element of the same name with text
        // replaces the earlier value.
        if ((null != nodeName) && (value.length() != 0)) {
            if (nodeName.equals(TAG_NAME)) {
                city = value;
            } else if (nodeName.equals(TAG_COUNTRY)) {
                country = value;
            } else if (nodeName.equals(TAG_ADMIN)) {
                admin = value;
            }
        }
    }
}
