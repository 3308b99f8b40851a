/*
 * Serializable snapshot of one location's current conditions and forecast list. The wind getters
 * read locationKey to decide what windSpeed holds: with a numeric key it is a level mapped through
 * ResMappingUtil, otherwise a plain number shown with a unit from app resources.
 */
package com.mitara.weather.bean;

import com.mitara.weather.R;
import com.mitara.weather.WeatherApp;
import com.mitara.weather.util.ResMappingUtil;
import com.mitara.weather.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;

public class Weather implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Starts true, and nothing in this class sets it false.
     */
    public boolean hasData = true;
    public String pubdate;
    public String locationKey;
    public String temp;
    public String fahrenheitTemp;
    public int AQI;
    public String weatherCode;
    public String realFeelTemp;
    public String realFeelFahrenheitTemp;
    public String windSpeed;
    public String windDirection;
    public String relativeHumidity;
    public ArrayList<Forecast> forecasts;
    public Object otherData;
    /**
     * Set when the object is built, in milliseconds since the epoch.
     */
    public long lastUpdate = System.currentTimeMillis();

    // Numeric location keys come from the China weather source
    public boolean isChinaSource() {
        return Utility.isNumeric(locationKey);
    }


    public double getWindSpeed() {
        double speed;
        if (isChinaSource()) {
            speed = ResMappingUtil.getWindSpeed(Utility.parseInt(windSpeed));
        } else {
            // Throws NumberFormatException for non-numeric text and NullPointerException for null.
            speed = Double.parseDouble(windSpeed);
        }
        return speed;
    }

    public String getWindSpeedDesc() {
        String speed;
        if (isChinaSource()) {
            speed = ResMappingUtil.getWindSpeedDesc(Utility.parseInt(windSpeed));
        } else {
            speed = windSpeed + WeatherApp.getInstance().getString(R.string.wind_speed_unit);
        }
        return speed;
    }
}
