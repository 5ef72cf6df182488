/*
 * Vehicle configuration fields, including a boxed utc_offset and timestamp that may be null.
 */
package de.evteno.tesla.api;

public record VehicleConfig(
        String car_type,
        String car_special_type,
        Long timestamp,
        String trim_badging,
        Integer utc_offset
) {
}
