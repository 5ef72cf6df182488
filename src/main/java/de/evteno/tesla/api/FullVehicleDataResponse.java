/*
 * Wraps a FullVehicleData under a component named response, like the other envelope records.
 */
package de.evteno.tesla.api;

public record FullVehicleDataResponse(
        FullVehicleData response
) {
}
