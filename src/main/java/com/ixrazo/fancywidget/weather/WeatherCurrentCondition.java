/*
 * Adds the current temperature, humidity and wind to a WeatherCondition. Each field is set on its
 * own, and any setter may also take null.
 */
package com.ixrazo.fancywidget.weather;

/**
 * The current conditions of a WeatherSet. Numbers start at Integer.MIN_VALUE, meaning not
 * reported, as in WeatherCondition.
 */
public class WeatherCurrentCondition extends WeatherCondition {

    /**
     * Boxed Integer fields starting at the Integer.MIN_VALUE sentinel. Callers must compare
     * against it before showing a number.
     */
    private Integer temp = Integer.MIN_VALUE;
    /**
     * Kept as text and null until set; no number sentinel applies to it.
     */
    private String humidity = null;
    private Integer windSpeed = Integer.MIN_VALUE;
    private String windDirection = null;

    public Integer getTemp() {

        return this.temp;
    }

    public void setTemp(Integer temp) {

        this.temp = temp;
    }

    public String getHumidity() {

        return this.humidity;
    }

    public void setHumidity(String humidity) {

        this.humidity = humidity;
    }

    public Integer getWindSpeed() {

        return this.windSpeed;
    }

    public void setWindSpeed(Integer windSpeed) {

        this.windSpeed = windSpeed;
    }

    public String getWindDirection() {

        return this.windDirection;
    }

    public void setWindDirection(String windDirection) {

        this.windDirection = windDirection;
    }
}
