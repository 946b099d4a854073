/*
 * Builds the catalog filter screen over a private JSON copy of the browse filters. Toggles, year
 * edits and resets change only that draft until Apply hands it back to the browse screen. show()
 * rebuilds the whole view from the draft and the remembered year text, and the year fields and
 * notice it creates are later read by remember(), reset() and apply(), so show() has to run before
 * those. Opening the additional filters saves the typed years and passes the same draft along,
 * with show() as the way back. Every entry point first checks that the activity is alive and still
 * has the identity seen at construction.
 */
package me.zaza.reader;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubCatalogFiltersUi {
    final HubBrowseUi browse;
    final LibraryUi ui;
    final MainActivity activity;
    final String owner;
    /**
     * Working copy of browse.filters. The toggles edit it in place and reset() replaces it, but it
     * reaches browse.filters only in apply().
     */
    JSONObject draft;
    /**
     * Year text kept across rebuilds of the screen; a JSON null year becomes the empty string, so
     * the field starts blank.
     */
    String lower;
    String upper;
    EditText from;
    EditText to;
    HubNoticeUi errorNotice;
    /**
     * Set by reset(); it makes apply() also clear the browse query draft and its selection.
     */
    boolean resetQuery;

    HubCatalogFiltersUi(HubBrowseUi browse) {
        this.browse = browse;
        ui = browse.ui;
        activity = browse.activity;
        owner = ReaderStateWrites.identity(activity);
        try {
            // Round-tripping through a string gives a separate object, so draft edits leave
            // browse.filters untouched; text that will not parse falls back to an empty draft.
            draft = new JSONObject(browse.filters.toString());
        } catch (Exception ignored) {
            draft = new JSONObject();
        }
        lower = draft.isNull("yearFrom") ? "" : draft.optString("yearFrom");
        upper = draft.isNull("yearTo") ? "" : draft.optString("yearTo");
    }

    String tr(String ru, String en) {
        return browse.tr(ru, en);
    }

    /**
     * False once the activity is finishing or destroyed, or when the identity differs from the one
     * captured at construction; callers then return without touching the UI or browse state.
     */
    boolean current() {
        return !activity.isDestroyed() && !activity.isFinishing()
                && owner.equals(ReaderStateWrites.identity(activity));
    }

    void heading(LinearLayout parent, String ru, String en) {
        HubWorkCardUi.sectionHeading(ui, parent, tr(ru, en));
    }

    void toggle(
            HubRowGroup group,
            String title,
            String field,
            String key,
            String marker) {
        // The row's initial state is read from the draft, so after a reset or a return from the
        // additional filters it matches the current draft.
        boolean selected = browse.values(draft, field).contains(key);
        new HubChoiceRow(ui, group, title, "", false, false, selected, value -> {
            Set<String> values = browse.values(draft, field);
            if (value) {
                values.add(key);
            } else {
                values.remove(key);
            }
            HubBrowseUi.put(draft, field, new JSONArray(values));
            // A genre cannot be included and excluded at the same time.
            if (field.equals("genres") || field.equals("excludedGenres")) {
                // Example: ticking Adventure include while excludedGenres holds adventure adds it
                // to genres and then drops it from excludedGenres. Unticking removes it only from
                // its own field and writes the opposite list back unchanged.
                String opposite = field.equals("genres") ? "excludedGenres" : "genres";
                Set<String> oppositeValues = browse.values(draft, opposite);
                if (value) oppositeValues.remove(key);
                HubBrowseUi.put(draft, opposite, new JSONArray(oppositeValues));
            }
        }).setTag(marker);
    }

    void show() {
        if (!current()) return;
        LinearLayout body = ui.screen(tr("Фильтры каталога", "Catalog filters"), "");
        body.setTag("hub:catalog-filters");
        ui.setBack(browse::home);

        // Wider gaps, 16 instead of 12, when the system font scale is above 1.5.
        HubWorkCardUi.gaps(body,
                activity.getResources().getConfiguration().fontScale > 1.5f
                        ? 16 : 12);

        heading(body, "Тип и публикация", "Type and publication");
        HubRowGroup publication = HubRowGroup.options(ui, body);
        toggle(publication, tr("Манга", "Manga"), "types", "manga",
                "hub:catalog-filter:manga");
        toggle(publication, tr("Завершено", "Completed"), "statuses", "completed",
                "hub:catalog-filter:completed");
        toggle(publication, tr("Приключения · включить", "Adventure · include"),
                "genres", "adventure", "hub:catalog-filter:adventure");
        toggle(publication, tr("Ужасы · исключить", "Horror · exclude"),
                "excludedGenres", "horror", "hub:catalog-filter:horror");

        heading(body, "Годы выпуска", "Publication years");
        HubRowGroup years = HubRowGroup.card(ui, body, "hub:catalog-filter:years");
        // Prefilled from lower and upper rather than from the draft, so text typed before leaving
        // for the additional filters survives the rebuild.
        from = field(years, tr("С года", "From year"), lower,
                "hub:catalog-year-from");
        to = field(years, tr("По год", "To year"), upper,
                "hub:catalog-year-to");
        errorNotice = new HubNoticeUi(ui, tr("Проверьте годы", "Check the years"),
                "", "warning", 0x01000003, 0x01000008);
        errorNotice.setTag("hub:catalog-filter:invalid");
        errorNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        // Hidden until apply() finds bad years; the assertive live region has the message
        // announced when it appears.
        errorNotice.setVisibility(View.GONE);
        body.addView(errorNotice, new LinearLayout.LayoutParams(-1, -2));

        heading(body, "Источники и сортировка", "Sources and sort");
        HubRowGroup sources = HubRowGroup.options(ui, body);
        String[] sourceIds = {"readmanga", "mangalib", "remanga"};
        String[] sourceNames = {"ReadManga", "MangaLib", "ReManga"};
        for (int i = 0; i < sourceIds.length; i++) {
            String id = sourceIds[i];
            toggle(sources, sourceNames[i], "sources", id,
                    "hub:catalog-filter:source:" + id);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setTag("hub:catalog-filter:actions");
        actions.setBaselineAligned(false);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        Button reset = ui.chip(tr("Сбросить", "Reset"), this::reset);
        HubTheme.button(reset, false);
        // Reset and Apply share the row equally through zero width and weight 1, with 4dp margins
        // on their facing sides.
        LinearLayout.LayoutParams resetParams =
                new LinearLayout.LayoutParams(0, -2, 1f);
        resetParams.setMarginEnd(ui.dp(4));
        actions.addView(reset, resetParams);
        Button apply = ui.chip(tr("Применить", "Apply"), this::apply);
        HubTheme.button(apply, true);
        LinearLayout.LayoutParams applyParams =
                new LinearLayout.LayoutParams(0, -2, 1f);
        applyParams.setMarginStart(ui.dp(4));
        actions.addView(apply, applyParams);

        HubRowGroup advancedGroup = HubRowGroup.options(ui, body);
        View advanced = HubRowGroup.navigation(ui, advancedGroup,
                tr("Дополнительные фильтры",
                        "Additional filters"),
                tr("Типы, статусы, жанры и сортировка",
                        "Types, statuses, genres and sorting"), () -> {
                    // Saves the typed years first, because coming back runs show() again, which
                    // builds new fields from lower and upper.
                    remember();
                    browse.advancedFilters(draft, this::show);
                }, false);
        ((View) advanced.getParent().getParent())
                .setTag("hub:catalog-filter:advanced");
    }

    EditText field(
            LinearLayout parent,
            String label,
            String value,
            String marker) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        parent.addView(block, new LinearLayout.LayoutParams(-1, -2));
        TextView heading = ui.text(label, 14, 0xffedf2f2);
        heading.setIncludeFontPadding(false);
        HubTheme.lineBox(heading, 1.38f);
        block.addView(heading);
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        HubTheme.input(edit);
        HubTheme.linearTextSize(edit, 14f);
        edit.setPadding(HubTheme.dp(activity, 11), HubTheme.dp(activity, 9),
                HubTheme.dp(activity, 11), HubTheme.dp(activity, 9));
        edit.setTag(marker);
        // The label doubles as the content description so screen readers name the field.
        edit.setContentDescription(label);
        edit.setText(value);
        // Asks for a numeric keyboard; the text itself is judged in apply() through browse.year.
        edit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ui.dp(5);
        block.addView(edit, params);
        return edit;
    }

    void remember() {
        // Reads from and to, so it works only after show() has created them.
        lower = from.getText().toString();
        upper = to.getText().toString();
    }

    void reset() {
        if (!current()) return;
        // Starts from a fresh draft holding only query, sort and limit. browse.filters stays as it
        // was until Apply, so leaving without applying keeps the old filters.
        draft = new JSONObject();
        HubBrowseUi.put(draft, "query", "");
        HubBrowseUi.put(draft, "sort", "added");
        HubBrowseUi.put(draft, "limit", 40);
        upper = "";
        lower = "";
        // The browse query draft is cleared later, in apply(), not here.
        resetQuery = true;
        show();
    }

    void apply() {
        if (!current()) return;
        if (!browse.validateYears(from, to, draft)) {
            // Tells the two failures apart: a non-empty field that browse.year cannot read means a
            // badly formed year; otherwise both read and their order is wrong. Example: "abc" to
            // "2010" gives the whole-year message, while 2020 to 2010 gives the order message.
            // Blank fields never count as badly formed.
            boolean shape = (!from.getText().toString().trim().isEmpty()
                    && browse.year(from) == null)
                    || (!to.getText().toString().trim().isEmpty()
                    && browse.year(to) == null);
            errorNotice.message(tr("Проверьте годы", "Check the years"),
                    shape
                            ? tr("Укажите целый положительный год",
                            "Enter a positive whole year")
                            : tr("Начальный год должен быть раньше конечного или совпадать с ним.",
                            "The start year must be on or before the end year."));
            errorNotice.setVisibility(View.VISIBLE);
            // Focus moves from the inputs to the notice and the keyboard closes, so the message is
            // in view and reached first by accessibility services.
            from.clearFocus();
            to.clearFocus();
            errorNotice.setFocusableInTouchMode(true);
            errorNotice.requestFocus();
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(to.getWindowToken(), 0);
            return;
        }
        // Keeps lower and upper in line with the years that were just accepted.
        remember();
        if (resetQuery) {
            browse.queryDraft = "";
            browse.draftSelection = -1;
        }
        // The query comes from the browse screen's pending text when there is any, else from the
        // previously applied filters; after a reset it is the empty string.
        HubBrowseUi.put(draft, "query", browse.queryDraft == null
                ? browse.filters.optString("query") : browse.queryDraft);
        browse.filters = draft;
        // Clearing the cursor and the saved scroll makes the catalog reload from its first page
        // and from the top.
        browse.cursor = "";
        browse.savedScroll = 0;
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(to.getWindowToken(), 0);
        browse.home();
    }
}
