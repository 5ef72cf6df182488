/*
 * Calls the Tesla owner and auth HTTP APIs to read vehicle data and to send wake-up and charging
 * commands. Each public request method first calls refreshToken, which waits on the shared rate
 * limiter. It then makes sure teslaToken holds a bearer token, taken from memory, from
 * tesla_settings.json, or from a fresh POST of the refresh token to the auth endpoint. Command
 * methods parse the JSON result and return false on any error. getVehicles and the internal
 * vehicle-data fetch turn failures into IllegalStateException. A 429 answer to a GET slows the
 * rate limiter by 10 percent.
 */
package de.evteno.tesla;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.evteno.tesla.api.ChargeLimitRequest;
import de.evteno.tesla.api.CmdRespose;
import de.evteno.tesla.api.FullVehicleData;
import de.evteno.tesla.api.FullVehicleDataResponse;
import de.evteno.tesla.api.TokenRefreshRequest;
import de.evteno.tesla.api.TokenRefreshResponse;
import de.evteno.tesla.api.VehiclesResponse;
import de.evteno.tesla.api.WakeUpResponse;
import de.evteno.utils.ApiRateLimiter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TeslaLiveApi implements TeslaApi {

    private static final String TESLA_REFRESH_TOKEN = "TESLA_REFRESH_TOKEN";
    /**
     * Every request method passes through this limiter via refreshToken, and a 429 from a GET
     * calls slowdown(10) on it.
     */
    private final ApiRateLimiter rateLimiter = new ApiRateLimiter(1, Duration.ofSeconds(5), Duration.ofSeconds(2));
    private final static Logger LOGGER = Logger.getLogger(TeslaLiveApi.class.getName());
    /**
     * The host can be overridden through setting; for example, TESLA_AUTH_URL set to another host
     * gives that host followed by /oauth2/v3/token.
     */
    private final static String REFRESH_URL = setting("TESLA_AUTH_URL", "https://auth.tesla.com") + "/oauth2/v3/token";
    private final static String BASE_URL = setting("TESLA_OWNER_API_URL", "https://owner-api.teslamotors.com");
    private final static String VEHICLES_URL = BASE_URL + "/api/1/vehicles";
    /**
     * CARID is a placeholder that each caller replaces with the vehicle id_s before building the
     * URI.
     */
    private final static String GET_VEHICLE_DATA_URL = VEHICLES_URL + "/CARID/vehicle_data";
    /**
     * This second query asks only for location data, and its drive_state is merged into the full
     * vehicle data.
     */
    private final static String GET_VEHICLE_DATA_LOCATION_URL = VEHICLES_URL + "/CARID/vehicle_data?endpoints=location_data";
    private final static String POST_WAKE_UP_URL = VEHICLES_URL + "/CARID/wake_up";
    private final static String POST_CHARGE_LIMIT_URL = VEHICLES_URL + "/CARID/command/set_charge_limit";
    /**
     * The path is left open so that charge can append start or stop, giving
     * .../command/charge_start or .../command/charge_stop.
     */
    private final static String POST_CHARGE = VEHICLES_URL + "/CARID/command/charge_";
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This relative path resolves against the process working directory and caches the last
     * fetched token as JSON.
     */
    private final java.nio.file.Path teslaSettings = Paths.get("tesla_settings.json");
    private final String teslaRefreshToken;
    /**
     * The field is null until the first refreshToken call; request builders dereference it, so
     * refreshToken must run before any request is built.
     */
    private TeslaToken teslaToken = null;

    public TeslaLiveApi(String teslaRefreshToken) {
        if (teslaRefreshToken == null)
            throw new IllegalArgumentException("teslaRefreshToken must not be null");
        this.teslaRefreshToken = teslaRefreshToken;
        init();
    }

    /**
     * The token is read through setting, so a system property wins over the environment variable,
     * and construction fails if both are absent.
     */
    public TeslaLiveApi() {
        String property = setting(TESLA_REFRESH_TOKEN, null);
        if (property == null)
            throw new IllegalStateException("TESLA_REFRESH_TOKEN must not be null");
        this.teslaRefreshToken = property;
        init();
    }

    /**
     * The system property takes precedence over the environment variable of the same name.
     */
    private static String setting(String name, String defaultValue) {
        // The environment value is passed as the property default: with the property unset and the
        // env set, the env value is returned; with both unset, null comes back and defaultValue is
        // used.
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? defaultValue : value;
    }

    private void init() {
        // With this setting, responses may carry fields the api records do not declare; it affects
        // only this field, not the local mapper created in refreshToken.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public Boolean startCharge(String id_s) {
        return charge(id_s, "start");
    }

    @Override
    public Boolean stopCharge(String id_s) {
        return charge(id_s, "stop");
    }

    /**
     * Returns false rather than throwing: a non-2xx status is thrown as IllegalStateException
     * inside the try only to reach the shared catch, which logs it and yields false.
     */
    private Boolean charge(String id_s, String cmd) {
        try {
            refreshToken();
            String url = POST_CHARGE.replace("CARID", id_s) + cmd;
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .header("Authorization", "Bearer " + teslaToken.accessToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{}"))
                    .timeout(Duration.ofMinutes(1))
                    .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            if (code < 200 || code >= 300) {
                LOGGER.warning("Error charge vehicle status code: " + code);
                throw new IllegalStateException("code=" + code);
            }

            return processCMDResponse(response.body());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Malformed JSON throws IOException here, and the callers' catch blocks turn that into false.
     */
    private Boolean processCMDResponse(String response) throws java.io.IOException {
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        var cmdResponse = objectMapper.readValue(bytes, CmdRespose.class);
        LOGGER.finer("CmdResponse: " + cmdResponse);

        return cmdResponse.response().result();
    }

    @Override
    public Boolean setChargeLimit(String id_s, int chargeLimit) {
        // The check runs before refreshToken, so a blank id costs neither a rate-limiter wait nor
        // a token request.
        if (id_s == null || id_s.isBlank()) {
            LOGGER.warning("setChargeLimit id_s is not set");
            return false;
        }
        try {
            refreshToken();
            String url = POST_CHARGE_LIMIT_URL.replace("CARID", id_s);
            // The limit is sent as a serialized ChargeLimitRequest body, and no range check is
            // made on it here.
            String json = objectMapper.writeValueAsString(new ChargeLimitRequest(chargeLimit));
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .header("Authorization", "Bearer " + teslaToken.accessToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofMinutes(1))
                    .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            if (code < 200 || code >= 300) {
                LOGGER.warning("Error setChargeLimit to " + chargeLimit + " status code: " + code);
                throw new IllegalStateException("code=" + code);
            }

            return processCMDResponse(response.body());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public Boolean wakeUp(String id_s) {
        try {
            refreshToken();
            String url = POST_WAKE_UP_URL.replace("CARID", id_s);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .header("Authorization", "Bearer " + teslaToken.accessToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{}"))
                    .timeout(Duration.ofMinutes(1))
                    .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            // Unlike charge and setChargeLimit, a non-2xx status returns false directly without
            // going through an exception.
            if (code < 200 || code >= 300) {
                LOGGER.warning("Error waking up vehicle status code: " + code);
                return false;
            }

            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            var wakeUpResponse = objectMapper.readValue(bytes, WakeUpResponse.class);
            LOGGER.finer("WakeUpResponse: " + wakeUpResponse);

            var state = wakeUpResponse.response().state();
            // Any state other than asleep counts as awake, so online gives true; a null state
            // throws NullPointerException, which the catch below turns into false.
            return !state.equals("asleep");

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Does not call refreshToken itself, so callers must do that first to set teslaToken. Returns
     * null for a non-2xx status and wraps any other failure in IllegalStateException.
     */
    private FullVehicleData getFullVehicleDataInternal(String url) {
        try {
            LOGGER.log(Level.FINE, "query url: " + url);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .header("Authorization", "Bearer " + teslaToken.accessToken())
                    .header("Content-Type", "application/json")
                    .GET()
                    .timeout(Duration.ofMinutes(1))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            if (code < 200 || code >= 300) {
                if (code == 408)
                    LOGGER.log(Level.WARNING, "status code 408");
                if (code == 429) {
                    // After a 429 the limiter is slowed by 10 percent and the caller still
                    // receives null.
                    var slowdownInPercent = 10;
                    LOGGER.log(Level.WARNING, "status code 429: slowing down request frequency by " + slowdownInPercent + "%");
                    rateLimiter.slowdown(slowdownInPercent);
                }
                return null;
            }
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            var fullVehicleDataResponse = objectMapper.readValue(bytes, FullVehicleDataResponse.class);
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.log(Level.FINE, "unmarshalled json response: " + fullVehicleDataResponse);
            return fullVehicleDataResponse.response();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public FullVehicleData getFullVehicleData(String id_s) {
        try {
            // One token refresh, and so one limiter wait, covers both GET requests below.
            refreshToken();
            var fullVehicleData = getFullVehicleDataInternal(GET_VEHICLE_DATA_URL.replace("CARID", id_s));
            if (fullVehicleData == null)
                return null;
            var fullVehicleDataWithLocation = getFullVehicleDataInternal(GET_VEHICLE_DATA_LOCATION_URL.replace("CARID", id_s));
            if (fullVehicleDataWithLocation == null)
                return null;
            // drive_state from the location query replaces the one in the first result; if either
            // query returned null, the method has already returned null.
            return fullVehicleData.withDriveState(fullVehicleDataWithLocation.drive_state());
        } catch (Exception e) {
            // This catch also takes the IllegalStateException from getFullVehicleDataInternal, so
            // callers get null rather than an exception.
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public VehiclesResponse getVehicles() {
        try {
            refreshToken();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(VEHICLES_URL))
                    .header("Authorization", "Bearer " + teslaToken.accessToken())
                    .header("Content-Type", "application/json")
                    .GET()
                    .timeout(Duration.ofMinutes(1))
                    .build();
            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            if (code < 200 || code >= 300) {
                if (code == 408)
                    LOGGER.log(Level.WARNING, "status code 408");
                if (code == 429) {
                    var slowdownInPercent = 10;
                    LOGGER.log(Level.WARNING, "status code 429: slowing down request frequency by " + slowdownInPercent + "%");
                    rateLimiter.slowdown(slowdownInPercent);
                }
                // Unlike getFullVehicleData, failures here reach the caller as
                // IllegalStateException after the same 408 and 429 handling.
                throw new IllegalStateException("code=" + code);
            }
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            var vehiclesResponse = objectMapper.readValue(bytes, VehiclesResponse.class);
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.log(Level.FINE, "unmarshalled json response: " + vehiclesResponse);
            return vehiclesResponse;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Refresh the Tesla token, reusing a still valid token from memory or the settings file
     */
    @Override
    public synchronized void refreshToken() {
        rateLimiter.acquireWait();

        try {
            if (this.teslaToken != null && this.teslaToken.isValid())
                return;

            // This local mapper shadows the field and is not configured by init, so Jackson's
            // default of failing on unknown properties applies to the file and to the token
            // response.
            var objectMapper = new ObjectMapper();
            if (java.nio.file.Files.exists(teslaSettings)) {
                try {
                    var bytes = java.nio.file.Files.readAllBytes(teslaSettings);
                    var teslaToken = objectMapper.readValue(bytes, TeslaToken.class);
                    // An unreadable file or a token that is no longer valid is logged or skipped,
                    // and control falls through to a network refresh.
                    if (teslaToken.isValid()) {
                        this.teslaToken = teslaToken;
                        return;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }

            // A network refresh therefore uses two limiter acquisitions: the one at method entry
            // and this one.
            rateLimiter.acquireWait();
            String json = objectMapper.writeValueAsString(new TokenRefreshRequest(teslaRefreshToken));
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(REFRESH_URL))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofMinutes(1))
                    .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            var code = response.statusCode();
            // The status code is only logged; the body is parsed whatever the code.
            LOGGER.log(Level.FINE, "status code=" + code + " url=" + REFRESH_URL);
            String responseBody = response.body();
            if (responseBody == null)
                throw new IllegalStateException("responseBody is null");

            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            var tokenRefreshResponse = objectMapper.readValue(bytes, TokenRefreshResponse.class);
            // expires() is stored as expirationDate, which TeslaToken.isValid compares against the
            // current time in milliseconds.
            var teslaToken = new TeslaToken(tokenRefreshResponse.access_token(), tokenRefreshResponse.expires());
            this.teslaToken = teslaToken;
            // The in-memory token is set before the file write, so if writing fails, this instance
            // keeps the new token while the caller still gets an exception.
            java.nio.file.Files.writeString(teslaSettings, objectMapper.writeValueAsString(teslaToken));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

}
