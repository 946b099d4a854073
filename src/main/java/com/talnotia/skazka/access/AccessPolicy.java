/*
 * Validates and freezes one access snapshot. The main constructor checks protocol, identity, a
 * protocol-dependent validity cap and each value's type and range. For protocols 2 and 3 it also
 * checks per-capability expiries over exactly the value keys. It then keeps read-only,
 * insertion-ordered copies, and the six-argument constructor reuses it with no expiries.
 */
package com.talnotia.skazka.access;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Подписанный мгновенный снимок доступов и лимитов платформы. */
public final class AccessPolicy {
    public final int protocol;
    public final String appId;
    public final String userId;
    public final long revision;
    /**
     * Capped at 60,000 ms for protocol 1 and 86,400,000 ms for protocol 2, and uncapped for
     * protocol 3.
     */
    public final long validForMillis;
    public final Map<String,Object> values;
    // Capability C валиден не дольше min(validForMillis, capabilityValidForMillis[C]).
    public final Map<String,Long> capabilityValidForMillis;

    // Старый конструктор принимает только protocol 1.
    public AccessPolicy(int protocol, String appId, String userId, long revision,
                        long validForMillis, Map<String,Object> values) {
        this(protocol, appId, userId, revision, validForMillis, values, Collections.emptyMap());
        // Reached only after full validation, so protocol 2 or 3 with values has already failed on
        // mismatched expiry keys; this check catches protocol 2 or 3 with no values.
        if (protocol != 1) throw new IllegalArgumentException("signed_constructor_required");
    }

    public AccessPolicy(int protocol, String appId, String userId, long revision,
                        long validForMillis, Map<String,Object> values,
                        Map<String,Long> capabilityValidForMillis) {
        if (protocol != 1 && protocol != 2 && protocol != 3 || !identifier(appId) || userId == null || userId.isBlank() ||
            userId.length() > 128 || revision < 0 || validForMillis < 0 ||
            validForMillis > (protocol == 3 ? Long.MAX_VALUE : protocol == 2 ? 86_400_000L : 60_000L) || values == null || values.size() > 64 ||
            capabilityValidForMillis == null ||
            protocol == 1 && !capabilityValidForMillis.isEmpty() || protocol >= 2 &&
            !capabilityValidForMillis.keySet().equals(values.keySet()))
            throw new IllegalArgumentException("invalid_policy");
        Map<String,Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String,Object> e : values.entrySet()) {
            Object value = e.getValue();
            // A value is accepted only as a Boolean, a Long from 0 to 1,000,000, or a String that
            // is itself an identifier; an Integer fails, so numbers must arrive already widened to
            // Long.
            if (!identifier(e.getKey()) || !(value instanceof Boolean) &&
                (!(value instanceof Long) || (Long)value < 0 || (Long)value > 1_000_000) &&
                (!(value instanceof String) || !identifier((String)value))) {
                throw new IllegalArgumentException("invalid_value");
            }
            copy.put(e.getKey(), value);
        }
        Map<String,Long> capabilities = new LinkedHashMap<>();
        for (Map.Entry<String,Long> entry : capabilityValidForMillis.entrySet()) {
            // An expiry can only shorten a capability's life: it must lie between 0 and
            // validForMillis.
            if (entry.getValue() == null || entry.getValue() < 0 ||
                entry.getValue() > validForMillis)
                throw new IllegalArgumentException("invalid_capability_expiry");
            capabilities.put(entry.getKey(), entry.getValue());
        }
        this.capabilityValidForMillis = Collections.unmodifiableMap(capabilities);
        this.protocol = protocol; this.appId = appId; this.userId = userId;
        this.revision = revision; this.validForMillis = validForMillis;
        values = copy;
        this.values = Collections.unmodifiableMap(values);
    }

    public static boolean identifier(String value) {
        // A lowercase letter followed by up to 79 lowercase letters, digits, '_', '.' or '-', so
        // at most 80 characters; null fails.
        return value != null && value.matches("[a-z][a-z0-9_.-]{0,79}");
    }
}
