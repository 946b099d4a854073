package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryTile extends LinearLayout {
    private static final ExecutorService METADATA = Executors.newSingleThreadExecutor();
    final LibraryUi ui;
    final int mode;
    final boolean list;
    final ImageView cover;
    final TextView title, badge, offline, metadata, sources, progress;
    final ProgressBar bar;
    final ImageView selected;
    final Paint divider = new Paint();
    volatile JSONObject item;
    boolean selection, firstGroup, lastGroup, divided;

    LibraryTile(LibraryUi ui, int type) {
        super(ui.a);
        this.ui = ui;
        mode = type;
        list = type == 2 || type == 3;
        if (list) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(ui.dp(60));
            setWillNotDraw(false);
            setClipToOutline(true);
            cover = new ImageView(ui.a);
            cover.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            cover.setScaleType(type == 2
                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            cover.setBackground(ui.surface(-14401990, type == 2 ? 8 : 9));
            cover.setClipToOutline(true);
            if (type == 3) {
                cover.setPadding(ui.dp(7), ui.dp(8), ui.dp(7), ui.dp(8));
                cover.setImageDrawable(new HubTheme.Icon(ui.a, "cover", -6114628));
            }
            addView(cover, new LayoutParams(ui.dp(type == 2 ? 39 : 32), ui.dp(type == 2 ? 54 : 34)));
            LinearLayout body = new LinearLayout(ui.a);
            body.setOrientation(VERTICAL);
            body.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LayoutParams bodyParams = new LayoutParams(0, -2, 1);
            bodyParams.setMarginStart(ui.dp(8));
            addView(body, bodyParams);
            title = ui.text("", 15, -1182990);
            metadata = ui.text("", 12, -6114628);
            body.addView(title);
            body.addView(metadata);
            HubTheme.rowTypography(title, metadata, body);
            badge = progress = offline = sources = null;
            bar = null; selected = new ImageView(ui.a);
            selected.setVisibility(GONE);
            ImageView next = new ImageView(ui.a);
            next.setImageDrawable(new HubTheme.Icon(ui.a, "next", -1182990));
            next.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams open = new LayoutParams(ui.dp(18), ui.dp(18));
            open.setMarginStart(ui.dp(8));
            addView(next, open);
            setFocusable(true);
            setOnClickListener(value -> { if (item != null) ui.workTap(item); });
            setOnLongClickListener(value -> item != null && ui.workHold(item));
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName(Button.class.getName());
                    info.setText(title.getText());
                    info.setContentDescription(title.getText() + ", " + metadata.getText());
                }
            });
            return;
        }
        if (type == 0) {
            setOrientation(VERTICAL);
            setPadding(0, 0, 0, HubTheme.dp(ui.a, 3));
            HubTheme.touchBackground(this, -15722724, 12);
            cover = new ImageView(ui.a);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            title = HubWorkCardUi.title(ui, "", 14, Integer.MAX_VALUE);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
            title.setEllipsize(null);
            title.setIncludeFontPadding(false);
            title.setLineHeight(Math.round(title.getTextSize() * 1.38f));
            metadata = ui.text("", 12, -6114628);
            metadata.setIncludeFontPadding(false);
            metadata.setLineHeight(Math.round(metadata.getTextSize() * 1.38f));
            badge = progress = offline = sources = null;
            bar = null; selected = new ImageView(ui.a);
            selected.setScaleType(ImageView.ScaleType.CENTER);
            selected.setImageDrawable(new HubTheme.Icon(ui.a, "check", 16777217));
            selected.setBackground(ui.surface(-6496565, 12));
            // The poster is always one and a half times as tall as it is wide.
            FrameLayout poster = new FrameLayout(ui.a) {
                @Override protected void onMeasure(int width, int height) {
                    int resolved = MeasureSpec.getSize(width);
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                            Math.max(1, Math.round(resolved * 1.5f)), MeasureSpec.EXACTLY));
                }
            };
            poster.setBackground(ui.surface(-14401990, 12));
            poster.setClipToOutline(true);
            addView(poster, new LayoutParams(-1, -2));
            poster.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams badgeSlot = new FrameLayout.LayoutParams(
                    HubTheme.dp(ui.a, 30), HubTheme.dp(ui.a, 30), Gravity.TOP | Gravity.START);
            badgeSlot.setMargins(ui.dp(5), ui.dp(5), 0, 0);
            poster.addView(selected, badgeSlot);
            selected.setVisibility(GONE);
            LinearLayout body = new LinearLayout(ui.a);
            body.setOrientation(VERTICAL);
            LayoutParams bodyParams = new LayoutParams(-1, -2);
            bodyParams.topMargin = HubTheme.dp(ui.a, 5);
            addView(body, bodyParams);
            body.addView(title);
            LayoutParams metaParams = new LayoutParams(-1, -2);
            metaParams.topMargin = HubTheme.dp(ui.a, 5);
            body.addView(metadata, metaParams);
            setFocusable(true);
            setOnClickListener(value -> { if (item != null) ui.workTap(item); });
            setOnLongClickListener(value -> item != null && ui.workHold(item));
            return;
        }
        setOrientation(list ? HORIZONTAL : VERTICAL);
        setGravity(list ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        setPadding(ui.dp(list ? 14 : 0), ui.dp(list ? 14 : 0), ui.dp(list ? 14 : 0),
                ui.dp(list ? 14 : 8));
        HubTheme.touchBackground(this, list ? -15129813 : -15722724, 16);
        cover = new ImageView(ui.a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        title = HubWorkCardUi.title(ui, "", list ? 16 : (type == 1 ? 12 : 14), 2);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMinLines(2); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        metadata = ui.text("", list ? 12 : 11, -6496565);
        metadata.setSingleLine(true);
        metadata.setEllipsize(TextUtils.TruncateAt.END);
        progress = ui.text("", list ? 13 : (type == 1 ? 11 : 12), -6114628);
        progress.setSingleLine(true); progress.setEllipsize(TextUtils.TruncateAt.END);
        sources = ui.text("", 11, -6114628); sources.setSingleLine(true);
        sources.setEllipsize(TextUtils.TruncateAt.END);
        badge = ui.text("", 12, 16777217);
        offline = ui.text("", 12, -6496565);
        offline.setCompoundDrawablesWithIntrinsicBounds(
                new HubTheme.Icon(ui.a, "download", -1182990), null, null, null);
        offline.setContentDescription(Localization.text(ui.a, "Доступно офлайн"));
        selected = new ImageView(ui.a);
        selected.setScaleType(ImageView.ScaleType.CENTER);
        selected.setImageDrawable(new HubTheme.Icon(ui.a, "check", 16777217));
        selected.setBackground(ui.surface(-6496565, 12));
        bar = new ProgressBar(ui.a, null, android.R.attr.progressBarStyleHorizontal);
        // The cover keeps a 2:3 shape in the grid but takes the given height in a list row.
        FrameLayout coverHost = new FrameLayout(ui.a) {
            @Override protected void onMeasure(int width, int height) {
                if (list) { super.onMeasure(width, height); return; }
                int resolved = MeasureSpec.getSize(width);
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        Math.max(1, resolved * 3 / 2), MeasureSpec.EXACTLY));
            }
        };
        coverHost.setBackground(ui.surface(-14401990, 10));
        coverHost.setClipToOutline(true);
        addView(coverHost, new LayoutParams(list ? ui.dp(64) : -1, list ? ui.dp(96) : -2));
        coverHost.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        badge.setPadding(ui.dp(7), ui.dp(3), ui.dp(7), ui.dp(3));
        badge.setBackground(ui.surface(-6496565, 8));
        FrameLayout.LayoutParams badgeSlot = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badgeSlot.setMargins(0, ui.dp(5), ui.dp(5), 0);
        coverHost.addView(badge, badgeSlot);
        HubTheme.text(offline, -1182990); offline.setGravity(Gravity.CENTER);
        offline.setBackground(ui.surface(-15129813, 8));
        FrameLayout.LayoutParams offlineSlot = new FrameLayout.LayoutParams(ui.dp(28), ui.dp(26),
                Gravity.BOTTOM | Gravity.START); offlineSlot.setMargins(ui.dp(5), 0, 0, ui.dp(6)); coverHost.addView(offline, offlineSlot);
        FrameLayout.LayoutParams badgeMark = new FrameLayout.LayoutParams(ui.dp(30), ui.dp(30),
                Gravity.TOP | Gravity.START); badgeMark.setMargins(ui.dp(5), ui.dp(5), 0, 0);
        coverHost.addView(selected, badgeMark);
        LinearLayout body = new LinearLayout(ui.a);
        body.setOrientation(VERTICAL);
        body.setPadding(list ? ui.dp(12) : 0, list ? 0 : ui.dp(7), 0, 0);
        addView(body, new LayoutParams(list ? 0 : -1, -2, list ? 1 : 0));
        body.addView(title);
        metadata.setPadding(0, ui.dp(3), 0, ui.dp(3)); body.addView(metadata); body.addView(progress);
        LayoutParams barParams = new LayoutParams(-1, ui.dp(3));
        barParams.setMargins(0, ui.dp(5), 0, ui.dp(5)); body.addView(bar, barParams);
        body.addView(sources);
        setFocusable(true); setOnClickListener(value -> { if (item != null) ui.workTap(item); });
        setOnLongClickListener(value -> item != null && ui.workHold(item));
    }

    void bind(JSONObject value) {
        item = value;
        String url = value.optString("url"), label = value.optString("title");
        if (list) {
            literal(title, label);
            String detail = mode == 2 ? SourceCatalog.title(value) : HubTaxonomy.typeLabel(
                    HubTaxonomy.type(value.optString("kind", value.optString("contentKind"))),
                    "en".equals(Localization.effectiveLanguage(ui.a)));
            literal(metadata, detail);
            if (mode == 2) CoverLoader.load(ui.a, cover, value);
            else cover.setImageDrawable(new HubTheme.Icon(ui.a, "cover", -6114628));
            setContentDescription(label + ", " + detail);
            group(firstGroup, lastGroup);
            return;
        }
        Info cached = ui.tileInfo.get(url);
        if (cached != null && cached.item != value) cached = null;
        if (cached == null && value.has("libraryKnownCount") && value.has("libraryReadCount")
                && value.has("libraryUnreadCount")) {
            cached = new Info(value, ui.homeDownloads.getOrDefault(url, 0), Collections.emptySet(),
                    ui.homeLatestHistory.get(url), ui.homePositions.getOrDefault(url, ""));
            ui.tileInfo.put(url, cached);
        }
        if (cached == null && !ui.tileTasks.containsKey(url)) {
            InfoTask task = new InfoTask(this, value);
            ui.tileTasks.put(url, task);
            METADATA.execute(task);
        }
        if (mode == 0) {
            literal(title, label);
            int downloadedCount = ui.homeDownloads.getOrDefault(url, 0);
            // Russian plural form for the downloaded chapter count.
            int tens = downloadedCount % 100, ones = downloadedCount % 10;
            String form = ones == 1 && tens != 11 ? "Скачано: {count} глава"
                    : ones >= 2 && ones <= 4 && (tens < 12 || tens > 14) ? "Скачано: {count} главы"
                    : "Скачано: {count} глав";
            String progress = downloadedCount > 0 ? Localization.text(ui.a, form).replace(
                    "{count}", String.valueOf(downloadedCount))
                    : Localization.text(ui.a, cached != null && cached.known > 0 && cached.unread == 0
                    ? "Все главы прочитаны"
                    : (cached != null && cached.known > 0 ? "Есть непрочитанные главы"
                    : "Главы ещё не обновлены"));
            set(metadata, progress);
            cover.setContentDescription(Localization.text(ui.a, "Обложка: ") + label);
            CoverLoader.load(ui.a, cover, value);
            boolean mark = ui.selectedWorks.contains(url); selected.setVisibility(mark ? VISIBLE : GONE);
            if (selection != mark) { selection = mark; HubTheme.touchBackground(this, mark ? -14401990 : -15722724, 12); }
            String source = ui.cardSources(value); if (source.isEmpty()) source = SourceCatalog.title(value);
            setContentDescription(label + ", " + progress + ", " + source
                    + (cached != null ? ", " + Localization.text(ui.a, cached.progress) : ""));
            return;
        }
        literal(title, label);
        set(metadata, HubWorkCardUi.summary(ui, value));
        set(progress, Localization.text(ui.a, cached == null ? "Сведения о прогрессе…" : cached.progress));
        cover.setContentDescription(Localization.text(ui.a, "Обложка: ") + label);
        CoverLoader.load(ui.a, cover, value);
        String source = ui.cardSources(value);
        if (source.isEmpty()) source = SourceCatalog.title(value);
        set(sources, source);
        sources.setVisibility(VISIBLE);
        int unread = cached == null ? 0 : cached.unread;
        int known = cached == null ? 0 : cached.known;
        int read = cached == null ? 0 : cached.read;
        set(badge, String.valueOf(unread));
        badge.setContentDescription(Localization.text(ui.a,
                EpisodeUi.video(url) ? "Не просмотрено: " : "Непрочитано: ") + unread);
        badge.setVisibility(unread > 0 ? VISIBLE : GONE);
        int downloaded = ui.homeDownloads.getOrDefault(url, 0);
        offline.setVisibility(downloaded > 0 ? VISIBLE : GONE);
        bar.setVisibility(known > 0 ? VISIBLE : INVISIBLE);
        bar.setMax(known); bar.setProgress(Math.min(known, read));
        boolean mark = ui.selectedWorks.contains(url);
        selected.setVisibility(mark ? VISIBLE : GONE);
        if (selection != mark) {
            selection = mark;
            HubTheme.touchBackground(this, mark ? -14401990 : (list ? -15129813 : -15722724), 16);
        }
        setContentDescription(label + ", " + (EpisodeUi.video(url) ? "не просмотрено " : "непрочитано ")
                + unread + (downloaded > 0 ? ", доступно офлайн" : ""));
    }

    /**
     * Re-applies only the selection look of the bound work, as bind sets it for this tile type.
     */
    void updateSelection() {
        if (item == null) return;
        if (list) { group(firstGroup, lastGroup); return; }
        boolean mark = ui.selectedWorks.contains(item.optString("url"));
        selected.setVisibility(mark ? VISIBLE : GONE);
        if (selection != mark) {
            selection = mark;
            HubTheme.touchBackground(this, mark ? -14401990 : -15722724, mode == 0 ? 12 : 16);
        }
    }

    void group(boolean first, boolean last) {
        firstGroup = first; lastGroup = last; divided = !last;
        int horizontal = ui.dp(12);
        setPadding(horizontal, ui.dp(5), horizontal, ui.dp(last ? 5 : 6));
        boolean mark = ui.selectedWorks.contains(item == null ? "" : item.optString("url"));
        setBackground(HubTheme.groupedRowBackground(ui.a, mark ? -14401990 : -15129813, first, last));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!list || !divided) return;
        float density = getResources().getDisplayMetrics().density;
        divider.setColor(HubTheme.color(16777221));
        divider.setStrokeWidth(density);
        // Half the stroke width keeps the bottom line inside the bounds.
        float y = getHeight() - density / 2f;
        canvas.drawLine(0, y, getWidth(), y, divider);
    }

    static void literal(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) Localization.literalText(view, value);
    }
    void clearCover() {
        Object old = cover.getTag();
        if (old instanceof CoverLoader.Binding) ((CoverLoader.Binding) old).dispose();
        cover.setTag(null); cover.setImageDrawable(null); item = null;
    }
    static void set(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    static final class Info {
        final JSONObject item;
        final int known, read, unread;
        final String progress;
        Info(JSONObject value, int saved, Set<String> completed, JSONObject history,
             String remote) {
            item = value;
            String reference = value.optString("url");
            if (value.has("libraryKnownCount") && value.has("libraryReadCount")
                    && value.has("libraryUnreadCount")) {
                known = Math.max(0, value.optInt("libraryKnownCount"));
                read = Math.max(0, Math.min(known, value.optInt("libraryReadCount")));
                unread = Math.max(0, Math.min(known, value.optInt("libraryUnreadCount")));
            } else {
                Map<String, JSONObject> local = new LinkedHashMap<>();
                JSONArray chapters = value.optJSONArray("chapters");
                if (chapters != null) for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.optJSONObject(i);
                    String key = chapter == null ? "" : LibraryUi.contentKey(chapter);
                    if (!key.isEmpty()) local.put(key, chapter);
                }
                Set<String> readKeys = new HashSet<>(completed);
                known = Math.max(Math.max(Math.max(LibraryUi.chapterCount(local.values()),
                        value.optInt("chapterCount", 0)), saved), readKeys.size());
                String progress = value.optString("readThrough");
                String progressKey = ReadOrder.key(progress);
                // Chapters before the saved position or up to the read-through marker count as read.
                for (JSONObject chapter : local.values()) {
                    String chapterUrl = chapter.optString("url"), key = LibraryUi.progressKey(chapter);
                    if (!key.isEmpty() && !chapterUrl.isEmpty() && ReadOrder.before(chapterUrl, remote))
                        readKeys.add(key);
                    if (!key.isEmpty() && !progress.isEmpty() && ((!progressKey.isEmpty()
                            && key.equals(progressKey)) || (!chapterUrl.isEmpty()
                            && ReadOrder.before(chapterUrl, progress)))) readKeys.add(key);
                }
                read = Math.min(known, readKeys.size());
                unread = Math.max(0, known - read);
            }
            String summary = history == null ? ""
                    : LibraryUi.localProgressLabel(reference, Collections.singletonList(history));
            if (summary.isEmpty() && !remote.isEmpty()) {
                summary = LibraryUi.progressLabel(remote);
                int delimiter = summary.indexOf(" · стр.");
                if (delimiter > 0) summary = summary.substring(0, delimiter);
                if (known > 0) summary += " из " + known;
            }
            if (summary.isEmpty()) summary = known > 0 ? (EpisodeUi.video(reference)
                    ? "Просмотрено " : "Прочитано ") + read + " из " + known
                    : (EpisodeUi.video(reference) ? "Серии ещё не обновлены"
                            : "Главы ещё не обновлены");
            progress = summary;
        }
    }

    /** Computes a tile's Info off the main thread and rebinds the tiles still showing the item. */
    static final class InfoTask implements Runnable {
        final LibraryUi ui; final JSONObject item; final String url;
        final long revision; final String remote; final int count; final Set<String> completed;
        final JSONObject history; final WeakReference<LibraryTile> target;
        InfoTask(LibraryTile tile, JSONObject value) {
            ui = tile.ui; item = value; url = value.optString("url"); revision = ui.tileRevision;
            remote = ui.homePositions.getOrDefault(url, "");
            count = ui.homeDownloads.getOrDefault(url, 0);
            completed = new HashSet<>(ui.homeCompleted.getOrDefault(url, Collections.emptySet()));
            history = ui.homeLatestHistory.get(url); target = new WeakReference<>(tile);
        }
        @Override public void run() {
            LibraryTile view = target.get();
            Info value = view != null && view.item == item ? new Info(item, count, completed, history, remote) : null;
            ui.a.handler.post(() -> {
                if (ui.a.isDestroyed() || revision != ui.tileRevision || ui.tileTasks.get(url) != this) return;
                ui.tileTasks.remove(url); if (value != null) ui.tileInfo.put(url, value);
                if (!ui.homeActive || ui.homeList == null) return;
                for (int r = 0; r < ui.homeList.getChildCount(); r++) {
                    View rowView = ui.homeList.getChildAt(r);
                    if (!(rowView instanceof Row)) continue;
                    Row row = (Row) rowView;
                    for (int c = 0; c < row.getChildCount(); c++) {
                        LibraryTile tile = (LibraryTile) row.getChildAt(c);
                        if (tile.item == item) tile.bind(item);
                    }
                }
            });
        }
    }

    static final class Row extends LinearLayout {
        final LibraryUi ui; int columns = -1, mode = -1;
        Row(LibraryUi owner) {
            super(owner.a); ui = owner; setGravity(Gravity.TOP);
        }
        void bind(int row, List<JSONObject> items, int requested, int type) {
            setPadding(ui.dp(ui.expanded() ? 24 : 16), ui.dp(
                    type != 2 && type != 3 ? 6 : 0),
                    ui.dp(!ui.expanded() ? 16 : 24), ui.dp(
                    type == 2 || type == 3 ? 0 : 6));
            if (columns != requested || mode != type) {
                for (int i = 0; i < getChildCount(); i++) ((LibraryTile) getChildAt(i)).clearCover();
                removeAllViews();
                columns = requested; mode = type;
                for (int c = 0; c < requested; c++) {
                    LayoutParams cell = new LayoutParams(0, -2, 1);
                    cell.setMargins(c == 0 ? 0 : HubTheme.dp(ui.a, 12), 0, 0, 0);
                    addView(new LibraryTile(ui, mode), cell);
                }
            }
            for (int column = 0; column < requested; column++) {
                int index = row * requested + column;
                LibraryTile tile = (LibraryTile) getChildAt(column);
                if (index < items.size()) {
                    tile.setVisibility(VISIBLE);
                    tile.bind(items.get(index));
                    if (tile.list) tile.group(index == 0, index == items.size() - 1);
                }
                else { tile.clearCover(); tile.setVisibility(INVISIBLE); }
            }
        }
    }
}
