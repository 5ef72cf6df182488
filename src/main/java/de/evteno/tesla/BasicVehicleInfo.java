/*
 * Value record of a vehicle's id, name and state; equality compares all three fields.
 */
package de.evteno.tesla;

public record BasicVehicleInfo(String id, String vehicleName, String state) implements VehicleInfo {}
