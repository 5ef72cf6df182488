/*
 * Checks the live client against a stub shared by the class, with Red online and Blue and Green
 * asleep; the tests run in no fixed order and the stub keeps its state between them, so the
 * wake-up test uses Green and leaves Blue asleep for the others.
 */
package de.evteno.tesla;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeslaLiveApiTest {

    private static StubServer stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new StubServer("Red:online", "Blue:asleep", "Green:asleep");
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.close();
    }

    @Test
    void tokenIsFetchedOnceThenReusedFromMemoryAndFileWhileCallsArePaced() throws Exception {
        var settings = Path.of("tesla_settings.json");
        // Deleting the settings file first forces a token fetch that writes the file anew.
        Files.deleteIfExists(settings);
        var api = TeslaApi.getLiveApi();
        long start = System.nanoTime();
        api.getVehicles();
        var token = Files.readString(settings);
        api.getVehicles();
        // Measured from before the first call, so the 5 seconds cover the token fetch plus the
        // wait for the second call's turn.
        assertTrue(System.nanoTime() - start >= 5_000_000_000L, "the second call waits for its turn");
        TeslaApi.getLiveApi().getVehicles();
        // The stub issues a random access token on each fetch, so an unchanged file means the new
        // client reused the stored token.
        assertEquals(token, Files.readString(settings));
    }

    @Test
    void listsVehicles() {
        var vehicles = TeslaApi.getLiveApi().getVehicles();
        assertEquals(3, vehicles.count());
        var red = vehicles.response().get(0);
        var blue = vehicles.response().get(1);
        assertEquals("1 Red online", red.id_s() + " " + red.display_name() + " " + red.state());
        assertEquals("2 Blue asleep", blue.id_s() + " " + blue.display_name() + " " + blue.state());
    }

    @Test
    void fullVehicleDataCarriesTheLocationAndIsNullForAnAsleepCar() {
        var api = TeslaApi.getLiveApi();
        var red = api.getFullVehicleData("1");
        // The stub sends latitude only for the endpoints=location_data query, so this value, 52.52
        // plus id 1 / 100, also proves the client asks for it.
        assertEquals(52.53, red.drive_state().latitude());
        assertEquals("Red", red.vehicle_state().vehicle_name());
        assertNull(api.getFullVehicleData("2"));
    }

    @Test
    void wakesUpAVehicleAndFailsForAnUnknownOne() {
        var api = TeslaApi.getLiveApi();
        // Green is woken rather than Blue because the list test expects Blue asleep.
        assertTrue(api.wakeUp("3"));
        assertFalse(api.wakeUp("99"));
    }

    @Test
    void startsAndStopsChargingButNotOnAnAsleepCar() {
        var api = TeslaApi.getLiveApi();
        assertTrue(api.startCharge("1"));
        assertEquals("Charging", api.getFullVehicleData("1").charge_state().charging_state());
        assertTrue(api.stopCharge("1"));
        assertFalse(api.startCharge("2"));
    }

    @Test
    void setsTheChargeLimitButNotWithoutAnId() {
        var api = TeslaApi.getLiveApi();
        assertFalse(api.setChargeLimit(" ", 50));
        assertTrue(api.setChargeLimit("1", 65));
        assertEquals(65, api.getFullVehicleData("1").charge_state().charge_limit_soc());
    }
}
