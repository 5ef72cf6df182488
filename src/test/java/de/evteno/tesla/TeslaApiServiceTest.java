/*
 * Exercises the TeslaApiService singleton against one stub shared by the class, with Red online
 * and Blue asleep, reading published changes from STATE_CHANGE_INFO_QUEUE and reaching the private
 * INACTIVE_MAP by reflection. Its single test is one sequence, because each step builds on the
 * service state the step before left: paused start, first sightings, an extended and a basic
 * change, the mute window, then pause and end.
 */
package de.evteno.tesla;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeslaApiServiceTest {

    private static StubServer stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new StubServer("Red:online", "Blue:asleep");
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.close();
    }

    private static StateChangeInfo next(TeslaApiService service) throws InterruptedException {
        // Fails the test instead of returning null when nothing arrives within 40 seconds.
        var stateChangeInfo = service.STATE_CHANGE_INFO_QUEUE.poll(40, TimeUnit.SECONDS);
        assertNotNull(stateChangeInfo, "no change published");
        return stateChangeInfo;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Instant> inactiveMap(TeslaApiService service) throws ReflectiveOperationException {
        // field.get hands back the service's own map, so the put and replace calls below change
        // its real mute state.
        var field = TeslaApiService.class.getDeclaredField("INACTIVE_MAP");
        field.setAccessible(true);
        return (Map<String, Instant>) field.get(service);
    }

    @Test
    void pollsPublishesChangesMutesParkedCarsAndPauses() throws Exception {
        var service = TeslaApiService.getInstance();
        // Nothing is published for 14 seconds, so getInstance alone does not start polling.
        assertNull(service.STATE_CHANGE_INFO_QUEUE.poll(14, TimeUnit.SECONDS), "a new service starts paused");
        service.startService();

        var red = next(service);
        assertEquals(new BasicVehicleInfo("1", "Red", "online"), red.basicVehicleInfo());
        assertEquals(80, red.extendedVehicleInfo().chargeLimitSoc());
        var blue = next(service);
        assertEquals(new BasicVehicleInfo("2", "Blue", "asleep"), blue.basicVehicleInfo());
        // Blue is asleep, so its change has no extended part.
        assertNull(blue.extendedVehicleInfo());

        // An extended change; publishing it clears the mark that the same poll set on the parked car.
        assertTrue(TeslaApi.getLiveApi().setChargeLimit("1", 70));
        red = next(service);
        assertEquals(70, red.extendedVehicleInfo().chargeLimitSoc());
        var inactive = inactiveMap(service);
        assertFalse(inactive.containsKey("1"));

        // A basic change; the poll that finds it marks the unchanged, parked and locked Red car.
        assertTrue(service.wakeUp("2"));
        blue = next(service);
        assertEquals("online", blue.basicVehicleInfo().state());
        assertNotNull(blue.extendedVehicleInfo());
        // Blue's change is the last work of its poll, so pausing here stops every later poll.
        service.pauseService();

        assertFalse(service.isMute("1"), "not muted within 3 minutes of the mark");
        // Backdated by 5 minutes, Red is muted: getFullVehicleData gives null although Red is
        // online, and replace returning non-null shows the mark was there.
        assertNotNull(inactive.replace("1", Instant.now().minus(5, ChronoUnit.MINUTES)));
        assertNull(service.getFullVehicleData("1"));
        // 21 minutes back is past the 20-minute end of the mute window.
        inactive.put("1", Instant.now().minus(21, ChronoUnit.MINUTES));
        assertFalse(service.isMute("1"), "not muted 20 minutes after the mark");
        inactive.put("1", Instant.now().minus(5, ChronoUnit.MINUTES));
        assertTrue(service.wakeUp("1"));
        assertFalse(service.isMute("1"), "waking up unmutes");

        assertTrue(TeslaApi.getLiveApi().setChargeLimit("1", 75));
        // The charge limit change made after pausing is never published, and startService after
        // endService does not resume polling.
        assertNull(service.STATE_CHANGE_INFO_QUEUE.poll(21, TimeUnit.SECONDS), "paused");
        service.endService();
        service.startService();
        assertNull(service.STATE_CHANGE_INFO_QUEUE.poll(21, TimeUnit.SECONDS), "ended for good");
    }
}
