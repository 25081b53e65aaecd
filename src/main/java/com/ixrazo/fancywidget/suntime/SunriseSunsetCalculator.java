/*
 * Wraps the library calculator for a given location and time zone. Its results are turned into
 * epoch milliseconds, so callers never handle the library's Calendar objects.
 */
package com.ixrazo.fancywidget.suntime;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Official sunrise and sunset for a location, computed by the SunriseSunsetCalculator library and
 * returned as epoch milliseconds.
 */
public class SunriseSunsetCalculator {

  private final com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator calculator;

  public SunriseSunsetCalculator(Location location, TimeZone timeZone) {

    // The time zone given here decides which local day the library works out the times for.
    calculator = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(location.toLibrary(), timeZone);
  }

  public long getOfficialSunriseForDate(Calendar date) {

    // The library's Calendar is turned into an absolute instant, so the time zone no longer
    // matters to the caller.
    return calculator.getOfficialSunriseCalendarForDate(date).getTimeInMillis();
  }

  public long getOfficialSunsetForDate(Calendar date) {

    return calculator.getOfficialSunsetCalendarForDate(date).getTimeInMillis();
  }
}
