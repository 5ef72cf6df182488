/*
 * List of VehicleData entries with a primitive count stored alongside it rather than computed from
 * the list.
 */
package de.evteno.tesla.api;

import java.util.List;

public record VehiclesResponse(
        List<VehicleData> response,
        int count
) {
}
