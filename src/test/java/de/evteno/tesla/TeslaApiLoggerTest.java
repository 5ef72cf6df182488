/*
 * Runs TeslaApiLogger's main class in a child JVM on the test classpath, in most tests against a
 * StubServer, and judges it only by its output streams, its exit status and whether a newline on
 * stdin ends it.
 */
package de.evteno.tesla;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the logger as its own program, the way its README starts it.
 */
class TeslaApiLoggerTest {

    /**
     * Settings go before the class name so they become -D system properties, not program
     * arguments; removing the inherited TESLA_REFRESH_TOKEN variable leaves only a token given
     * here.
     */
    private static ProcessBuilder logger(String... settings) {
        var command = new ArrayList<>(List.of(StubServer.JAVA, "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(settings));
        command.add(TeslaApiLogger.class.getName());
        var builder = new ProcessBuilder(command);
        builder.environment().remove("TESLA_REFRESH_TOKEN");
        return builder;
    }

    /**
     * Copies the test JVM's own token and URL properties; an unset one is passed as the text null.
     */
    private static ProcessBuilder loggerAgainstStub() {
        return logger("-DTESLA_REFRESH_TOKEN=" + System.getProperty("TESLA_REFRESH_TOKEN"),
                "-DTESLA_AUTH_URL=" + System.getProperty("TESLA_AUTH_URL"),
                "-DTESLA_OWNER_API_URL=" + System.getProperty("TESLA_OWNER_API_URL"));
    }

    @Test
    void printsEachVehiclesFirstSightingAndEndsOnEnter() throws Exception {
        try (var stub = new StubServer("Red:online", "Blue:asleep")) {
            // stderr is discarded so log output cannot fill an unread pipe and stall the logger
            // while only stdout is read.
            var process = loggerAgainstStub().redirectError(ProcessBuilder.Redirect.DISCARD).start();
            var output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            var red = output.readLine();
            var blue = output.readLine();
            process.getOutputStream().write('\n');
            process.getOutputStream().flush();
            assertTrue(process.waitFor(10, TimeUnit.SECONDS), "Enter ends the logger");
            // Red is online, so its line also carries extended data with the stub's default limit
            // of 80; asleep Blue is checked for its basic part only.
            assertTrue(red.contains("BasicVehicleInfo[id=1, vehicleName=Red, state=online]") && red.contains("chargeLimitSoc=80"), red);
            assertTrue(blue.contains("BasicVehicleInfo[id=2, vehicleName=Blue, state=asleep]"), blue);
        }
    }

    @Test
    void endsOnEnterWhileAChangeWaitsForTheQueue() throws Exception {
        try (var stub = new StubServer("Red:online")) {
            var process = loggerAgainstStub().redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Here stderr is read instead, since the UNMUTED marker appears in the log output.
            var log = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Red is first seen, and its change is put only after its full data, seconds later.
            for (var line = log.readLine(); !line.contains("UNMUTED vehicle 1"); line = log.readLine()) { }
            process.getOutputStream().write('\n');
            process.getOutputStream().flush();
            var ended = process.waitFor(10, TimeUnit.SECONDS);
            // Killed before the assertion, so a logger that ignored Enter does not outlive the
            // test.
            process.destroyForcibly();
            assertTrue(ended, "Enter ends the logger");
        }
    }

    @Test
    void stopsAtOnceWithoutARefreshToken() throws Exception {
        var process = logger().redirectErrorStream(true).start();
        // readAllBytes returns only at end of stream, so the logger has already closed its output
        // by the time waitFor is reached.
        var output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertNotEquals(0, process.exitValue());
        assertTrue(output.contains("TESLA_REFRESH_TOKEN must not be null"), output);
    }
}
