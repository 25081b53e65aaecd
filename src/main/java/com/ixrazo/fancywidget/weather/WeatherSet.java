/*
 * Holds one parsed current condition and a list of forecast entries, filled in order by a parser
 * and read by index.
 */
package com.ixrazo.fancywidget.weather;

import java.util.ArrayList;

public class WeatherSet {

    private static final int MAX_FORECAST_SIZE = 7;

    private int mSize = 0;
    private WeatherCurrentCondition mCurrentCondition = null;
    private ArrayList<WeatherForecastCondition> mForecastConditions = null;

    /**
     * The size is clamped to at most seven, e.g. 10 becomes 7; zero or less leaves no list and
     * mSize 0, so every index lookup returns null.
     */
    public WeatherSet(int size) {

        if (size > 0) {
            mSize = size < MAX_FORECAST_SIZE ? size : MAX_FORECAST_SIZE;
            mForecastConditions = new ArrayList<WeatherForecastCondition>(mSize);
        }
    }

    public WeatherCurrentCondition getWeatherCurrentCondition() {

        return mCurrentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition currentCondition) {

        this.mCurrentCondition = currentCondition;
    }

    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {

        return mForecastConditions;
    }

    public WeatherForecastCondition getWeatherForecastCondition(int index) {

        WeatherForecastCondition condition = null;
        // An index at or past mSize, or past the entries added so far, returns null.
        if (index >= 0 && index < mSize && mForecastConditions != null && index < mForecastConditions.size()) {
            condition = mForecastConditions.get(index);
        }

        return condition;
    }

    /**
     * Caps on MAX_FORECAST_SIZE, not mSize, so with size 4 up to seven entries are kept but
     * indexes 4 to 6 read back null; entries past seven are dropped.
     */
    public void addWeatherForecastCondition() {

        if (mForecastConditions.size() < MAX_FORECAST_SIZE) {
            mForecastConditions.add(new WeatherForecastCondition());
        }
    }

    public WeatherForecastCondition getLastWeatherForecastCondition() {

        int lastIndex = mForecastConditions.size() - 1;
        return mForecastConditions.get(lastIndex < 0 ? 0 : lastIndex);
    }

    /**
     * Counts entries actually added, which can exceed the size given to the constructor.
     */
    public int getSize() {

        return mForecastConditions.size();
    }
}
