/*
 * Pairs chapters of one saved work with chapters of a second work, offering local and remote
 * suggestions that the user must confirm before a pair is stored. show reads both works on the
 * worker thread and hands them to render, which draws the variant spinners, the suggestions and
 * the stored matches. suggest, picker and review branch off render and return to render or show.
 * All of them share the left and right snapshots, the chosen variants, focus and hints. A
 * background result is applied only if current() still holds and activity.openGeneration has not
 * changed since the task started.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceChapterHintsUi {
    final MainActivity activity;
    final LibraryUi ui;
    final String first;
    final String second;
    final Runnable back;
    /**
     * Captured once at construction; current() compares later account state against it, so once
     * access no longer matches this value every gate in the flow fails.
     */
    final String binding;
    /**
     * Generation for which a polling chain is already running; watch() compares against it so
     * repeated screen draws in one generation do not stack extra pollers.
     */
    long watchedGeneration = -1;
    /**
     * Both variants stay empty until render replaces them with the first entry of the offered
     * variant lists.
     */
    String leftVariant = "";
    String rightVariant = "";
    /**
     * URL of the chosen chapter in left, or empty when none is chosen; render and suggest look it
     * up with SourceChapterData.chapter.
     */
    String focus = "";
    /**
     * Snapshots read from LocalState under "work:" plus the work id; they are replaced whole, and
     * watch resets them to empty objects when access is lost.
     */
    JSONObject left = new JSONObject();
    JSONObject right = new JSONObject();
    /**
     * Suggestions last stored by suggest and redrawn by render; they are cleared whenever either
     * variant changes, because they were computed for the old pair.
     */
    JSONArray hints = new JSONArray();
    String aiMessage = "";
    /**
     * Last dialog opened by review, kept so the polling in watch can dismiss it once access ends.
     */
    AlertDialog reviewDialog;

    SourceChapterHintsUi(MainActivity activity, String first, String second, Runnable back) {
        this.activity = activity;
        ui = activity.library;
        this.first = first;
        this.second = second;
        this.back = back;
        binding = SkazkaAccountAccess.binding(activity);
    }

    /**
     * English is chosen only when the effective language is exactly "en"; every other value gets
     * the Russian text.
     */
    String tr(String ru, String en) {
        return "en".equals(Localization.effectiveLanguage(activity)) ? en : ru;
    }

    /**
     * Gate checked before each screen is drawn and again on the UI thread after every background
     * task. All five conditions must hold, so disabling either source URL or losing the feature
     * closes the flow.
     */
    boolean current() {
        return !activity.isDestroyed()
                && SkazkaAccountAccess.current(activity, binding)
                && SkazkaFeatureUi.allowed(activity, "Общие закладки разных источников")
                && SourceConnections.urlEnabled(activity, first)
                && SourceConnections.urlEnabled(activity, second);
    }

    void show() {
        // When the gate already fails, nothing is drawn and control goes straight back.
        if (!current()) {
            back.run();
            return;
        }
        LinearLayout page =
                ui.screen(tr("Соответствия глав", "Chapter matches"),
                        tr("Подсказки требуют проверки перед переносом прогресса",
                                "Review suggestions before transferring progress"));
        ui.setBack(back);
        // Polling starts before the load so access loss is noticed even while reading is still in
        // progress.
        watch();
        // If openGeneration differs when the load finishes, the result is dropped, so a late read
        // never overwrites whatever screen is showing by then.
        long generation = activity.openGeneration;
        ui.label(page, tr("Загрузка сохранённых глав…", "Loading saved chapters…"), 14,
                -6114628);
        // Storage reads run on the worker; the fields are assigned and render runs only on the
        // handler thread.
        activity.worker.execute(() -> {
            JSONObject loadedLeft = new LocalState(activity).get("work:" + first);
            JSONObject loadedRight = new LocalState(activity).get("work:" + second);
            activity.handler.post(() -> {
                if (!current() || generation != activity.openGeneration) {
                    return;
                }
                left = loadedLeft;
                right = loadedRight;
                render();
            });
        });
    }

    /**
     * Rebuilds the whole page from the fields. The spinner listeners call it again after changing
     * state, so each call must produce the same page for the same state.
     */
    void render() {
        if (!current()) {
            return;
        }
        LinearLayout page =
                ui.screen(tr("Соответствия глав", "Chapter matches"),
                        left.optString("title") + " ↔ " + right.optString("title"));
        ui.setBack(back);
        watch();
        ui.label(page, tr("ИИ предлагает варианты. Перенос разрешается после вашей проверки;"
                            + " точная страница остаётся у исходного издания.",
                        "AI suggests candidates. Your review enables transfer; page positions "
                                + "stay with the original edition."), 14,
                -6114628);
        SourceLinksUi links = new SourceLinksUi(activity, back);
        List<String> leftVariants = links.variants(left);
        List<String> rightVariants = links.variants(right);
        // A previous choice is kept while it is still offered; otherwise the first entry is taken,
        // which relies on variants() returning at least one item.
        if (!leftVariants.contains(leftVariant)) {
            leftVariant = leftVariants.get(0);
        }
        if (!rightVariants.contains(rightVariant)) {
            rightVariant = rightVariants.get(0);
        }
        Spinner leftSpinner = links.spinner(page, left, leftVariants);
        Spinner rightSpinner = links.spinner(page, right, rightVariants);
        // Selections are set before the listeners are attached. The equality checks in the
        // listeners stop the selection callback Android delivers after layout from re-rendering
        // endlessly.
        leftSpinner.setSelection(leftVariants.indexOf(leftVariant));
        rightSpinner.setSelection(rightVariants.indexOf(rightVariant));
        leftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                 long id) {
                String selected = leftVariants.get(position);
                if (!selected.equals(leftVariant)) {
                    leftVariant = selected;
                    // focus is cleared only when the left variant changes, since it names a
                    // chapter of left; a right change keeps the chosen source chapter.
                    focus = "";
                    hints = new JSONArray();
                    aiMessage = "";
                    render();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                 long id) {
                String selected = rightVariants.get(position);
                if (!selected.equals(rightVariant)) {
                    rightVariant = selected;
                    hints = new JSONArray();
                    aiMessage = "";
                    render();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Single-pick mode hands back a one-element array; its URL becomes focus and suggestions
        // start at once.
        ui.action(page, tr("Выбрать исходную главу", "Choose source chapter"),
                () -> picker(left, leftVariant, new JSONArray(), selected -> {
                    focus = selected.optString(0);
                    suggest();
                }, false));
        // Null when focus is empty or no longer among left's chapters, in which case neither the
        // focused label nor the find button is drawn.
        JSONObject focused = SourceChapterData.chapter(left, focus);
        if (focused != null) {
            ui.label(page, label(focused), 17, -1182990);
            ui.action(page, tr("Найти возможные соответствия", "Find possible matches"),
                    this::suggest);
        }
        if (!aiMessage.isEmpty()) ui.label(page, aiMessage, 14, -6114628);
        // Entries that are not objects or lack a left or right array are skipped rather than
        // drawn.
        for (int index = 0; index < hints.length(); index++) {
            JSONObject hint = hints.optJSONObject(index);
            if (hint == null) {
                continue;
            }
            JSONArray leftIndexes = hint.optJSONArray("left");
            JSONArray rightIndexes = hint.optJSONArray("right");
            if (leftIndexes == null || rightIndexes == null) {
                continue;
            }
            ui.navigationRow(page,
                    groupLabels(left, leftIndexes) + " ↔ " + groupLabels(right, rightIndexes),
                    reason(hint.optString("reason")), () -> review(leftIndexes, rightIndexes));
        }
        // The note appears only when a focus exists; without one, the empty hint list is expected.
        if (focused != null && hints.length() == 0) {
            ui.label(page,
                    tr("Однозначных подсказок пока нет. Можно выбрать соответствие вручную.",
                            "No candidates yet. You can choose a match manually."), 14,
                    -6114628);
        }
        // Two chained group pickers, left then right, each allowing one to four chapters; review
        // receives both selections.
        ui.action(page, tr("Выбрать главы вручную", "Choose chapters manually"), () ->
                picker(left, leftVariant, new JSONArray(), selectedLeft ->
                        picker(right, rightVariant, new JSONArray(), selectedRight ->
                                review(selectedLeft, selectedRight), true), true));
        ui.label(page, tr("Проверенные соответствия", "Reviewed matches"),
                18, -1182990);
        // All stored matches for left are read, but only those whose targetWork equals second are
        // shown and counted.
        JSONArray reviewed = SourceChapterMatchStore.matches(activity, left);
        JSONObject link = LinkedBookmarkData.link(SourceWorkLinks.links(activity, left), second);
        int shown = 0;
        for (int index = 0; index < reviewed.length(); index++) {
            JSONObject match = reviewed.optJSONObject(index);
            if (match == null || !second.equals(match.optString("targetWork"))) {
                continue;
            }
            shown++;
            // Decides whether a stored match still fits both works and the link. A stale match is
            // offered for review again with its id, so confirming it replaces the old entry.
            boolean current = SourceChapterData.current(left, right, link, match);
            ui.navigationRow(page,
                    groupLabels(left, match.optJSONArray("left")) + " ↔ "
                            + groupLabels(right, match.optJSONArray("right")),
                    tr(current ? "Проверено · перенос с начала группы"
                                    : "Сведения изменились · нужна повторная проверка",
                            current ? "Reviewed · transfer from group start"
                                    : "Details changed · review again"),
                    () -> ui.choices(tr("Соответствие глав", "Chapter match"),
                            new String[]{tr("Проверить заново", "Review again"),
                                    tr("Удалить соответствие", "Remove match")},
                            () -> review(match.optJSONArray("left"), match.optJSONArray("right"),
                                    match.optString("id")), () -> {
                        // After removal, show reloads both works and redraws; on failure only a
                        // toast appears and the page stays as it was.
                        try {
                            SourceChapterMatchStore.remove(activity, first, second,
                                    match.optString("id"));
                            show();
                        } catch (Exception ignored) {
                            activity.toast(tr("Не удалось удалить соответствие",
                                    "Could not remove match"));
                        }
                    }));
        }
        if (shown == 0) {
            ui.label(page, tr("Подтверждённых соответствий ещё нет", "No reviewed matches yet"),
                    14, -6114628);
        }
        // Only a warning; the buttons on this page stay available, and the store decides on
        // confirmation.
        if (!left.optBoolean("chapterListComplete") || !right.optBoolean("chapterListComplete")) {
            ui.label(page, tr("Для подтверждения нужны полные списки глав обоих источников.",
                    "Confirmation requires complete chapter lists from both sources."), 14,
                    -6114628);
        }
        ui.action(page, tr("Обновить сведения и главы", "Refresh details and chapters"),
                this::refresh);
    }

    /**
     * Any code not listed, including an empty one from a missing reason, falls through to the
     * matching-number text.
     */
    String reason(String code) {
        switch (code) {
            case "title":
                return tr("Совпадает название · требуется проверка", "Matching title · review required");
            case "semantic_title":
                return tr("ИИ: сходство названий · требуется проверка",
                        "AI: similar titles · review required");
            case "split":
                return tr("Возможное разделение на главы", "Possible split chapter");
            case "merged":
                return tr("Возможная объединённая глава", "Possible merged chapter");
            default:
                return tr("Совпадает номер · требуется проверка", "Matching number · review required");
        }
    }

    /**
     * An untitled chapter is labelled by the position SyncStatus derives from its URL.
     */
    String label(JSONObject chapter) {
        String title = chapter.optString("title");
        return title.isEmpty() ? SyncStatus.position(chapter.optString("url")) : title;
    }

    /**
     * Each URL is looked up in the container and labelled by title, or by position when it is not
     * found. The labels are joined with " + ". For URLs a (titled "Prologue") and b (unknown), the
     * result is "Prologue + " followed by b's position. A null array yields an empty string.
     */
    String groupLabels(JSONObject container, JSONArray urls) {
        List<String> labels = new ArrayList<>();
        if (urls != null) {
            for (int index = 0; index < urls.length(); index++) {
                String url = urls.optString(index);
                JSONObject chapter = SourceChapterData.chapter(container, url);
                labels.add(chapter == null ? SyncStatus.position(url) : label(chapter));
            }
        }
        return String.join(" + ", labels);
    }

    /**
     * Draws its own page whose back action returns to render. The final result is stored in hints
     * and aiMessage, so render shows it after returning.
     */
    void suggest() {
        if (!current() || SourceChapterData.chapter(left, focus) == null) {
            return;
        }
        LinearLayout page =
                ui.screen(tr("Подсказки глав", "Chapter suggestions"),
                        label(SourceChapterData.chapter(left, focus)));
        ui.setBack(this::render);
        watch();
        TextView status = ui.text(tr("Проверка названий и нумерации…",
                "Checking titles and numbering…"), 14, -6114628);
        page.addView(status);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        long generation = activity.openGeneration;
        // Fields are copied into locals so the worker uses one consistent state even if the user
        // changes selections meanwhile.
        String chapterUrl = focus;
        String targetVariant = rightVariant;
        JSONObject sourceSnapshot = left;
        JSONObject targetSnapshot = right;
        SkazkaAccountStore accounts = new SkazkaAccountStore(activity);
        // The session base and token are read on the UI thread before the task starts and reused
        // for every page request.
        String base = accounts.sessionBase();
        String token = accounts.token();
        activity.worker.execute(() -> {
            JSONArray result = new JSONArray();
            String message;
            try {
                // Local suggestions are computed first and posted right away, so they appear
                // before any remote reply arrives.
                result = SourceChapterData.suggestions(
                        SourceChapterData.chapter(sourceSnapshot, chapterUrl),
                        sourceSnapshot, targetSnapshot, targetVariant);
                // A copy made through toString, so the posted runnable does not share the array
                // that later pages keep extending.
                JSONArray localSnapshot = new JSONArray(result.toString());
                activity.handler.post(() -> {
                    if (current() && generation == activity.openGeneration) {
                        drawHints(list, localSnapshot);
                    }
                });
                // Three outcomes: not signed in, a source title judged not substantive, or paging
                // through the remote hints.
                if (!accounts.isSignedIn()) {
                    message = tr("Подсказки по сохранённым главам. Для ИИ нужен вход в Skazka.",
                            "Saved chapter suggestions. Sign in to Skazka for AI.");
                } else if (!SourceChapterData.substantive(
                        SourceChapterData.chapter(sourceSnapshot, chapterUrl)
                                .optString("title"))) {
                    message = tr("Название не содержит сюжета: доступны подсказки по номерам и диапазонам.",
                            "The title has no story content: number and range suggestions are available.");
                } else {
                    boolean pending = false;
                    String expectedFingerprint = "";
                    int offset = 0;
                    message = "";
                    // Pages through the hub's hints until it reports no further offset.
                    for (int attempt = 0; attempt < 126; attempt++) {
                        // Returning here ends the whole task without the final post, leaving hints
                        // and aiMessage untouched.
                        if (!current() || generation != activity.openGeneration) {
                            return;
                        }
                        JSONObject response = HubChapterHints.fetch(activity, first, second,
                                chapterUrl, targetVariant, offset, base, token, sourceSnapshot,
                                targetSnapshot);
                        String state = response.getString("aiState");
                        // When the chapter is not found or the AI state rules out comparison, the
                        // local suggestions are kept with an explanatory message.
                        if (!response.getBoolean("found") || state.equals("no_title")
                                || state.equals("disabled") || state.equals("unavailable")) {
                            message = tr("ИИ пока не видит эти главы в общем каталоге. Доступны локальные подсказки и ручная проверка.",
                                    "AI cannot compare these catalogue chapters yet. Local suggestions and manual review are available.");
                            break;
                        }
                        // Every page must report the fingerprint of the first page. A change
                        // throws, and the catch below reports unavailability while keeping the
                        // suggestions gathered so far.
                        if (!expectedFingerprint.isEmpty()
                                && !expectedFingerprint.equals(response.getString("fingerprint"))) {
                            throw new IOException("chapter_catalog_changed");
                        }
                        expectedFingerprint = response.getString("fingerprint");
                        // Once any page reports pending, the flag stays set and changes the final
                        // message.
                        pending |= state.equals("pending");
                        JSONArray reply = response.getJSONArray("suggestions");
                        for (int index = 0; index < reply.length(); index++) {
                            JSONObject item = reply.getJSONObject(index);
                            // A remote item is kept only if the first URL of its right group
                            // exists in the target snapshot. An item without a right array throws
                            // and ends the loop through the catch.
                            if (SourceChapterData.chapter(targetSnapshot,
                                    item.getJSONArray("right").getString(0)) != null) {
                                result.put(item);
                            }
                        }
                        // Bounding after each page keeps the shown list deduplicated and capped at
                        // 32 while pages accumulate.
                        result = bounded(result);
                        int checked = response.getInt("checked");
                        int total = response.getInt("total");
                        JSONArray snapshot = new JSONArray(result.toString());
                        String progress = tr("Проверено глав: ", "Chapters checked: ")
                                + checked + "/" + total;
                        activity.handler.post(() -> {
                            if (current() && generation == activity.openGeneration) {
                                status.setText(progress);
                                drawHints(list, snapshot);
                            }
                        });
                        // A null nextOffset marks the last page; the message then depends on
                        // whether any page was pending.
                        if (response.isNull("nextOffset")) {
                            message = pending
                                    ? tr("Часть расчётов ИИ недоступна. Все подсказки требуют проверки.",
                                    "Some AI calculations are unavailable. All suggestions require review.")
                                    : tr("Названия проверены. Подсказки не подтверждают совпадение содержимого.",
                                    "Titles checked. Suggestions do not verify matching content.");
                            break;
                        }
                        offset = response.getInt("nextOffset");
                    }
                }
            } catch (Exception ignored) {
                message = tr("ИИ временно недоступен. Сохранённые главы можно сопоставить вручную.",
                        "AI is temporarily unavailable. You can review saved chapters manually.");
            }
            String finalMessage = message;
            JSONArray finalResult = result;
            // Stores the outcome in the fields for render and adds a manual path whose left picker
            // starts with the focused chapter already ticked.
            activity.handler.post(() -> {
                if (!current() || generation != activity.openGeneration) {
                    return;
                }
                hints = finalResult;
                aiMessage = finalMessage;
                status.setText(finalMessage);
                drawHints(list, finalResult);
                ui.action(page, tr("Выбрать вручную", "Choose manually"), () -> picker(sourceSnapshot,
                        leftVariant, new JSONArray().put(chapterUrl), selectedLeft ->
                                picker(targetSnapshot, targetVariant, new JSONArray(),
                                        selectedRight -> review(selectedLeft, selectedRight), true),
                        true));
            });
        });
    }

    /**
     * Drops duplicates by the text of the left and right arrays, and the first occurrence wins, so
     * local suggestions added earlier beat remote copies. The rest are sorted by score, highest
     * first. Scores 0.9, 0.4, 0.7 come out as 0.9, 0.7, 0.4; the sort is stable, so equal scores
     * keep their arrival order.
     */
    JSONArray bounded(JSONArray source) throws JSONException {
        List<JSONObject> hints = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject hint = source.getJSONObject(index);
            if (seen.add(hint.getJSONArray("left") + "|" + hint.getJSONArray("right"))) {
                hints.add(hint);
            }
        }
        hints.sort((one, two) -> Double.compare(two.optDouble("score"), one.optDouble("score")));
        JSONArray result = new JSONArray();
        // Only the 32 highest entries survive.
        for (int index = 0; index < Math.min(32, hints.size()); index++) {
            result.put(hints.get(index));
        }
        return result;
    }

    /**
     * Replaces every row in the list; labels are resolved against the current left and right
     * fields, not the task's snapshots.
     */
    void drawHints(LinearLayout list, JSONArray source) {
        list.removeAllViews();
        for (int index = 0; index < source.length(); index++) {
            JSONObject hint = source.optJSONObject(index);
            JSONArray leftIndexes = hint.optJSONArray("left");
            JSONArray rightIndexes = hint.optJSONArray("right");
            ui.navigationRow(list,
                    groupLabels(left, leftIndexes) + " ↔ " + groupLabels(right, rightIndexes),
                    reason(hint.optString("reason")), () -> review(leftIndexes, rightIndexes));
        }
    }

    /**
     * In single mode, tapping a row returns its URL at once. In group mode, checkboxes allow up to
     * four picks and a continue button returns them.
     */
    void picker(JSONObject work, String variant, JSONArray selectedArray,
                Consumer<JSONArray> callback, boolean group) {
        if (!current()) {
            return;
        }
        List<JSONObject> chapters = SourceChapterData.chapters(work, variant);
        // Seeded with the preselected URLs, and insertion order is kept; the returned order is
        // taken from the chapter list instead.
        Set<String> selected = new LinkedHashSet<>();
        for (int index = 0; index < selectedArray.length(); index++) {
            selected.add(selectedArray.optString(index));
        }
        LinearLayout page = ui.screen(tr("Выберите главы", "Choose chapters"),
                tr(group ? "От 1 до 4 глав в одной группе" : "Одна исходная глава",
                        group ? "Select 1–4 chapters in one group" : "One source chapter"));
        ui.setBack(this::render);
        watch();
        EditText filter = new EditText(activity);
        filter.setSingleLine(true);
        filter.setHint(tr("Номер или название главы", "Chapter number or title"));
        HubTheme.text(filter, -1182990);
        page.addView(filter);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        // One-element arrays give the lambdas shared mutable state: the page offset, and a draw
        // routine that can call itself when paging.
        int[] offset = new int[]{0};
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            list.removeAllViews();
            // Both the filter text and each label plus URL pass through titleKey before the
            // substring test; an empty key shows every chapter.
            String key = SourceLinkData.titleKey(filter.getText().toString());
            List<JSONObject> filtered = new ArrayList<>();
            for (JSONObject chapter : chapters) {
                if (key.isEmpty() || SourceLinkData.titleKey(label(chapter) + " " +
                        chapter.optString("url")).contains(key)) {
                    filtered.add(chapter);
                }
            }
            // Pages hold 80 rows. With 200 filtered chapters and offset 160, rows 160 to 199 are
            // shown, and Previous moves back to offset 80.
            for (int index = offset[0]; index < Math.min(filtered.size(), offset[0] + 80);
                    index++) {
                JSONObject chapter = filtered.get(index);
                String url = chapter.optString("url");
                if (!group) {
                    ui.navigationRow(list, label(chapter), SyncStatus.position(url),
                            () -> callback.accept(new JSONArray().put(url)));
                } else {
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(label(chapter));
                    checkBox.setMinHeight(ui.dp(48));
                    HubTheme.text(checkBox, -1182990);
                    // Checked state comes from the shared set, so picks survive paging and
                    // filtering.
                    checkBox.setChecked(selected.contains(url));
                    list.addView(checkBox);
                    checkBox.setOnCheckedChangeListener((button, checked) -> {
                        // A fifth tick is reverted. setChecked(false) re-enters this listener with
                        // checked false and removes a URL the set does not hold, which changes
                        // nothing.
                        if (checked && selected.size() >= 4) {
                            checkBox.setChecked(false);
                            activity.toast(tr("В группе не больше четырёх глав",
                                    "At most four chapters per group"));
                        } else if (checked) {
                            selected.add(url);
                        } else {
                            selected.remove(url);
                        }
                    });
                }
            }
            if (offset[0] > 0) ui.action(list, tr("Предыдущие главы", "Previous chapters"), () -> {
                offset[0] = Math.max(0, offset[0] - 80);
                draw[0].run();
            });
            if (offset[0] + 80 < filtered.size()) ui.action(list, tr("Следующие главы", "Next chapters"), () -> {
                offset[0] += 80;
                draw[0].run();
            });
        };
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any edit to the filter returns to the first page, since the old offset may
                // exceed the new result count.
                offset[0] = 0;
                draw[0].run();
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });
        draw[0].run();
        if (group) ui.action(page, tr("Продолжить с выбранными", "Continue with selection"),
                () -> {
                    if (selected.isEmpty()) {
                        activity.toast(tr("Выберите хотя бы одну главу",
                                "Select at least one chapter"));
                        return;
                    }
                    JSONArray result = new JSONArray();
                    // The result follows chapter-list order and contains only URLs present in this
                    // work's chapters. Preselected a and c, with chapters ordered c, b, a, yield
                    // [c, a].
                    for (JSONObject chapter : chapters) {
                        if (selected.contains(chapter.optString("url"))) {
                            result.put(chapter.optString("url"));
                        }
                    }
                    callback.accept(result);
                });
    }

    /**
     * An empty replace id makes the confirmation store a new match rather than replace an existing
     * one.
     */
    void review(JSONArray leftGroup, JSONArray rightGroup) {
        review(leftGroup, rightGroup, "");
    }

    void review(JSONArray leftGroup, JSONArray rightGroup, String replaceId) {
        if (!current()) {
            return;
        }
        // Fingerprints are taken when the dialog opens, so the confirmation records the chapter
        // details the user actually saw.
        String leftFingerprint = SourceChapterData.fingerprint(left, leftGroup);
        String rightFingerprint = SourceChapterData.fingerprint(right, rightGroup);
        long generation = activity.openGeneration;
        reviewDialog =
                new AlertDialog.Builder(activity)
                        .setTitle(tr("Проверить соответствие глав", "Review chapter match"))
                        .setMessage(groupLabels(left, leftGroup) + "\n↔\n"
                                + groupLabels(right, rightGroup) + "\n\n"
                                + tr("Проверьте содержимое на обоих источниках. Подтверждение "
                                        + "сохранит соответствие в вашем аккаунте и разрешит перенос "
                                        + "только на начало этой группы. Обмен по общей нумерации "
                                        + "заменится проверенными соответствиями.",
                                "Check the content on both sources. Confirmation saves this match "
                                        + "in your account and enables transfer only to the start "
                                        + "of this group. Reviewed matches replace the general "
                                        + "numbering rule."))
                        .setNeutralButton(tr("Открыть главы на сайтах", "Open chapters on sites"),
                                (dialog, button) -> ui.choices(tr("Проверка содержимого", "Check content"),
                                        new String[]{tr("Первый источник", "First source"),
                                                tr("Второй источник", "Second source")},
                                        () -> activity.showSite(leftGroup.optString(0)),
                                        () -> activity.showSite(rightGroup.optString(0))))
                        .setNegativeButton(tr("Отмена", "Cancel"), null)
                        .setPositiveButton(tr("Содержимое проверено", "Content reviewed"),
                                (dialog, button) -> activity.worker.execute(() -> {
                                    String error = "";
                                    try {
                                        if (!current() || generation != activity.openGeneration) {
                                            return;
                                        }
                                        SourceChapterMatchStore.confirm(activity, first, second,
                                                leftGroup, rightGroup, leftFingerprint,
                                                rightFingerprint, replaceId);
                                    } catch (Exception problem) {
                                        // The overlap-or-limit message is matched exactly; any
                                        // other failure is reported as changed details.
                                        error = "chapter_match_overlap_or_limit".equals(
                                                problem.getMessage())
                                                ? tr("Главы уже входят в другую связь или "
                                                        + "достигнут лимит. Удалите старое соответствие.",
                                                "Chapters already have a match or the limit was reached. Remove the previous match.")
                                                : tr("Сведения или связь изменились. Обновите оба "
                                                        + "источника и проверьте снова.",
                                                "Details or links changed. Refresh both sources and review again.");
                                    }
                                    String finalError = error;
                                    activity.handler.post(() -> {
                                        if (current() && generation == activity.openGeneration) {
                                            if (finalError.isEmpty()) {
                                                // On success, show re-reads both works and redraws,
                                                // so the new match appears in the reviewed list.
                                                show();
                                            } else {
                                                activity.toast(finalError);
                                            }
                                        }
                                    });
                                }))
                        .show();
    }

    /**
     * Every screen method calls this, so only the first call in a generation starts a polling
     * chain.
     */
    void watch() {
        long generation = activity.openGeneration;
        if (watchedGeneration == generation) {
            return;
        }
        watchedGeneration = generation;
        watch(generation);
    }

    // Polls every half second and leaves the screen once access to the feature is lost.
    void watch(long generation) {
        // Each tick schedules the next; the chain ends once the activity is destroyed or
        // finishing, or the generation changes.
        activity.handler.postDelayed(() -> {
            if (activity.isDestroyed() || activity.isFinishing()
                    || generation != activity.openGeneration) {
                return;
            }
            if (!current()) {
                // On loss of access, the open dialog is dismissed, the loaded data and hints are
                // dropped, and the flow leaves through back.
                if (reviewDialog != null) {
                    reviewDialog.dismiss();
                }
                hints = new JSONArray();
                left = new JSONObject();
                right = new JSONObject();
                back.run();
                return;
            }
            watch(generation);
        }, 500);
    }

    /**
     * Refreshes first and then second in turn. Losing access mid-way returns without any post, and
     * an exception on the first work skips the second.
     */
    void refresh() {
        long generation = activity.openGeneration;
        activity.worker.execute(() -> {
            String error = "";
            try {
                for (String id : new String[]{first, second}) {
                    if (!current()) return;
                    WorkDetailsLoader.refresh(activity, id);
                }
            } catch (Exception ignored) {
                error = tr("Не удалось обновить главы", "Could not refresh chapters");
            }
            String finalError = error;
            activity.handler.post(() -> {
                if (current() && generation == activity.openGeneration) {
                    if (finalError.isEmpty()) {
                        // show re-reads LocalState, so the refreshed details and chapter lists
                        // appear on the redrawn page.
                        show();
                    } else {
                        activity.toast(finalError);
                    }
                }
            });
        });
    }
}
