/*
 * Serves fixed weather answers over HTTP on the loopback address, read once from a
 * semicolon-separated stations file, so each observation, forecast and air reading stays the same
 * between calls except for the clock-based times and epochs, unlike a live feed whose readings
 * change. Area-keyed requests and coordinate requests share the one station list, and an unknown
 * area, an unmatched point or a malformed request answers 404 with plain text.
 */
package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the two weather feeds the app calls and that can't be reached here: the weather
 * bureau feed (/data/?areaid=ID&type=observe|forecast5d|air) and the coordinate feed
 * (/wunderground/coordinate/LAT,LON.json and /wunderground/coordinate_forecast10day/LAT,LON.json).
 * It listens on 127.0.0.1 only; the app reaches it through the JVM's proxy settings
 * (http.proxyHost, http.proxyPort), so no host name in the app changes. Stations come from a data
 * file (stubs/stations.txt); each answer is rendered from its station, with °F, feels-like and
 * times computed. An unknown area, or no station within 0.5° of the point, answers 404.
 *
 * Run: java stubs/feeds/WeatherFeedStub.java [stations file] [port]
 */
public class WeatherFeedStub {

    static class Station {
        String areaId;
        double latitude;
        double longitude;
        TimeZone zone;
        String condition;
        int temp;
        int humidity;
        String windDirection;
        int wind;
        String aqi;
        String pm25;
        String[][] days;
        String sunRiseAndSet;
    }

    private final List<Station> mStations = new ArrayList<Station>();

    public WeatherFeedStub(String stationsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(stationsFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";");
            Station s = new Station();
            if (f[0].contains(",")) {
                s.latitude = Double.parseDouble(f[0].split(",")[0]);
                s.longitude = Double.parseDouble(f[0].split(",")[1]);
            } else {
                s.areaId = f[0];
            }
            s.zone = TimeZone.getTimeZone(f[1]);
            s.condition = f[2];
            s.temp = Integer.parseInt(f[3]);
            s.humidity = Integer.parseInt(f[4]);
            s.windDirection = f[5];
            s.wind = Integer.parseInt(f[6]);
            if (!f[7].equals("-")) {
                s.aqi = f[7].split("/")[0];
                s.pm25 = f[7].split("/")[1];
            }
            String[] days = f[8].split(",");
            s.days = new String[days.length][];
            for (int i = 0; i < days.length; i++) {
                s.days[i] = days[i].split("/");
            }
            s.sunRiseAndSet = f[9];
            mStations.add(s);
        }
    }

    /**
     * Starts serving on 127.0.0.1; port 0 takes a free one, which the returned server tells.
     */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/", this::bureau);
        server.createContext("/wunderground/", this::coordinate);
        server.start();
        return server;
    }

    private void bureau(HttpExchange exchange) throws IOException {
        String areaId = queryValue(exchange, "areaid");
        String type = queryValue(exchange, "type");
        Station s = null;
        for (Station station : mStations) {
            if (station.areaId != null && station.areaId.equals(areaId)) {
                s = station;
            }
        }
        String body = null;
        if (s != null && "observe".equals(type)) {
            body = "{\"l\":{\"l1\":\"" + s.temp + "\",\"l2\":\"" + s.humidity + "\",\"l3\":\"" + s.wind
                    + "\",\"l4\":\"" + s.windDirection + "\",\"l5\":\"" + s.condition
                    + "\",\"l7\":\"" + format("HH:mm", s.zone) + "\"}}";
        } else if (s != null && "forecast5d".equals(type)) {
            StringBuilder days = new StringBuilder();
            for (String[] day : s.days) {
                days.append(days.length() == 0 ? "" : ",").append("{\"fa\":\"").append(day[2])
                        .append("\",\"fc\":\"").append(day[1]).append("\",\"fd\":\"").append(day[0])
                        .append("\",\"fi\":\"").append(s.sunRiseAndSet).append("\"}");
            }
            body = "{\"f\":{\"f0\":\"" + format("yyyyMMddHHmm", s.zone) + "\",\"f1\":[" + days + "]}}";
        } else if (s != null && "air".equals(type) && s.aqi != null) {
            body = "{\"p\":{\"p1\":\"" + s.pm25 + "\",\"p2\":\"" + s.aqi + "\",\"p9\":\""
                    + format("yyyyMMddHHmm", s.zone) + "\"}}";
        }
        answer(exchange, body);
    }

    private void coordinate(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] point = path.substring(path.lastIndexOf('/') + 1).replace(".json", "").split(",");
        Station s = null;
        try {
            s = nearest(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
        } catch (RuntimeException e) {
            // not a point: no station
        }
        String body = null;
        if (s != null && path.contains("/coordinate/")) {
            double feelsLike = feelsLike(s);
            body = "{\"current_observation\":{\"temp_c\":" + s.temp + ",\"temp_f\":" + toF(s.temp)
                    + ",\"feelslike_c\":" + (int) feelsLike + ",\"feelslike_f\":" + toF(feelsLike)
                    + ",\"relative_humidity\":\"" + s.humidity + "%\",\"wind_dir\":\"" + s.windDirection
                    + "\",\"wind_kph\":" + s.wind + ",\"local_epoch\":\"" + System.currentTimeMillis() / 1000
                    + "\",\"icon\":\"" + s.condition + "\",\"local_tz_long\":\"" + s.zone.getID() + "\"}}";
        } else if (s != null && path.contains("/coordinate_forecast10day/")) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < s.days.length; i++) {
                String[] day = s.days[i];
                int low = Integer.parseInt(day[0]);
                int high = Integer.parseInt(day[1]);
                days.append(i == 0 ? "" : ",").append("{\"date\":{\"epoch\":\"").append(noonEpoch(s.zone, i))
                        .append("\"},\"low\":{\"celsius\":\"").append(low).append("\",\"fahrenheit\":\"")
                        .append(toF(low)).append("\"},\"high\":{\"celsius\":\"").append(high)
                        .append("\",\"fahrenheit\":\"").append(toF(high)).append("\"},\"icon\":\"")
                        .append(day[2]).append("\"}");
            }
            body = "{\"forecast\":{\"simpleforecast\":{\"forecastday\":[" + days + "]}}}";
        }
        answer(exchange, body);
    }

    private Station nearest(double latitude, double longitude) {
        Station nearest = null;
        double best = Double.MAX_VALUE;
        for (Station s : mStations) {
            double dLat = Math.abs(s.latitude - latitude);
            double dLon = Math.abs(s.longitude - longitude);
            if (s.areaId == null && dLat <= 0.5 && dLon <= 0.5 && dLat + dLon < best) {
                best = dLat + dLon;
                nearest = s;
            }
        }
        return nearest;
    }

    /**
     * Apparent temperature from temperature, humidity and wind (km/h turned into m/s).
     */
    private static double feelsLike(Station s) {
        double e = s.humidity / 100.0 * 6.105 * Math.exp(17.27 * s.temp / (237.7 + s.temp));
        return s.temp + 0.33 * e - 0.70 * (s.wind / 3.6) - 4.00;
    }

    private static int toF(double celsius) {
        return (int) Math.round(celsius * 1.8 + 32);
    }

    private static String format(String pattern, TimeZone zone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(zone);
        return formatter.format(new Date());
    }

    private static long noonEpoch(TimeZone zone, int days) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/stations.txt";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = new WeatherFeedStub(file).start(port);
        System.out.println("Weather feed stand-in on 127.0.0.1:" + server.getAddress().getPort()
                + "; point http.proxyHost/http.proxyPort at it");
    }
}
