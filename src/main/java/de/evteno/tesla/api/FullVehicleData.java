package de.evteno.tesla.api;

/**
 * The vehicle_data payload; component names are the JSON keys.
 */
public record FullVehicleData(
        ChargeState charge_state,
        DriveState drive_state,
        VehicleState vehicle_state,
        VehicleConfig vehicle_config
) {
    public FullVehicleData withDriveState(DriveState driveState) {
        return new FullVehicleData(charge_state, driveState, vehicle_state, vehicle_config);
    }
}
