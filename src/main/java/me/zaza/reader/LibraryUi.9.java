/*
 * Drives the library's work-card screens: it remembers which work, section and scroll offset are
 * showing, and routes a section name to the matching details, preview, history or chapter view.
 * After each rebuild it restores the scroll position, and it watches stored work and content
 * records so the card refreshes when they change. It also decides whether opening a chapter should
 * replay a saved history position. It runs the status, collection and add-by-link dialogs, and
 * merges published and downloaded chapters into one list sorted by the numbers in their URLs.
 */
package me.zaza.reader;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {

    final MainActivity a;
    final LocalState db;
    String work = "";
    String category = "Все";
    /**
     * Chapter selection belongs to selectionWork; switching source clears the set and moves
     * selectionWork to the new URL so no selection carries across works.
     */
    final Set<String> selectedChapters = new HashSet<>();
    String selectionWork = "";
    LibraryWorkGroups.Index libraryGroups =
            new LibraryWorkGroups.Index(Collections.emptyList(), "guest");
    HubReadingHistoryUi readingHistory;
    /**
     * Compared with workCardRevision in watchWorkCard; any difference forces an immediate refresh
     * of a freshly built card.
     */
    final AtomicLong libraryRevision = new AtomicLong();
    /**
     * Replaced by workCardReturn's closure with the origin captured when that closure was made.
     */
    Runnable workBack = () -> home();
    long workCardRevision;
    /**
     * The default "main" section falls through to details() in showWorkCardSection.
     */
    String workCardUrl = "", workCardSection = "main";
    int workCardOffset;
    Runnable workCardOrigin;

    /**
     * Origin, snapshot, section and offset are copied now, so the returned runnable brings back
     * this moment's card even after the fields change. If the snapshot is for the same URL it
     * reopens that exact state; otherwise it rebuilds from the saved section and offset.
     */
    Runnable workCardReturn(String workUrl) {
        Runnable origin = workCardOrigin;
        HubWorkCardState snapshot = HubWorkCardState.capture(this);
        String section = workCardSection;
        int offset = workCardOffset;
        return () -> {
            workBack = origin;
            if (snapshot != null && snapshot.url.equals(workUrl)) snapshot.reopen(this);
            else showWorkCardSection(workUrl, section, offset);
        };
    }

    void showWorkCardSection(String workUrl, String section, int offset) {
        // Global history sections reuse readingHistory only when it is unscoped (empty scopeWork);
        // a work-scoped instance is replaced.
        if (section.equals("global-history")
                || section.equals("global-history-all")) {
            if (readingHistory == null || !readingHistory.scopeWork.isEmpty()) readingHistory = new HubReadingHistoryUi(this);
            readingHistory.show(offset, section.equals("global-history-all"));
            return;
        }
        // History and chapter sections return early because they take the offset themselves; only
        // details, preview and main reach the posted scroll below.
        if (section.equals("details")) workDetails(workUrl);
        else if (section.equals("preview")) chapterPreview(workUrl);
        else if (section.equals("history-latest")) { historyScoped(workUrl, offset, false); return; }
        else if (section.equals("history")) { history(workUrl, offset); return; }
        else if (section.equals("chapters") || section.equals("selection")) { chapters(workUrl, offset, section.equals("selection")); return; }
        else details(workUrl);
        // The scroll is posted so it runs after layout. It is dropped if another screen opened
        // (generation changed), the card now shows another work, or the root was detached.
        // workCardOffset then stores the position the ScrollView actually accepted.
        long revision = a.openGeneration; View root = a.content.getChildCount() == 0 ? null : a.content.getChildAt(0);
        if (root instanceof ScrollView) root.post(() -> {
            if (revision != a.openGeneration || !workUrl.equals(workCardUrl) || root.getParent() != a.content) return;
            ((ScrollView) root).scrollTo(0, Math.max(0, offset)); workCardOffset = ((ScrollView) root).getScrollY();
        });
    }

    /**
     * Moves the open card to a linked source of the same work, keeping section and scroll.
     */
    void switchWorkCardSource(String origin, String target, String section) {
        if (origin.equals(target)) return;
        // A history view scoped to the origin in latest-only mode (all false) stays latest-only on
        // the target instead of widening to full work history.
        String actualSection = section.equals("history") && readingHistory != null
                && !readingHistory.all && readingHistory.scopeWork.equals(origin) ? "history-latest" : section;
        HubWorkCardState snapshot = HubWorkCardState.capture(this);
        int nextOffset = snapshot == null ? workCardOffset : snapshot.offset;
        selectedChapters.clear(); selectionWork = target;
        // The chosen source is remembered per owner and per work group, keyed
        // library.source.<owner>:<group key>.
        a.getPreferences(0).edit().putString("library.source."
                + SourceWorkLinks.owner(a) + ":" + libraryGroups.key(target), target).apply();
        showWorkCardSection(target, actualSection, nextOffset);
    }

    /**
     * Subscribes the card to the work: and content: records of every URL in the work's group, so a
     * change in any linked source refreshes it.
     */
    void watchWorkCard(View card, String workUrl, Runnable listener) {
        List<String> urls = libraryGroups.urls(workUrl); List<String> keys = new ArrayList<>();
        for (String url : urls) { keys.add("work:" + url); keys.add("content:" + url); }
        LibraryRecordWatch watch = new LibraryRecordWatch(a, db, card, () -> {
            // The snapshot and identity are taken before the listener rebuilds the card. The
            // snapshot is restored only if the identity is unchanged afterwards, so another
            // account's view never gets this scroll state.
            HubWorkCardState snapshot = HubWorkCardState.capture(this); String signature = ReaderStateWrites.identity(a);
            if (!workUrl.equals(workCardUrl) || !card.isAttachedToWindow()) return;
            listener.run(); if (snapshot != null && signature.equals(ReaderStateWrites.identity(a)))
                snapshot.restore(this);
        }, keys.toArray(new String[0]));
        // A stale revision means records changed before the watch existed, so the change handler
        // is fired once right away.
        if (workCardRevision != libraryRevision.get()) watch.onChanged("work:" + workUrl);
        for (String url : urls) ChapterUpdates.hydrate(a, url, null);
    }

    /**
     * details, chapterPreview and workDetails each build the card shell for their section via
     * workCard, then fill it with HubWorkDetailsUi.
     */
    void details(String workUrl) {
        LinearLayout card = workCard(workUrl, "main");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).main(card);
    }

    void chapterPreview(String workUrl) {
        LinearLayout card = workCard(workUrl, "preview");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).chapterPreview(card);
    }

    void workDetails(String workUrl) {
        LinearLayout card = workCard(workUrl, "details");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).show(card);
    }

    /**
     * Returns the full content of the first stored summary belonging to the work whose content is
     * still found, in the store's summary order; null when none qualifies.
     */
    JSONObject findFirst(String workUrl) {
        for (JSONObject item : a.contentStore.summaries()) {
            if (a.workOf(item).equals(workUrl)) {
                JSONObject content = a.contentStore.find(item.optString("id"));
                if (content != null) return content;
            }
        }
        return null;
    }

    void openChapterFile(JSONObject content) {
        String contentId = content.optString("id");
        SharedPreferences preferences = a.getPreferences(0);
        // Any locally saved reader field for this chapter means local progress exists and history
        // must not override it.
        boolean hasField = !preferences.getString("readerState:" + contentId, "").isEmpty()
                || preferences.contains("page:" + contentId) || preferences.contains("anchor:" + contentId)
                || preferences.contains("position:" + contentId);
        JSONObject history = db.get("history:" + contentId);
        ContentKind kind = ContentDescriptor.from(content).kind;
        JSONArray pages = content.optJSONArray("pages");
        int page = history.optInt("page", -1);
        // Progress is valid only when it can be applied. For an image, 10 pages with history page
        // 10 is out of range, so the chapter opens normally. Text and mixed content need a stored
        // position of 0 or more.
        boolean progress = kind == ContentKind.IMAGE
                ? pages != null && page >= 0 && page < pages.length()
                : (kind == ContentKind.TEXT || kind == ContentKind.MIXED)
                && history.has("position")
                && history.optLong("position", -1L) >= 0L;
        // A history entry without an id counts as this chapter's; an entry for a different id
        // never restores.
        if (!hasField && history.optString("id", contentId).equals(contentId) && progress) openHistory(content, history);
        else a.openOffline(content);
    }

    /**
     * Opens the chapter, then retries every 100 ms while the reader is still restoring, up to 100
     * tries (about ten seconds), before giving up with a toast. It stops silently if another open
     * started or a different chapter object became active.
     */
    void openHistory(JSONObject item, int page) {
        a.remoteRestoring = true; a.openOffline(item); long revision = a.openGeneration;
        Runnable restore = new Runnable() {
            int attempts;
            @Override
            public void run() {
                if (revision != a.openGeneration || a.activeChapter != item) return;
                if (a.restoring) {
                    if (++attempts < 100) a.handler.postDelayed(this, 100);
                    else { a.remoteRestoring = false; a.toast("Не удалось восстановить позицию истории"); }
                    return;
                }
                a.applyRemotePage(item, page); a.remoteRestoring = false;
                // observedPage is reset to -1 and readerTouched set before savePosition, so the
                // applied page is saved as the new position.
                a.readerTouched = true; a.observedPage = -1; a.savePosition();
            }
        };
        a.handler.post(restore);
    }

    /**
     * Video shows episode heading and play time. Text and mixed show a rounded percent clamped to
     * 0–100, with 0 when total is unknown and 100 when complete; 333 of 1000 gives 33 %. Others
     * show a 1-based page: stored page 4 with total 20 gives "5 / 20".
     */
    String historyProgressLabel(JSONObject entry) {
        ContentProgress progress = ContentProgress.fromJson(entry);
        if (progress.kind == ContentKind.VIDEO) return EpisodeTitle.heading(entry.optString("url"),
                entry.optString("title")) + " · " + MediaCore.time(progress.position);
        if (progress.kind == ContentKind.TEXT || progress.kind == ContentKind.MIXED) {
            long percent = progress.total > 0
                    ? Math.max(0, Math.min(100, Math.round(progress.position * 100d / progress.total))) : 0;
            String kind = progress.kind == ContentKind.MIXED ? "смешанное" : "текст";
            return kind + " · " + (progress.complete ? 100 : percent) + " %";
        }
        int page = Math.max(1, entry.optInt("page") + 1), total = entry.optInt("total");
        boolean en = "en".equals(Localization.effectiveLanguage(a));
        return total > 0 ? page + " / " + total + (en ? " pages" : " стр.")
                : (en ? "Page " : "Стр. ") + page;
    }

    JSONObject historyLocal(JSONObject entry) {
        // The id comes from "id", falling back to "contentId"; an empty id skips the store and
        // looks the entry up by its url.
        String id = entry.optString("id", entry.optString("contentId"));
        JSONObject content = id.isEmpty() ? null : a.contentStore.find(id);
        return content == null ? find(entry.optString("url")) : content;
    }

    /**
     * Image-style kinds restore by page. For text and mixed, the history progress is written under
     * the same readerState key openChapterFile checks, before the chapter opens. If building that
     * state fails, the chapter still opens without it.
     */
    void openHistory(JSONObject item, JSONObject entry) {
        ContentKind kind = ContentDescriptor.from(item).kind;
        if (kind != ContentKind.TEXT && kind != ContentKind.MIXED) {
            openHistory(item, entry.optInt("page")); return;
        }
        try {
            ReaderState state = new ReaderState(ContentProgress.fromJson(entry), null);
            a.getPreferences(0).edit().putString("readerState:"
                    + item.optString("id"), state.toJson().toString()).apply();
        } catch (Exception ignored) {}
        a.openOffline(item);
    }

    void history(String historyWork) { history(historyWork, 0); }

    void history(String historyWork, int offset) {
        // An empty work always gets a new unscoped history rather than reusing a scoped one.
        if (historyWork.isEmpty()) { readingHistory = new HubReadingHistoryUi(this); readingHistory.show(offset, false); return; }
        historyScoped(historyWork, offset, true);
    }

    void historyLatest(String historyWork) { historyScoped(historyWork, 0, false); }

    void historyScoped(String historyWork, int offset, boolean fullWork) {
        // The existing history view is reused only when scoped to the same work; fullWork picks
        // full or latest-only listing.
        if (readingHistory == null || !readingHistory.scopeWork.equals(historyWork)) readingHistory = new HubReadingHistoryUi(this, historyWork);
        readingHistory.show(offset, fullWork);
    }

    void category(String workUrl) {
        // The labels are adjusted per work on a clone, so CATEGORIES keeps the canonical values.
        // The picked index maps back to CATEGORIES[which] and is applied to every URL in the
        // group.
        String[] statuses = CATEGORIES.clone();
        for (int statusIndex = 0; statusIndex < statuses.length; statusIndex++) {
            statuses[statusIndex] = EpisodeUi.category(workUrl, statuses[statusIndex]);
        }
        choices("Организация произведения", new String[]{
                (EpisodeUi.video(workUrl) ? "Статус просмотра" : "Статус чтения"), "Коллекции", "Новая коллекция"},
                () -> new AlertDialog.Builder(a).setTitle(EpisodeUi.video(workUrl)
                ? "Статус просмотра" : "Статус чтения").setItems(statuses,
                (d, which) -> { applyStatus(libraryGroups.urls(workUrl), CATEGORIES[which], false); details(workUrl); })
                        .setNegativeButton("Отмена", null).show(), () -> editCollections(workUrl),
                () -> newCategoryForWork(workUrl));
    }

    void editCollections(String workUrl) {
        List<String> names = customCategories();
        // With no custom collections yet, the user goes straight to creating one.
        if (names.isEmpty()) { newCategoryForWork(workUrl); return; }
        Set<String> current = userCategories(workItem(workUrl));
        boolean[] checked = new boolean[names.size()];
        // The checked array is changed by the dialog's listener and read on save, so it holds the
        // final ticks.
        for (int categoryIndex = 0; categoryIndex < checked.length; categoryIndex++) checked[categoryIndex] = current.contains(names.get(categoryIndex));
        new AlertDialog.Builder(a).setTitle("Коллекции")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, index, isChecked) -> checked[index] = isChecked)
                .setPositiveButton("Сохранить", (d, which) -> {
                    for (String url : libraryGroups.urls(workUrl)) try {
                        // Each linked URL gets a copy of the work item with its own url.
                        // Collections are replaced wholesale, the work becomes a library member
                        // and any hidden mark is removed. A failing URL is skipped and the others
                        // are still saved.
                        JSONObject item = new JSONObject(workItem(url).toString());
                        item.put("url", url); JSONArray selected = new JSONArray();
                        for (int nameIndex = 0; nameIndex < names.size(); nameIndex++) if (checked[nameIndex]) selected.put(names.get(nameIndex));
                        item.put("userCategories", selected).put("libraryMember", true).remove("hiddenFromLibrary");
                        db.put("work:" + url, item);
                    } catch (Exception ignored) {}
                    details(workUrl);
                }).setNeutralButton("Новая", (d, which) -> newCategoryForWork(workUrl))
                .setNegativeButton("Отмена", null).show();
    }

    void newCategoryForWork(String workUrl) {
        EditText input = new EditText(a);
        input.setHint("Название коллекции"); input.setSingleLine(true);
        new AlertDialog.Builder(a).setTitle("Новая коллекция").setView(input)
                .setPositiveButton("Добавить", (d, which) -> {
                    // The new collection is added for every URL in the group, then the details
                    // card is rebuilt to show it.
                    addCategory(libraryGroups.urls(workUrl), input.getText().toString());
                    details(workUrl);
                }).setNegativeButton("Отмена", null).show();
    }

    void add() {
        // The identity is captured when the sheet opens; Open ignores taps once the activity is
        // ending, the identity changed or the sheet closed.
        String identity = ReaderStateWrites.identity(a);
        HubSheet.panel(a, Localization.text(a, "Добавить по ссылке"), (dialog, c) -> {
            c.setTag("hub:library-add"); String intent = Localization.text(a, "Ссылка на произведение");
            TextView intentLabel = text(intent, 14, 0xFFEDF2F2); HubTheme.linearTextSize(intentLabel, 14f);
            HubTheme.lineBox(intentLabel, 1.38f); c.addView(intentLabel, new LinearLayout.LayoutParams(-1, -2));
            EditText url = new EditText(a); url.setSingleLine(true);
            url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            url.setHint("https://…"); url.setContentDescription(intent); url.setTag("hub:library-add:url");
            HubTheme.input(url); HubTheme.linearTextSize(url, 14f); HubTheme.lineBox(url, 1.38f);
            // Extra padding is added to the padding the input style already set, not put in its
            // place.
            url.setPadding(dp(11), dp(9) + url.getPaddingTop(), dp(11), dp(9) + url.getPaddingBottom());
            LinearLayout.LayoutParams fi = new LinearLayout.LayoutParams(-1, -2); fi.topMargin = dp(5); c.addView(url, fi);
            // The ring is drawn on the sheet surface's overlay, two levels above the container,
            // sized to the whole surface. The field rectangle is mapped into surface coordinates
            // and grown 3 dp outward, so the ring sits outside the field.
            ViewGroup surface = (ViewGroup) c.getParent().getParent();
            // Focus ring drawn in the sheet's overlay around the URL field
            Drawable focus = new Drawable() {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Rect rect = new Rect(); final RectF outline = new RectF();
                @Override public void draw(Canvas canvas) { if (!url.hasFocus()) return; url.getDrawingRect(rect);
                    surface.offsetDescendantRectToMyCoords(url, rect); outline.set(rect); outline.inset(-dp(3), -dp(3));
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(HubTheme.color(0xFF9CDECB));
                    canvas.drawRoundRect(outline, dp(15), dp(15), paint); }
                @Override public void setAlpha(int value) {} @Override public void setColorFilter(ColorFilter filter) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } };
            url.setOnFocusChangeListener((view, focused) -> {
                if (focused) { focus.setBounds(0, 0, surface.getWidth(), surface.getHeight());
                    surface.getOverlay().add(focus); } else surface.getOverlay().remove(focus); });
            // The overlay has fixed bounds, so they follow surface layout changes while the field
            // is focused.
            surface.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (url.hasFocus()) focus.setBounds(0, 0, right - left, bottom - top); });
            LinearLayout actions = new LinearLayout(a); actions.setBaselineAligned(false);
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2); row.topMargin = dp(10); c.addView(actions, row);
            Button cancel = chip("Отмена", dialog::dismiss); cancel.setTag("hub:library-add:cancel");
            HubTheme.button(cancel, false); actions.addView(cancel, new LinearLayout.LayoutParams(0, -1, 1));
            Button open = chip("Открыть", () -> {
                if (a.isDestroyed() || a.isFinishing()
                        || !identity.equals(ReaderStateWrites.identity(a)) || !dialog.isShowing()) return;
                // Only an enabled supported site goes further. The address is reduced to its work
                // URL and must pass workUrl, otherwise the thrown exception leads to the toast.
                // Membership is recorded before the catalog opens.
                String address = url.getText().toString().trim(); if (UrlPolicy.site(address)
                        && SourceConnections.urlEnabled(a, address)) { try {
                            String work = SyncPolicy.work(address);
                            if (!ZazaSource.workUrl(work)) throw new Exception(); dialog.dismiss();
                            db.member(work); a.catalog.open(new JSONObject().put("url", work));
                        } catch (Exception invalid) {
                            a.toast("Нужна ссылка на произведение подключённого источника"); }
                } else if (!address.matches("https?://\\S+")) {
                    String prompt = Localization.text(a, "Введите полную ссылку");
                    intentLabel.setText(prompt); url.setContentDescription(prompt); url.setHint("");
                } else a.toast("Нужна HTTPS-ссылка поддерживаемого источника"); });
            open.setTag("hub:library-add:open"); HubTheme.button(open, true);
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0, -1, 1);
            openParams.setMarginStart(dp(8)); actions.addView(open, openParams); });
    }

    /**
     * Published chapters from the work record come first; downloaded summaries with the same key
     * then replace them, keeping the earlier position in the map. Summaries with an empty key are
     * dropped. The merged list is sorted by natural URL order; the sort is stable, so ties keep
     * insertion order.
     */
    List<JSONObject> chapterList(String workUrl) {
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        JSONArray published = db.get("work:" + workUrl).optJSONArray("chapters");
        if (published != null) for (int index = 0; index < published.length(); index++) {
            JSONObject item = published.optJSONObject(index);
            if (item != null) byKey.put(contentKey(item), item);
        }
        for (JSONObject summary : a.contentStore.summaries()) {
            if (!a.workOf(summary).equals(workUrl)) continue;
            String key = contentKey(summary);
            if (!key.isEmpty()) byKey.put(key, summary);
        }
        List<JSONObject> result = new ArrayList<>(byKey.values());
        result.sort((left, right) -> natural(left.optString("url"), right.optString("url")));
        return result;
    }

    /**
     * Compares numbers found in both strings pair by pair, decimals included. "ch-2" sorts before
     * "ch-10", since 2 < 10, while "1.5" sorts after "1.10", since 1.5 > 1.1. When one string runs
     * out of numbers or all pairs are equal, plain string order decides.
     */
    static int natural(String left, String right) {
        Matcher leftMatcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(left);
        Matcher rightMatcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(right);
        while (leftMatcher.find() && rightMatcher.find()) {
            int compared = Double.compare(Double.parseDouble(leftMatcher.group()), Double.parseDouble(rightMatcher.group()));
            if (compared != 0) return compared;
        }
        return left.compareTo(right);
    }

}
