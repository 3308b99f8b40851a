/*
 * Holds one air-quality reading: publish date, index value and pm25 text.
 */
package com.mitara.weather.bean;

public class AQI {
    public String pubdate;
    public String AQIValue;
    public String pm25;
}
