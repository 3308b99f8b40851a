/*
 * A plain holder for one pager page.
 */
package com.mitara.weather.custom;

import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.bean.Weather;

/**
 * One pager page: a stored location with its weather, or the placeholder page shown while nothing
 * is stored.
 */
public class DrawItem {
    public Weather weather;
    public SmartisanLocation locationData;
    public boolean isEmpty;

    public DrawItem(Weather weather, SmartisanLocation locationData) {
        this.weather = weather;
        this.locationData = locationData;
    }

    /**
     * Leaves weather and locationData null, so code that reads them must check isEmpty first.
     */
    public DrawItem(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }
}
