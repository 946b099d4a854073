/*
 * Shows a quality report for one work URL. It first fills the body with a validated offline copy
 * of the report or, failing that, a local completeness check. Then, if the source is enabled and a
 * session base is reachable online, it fetches a fresh report on the shared executor, stores it
 * and replaces the body. Every async callback compares the activity generation, view identity and
 * enabled-source scope captured at the start, so stale results are dropped. A 500 ms poll re-runs
 * show when identity or scope changes.
 */
package me.zaza.reader;

import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity, the LibraryUi helper and the work URL, so each entry point rebuilds its
 * views from these three.
 */
final class HubCardQualityUi {
    final MainActivity activity;
    final LibraryUi ui;
    final String url;

    HubCardQualityUi(LibraryUi ui, String url) {
        activity = ui.activity;
        this.ui = ui;
        this.url = url;
    }

    /**
     * True only when the effective language is exactly "en"; every other language gets the Russian
     * strings.
     */
    boolean english() {
        return "en".equals(Localization.effectiveLanguage(activity));
    }

    String text(String russian, String englishText) {
        return english() ? englishText : russian;
    }

    /**
     * Rebuilds the whole screen and is also the target of the refresh button and of watch, so it
     * must be safe to call repeatedly.
     */
    void show() {
        final boolean en = english();
        final LinearLayout root = ui.screen(
            en ? "Card check" : "Проверка карточки",
            en ? "Completeness, descriptions and AI proposals" : "Наполнение, описания и предложения ИИ"
        );
        ui.setBack(() -> ui.details(url));
        ui.action(root, en ? "Refresh check" : "Обновить проверку", this::show);
        ui.label(root,
            en ? "We compare confirmed sources. AI proposals require review."
                : "Сравниваем подтверждённые источники. Предложения ИИ требуют проверки.",
            13, 0xffa2b2bc);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body);
        // A signed-in account's own session base wins, then the first routing base. An empty base
        // later ends the method at the offline notice.
        final List<String> sessionBases = SkazkaAuthClient.routingBases(activity);
        final SkazkaAccountStore identityStore = new SkazkaAccountStore(activity);
        final String sessionBase = identityStore.isSignedIn() ? identityStore.sessionBase()
            : sessionBases.isEmpty() ? "" : sessionBases.get(0);
        final String sessionToken = identityStore.isSignedIn() ? identityStore.token() : "";
        // These snapshots are captured once so the background fetch and the UI callbacks can tell
        // whether the user, the source scope or the opened screen changed meanwhile.
        final String viewIdentity = HubOfflineStore.viewIdentity(activity);
        final String accessScope = scope();
        final long generation = activity.openGeneration;
        // Developer access picks both the storage owner and the last part of the query key, so
        // developer and public reports never share a cache entry.
        final boolean developer = SkazkaAccountAccess.allowed(activity, "developer_remanga");
        final String offlineOwner = developer ? HubOfflineStore.owner(activity) : "public";
        // The key mixes the URL, a fixed tag, the server base and the language, so switching
        // language or server reads a different saved report.
        final String qualityKey = HubOfflineStore.queryKey(
            url, "card-quality-1", sessionBase, Localization.effectiveLanguage(activity),
            developer ? "developer" : "public"
        );
        final JSONObject cached = HubOfflineStore.get(activity, offlineOwner, "quality", qualityKey);
        boolean renderedCached = false;
        JSONObject validCached = null;
        // A cached report counts only if HubCardQuality.validate accepts it for the current access
        // level and marks it found. Any exception discards it and the local check runs instead.
        if (cached != null) {
            try {
                validCached = HubCardQuality.validate(cached, developer);
                renderedCached = validCached.optBoolean("found");
            } catch (Exception ignored) {
                validCached = null;
            }
        }
        if (renderedCached) {
            // optLong yields 0 when the save time is absent, which would print the epoch date.
            ui.label(body, (en ? "Saved check · " : "Сохранённая проверка · ")
                + DateFormat.getDateTimeInstance().format(new Date(validCached.optLong("offlineSavedAt"))), 13, 0xffa2b2bc);
            render(body, validCached.optJSONObject("quality"));
        } else {
            local(body);
        }
        // Started before the early returns, so disabled or offline screens still rebuild when
        // identity or scope changes.
        watch(generation, viewIdentity, accessScope);
        if (!SourceConnections.urlEnabled(activity, url)) {
            ui.label(root, en
                ? "This source is disabled. Saved information is available; enable the source to refresh."
                : "Источник отключён. Сохранённые сведения доступны; подключите источник для обновления.",
                15, 0xffa2b2bc);
            return;
        }
        if (sessionBase.isEmpty() || !SyncStatus.online(activity)) {
            ui.label(
                root,
                en ? "Offline · showing saved information"
                    : "Без интернета · показаны сохранённые сведения",
                14,
                0xffa2b2bc
            );
            return;
        }
        ui.label(root, en ? "Refreshing check…" : "Обновляем проверку…", 13, 0xffa2b2bc);
        // Any failure in fetch or put leaves report null, which the UI callback reports as a
        // failed refresh while keeping the existing body.
        CatalogUi.EXEC.execute(() -> {
            JSONObject report = null;
            try {
                report = HubCardQuality.fetch(
                    activity,
                    url,
                    sessionBase,
                    sessionToken,
                    developer
                );
                // Saves only if identity and scope still match, because owner and key were
                // computed for the earlier state and a report for a different user must not land
                // there.
                if (viewIdentity.equals(HubOfflineStore.viewIdentity(activity)) &&
                    accessScope.equals(scope()))
                    HubOfflineStore.put(activity, offlineOwner, "quality", qualityKey, report, 64);
            } catch (Exception ignored) {
            }
            final JSONObject finalReport = report;
            activity.handler.post(() -> {
                // A changed openGeneration means another screen was opened since this fetch began.
                if (activity.isDestroyed() || generation != activity.openGeneration) return;
                if (!viewIdentity.equals(HubOfflineStore.viewIdentity(activity)) ||
                    !accessScope.equals(scope())) return;
                if (finalReport == null) {
                    ui.label(root, en
                        ? "Refresh failed. The saved check is available."
                        : "Обновление не удалось. Сохранённая проверка доступна.",
                        14, 0xffffcf8c);
                } else if (!finalReport.optBoolean("found")) {
                    ui.label(root, en
                        ? "This card has not reached the shared catalogue. The local check is available."
                        : "Карточка ещё не поступила в общий каталог. Доступна локальная проверка.",
                        14, 0xffa2b2bc);
                } else {
                    // Clearing the tag makes a still-pending local() callback skip its append, so
                    // its labels cannot land in the newly rendered report.
                    body.setTag(null);
                    body.removeAllViews();
                    render(body, finalReport.optJSONObject("quality"));
                }
            });
        });
    }

    /**
     * Builds a comparable fingerprint: the sorted ids of enabled providers, then the developer
     * flag. For example, enabled providers b and a without developer access give "a|b|false".
     * Sorting keeps the string independent of catalogue order.
     */
    String scope() {
        final List<String> enabled = new ArrayList<>();
        for (final SourceCatalog.Provider provider : SourceCatalog.all()) {
            if (SourceConnections.enabled(activity, provider.id())) enabled.add(provider.id());
        }
        Collections.sort(enabled);
        return String.join("|", enabled) + "|" +
            SkazkaAccountAccess.allowed(activity, "developer_remanga");
    }

    /**
     * Polls every 500 ms. The chain ends when the activity is destroyed or finishing or the
     * generation moves on. On a change it calls show without rescheduling, and show starts a fresh
     * chain, so only one poll stays alive per change.
     */
    void watch(final long generation, final String viewIdentity, final String accessScope) {
        activity.handler.postDelayed(() -> {
            if (activity.isDestroyed() || activity.isFinishing() ||
                generation != activity.openGeneration) return;
            if (!viewIdentity.equals(HubOfflineStore.viewIdentity(activity)) ||
                !accessScope.equals(scope())) {
                show();
            } else watch(generation, viewIdentity, accessScope);
        }, 500L);
    }

    /**
     * Checks the locally stored work entry for seven core fields on the executor, then appends a
     * summary on the main thread.
     */
    void local(final LinearLayout body) {
        final boolean en = english();
        ui.label(body, en ? "Local completeness check" : "Локальная проверка заполнения",
            17, 0xffedf2f2);
        final long generation = activity.openGeneration;
        final String viewIdentity = HubOfflineStore.viewIdentity(activity);
        final String accessScope = scope();
        // The "local" tag marks the body as owned by this check; show clears it when a server
        // report takes over.
        body.setTag("local");
        CatalogUi.EXEC.execute(() -> {
            final JSONObject state = new LocalState(activity).get("work:" + url);
            final String[][] required = {
                {"title", "TITLE"}, {"description", "DESCRIPTION"}, {"cover", "COVER_URL"},
                {"kind", "TYPE"}, {"genres", "GENRE"}, {"authors", "AUTHOR"},
                {"publicationStatus", "PUBLICATION_STATUS"}
            };
            // A field counts as missing when it is absent, JSON null, a blank string or an empty
            // array. For example, title "  " and genres [] give "Missing: Title, Genres", in the
            // order of the required table.
            final List<String> missing = new ArrayList<>();
            for (final String[] item : required) {
                final Object value = state.opt(item[0]);
                if (value == null || value == JSONObject.NULL ||
                    value instanceof String && ((String)value).trim().isEmpty() ||
                    value instanceof JSONArray && ((JSONArray)value).length() == 0)
                    missing.add(field(item[1]));
            }
            activity.handler.post(() -> {
                // Besides the generation check, the tag test stops the append once a fetched
                // report has replaced the body.
                if (activity.isDestroyed() || activity.openGeneration != generation ||
                    !"local".equals(body.getTag())) return;
                if (!viewIdentity.equals(HubOfflineStore.viewIdentity(activity)) ||
                    !accessScope.equals(scope())) return;
                ui.label(body, missing.isEmpty()
                    ? (en ? "Core fields are present" : "Основные поля заполнены")
                    : (en ? "Missing: " : "Не хватает: ") + String.join(", ", missing),
                    15, missing.isEmpty() ? 0xff9cdecb : 0xffffcf8c);
                ui.label(body, en
                    ? "Source comparisons and new AI proposals refresh when online."
                    : "Сравнение источников и новые предложения ИИ обновляются при подключении к сети.",
                    13, 0xffa2b2bc);
            });
        });
    }

    /**
     * Creates the view empty and lets Localization.literalText set the content, adding 5 dp above
     * and 8 dp below.
     */
    void literal(final LinearLayout parent, final String source) {
        final TextView view = ui.text("", 14, 0xffedf2f2);
        Localization.literalText(view, source);
        view.setPadding(0, ui.dp(5), 0, ui.dp(8));
        parent.addView(view);
    }

    /**
     * Maps server field codes to localized labels. Unknown codes are shown unchanged, so new
     * server fields still appear.
     */
    String field(final String key) {
        final boolean en = english();
        switch (key) {
            case "TITLE": return en ? "Title" : "Название";
            case "DESCRIPTION": return en ? "Description" : "Описание";
            case "COVER_URL": return en ? "Cover" : "Обложка";
            case "TYPE": return en ? "Type" : "Тип";
            case "GENRE": return en ? "Genres" : "Жанры";
            case "TAG": return en ? "Tags" : "Теги";
            case "PUBLICATION_STATUS": return en ? "Publication status" : "Статус выпуска";
            case "AUTHOR": return en ? "Author" : "Автор";
            case "ARTIST": return en ? "Artist" : "Художник";
            case "RELEASE_DATE": return en ? "Release date" : "Дата выпуска";
            default: return key;
        }
    }

    String join(final JSONArray values) {
        final List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) parts.add(values.optString(i));
        return String.join(", ", parts);
    }

    /**
     * Writes a source line with the observation date, the value text and a button that opens
     * sourceUrl through activity.showSite.
     */
    void evidence(final LinearLayout parent, final JSONObject item, final boolean html) {
        final boolean en = english();
        final String sourceId = item.optString("sourceId");
        final String sourceUrl = item.optString("sourceUrl");
        // The date pattern uses Locale.ROOT with the default time zone, so observedAt 0 shows as
        // the epoch day in local time.
        literal(parent, (en ? "Source: " : "Источник: ") + sourceId + " · " + new SimpleDateFormat(
            "dd.MM.yyyy", Locale.ROOT
        ).format(new Date(item.optLong("observedAt"))));
        final JSONArray values = item.optJSONArray("values");
        // For HTML evidence only the first value is used, converted to plain text. Otherwise all
        // values are joined with commas.
        final String text = html ? Html.fromHtml(values.optString(0), Html.FROM_HTML_MODE_LEGACY).toString()
            : join(values);
        literal(parent, text);
        ui.action(parent, en ? "Open source" : "Открыть источник", () -> activity.showSite(sourceUrl));
    }

    /**
     * Reads the ai, completeness, descriptions, conflicts and suggestions members without null
     * checks, so the report must contain all of them.
     */
    void render(final LinearLayout body, final JSONObject report) {
        final boolean en = english();
        // "ready" and "disabled" have their own messages; any other state, including an absent
        // one, is shown as pending.
        final String aiState = report.optJSONObject("ai").optString("state");
        ui.label(body, aiState.equals("ready")
            ? (en ? "AI check complete" : "Проверка ИИ завершена")
            : aiState.equals("disabled")
                ? (en ? "AI is disabled. Source comparison is available." :
                    "ИИ отключён. Доступно сравнение источников.")
                : (en ? "Source comparison is ready. The AI check is pending." :
                    "Сравнение источников готово. Проверка ИИ ожидается."), 14, 0xffa2b2bc);
        // Completeness.
        final List<String> missing = new ArrayList<>();
        // Only entries whose present flag is false are listed, translated through field.
        final JSONArray completeness = report.optJSONArray("completeness");
        for (int i = 0; i < completeness.length(); i++)
            if (!completeness.optJSONObject(i).optBoolean("present")) {
                missing.add(field(completeness.optJSONObject(i).optString("field")));
            }
        ui.label(body, missing.isEmpty() ? (en ? "Core fields are present" : "Основные поля заполнены")
                : (en ? "Missing: " : "Не хватает: ") + String.join(", ", missing), 15,
            missing.isEmpty() ? 0xff9cdecb : 0xffffcf8c);
        ui.label(body, en ? "Selected descriptions" : "Выбранные описания", 17, 0xffedf2f2);
        final JSONArray descriptions = report.optJSONArray("descriptions");
        for (int i = 0; i < descriptions.length(); i++) {
            final JSONObject item = descriptions.optJSONObject(i);
            // Locked descriptions get an operator note before the evidence; every description is
            // rendered as HTML.
            if (item.optBoolean("locked"))
                ui.label(
                    body,
                    en ? "Selection verified by an operator" : "Выбор закреплён оператором",
                    12,
                    0xff9cdecb
                );
            evidence(body, item, true);
        }
        // Conflicts.
        final JSONArray conflicts = report.optJSONArray("conflicts");
        ui.label(body, en ? "Differences between sources" : "Расхождения между источниками",
            17, 0xffedf2f2);
        // An empty conflicts array gets an explicit "none found" line instead of leaving the
        // section blank.
        if (conflicts.length() == 0)
            ui.label(body, en ? "No differences found in comparable fields." :
                "В сравниваемых полях расхождений не найдено.", 14, 0xffa2b2bc);
        for (int i = 0; i < conflicts.length(); i++) {
            final JSONObject item = conflicts.optJSONObject(i);
            // Only the description_mismatch code gets its own wording; every other code shares the
            // generic review text.
            ui.label(body, field(item.optString("field")) + " · " + (item.optString("code")
                .equals("description_mismatch")
                    ? (en ? "Descriptions may differ in meaning" : "Описания могут расходиться по смыслу")
                    : (en ? "Review differing values" : "Проверьте разные значения")), 14, 0xffffcf8c);
            final JSONArray items = item.optJSONArray("evidence");
            // Evidence is parsed as HTML only under a DESCRIPTION conflict, matching how
            // descriptions are stored.
            for (int j = 0; j < items.length(); j++) evidence(body, items.optJSONObject(j),
                item.optString("field").equals("DESCRIPTION"));
        }
        // Suggestions.
        ui.label(body, en ? "Genre and tag proposals" : "Предложения жанров и тегов", 17, 0xffedf2f2);
        final JSONArray suggestions = report.optJSONArray("suggestions");
        if (suggestions.length() == 0)
            ui.label(body, en ? "No supported proposals yet." : "Обоснованных предложений пока нет.", 14, 0xffa2b2bc);
        for (int i = 0; i < suggestions.length(); i++) {
            final JSONObject item = suggestions.optJSONObject(i);
            // AI proposals take the label for the current language from the labels object, while
            // source proposals use the raw value.
            final boolean ai = item.optString("kind").equals("ai");
            final String value = ai ? item.optJSONObject("labels").optString(en ? "en" : "ru") :
                item.optString("value");
            literal(body, field(item.optString("field")) + ": " + value + " · " +
                (ai ? (en ? "AI proposal" : "предложение ИИ") :
                    (en ? "listed by a source" : "указано источником")));
            final JSONArray items = item.optJSONArray("evidence");
            // Deduplicates source ids in first-seen order. Evidence from a, b, a prints "Evidence:
            // a, b".
            final Set<String> sources = new LinkedHashSet<>();
            for (int j = 0; j < items.length(); j++)
                sources.add(items.optJSONObject(j).optString("sourceId"));
            literal(body, (en ? "Evidence: " : "Основание: ") + String.join(", ", sources));
        }
        ui.label(body, en
            ? "Proposals do not change metadata automatically. Source originals and personal corrections are retained."
            : "Предложения не меняют сведения автоматически. Оригиналы сайтов и личные исправления сохраняются.",
            13, 0xffa2b2bc);
        // Opens the metadata editor for the same URL. Nothing on this screen applies proposals
        // itself.
        ui.action(body, en ? "Edit metadata" : "Исправить метаданные",
            () -> new HubMetadataUi(ui, url).show());
    }
}
