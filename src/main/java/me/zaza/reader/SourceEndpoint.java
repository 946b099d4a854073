/*
 * One row of the source registry: a host that serves a source, its review status, and the
 * priority and survival score the registry gives it. fromJson never fails: a missing field reads
 * as empty or 0 and an unknown status as UNKNOWN, so such a row is simply not trusted. Only ACTIVE
 * rows are trusted; CANDIDATE rows await review and HISTORICAL rows are former addresses.
 */
package me.zaza.reader;

import java.util.Locale;

import org.json.JSONObject;

final class SourceEndpoint {
    enum Status { ACTIVE, CANDIDATE, HISTORICAL, UNKNOWN }

    final String sourceId;
    /** Lowercased; SourceRegistry checks it with safeHost before use. */
    final String host;
    final Status status;
    private final int priority;
    final int survivalScore;

    private SourceEndpoint(String sourceId, String host, Status status, int priority,
                           int survivalScore) {
        this.sourceId = sourceId;
        this.host = host;
        this.status = status;
        this.priority = priority;
        this.survivalScore = survivalScore;
    }

    static SourceEndpoint fromJson(JSONObject row) {
        Status status;
        try {
            status = Status.valueOf(row.optString("status").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            status = Status.UNKNOWN;
        }
        return new SourceEndpoint(row.optString("sourceId"),
                row.optString("host").trim().toLowerCase(Locale.ROOT), status,
                row.optInt("priority"), row.optInt("survivalScore"));
    }

    boolean trusted() {
        return status == Status.ACTIVE;
    }

    /** The registry's own ranking, added to the local health priority when hosts are ordered. */
    int globalPriority() {
        return priority;
    }
}
