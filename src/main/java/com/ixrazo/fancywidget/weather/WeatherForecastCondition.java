/*
 * Forecast-day condition; adds nothing to the inherited fields.
 */
package com.ixrazo.fancywidget.weather;

public class WeatherForecastCondition extends WeatherCondition {

}
