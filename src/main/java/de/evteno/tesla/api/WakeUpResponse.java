/*
 * Envelope whose response component holds the WakeUpState returned after a wake-up call.
 */
package de.evteno.tesla.api;

public record WakeUpResponse(
        WakeUpState response
) {
}
