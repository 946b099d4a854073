/*
 * Builds the shared catalog browsing screens: a search field and filter chips above a paged result
 * list, a per-work screen listing its editions, and the additional filter editor. The filters
 * object, the paging cursor, the saved scroll offset and the query draft persist across rebuilds.
 * Most actions change them and then call home() again, which rebuilds the whole screen. home()
 * first renders an offline copy read on the index worker, then fetches a live page on
 * HubCommunityClient.IO, and every callback checks current() so that results meant for a replaced
 * screen or another owner are dropped. remember() must run before leaving the catalog so that a
 * later home() restores the typed text, caret and scroll position.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubBrowseUi {
    final MainActivity activity; final LibraryUi ui; final HubCommunityUi community;
    /**
     * filters holds query, sort, limit and whatever keys the filter editors add; cursor is the
     * page token sent with each request, empty for the first page; draftSelection of -1 means the
     * caret goes to the end of the restored text.
     */
    JSONObject filters = new JSONObject(); String cursor = ""; int savedScroll; String queryDraft; int draftSelection = -1;

    HubBrowseUi(MainActivity activity) {
        this.activity = activity; ui = activity.library; community = new HubCommunityUi(activity);
        // These defaults match the ones resetFilters writes, so a reset returns to the initial
        // state.
        put(filters, "query", ""); put(filters, "sort", "added"); put(filters, "limit", 40);
    }

    String tr(String ru, String en) { return community.tr(ru, en); }
    static void put(JSONObject target, String name, Object value) { HubCommunityUi.put(target, name, value); }

    /**
     * Captures state only while the catalog root ScrollView is the visible content; from any other
     * screen the previously remembered values are kept unchanged.
     */
    void remember() {
        View root = activity.content.getChildCount() == 0 ? null : activity.content.getChildAt(0);
        if (!(root instanceof ScrollView) || !"hub:catalog-root".equals(root.getTag())) return;
        savedScroll = ((ScrollView) root).getScrollY();
        EditText query = root.findViewWithTag("hub:catalog-search");
        if (query != null) {
            queryDraft = query.getText().toString(); draftSelection = query.getSelectionEnd();
        }
    }

    void restoreScroll() {
        View root = activity.content.getChildCount() == 0 ? null : activity.content.getChildAt(0);
        if (!(root instanceof ScrollView) || !"hub:catalog-root".equals(root.getTag())) return;
        // Posting defers the scroll until after layout, when the list has its height; the
        // attachment check skips it if the screen was replaced in the meantime.
        root.post(() -> { if (root.isAttachedToWindow()) ((ScrollView) root).scrollTo(0, savedScroll); });
    }

    void home() {
        LinearLayout c = ui.screen(tr("Каталог", "Catalog"), "");
        // The tag is how remember() and restoreScroll() recognise this screen among other content.
        ui.setBack(null); activity.selectTab("catalog"); ((ScrollView) c.getParent()).setTag("hub:catalog-root");
        // The generation is captured so that submit and the background callbacks can tell whether
        // this screen is still the one on display.
        long openGeneration = activity.openGeneration;
        LinearLayout page = networkBody(c, "hub:catalog-network"); page.setTag("hub:catalog-page");
        // queryDraft is null only before the first build; afterwards it keeps typed but
        // unsubmitted text across rebuilds.
        if (queryDraft == null) queryDraft = filters.optString("query");
        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(searchRow);
        EditText search = new EditText(activity); search.setTag("hub:catalog-search");
        search.setSingleLine(true); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        // The remembered caret is clamped to the text length, for example draft "abc" with
        // draftSelection 5 gives selection 3, and -1 gives 3 as well.
        search.setText(queryDraft); search.setSelection(draftSelection < 0 ? search.length() : Math.min(draftSelection, search.length()));
        search.setHint(tr("Название или автор", "Title or author")); HubTheme.search(search);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeping the draft current lets a rebuild triggered by another control keep what
                // was typed.
                queryDraft = s.toString();
            }
            public void afterTextChanged(Editable s) { }
        });
        Runnable submit = () -> {
            // A submit captured by an older screen does nothing once a newer screen has opened.
            if (activity.openGeneration != openGeneration) return;
            queryDraft = search.getText().toString(); draftSelection = search.getSelectionEnd();
            // A new query always restarts paging and scrolls to the top.
            put(filters, "query", queryDraft); cursor = ""; savedScroll = 0;
            InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
            home();
        };
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((v, actionId, event) -> { submit.run(); return true; });
        // Tapping the leading search icon area submits the query
        search.setOnTouchListener((v, event) -> {
            // Only a finger-up within the first 44 dp from the left edge submits; any other touch
            // returns false so normal text editing still works.
            if (event.getAction() != MotionEvent.ACTION_UP || event.getX() > ui.dp(44)) return false;
            submit.run(); return true;
        });
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = new LinearLayout(activity); scroller.addView(actions); page.addView(scroller);
        // remember() runs before switching screens so that coming back restores the query and
        // scroll.
        Button filtersButton = ui.chip(tr("Фильтры", "Filters"), () -> { remember(); editFilters(); });
        Button sources = ui.chip(tr("Поиск по источникам", "Search sources"), () -> {
            remember(); activity.catalog.home();
        });
        String[] icons = {"filter", "search"}; Button[] buttons = {filtersButton, sources};
        for (int i = 0; i < 2; i++) {
            Button b = buttons[i]; HubTheme.button(b, false); b.setCompoundDrawablePadding(ui.dp(6));
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(new HubTheme.Icon(activity, icons[i], 0xFFEDF2F2), null, null, null);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.setMarginEnd(ui.dp(8)); actions.addView(b, p);
        }
        // The heading follows the submitted query in filters, not the unsubmitted draft.
        HubWorkCardUi.sectionHeading(ui, page, tr(filters.optString("query").isEmpty() ? "Общий каталог" : "Результаты",
                filters.optString("query").isEmpty() ? "Catalog index" : "Results"));
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("hub:catalog-results");
        page.addView(list);

        String owner = HubCommunityClient.owner(activity);
        JSONObject browseRequest;
        // The request is a string round-trip copy of filters plus the cursor, so later edits to
        // filters cannot change the request captured by the background tasks; if the copy fails,
        // the screen stays with controls but no results.
        try { browseRequest = new JSONObject(filters.toString()).put("cursor", cursor); }
        catch (Exception invalidFilters) { return; }
        // restoreScroll runs now so that the remembered offset applies even while only the loading
        // label is shown.
        ui.label(list, tr("Загрузка…", "Loading…"), 14, 0xFFA2B2BC); restoreScroll();
        // Show the offline copy first, then refresh from the network when online
        ui.indexWorker.execute(() -> {
            // Without an owner all cached pages share the public scope; a signed-in owner gets
            // separate cache entries, keyed by a hash of the full request including the cursor.
            String scope = owner.isEmpty() ? "public" : owner;
            JSONObject lookup = HubOfflineStore.get(activity, scope, "browse-pages",
                    HubOfflineStore.hash(browseRequest.toString()));
            // A cached entry counts only if it carries an items array.
            JSONObject cached = lookup != null && lookup.optJSONArray("items") != null ? lookup : null;
            activity.runOnUiThread(() -> {
                // The cached page is drawn at once; when offline the flow stops there, showing the
                // unavailable message only if there was no cached page.
                if (!current(openGeneration, owner)) return; if (cached != null) render(list, cached);
                if (!SyncStatus.online(activity)) { if (cached == null) unavailable(list); return; }
                HubCommunityClient.IO.execute(() -> {
                    // Rechecked on the IO thread so no request is made after the user has moved on
                    // or the owner has changed.
                    if (!current(openGeneration, owner)) return;
                    try {
                        JSONObject live = HubCommunityClient.browse(activity, browseRequest);
                        activity.runOnUiThread(() -> {
                            // render clears the list first, so the live page replaces the cached
                            // one instead of being appended.
                            if (current(openGeneration, owner)) render(list, live);
                        });
                    } catch (Exception networkUnavailable) {
                        activity.runOnUiThread(() -> {
                            if (!current(openGeneration, owner)) return;
                            // On a failed refresh the cached page stays, followed by a note and a
                            // retry; with no cached page the list becomes the unavailable message.
                            if (cached == null) unavailable(list);
                            else { ui.label(list, tr("Не удалось обновить · показаны сохранённые сведения", "Unable to refresh · saved information shown"), 13, 0xFFA2B2BC); ui.action(list, tr("Повторить", "Retry"), this::home); }
                        });
                    }
                });
            });
        });
    }

    /**
     * Adds a status view carrying the given tag above a vertical content container and returns
     * that container; the notice margin and the gaps between children grow from 12 to 16 dp when
     * the font scale exceeds 1.5.
     */
    LinearLayout networkBody(LinearLayout c, String tag) {
        HubLibraryStatusUi status = new HubLibraryStatusUi(ui, false, null); status.setTag(tag);
        status.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams noticeParams = (LinearLayout.LayoutParams)status.notice.getLayoutParams();
        noticeParams.topMargin = 0; noticeParams.bottomMargin = ui.dp(activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
        status.notice.setLayoutParams(noticeParams);
        c.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        c.addView(content, new LinearLayout.LayoutParams(-1, -2));
        HubWorkCardUi.gaps(content, activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
        return content;
    }

    /**
     * Shows or hides every sibling of the result list (search row, chip scroller, heading) plus
     * the network status view, so an empty result shows only its empty-state body; render calls
     * this on every result, which shows them again once items return.
     */
    void catalogControls(LinearLayout page, boolean active) {
        View body = (View)page.getParent();
        if (body instanceof LinearLayout)
            for (int i = 0; i < ((LinearLayout)body).getChildCount(); i++) {
                View child = ((LinearLayout)body).getChildAt(i);
                if (child != page) child.setVisibility(active ? View.VISIBLE : View.GONE);
            }
        View network = activity.content.findViewWithTag("hub:catalog-network");
        if (network != null) network.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    void resetFilters() {
        filters = new JSONObject();
        put(filters, "query", ""); put(filters, "sort", "added"); put(filters, "limit", 40);
        // Used as the action of the empty-result state: it clears every filter, the draft, paging
        // and scroll, then rebuilds.
        queryDraft = ""; draftSelection = -1; cursor = ""; savedScroll = 0; home();
    }

    /**
     * True only while the activity is alive, no newer screen has been opened since the generation
     * was captured, and the account owner is still the one the request was made for.
     */
    boolean current(long openGeneration, String owner) {
        return !activity.isDestroyed() && !activity.isFinishing() && openGeneration == activity.openGeneration
                && owner.equals(HubCommunityClient.owner(activity));
    }

    /**
     * Replaces the list contents with a message, a retry that rebuilds the catalog, and a route to
     * source search that remembers the catalog state first.
     */
    void unavailable(LinearLayout page) {
        page.removeAllViews(); ui.label(page, tr("Общий каталог пока недоступен", "The shared catalog is currently unavailable"), 15, 0xFFA2B2BC);
        ui.action(page, tr("Повторить", "Retry"), this::home); ui.action(page, tr("Поиск по источникам", "Search sources"), () -> {
            remember(); activity.catalog.home();
        });
        restoreScroll();
    }

    /**
     * A payload without an items array shows the unavailable message and a retry, without the
     * source search action that unavailable() adds.
     */
    void render(LinearLayout page, JSONObject payload) {
        page.removeAllViews(); JSONArray items = payload.optJSONArray("items");
        if (items == null) {
            ui.label(page, tr("Общий каталог пока недоступен", "The shared catalog is currently unavailable"), 15, 0xFFA2B2BC);
            ui.action(page, tr("Повторить", "Retry"), this::home);
            return;
        }
        // For example, a page with zero items hides the search row and chips and shows only the
        // empty-state body.
        catalogControls(page, items.length() > 0);
        if (items.length() == 0) {
            LinearLayout body = HubLibraryStateUi.filtered(ui,
                    tr("Введите название или измените фильтры.", "Enter a title or change the filters."),
                    this::resetFilters);
            body.setTag("hub:catalog-empty"); page.addView(body, new LinearLayout.LayoutParams(-1, -2));
            restoreScroll(); return;
        }
        HubRowGroup group = HubRowGroup.options(ui, page);
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped instead of failing the whole page.
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            ui.card(group, item, "", () -> details(item));
        }
        String nextCursor = payload.optString("nextCursor");
        // The next-page action stores the server's cursor and rebuilds from the top; no action
        // appears when nextCursor is absent or empty.
        if (!nextCursor.isEmpty()) ui.action(page, tr("Следующая страница", "Next page"), () -> {
            cursor = nextCursor; savedScroll = 0; home();
        });
        // The first-page action appears only when the current page is not already the first.
        if (!cursor.isEmpty()) ui.action(page, tr("В начало", "First page"), () -> { cursor = ""; savedScroll = 0; home(); });
        // The saved time is formatted in short date and time style for the device's first
        // configured locale.
        if (payload.has("offlineSavedAt")) ui.label(page, tr("Сохранено: ", "Saved: ") + DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, activity.getResources().getConfiguration().getLocales().get(0)).format(new Date(payload.optLong("offlineSavedAt"))),
                12, 0xFFA2B2BC);
        restoreScroll();
    }

    /**
     * Remembers the catalog state before opening the work, then starts at the top of the details
     * screen.
     */
    void details(JSONObject work) { remember(); details(work, 0); }

    /**
     * scrollY restores the position when returning from an edition or the discussion, whose back
     * callbacks reopen this screen with the offset captured at the moment of the click.
     */
    void details(JSONObject work, int scrollY) {
        LinearLayout c = ui.screen(tr("Издания в каталоге", "Catalog editions"), ""); ui.setBack(this::home);
        HubWorkCardUi.gaps(c, activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
        // With font scale above 1.5 the cover shrinks from 104x156 to 74x111 dp and the padding
        // narrows to leave room for large text.
        boolean accessibilityLayout = activity.getResources().getConfiguration().fontScale > 1.5f;
        LinearLayout summary = new LinearLayout(activity); summary.setTag("hub:catalog-edition-hero");
        summary.setGravity(Gravity.CENTER_VERTICAL); summary.setPadding(0, ui.dp(4), 0, ui.dp(4));
        c.addView(summary, new LinearLayout.LayoutParams(-1, -2));
        ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(ui.surface(0xFF243E3A, 10)); cover.setClipToOutline(true);
        cover.setContentDescription(tr("Обложка: ", "Cover: ") + work.optString("title"));
        summary.addView(cover, new LinearLayout.LayoutParams(HubTheme.dp(activity, accessibilityLayout ? 74 : 104),
                HubTheme.dp(activity, accessibilityLayout ? 111 : 156)));
        CoverLoader.load(activity, cover, work);
        LinearLayout details = new LinearLayout(activity); details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(ui.dp(accessibilityLayout ? 10 : 14), 0, 0, 0);
        summary.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        TextView workTitle = HubWorkCardUi.title(ui, work.optString("title"), 27, Integer.MAX_VALUE);
        workTitle.setIncludeFontPadding(false); workTitle.setEllipsize(null);
        workTitle.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        HubTheme.lineBox(workTitle, 1.15f);
        details.addView(workTitle); TextView catalogLabel = ui.text(tr("Запись общего каталога", "Catalog index entry"), 14, 0xFFA2B2BC);
        catalogLabel.setIncludeFontPadding(false); HubTheme.lineBox(catalogLabel, 1.5f);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(-1, -2); categoryParams.topMargin = ui.dp(7);
        details.addView(catalogLabel, categoryParams);
        TextView facts = ui.text(HubWorkCardUi.format(ui, work), 12, 0xFFA2B2BC); facts.setIncludeFontPadding(false); HubTheme.lineBox(facts, 1.38f);
        LinearLayout.LayoutParams factsParams = new LinearLayout.LayoutParams(-1, -2); factsParams.topMargin = ui.dp(7);
        details.addView(facts, factsParams);
        HubWorkCardUi.sectionHeading(ui, c, tr("Доступные издания", "Available editions"));
        HubRowGroup editions = HubRowGroup.options(ui, c);
        // Posted so that the scroll applies after the rows added below have been laid out.
        ScrollView parentScroll = (ScrollView)c.getParent(); parentScroll.post(() -> parentScroll.scrollTo(0, scrollY));
        JSONArray sources = work.optJSONArray("editions");
        Map<String, Integer> sourceCounts = new HashMap<>();
        Map<String, Integer> sourceSeen = new HashMap<>();
        // The first pass counts editions per display source name, so the second pass knows which
        // names repeat.
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            if (item != null) {
                String source = editionSource(item);
                sourceCounts.put(source, sourceCounts.getOrDefault(source, 0) + 1);
            }
        }
        // Number editions that share a source so they can be told apart
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject edition = sources.optJSONObject(i); if (edition == null) continue;
            String source = edition.optString("url"); String sourceName = editionSource(edition);
            String hint = tr("Открыть карточку издания", "Open the source edition");
            // Repeated sources are numbered in order: two editions from the same source X become
            // "X · Edition 1" and "X · Edition 2", and a lone edition keeps plain X; the hint
            // gains the edition title only when it differs from the work title.
            if (sourceCounts.getOrDefault(sourceName, 0) > 1) {
                int ordinal = sourceSeen.getOrDefault(sourceName, 0) + 1;
                sourceSeen.put(sourceName, ordinal);
                sourceName += " · " + tr("Издание ", "Edition ") + ordinal;
                String sourceTitle = edition.optString("title");
                if (!sourceTitle.isEmpty() && !sourceTitle.equals(work.optString("title")))
                    hint += " · " + sourceTitle;
            }
            TextView editionRow = HubRowGroup.navigation(ui, editions, sourceName, hint, () -> {
                // A missing readable flag counts as readable; only an explicit false blocks
                // opening and shows a toast.
                if (!edition.optBoolean("readable", true)) {
                    activity.toast(tr("Для этого источника требуется отдельное право", "This source needs separate access"));
                    return;
                }
                int currentScroll = parentScroll.getScrollY();
                // workBack is set before opening the edition so that its back action returns here
                // at the captured offset.
                ui.workBack = () -> details(work, currentScroll); ui.details(source);
            }, true, "cover");
            Localization.literalText(editionRow, hint);
            ((View)editionRow.getParent().getParent()).setTag("hub:catalog-edition:" + i);
        }
        Button discussion = ui.chip(tr("Обсуждение", "Discussion"), () -> {
            int currentScroll = parentScroll.getScrollY();
            // The discussion screen gets the same kind of back callback, reopening this work at
            // the scroll offset seen when the chip was pressed.
            community.back = () -> details(work, currentScroll); community.posts(work.optString("workId"), "");
        });
        HubTheme.button(discussion, false); discussion.setCompoundDrawablePadding(ui.dp(6));
        discussion.setCompoundDrawablesRelativeWithIntrinsicBounds(new HubTheme.Icon(activity, "people", 0xFFEDF2F2), null, null, null);
        c.addView(discussion, new LinearLayout.LayoutParams(-1, -2));
        String description = work.optString("description");
        if (!description.isEmpty()) {
            LinearLayout descriptionSection = HubWorkCardUi.disclosure(ui, c, tr("Сведения", "Details"), "hub:catalog-edition-details");
            TextView text = ui.text("", 15, 0xFFA2B2BC); Localization.literalText(text, description); descriptionSection.addView(text);
        }
        JSONObject rating = work.optJSONObject("rating");
        // The rating line is shown only when the work carries a rating object.
        if (rating != null) ui.label(c, "Hub · " + rating.optDouble("average") + " / 10 · " + rating.optInt("votes"), 14, 0xFF9CDECB);
    }

    /**
     * Falls back to the raw sourceId when SourceCatalog has no title for the edition.
     */
    String editionSource(JSONObject item) {
        String known = SourceCatalog.title(item); return known.isEmpty() ? item.optString("sourceId") : known;
    }

    void editFilters() { new HubCatalogFiltersUi(this).show(); }

    /**
     * Edits next in place as each control changes; onDone serves as both the back action and the
     * Done button, so leaving either way keeps the changes made so far.
     */
    void advancedFilters(JSONObject next, Runnable onDone) {
        LinearLayout c = ui.screen(tr("Дополнительные фильтры", "Additional filters"), ""); ui.setBack(onDone);
        multi(c, tr("Тип произведения", "Work type"), "types", new String[]{"manga", "manhwa", "manhua", "novel", "webtoon", "oneshot", "comic"},
            new String[]{tr("Манга", "Manga"), tr("Манхва", "Manhwa"), tr("Маньхуа", "Manhua"), tr("Ранобэ", "Novel"),
            tr("Вебтун", "Webtoon"), tr("Ваншот", "One-shot"), tr("Комикс", "Comic")}, next);
        multi(c, tr("Статус публикации", "Publication status"), "statuses", new String[]{"completed", "ongoing", "hiatus", "cancelled"},
            new String[]{tr("Завершено", "Completed"), tr("Продолжается", "Ongoing"), tr("На паузе", "On hiatus"), tr("Прекращено", "Cancelled")}, next);
        String[] genreIds = {"romance","fantasy","horror","comedy","drama","harem","action","adventure","scifi","sports","detective"};
        String[] genreLabels = {tr("Романтика", "Romance"), tr("Фэнтези", "Fantasy"), tr("Ужасы", "Horror"), tr("Комедия", "Comedy"),
            tr("Драма", "Drama"), tr("Гарем", "Harem"), tr("Экшен", "Action"), tr("Приключения", "Adventure"),
            tr("Фантастика", "Science fiction"), tr("Спорт", "Sports"), tr("Детектив", "Mystery")};
        // included and excluded are live sets read once from next; every dialog choice writes both
        // of them back as arrays.
        Set<String> included = values(next, "genres"), excluded = values(next, "excludedGenres");
        LinearLayout genres = HubWorkCardUi.section(ui, c, tr("Жанры", "Genres"), "hub:catalog-filter:genres");
        ui.label(genres, tr("Жанры: не учитывать, включить, исключить", "Genres: ignore, include, exclude"), 13, 0xFFA2B2BC);
        for (int i = 0; i < genreIds.length; i++) {
            String genre = genreIds[i], label = genreLabels[i]; Button row = ui.action(genres, "", () -> {});
            Runnable update = () -> {
                String state = included.contains(genre) ? tr("+ Включён", "+ Included")
                    : (excluded.contains(genre) ? tr("− Исключён", "− Excluded") : tr("Не учитывать", "Ignore"));
                row.setText(label + " · " + state);
                HubTheme.text(row, excluded.contains(genre) ? 0x01000003 : (included.contains(genre) ? 0xFF9CDECB : 0xFFEDF2F2));
            };
            update.run(); row.setOnClickListener(view -> new android.app.AlertDialog.Builder(activity)
                    .setTitle(label).setItems(new String[]{tr("Не учитывать", "Ignore"), tr("Включить", "Include"), tr("Исключить", "Exclude")}, (dialog, which) -> {
                        // The genre is removed from both sets first, so it can never be both
                        // included and excluded; choice 0 leaves it ignored.
                        included.remove(genre); excluded.remove(genre);
                        if (which == 1) included.add(genre);
                        else if (which == 2) excluded.add(genre);
                        put(next, "genres", new JSONArray(included)); put(next, "excludedGenres", new JSONArray(excluded)); update.run();
                    }).show());
        }
        // A missing genreMode is shown as "all".
        community.choose(genres, tr("Включённые жанры", "Included genres"), new String[]{tr("Все", "All"), tr("Любой", "Any")},
            new String[]{"all", "any"}, next.optString("genreMode", "all"), value -> put(next, "genreMode", value));
        // Source ids are stored under the "sources" key, the same way types and statuses are.
        multi(c, tr("Источники", "Sources"), "sources", new String[]{"readmanga", "mangalib", "remanga"},
            new String[]{"ReadManga", "MangaLib", "ReManga"}, next);
        LinearLayout sorting = HubWorkCardUi.section(ui, c, tr("Сортировка", "Sort"), "hub:catalog-filter:sort");
        community.choose(sorting, tr("Сортировка", "Sort"), new String[]{tr("Недавно добавлено", "Recently added"),
            tr("Название", "Title"), tr("Год", "Year"), tr("Оценка Hub", "Hub rating")}, new String[]{"added","title","year","rating"},
            next.optString("sort", "added"), value -> put(next, "sort", value));
        // The toggle writes the includeUnknownYear key of next.
        community.toggle(c, tr("Включать неизвестный год", "Include unknown years"), next, "includeUnknownYear");
        ui.primary(c, tr("Готово", "Done"), onDone);
    }

    /**
     * Returns null for blank, non-numeric, zero or negative input, for example " 2010 " gives 2010
     * while "-5" and "abc" give null.
     */
    Integer year(EditText field) { try { String text = field.getText().toString().trim(); if (text.isEmpty()) return null; int value = Integer.parseInt(text); return value > 0 ? value : null; } catch (NumberFormatException invalid) { return null; } }
    /**
     * Sets an error on each non-blank field that is not a valid year, then on the last field if
     * the range is reversed, for example 2020 to 2010; only when everything passes are both keys
     * written, with JSONObject.NULL for a blank field, otherwise target stays unchanged.
     */
    boolean validateYears(EditText field, EditText last, JSONObject target) {
        Integer first = year(field), end = year(last); field.setError(null); last.setError(null); boolean valid = true;
        if (!field.getText().toString().trim().isEmpty() && first == null) { field.setError(tr("Укажите целый положительный год", "Enter a positive whole year"), null); valid = false; }
        if (!last.getText().toString().trim().isEmpty() && end == null) { last.setError(tr("Укажите целый положительный год", "Enter a positive whole year"), null); valid = false; }
        if (valid && first != null && end != null && first > end) { last.setError(tr("Последний год не должен быть раньше первого", "The last year must not precede the first"), null); valid = false; }
        if (valid) { put(target, "yearFrom", first == null ? JSONObject.NULL : first); put(target, "yearTo", end == null ? JSONObject.NULL : end); }
        return valid;
    }
    /**
     * LinkedHashSet keeps the array order and drops duplicates; a missing array gives an empty
     * set.
     */
    Set<String> values(JSONObject source, String name) { Set<String> values = new LinkedHashSet<>(); JSONArray array = source.optJSONArray(name); if (array != null) for (int i = 0; i < array.length(); i++) values.add(array.optString(i)); return values; }
    /**
     * Each checkbox adds or removes its id from the shared set and writes the whole set back to
     * next, so the stored array always matches the boxes that are checked.
     */
    void multi(LinearLayout c, String title, String name, String[] ids, String[] labels, JSONObject next) {
        Set<String> selected=values(next,name); LinearLayout section = HubWorkCardUi.section(ui, c, title, "hub:catalog-filter:"+name);
        for (int i=0;i<ids.length;i++) { String id=ids[i]; CheckBox box=new CheckBox(activity); box.setText(labels[i]); box.setChecked(selected.contains(id)); box.setMinHeight(ui.dp(48)); HubTheme.text(box,0xFFEDF2F2); section.addView(box); box.setOnCheckedChangeListener((ignored,checked)->{ if(checked)selected.add(id); else selected.remove(id); put(next,name,new JSONArray(selected)); }); }
    }
}
