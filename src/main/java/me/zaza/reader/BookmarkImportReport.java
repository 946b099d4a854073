/*
 * Sorts exported bookmark rows into outcome kinds and tallies them into a shared JSON report
 * object. inspect turns one row into an Entry by running checks in a fixed order, then hands the
 * row to BookmarkImportPolicy to build the work. record, or disabled for rows whose source is
 * switched off, then raises counters on the report. Every outcome other than accepted or ignored
 * also gets a detailed issue, up to MAX_ISSUES of them. failures sums the counters that count as
 * failed rows.
 */
package me.zaza.reader;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookmarkImportReport {
    enum Kind { ACCEPTED, IGNORED, EXCLUDED, UNSUPPORTED, INVALID }

    static final int SCHEMA = 5;
    /**
     * Cap on stored issue objects. Rows past it only raise issueOverflow, so the counters stay
     * exact while the issues array stays bounded.
     */
    static final int MAX_ISSUES = 100;

    private BookmarkImportReport() {
    }

    /**
     * Result of inspecting one row: work is non-null only for ACCEPTED, and row is null only when
     * the input row itself was null.
     */
    static final class Entry {
        final Kind kind;
        final String reason;
        final JSONObject work;
        final JSONObject row;

        Entry(Kind kind, String reason, JSONObject work, JSONObject row) {
            this.kind = kind;
            this.reason = reason;
            this.work = work;
            this.row = row;
        }
    }

    /**
     * The first failing check decides the outcome. So a deleted row is IGNORED even without an
     * elementId, and a PERSON element is EXCLUDED before its source is looked up.
     */
    static Entry inspect(JSONObject row) {
        if (row == null) return entry(Kind.INVALID, "invalid_record", null, null);
        JSONObject element = row.optJSONObject("element");
        // && binds tighter than ||, so the deleted flag is read only when element exists, and a
        // FULL_DELETE status alone is enough.
        if ("FULL_DELETE".equals(row.optString("status"))
                || element != null && element.optBoolean("deleted")) {
            return entry(Kind.IGNORED, "deleted", null, row);
        }
        JSONObject id = element == null ? null : element.optJSONObject("elementId");
        if (id == null) return entry(Kind.INVALID, "invalid_record", null, row);
        if ("PERSON".equals(id.optString("type")))
            return entry(Kind.EXCLUDED, "unsupported_type", null, row);
        if (!"MANGA".equals(id.optString("type")))
            return entry(Kind.UNSUPPORTED, "unsupported_type", null, row);
        GroupleSources.Site site = GroupleSources.bySiteId(id.optString("siteId"));
        if (site == null)
            return entry(Kind.UNSUPPORTED, "unsupported_source", null, row);
        // Sources known but not part of the current account's list are excluded.
        boolean current = false;
        for (GroupleSources.Site value : GroupleSources.all()) {
            if (value.id.equals(site.id)) {
                current = true;
                break;
            }
        }
        if (!current)
            return entry(Kind.EXCLUDED, "other_account_source", null, row);
        // The name must be an actual JSON string with non-blank text; a numeric name or one made
        // only of spaces is INVALID.
        if (!(element.opt("name") instanceof String) || element.optString("name").trim().isEmpty())
            return entry(Kind.INVALID, "missing_title", null, row);
        try {
            // Its return value is unused; it runs for the exception it may throw, whose message
            // selects invalid_identity below.
            BookmarkImportPolicy.externalId(id);
            JSONObject work = BookmarkImportPolicy.work(row);
            // A null work means the row was otherwise valid but its URL is not supported.
            return work == null
                    ? entry(Kind.UNSUPPORTED, "unsupported_url", null, row)
                    : entry(Kind.ACCEPTED, "", work, row);
        } catch (Exception error) {
            boolean identity = "invalid_bookmark_element_id".equals(error.getMessage());
            return entry(Kind.INVALID, identity ? "invalid_identity" : "invalid_record", null, row);
        }
    }

    private static Entry entry(Kind kind, String reason, JSONObject work, JSONObject row) {
        return new Entry(kind, reason, work, row);
    }

    /**
     * Every entry counts toward received. ACCEPTED and IGNORED return early and never add an
     * issue; the other kinds fall through to retain with the entry's own reason.
     */
    static void record(JSONObject report, Entry entry, int line) throws JSONException {
        increment(report, "received");
        switch (entry.kind) {
            case ACCEPTED:
                increment(report, "recognized");
                return;
            case IGNORED:
                increment(report, "ignored");
                return;
            case EXCLUDED:
                increment(report, "excluded");
                // EXCLUDED is split further: other_account_source goes to otherSource, and any
                // other reason (the PERSON case) goes to nonWork.
                increment(report, entry.reason.equals("other_account_source")
                        ? "otherSource" : "nonWork");
                break;
            case UNSUPPORTED:
                increment(report, "unsupported");
                break;
            case INVALID:
                increment(report, "invalid");
                break;
            default:
                break;
        }
        retain(report, entry, entry.reason, line);
    }

    /**
     * Touches neither received nor the per-kind counters itself, and files the issue under
     * source_disabled instead of the entry's reason.
     */
    static void disabled(JSONObject report, Entry entry, int line) throws JSONException {
        increment(report, "disabledSource");
        retain(report, entry, "source_disabled", line);
    }

    /**
     * Excluded and ignored rows are not failures. A fresh report yields 0 because optInt returns 0
     * for missing keys.
     */
    static int failures(JSONObject report) {
        return report.optInt("unsupported") + report.optInt("invalid")
                + report.optInt("disabledSource");
    }

    /**
     * A missing key reads as 0, so the first call stores 1.
     */
    private static void increment(JSONObject report, String key) throws JSONException {
        report.put(key, report.optInt(key) + 1);
    }

    private static void retain(JSONObject report, Entry outcome, String reason, int line)
            throws JSONException {
        JSONArray issues = report.optJSONArray("issues");
        // The issues array is created on the first retained issue, so a report with no problems
        // has no issues key.
        if (issues == null) report.put("issues", issues = new JSONArray());
        // With 100 issues already stored, the 101st and later issues are only counted, not kept.
        if (issues.length() >= MAX_ISSUES) {
            increment(report, "issueOverflow");
            return;
        }
        JSONObject issue = new JSONObject().put("row", line).put("reason", reason);
        JSONObject element = outcome.row == null ? null
                : outcome.row.optJSONObject("element");
        if (element != null) {
            Object name = element.opt("name");
            if (name instanceof String) issue.put("title", text((String) name, 160));
            JSONObject id = element.optJSONObject("elementId");
            if (id != null) {
                // Only numeric ids are copied into the report.
                for (String key : new String[] { "siteId", "externalId" }) {
                    String value = id.optString(key);
                    // Accepts 1 to 19 digits with no leading zero, e.g. 42 but not 042 or 0.
                    if (value.matches("[1-9][0-9]{0,18}")) issue.put(key, value);
                }
            }
        }
        issues.put(issue);
    }

    /**
     * Each control character becomes a space, the result is trimmed and then cut to max
     * characters, so a 200-character title keeps its first 160.
     */
    private static String text(String value, int max) {
        value = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return value.length() <= max ? value : value.substring(0, max);
    }
}
