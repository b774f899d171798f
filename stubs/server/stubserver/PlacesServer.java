/*
 * Stand-in for the two outside services the app names, which cannot be reached here, on
 * loopback: a Nominatim-style geocoder (search?q=, reverse?lat=&lon=) and the Data Science
 * Toolkit's coordinates2statistics/{lat},{lng}?statistics=elevation, both answered from
 * places.tsv beside this file. Run: java stubs/server/stubserver/PlacesServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesServer {

    static final String[] ADDRESS_PARTS = {"house_number", "road", "city", "postcode", "state", "country"};
    public static final Path DEFAULT_PLACES = Paths.get("stubs", "server", "places.tsv");

    /** One line of places.tsv: name, the address parts, lat, lon, elevation. */
    static class Place {
        String name;
        String[] address = new String[ADDRESS_PARTS.length];
        double lat, lon, elevation;

        String json() {
            StringBuilder address = new StringBuilder();
            StringBuilder display = new StringBuilder(name);
            for (int i = 0; i < ADDRESS_PARTS.length; i++) {
                if (this.address[i].isEmpty()) continue;
                address.append(address.length() == 0 ? "" : ",").append(quote(ADDRESS_PARTS[i])).append(':').append(quote(this.address[i]));
                display.append(", ").append(this.address[i]);
            }
            return "{\"lat\":\"" + lat + "\",\"lon\":\"" + lon + "\",\"display_name\":" + quote(display.toString())
                    + ",\"address\":{" + address + "}}";
        }
    }

    private final List<Place> places = new ArrayList<>();
    private final HttpServer server;

    public PlacesServer(int port, Path placesFile) throws IOException {
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            Place place = new Place();
            place.name = cells[0];
            System.arraycopy(cells, 1, place.address, 0, ADDRESS_PARTS.length);
            place.lat = Double.parseDouble(cells[7]);
            place.lon = Double.parseDouble(cells[8]);
            place.elevation = Double.parseDouble(cells[9]);
            places.add(place);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", this::search);
        server.createContext("/reverse", this::reverse);
        server.createContext("/coordinates2statistics/", this::elevation);
        server.start();
    }

    /** The base URL the app's settings point at, ending in a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Places whose name or address holds every word of q, at most limit of them. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // Matching is a plain substring test of every word against the lines of places.tsv, unlike
        // Nominatim's geocoding. An empty q finds nothing.
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        StringBuilder json = new StringBuilder("[");
        int found = 0;
        for (Place place : places) {
            String text = (place.name + " " + String.join(" ", place.address)).toLowerCase(Locale.ROOT);
            boolean matches = words.length > 0 && !words[0].isEmpty();
            for (String word : words) matches &= text.contains(word);
            if (matches && found < limit) {
                json.append(found++ == 0 ? "" : ",").append(place.json());
            }
        }
        send(exchange, 200, json.append(']').toString());
    }

    private void reverse(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        try {
            // Gives the nearest line of places.tsv however far away it is. A missing or malformed
            // lat or lon gives status 400.
            Place place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            send(exchange, 200, place.json());
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"Unable to geocode\"}");
        }
    }

    /** The path ends in {lat},{lng}; the answer is the nearest place's elevation. */
    private void elevation(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String[] latLng = path.substring(path.lastIndexOf('/') + 1).split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            // The elevation reported is that of the nearest listed place, not of the point asked
            // for.
            Place place = nearest(lat, lng);
            send(exchange, 200, "[{\"location\":{\"latitude\":" + lat + ",\"longitude\":" + lng + "},"
                    + "\"statistics\":{\"elevation\":{\"value\":" + place.elevation + ",\"units\":\"meters\","
                    + "\"description\":\"height above sea level\",\"source_name\":\"places.tsv\"}}}]");
        } catch (RuntimeException e) {
            send(exchange, 400, "[]");
        }
    }

    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            double dLat = Math.toRadians(place.lat - lat);
            double dLon = Math.toRadians(place.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(place.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = place;
            }
        }
        return best;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        PlacesServer server = new PlacesServer(port, DEFAULT_PLACES);
        System.out.println("Places stand-in server at " + server.baseUrl());
    }
}
