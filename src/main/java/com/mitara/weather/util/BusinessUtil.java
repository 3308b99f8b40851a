/*
 * Fetches weather for one location and turns the raw responses into Weather objects ready for
 * display. getWeatherData chooses one of two paths from the area id. A numeric id builds
 * HMAC-signed query URLs and fetches current conditions, forecast and air quality. Any other id is
 * looked up in the city database, and its coordinates go into two coordinate URLs. Each fetch runs
 * through requestGet and a JsonParser method with up to three attempts, and the combined result is
 * then normalised: Fahrenheit values, apparent temperature, mapped codes and sunrise text. All
 * members are static and the class holds no fields; the only state it writes is a time zone cache
 * in SharedPreferences.
 */
package com.mitara.weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mitara.weather.HttpGetData;
import com.mitara.weather.SunriseSunset;
import com.mitara.weather.bean.AQI;
import com.mitara.weather.bean.Forecast;
import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.helper.CityDatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class BusinessUtil {
    /**
     * Signs the base string with HMAC-SHA1, using the key string's bytes as the key and the
     * platform default charset for both strings. It then Base64-encodes the digest and URL-encodes
     * the result as UTF-8, so characters such as '+', '/' and '=' become percent escapes that can
     * sit in a query parameter.
     */
    private static String computeSignature(String baseString,String keyString) throws UnsupportedEncodingException {
        byte[] keyBytes = keyString.getBytes();
        SecretKey secretKey = new SecretKeySpec(keyBytes, "HmacSHA1");

        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] text = baseString.getBytes();
        byte[] doFinal = mac.doFinal(text);

        byte[] encodeBase64 = Base64.encodeBase64(doFinal);
        String result = new String(encodeBase64);

        return URLEncoder.encode(result.trim(), "UTF-8");
    }

    /**
     * Builds the exact string the signature covers, with areaid, type, date and appid in that
     * order. The date passed here must be the same one placed in the request URL, or the signed
     * string and the sent query would not match.
     */
    public static String generateKey(String areaid,String date,String type) throws UnsupportedEncodingException {
        String appid = "APP_ID_PLACEHOLDER";
        String baseString = "http://webapi.weather.com.cn/data/?areaid=" + areaid + "&type=" + type + "&date=" + date + "&appid=" + appid;
        String keyString = "SECRET_KEY_PLACEHOLDER";
        return computeSignature(baseString,keyString);
    }
    /**
     * Local time to the minute as twelve digits (year, month, day, hour, minute), used both in the
     * query and in the signed string.
     */
    public static String getCurrentDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date curDate = new Date(System.currentTimeMillis());// get current time
        return formatter.format(curDate);
    }

    /**
     * Returns null when either argument is empty, which makes requestGet return null without any
     * network call. The date is read once and reused for both signing and the query, which keeps
     * the two in step. If the signature cannot be encoded, the key parameter stays empty.
     */
    public static String getURL(String areaId,String messageType){
        String url = null;
        if(!TextUtils.isEmpty(areaId) && !TextUtils.isEmpty(messageType)) {
            String jsonapi = "http://webapi.weather.com.cn/data/?";
            String date = getCurrentDate();
            String appid = "APP_ID_SHORT_PLACEHOLDER"; //认证ID
            String key = "";

            try {
                key = generateKey(areaId,date,messageType);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            url = jsonapi + "areaid=" + areaId + "&type=" + messageType + "&date=" + date + "&appid=" + appid + "&key=" + key;
        }
        return url;
    }

    /**
     * Puts the coordinates in latitude,longitude order even though the parameters take longitude
     * first. Returns null if either coordinate is empty.
     */
    private static String getGroundConditionURL(String longitude,String latitude){
        String url = null;
        if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
            url = "http://weather.provider.example/wunderground/coordinate/" + latitude + "," + longitude + ".json";
        }
        return url;
    }

    /**
     * Follows the same ordering and null rules as getGroundConditionURL, but for the forecast
     * path.
     */
    private static String getGroundForecastURL(String longitude,String latitude){
        String url = null;
        if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
            url = "http://weather.provider.example/wunderground/coordinate_forecast10day/" + latitude + "," + longitude + ".json";
        }
        return url;
    }
    /**
     * An empty id gives null. An id that Utility.isNumeric accepts goes to the signed query API.
     * Any other id is treated as a city-database key whose coordinates drive the coordinate
     * requests.
     */
    public static Weather getWeatherData(Context context,String areaId) {
        if(TextUtils.isEmpty(areaId)) {
            return null;
        }
        Weather weather = null;
        if(Utility.isNumeric(areaId)){
            weather = getBureauWeatherData(context,areaId);
        } else {
            weather = getGroundWeatherData(context,areaId);
        }
        return weather;
    }

    /**
     * The database is closed before any network call, so it is not held open while requests run.
     * Returns null unless the city exists, current conditions parse and at least one forecast day
     * comes back.
     */
    private static Weather getGroundWeatherData(Context context,String areaId) {
        CityDatabaseHelper helper = CityDatabaseHelper.getInstance(context);
        helper.openDb();
        SinaCity sinaCity = helper.getCityByCityId(areaId);
        helper.closeDb();
        if(sinaCity != null) {
            Weather weather = getGroundCurrentCondition(sinaCity.longitude,sinaCity.latitude);
            if(weather != null){
                weather.locationKey = areaId;
                ArrayList<Forecast> forecasts = getGroundForecast(sinaCity.longitude, sinaCity.latitude);
                if (forecasts !=null && forecasts.size() > 0) {
                    weather.forecasts = forecasts;
                    // This path fetches no air data; -1 is the same marker the numeric path uses
                    // for a missing AQI.
                    weather.AQI = -1;
                    formatGroundWeatherValue(context, weather);
                    return weather;
                }
            }
        }
        return null;
    }

    /**
     * Fetches current conditions first and stops early if they fail. Otherwise the forecast and
     * AQI are both requested before the forecast is checked, so a failed forecast still costs the
     * AQI requests. AQI becomes -1 when missing or not numeric: for example, '?' gives -1 and '87'
     * gives 87.
     */
    private static Weather getBureauWeatherData(Context context,String areaId) {
        if(TextUtils.isEmpty(areaId)) {
            return null;
        }
        Weather weather = getCurrentCondition(areaId);
        if (weather == null) {
            return null;
        }
        weather.locationKey = areaId;
        ArrayList<Forecast> forecasts = getForecast(areaId);
        AQI aqi = getAQI(areaId);
        if (forecasts == null || forecasts.size() <= 0) {
            return null;
        }
        weather.forecasts = forecasts;

        if (aqi != null) {
            weather.AQI = Utility.isNumeric(aqi.AQIValue)? Integer.valueOf(aqi.AQIValue): -1;
        } else {
            weather.AQI = -1;
        }
        formatWeatherValue(context, weather);
        return weather;
    }

    /**
     * Fills the derived fields from the Celsius strings the numeric-path parser supplies. The
     * first forecast day takes the current temperature and weather code when its own values are
     * empty, so the first day shown can still display something.
     */
    private static void formatWeatherValue(Context context,Weather weather) {
        if(weather != null) {
            weather.fahrenheitTemp = TempC2TempF(weather.temp);
            weather.realFeelTemp = generateRealFeelTemp(weather);
            // Built from the apparent temperature just computed, so a '?' there comes through as
            // '?'.
            weather.realFeelFahrenheitTemp = TempC2TempF(weather.realFeelTemp);
            weather.relativeHumidity = formatHumidity(weather.relativeHumidity);
            if(weather.forecasts != null && weather.forecasts.size() > 0) {
                if(TextUtils.isEmpty(weather.forecasts.get(0).highTemp)) {
                    weather.forecasts.get(0).highTemp = weather.temp;
                }
                if(TextUtils.isEmpty(weather.forecasts.get(0).forecastCode)){
                    weather.forecasts.get(0).forecastCode = weather.weatherCode;
                }
                for(Forecast forecast : weather.forecasts) {
                    forecast.highFahrenheitTemp = TempC2TempF(forecast.highTemp);
                    forecast.lowFahrenheitTemp = TempC2TempF(forecast.lowTemp);
                }
            }
        }
    }

    /**
     * The coordinate parser already fills the Fahrenheit and feels-like values. This method
     * overwrites realFeelTemp with the value from generateRealFeelTemp, so both paths use one
     * formula, while the parsed realFeelFahrenheitTemp is kept. Codes for the current reading and
     * for each forecast day are remapped through ResMappingUtil.
     */
    private static void formatGroundWeatherValue(Context context,Weather weather) {
        if (weather != null) {
            weather.weatherCode = ResMappingUtil.getGroundWeatherCode(weather.weatherCode);
            weather.windDirection = formatWindDirForGround(weather.windDirection);
            weather.realFeelTemp = generateRealFeelTemp(weather);
            if(weather.forecasts != null && weather.forecasts.size() > 0) {
                // The sunrise/sunset text is attached only to the first forecast day, and only
                // when it could be computed.
                String sunRiseAndSet = getSunRiseAndSetText(context,weather);
                if(!TextUtils.isEmpty(sunRiseAndSet)) {
                    weather.forecasts.get(0).sunRiseAndSet = sunRiseAndSet;
                }
                for(Forecast forecast:weather.forecasts) {
                    forecast.forecastCode = ResMappingUtil.getGroundWeatherCode(forecast.forecastCode);
                }
            }

        }
    }

    /**
     * Needs the time zone id that parseWeatherFromGround stores in otherData, plus the city's
     * coordinates from the database. Produces 'hour:minute|hour:minute' with no zero padding: for
     * example, sunrise 6:05 and sunset 18:30 give '6:5|18:30'. Coordinates that cannot be parsed
     * are caught and give null.
     */
    private static String getSunRiseAndSetText(Context context,Weather weather) {
        String sunriseAndSetText = null;
        if(weather.otherData != null && !TextUtils.isEmpty(weather.locationKey)) {
            try {
                String tz = (String) weather.otherData;

                CityDatabaseHelper helper = CityDatabaseHelper.getInstance(context);
                helper.openDb();
                SinaCity sinaCity = helper.getCityByCityId(weather.locationKey);
                helper.closeDb();


                if (sinaCity != null) {
                    // The time zone is cached as soon as the city is found, before the coordinates
                    // are checked.
                    cachTimeZoneId(context, weather.locationKey, tz);
                    String latText = sinaCity.latitude;
                    String lonText = sinaCity.longitude;
                    if (!TextUtils.isEmpty(tz) && !TextUtils.isEmpty(latText) && !TextUtils.isEmpty(lonText)) {
                        // TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad id
                        // gives GMT-based times rather than an error.
                        TimeZone timeZone = TimeZone.getTimeZone(tz);
                        double lat = Double.valueOf(latText);
                        double lon = Double.valueOf(lonText);
                        double[] coor = new double[2];
                        coor[0] = lat;
                        coor[1] = lon;
                        SunriseSunset sunriseSunset = getSunriseSunset(coor, timeZone);
                        int sunriseHour = sunriseSunset.getSunriseHour();
                        int sunriseMin = sunriseSunset.getSunriseMin();
                        int sunsetHour = sunriseSunset.getSunsetHour();
                        int sunsetMin = sunriseSunset.getSunsetMin();
                        sunriseAndSetText = sunriseHour + ":" + sunriseMin + "|" + sunsetHour + ":" + sunsetMin;
                    }
                }
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        return sunriseAndSetText;
    }

    /**
     * Stores the time zone id under the location key only when nothing is stored yet. The first id
     * seen for a key is kept and later ones are ignored.
     */
    private static void cachTimeZoneId(Context context,String locationKey,String timeZoneId) {
        SharedPreferences mPreferences =  context.getSharedPreferences("weather_timezone_map",
                Context.MODE_PRIVATE);
        String cachedTimeZoneId = mPreferences.getString(locationKey, "");
        if(TextUtils.isEmpty(cachedTimeZoneId)) {
            mPreferences.edit().putString(locationKey,timeZoneId).commit();
        }
    }

    public static SunriseSunset getSunriseSunset(double[] mCoor,TimeZone timezone) {

        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        // The offset is taken at the current instant, so daylight saving is included and
        // fractional zones work: for example, 19,800,000 ms gives 5.5 hours.
        double offsetHour = timezone.getOffset(currentTime) / 1000.0 / 3600.0;
        if (mCoor == null) {
            return null;
        }
        return new SunriseSunset(mCoor[0], mCoor[1], date, offsetHour);
    }

    /**
     * Maps compass names, ignoring case, to single-digit direction codes. An unknown name gives
     * '0', and an empty or null input gives an empty string. Several names share a code: for
     * example, 'NE', 'NNE' and 'ENE' all give '1'.
     */
    private static String formatWindDirForGround(String wind_dir){
        String wind_diff = "";
        if(!TextUtils.isEmpty(wind_dir)) {
            if("East".equalsIgnoreCase(wind_dir)){
                wind_diff = "2";
            } else if("ENE".equalsIgnoreCase(wind_dir)){
                wind_diff = "1";
            } else if ("ESE".equalsIgnoreCase(wind_dir)){
                wind_diff = "3";
            } else if ("NE".equalsIgnoreCase(wind_dir)){
                wind_diff = "1";
            } else if ("NNE".equalsIgnoreCase(wind_dir)){
                wind_diff = "1";
            } else if ("NNW".equalsIgnoreCase(wind_dir)){
                wind_diff = "7";
            } else if ("North".equalsIgnoreCase(wind_dir)){
                wind_diff = "8";
            } else if ("NW".equalsIgnoreCase(wind_dir)){
                wind_diff = "7";
            } else if ("SE".equalsIgnoreCase(wind_dir)){
                wind_diff = "3";
            } else if ("South".equalsIgnoreCase(wind_dir)){
                wind_diff = "4";
            } else if ("SSE".equalsIgnoreCase(wind_dir)){
                wind_diff = "3";
            } else if ("SSW".equalsIgnoreCase(wind_dir)){
                wind_diff = "5";
            } else if ("SW".equalsIgnoreCase(wind_dir)){
                wind_diff = "5";
            } else if ("West".equalsIgnoreCase(wind_dir)){
                wind_diff = "6";
            } else if ("WNW".equalsIgnoreCase(wind_dir)){
                wind_diff = "7";
            } else if ("WSW".equalsIgnoreCase(wind_dir)){
                wind_diff = "5";
            } else {
                wind_diff = "0";
            }

        }

        return wind_diff;
    }

    /**
     * Appends '%' to real values, so '65' becomes '65%'. Empty input stays empty and '?' stays
     * '?'.
     */
    private static String formatHumidity(String humidity) {
        String result = verifyText(humidity);
        return result == null? humidity+"%": result;
    }

    /**
     * Returns '' for empty input and '?' for '?'. Anything that is not a whole number, such as
     * '21.5', gives '' and logs a stack trace. Otherwise it returns the value from
     * Utility.TempC2TempF, with the fraction dropped by the int cast.
     */
    public static String TempC2TempF(String tempCText){
        String result = verifyText(tempCText);
        if (result == null) {
            Integer integer = null;
            try {
                integer = Integer.valueOf(tempCText);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return "";
            }

            double fTemp = Utility.TempC2TempF(integer.intValue());
            result = String.valueOf((int) fTemp);
        }

        return result;
    }

    /**
     * Three-way check shared by the formatters: '' for empty text, '?' for '?', and null meaning
     * the text should be parsed. Callers return any non-null result unchanged.
     */
    private static String verifyText(String text) {
        if(TextUtils.isEmpty(text)) {
            return "";
        } else if(text.equalsIgnoreCase("?")) {
            return "?";
        } else {
            return null;
        }
    }

    /**
     * Computes apparent temperature from temperature, humidity and wind speed: e = RH/100 × 6.105
     * × exp(17.27T/(237.7+T)), then AT = 0.33e + T − 0.70WS − 4.00. For T=20, RH=50 and WS=2, e ≈
     * 11.66 and AT ≈ 18.45, stored as '18'. Stays '?' unless the temperature passes verifyText and
     * the humidity, with '%' removed, is numeric.
     */
    private static String generateRealFeelTemp(Weather weather) {
        String temp = verifyText(weather.temp);

        String relativeHumidity = null;
        if(!TextUtils.isEmpty(weather.relativeHumidity)) {
            relativeHumidity = weather.relativeHumidity.replace("%", "");
        }
        String realFeel = "?";
        if(temp == null && Utility.isNumeric(relativeHumidity)) {
            double T = Double.valueOf(weather.temp);
            double RH = Double.valueOf(relativeHumidity);
            double WS = weather.getWindSpeed();

            double e = RH / 100 * 6.105 * Math.exp(17.27*T / (237.7 + T));
            double AT = 0.33 * e + T - 0.70 * WS - 4.00;

            // The int cast truncates toward zero, so -3.7 becomes '-3'.
            realFeel = "" + (int) AT;
        }

        return realFeel;
    }

    /**
     * Builds the URL once and makes up to three attempts until parseWeather returns non-null.
     * Every attempt reuses the same date and signature.
     */
    private static Weather getCurrentCondition(String areaId) {
        Weather weather = null;
        if(TextUtils.isEmpty(areaId)) {
            return null;
        }
        int count = 0;
        String url = getURL(areaId,"observe");
        while (weather == null && count < 3) {
            String result = requestGet(url);
            weather = JsonParser.parseWeather(result);
            count++;
        }

        return weather;
    }

    /**
     * Same retry pattern against the coordinate URL, with parseWeatherFromGround as the parser.
     */
    private static Weather getGroundCurrentCondition(String longitude,String latitude) {
        Weather weather = null;
        if(TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
            return null;
        }
        int count = 0;
        String url = getGroundConditionURL(longitude,latitude);
        while (weather == null && count < 3) {
            String result = requestGet(url);
            weather = JsonParser.parseWeatherFromGround(result);
            count++;
        }
        return weather;
    }

    /**
     * Makes up to three attempts. A partly parsed list is non-null and therefore ends the retries,
     * while an empty forecast array parses to null and is tried again.
     */
    private static ArrayList<Forecast> getForecast(String areaId) {
        ArrayList<Forecast> forecasts = null;
        if(TextUtils.isEmpty(areaId)) {
            return null;
        }
        int count = 0;
        String url = getURL(areaId,"forecast5d");
        while (forecasts == null && count < 3) {

            String result = requestGet(url);
            forecasts = JsonParser.parseForecast(result);
            count++;
        }
        return forecasts;
    }

    /**
     * Same retry rules as getForecast, applied to the coordinate forecast URL.
     */
    private static ArrayList<Forecast> getGroundForecast(String longitude,String latitude) {
        ArrayList<Forecast> forecasts = null;
        if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
            return null;
        }
        int count = 0;
        String url = getGroundForecastURL(longitude, latitude);
        while (forecasts == null && count < 3) {

            String result = requestGet(url);
            forecasts = JsonParser.parseGroundForecast(result);
            count++;
        }
        return forecasts;
    }

    /**
     * Unlike the other fetchers, this one rebuilds the URL inside the loop, so each attempt
     * carries a fresh date and signature.
     */
    private static AQI getAQI(String areaId) {
        AQI aqi = null;
        if(TextUtils.isEmpty(areaId)) {
            return null;
        }
        int count = 0;
        while (aqi == null && count < 3) {

            String url = getURL(areaId,"air");
            String result = requestGet(url);
            aqi = JsonParser.parseAir(result);
            count++;
        }
        return aqi;
    }

    /**
     * Returns the whole response body decoded as UTF-8. Returns null for an empty URL, a null
     * stream or any exception. A failure partway through reading also gives null, because result
     * is set only after the read finishes. The URL and the full body are written to the debug log.
     */
    private static String requestGet(String url) {
        String result = null;
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream inputStream = null;
        DebugLog.log("BusinessUtil", url);
        try {
            HttpGetData httpdata = new HttpGetData();
            inputStream = httpdata.executeHttpGetWithRetry(url);

            if (inputStream == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            char[] b = new char[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = isr.read(b)) > 0) {
                sb.append(b, 0, read);
            }

            DebugLog.log("BusinessUtil", "result:" + sb.toString());
            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Once a stream was obtained, it is closed on every outcome, including exceptions.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
