package de.evteno.tesla;

/**
 * Record equality over the watched values is how the poller detects an extended change.
 */
public record ExtendedVehicleInfo(
        Integer batteryLevel,
        Double batteryRange,
        Double estBatteryRange,
        Integer chargeLimitSoc,
        Boolean chargePortDoorOpen,
        String chargingState,
        Double timeToFullCharge,
        Integer usableBatteryLevel,
        Integer heading,
        Double latitude,
        Double longitude,
        Integer power,
        String shiftState,
        Double speed,
        String carVersion,
        Boolean userPresent,
        Boolean locked,
        Double odometer,
        String vehicleName,
        String carType,
        String trimBadging
) implements VehicleInfo {
}
