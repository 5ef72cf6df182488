/*
 * Carries only the vehicle state string reported in a wake-up response.
 */
package de.evteno.tesla.api;

public record WakeUpState(
        String state
) {
}
