/*
 * Tests the VehicleInfo mapping without a server: the basic record built from a list entry, and
 * extended equality that follows the watched values but ignores every time value.
 */
package de.evteno.tesla;

import de.evteno.tesla.api.ChargeState;
import de.evteno.tesla.api.DriveState;
import de.evteno.tesla.api.FullVehicleData;
import de.evteno.tesla.api.VehicleConfig;
import de.evteno.tesla.api.VehicleData;
import de.evteno.tesla.api.VehicleState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class VehicleInfoTest {

    /**
     * Every time field, including timestamp / 1000 in the drive state, comes from the argument, so
     * two fetches can differ only in time and charge limit.
     */
    private static FullVehicleData fetch(long timestamp, int chargeLimit) {
        return new FullVehicleData(
                new ChargeState(64, 198.4, 179.2, chargeLimit, false, "Stopped", 0.0, 64, timestamp),
                new DriveState(timestamp / 1000, 90, 52.53, 13.4, 0, "P", null, timestamp),
                new VehicleState(67, "2024.8.7", false, true, 12345.6, timestamp, "Red"),
                new VehicleConfig("model3", "base", timestamp, "74d", 3600));
    }

    @Test
    void mapsBasicData() {
        assertEquals(new BasicVehicleInfo("1", "Red", "online"), VehicleInfo.ofVehicleData(new VehicleData("1", "Red", "online", 67)));
    }

    @Test
    void extendedInfoChangesWithWatchedValuesOnlyNotWithTimestamps() {
        var first = VehicleInfo.ofFullVehicleData(fetch(1_000_000L, 80));
        // Times 1_000_000 and 2_000_000 give equal records; a limit of 70 instead of 80 breaks
        // equality.
        assertEquals(first, VehicleInfo.ofFullVehicleData(fetch(2_000_000L, 80)));
        assertNotEquals(first, VehicleInfo.ofFullVehicleData(fetch(2_000_000L, 70)));
        assertEquals(52.53, first.latitude());
        assertEquals("Stopped", first.chargingState());
    }
}
