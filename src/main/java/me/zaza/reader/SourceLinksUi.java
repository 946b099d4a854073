/*
 * Builds the screens for linking the same work stored from two different sources, for reading a
 * linked work's connections, and for its combined reading history. The list, the picker and the
 * history each read LocalState on activity.worker and draw on activity.handler, and drop their
 * results if activity.openGeneration has changed since the screen was opened. Linking runs through
 * show, then select twice, then confirm: the second pick excludes the first work's source, and
 * confirm writes through SourceWorkLinks.confirmAndChoose before opening work for the first URL.
 * Every sub-screen's back action leads to show(source) or work(url), so the field source keeps the
 * last filter across these screens.
 */
package me.zaza.reader;

import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no view state of its own besides source; every method redraws a whole screen through
 * LibraryUi, so calling any of them replaces what is shown.
 */
final class SourceLinksUi {
    // Source filter of the last shown list; empty means all sources.
    String source = "";
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;

    SourceLinksUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        // Taken from activity.library once, so all screens here draw into the same LibraryUi the
        // activity uses.
        this.ui = activity.library;
        // Run by the back action of the top list only; deeper screens go back to show(source) or
        // work(url) instead.
        this.back = back;
    }

    void show() { show(""); }

    /**
     * Stores the filter before anything else, because the notice retry, the picker and every back
     * action read this.source later rather than the argument.
     */
    void show(String source) {
        this.source = source;
        LinearLayout screen = ui.screen(
                "Связанные произведения",
                "Подтверждённые соответствия сохраняют отдельные версии и историю чтения");
        ui.setBack(back);
        SkazkaFeatureUi.notice(activity, screen,
                "Общие закладки разных источников", () -> show(source));
        // Chains two picks: the first select has no preselected URL, and its choice becomes the
        // preselected one of the second, so the second list leaves out every work of the first
        // one's source.
        ui.action(screen, "Связать произведения", () ->
                select("", first -> select(first, second ->
                        confirm(first, second))));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        screen.addView(list);
        // Captured on the UI thread before the worker starts; the posted block compares it again
        // so a slow scan cannot fill a list that belongs to a screen no longer shown.
        long generation = activity.openGeneration;
        activity.worker.execute(() -> {
            java.util.List<JSONObject> works = new java.util.ArrayList<>();
            new LocalState(activity).forEach("work:", (url, work) -> {
                // A work is kept only when it matches the filter (an empty filter keeps every
                // source) and has at least one link, so works without confirmed links never appear
                // here.
                if ((source.isEmpty() || source.equals(work.optString("sourceId"))) &&
                        SourceWorkLinks.links(activity, work).length() > 0) works.add(summary(work));
            });
            // Sorted by title on the worker so the UI thread only adds rows; works without a title
            // sort as empty strings, ahead of the rest.
            works.sort(java.util.Comparator.comparing(value ->
                    value.optString("title")));
            activity.handler.post(() -> {
                if (generation != activity.openGeneration) return;
                if (works.isEmpty()) ui.label(list,
                        "Соответствия ещё не подтверждены. Добавьте оба произведения в библиотеку и свяжите их.",
                        14, 0xFFA2B2BC);
                // Each row shows the linkCount that summary stored, so the count is as of the
                // scan, not live.
                for (JSONObject work : works) ui.navigationRow(list,
                        work.optString("title"),
                        SourceCatalog.title(work) +
                                Localization.text(activity, " · связей: ")
                                + work.optInt("linkCount"),
                        () -> work(work.optString("url")));
            });
        });
    }

    /**
     * Draws the detail of one linked work: a status block and row per link, rows for remote
     * checkpoints, then one chapter-hints action per link, and shared actions at the end.
     */
    void work(String url) {
        LocalState state = new LocalState(activity);
        JSONObject current = state.get("work:" + url);
        LinearLayout screen = ui.screen(
                current.optString("title", "Произведение"),
                SourceCatalog.title(current));
        ui.setBack(() -> show(source));
        JSONArray links = SourceWorkLinks.links(activity, current);
        for (int index = 0; index < links.length(); index++) {
            JSONObject link = links.optJSONObject(index);
            String otherUrl = link.optString("work");
            JSONObject other = state.get("work:" + otherUrl);
            // The shared-bookmark status is always added for each link; the manual catalog status
            // only when it returns non-empty text.
            ui.label(screen, LinkedBookmarks.status(activity, url, otherUrl),
                    14, 0xFFA2B2BC);
            String manual = ManualCatalogLinks.status(activity, url, otherUrl);
            if (!manual.isEmpty()) ui.label(screen, manual, 14, 0xFFA2B2BC);
            // The subtitle reports whether this link was saved with confirmed numbering, read from
            // the link's numberingConfirmed flag.
            ui.navigationRow(screen, other.optString("title", otherUrl),
                    SourceCatalog.title(other) + " · " + Localization.text(activity,
                            link.optBoolean("numberingConfirmed") ?
                                    "Нумерация глав подтверждена" :
                                    "Главы ещё не сопоставлены"),
                    () -> ui.choices(other.optString("title", "Произведение"),
                            new String[] {
                                    "Открыть произведение",
                                    "Проверить нумерацию глав",
                                    "Отменить связь"
                            }, () -> {
                                // Set before opening details so its back action returns to this
                                // work's screen instead of the library default.
                                ui.workBack = () -> work(url);
                                // The three callbacks below follow the order of the three labels:
                                // open, check numbering (which reopens confirm for the pair), and
                                // disconnect.
                                ui.details(otherUrl);
                            }, () -> confirm(url, otherUrl), () -> {
                                try {
                                    SourceWorkLinks.disconnect(activity, url, otherUrl);
                                    // Redrawn only after disconnect returns, so the removed link
                                    // disappears; on any exception the screen stays as it was and
                                    // only a toast is shown.
                                    work(url);
                                } catch (Exception error) {
                                    activity.toast("Не удалось отменить связь");
                                }
                            }));
        }
        // One row per checkpoint that SourceWorkLinks reports for this URL; the subtitle is built
        // from the checkpoint's own url.
        for (JSONObject checkpoint : SourceWorkLinks.remoteCheckpoints(activity, url)) {
            ui.navigationRow(screen,
                    "Продолжить с позиции другого источника",
                    SyncStatus.position(checkpoint.optString("url")),
                    () -> openCheckpoint(checkpoint));
        }
        // A second pass over the same links, kept apart from the first so all chapter-hint actions
        // come after the status rows and checkpoints.
        for (int index = 0; index < links.length(); index++) {
            JSONObject link = links.optJSONObject(index);
            String targetUrl = link.optString("work");
            JSONObject target = state.get("work:" + targetUrl);
            // Chooses the English or Russian prefix directly from the effective language, while
            // the source title is appended unchanged.
            ui.action(screen, ("en".equals(Localization.effectiveLanguage(activity)) ?
                    "Chapter matches · " : "Соответствия глав · ")
                    + SourceCatalog.title(target), () ->
                    new SourceChapterHintsUi(activity, url, targetUrl,
                            () -> work(url)).show());
        }
        ui.action(screen, "Общая история чтения", () -> history(url));
        // Reuses the picker with this URL preselected, so only works from other sources are
        // offered and the pick goes straight to confirm.
        ui.action(screen, "Связать с другим источником",
                () -> select(url, second -> confirm(url, second)));
        ui.label(screen,
                "Между переводами передаётся подтверждённая глава. Точная страница остаётся у конкретной версии.",
                14, 0xFFA2B2BC);
    }

    /**
     * Asks before continuing from a position saved by another source; the positive button depends
     * on whether findExact finds a local copy of the checkpoint URL.
     */
    void openCheckpoint(JSONObject checkpoint) {
        String url = checkpoint.optString("url");
        JSONObject local = ui.findExact(url);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(Localization.text(activity,
                        "Продолжить с позиции другого источника"))
                .setMessage(Localization.text(activity,
                        "Откроется начало сопоставленной главы. История и страницы других версий сохранятся."))
                .setPositiveButton(Localization.text(activity,
                        local == null ? "Скачать" : "Открыть"), (dialog, choice) -> {
                    // With no local copy, the checkpoint is queued as a one-item array and the
                    // queue screen is shown; otherwise the local work is restored with 0 as the
                    // second argument.
                    if (local == null) {
                        activity.enqueue(new JSONArray().put(checkpoint));
                        ui.queue();
                    } else activity.restoreRemote(local, 0);
                })
                .setNeutralButton(Localization.text(activity, "Открыть на сайте"),
                        (dialog, choice) -> activity.showSite(url))
                .setNegativeButton(Localization.text(activity, "Отмена"), null)
                .show();
    }

    /**
     * Shows a searchable list of library works and passes the chosen URL to choice; nothing is
     * drawn when the feature check in SkazkaFeatureUi.require fails, and that check receives a
     * retry of this same call.
     */
    void select(String preselected, Consumer<String> choice) {
        if (!SkazkaFeatureUi.require(activity,
                "Общие закладки разных источников", () -> show(source),
                () -> select(preselected, choice))) return;
        LinearLayout screen = ui.screen(preselected.isEmpty() ?
                "Выберите произведение" :
                "Выберите другое издание на другом источнике", "");
        ui.setBack(() -> show(source));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(Localization.text(activity, "Поиск в библиотеке"));
        HubTheme.text(search, 0xFFEDF2F2);
        screen.addView(search);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        screen.addView(rows);
        // Filled once by the posted load below; render may run earlier from the text listener and
        // then sees an empty list and shows the no-matches label.
        java.util.List<JSONObject> loaded = new java.util.ArrayList<>();
        long generation = activity.openGeneration;
        // Rebuilds all rows from loaded on each call, applying the source rules first and the
        // title search last, with the needle trimmed and lower-cased in Locale.ROOT.
        Runnable render = () -> {
            rows.removeAllViews();
            String needle = search.getText().toString().trim()
                    .toLowerCase(java.util.Locale.ROOT);
            int shown = 0;
            for (JSONObject item : loaded) {
                String url = item.optString("url");
                // With a preselected URL, drops that URL itself and every work of the same source,
                // since a link needs two different sources.
                if (!preselected.isEmpty() && (url.equals(preselected) ||
                        SourceLinkData.source(url).equals(SourceLinkData.source(preselected))))
                    continue;
                // Without a preselected URL, the filter kept in source limits the first pick to
                // that source.
                if (preselected.isEmpty() && !source.isEmpty() &&
                        !source.equals(SourceLinkData.source(url))) continue;
                if (!SourceLinkData.matchesTitle(item, needle)) continue;
                // Counts before drawing, so at most 50 rows are added; the 51st match stops the
                // loop with shown at 51, which selects the refine-search label below.
                if (++shown > 50) break;
                ui.navigationRow(rows, item.optString("title", url),
                        SourceCatalog.title(item), () -> choice.accept(url));
            }
            if (shown == 0) ui.label(rows,
                    "Подходящих произведений в библиотеке нет. Найдите и добавьте их через каталог.",
                    14, 0xFFA2B2BC);
            else if (shown > 50) ui.label(rows,
                    "Уточните поиск, чтобы увидеть остальные произведения.",
                    13, 0xFFA2B2BC);
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { render.run(); }
            public void afterTextChanged(android.text.Editable value) {}
        });
        // Loads only entries that SourceLinkData.work accepts, that have libraryMember true or
        // missing, and that are not hiddenFromLibrary; each is reduced by summary before sorting.
        activity.worker.execute(() -> {
            java.util.List<JSONObject> loadedList = new java.util.ArrayList<>();
            new LocalState(activity).forEach("work:", (url, work) -> {
                if (SourceLinkData.work(work.optString("url")) &&
                        work.optBoolean("libraryMember", true) &&
                        !work.optBoolean("hiddenFromLibrary"))
                    loadedList.add(summary(work));
            });
            loadedList.sort(java.util.Comparator.comparing(item ->
                    item.optString("title")));
            activity.handler.post(() -> {
                if (generation != activity.openGeneration) return;
                // Appended only if the generation still matches, so a picker that was left does
                // not receive rows.
                loaded.addAll(loadedList);
                render.run();
            });
        });
    }

    /**
     * Confirms a link between two stored works: first the feature check, then the sync
     * requirement, then a form for numbering, chapter versions and a shared category.
     */
    void confirm(String first, String second) {
        if (!SkazkaFeatureUi.require(activity,
                "Общие закладки разных источников", () -> show(source),
                () -> confirm(first, second))) return;
        String userId = new SkazkaAccountStore(activity).userId();
        // When cloud sync is not selected for the signed-in user, a consent screen is drawn
        // instead and the method returns without building the form.
        if (!SkazkaCloudSync.selected(activity, userId)) {
            LinearLayout screen = ui.screen("Общие закладки разных источников", "");
            ui.setBack(() -> show(source));
            ui.label(screen,
                    "Для общих закладок включите обмен с аккаунтом Skazka",
                    18, 0xFF9CDECB);
            ui.label(screen,
                    "В аккаунт будут передаваться библиотека, история, закладки и настройки чтения. Пароли сайтов и скачанные страницы остаются на устройстве.",
                    14, 0xFFA2B2BC);
            // Enabling runs its own feature check for device sync first, then turns sync on and
            // calls confirm again, which now passes the check above.
            ui.action(screen, "Включить обмен и продолжить", () -> {
                if (!SkazkaFeatureUi.require(activity,
                        "Обмен между устройствами", () -> show(source),
                        () -> confirm(first, second))) return;
                SkazkaCloudSync.enable(activity, true);
                confirm(first, second);
            });
            return;
        }
        // Passes a rerun of confirm to SkazkaFeatureUi.watch with the current feature state,
        // before any form view is built.
        SkazkaFeatureUi.watch(activity, "Общие закладки разных источников",
                SkazkaFeatureUi.state(activity, "Общие закладки разных источников"),
                () -> confirm(first, second));
        LocalState state = new LocalState(activity);
        JSONObject firstWork = state.get("work:" + first);
        JSONObject secondWork = state.get("work:" + second);
        LinearLayout screen = ui.screen("Подтвердить соответствие",
                "Свяжите только одно и то же произведение. Адаптации и продолжения имеют отдельные карточки.");
        ui.setBack(() -> show(source));
        ui.label(screen, firstWork.optString("title") + " · " +
                SourceCatalog.title(firstWork), 17, 0xFFEDF2F2);
        ui.label(screen, secondWork.optString("title") + " · " +
                SourceCatalog.title(secondWork), 17, 0xFFEDF2F2);
        CheckBox numbering = new CheckBox(activity);
        numbering.setText(Localization.text(activity,
                "Нумерация томов и глав совпадает"));
        HubTheme.text(numbering, 0xFFEDF2F2);
        numbering.setMinHeight(ui.dp(48));
        screen.addView(numbering);
        // Numbering can be confirmed only when both works have a non-empty chapters array;
        // otherwise the checkbox is disabled, the version spinners stay hidden and a refresh is
        // offered.
        boolean eligible = firstWork.optJSONArray("chapters") != null &&
                firstWork.optJSONArray("chapters").length() > 0 &&
                secondWork.optJSONArray("chapters") != null &&
                secondWork.optJSONArray("chapters").length() > 0;
        numbering.setEnabled(eligible);
        // Never empty, because variants falls back to one empty entry, so index 0 is valid for the
        // spinner lookups in the click handler.
        java.util.List<String> firstVariants = variants(firstWork);
        java.util.List<String> secondVariants = variants(secondWork);
        Spinner firstSpinner = spinner(screen, firstWork, firstVariants);
        Spinner secondSpinner = spinner(screen, secondWork, secondVariants);
        firstSpinner.setVisibility(View.GONE);
        secondSpinner.setVisibility(View.GONE);
        // The version spinners are shown only while numbering is checked, but their selections are
        // read on confirm either way; hidden ones keep position 0.
        numbering.setOnCheckedChangeListener((button, checked) -> {
            firstSpinner.setVisibility(checked ? View.VISIBLE : View.GONE);
            secondSpinner.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        if (!eligible) {
            ui.label(screen,
                    "Для сопоставления глав сначала обновите сведения обоих источников.",
                    14, 0xFFA2B2BC);
            ui.action(screen, "Обновить сведения и главы", () -> refresh(first, second));
        }
        ui.label(screen, "Проверка нумерации разрешает обмен главой чтения. Совпадения, которые нельзя определить однозначно, останутся на проверку.",
                14, 0xFFA2B2BC);
        ui.label(screen, "Общий статус закладок", 18, 0xFFEDF2F2);
        // Index 0 is a prompt and not a category; the rest keeps order and skips empty and
        // repeated names. Example: categories Читаю and Прочитано give prompt, Читаю, Прочитано,
        // Буду читать, Отложено, Без категории.
        java.util.List<String> categories = new java.util.ArrayList<>();
        categories.add("Выберите общий статус");
        for (String category : new String[] {
                firstWork.optString("category"), secondWork.optString("category"),
                "Читаю", "Буду читать", "Отложено", "Прочитано", "Без категории"
        }) if (!category.isEmpty() && !categories.contains(category)) categories.add(category);
        Spinner categorySpinner = new Spinner(activity);
        categorySpinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, categories));
        categorySpinner.setTag("linked-bookmark:category");
        screen.addView(categorySpinner);
        // Preselects only when both works already share the same non-empty category; otherwise the
        // prompt stays selected.
        if (!firstWork.optString("category").isEmpty() &&
                firstWork.optString("category").equals(secondWork.optString("category")))
            categorySpinner.setSelection(categories.indexOf(
                    firstWork.optString("category")));
        ui.label(screen,
                "Выбранный статус применяется к обоим изданиям. Обмен с сайтами выполняется через отдельные подключённые аккаунты и подтверждается ответом каждого сайта.",
                14, 0xFFA2B2BC);
        ui.label(screen,
                "Подтверждение добавит обе версии в библиотеку и перенесёт уже сохранённую главу при подтверждённой нумерации.",
                14, 0xFFA2B2BC);
        // The explanation shown depends on whether the account has the developer_catalog_links
        // permission.
        if (SkazkaAccountAccess.allowed(activity, "developer_catalog_links"))
            ui.label(screen,
                    "Подтверждение разработчика сохраняет связь и общедоступные сведения источников в общем каталоге для всех пользователей.",
                    14, 0xFFA2B2BC);
        else
            ui.label(screen,
                    "Связь сразу сохранится для вашего аккаунта, а в общий каталог поступит после модерации.",
                    14, 0xFFA2B2BC);
        // Created with an empty action and given its listener afterwards, because the listener
        // must refer to the button itself to disable and re-enable it.
        Button confirm = ui.action(screen, "Подтвердить связь", () -> {});
        confirm.setOnClickListener(view -> {
            // Position 0 is the prompt, so the user must pick a real category before anything is
            // written.
            if (categorySpinner.getSelectedItemPosition() == 0) {
                activity.toast("Выберите общий статус"); return;
            }
            boolean confirmedNumbering = numbering.isChecked();
            String firstVariant = firstVariants.get(firstSpinner.getSelectedItemPosition());
            String secondVariant = secondVariants.get(secondSpinner.getSelectedItemPosition());
            String selectedCategory = categories.get(categorySpinner.getSelectedItemPosition());
            // The account binding is taken on click and checked again on the worker and on the
            // post, so a change of account stops the write or leaves the result unshown.
            String account = SkazkaAccountAccess.binding(activity);
            long generation = activity.openGeneration;
            // Disabled while the worker runs so repeated taps do not start a second confirmation.
            confirm.setEnabled(false);
            activity.worker.execute(() -> {
                String problem = "";
                try {
                    if (!SkazkaAccountAccess.current(activity, account))
                        throw new java.io.IOException("account_changed");
                    SourceWorkLinks.confirmAndChoose(activity, first, second,
                            confirmedNumbering, firstVariant, secondVariant,
                            selectedCategory);
                } catch (Exception error) {
                    // Only an exception whose message is ambiguous_linked_bookmark gets its own
                    // text; any other failure, including account_changed, gets the general one.
                    problem = "ambiguous_linked_bookmark".equals(error.getMessage()) ?
                            "Для общих закладок нужно одно подтверждённое издание каждого источника" :
                            "Не удалось подтвердить соответствие";
                }
                // Copied into a new variable because problem is reassigned above and the posted
                // lambda can only capture an effectively final value.
                String message = problem;
                activity.handler.post(() -> {
                    // The button is re-enabled and the result applied only if the activity still
                    // exists, the generation is unchanged and the same account is current; success
                    // opens the first work's link screen.
                    if (!activity.isDestroyed() && generation == activity.openGeneration &&
                            SkazkaAccountAccess.current(activity, account)) {
                        confirm.setEnabled(true);
                        if (message.isEmpty()) work(first);
                        else activity.toast(message);
                    }
                });
            });
        });
    }

    /**
     * Builds a reduced work with only the fields the lists and title search use, plus linkCount
     * from SourceWorkLinks; fields absent in the source stay absent.
     */
    JSONObject summary(JSONObject source) {
        JSONObject result = new JSONObject();
        try {
            for (String field : new String[] {
                    "url", "title", "alternativeTitles", "sourceId", "sourceName"
            }) if (source.has(field)) result.put(field, source.get(field));
            result.put("linkCount", SourceWorkLinks.links(activity, source).length());
        } catch (org.json.JSONException impossible) { throw new IllegalStateException(impossible); }
        return result;
    }

    /**
     * Collects the distinct version keys that SourceLinkData.variant gives for the chapter URLs,
     * in first-seen order. Example: keys a, a, b give [a, b]; no chapters give one empty entry.
     */
    java.util.List<String> variants(JSONObject work) {
        java.util.LinkedHashSet<String> result = new java.util.LinkedHashSet<>();
        JSONArray chapters = work.optJSONArray("chapters");
        if (chapters != null) for (int index = 0; index < chapters.length(); index++) {
            JSONObject chapter = chapters.optJSONObject(index);
            if (chapter != null) result.add(SourceLinkData.variant(
                    chapter.optString("url")));
        }
        if (result.isEmpty()) result.add("");
        return new java.util.ArrayList<>(result);
    }

    /**
     * Labels each variant with the work's source title and a version name, adds the spinner to the
     * screen and returns it; positions match the variants list one to one.
     */
    Spinner spinner(LinearLayout screen, JSONObject work,
                    java.util.List<String> variants) {
        String[] labels = new String[variants.size()];
        JSONArray chapters = work.optJSONArray("chapters");
        for (int index = 0; index < variants.size(); index++) {
            String variant = variants.get(index);
            // An empty key is named the main version; other keys get a number from their position,
            // so index 1 becomes Версия 2.
            String team = variant.isEmpty() ? Localization.text(activity,
                    "Основная версия") : Localization.text(activity, "Версия ") +
                    (index + 1);
            if (chapters != null) for (int chapterIndex = 0;
                                      chapterIndex < chapters.length(); chapterIndex++) {
                JSONObject chapter = chapters.optJSONObject(chapterIndex);
                // The translationTeams of the first chapter with this variant replace the default
                // name, if that array is present and non-empty.
                if (chapter != null && variant.equals(SourceLinkData.variant(
                        chapter.optString("url")))) {
                    JSONArray names = chapter.optJSONArray("translationTeams");
                    if (names != null && names.length() > 0)
                        team = teamNames(names);
                    break;
                }
            }
            labels[index] = SourceCatalog.title(work) + " · " + team;
        }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        screen.addView(spinner);
        return spinner;
    }

    /**
     * Fetches fresh details for both URLs in order and stores each in LocalState, then reopens
     * confirm so the form is built again from the stored chapters.
     */
    void refresh(String first, String second) {
        long generation = activity.openGeneration;
        activity.toast("Обновление поставлено в очередь");
        activity.worker.execute(() -> {
            try {
                for (String url : new String[] { first, second }) {
                    SourceCatalog.Provider provider = SourceCatalog.forUrl(url);
                    // A URL with no matching provider aborts the loop; a work stored before the
                    // failure stays stored, and only the toast below is shown.
                    if (provider == null) throw new java.io.IOException();
                    JSONObject details = HubSourceGateway.details(activity,
                            provider, url);
                    new LocalState(activity).catalog(details);
                }
                activity.handler.post(() -> {
                    if (generation == activity.openGeneration) confirm(first, second);
                });
            } catch (Exception error) {
                activity.handler.post(() -> {
                    if (generation == activity.openGeneration) activity.toast(
                            "Не удалось обновить сведения. Сохранённые данные остаются доступны.");
                });
            }
        });
    }

    /**
     * Lists up to 100 entries from SourceWorkLinks.history for this URL, each naming the provider
     * found for the entry's work URL and its readAt date.
     */
    void history(String url) {
        LinearLayout screen = ui.screen("Общая история чтения",
                "Записи сохраняют время чтения и конкретный источник");
        ui.setBack(() -> work(url));
        long generation = activity.openGeneration;
        activity.worker.execute(() -> {
            java.util.List<JSONObject> entries = SourceWorkLinks.history(activity, url);
            activity.handler.post(() -> {
                if (generation != activity.openGeneration) return;
                if (entries.isEmpty()) ui.label(screen, "История чтения пока пуста",
                        14, 0xFFA2B2BC);
                // Capped with subList at the smaller of 100 and the list size, so shorter
                // histories are shown whole.
                for (JSONObject entry : entries.subList(0, Math.min(100, entries.size()))) {
                    SourceCatalog.Provider provider = SourceCatalog.forUrl(
                            SyncPolicy.work(entry.optString("url")));
                    ui.navigationRow(screen, entry.optString("title", "Глава"),
                            (provider == null ? "Источник" : provider.name()) +
                                    " · " + SyncStatus.date(entry.optLong("readAt")),
                            () -> {
                                // Set before opening details so going back returns to this history
                                // list.
                                ui.workBack = () -> history(url);
                                ui.details(entry.optString("work"));
                            });
                }
            });
        });
    }

    /**
     * Joins every team name in array order with a comma and space; a single name is returned
     * unchanged.
     */
    static String teamNames(JSONArray names) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (int index = 0; index < names.length(); index++) result.add(names.optString(index));
        return String.join(", ", result);
    }
}
