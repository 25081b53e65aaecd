/*
 * Wraps a latitude and longitude in the library's own location type. Only the suntime package can
 * get at that type, through toLibrary.
 */
package com.ixrazo.fancywidget.suntime;

/**
 * A position in degrees, handed on to the SunriseSunsetCalculator library.
 */
public class Location {

  private final com.luckycatlabs.sunrisesunset.dto.Location location;

  public Location(double latitude, double longitude) {

    location = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
  }

  /**
   * Package-private, so callers outside suntime never see the library type.
   */
  com.luckycatlabs.sunrisesunset.dto.Location toLibrary() {

    return location;
  }
}
