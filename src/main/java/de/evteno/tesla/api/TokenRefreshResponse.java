/*
 * Token refresh result with tokens and a lifetime in seconds, plus an absolute expiry derived from
 * it in epoch milliseconds.
 */
package de.evteno.tesla.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

public record TokenRefreshResponse(
        String access_token,
        String refresh_token,
        String id_token,
        Integer expires_in,
        String token_type
) {
    /**
     * Adds expires_in seconds times 1000L to the current clock, so 3600 gives now plus 3,600,000
     * ms; the long factor keeps the product from overflowing int. JsonIgnore keeps the value out
     * of serialized output. A null expires_in throws on unboxing.
     */
    @JsonIgnore
    public long expires() {
        return System.currentTimeMillis() + (expires_in() * 1000L);
    }
}
