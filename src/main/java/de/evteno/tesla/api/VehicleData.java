/*
 * Summary entry for one vehicle, identified by its string id_s, with state and API version.
 */
package de.evteno.tesla.api;

public record VehicleData(
        String id_s,
        String display_name,
        String state,
        Integer api_version
) {
}
