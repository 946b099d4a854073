/*
 * Builds the library screens for saved works: grid cards and list rows with progress and badges,
 * an inline home detail panel, a source picker for works grouped across several source URLs, a
 * multi-select mode, and batched background edits with undo. Cards read work JSON from
 * libraryGroups and homeKnown, and taps and long presses route through workTap and workHold either
 * to selection toggles or to detail views. The chosen source per group is stored in activity
 * preferences under an owner-and-group key that both preferredSources and selectSource use.
 * libraryEdit writes on ReaderStateWrites.EXEC under LocalState.LOCK, then posts back to the
 * handler to reindex and redraw.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    /**
     * Set on the UI thread before an edit is queued and cleared only in the posted completion, so
     * at most one libraryEdit runs at a time.
     */
    volatile boolean libraryEditBusy;
    /**
     * Mode 1 gives grid cards smaller title and progress text.
     */
    int libraryMode = 0;
    /**
     * Insertion-ordered work URLs, changed only by toggleWork while selection is active.
     */
    final Set<String> selectedWorks = new LinkedHashSet<>();
    boolean homeActive;
    LinearLayout homeDetail;
    /**
     * Per-URL counts used as a lower bound for a work's total, read with a default of 0.
     */
    Map<String, Integer> homeDownloads = new HashMap<>();
    String homeDetailUrl = "";
    HubLibrarySelectionUi workSelection;
    /**
     * Starts as an index over an empty list, so rows, key and urls are usable before the first
     * indexing.
     */
    LibraryWorkGroups.Index libraryGroups = new LibraryWorkGroups.Index(
            Collections.emptyList(), "guest");
    final MainActivity a;
    final LocalState db;

    /**
     * Mutates a stored work in place inside the write transaction; a thrown exception aborts that
     * chunk's batch.
     */
    interface WorkEdit {
        void apply(JSONObject work) throws Exception;
    }

    /**
     * Tries three sources in order: a local label, then the saved position label with any " ·
     * стр." tail cut and " из total" appended, then read/total counts worded for video or text.
     * With a label "Глава 5 · стр. 3" and total 20 the result is "Глава 5 из 20". When there is no
     * position and total is 0, it returns the "not yet updated" text.
     */
    String cardProgress(JSONObject w, int total, int read) {
        String url = w.optString("url");
        String local = localProgressLabel(url);
        if (!local.isEmpty()) return local;
        String position = progressPosition(url);
        if (!position.isEmpty()) {
            String label = progressLabel(position);
            // Requiring an index above 0 keeps a label that begins with the separator whole.
            int stateSeparator = label.indexOf(" · стр.");
            if (stateSeparator > 0) label = label.substring(0, stateSeparator);
            return total > 0 ? label + " из " + total : label;
        }
        boolean video = EpisodeUi.video(url);
        return total > 0
                ? (video ? "Просмотрено " : "Прочитано ") + read + " из " + total
                : (video ? "Серии ещё не обновлены" : "Главы ещё не обновлены");
    }

    /**
     * Returns group key to stored source URL, visiting each group once and only for groups with at
     * least two URLs; empty stored values are left out.
     */
    Map<String, String> preferredSources() {
        Map<String, String> out = new HashMap<>();
        String owner = SourceWorkLinks.owner(a);
        Set<String> seen = new HashSet<>();
        for (String url : libraryGroups.rows.keySet()) {
            String key = libraryGroups.key(url);
            // seen.add is false for later URLs of an already handled group, so they are skipped
            // before any preference read.
            if (!seen.add(key) || libraryGroups.urls(url).size() < 2) continue;
            String chosen = a.getPreferences(Context.MODE_PRIVATE)
                    .getString("library.source." + owner + ":" + key, "");
            if (!chosen.isEmpty()) out.put(key, chosen);
        }
        return out;
    }

    /**
     * Falls back to workItem for URLs that are not in the indexed rows.
     */
    String sourceLabel(String url) {
        JSONObject w = libraryGroups.rows.get(url);
        return SourceCatalog.title(w == null ? workItem(url) : w);
    }

    /**
     * Returns an empty string for fewer than two source URLs; otherwise the labels are
     * deduplicated in order, so two sources with the same title show one label.
     */
    String cardSources(JSONObject w) {
        JSONArray output = w.optJSONArray("librarySourceUrls");
        if (output == null || output.length() < 2) return "";
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) {
            String label = sourceLabel(output.optString(i));
            if (!labels.contains(label)) labels.add(label);
        }
        return String.join(" · ", labels);
    }

    /**
     * Stores the choice under the key format preferredSources reads, then reopens the requested
     * tab for the chosen URL. Tabs accept Russian or English names, "selection" opens chapters in
     * selection form, and any other value opens details.
     */
    void selectSource(String url, String tab) {
        a.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("library.source." + SourceWorkLinks.owner(a)
                        + ":" + libraryGroups.key(url), url)
                .apply();
        if ("Библиотека".equals(tab)) { rebuildHome();
            JSONObject w = libraryGroups.rows.get(url);
            // The home panel is reused only when the new URL is among the indexed rows; otherwise
            // the full details screen opens.
            if (w != null) showHomeDetail(w); else details(url); }
        else if ("Главы".equals(tab) || "chapters".equals(tab)) chapters(url);
        else if ("История".equals(tab) || "history".equals(tab)) history(url);
        else if ("selection".equals(tab)) chapters(url, 0, true);
        else details(url);
    }

    /**
     * Adds nothing for a single source. On tap, the dialog lists each source with its progress,
     * preselects the current URL (index 0 if absent), and passes the same tab on to selectSource.
     */
    void sourceSelector(LinearLayout parent, String url, String tab) {
        List<String> sources = libraryGroups.urls(url);
        if (sources.size() < 2) return;
        navigationRow(parent, "Источник: " + sourceLabel(url),
                "Выбрать из " + sources.size() + " источников", () -> {
            // Labels are built inside the click handler, so progress reflects the moment the
            // dialog opens rather than when the row was built.
            String[] labels = new String[sources.size()];
            int selected = 0;
            for (int i = 0; i < sources.size(); i++) {
                String current = sources.get(i);
                labels[i] = sourceLabel(current);
                if (current.equals(url)) selected = i;
                String progress = progressPosition(current);
                if (!progress.isEmpty()) labels[i] += " · " + progressLabel(progress);
            }
            new AlertDialog.Builder(a)
                    .setTitle("Источник произведения")
                    .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                        dialog.dismiss(); selectSource(sources.get(which), tab);
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
        });
    }

    /**
     * In selection mode a tap only toggles membership. Otherwise it reports an open event and
     * shows the inline panel when home is active and the panel exists, or else the details screen.
     */
    void workTap(JSONObject w) {
        String url = w.optString("url");
        if (currentWorkSelection()) {
            toggleWork(url);
            return;
        }
        SkazkaReporter.feature(a, "library.title.open",
                SkazkaReporter.layout(a), "open", -1L, 1);
        if (homeDetail != null && homeActive) showHomeDetail(w);
        else details(url);
    }

    /**
     * Replaces the panel contents for one work. An explicit libraryKnownCount wins over derived
     * counts, with negatives clamped to 0; libraryReadCount is clamped into 0..total, so 12 read
     * of 10 shows 10. Without these fields the total is the largest of counted chapters,
     * chapterCount and downloads, and read is the number of completed paths.
     */
    void showHomeDetail(JSONObject work) {
        if (homeDetail == null || work == null) return;
        String url = work.optString("url");
        // Recorded before the panel is rebuilt, so it names the work the panel currently shows.
        homeDetailUrl = url;
        homeDetail.removeAllViews();
        HubWorkCardUi.compact(this, homeDetail, work, "", () -> details(url));
        sourceSelector(homeDetail, url, "Библиотека");
        LinearLayout group = HubWorkCardUi.section(this, homeDetail, "", "hub:library-detail-reading");
        List<JSONObject> chapters = homeKnown(work);
        int totalValue = work.has("libraryKnownCount")
                ? Math.max(0, work.optInt("libraryKnownCount"))
                : Math.max(Math.max(chapterCount(chapters),
                work.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int readValue = work.has("libraryReadCount")
                ? Math.max(0, Math.min(totalValue, work.optInt("libraryReadCount")))
                : completedPaths(url, chapters).size();
        label(group, cardProgress(work, totalValue, readValue), 14, 0xff9cdecb);
        // Captured once when the panel is built. The button opens the chapter list only when there
        // is no position and findFirst finds nothing; otherwise it resumes.
        String position = progressPosition(url);
        primary(group, EpisodeUi.video(url) ? "Продолжить просмотр" : "Продолжить чтение", () -> {
            if (position.isEmpty() && findFirst(url) == null) chapters(url); else resume(url);
        });
        HubWorkCardUi.row(this, group, partsLabel(url), "", () -> chapters(url), "hub:library-detail-chapters");
        HubWorkCardUi.row(this, group, "Открыть карточку", "", () -> details(url), "hub:library-detail-open");
    }

    /**
     * Enters selection mode on the first long press, then toggles. Returns false for a work
     * without a URL, so that press is not consumed.
     */
    boolean workHold(JSONObject w) {
        if (w == null || w.optString("url").isEmpty()) return false;
        if (!currentWorkSelection()) selectWorks();
        toggleWork(w.optString("url"));
        return true;
    }

    /**
     * Ignored outside selection mode or for an empty URL; each change calls refreshWorkSelection.
     */
    void toggleWork(String url) {
        if (!currentWorkSelection() || url == null || url.isEmpty()) return;
        if (selectedWorks.contains(url)) selectedWorks.remove(url); else selectedWorks.add(url);
        refreshWorkSelection();
    }

    /**
     * List-row variant of a work. The total is the largest of three counts, so 10 counted,
     * chapterCount 12 and 8 downloads give 12; with 5 read, 7 show as unread.
     */
    void listPoster(LinearLayout body, JSONObject w, int offline) {
        String url = w.optString("url");
        List<JSONObject> chapters = homeKnown(w);
        int totalChapters = Math.max(Math.max(chapterCount(chapters), w.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int read = completedPaths(url, chapters).size();
        // The floor keeps unread from going negative when more paths are completed than the total
        // counts.
        int unread = Math.max(0, totalChapters - read);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(7), dp(8), dp(7));
        if (selectedWorks.contains(url)) row.setBackground(surface(0xff243e3a, 12));
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        ImageView poster = new ImageView(a);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(surface(0xff243e3a, 8));
        poster.setClipToOutline(true);
        row.addView(poster, new LinearLayout.LayoutParams(dp(62), dp(88)));
        CoverLoader.load(a, poster, w);

        LinearLayout meta = new LinearLayout(a);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, 0, 0);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView title = text(w.optString("title"), 15, 0xffedf2f2);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        meta.addView(title);

        meta.addView(text(cardProgress(w, totalChapters, read), 13, 0xffa2b2bc));
        if (unread > 0) {
            meta.addView(text((EpisodeUi.video(url)
                    ? "Не просмотрено: " : "Непрочитано: ") + unread, 12, 0xff9cdecb));
        }
        if (offline > 0) meta.addView(text("Доступно офлайн", 12, 0xff9cdecb));
        row.setOnClickListener(v -> workTap(w));
        row.setOnLongClickListener(v -> workHold(w));
        bindLegacySelection(row, w);
    }

    /**
     * Grid card. Overlays on the cover show the unread count at the top end, an offline arrow at
     * the bottom start, a selection check at the top start and a progress bar along the bottom.
     */
    void poster(LinearLayout row, JSONObject w, int offline, int position, int count,
            List<JSONObject> chapterBaseline) {
        String url = w.optString("url");
        List<JSONObject> chapters = homeKnown(w);
        int cachedChapterCount = Math.max(Math.max(chapterCount(chapters), w.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int total = cachedChapterCount;
        int read = completedPaths(url, chapters).size();
        int unread = Math.max(0, total - read);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(expanded() ? 6 : 4), dp(5),
                dp(expanded() ? 6 : 4), dp(12));
        if (selectedWorks.contains(url)) card.setBackground(surface(0xff243e3a, 12));
        row.addView(card, new LinearLayout.LayoutParams(0, -2, 1.0F));

        // Cover area keeps a 2:3 portrait ratio of its measured width.
        FrameLayout media = new FrameLayout(a) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is width × 3 / 2 with a minimum of 1, so a 200 px wide cover measures 300
                // px tall.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.max(1, MeasureSpec.getSize(widthSpec) * 3 / 2),
                        MeasureSpec.EXACTLY));
            }
        };
        media.setBackground(surface(0xff243e3a, 12));
        media.setClipToOutline(true);
        card.addView(media, new LinearLayout.LayoutParams(-1, -2));
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setContentDescription("Обложка: " + w.optString("title"));
        media.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        CoverLoader.load(a, cover, w);

        if (unread > 0) {
            TextView unreadBadge = text(String.valueOf(unread), 12, 0x01000001);
            unreadBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
            unreadBadge.setBackground(surface(0xff9cdecb, 8));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.END);
            badgeParams.setMargins(0, dp(5), dp(5), 0);
            media.addView(unreadBadge, badgeParams);
        }
        if (offline > 0) {
            TextView marker = text("↓", 12, 0xffedf2f2);
            marker.setGravity(Gravity.CENTER);
            marker.setBackground(surface(0xff19232b, 8));
            FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
                    dp(28), dp(26), Gravity.BOTTOM | Gravity.START);
            markerParams.setMargins(dp(5), 0, 0, dp(6));
            media.addView(marker, markerParams);
        }
        // Tagged so that updateLegacySelection can find it later with findViewWithTag and show or
        // hide it without rebuilding the card.
        View selectionMark = text("✓", 18, 0x01000001);
        selectionMark.setTag("hub:legacy-selection-mark");
        selectionMark.setVisibility(currentWorkSelection() && selectedWorks.contains(url)
                ? View.VISIBLE : View.GONE);
        ((TextView) selectionMark).setGravity(Gravity.CENTER);
        selectionMark.setBackground(surface(0xff9cdecb, 12));
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                dp(34), dp(34), Gravity.TOP | Gravity.START);
        markParams.setMargins(dp(5), dp(5), 0, 0);
        media.addView(selectionMark, markParams);

        // Progress is capped at total, so a read count above the total shows a full bar rather
        // than overflowing.
        if (total > 0) {
            ProgressBar progress = new ProgressBar(a, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(total); progress.setProgress(Math.min(total, read));
            media.addView(progress, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
        }

        TextView title = text(w.optString("title"), libraryMode == 1 ? 12 : 14, 0xffedf2f2);
        title.setTypeface(null, Typeface.BOLD);
        title.setMinLines(2); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(6), 0, dp(2));
        card.addView(title);
        TextView progress = text(cardProgress(w, total, read),
                libraryMode == 1 ? 11 : 12, 0xffa2b2bc);
        progress.setSingleLine(true);
        progress.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(progress);
        // Lets screen readers announce the title, the unread count and offline availability as one
        // item.
        card.setContentDescription(w.optString("title") + ", непрочитано "
                + unread + (offline > 0 ? ", доступно офлайн" : ""));
        card.setFocusable(true);
        card.setOnClickListener(v -> workTap(w));
        card.setOnLongClickListener(v -> workHold(w));
        bindLegacySelection(card, w);
    }

    /**
     * The tag carries the URL so the view can be located per work. The delegate rereads selection
     * mode each time node info is built, so the same view reports as a checkbox with a checked
     * state while selecting and as a button otherwise.
     */
    void bindLegacySelection(View view, JSONObject work) {
        String url = work.optString("url");
        view.setTag("hub:library-legacy-work:" + url);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                boolean selecting = currentWorkSelection();
                info.setClassName((selecting ? CheckBox.class : Button.class).getName());
                info.setCheckable(selecting);
                info.setChecked(selecting && selectedWorks.contains(url));
            }
        });
        updateLegacySelection(view, url);
    }

    /**
     * Outside selection mode both the state description and the background are cleared to null,
     * which also removes the highlight poster and listPoster may have set.
     */
    void updateLegacySelection(View view, String url) {
        boolean selecting = currentWorkSelection();
        boolean selected = selecting && selectedWorks.contains(url);
        view.setSelected(selected);
        view.setStateDescription(selecting ? editText(
                selected ? "Выбрано" : "Не выбрано",
                selected ? "Selected" : "Not selected") : null);
        view.setBackground(selected ? surface(0xff243e3a, 12) : null);
        View mark = view.findViewWithTag("hub:legacy-selection-mark");
        if (mark != null) mark.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * English only when the effective language is exactly "en"; every other language gets the
     * Russian text.
     */
    String editText(String ru, String en) {
        return "en".equals(Localization.effectiveLanguage(a)) ? en : ru;
    }

    /**
     * Rejects a new edit while one is running. It deduplicates URLs, snapshots the account,
     * personal owner and open generation, ends selection and queues the work. After the writes it
     * posts back to refresh the UI and either reports an error, offers undo, or shows the status
     * text.
     */
    void libraryEdit(Collection<String> rawUrls, String status, boolean preserveUndo,
            WorkEdit edit) {
        if (libraryEditBusy) {
            a.toast(editText("Изменения ещё сохраняются", "Changes are still saving"));
            return;
        }
        // LinkedHashSet drops duplicates but keeps first-seen order, so chunks and undo entries
        // follow the caller's order.
        List<String> urls = new ArrayList<>(new LinkedHashSet<>(rawUrls));
        if (urls.isEmpty()) return;
        // Capture the account snapshot before queueing so an edit requested by
        // one account cannot be applied after a switch to another.
        final String initialAccount = ReaderStateWrites.identity(a);
        final String initialPersonalOwner = HubPersonalSync.owner(a);
        final long initialGeneration = a.openGeneration;
        libraryEditBusy = true; finishWorkSelection();
        ReaderStateWrites.EXEC.execute(() -> {
            Map<String, JSONObject> undo = new LinkedHashMap<>();
            String error = "";
            try {
                // Chunks of 32 each get their own lock and transaction: 70 URLs give ranges 0–31,
                // 32–63 and 64–69. A failure stops later chunks, but earlier chunks stay
                // committed.
                for (int start = 0; start < urls.size(); start += 32) {
                    int first = start;
                    int end = Math.min(urls.size(), start + 32);
                    synchronized (LocalState.LOCK) {
                        db.transaction(() -> {
                            // Checked before any edit, so a chunk that starts after an account
                            // switch writes nothing.
                            if (!initialAccount.equals(ReaderStateWrites.identity(a))
                                    || !initialPersonalOwner.equals(HubPersonalSync.owner(a))) {
                                throw new IOException("account_changed");
                            }
                            Map<String, JSONObject> changed = new LinkedHashMap<>();
                            for (int index = first; index < end; index++) {
                                String url = urls.get(index);
                                JSONObject work = db.get("work:" + url);
                                // Skips URLs whose stored record does not carry the same url, such
                                // as works with no record.
                                if (!url.equals(work.optString("url"))) continue;
                                // The undo baseline copies only these five library fields, taken
                                // before the edit changes the work.
                                JSONObject before = preserveUndo
                                        ? new JSONObject(work, new String[]{"category", "libraryMember",
                                        "hiddenFromLibrary", "userCategories", "readThrough"}) : null;
                                edit.apply(work);
                                if (preserveUndo) undo.put(url,
                                        HubLibraryUndoData.capture(before, work));
                                changed.put("work:" + url, work);
                            }
                            // Checked again after the edits, so a switch that happened during them
                            // prevents the batch write.
                            if (!initialAccount.equals(ReaderStateWrites.identity(a))
                                    || !initialPersonalOwner.equals(HubPersonalSync.owner(a))) {
                                throw new IOException("account_changed");
                            }
                            db.batch(changed);
                        });
                    }
                }
            } catch (Exception e) {
                // On any error no undo is offered; the user gets one generic message and the
                // exception is reported.
                error = editText("Не удалось сохранить все изменения",
                        "Could not save all changes");
                SkazkaReporter.error(a, "library", e, "library_edit");
            }
            String result = error;
            Map<String, JSONObject> undoBackup = undo;
            // busy is cleared before the checks below, so a destroyed activity or an account
            // switch cannot leave later edits blocked.
            a.handler.post(() -> {
                libraryEditBusy = false;
                // Skips the refresh and messages when the screen was closed, reopened or switched
                // to another account while the edit ran.
                if (a.isDestroyed() || initialGeneration != a.openGeneration
                        || !initialAccount.equals(ReaderStateWrites.identity(a))) return;
                indexHome();
                if (homeActive) rebuildHome();
                else if (selectionShowing()) workSelection.update();
                if (!result.isEmpty()) a.toast(result);
                else if (preserveUndo) showUndo(status, () -> {
                    // Restore only while the same account is still signed in.
                    if (initialAccount.equals(ReaderStateWrites.identity(a)))
                        restoreWorks(undoBackup);
                }, () -> { });
                else if (!status.isEmpty()) a.toast(status);
            });
        });
    }

    /**
     * Takes full copies through a toString round trip, in input order. Works with no stored url
     * get a marker object instead, and a URL that throws is simply left out.
     */
    Map<String, JSONObject> workSnapshots(Collection<String> rawUrls) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (String url : rawUrls) try {
            JSONObject work = db.get("work:" + url);
            if (!work.has("url")) out.put(url, new JSONObject()
                    .put("_snapshotMissing", true));
            else out.put(url, new JSONObject(work.toString()));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Reapplies backups through libraryEdit with no undo and no status. Each work finds its backup
     * by its own url field, and the restore is rejected with the busy toast if another edit is
     * still running.
     */
    void restoreWorks(Map<String, JSONObject> backups) {
        libraryEdit(backups.keySet(), "", false, work -> {
            JSONObject backup = backups.get(work.optString("url"));
            if (backup != null) HubLibraryUndoData.restore(work, backup);
        });
    }

}
