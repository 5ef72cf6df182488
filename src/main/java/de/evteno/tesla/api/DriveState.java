/*
 * Position and motion snapshot; every component is boxed, so each may be null, coordinates
 * included.
 */
package de.evteno.tesla.api;

public record DriveState(
        Long gps_as_of,
        Integer heading,
        Double latitude,
        Double longitude,
        Integer power,
        String shift_state,
        Double speed,
        Long timestamp
) {
}
