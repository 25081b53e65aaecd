/*
 * Extracts the postal code and place name from a postal code XML response, keeping them only when
 * the countryCode element reads US in any letter case. characters stores trimmed, non-empty text
 * under the element last opened, and adminCode1 text is appended to the name already seen.
 */
package com.ixrazo.fancywidget.geonames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PostalCodeHandler extends DefaultHandler {
    private static final String TAG_NAME = "name";
    private static final String TAG_POSTAL = "postalcode";
    private static final String TAG_COUNTRY = "countryCode";
    private static final String TAG_ADMIN = "adminCode1";

    private String nodeName = null;
    private String postal = null;
    private String city = null;
    private String country = null;

    /**
     * Returns null for a missing or non-US country or an empty name; for example countryCode "us"
     * with name X gives X.
     */
    public String getCity() {
        String result = null;

        if ((null != this.country) && (this.country.equalsIgnoreCase("US")) && (null != this.city) && (this.city.length() != 0)) {
            result = this.city;
        }

        return result;
    }

    public String getPostal() {
        String result = null;

        if ((null != this.country) && (this.country.equalsIgnoreCase("US")) && (null != this.postal) && (this.postal.length() != 0)) {
            result = this.postal;
        }

        return result;
    }

    @Override
    public void startDocument() throws SAXException {
        // Resets results between parses, while nodeName is left as is.
        this.postal = null;
        this.city = null;
        this.country = null;
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        this.nodeName = localName;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String value = new String(ch, start, length).trim();

        if ((null != this.nodeName) && (value.length() != 0)) {
            if (this.nodeName.equals(TAG_POSTAL)) {
                this.postal = value;
            } else if (this.nodeName.equals(TAG_NAME)) {
                this.city = value;
            } else if (this.nodeName.equals(TAG_COUNTRY)) {
                this.country = value;
            } else if (this.nodeName.equals(TAG_ADMIN)) {
                // Order matters: with name X then adminCode1 Y the city becomes "X, Y", while an
                // adminCode1 seen before any name is dropped and a later name does not receive it.
                if ((null != this.city) && (city.length() > 0) && (null != value) && (value.length() > 0)) {
                    this.city = this.city + ", " + value;
                }
            }
        }
    }
}
