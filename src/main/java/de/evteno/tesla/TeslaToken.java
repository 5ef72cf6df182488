/*
 * Holds a bearer token and its expiry, checked against the current clock.
 */
package de.evteno.tesla;

/**
 * @param expirationDate epoch in ms
 */
public record TeslaToken(String accessToken, long expirationDate) {
    boolean isValid() {
        // Requires at least 300 ms left.
        return (expirationDate - System.currentTimeMillis()) >= 300;
    }
    boolean isExpired() {
        return (expirationDate - System.currentTimeMillis()) < 0;
    }

}
