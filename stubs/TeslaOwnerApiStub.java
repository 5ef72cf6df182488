/*
 * A stand-in for Tesla's auth server and owner API, for local runs and tests: it keeps its vehicles
 * in memory and answers, from their state, the calls that TeslaLiveApi makes. It commands no car.
 * Start: java stubs/TeslaOwnerApiStub.java PORT NAME:STATE..., e.g. 8089 Red:online Blue:asleep
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeslaOwnerApiStub {

    static class Vehicle {
        final String id, name;
        String state;
        int batteryLevel = 64, chargeLimit = 80;
        String chargingState = "Stopped";

        Vehicle(String id, String name, String state) {
            this.id = id;
            this.name = name;
            this.state = state;
        }

        String basic() {
            return String.format("{\"id_s\":\"%s\",\"display_name\":\"%s\",\"state\":\"%s\",\"api_version\":67}", id, name, state);
        }

        String fullData(boolean location) {
            long now = System.currentTimeMillis();
            boolean charging = chargingState.equals("Charging");
            String position = location ? String.format(Locale.ROOT, "\"latitude\":%.4f,\"longitude\":%.4f,", 52.52 + Integer.parseInt(id) / 100.0, 13.40) : "";
            // Apart from battery level, charge limit, charging state and the timestamps, every
            // value here is fixed, while the real API reports the car's current readings.
            return String.format(Locale.ROOT, "{\"charge_state\":{\"battery_level\":%d,\"battery_range\":%.1f,\"est_battery_range\":%.1f,"
                            + "\"charge_limit_soc\":%d,\"charge_port_door_open\":%b,\"charging_state\":\"%s\",\"time_to_full_charge\":%.2f,"
                            + "\"usable_battery_level\":%d,\"timestamp\":%d},"
                            + "\"drive_state\":{\"gps_as_of\":%d,\"heading\":90,%s\"power\":%d,\"shift_state\":\"P\",\"speed\":null,\"timestamp\":%d},"
                            + "\"vehicle_state\":{\"api_version\":67,\"car_version\":\"2024.8.7\",\"is_user_present\":false,\"locked\":true,"
                            + "\"odometer\":12345.6,\"timestamp\":%d,\"vehicle_name\":\"%s\"},"
                            + "\"vehicle_config\":{\"car_type\":\"model3\",\"car_special_type\":\"base\",\"timestamp\":%d,\"trim_badging\":\"74d\",\"utc_offset\":3600}}",
                    batteryLevel, batteryLevel * 3.1, batteryLevel * 2.8, chargeLimit, charging, chargingState,
                    charging ? Math.max(0, chargeLimit - batteryLevel) / 25.0 : 0.0, batteryLevel, now,
                    now / 1000, position, charging ? 11 : 0, now, now, name, now);
        }
    }

    static final List<Vehicle> vehicles = new ArrayList<>();
    static final Pattern VEHICLE_PATH = Pattern.compile("/api/1/vehicles/([^/]+)/(vehicle_data|wake_up|command/(charge_start|charge_stop|set_charge_limit))");

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] nameAndState = args[i].split(":");
            vehicles.add(new Vehicle(String.valueOf(i), nameAndState[0], nameAndState[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth2/v3/token", TeslaOwnerApiStub::token);
        server.createContext("/api/1/vehicles", TeslaOwnerApiStub::vehicles);
        server.start();
        System.out.println("TeslaOwnerApiStub listening on port " + args[0]);
    }

    static void token(HttpExchange exchange) throws IOException {
        String refreshToken = field(body(exchange), "refresh_token", "\"([^\"]*)\"");
        // Only the method and a refresh_token field are checked; the real auth server, following
        // OAuth 2, also requires a grant_type.
        if (!exchange.getRequestMethod().equals("POST") || refreshToken == null) {
            send(exchange, 401, "{\"error\":\"invalid_request\"}");
            return;
        }
        send(exchange, 200, String.format("{\"access_token\":\"%s\",\"refresh_token\":\"%s\",\"id_token\":\"%s\",\"expires_in\":28800,\"token_type\":\"Bearer\"}",
                UUID.randomUUID(), refreshToken, UUID.randomUUID()));
    }

    static void vehicles(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Bearer value passes, even one never issued here; the real owner API answers 401 to a
        // token it does not accept.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        if (path.equals("/api/1/vehicles") && get) {
            List<String> list = vehicles.stream().map(Vehicle::basic).toList();
            send(exchange, 200, "{\"response\":[" + String.join(",", list) + "],\"count\":" + list.size() + "}");
            return;
        }
        Matcher matcher = VEHICLE_PATH.matcher(path);
        Vehicle vehicle = matcher.matches() ? vehicles.stream().filter(v -> v.id.equals(matcher.group(1))).findFirst().orElse(null) : null;
        if (vehicle == null || get != matcher.group(2).equals("vehicle_data")) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        if (matcher.group(2).equals("wake_up")) {
            // The car is online at once here; on the real API wake_up returns straight away and
            // the car comes online some seconds later.
            vehicle.state = "online";
            send(exchange, 200, "{\"response\":" + vehicle.basic() + "}");
            return;
        }
        if (!vehicle.state.equals("online")) {
            send(exchange, 408, "{\"error\":\"vehicle unavailable: vehicle is " + vehicle.state + "\"}");
            return;
        }
        if (get) {
            send(exchange, 200, "{\"response\":" + vehicle.fullData("endpoints=location_data".equals(exchange.getRequestURI().getQuery())) + "}");
            return;
        }
        switch (matcher.group(3)) {
            case "charge_start" -> vehicle.chargingState = "Charging";
            case "charge_stop" -> vehicle.chargingState = "Stopped";
            default -> vehicle.chargeLimit = Integer.parseInt(field(body(exchange), "percent", "(\\d+)"));
        }
        send(exchange, 200, "{\"response\":{\"result\":true,\"reason\":\"\"}}");
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String json, String name, String valuePattern) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*" + valuePattern).matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
