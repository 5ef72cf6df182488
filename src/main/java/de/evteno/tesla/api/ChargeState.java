/*
 * Battery and charging snapshot; every component is a boxed type, so any field may be null when
 * absent.
 */
package de.evteno.tesla.api;

public record ChargeState(
        Integer battery_level,
        Double battery_range,
        Double est_battery_range,
        Integer charge_limit_soc,
        Boolean charge_port_door_open,
        String charging_state,
        Double time_to_full_charge,
        Integer usable_battery_level,
        Long timestamp
) {
}
