/*
 * Stand-in for the time-zone web service that TimeZoneTask asks: a small HTTP server on the
 * loopback address. GET /maps/api/timezone/json?location=lat,lng&timestamp=s&sensor=b answers
 * status, timeZoneId, rawOffset and dstOffset (in seconds): the zone at that point from timeshape,
 * its offsets at that instant from java.time. ZERO_RESULTS where no zone is found, INVALID_REQUEST
 * for a missing or malformed location or timestamp.
 * On its own: java -cp <class path> platform.timezone.TimeZoneServer [port]; it prints its address.
 */
package platform.timezone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class TimeZoneServer {
    public static final String PATH = "/maps/api/timezone/json";

    private final TimeZoneEngine engine;
    private final HttpServer server;

    private TimeZoneServer(int port) throws IOException {
        engine = TimeZoneEngine.initialize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 takes a free one. */
    public static TimeZoneServer start(int port) throws IOException {
        return new TimeZoneServer(port);
    }

    /** The address to give TimeZoneTask. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        double latitude;
        double longitude;
        long timestamp;
        try {
            String[] location = params.get("location").split(",");
            latitude = Double.parseDouble(location[0]);
            longitude = Double.parseDouble(location[1]);
            timestamp = Long.parseLong(params.get("timestamp"));
        } catch (RuntimeException e) {
            return "{\"status\":\"INVALID_REQUEST\"}";
        }
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            return "{\"status\":\"INVALID_REQUEST\"}";
        Optional<ZoneId> zone = engine.query(latitude, longitude);
        if (!zone.isPresent())
            return "{\"status\":\"ZERO_RESULTS\"}";
        ZoneRules rules = zone.get().getRules();
        Instant instant = Instant.ofEpochSecond(timestamp);
        int rawOffset = rules.getStandardOffset(instant).getTotalSeconds();
        int dstOffset = rules.getOffset(instant).getTotalSeconds() - rawOffset;
        return String.format("{\"status\":\"OK\",\"timeZoneId\":\"%s\",\"rawOffset\":%d,\"dstOffset\":%d}",
                zone.get().getId(), rawOffset, dstOffset);
    }

    public static void main(String[] args) throws IOException {
        TimeZoneServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getUrl());
    }
}
