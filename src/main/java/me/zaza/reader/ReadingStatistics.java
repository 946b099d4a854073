/*
 * Builds reading statistics from local state. snapshot walks history entries, then work entries,
 * then session events under PREFIX. It sums session time by kind and genre and counts completed
 * chapters. History runs first so the latest entry per work can give each work's reading position.
 * The work pass fills kind and genre maps that the later session and completed-chapter passes both
 * read, so the order matters. payload and canonicalProof turn a stored session into a normalized
 * outbound object, using cloudWork for the work identifier, and time formats a total for display.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Aggregates stored reading sessions and completed chapters from local state. */
final class ReadingStatistics {
    /**
     * Key prefix of stored session events; the recorder's saveSnapshot reads and writes entries
     * under the same prefix.
     */
    static final String PREFIX = "reading:";
    /**
     * One worker thread, so background saves queued by the recorder run one at a time in
     * submission order.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * An event with no owner field counts for every owner, since optString yields an empty string
     * when the key is absent.
     */
    static boolean belongs(JSONObject event, String owner) {
        String id = event.optString("owner");
        return id.isEmpty() || id.equals(owner);
    }

    static String kind(JSONObject work) {
        return HubTaxonomy.typeLabel(HubWorkModel.type(work), false);
    }

    /**
     * Keeps at most 32 distinct trimmed genres in first-seen order, dropping empty ones, ones over
     * 80 characters and any containing control characters; e.g. [" Drama ", "Drama", ""] yields
     * ["Drama"].
     */
    static JSONArray genres(JSONObject work) {
        LinkedHashSet<String> items = new LinkedHashSet<>();
        JSONArray source = work.optJSONArray("genres");
        if (source != null) {
            for (int i = 0; i < source.length() && items.size() < 32; i++) {
                String value = source.optString(i).trim();
                if (!value.isEmpty() && value.length() <= 80 && !value.matches("(?s).*[\\x00-\\x1f].*")) {
                    items.add(value);
                }
            }
        }
        return new JSONArray(items);
    }

    static String cloudWork(String url) throws Exception {
        // A value already of the form local: plus 64 lowercase hex digits is returned unchanged,
        // so calling this twice gives the same result.
        if (url.matches("local:[0-9a-f]{64}")) return url;
        String work = SkazkaCloudData.work(url);
        // An empty cloud lookup falls back to local: plus ChapterStore.id of the URL.
        return work.isEmpty() ? "local:" + ChapterStore.id(url) : work;
    }

    /**
     * Accepts only a lowercase UUID-shaped id, a non-empty work, a duration from 0 to 86,400,000
     * ms (one day), a positive start and an end not before the start; missing numbers read as 0,
     * so an event without startedAt fails.
     */
    static boolean valid(JSONObject event) {
        return event.optString("id").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                && !event.optString("work").isEmpty()
                && event.optLong("durationMs") >= 0
                && event.optLong("durationMs") <= 86_400_000L
                && event.optLong("startedAt") > 0
                && event.optLong("endedAt") >= event.optLong("startedAt");
    }

    /**
     * Returns null for invalid events. Base fields are copied first. Live-only fields are added
     * only when origin is live and the work maps to a non-local identifier. An import origin is
     * kept and other origins are dropped. work, kind, genres and title are then overwritten with
     * normalized values.
     */
    static JSONObject payload(JSONObject event) throws Exception {
        if (!valid(event)) return null;
        JSONObject value = new JSONObject();
        for (String key : new String[]{"id", "durationMs", "startedAt", "endedAt", "kind", "genres", "title"}) {
            if (event.has(key)) value.put(key, event.get(key));
        }
        // Control characters become spaces; the title is cut to 500 characters when it is put
        // below.
        String title = event.optString("title", "").replaceAll("[\\x00-\\x1f]", " ");
        if ("live".equals(event.optString("origin"))
                && !cloudWork(event.optString("work")).startsWith("local:")) {
            for (String key : new String[]{"origin", "chapter", "rewardActiveMs", "firstPosition",
                    "lastPosition", "sequential", "readingComplete"}) {
                if (event.has(key)) value.put(key, event.get(key));
            }
        }
        if ("import".equals(event.optString("origin"))) value.put("origin", "import");
        // kind and genres run the event itself through the same normalizers used for work entries,
        // replacing whatever values were copied above.
        value.put("work", cloudWork(event.optString("work"))).put("kind", kind(event)).put("genres", genres(event))
                .put("title", title.length() > 500 ? title.substring(0, 500) : title);
        return canonicalProof(value);
    }

    /**
     * Works on a copy made by a JSON round trip, so the caller's object is untouched. For live
     * events the chapter becomes the UrlPolicy.chapterUrl form only when it resolves to the
     * event's own work. Any exception leaves the chapter as it was.
     */
    static JSONObject canonicalProof(JSONObject event) throws JSONException {
        JSONObject canonical = new JSONObject(event.toString());
        if (!"live".equals(canonical.optString("origin"))) return canonical;
        try {
            String chapter = UrlPolicy.chapterUrl(canonical.optString("chapter"));
            if (canonical.optString("work").equals(SkazkaCloudData.work(chapter))) {
                canonical.put("chapter", chapter);
            }
        } catch (Exception ignored) {}
        return canonical;
    }

    /**
     * Yields an empty work when SyncPolicy rejects the URL with IllegalArgumentException.
     */
    static String historyWork(String url) {
        try { return SyncPolicy.work(url); }
        catch (IllegalArgumentException e) { return ""; }
    }

