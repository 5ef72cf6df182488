/*
 * Turns the owner API's records into the program's own value records: a vehicle list entry into a
 * three-field basic record, and a full vehicle_data payload into a flat extended record of the
 * watched values.
 */
package de.evteno.tesla;

import de.evteno.tesla.api.FullVehicleData;
import de.evteno.tesla.api.VehicleData;

public interface VehicleInfo {

    static BasicVehicleInfo ofVehicleData(VehicleData vehicleData) {
        // Only id_s, display_name and state are kept, so list entries that differ in any other
        // field give equal records.
        return new BasicVehicleInfo(vehicleData.id_s(), vehicleData.display_name(), vehicleData.state());
    }

    /**
     * Leaves out the timestamps, which change on every fetch, so that equality means a real change.
     */
    static ExtendedVehicleInfo ofFullVehicleData(FullVehicleData fullVehicleData) {
        // No section is null-checked, so a payload that lacks any of the four throws
        // NullPointerException here.
        var charge = fullVehicleData.charge_state();
        var drive = fullVehicleData.drive_state();
        var vehicle = fullVehicleData.vehicle_state();
        var config = fullVehicleData.vehicle_config();
        return new ExtendedVehicleInfo(
                charge.battery_level(), charge.battery_range(), charge.est_battery_range(), charge.charge_limit_soc(),
                charge.charge_port_door_open(), charge.charging_state(), charge.time_to_full_charge(), charge.usable_battery_level(),
                drive.heading(), drive.latitude(), drive.longitude(), drive.power(), drive.shift_state(), drive.speed(),
                vehicle.car_version(), vehicle.is_user_present(), vehicle.locked(), vehicle.odometer(), vehicle.vehicle_name(),
                config.car_type(), config.trim_badging());
    }
}
