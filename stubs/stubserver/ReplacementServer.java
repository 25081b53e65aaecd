/*
 * Answers the app's weather and place lookups over loopback HTTP from the rows of places.txt,
 * split on | with empty fields kept. answer routes requests by path suffix. Weather queries find a
 * row by name, postal code and region. The coordinate lookups take the nearest row by haversine
 * distance.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for the two web services the app calls and that can't be had here: the weather XML
 * API (/ig/api) and the GeoNames XML lookups (/findNearbyPostalCodes, /findNearbyPlaceName).
 * It answers from its own data file, places.txt, on a loopback port. The app keeps its URLs; a run
 * points Java at this server with http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 * Run alone: java -cp target/classes stubserver.ReplacementServer [PORT]
 */
public final class ReplacementServer {

    /** Postal codes farther than this from the coordinate are not found. */
    private static final double POSTAL_RADIUS_KM = 30;

    /** One row of places.txt a place, its fields in the order the file's header gives. */
    private final List<String[]> places = new ArrayList<String[]>();

    private ReplacementServer() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ReplacementServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                places.add(line.split("\\|", -1));
            }
        }
        in.close();
    }

    /** Starts the server on a loopback port; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        final ReplacementServer data = new ReplacementServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> data.answer(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; only path and query count.
        URI uri = exchange.getRequestURI();
        Map<String, String> params = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body;
        int status = 200;
        // The weather API answers in ISO-8859-1, GeoNames in UTF-8.
        Charset charset = StandardCharsets.UTF_8;
        if (uri.getPath().endsWith("/ig/api")) {
            charset = StandardCharsets.ISO_8859_1;
            body = weather(find(params.get("weather")));
        } else if (uri.getPath().endsWith("/findNearbyPostalCodes")) {
            body = postalCode(params);
        } else if (uri.getPath().endsWith("/findNearbyPlaceName")) {
            body = placeName(params);
        } else {
            status = 404;
            body = "<error/>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>" + body).getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + charset.name());
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * A query is a postal code, a place name, or a name followed by its region or country
     * (code or name), split by commas: "62701", "Paris", "Springfield, Illinois", "Tokyo, 13, Japan".
     */
    private String[] find(String query) {
        if (query == null) {
            return null;
        }
        String[] parts = query.split(",");
        for (String[] f : places) {
            boolean match = parts.length == 1 && parts[0].trim().equalsIgnoreCase(f[5]);
            if (parts[0].trim().equalsIgnoreCase(f[0])) {
                match = true;
                for (int i = 1; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (!(part.equalsIgnoreCase(f[1]) || part.equalsIgnoreCase(f[2])
                            || part.equalsIgnoreCase(f[3]) || part.equalsIgnoreCase(f[4]))) {
                        match = false;
                    }
                }
            }
            if (match) {
                return f;
            }
        }
        return null;
    }

    private static String data(String tag, String value) {
        return "<" + tag + " data=\"" + value + "\"/>";
    }

    private static String icon(String condition) {
        return "/ig/images/weather/" + condition.toLowerCase(Locale.US).replace(' ', '_') + ".gif";
    }

    private String weather(String[] f) {
        StringBuilder xml = new StringBuilder("<xml_api_reply version=\"1\"><weather>");
        if (f == null) {
            return xml.append(data("problem_cause", "")).append("</weather></xml_api_reply>").toString();
        }
        int tempF = Integer.parseInt(f[9]);
        xml.append("<forecast_information>").append(data("city", f[0] + ", " + f[2]))
                .append(data("postal_code", f[5])).append(data("unit_system", "US")).append("</forecast_information>");
        xml.append("<current_conditions>").append(data("condition", f[8])).append(data("temp_f", f[9]))
                .append(data("temp_c", Long.toString(Math.round((tempF - 32) * 5 / 9.0))))
                .append(data("humidity", "Humidity: " + f[10] + "%")).append(data("icon", icon(f[8])))
                .append(data("wind_condition", "Wind: " + f[11] + " at " + f[12] + " mph")).append("</current_conditions>");
        Calendar day = Calendar.getInstance();
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE", Locale.US);
        for (int i = 13; i < f.length; i++) {
            String[] d = f[i].split("/");
            xml.append("<forecast_conditions>").append(data("day_of_week", dayOfWeek.format(day.getTime())))
                    .append(data("low", d[1])).append(data("high", d[2])).append(data("icon", icon(d[0])))
                    .append(data("condition", d[0])).append("</forecast_conditions>");
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return xml.append("</weather></xml_api_reply>").toString();
    }

    /** The nearest place by great-circle distance, or null when none is within maxKm. */
    private String[] nearest(Map<String, String> params, String country, double maxKm) {
        double lat = Math.toRadians(Double.parseDouble(params.get("lat")));
        double lng = Math.toRadians(Double.parseDouble(params.get("lng")));
        String[] best = null;
        double bestKm = maxKm;
        for (String[] f : places) {
            // A country-bound lookup is one for postal codes, so places without one are skipped.
            if (country != null && (!country.equalsIgnoreCase(f[3]) || f[5].length() == 0)) {
                continue;
            }
            double pLat = Math.toRadians(Double.parseDouble(f[6]));
            double pLng = Math.toRadians(Double.parseDouble(f[7]));
            double a = Math.pow(Math.sin((pLat - lat) / 2), 2)
                    + Math.cos(lat) * Math.cos(pLat) * Math.pow(Math.sin((pLng - lng) / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km <= bestKm) {
                best = f;
                bestKm = km;
            }
        }
        return best;
    }

    private String postalCode(Map<String, String> params) {
        // No username parameter is read, whereas GeoNames refuses requests that lack one.
        // GeoNames' findNearbyPostalCodes also returns several codes, each with a distance; this
        // returns at most one, with no distance.
        String[] f = nearest(params, params.get("country"), POSTAL_RADIUS_KM);
        if (f == null) {
            return "<geonames></geonames>";
        }
        return "<geonames><code><postalcode>" + f[5] + "</postalcode><name>" + f[0] + "</name><countryCode>"
                + f[3] + "</countryCode><lat>" + f[6] + "</lat><lng>" + f[7] + "</lng><adminCode1>" + f[1]
                + "</adminCode1><adminName1>" + f[2] + "</adminName1></code></geonames>";
    }

    private String placeName(Map<String, String> params) {
        // GeoNames' findNearbyPlaceName reply also carries a distance element, which this one
        // leaves out.
        String[] f = nearest(params, null, Double.MAX_VALUE);
        if (f == null) {
            return "<geonames></geonames>";
        }
        return "<geonames style=\"FULL\"><geoname><name>" + f[0] + "</name><lat>" + f[6] + "</lat><lng>"
                + f[7] + "</lng><countryCode>" + f[3] + "</countryCode><countryName>" + f[4]
                + "</countryName><adminName1>" + f[2] + "</adminName1></geoname></geonames>";
    }
}
