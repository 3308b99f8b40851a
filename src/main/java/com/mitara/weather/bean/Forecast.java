/*
 * Serializable holder for one forecast day, all values as text, temperatures also in Fahrenheit.
 */
package com.mitara.weather.bean;

import java.io.Serializable;

public class Forecast implements Serializable {

    /**
     * Fixed so stored forecasts are not rejected by a computed-version mismatch.
     */
    private static final long serialVersionUID = 1L;
    public String date;
    public String forecastCode;
    public String lowTemp;
    public String highTemp;
    public String lowFahrenheitTemp;
    public String highFahrenheitTemp;
    public String sunRiseAndSet;
}
