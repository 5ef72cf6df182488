/*
 * Immutable holder for one primitive int percent, which can never be null.
 */
package de.evteno.tesla.api;

public record ChargeLimitRequest(
        int percent
) {
}
