/*
 * Vehicle operations keyed by the vehicle's id string: charge control, wake-up, data queries and
 * token refresh.
 */
package de.evteno.tesla;

import de.evteno.tesla.api.FullVehicleData;
import de.evteno.tesla.api.VehiclesResponse;

public interface TeslaApi {

    Boolean startCharge(String id_s);

    Boolean stopCharge(String id_s);

    Boolean setChargeLimit(String id_s, int chargeLimit);

    Boolean wakeUp(String id_s);

    FullVehicleData getFullVehicleData(String id_s);

    VehiclesResponse getVehicles();

    void refreshToken();

    /**
     * Creates a new TeslaLiveApi on every call rather than sharing one.
     */
    public static TeslaApi getLiveApi()
    {
        return new TeslaLiveApi();
    }
}
