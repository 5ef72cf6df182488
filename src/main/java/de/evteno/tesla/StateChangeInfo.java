/*
 * Snapshot of the latest basic and extended vehicle info, each paired with the instant it was
 * stored; either pair may be null.
 */
package de.evteno.tesla;

import java.time.Instant;

public record StateChangeInfo(Instant basicVehicleInfoTimestamp, BasicVehicleInfo basicVehicleInfo, Instant extendedVehicleInfoTimestamp, ExtendedVehicleInfo extendedVehicleInfo) {

}
