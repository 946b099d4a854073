/*
 * Decides which chapters an offline download queue should keep, given the first unread chapter
 * url. retained() gathers already-read chapter urls from local and server job lists and keeps the
 * keys of the most recent ones, up to a cap. wanted() accepts a chapter if it is at or after the
 * unread one, or if its key was retained. blocked() flags jobs whose state forbids running.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubOfflineQueuePolicy {
    /**
     * A missing state reads as an empty string and is not blocked.
     */
    static boolean blocked(JSONObject job) { return Arrays.asList("paused", "cancelled", "skipped", "manual").contains(job.optString("state")); }

    // Keeps the keys of the latest already-read chapters, up to one less than the capped job count.
    static Set<String> retained(JSONArray local, JSONArray server, String unread, int maxJobs) {
        Set<String> urls = new HashSet<>();
        for (JSONArray value : new JSONArray[]{local, server}) {
            if (value == null) continue;
            for (int i = 0; i < value.length(); i++) {
                JSONObject job = value.optJSONObject(i);
                if (job != null && ReadOrder.before(job.optString("url"), unread)) urls.add(job.optString("url"));
            }
        }
        List<String> ordered = new ArrayList<>(urls);
        // Sorts newest first: when left comes before right it returns 1, pushing earlier chapters
        // later.
        ordered.sort((left, right) -> ReadOrder.before(left, right) ? 1 : ReadOrder.before(right, left) ? -1 : 0);
        Set<String> scheduled = new HashSet<>();
        for (String url : ordered) {
            String key = ReadOrder.key(url);
            // The cap is min(10, maxJobs) - 1, floored at 0: maxJobs 4 keeps 3 keys, and maxJobs 0
            // or 1 keeps none. Urls sharing a key count once.
            if (!scheduled.contains(key) && scheduled.size() < Math.max(0, Math.min(10, maxJobs) - 1)) scheduled.add(key);
        }
        return scheduled;
    }

    static boolean wanted(String chapterUrl, String unread, Set<String> retainedKeys) {
        // An empty unread url means every chapter is wanted.
        return unread.isEmpty() || !ReadOrder.before(chapterUrl, unread) || retainedKeys.contains(ReadOrder.key(chapterUrl));
    }
}
