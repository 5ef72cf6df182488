/*
 * Vehicle status snapshot covering version, lock, presence and odometer; every component is boxed
 * and may be null.
 */
package de.evteno.tesla.api;

public record VehicleState(
        Integer api_version,
        String car_version,
        Boolean is_user_present,
        Boolean locked,
        Double odometer,
        Long timestamp,
        String vehicle_name

) {
}
