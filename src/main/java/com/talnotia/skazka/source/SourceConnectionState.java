/*
 * Immutable view of one source's install, enable, trust, health and auth state, from which network
 * and authenticated-content permission are derived.
 */
package com.talnotia.skazka.source;

import java.util.Objects;

public final class SourceConnectionState {
    public enum Trust { UNVERIFIED, VERIFIED, REVOKED }
    public enum Health { UNKNOWN, HEALTHY, DEGRADED, UNAVAILABLE }
    public enum Auth { NOT_REQUIRED, SIGNED_OUT, AUTHENTICATED, EXPIRED }

    public final boolean installed;
    public final boolean enabled;
    public final Trust trust;
    public final Health health;
    public final Auth auth;

    public SourceConnectionState(boolean installed, boolean enabled, Trust trust, Health health, Auth auth) {
        // Enabled implies installed; every other combination, including installed but disabled, is
        // accepted.
        if (enabled && !installed) throw new IllegalArgumentException("Uninstalled source cannot be enabled");
        this.installed = installed;
        this.enabled = enabled;
        this.trust = Objects.requireNonNull(trust);
        this.health = Objects.requireNonNull(health);
        this.auth = Objects.requireNonNull(auth);
    }

    /**
     * Health plays no part: a VERIFIED, installed and enabled source is permitted even when its
     * health is UNAVAILABLE.
     */
    public boolean networkPermitted() {
        return installed && enabled && trust == Trust.VERIFIED;
    }

    /** Untrusted, signed-out, or revoked private state never permits authenticated requests. */
    public boolean authenticatedContentPermitted() {
        // EXPIRED is refused in the same way as SIGNED_OUT, while NOT_REQUIRED is allowed.
        return networkPermitted() && (auth == Auth.NOT_REQUIRED || auth == Auth.AUTHENTICATED);
    }
}
