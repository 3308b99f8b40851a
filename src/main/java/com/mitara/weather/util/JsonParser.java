/*
 * Turns response bodies from the two weather sources into Weather, Forecast and AQI objects using
 * org.json. Every method returns null for an empty body, and the single-object parsers also return
 * null on any JSONException. BusinessUtil's fetchers treat a null result as a failed attempt and
 * try again. Most values are copied as strings, and conversion and display formatting are left to
 * BusinessUtil.
 */
package com.mitara.weather.util;

import android.text.TextUtils;

import com.mitara.weather.bean.AQI;
import com.mitara.weather.bean.Forecast;
import com.mitara.weather.bean.Weather;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Copies l1, l7, l5, l4, l3 and l2 from the 'l' object into temp, pubdate, weatherCode,
     * windDirection, windSpeed and relativeHumidity. A missing key makes get throw JSONException,
     * and the whole result becomes null.
     */
    public static Weather parseWeather(String json) {
        Weather weather;
        if(TextUtils.isEmpty(json)) {
            return null;
        } else {
            weather = new Weather();
            try {
                JSONObject l = new JSONObject(json).getJSONObject("l");
                weather.temp = (String)l.get("l1");
                weather.pubdate = (String)l.get("l7");
                weather.weatherCode = (String)l.get("l5");
                weather.windDirection = (String)l.get("l4");
                weather.windSpeed = (String)l.get("l3");
                weather.relativeHumidity = (String)l.get("l2");
            } catch (JSONException e) {
                weather = null;
                e.printStackTrace();
            }
        }
        return weather;
    }

    /**
     * Numeric readings are read with getInt, which keeps only the whole-number part, and are then
     * turned back into strings. Any missing key makes the whole result null.
     */
    public static Weather parseWeatherFromGround(String json) {
        Weather weather;
        if(TextUtils.isEmpty(json)) {
            return null;
        }  else {
            weather = new Weather();
            try {
                JSONObject root = new JSONObject(json);
                JSONObject current_observation = root.getJSONObject("current_observation");
                weather.temp = current_observation.getInt("temp_c")+"";
                weather.fahrenheitTemp = current_observation.getInt("temp_f")+"";
                weather.realFeelTemp = current_observation.getInt("feelslike_c")+"";
                weather.realFeelFahrenheitTemp = current_observation.getInt("feelslike_f")+"";
                weather.relativeHumidity = current_observation.getString("relative_humidity");
                weather.windDirection = current_observation.getString("wind_dir");
                double wind_kph = current_observation.getDouble("wind_kph");
                // Multiplying by 10/36 divides by 3.6, converting km/h to m/s: for example, 18
                // km/h gives '5.0'. Locale.US keeps '.' as the decimal separator whatever the
                // device locale.
                wind_kph = wind_kph * 10.0 /36.0;
                weather.windSpeed = String.format(Locale.US,"%.1f", wind_kph);
                weather.pubdate = current_observation.getString("local_epoch");
                weather.weatherCode = current_observation.getString("icon");
                // The time zone id is kept in otherData only when it is non-empty. BusinessUtil
                // reads it there to compute sunrise and sunset.
                String timeZone = current_observation.getString("local_tz_long");
                if(!TextUtils.isEmpty(timeZone)) {
                    weather.otherData = timeZone;
                }
            } catch (JSONException e) {
                weather = null;
                e.printStackTrace();
            }
        }
        return weather;
    }

    /**
     * Fills low temperature, high temperature, code and sunrise text from fd, fc, fa and fi, and
     * every entry gets the same f0 value as its date. An empty f1 array leaves the list null,
     * which BusinessUtil treats as a failed fetch.
     */
    public static ArrayList<Forecast> parseForecast(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }  else {
            String pubdate = null;
            ArrayList<Forecast> forecastList = null;
            try {
                JSONObject w = new JSONObject(json).getJSONObject("f");
                JSONArray forecastArray = w.getJSONArray("f1");
                pubdate = w.getString("f0");
                if (forecastArray != null && forecastArray.length() > 0) {
                    forecastList = new ArrayList<Forecast>();
                    Forecast forecast = null;
                    for (int i = 0; i < forecastArray.length(); i++) {
                        JSONObject jForecast = forecastArray.getJSONObject(i);
                        if (jForecast != null) {
                            forecast = new Forecast();
                            forecast.date = pubdate;
                            forecast.lowTemp = (String) jForecast.get("fd");
                            forecast.highTemp = (String) jForecast.get("fc");
                            forecast.forecastCode = (String) jForecast.get("fa");
                            forecast.sunRiseAndSet = (String)jForecast.get("fi");
                        }
                        forecastList.add(forecast);
                    }
                }
            } catch (JSONException e) {
                // entries parsed before the failure are kept
                e.printStackTrace();
            }

            return forecastList;
        }
    }

    /**
     * Keeps at most FORECAST_DAY_COUNT (5) days, so ten entries give five, and each day takes its
     * own epoch as its date. Celsius and Fahrenheit bounds are both read from the body, so they
     * arrive already converted.
     */
    public static ArrayList<Forecast> parseGroundForecast(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }  else {
            String pubdate = null;
            ArrayList<Forecast> forecastList = null;
            int FORECAST_DAY_COUNT = 5;
            try {
                JSONObject root = new JSONObject(json);
                JSONObject forecast = root.getJSONObject("forecast");
                JSONObject simpleforecast = forecast.getJSONObject("simpleforecast");
                JSONArray forecastArray = simpleforecast.getJSONArray("forecastday");
                if (forecastArray != null && forecastArray.length() > 0) {
                    forecastList = new ArrayList<Forecast>();
                    Forecast forecastItem = null;
                    int length = forecastArray.length() <= FORECAST_DAY_COUNT ? forecastArray.length() : FORECAST_DAY_COUNT;
                    for (int i = 0; i < length; i++ ) {
                        JSONObject jForecast = forecastArray.getJSONObject(i);
                        if (jForecast != null) {
                            forecastItem = new Forecast();
                            pubdate = jForecast.getJSONObject("date").getString("epoch");
                            forecastItem.date = pubdate;
                            forecastItem.lowTemp = jForecast.getJSONObject("low").getString("celsius");
                            forecastItem.lowFahrenheitTemp = jForecast.getJSONObject("low").getString("fahrenheit");
                            forecastItem.highTemp = jForecast.getJSONObject("high").getString("celsius");
                            forecastItem.highFahrenheitTemp = jForecast.getJSONObject("high").getString("fahrenheit");
                            forecastItem.forecastCode = jForecast.getString("icon");
                        }
                        forecastList.add(forecastItem);
                    }
                }
            } catch (JSONException e) {
                // entries parsed before the failure are kept
                e.printStackTrace();
            }

            return forecastList;
        }
    }
    
    /**
     * Copies p1, p2 and p9 from the 'p' object into pm25, AQIValue and pubdate. A parse failure
     * returns null without logging, which makes getAQI try again.
     */
    public static AQI parseAir(String json) {
        AQI aqi;
        if(TextUtils.isEmpty(json)) {
            return null;
        }  else {
            aqi = new AQI();
            try {
                JSONObject w = new JSONObject(json);
                JSONObject p = w.getJSONObject("p");
                aqi.pm25 = (String)p.get("p1");
                aqi.AQIValue = (String)p.get("p2");
                aqi.pubdate = (String)p.get("p9");

            } catch (JSONException e) {
                aqi=null;
            }

            return aqi;
        }
    }

}
