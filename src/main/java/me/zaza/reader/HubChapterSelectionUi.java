/*
 * Turns a chapter list into a pick-and-download mode: rows get a custom checkbox, a footer offers
 * bulk selection and a counted download button, and confirmation enqueues the picked chapters. The
 * selection is ui.selectedChapters, a set of chapter URLs held by LibraryUi and shared with it,
 * which the constructor trims to chapters this catalog can still select. footer must run before
 * update or any row listener fires, because update writes to the download button that footer
 * creates and the bulk actions run the refresh callback that footer stores. confirm copies the
 * set, filters it against ui.allDownloads and, after a sheet asks for confirmation, hands the
 * items to activity.enqueue.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubChapterSelectionUi {
    final LibraryUi ui;
    final MainActivity activity;
    final String url;
    final int offset;
    final List<JSONObject> catalog;
    /**
     * Both maps are keyed by LibraryUi.contentKey; a jobs value carries a "state" string that
     * selectable checks.
     */
    final Map<String, JSONObject> downloads, jobs;
    /**
     * Holds LibraryUi.progressKey values; only the select-unread action reads it.
     */
    final Set<String> completed;
    /**
     * Null until footer runs, and update dereferences it.
     */
    Button download;
    /**
     * Stored by footer and run after bulk selection changes, so the caller can rebind the visible
     * rows.
     */
    Runnable refresh;

    HubChapterSelectionUi(LibraryUi ui, String url, int offset, List<JSONObject> catalog, Map<String, JSONObject> downloads, Map<String, JSONObject> jobs, Set<String> completed) {
        this.ui = ui;
        activity = ui.a;
        this.url = url;
        this.offset = offset;
        this.catalog = catalog;
        this.downloads = downloads;
        this.jobs = jobs;
        this.completed = completed;
        // Drops URLs left over from an earlier screen or now downloaded or queued, so the footer
        // count and confirm see only selectable chapters; a selection {a, b} where only a is
        // selectable becomes {a}.
        Set<String> urls = new HashSet<>();
        for (JSONObject chapter : this.catalog)
            if (selectable(chapter))
                urls.add(chapter.optString("url"));
        this.ui.selectedChapters.retainAll(urls);
    }

    /**
     * True only when the chapter is not already downloaded, LibraryUi.downloadable accepts it, and
     * either no job exists or DownloadQueue.active rejects the job's state, so a job in an
     * inactive state does not block it.
     */
    boolean selectable(JSONObject chapter) {
        JSONObject job = this.jobs.get(LibraryUi.contentKey(chapter));
        return !this.downloads.containsKey(LibraryUi.contentKey(chapter))
                && LibraryUi.downloadable(chapter) && (job == null || !DownloadQueue.active(job.optString("state")));
    }

    void footer(ListView list, Runnable refresh) {
        this.refresh = refresh;
        LinearLayout bar = new LinearLayout(activity);
        bar.setTag("hub:chapter-selection-footer");
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBaselineAligned(false);
        bar.setPadding(0, ui.dp(12), 0, 0);
        // Only adds URLs and never removes them, so read chapters that were already selected stay
        // selected.
        Button selectUnread = ui.chip("Выбрать непрочитанные", () -> {
            for (JSONObject chapter : catalog)
                if (selectable(chapter) && !completed.contains(LibraryUi.progressKey(chapter)))
                    ui.selectedChapters.add(chapter.optString("url"));
            update();
            refresh.run();
        });
        HubTheme.button(selectUnread, false);
        selectUnread.setTag("hub:chapter-select-unread");
        // Width 0 with weight 1 and MATCH_PARENT height splits the bar evenly between the two
        // buttons; the 4dp margins on each side leave an 8dp gap.
        LinearLayout.LayoutParams unreadLayout = new LinearLayout.LayoutParams(0, -1, 1);
        unreadLayout.rightMargin = ui.dp(4);
        bar.addView(selectUnread, unreadLayout);
        // Returning true consumes the long press, so no ordinary click fires after extra() opens.
        selectUnread.setOnLongClickListener(v -> {
            extra();
            return true;
        });
        selectUnread.setTooltipText(Localization.text(activity, "Дополнительные действия: нажмите и удержи"
                + "вайте"));
        // Exposes the long press as a named accessibility action; without it a screen reader has
        // no announced way to reach the extra options.
        selectUnread.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK.getId(),
                        Localization.text(activity, "Дополнительные действия")));
            }
        });
        // Text starts blank; update fills in the count a few lines below.
        download = ui.chip("", this::confirm);
        HubTheme.button(download, true);
        download.setTag("hub:chapter-download-selection");
        LinearLayout.LayoutParams downloadLayout = new LinearLayout.LayoutParams(0, -1, 1);
        downloadLayout.leftMargin = ui.dp(4);
        bar.addView(download, downloadLayout);
        update();
        // Passing false makes the footer non-selectable, so a tap on the bar is not treated as a
        // list item click.
        list.addFooterView(bar, null, false);
    }

    /**
     * Runs after every selection change; an empty set disables the button, so confirm cannot be
     * reached with nothing selected.
     */
    void update() {
        Localization.formattedText(download, "Скачать ({count})", "count", ui.selectedChapters.size());
        download.setEnabled(!ui.selectedChapters.isEmpty());
    }

    HubChapterRow bind(HubChapterRow row, JSONObject chapter, String sourceHost, boolean completedChapter, ContentKind kind, boolean last) {
        // Reuses a recycled row when given one; HubChapterRow.bind gets no-op callbacks, so only
        // the checkbox behaviour below applies.
        HubChapterRow result = row == null ? new HubChapterRow(ui) : row;
        String chapterUrl = chapter.optString("url");
        result.bind(chapter, downloads.get(LibraryUi.contentKey(chapter)), jobs.get(LibraryUi.contentKey(chapter)),
                sourceHost, completedChapter, kind, last, () -> {}, () -> {}, () -> {});
        result.end.setVisibility(View.GONE);
        ((View) result.title.getParent()).setPadding(0, 0, 0, 0);
        // The checkbox sits at child index 2, where an earlier bind of this row appended it; a
        // recycled row keeps its box, and otherwise a fresh Choice is built.
        CheckBox choice = result.getChildCount() > 2 && result.getChildAt(2) instanceof CheckBox
                ? (CheckBox) result.getChildAt(2) : new Choice(ui);
        // Only a new box is configured and added. It is neither clickable nor focusable and is
        // hidden from accessibility, so touches and announcements go through the row instead.
        if (choice.getParent() == null) {
            choice.setText("");
            choice.setButtonDrawable(null);
            choice.setButtonTintList(null);
            choice.setPadding(0, 0, 0, 0);
            choice.setMinWidth(0);
            choice.setClickable(false);
            choice.setFocusable(false);
            choice.setMinHeight(ui.dp(48));
            choice.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            result.addView(choice, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(48)));
        }
        choice.setTag("hub:chapter-pick:" + chapterUrl);
        // Detached first, because the old listener captured the previous chapter's URL and
        // setChecked below would otherwise change the selection for the wrong chapter.
        choice.setOnCheckedChangeListener(null);
        choice.setEnabled(selectable(chapter));
        // A disabled box always shows unchecked, even if its URL is still in the set.
        choice.setChecked(choice.isEnabled() && ui.selectedChapters.contains(chapterUrl));
        choice.setContentDescription(result.title.getText() + ", " + result.caption.getText());
        choice.setOnCheckedChangeListener((button, checked) -> {
            if (checked) ui.selectedChapters.add(chapterUrl); else ui.selectedChapters.remove(chapterUrl);
            update();
        });
        result.setOnLongClickListener(null);
        result.setLongClickable(false);
        result.setEnabled(choice.isEnabled());
        // A click on the row goes to the box's performClick, which toggles it and runs the
        // listener above; disabled rows ignore it.
        result.setOnClickListener(v -> {
            if (choice.isEnabled()) choice.performClick();
        });
        // Reports the row as a checkable CheckBox with the box's state, so a screen reader reads
        // it as one checkbox control.
        result.setAccessibilityDelegate(new View.AccessibilityDelegate(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(CheckBox.class.getName());
                info.setCheckable(true);
                info.setChecked(choice.isChecked());
                info.setContentDescription(choice.getContentDescription());}});
        return result;
    }

    /**
     * A CheckBox that paints its own Mark inside its bounds; callers set the standard button
     * drawable to null, so only this mark is drawn.
     */
    static final class Choice extends CheckBox {
        final LibraryUi ui;
        final Mark mark;

        Choice(LibraryUi ui) {
            super(ui.a);
            this.ui = ui;
            mark = new Mark(ui);
            setBackgroundColor(Color.TRANSPARENT);
            setStateListAnimator(null);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Repaints on every state change so the mark follows the checked and enabled state
            // right away.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Places a 21dp square 3dp from the right edge, centred vertically; in the
            // 28dp-by-48dp slot at density 1 that gives left 4, top 13, right 25, bottom 34.
            int size = ui.dp(21);
            int right = getWidth() - ui.dp(3);
            int top = (getHeight() - size) / 2;
            mark.setBounds(right - size, top, right, top + size);
            mark.setState(getDrawableState());
            mark.draw(canvas);
        }
    }

    /**
     * Draws a rounded box: stroked when unchecked, filled with a check icon when checked, with the
     * alpha reduced when disabled.
     */
    static final class Mark extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final LibraryUi ui;
        final HubTheme.Icon check;
        /**
         * Set through setAlpha; when disabled it is scaled by .56, so 255 becomes 143.
         */
        int alpha = 255;

        Mark(LibraryUi ui) {
            this.ui = ui;
            check = new HubTheme.Icon(ui.a, "check", 0x1000001);
        }

        @Override
        public int getIntrinsicWidth() {
            return ui.dp(21);
        }

        @Override
        public int getIntrinsicHeight() {
            return ui.dp(21);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            invalidateSelf();
            // Returning true tells Drawable the state change affects how it looks.
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Reads both flags from the current state array, whatever order the attributes come
            // in.
            int[] state = getState();
            boolean checked = false, enabled = false;
            for (int value : state) {
                checked |= value == android.R.attr.state_checked;
                enabled |= value == android.R.attr.state_enabled;}
            Rect bounds = getBounds();
            // A half-stroke inset keeps the 1dp outline inside the bounds instead of clipping at
            // the edges.
            float inset = ui.dp(1) / 2f;
            RectF box = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            paint.setColor(HubTheme.color(checked ? -6496565 : -6114628));
            // Disabled marks are drawn dimmed
            paint.setAlpha(enabled ? alpha : Math.round(alpha * .56f));
            paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(ui.dp(1));
            canvas.drawRoundRect(box, ui.dp(2), ui.dp(2), paint);
            if (checked) {
                // The icon sits 3dp inside the box on every side, so a 21dp box holds a 15dp
                // check.
                int pad = ui.dp(3);
                check.setBounds(bounds.left + pad, bounds.top + pad, bounds.right - pad, bounds.bottom - pad);
                check.setAlpha(enabled ? alpha : Math.round(alpha * .56f));
                check.draw(canvas);}
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }

    void extra() {
        String[] options = {"Все нескачанные", "Снять выбор", "Скачать диапазон глав"};
        for (int i = 0; i < options.length; i++) options[i] = Localization.text(activity, options[i]);
        // The three runnables are passed in the same order as options: select every selectable
        // chapter (read ones too), clear the selection, open a range download for this url.
        ui.choices(Localization.text(activity, "Выбрать главы"), options, () -> {
            for (JSONObject chapter : catalog)
                if (selectable(chapter))
                    ui.selectedChapters.add(chapter.optString("url"));
            update();
            refresh.run();
        }, () -> {
            ui.selectedChapters.clear();
            update();
            refresh.run();
        }, () -> ui.downloadRange(url));
    }

    /**
     * Keeps the ui.allDownloads(url) items whose url is in the selection, skipping null entries;
     * the result follows allDownloads order, and selected URLs that allDownloads lacks are
     * dropped.
     */
    JSONArray eligible(Set<String> selection) {
        JSONArray result = new JSONArray();
        JSONArray items = ui.allDownloads(url);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && selection.contains(item.optString("url"))) result.put(item);
        }
        return result;
    }

    void confirm() {
        // A copy, so changes to ui.selectedChapters while the sheet is open do not change what
        // gets enqueued.
        Set<String> selection = new HashSet<>(ui.selectedChapters);
        int selected = eligible(selection).length();
        if (selected == 0) {
            activity.toast("Нет выбранных глав вне загрузок и очереди");
            return;
        }
        HubSheet.panel(activity, Localization.text(activity, "Добавить задания?"), (dialog, layout) -> {
            TextView message = ui.text("", 14, -6114628);
            Localization.formattedText(message, "Выбрано глав: {count}. Они появятся в очереди.", "count", selected);
            message.setIncludeFontPadding(false);
            // Line height and minimum height are 1.5× the text size; 14-unit text gives 21.
            message.setLineHeight(Math.round(message.getTextSize() * 1.5f));
            message.setMinimumHeight(Math.round(message.getTextSize() * 1.5f));
            message.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(message);
            LinearLayout actions = new LinearLayout(activity);
            actions.setBaselineAligned(false);
            actions.setPadding(0, ui.dp(12), 0, 0);
            layout.addView(actions, new LinearLayout.LayoutParams(-1, -2));
            Button cancel = ui.chip("Отмена", dialog::dismiss);
            HubTheme.button(cancel, false);
            LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(0, -1, 1);
            cancelLayout.rightMargin = ui.dp(4);
            actions.addView(cancel, cancelLayout);
            Button addQueue = ui.chip("Добавить", () -> {
                // Recomputed at tap time because allDownloads is read again; when nothing remains,
                // the chapter screen is reopened at the same offset instead of the queue.
                JSONArray candidates = eligible(selection);
                dialog.dismiss();
                if (candidates.length() > 0) {
                    activity.enqueue(candidates);
                    ui.queue();
                } else {
                    activity.toast("Нет выбранных глав вне загрузок и очереди");
                    ui.chapters(url, offset, true);
                }
            });
            HubTheme.button(addQueue, true);
            LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(0, -1, 1);
            addLayout.leftMargin = ui.dp(4);
            actions.addView(addQueue, addLayout);
        });
    }
}