    static Snapshot snapshot(Context context, String owner) {
        LocalState state = new LocalState(context);
        Snapshot snapshot = new Snapshot();
        Map<String, String> workKinds = new HashMap<>();
        Map<String, JSONArray> workGenres = new HashMap<>();
        Map<String, String> completed = new LinkedHashMap<>();
        Map<String, JSONObject> latestHistory = new HashMap<>();
        // Keeps, per work, the history entry with the largest readAt; on a tie the first one seen
        // stays.
        state.forEach("history:", (id, event) -> {
            String work = event.optString("work");
            JSONObject current = latestHistory.get(work);
            if (current == null || event.optLong("readAt") > current.optLong("readAt")) {
                latestHistory.put(work, event);
            }
            // Completed history entries map their chapter key to the entry's work, or to one
            // derived from the URL when work is empty; repeated keys collapse into one entry.
            if (event.optBoolean("complete")) {
                String url = event.optString("url");
                String key = ReadOrder.key(url);
                if (!key.isEmpty()) completed.put(key, work.isEmpty() ? historyWork(url) : work);
            }
        });
        String userId = new SessionStore(context).account();
        state.forEach("work:", (id, work) -> {
            // The key is the part after the work: prefix, the same value session events carry in
            // their work field.
            String key = id.substring("work:".length());
            workKinds.put(key, kind(work));
            workGenres.put(key, genres(work));
            JSONArray array = work.optJSONArray("chapters");
            if (array == null) return;
            String url = work.optString("url");
            String revision = work.optString("readThrough");
            // The reading position comes from ReadingRetention, given the latest history entry
            // whose work equals this work's URL.
            ReadOrder.Point position = ReadOrder.point(ReadingRetention.position(state, userId, url, latestHistory.get(url), owner));
            ReadOrder.Point through = ReadOrder.point(revision);
            for (int i = 0; i < array.length(); i++) {
                JSONObject chapter = array.optJSONObject(i);
                if (chapter == null) continue;
                ReadOrder.Point point = ReadOrder.point(chapter.optString("url"));
                // A chapter counts as completed if it lies before the reading position or at or
                // before readThrough; it maps to the work URL, replacing any mapping from history
                // for the same key.
                if (point != null && !point.key.isEmpty()
                        && (point.before(position) || through != null && (point.key.equals(through.key) || point.before(through)))) {
                    completed.put(point.key, url);
                }
            }
        });
        state.forEach(PREFIX, (id, event) -> {
            // Invalid, other-owner and zero-length sessions are skipped, so sessions counts only
            // those that add time.
            if (!valid(event) || !belongs(event, owner) || event.optLong("durationMs") == 0) return;
            long duration = event.optLong("durationMs");
            snapshot.totalMs += duration;
            snapshot.sessions++;
            String userWork = event.optString("work");
            // The work entry's kind wins; when it is missing or the fallback label, the kind
            // stored in the event is used.
            String value = workKinds.getOrDefault(userWork, "Неизвестный вид");
            if (value.equals("Неизвестный вид")) value = event.optString("kind", value);
            snapshot.kinds.put(value, snapshot.kinds.getOrDefault(value, 0L) + duration);
            JSONArray userGenres = workGenres.get(userWork);
            // An empty or missing work genre list falls back to the event's genres. Each genre
            // gets the full duration, so genre totals can exceed totalMs.
            if (userGenres == null || userGenres.length() == 0) userGenres = event.optJSONArray("genres");
            if (userGenres != null) for (int i = 0; i < userGenres.length(); i++) {
                String genre = userGenres.optString(i);
                snapshot.genres.put(genre, snapshot.genres.getOrDefault(genre, 0L) + duration);
            }
        });
        // Each completed chapter adds one to the count and to its work's kind. Genre counts come
        // only from the work entry, with no fallback to events.
        for (String userWork : completed.values()) {
            String value = workKinds.getOrDefault(userWork, "Неизвестный вид");
            snapshot.completedChapters++;
            snapshot.chapterKinds.put(value, snapshot.chapterKinds.getOrDefault(value, 0) + 1);
            JSONArray genres = workGenres.get(userWork);
            if (genres == null) continue;
            for (int i = 0; i < genres.length(); i++) {
                String genre = genres.optString(i);
                snapshot.chapterGenres.put(genre, snapshot.chapterGenres.getOrDefault(genre, 0) + 1);
            }
        }
        return snapshot;
    }

    /**
     * E.g. 59,999 ms gives 59 seconds; 125,000 ms gives 2 minutes; 3,900,000 ms is 65 minutes,
     * shown as 1 hour 5 minutes. A negative total clamps to 0.
     */
    static String time(Context context, long totalMs) {
        long seconds = Math.max(0, totalMs / 1000);
        if (seconds < 60) return String.format(Locale.getDefault(), Localization.text(context, "%1$d сек"), seconds);
        long minutes = seconds / 60;
        return String.format(Locale.getDefault(), Localization.text(context, minutes < 60 ? "%1$d мин" : "%1$d ч %2$d мин"),
                minutes < 60 ? minutes : minutes / 60, minutes % 60);
    }

    /**
     * Mutable accumulator filled by snapshot: the kind and genre maps sum milliseconds, the
     * chapter maps count completed chapters.
     */
    static final class Snapshot {
        long totalMs;
        int sessions;
        int completedChapters;
        final Map<String, Long> kinds = new HashMap<>();
        final Map<String, Long> genres = new HashMap<>();
        final Map<String, Integer> chapterKinds = new HashMap<>();
        final Map<String, Integer> chapterGenres = new HashMap<>();
    }
}
