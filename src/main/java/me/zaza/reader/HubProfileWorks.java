/*
 * Shows a profile's list of works, such as reading history, as compact cards loaded one page at a
 * time. show() creates a Shelf, which adds a titled section; each next() merges PAGE_SIZE entries
 * with locally stored work state on CoverLoader.LOCAL, then adds the cards on the UI thread and
 * appends a "more" button while entries remain. A Shelf records the activity's open generation and
 * owner when it is built, and current() is checked before and after the background step, so
 * results are dropped once the screen was reopened, the account changed or the activity is
 * closing.
 */
package me.zaza.reader;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubProfileWorks {
    static final int PAGE_SIZE = 12;
    /**
     * Copied into each card, with the entry's value taking precedence over the local one.
     */
    static final String[] FIELDS = {
        "kind", "sourceId", "workType", "type", "publicationStatus", "completed"
    };

    private HubProfileWorks() {
    }

    static void show(LibraryUi ui, LinearLayout body,
            JSONArray entries, String title, String kind, Runnable back) {
        // Null or empty input adds nothing at all, not even the section title.
        if (entries == null || entries.length() == 0) return;
        new Shelf(ui, body, entries, title, kind, back).next();
    }

    static final class Shelf {
        final LibraryUi ui;
        final LinearLayout body;
        final LinearLayout block;
        final JSONArray entries;
        final String kind;
        final Runnable back;
        final long generation;
        final String owner;
        int offset;
        /**
         * Set while a page is loading so repeated taps cannot start overlapping loads of the same
         * range.
         */
        boolean busy;
        Button more;

        Shelf(LibraryUi ui, LinearLayout body, JSONArray entries, String title,
                String kind, Runnable back) {
            this.ui = ui;
            this.entries = entries;
            this.kind = kind;
            this.back = back;
            generation = ui.activity.openGeneration;
            owner = HubCommunityClient.owner(ui.activity);
            block = HubWorkCardUi.section(ui, body, title, "hub:profile-works:" + kind);
            // Cards go into this inner layout, so the status line and the "more" button, added to
            // block, always stay below every card.
            this.body = new LinearLayout(ui.activity);
            this.body.setOrientation(LinearLayout.VERTICAL);
            block.addView(this.body);
        }

        boolean current() {
            return !ui.activity.isDestroyed() && !ui.activity.isFinishing()
                && generation == ui.activity.openGeneration
                && owner.equals(HubCommunityClient.owner(ui.activity));
        }

        void next() {
            if (busy || offset >= entries.length() || !current()) return;
            busy = true;
            // The old button is removed before loading and a new one added afterwards, keeping it
            // at the bottom.
            if (more != null) {
                block.removeView(more);
                more = null;
            }
            int start = offset;
            // Example with 30 entries: pages cover 0–12, 12–24 and 24–30; after the third, offset
            // is 30 and no button is added.
            int end = Math.min(entries.length(), start + PAGE_SIZE);
            TextView status = ui.text(text(ui, "Загрузка обложек…",
                "Loading covers…"), 13, 0xffa2b2bc);
            block.addView(status);
            CoverLoader.LOCAL.execute(() -> {
                // The lookups below must not run on the main thread; this throws if the executor
                // ever runs the task there.
                if (Looper.myLooper() == Looper.getMainLooper())
                    throw new IllegalStateException("profile_metadata_on_main");
                ArrayList<JSONObject> cards = new ArrayList<>();
                ArrayList<String> dates = new ArrayList<>();
                LocalState state = new LocalState(ui.activity);
                for (int index = start; index < end; index++) {
                    JSONObject entry = entries.optJSONObject(index);
                    // A non-object entry is treated as a plain work reference and wrapped as
                    // {"work": value}.
                    if (entry == null) {
                        entry = new JSONObject();
                        HubCommunityUi.put(entry, "work", entries.optString(index));
                    }
                    String work = entry.optString("work", entry.optString("url"));
                    // Entries without "work" or "url" are skipped, so a page can yield fewer than
                    // PAGE_SIZE cards.
                    if (work.isEmpty()) continue;
                    JSONObject local = new JSONObject();
                    // A failed local lookup leaves an empty object, so the card uses server data
                    // only.
                    try {
                        local = state.get("work:" + work);
                    } catch (Exception ignored) {
                    }
                    JSONObject card = card(entry, local);
                    if (card.optString("title").isEmpty()) {
                        HubCommunityUi.put(card, "title",
                            text(ui, "Произведение", "Work"));
                    }
                    cards.add(card);
                    // Kept parallel to cards by index; only the history shelf shows a read date.
                    dates.add(kind.equals("history")
                        ? readDate(ui, entry.opt("updated_at")) : "");
                }
                ui.activity.runOnUiThread(() -> {
                    // A stale shelf returns here with busy still set, so it never loads another
                    // page.
                    if (!current()) return;
                    block.removeView(status);
                    for (int i = 0; i < cards.size(); i++) {
                        JSONObject card = cards.get(i);
                        String url = card.optString("url");
                        HubWorkCardUi.compact(ui, body, card, dates.get(i), () -> {
                            ui.workBack = back;
                            ui.details(url);
                        });
                    }
                    // Offset advances only after the cards are on screen, so a dropped result does
                    // not skip entries.
                    offset = end;
                    busy = false;
                    if (offset < entries.length()) {
                        more = ui.action(block,
                            text(ui, "Показать ещё", "Show more"), this::next);
                        more.setTag("hub:profile-works:" + kind + ":more");
                    }
                });
            });
        }
    }

    static String text(LibraryUi ui, String ru, String en) {
        return "ru".equals(Localization.effectiveLanguage(ui.activity)) ? ru : en;
    }

    static long timestamp(Object value) {
        // Null, JSON null and unparseable values become 0, which readDate turns into an empty
        // string.
        if (value == null || value == JSONObject.NULL) return 0;
        String raw = String.valueOf(value).trim();
        try {
            // Ten digits are read as seconds and 11 to 13 as milliseconds; e.g. "1700000000"
            // becomes 1700000000000. Anything else must be an ISO-8601 instant.
            if (raw.matches("[0-9]{10,13}")) {
                long number = Long.parseLong(raw);
                return raw.length() == 10 ? Math.multiplyExact(number, 1000L) : number;
            }
            return Instant.parse(raw).toEpochMilli();
        } catch (Exception ignored) {
            return 0;
        }
    }

    static String readDate(LibraryUi ui, Object value) {
        long stamp = timestamp(value);
        if (stamp <= 0) return "";
        // The date format follows the app's effective language rather than the system locale.
        Locale locale = Locale.forLanguageTag(
            Localization.effectiveLanguage(ui.activity));
        return text(ui, "Читали ", "Read ")
            + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT, locale).format(new Date(stamp));
    }

    static JSONObject card(JSONObject entry, JSONObject local) {
        JSONObject card = new JSONObject();
        String url = entry.optString("work", entry.optString("url"));
        HubCommunityUi.put(card, "url", url);
        String serverTitle = entry.optString("title");
        String localTitle = local.optString("title");
        // The server title wins unless it is empty or just the URL; otherwise the local title is
        // used, unless it too equals the URL, which leaves it empty for the placeholder added by
        // next().
        HubCommunityUi.put(card, "title",
            !serverTitle.isEmpty() && !serverTitle.equals(url) ? serverTitle
                : localTitle.equals(url) ? "" : localTitle);
        for (String field : FIELDS) {
            Object value = entry.has(field) ? entry.opt(field) : local.opt(field);
            if (value != null && value != JSONObject.NULL)
                HubCommunityUi.put(card, field, value);
        }
        // The entry's cover is preferred and the local one is the fallback; the result is stored
        // under both keys.
        String cover = CatalogCoverPolicy.url(entry);
        if (cover.isEmpty()) cover = CatalogCoverPolicy.url(local);
        if (!cover.isEmpty()) {
            HubCommunityUi.put(card, "cover", cover);
            HubCommunityUi.put(card, "catalogCover", cover);
        }
        return card;
    }
}
