/*
 * Shows one chapter row: a title, a caption with reading and download state, and an end button to
 * download or open the saved copy. The constructor builds the views once. `bind` can be called
 * again to refill them for another chapter, replacing tags, text, icon and listeners. `onDraw`
 * adds a bottom divider unless `bind` marked the row as last.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class HubChapterRow extends LinearLayout {
    final LibraryUi ui; final Paint divider = new Paint();
    final TextView title; final TextView caption; final Button end;
    /**
     * This flag is set by `bind` from `!last` and read by `onDraw`, so the final row draws no
     * divider.
     */
    boolean divided;
    HubChapterRow(LibraryUi ui) {
        super(ui.a); this.ui = ui; setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(HubTheme.dp(ui.a, 60));
        setFocusable(true); setWillNotDraw(false);
        HubTheme.touchBackground(this, -15722724, 0);
        LinearLayout text = new LinearLayout(ui.a);
        text.setOrientation(LinearLayout.VERTICAL);
        // The text column is hidden from accessibility. The row's delegate announces the title and
        // caption itself, so they are not read twice.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                -2, 1);
        textParams.setMarginEnd(HubTheme.dp(ui.a, 8));
        addView(text, textParams);
        title = ui.text("", 15, -1182990); text.addView(title);
        caption = ui.text("", 12, -6114628); text.addView(caption);
        HubTheme.rowTypography(title, caption, text);
        end = new Button(ui.a); HubTheme.textButton(end);
        HubTheme.text(end, -1182990); end.setText("");
        // The horizontal padding centres a 21 dp icon in the 48 dp button. At density 1 this is
        // (48 - 21) / 2 = 13 px on each side.
        int pad = (HubTheme.dp(ui.a, 48) - HubTheme.dp(ui.a, 21)) / 2;
        end.setPadding(pad, 0, pad, 0);
        addView(end, new LinearLayout.LayoutParams(HubTheme.dp(ui.a, 48),
                HubTheme.dp(ui.a, 48)));
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view,
                                                                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // The whole row is reported as a button whose spoken description joins the title
                // and caption.
                info.setClassName(Button.class.getName());
                info.setText(title.getText());
                info.setContentDescription(title.getText() + ", " + caption.getText());
            }
        });
    }
    void bind(JSONObject chapter, JSONObject saved, JSONObject job, String status,
                      boolean read, ContentKind kind, boolean last, Runnable open,
                      Runnable download, Runnable details) {
        String chapterUrl = chapter.optString("url");
        // Tags include the chapter URL, so each row and its action button can be found by chapter.
        setTag("hub:chapter-row:" + chapterUrl);
        end.setTag("hub:chapter-action:" + chapterUrl);
        Localization.formattedText(title, "{chapter}", "chapter", Localization.uiLabel(
                LibraryUi.chapterDisplayTitle(chapter)));
        String key = ReadOrder.key(status); int current = ChapterTitle.pageIndex(status);
        // The page total comes from the saved `pages` array if present, otherwise from
        // `pageCount`. It is 0 when nothing is saved.
        int pageTotal = saved == null ? 0 :
                saved.optJSONArray("pages") != null ? saved.optJSONArray("pages").length()
                        : saved.optInt("pageCount");
        // Page progress is shown only for unread image chapters whose stored progress key matches
        // this chapter and whose page index is valid. For example, index 4 of 20 shows page 5 of
        // 20.
        boolean paged = !read && !key.isEmpty() && key.equals(LibraryUi.progressKey(chapter))
                && current >= 0 && kind == ContentKind.IMAGE;
        String primary = paged
                ? (pageTotal > 0 ? "стр. {current} из {total}" : "стр. {current}")
                : "{reading}";
        // A saved chapter shows as downloaded, otherwise an active job shows its state. With
        // neither, the download part of the caption is omitted.
        String downloadState = saved != null ? "скачана" : job != null
                ? DownloadsUi.rowState(ui.a, job).label : "";
        if (!downloadState.isEmpty()) primary += " · {download}";
        Localization.formattedText(caption, primary, "current", current + 1,
                "total", pageTotal, "reading", Localization.uiLabel(read ? "Прочитана"
                        : "Непрочитана"), "download", Localization.uiLabel(downloadState));
        // The button is enabled for a saved chapter. It is also enabled for a downloadable chapter
        // that has no job, or whose job failed and offers a retry. `&&` binds tighter than `||`,
        // so the retry check applies only when a job exists.
        boolean enabled = saved != null || LibraryUi.downloadable(chapter) && (job == null
                || job.optString("state").equals("error")
                && DownloadsUi.rowState(ui.a, job).action.equals("Повторить"));
        end.setEnabled(enabled); end.setAlpha(enabled ? 1 : .56f);
        end.setContentDescription(Localization.text(ui.a, saved != null
                ? "Открыть сохранённую главу" : "Скачать главу"));
        end.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(ui.a,
                saved != null ? "check" : "download", -1182990), null, null, null);
        end.setOnClickListener(view -> download.run());
        setOnClickListener(v -> open.run());
        setOnLongClickListener(v -> { details.run(); return true; });
        // Padding and `invalidate` run on every bind, so a reused row redraws with the new
        // `divided` value.
        divided = !last; setPadding(0, HubTheme.dp(ui.a, 5), 0,
                HubTheme.dp(ui.a, 5)); invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (divided) {
            // The line is one device pixel thick times density. It is drawn half its width above
            // the bottom edge, so it sits fully inside the view.
            float density = getResources().getDisplayMetrics().density;
            divider.setColor(HubTheme.color(16777221)); divider.setStrokeWidth(density);
            canvas.drawLine(0, getHeight() - density / 2f, getWidth(),
                    getHeight() - density / 2f, divider);
        }
    }
}
