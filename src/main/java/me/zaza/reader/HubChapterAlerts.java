/*
 * Decides which newly detected chapters deserve an alert and posts them as Android notifications,
 * keeping a separate SharedPreferences ledger for each owner. request schedules a delayed
 * background run that calls collect, which filters chapter-news entries by settings, reading
 * progress and offline readiness into a Plan. emit then turns that Plan into one summary
 * notification and, when summary mode is off, one child per work, and records the shown keys as
 * delivered and active. changed, dismiss and the delete broadcast empty the active list, and clear
 * removes posted notifications. Ledger writes and posting happen under LOCK, and both collect and
 * emit drop a plan whose owner no longer matches the current owner.
 */
package me.zaza.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubChapterAlerts {
    static final String GROUP = "skazka.chapter-alerts";
    static final String TAG = "hub-chapter-news";
    /**
     * Used both as the summary notification id under TAG and as the request code of dismissIntent.
     */
    static final int ID = 533;
    /**
     * Only the first five work groups become inbox lines or child notifications; later groups
     * still count in the summary text.
     */
    static final int MAX_CHILDREN = 5;
    static final String DISMISS =
            "hub.chapters.dismiss";
    static final String SCOPE =
            "notificationWorks";
    static final String SELECTED =
            "notificationSelectedWorks";
    static final String MUTED =
            "notificationMutedWorks";
    static final String READY =
            "notificationDownloadedOnly";
    static final String SUMMARY =
            "notificationSummary";
    static final String SOUND =
            "notificationSound";
    static final String INTERVAL =
            "notificationIntervalMinutes";
    /**
     * Keys that setting() accepts; validSetting checks SCOPE, the two work lists, INTERVAL and the
     * quiet times by value and requires every other key to be a Boolean.
     */
    static final String[] SETTINGS = {
            "notifyNewChapters", SCOPE,
            SELECTED, MUTED, READY, SUMMARY,
            SOUND, INTERVAL,
            "quietHours",
            "quietStart",
            "quietEnd"
    };
    /**
     * One thread, so scheduled collect and emit runs never overlap each other.
     */
    static final ScheduledExecutorService IO =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards pending and every write to the per-owner ledgers.
     */
    private static final Object LOCK =
            new Object();
    /**
     * Last scheduled run, kept so the next request can cancel it before it starts.
     */
    private static ScheduledFuture<?> pending;

    /**
     * Snapshot of one chapter entry; the title falls back from the section title to the item's
     * workTitle to the work id, so a chapter with both titles blank shows its work id.
     */
    static final class Row {
        final JSONObject item;
        final String key;
        final String work;
        final String title;
        final long detected;

        Row(JSONObject item, JSONObject section) {
            this.item = item;
            key = LibraryUi.contentKey(item);
            work = item.optString("work");
            String name = section.optString("title").trim();
            if (name.isEmpty()) {
                name = item.optString("workTitle").trim();
            }
            title = name.isEmpty() ? work : name;
            detected = item.optLong("detectedAt");
        }
    }

    /**
     * known holds the key of every chapter-news entry seen, used by emit to prune delivered; rows
     * are the chapters to show; fresh holds the row keys never delivered before and alone lets a
     * sound play.
     */
    static final class Plan {
        final String owner;
        final Set<String> known = new HashSet<>();
        final List<Row> rows = new ArrayList<>();
        final Set<String> fresh = new LinkedHashSet<>();

        Plan(String owner) {
            this.owner = owner;
        }

        /**
         * Buckets rows by work in row order; since collect sorts rows newest first, map order and
         * each group's first row follow each work's newest chapter.
         */
        Map<String, List<Row>> groups() {
            Map<String, List<Row>> out = new LinkedHashMap<>();
            for (Row row : rows) {
                out.computeIfAbsent(row.work, unused -> new ArrayList<>())
                        .add(row);
            }
            return out;
        }
    }

    /**
     * Blank entries are dropped, duplicates collapse in first-seen order, and malformed JSON
     * yields an empty set instead of an exception.
     */
    static Set<String> strings(String source) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray values = new JSONArray(source);
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index);
                if (!value.isEmpty()) {
                    out.add(value);
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Writes the values back as a JSON array in the collection's iteration order, the inverse of
     * strings.
     */
    static String encoded(Collection<String> values) {
        return new JSONArray(values).toString();
    }

    /**
     * One private preferences file per owner, named through ChapterStore.id; any failure is
     * rethrown unchecked.
     */
    static SharedPreferences ledger(Context context, String name) {
        try {
            return context.getSharedPreferences(
                    "chapter-alerts-"
                            + ChapterStore.id(name),
                    Context.MODE_PRIVATE);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Stores "since" only when it is missing, so the first call fixes the earliest detection time
     * that collect accepts without the ready setting.
     */
    static void initialize(Context context) {
        SharedPreferences prefs =
                ledger(context, SourceWorkLinks.owner(context));
        synchronized (LOCK) {
            if (!prefs.contains("since")) {
                prefs.edit()
                        .putLong("since", System.currentTimeMillis())
                        .commit();
            }
        }
    }

    /**
     * Moving "since" to now and emptying active means only chapters detected from now on, or ready
     * copies saved since, can alert, and everything currently posted is withdrawn.
     */
    static void changed(Context context) {
        initialize(context);
        synchronized (LOCK) {
            ledger(context, SourceWorkLinks.owner(context)).edit()
                    .putLong("since", System.currentTimeMillis())
                    .putString("active", "[]")
                    .commit();
        }
        clear(context);
    }

    /**
     * Empties active but keeps delivered, so collect skips the dismissed chapters on later runs;
     * visible notifications are cleared only when that owner is the current one.
     */
    static void dismiss(Context context, String owner) {
        synchronized (LOCK) {
            ledger(context, owner).edit()
                    .putString("active", "[]")
                    .commit();
        }
        if (owner.equals(SourceWorkLinks.owner(context))) {
            clear(context);
        }
    }

    /**
     * Each call cancels the previous not-yet-started run, so calls at 0, 500 and 1000 ms yield one
     * run near 2500 ms. The owner is captured now and the run does nothing if it changed
     * meanwhile; any exception from collect or emit is swallowed and nothing is retried.
     */
    static void request(Context context) {
        Context app = context.getApplicationContext();
        String owner = SourceWorkLinks.owner(app);
        synchronized (LOCK) {
            // Coalesces bursts of requests into a single delayed run.
            if (pending != null) pending.cancel(false);
            pending = IO.schedule(() -> {
                try {
                    if (owner.equals(
                            SourceWorkLinks.owner(app))) {
                        emit(app, collect(app),
                                System.currentTimeMillis());
                    }
                } catch (Exception ignored) {
                }
            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Requires both the runtime notification permission, where 0 is
     * PackageManager.PERMISSION_GRANTED, and notifications being enabled for the app.
     */
    static boolean permitted(Context context) {
        return context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") == 0
                && context.getSystemService(
                        NotificationManager.class)
                .areNotificationsEnabled();
    }

    static boolean scope(String value) {
        return Arrays.asList(
                "offline", "reading", "selected", "all")
                .contains(value);
    }

    static boolean setting(String key) {
        return Arrays.asList(SETTINGS).contains(key);
    }

    /**
     * Work lists must be JSON arrays of at most 10,000 strings, each accepted by
     * ZazaSource.workUrl; the interval must be 0, 15, 30 or 60; quiet start and end are minutes of
     * the day, 0 to 1439. Any parse failure returns false.
     */
    static boolean validSetting(String key,
                                Object value) {
        if (SCOPE.equals(key)) {
            return value instanceof String
                    && scope((String) value);
        }
        if (SELECTED.equals(key) || MUTED.equals(key)) {
            if (!(value instanceof String)) return false;
            try {
                JSONArray values =
                        new JSONArray((String) value);
                if (values.length() > 10_000) return false;
                for (int index = 0;
                     index < values.length();
                     index++) {
                    if (!(values.get(index) instanceof String)
                            || !ZazaSource.workUrl(
                                    values.getString(index))) {
                        return false;
                    }
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        if (INTERVAL.equals(key)) {
            return value instanceof Integer
                    && Arrays.asList(0, 15, 30, 60)
                    .contains((Integer) value);
        }
        if ("quietStart".equals(key)
                || "quietEnd".equals(key)) {
            return value instanceof Integer
                    && (Integer) value >= 0
                    && (Integer) value < 1440;
        }
        return value instanceof Boolean;
    }

    /**
     * Text counts as ready when its document is not empty; an image item needs at least one page
     * and every page must decode; a mixed item needs every image block to decode, so one with no
     * image blocks is ready. Other kinds, missing items and any exception give false.
     */
    static boolean offlineReady(Context context,
                                 ContentStore store,
                                 JSONObject summary) {
        if (summary == null) return false;
        JSONObject item = store.find(summary.optString("id"));
        if (item == null) return false;
        ContentKind kind = ContentDescriptor.from(item).kind;
        if (kind == ContentKind.TEXT) {
            return !TextDocument.from(item).empty();
        }
        try {
            if (kind == ContentKind.IMAGE) {
                JSONArray pages = item.getJSONArray("pages");
                for (int index = 0; index < pages.length();
                     index++) {
                    try (InputStream input =
                                 ChapterStorage.page(context,
                                         item,
                                         store.images.folder(
                                                 item.getString("id")),
                                         index)) {
                        BitmapFactory.Options options =
                                new BitmapFactory.Options();
                        // Only the image header is read, so checking every page stays cheap; a
                        // width or height below 1 means the file could not be read as an image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(
                                input, null, options);
                        if (options.outWidth < 1
                                || options.outHeight < 1) {
                            return false;
                        }
                    }
                }
                return pages.length() > 0;
            }
            if (kind == ContentKind.MIXED) {
                JSONArray blocks = item.getJSONArray("blocks");
                for (int index = 0; index < blocks.length();
                     index++) {
                    JSONObject block = blocks.getJSONObject(index);
                    if (ContentDescriptor.from(block).kind
                            != ContentKind.IMAGE) continue;
                    File file = new File(
                            store.mixed.folder(item.getString("id")),
                            block.getString("name"));
                    BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(
                            file.getPath(), options);
                    if (options.outWidth < 1
                            || options.outHeight < 1) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Matches the section's category against fixed reading and watching labels in both languages.
     */
    static boolean reading(JSONObject section) {
        String category =
                section.optString("category");
        return Arrays.asList(
                "Читаю", "Смотрю", "Reading", "Watching")
                .contains(category);
    }

    /**
     * Builds the plan in stages: choose the works in scope, scan stored summaries for readiness,
     * read history for completed chapters and progress, then filter each chapter and sort the
     * rows.
     */
    static Plan collect(Context context) {
        String owner = SourceWorkLinks.owner(context);
        Plan plan = new Plan(owner);
        SharedPreferences prefs =
                AppSettings.prefs(context);
        SharedPreferences state =
                ledger(context, owner);
        // With alerts turned off the plan is empty, and emit then clears everything.
        if (!prefs.getBoolean(
                "notifyNewChapters",
                true)) {
            return plan;
        }
        String scope = prefs.getString(SCOPE, "offline");
        // An unknown stored scope behaves as offline.
        if (!scope(scope)) scope = "offline";
        boolean ready = prefs.getBoolean(READY, false);
        Set<String> selected = strings(
                prefs.getString(SELECTED, "[]"));
        Set<String> muted = strings(
                prefs.getString(MUTED, "[]"));
        Set<String> delivered = strings(
                state.getString("delivered", "[]"));
        Set<String> active = strings(
                state.getString("active", "[]"));
        // With no "since" stored, now is used, so no earlier detection passes the time filter.
        long since = state.getLong(
                "since", System.currentTimeMillis());
        LocalState localState = new LocalState(context);
        List<JSONObject> chapters =
                localState.all("chapter-news:");
        // Every chapter's key goes into known before any filter, so pruning delivered in emit
        // keeps keys still present even when they are filtered out.
        for (JSONObject chapter : chapters) {
            plan.known.add(LibraryUi.contentKey(chapter));
        }
        if (chapters.isEmpty()) return plan;
        Map<String, JSONObject> sections =
                new HashMap<>();
        Set<String> worksInScope = new HashSet<>();
        for (JSONObject chapter : chapters) {
            String key =
                    LibraryUi.contentKey(chapter);
            // && binds tighter than ||: skip when (ready is off and the chapter was detected
            // before since) or (it was delivered and is not currently active).
            if (!ready
                    && chapter.optLong("detectedAt") < since
                    || delivered.contains(key)
                    && !active.contains(key)) {
                continue;
            }
            String work = chapter.optString("work");
            // The compact section is read once per work and reused by the second pass.
            JSONObject section = sections.computeIfAbsent(
                    work, id -> LibraryUi.compactFields(
                            localState.get("work:" + id)));
            // A work is dropped when it has no id, is not a library member (membership defaults to
            // true), is hidden, muted, belongs to a disabled source, or fails the reading or
            // selected scope.
            if (work.isEmpty()
                    || !section.optBoolean(
                            "libraryMember", true)
                    || section.optBoolean(
                            "hiddenFromLibrary")
                    || muted.contains(work)
                    || !SourceConnections.urlEnabled(context, work)
                    || "reading".equals(scope)
                    && !reading(section)
                    || "selected".equals(scope)
                    && !selected.contains(work)) {
                continue;
            }
            worksInScope.add(work);
        }
        if (worksInScope.isEmpty()) return plan;

        ContentStore store = new ContentStore(context);
        Map<String, JSONObject> workItems = new HashMap<>();
        Set<String> eligibleItems = new HashSet<>();
        // Keys of every chapter whose work is in scope, used to spot their stored copies during
        // the summary scan.
        for (JSONObject chapter : chapters) {
            if (worksInScope.contains(
                    chapter.optString("work"))) {
                eligibleItems.add(LibraryUi.contentKey(chapter));
            }
        }
        Map<String, Boolean> readyCache = new HashMap<>();
        Map<String, Boolean> worksReady = new HashMap<>();
        boolean offline = "offline".equals(scope);
        // Stored content is scanned only when offline scope or the ready setting needs it.
        if (offline || ready) {
            store.forEachSummary(summary -> {
                String work = DownloadQueue.workKey(summary);
                if (!worksInScope.contains(work)) return;
                String key =
                        LibraryUi.contentKey(summary);
                // With ready on, stored copies of eligible chapters are kept by key for the
                // savedAt and readiness checks below.
                boolean selectedChapter =
                        ready
                                && eligibleItems.contains(key);
                if (selectedChapter) {
                    workItems.put(key, summary);
                }
                // In offline scope one ready chapter makes the whole work ready, so further checks
                // for that work are skipped once it is marked.
                if (!offline
                        || worksReady.getOrDefault(work, false)) {
                    return;
                }
                boolean chapterReady =
                        offlineReady(context, store, summary);
                // Results for eligible chapters are cached by id so the ready filter below does
                // not decode the same files again.
                if (selectedChapter) {
                    readyCache.put(summary.optString("id"),
                            chapterReady);
                }
                if (chapterReady) worksReady.put(work, true);
            });
        }
        Map<String, Set<String>> completedKeys =
                new HashMap<>();
        Map<String, JSONObject> latestByWork =
                new HashMap<>();
        // Collects completed chapter keys per work and the history entry with the largest readAt
        // per work.
        localState.forEach("history:", (unused, entry) -> {
            String work = entry.optString("work");
            if (!worksInScope.contains(work)) return;
            if (entry.optBoolean("complete")) {
                completedKeys.computeIfAbsent(
                        work,
                        value -> new HashSet<>())
                        .add(ReadOrder.key(
                                entry.optString("url")));
            }
            JSONObject previous =
                    latestByWork.get(work);
            if (previous == null
                    || previous.optLong("readAt")
                    < entry.optLong("readAt")) {
                latestByWork.put(work, entry);
            }
        });
        // Reading position per work, later used to drop chapters that come before it in ReadOrder.
        Map<String, String> positions = new HashMap<>();
        for (String work : worksInScope) {
            positions.put(work, LibraryUi.progressPosition(
                    context, localState, work,
                    LibraryUi.progressState(
                            context, localState, work),
                    latestByWork.get(work)));
        }
        for (JSONObject chapter : chapters) {
            String work = chapter.optString("work");
            // Offline scope also requires at least one ready stored chapter of the work.
            if (!worksInScope.contains(work)
                    || "offline".equals(scope)
                    && !worksReady.getOrDefault(work, false)) {
                continue;
            }
            String key = LibraryUi.contentKey(chapter);
            String url = chapter.optString("url");
            JSONObject section = sections.get(work);
            JSONObject item = workItems.get(key);
            // Chapters with no key or already marked complete in history are skipped.
            if (key.isEmpty()
                    || completedKeys.getOrDefault(
                            work, Collections.emptySet())
                    .contains(ReadOrder.key(url))) {
                continue;
            }
            String position =
                    positions.getOrDefault(work, "");
            String latestRead = section.optString("readThrough");
            // Skipped when before the progress position, or at or before the section's readThrough
            // chapter.
            if (!position.isEmpty()
                    && ReadOrder.before(url, position)
                    || !latestRead.isEmpty()
                    && (ReadOrder.key(url).equals(
                            ReadOrder.key(latestRead))
                    || ReadOrder.before(url, latestRead))) {
                continue;
            }
            long detected =
                    chapter.optLong("detectedAt");
            // An older detection passes only with ready on and a stored copy saved after since;
            // for example, with since 1000, detectedAt 900 and savedAt 1200 the chapter stays.
            if (detected < since
                    && (!ready
                    || item == null
                    || item.optLong("savedAt") < since)) {
                continue;
            }
            // A per-work watermark in the app settings hides chapters detected at or before it
            // unless they are currently active.
            if (detected <= prefs.getLong(
                    "notification.news:" + work, 0)
                    && !active.contains(key)) {
                continue;
            }
            // With ready on, a chapter needs a stored copy that offlineReady accepts, computed
            // once per item id.
            if (ready && (item == null
                    || !readyCache.computeIfAbsent(
                            item.optString("id"),
                            id -> offlineReady(
                                    context, store, item)))) {
                continue;
            }
            if (delivered.contains(key)
                    && !active.contains(key)) {
                continue;
            }
            // Active chapters shown again are not fresh, so reposting them cannot play a sound by
            // itself.
            plan.rows.add(new Row(chapter, section));
            if (!delivered.contains(key)) {
                plan.fresh.add(key);
            }
        }
        // Newest first, ties broken by key so the order is repeatable between runs.
        plan.rows.sort(Comparator
                .comparingLong((Row row) ->
                        row.detected).reversed()
                .thenComparing(row -> row.key));
        // A plan built while the owner changed is replaced by an empty one.
        return owner.equals(SourceWorkLinks.owner(
                context)) ? plan : new Plan(owner);
    }

    /**
     * Cancels the untagged ID, the tagged summary and any notification tagged TAG or
     * "chapter-news", covering both child and summary posts.
     */
    static void clear(Context context) {
        NotificationManager manager = context
                .getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.cancel(ID);
        manager.cancel(TAG, ID);
        for (StatusBarNotification item
                : manager.getActiveNotifications()) {
            if (TAG.equals(item.getTag())
                    || "chapter-news"
                    .equals(item.getTag())) {
                manager.cancel(item.getTag(),
                        item.getId());
            }
        }
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT means one dismiss intent exists, and each
     * post replaces its owner extra.
     */
    static PendingIntent dismissIntent(
            Context context, String owner) {
        return PendingIntent.getBroadcast(context,
                ID, new Intent(context,
                        HubChapterAlertsDismiss.class)
                        .setAction(DISMISS)
                        .putExtra("owner", owner),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the localized chapter and work totals joined by a middle dot, used for both summary
     * text and content text.
     */
    static String count(Context context,
                        int chapters,
                        int works) {
        return Localization.text(context,
                "Новых глав: ") + chapters
                + " · " + Localization.text(context,
                "Произведений: ") + works;
    }

    /**
     * appeared is the time compared with the stored lastAlert for the sound interval. The whole
     * post and ledger update run under LOCK so concurrent emits cannot interleave their writes.
     */
    static void emit(Context context,
                     Plan plan,
                     long appeared) {
        synchronized (LOCK) {
            if (!plan.owner.equals(
                    SourceWorkLinks.owner(context))) {
                return;
            }
            // Turned off or nothing to show: clear the notifications and empty active, keeping
            // delivered so old chapters do not return.
            if (!AppSettings.prefs(context).getBoolean(
                    "notifyNewChapters",
                    true)
                    || plan.rows.isEmpty()) {
                clear(context);
                ledger(context, plan.owner).edit()
                        .putString("active", "[]")
                        .commit();
                return;
            }
            // Without permission the ledger is left untouched, so the same chapters stay fresh for
            // a later run.
            if (!permitted(context)) return;
            SharedPreferences prefs =
                    AppSettings.prefs(context);
            SharedPreferences state =
                    ledger(context, plan.owner);
            Map<String, List<Row>> groups =
                    plan.groups();
            boolean summary = prefs.getBoolean(
                    SUMMARY, true);
            int interval = prefs.getInt(INTERVAL, 30);
            // Sound needs at least one fresh chapter and either no earlier alert or a full
            // interval since it; with interval 30 and lastAlert 20 minutes before appeared, the
            // post goes to the quiet channel, while interval 0 allows sound on every fresh post.
            boolean allowSound = !plan.fresh.isEmpty()
                    && (state.getLong(
                            "lastAlert", 0) == 0
                    || appeared - state.getLong(
                    "lastAlert", 0)
                    >= interval * 60_000L);
            // The sound preference and quiet hours can silence the post even when the interval
            // allows it.
            boolean play = prefs.getBoolean(SOUND, true)
                    && !HubNotifications.quiet(context);
            NotificationManager manager =
                    context.getSystemService(
                            NotificationManager.class);
            // Both channels are registered each time; the chosen channel's importance is what
            // makes the post audible or quiet.
            manager.createNotificationChannel(
                    new NotificationChannel("chapter-news",
                            Localization.text(context,
                                    "Новые главы"),
                            NotificationManager
                                    .IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(
                    new NotificationChannel(
                            "chapter-news-quiet",
                            Localization.text(context,
                                    "Новые главы · тихо"),
                            NotificationManager
                                    .IMPORTANCE_LOW));
            String channel = allowSound && play
                    ? "chapter-news"
                    : "chapter-news-quiet";
            // Ids of the children posted in this run, used to remove children of works no longer
            // shown.
            Set<Integer> active = new HashSet<>();
            List<String> children =
                    new ArrayList<>();
            int index = 0;
            for (List<Row> items : groups.values()) {
                Row row = items.get(0);
                index++;
                // Only the first works are listed and posted individually.
                if (index > MAX_CHILDREN) continue;
                children.add(row.title + " · "
                        + items.size());
                // In summary mode the first works are only listed as inbox lines and no child is
                // posted.
                if (summary) continue;
                // The id is derived from the work id, so a later run replaces that work's child
                // instead of adding another.
                int id = row.work.hashCode();
                active.add(id);
                // GROUP_ALERT_SUMMARY keeps children silent, so only the summary can alert.
                Notification.Builder child =
                        new Notification.Builder(
                                context, channel)
                                .setSmallIcon(R.drawable.ic_reader)
                                .setContentTitle(row.title)
                                .setContentText(Localization.text(context,
                                        "Новых глав: ")
                                        + items.size())
                                .setGroup(GROUP)
                                .setGroupAlertBehavior(
                                        Notification.GROUP_ALERT_SUMMARY)
                                .setOnlyAlertOnce(true)
                                .setAutoCancel(true)
                                .setContentIntent(
                                        HubNotifications
                                                .action(context,
                                                        row.work,
                                                        "details"))
                                .addAction(R.drawable.ic_reader,
                                        Localization.text(context,
                                                "Читать"),
                                        HubNotifications
                                                .action(context,
                                                        row.work,
                                                        "read"))
                                .addAction(
                                        android.R.drawable
                                                .stat_sys_download,
                                        Localization.text(context,
                                                "Скачать"),
                                        HubNotifications
                                                .action(context,
                                                        row.work,
                                                        "download"));
                manager.notify(TAG, id, child.build());
            }
            // Removes children under TAG whose work was not posted this run, sparing the summary
            // ID, and anything posted under the "chapter-news" tag.
            for (StatusBarNotification old
                    : manager.getActiveNotifications()) {
                if ((TAG.equals(old.getTag())
                        && old.getId() != ID
                        && !active.contains(old.getId()))
                        || "chapter-news"
                        .equals(old.getTag())) {
                    manager.cancel(old.getTag(),
                            old.getId());
                }
            }
            Notification.InboxStyle style =
                    new Notification.InboxStyle();
            for (String child : children) {
                style.addLine(child);
            }
            style.setSummaryText(count(context,
                    plan.rows.size(), groups.size()));
            // setOnlyAlertOnce(!allowSound) keeps an update of an existing summary silent unless
            // sound is allowed; deleting the summary fires dismissIntent, which empties active for
            // this owner.
            Notification.Builder builder =
                    new Notification.Builder(context,
                            channel)
                            .setSmallIcon(R.drawable.ic_reader)
                            .setContentTitle(Localization.text(context, prefs.getBoolean(READY, false)
                                    ? "Новые главы готовы офлайн"
                                    : "Skazka Hub · новые главы"))
                            .setContentText(count(context,
                                    plan.rows.size(),
                                    groups.size()))
                            .setStyle(style)
                            .setNumber(plan.rows.size())
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(
                                    !allowSound)
                            .setContentIntent(
                                    HubNotifications
                                            .action(context,
                                                    "", "updates"))
                            .setDeleteIntent(
                                    dismissIntent(
                                            context,
                                            plan.owner))
                            .addAction(R.drawable.ic_reader,
                                    Localization.text(context,
                                            "Открыть обновления"),
                                    HubNotifications
                                            .action(context,
                                                    "", "updates"))
                            .addAction(
                                    android.R.drawable
                                            .ic_menu_preferences,
                                    Localization.text(context,
                                            "Настройки уведомлений"),
                                    HubNotifications
                                            .action(context,
                                                    "", "notification-settings"));
            // The summary joins the group only when children were posted.
            if (!summary) {
                builder.setGroup(GROUP).setGroupSummary(true)
                        .setGroupAlertBehavior(
                                Notification
                                        .GROUP_ALERT_SUMMARY);
            }
            // The owner is checked again right before posting; a SecurityException from posting
            // skips the ledger update entirely.
            try {
                if (!plan.owner.equals(
                        SourceWorkLinks.owner(context))) {
                    return;
                }
                manager.notify(TAG, ID, builder.build());
                // The untagged ID is cancelled after the tagged post, the same as clear does.
                manager.cancel(ID);
                Set<String> delivered = strings(
                        state.getString(
                                "delivered", "[]"));
                Set<String> activeKeys = new LinkedHashSet<>();
                // Delivered keeps only keys still present among chapter entries, then gains every
                // shown row; active becomes exactly the shown rows, so dismissing later hides just
                // these.
                delivered.retainAll(plan.known);
                for (Row row : plan.rows) {
                    delivered.add(row.key);
                    activeKeys.add(row.key);
                }
                SharedPreferences.Editor edit =
                        state.edit()
                                .putString("delivered",
                                        encoded(delivered))
                                .putString("active",
                                        encoded(activeKeys));
                // lastAlert moves only when the audible channel was used, so quiet posts do not
                // restart the sound interval.
                if (allowSound && play) {
                    edit.putLong("lastAlert", appeared);
                }
                edit.commit();
            } catch (SecurityException ignored) {
            }
        }
    }
}
