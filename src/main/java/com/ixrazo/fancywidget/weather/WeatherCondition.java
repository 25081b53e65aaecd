/*
 * Holds one day's weather values as plain fields with getters and setters;
 * WeatherForecastCondition extends it.
 */
package com.ixrazo.fancywidget.weather;

public class WeatherCondition {

    /**
     * Text fields stay null until a setter runs.
     */
    private String dayofWeek = null;
    private String icon = null;
    private String condition = null;
    private String url = null;
    /**
     * Integer.MIN_VALUE stands for no temperature, matching what the parser stores for a
     * non-numeric value; setTempMax and setTempMin write these high and low fields.
     */
    private Integer tempHigh = Integer.MIN_VALUE;
    private Integer tempLow = Integer.MIN_VALUE;

    public String getDayofWeek() {

        return this.dayofWeek;
    }

    public void setDayofWeek(String day) {

        this.dayofWeek = day;
    }

    public String getIcon() {

        return this.icon;
    }

    public void setIcon(String icon) {

        this.icon = icon;
    }

    public String getCondition() {

        return this.condition;
    }

    public void setCondition(String condition) {

        this.condition = condition;
    }

    public String getURL() {

        return this.url;
    }

    public void setURL(String url) {

        this.url = url;
    }

    public Integer getTempHigh() {

        return this.tempHigh;
    }

    public void setTempMax(Integer temp) {

        this.tempHigh = temp;
    }

    public Integer getTempLow() {

        return this.tempLow;
    }

    public void setTempMin(Integer temp) {

        this.tempLow = temp;
    }
}
