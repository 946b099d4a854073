/*
 * Access keys for personal lists, and a check that a result is current: epoch set, exact revision,
 * matching non-empty owner, trusted, allowed.
 */
package me.zaza.reader;

final class HubPersonalPolicy {
    static final String KEY = "shikimori_tracker";
    static final String DEVELOPER_KEY = "developer_personal_trackers";

    private HubPersonalPolicy() {}

    static boolean current(boolean epoch, long revision, long expected, String owner, String active, boolean trusted, boolean allowed) {
        return epoch && revision == expected && !owner.isEmpty() && owner.equals(active) && trusted && allowed;
    }
}
