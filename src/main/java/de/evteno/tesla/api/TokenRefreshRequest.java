/*
 * Refresh request where only the token varies; grant type, client id and scope come from getters
 * returning fixed strings, not from stored components.
 */
package de.evteno.tesla.api;

public record TokenRefreshRequest(
        String refresh_token
) {
    public String getGrant_type() {
        return "refresh_token";
    }

    public String getClient_id() {
        return "ownerapi";
    }

    public String getScope() {
        return "openid email offline_access";
    }
}
