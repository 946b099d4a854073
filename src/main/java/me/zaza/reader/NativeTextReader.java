/*
 * Shows one downloaded text or HTML document in a single selectable TextView inside a vertical
 * scroll view. It tracks position as the character offset of the top visible line plus a fraction
 * within that line. Setting or size changes capture the current anchor and leave it pending.
 * restoreOffset sets an anchor and posts applyRestore, which also runs after every layout and
 * scrolls once the TextView layout is current. Position reports and end detection are held back
 * while restoring, and destroy ends use.
 */
package me.zaza.reader;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

final class NativeTextReader extends ReaderScrollView {
    final TextDocument document;
    final ReaderHost host;
    final TextView text;
    boolean ready;
    boolean restoring;
    boolean closed;
    Runnable onReady = () -> {
    };
    Runnable onPositionChanged = () -> {
    };
    Runnable onNextChapter = () -> {
    };
    /**
     * -1 means none pending; otherwise it is an offset into the rendered text.
     */
    private int pendingOffset = -1;
    private float pendingFraction;
    private final Runnable applyPending = this::applyRestore;

    NativeTextReader(Context context, TextDocument document, ReaderHost host) {
        super(context);
        this.document = document;
        this.host = Objects.requireNonNull(host, "host");
        setFillViewport(false);
        host.background(this, ReaderHost.ColorRole.BACKGROUND);
        setClipToPadding(false);
        text = new TextView(context);
        host.textColor(text, ReaderHost.ColorRole.TEXT);
        host.linkColor(text, ReaderHost.ColorRole.ACCENT);
        text.setTextIsSelectable(true);
        text.setGravity(android.view.Gravity.START);
        text.setIncludeFontPadding(true);
        // HTML is converted first, so offsets count rendered characters, not source markup.
        text.setText(document.format == TextDocument.Format.HTML
            ? Html.fromHtml(document.body, Html.FROM_HTML_MODE_LEGACY)
            : document.body);
        applySettings();
        addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentDescription(host.text(context, "Скачанный текст. Вертикальная прокрутка."));
        setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!closed && !restoring && y != oldY) onPositionChanged.run();
        });
    }

    NativeTextReader(Context context, JSONObject source, ReaderHost host) {
        this(context, TextDocument.from(source), host);
    }

    int renderedLength() {
        return text.getText().length();
    }

    void applySettings() {
        // An anchor is captured only once a position exists. During a restore, the pending target
        // is kept instead of being overwritten.
        if (ready && !restoring) captureAnchor();
        int size = Math.max(12, Math.min(36, host.number(getContext(), "textFontSizeSp", 18)));
        int spacing = Math.max(100, Math.min(200, host.number(getContext(), "textLineSpacingPct", 135)));
        int margin = Math.max(8, Math.min(48, host.number(getContext(), "textMarginDp", 20)));
        float density = getResources().getDisplayMetrics().density;
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        text.setLineSpacing(0, spacing / 100f);
        int horizontal = Math.round(margin * density);
        int vertical = Math.round(16 * density);
        text.setPadding(horizontal, vertical, horizontal, vertical);
        // The relayout reaches onLayout, which applies the captured anchor at the new text size.
        requestLayout();
    }

    private int localY(Layout layout) {
        // The scroll is measured from the first text line, clamped to the laid-out text height.
        return Math.max(0, Math.min(layout.getHeight(), getScrollY() - text.getTop() - text.getPaddingTop()));
    }

    int positionOffset() {
        if (restoring && pendingOffset >= 0) return pendingOffset;
        Layout layout = text.getLayout();
        if (layout == null || renderedLength() == 0) return 0;
        int line = layout.getLineForVertical(localY(layout));
        // Uses the line start rather than the exact pixel, so the anchor survives reflow.
        return Math.max(0, Math.min(renderedLength(), layout.getLineStart(line)));
    }

    float lineFraction() {
        if (restoring && pendingOffset >= 0) return pendingFraction;
        Layout layout = text.getLayout();
        if (layout == null) return 0f;
        int sey = localY(layout);
        int line = layout.getLineForVertical(sey);
        // The fraction of the top line scrolled past is clamped to 0..1; line height is at least
        // 1.
        return Math.max(0f, Math.min(1f, (float) (sey - layout.getLineTop(line))
            / Math.max(1, layout.getLineBottom(line) - layout.getLineTop(line))));
    }

    /**
     * Unlike restoreOffset, this does not post. The pending anchor is applied by the next
     * onLayout.
     */
    private void captureAnchor() {
        int offset = positionOffset();
        float fraction = lineFraction();
        stopReadingMotion();
        pendingOffset = offset;
        pendingFraction = fraction;
        restoring = true;
    }

    void restoreOffset(long offset) {
        restoreOffset(offset, 0f);
    }

    void restoreOffset(long offset, float fraction) {
        if (closed) return;
        stopReadingMotion();
        restoring = true;
        // Clamped to the rendered length: an offset of 9999 on 500 characters becomes 500, and
        // negatives become 0.
        pendingOffset = (int) Math.max(0, Math.min(renderedLength(), offset));
        pendingFraction = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        removeCallbacks(applyPending);
        post(applyPending);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A resize reflows lines, so the current anchor is saved for the following layout.
        if (ready && !restoring && oldWidth > 0 && (width != oldWidth || height != oldHeight)) {
            captureAnchor();
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyRestore();
        // Ready also requires a text layout, because position queries need it.
        if (!closed && !ready && getWidth() > 0 && getHeight() > 0 && text.getLayout() != null) {
            ready = true;
            post(() -> {
                if (!closed) onReady.run();
            });
        }
    }

    private void applyRestore() {
        if (closed || pendingOffset < 0) return;
        Layout layout = text.getLayout();
        // A stale layout would give old line positions, so this waits for the next onLayout.
        if (layout == null || text.isLayoutRequested()) return;
        int line = layout.getLineForOffset(Math.min(renderedLength(), pendingOffset));
        int lineHeight = Math.max(1, layout.getLineBottom(line) - layout.getLineTop(line));
        // Text top 0, padding 42, line top 1000, line height 50 and fraction 0.2 give scrollY
        // 1052, with that point at the viewport top.
        int target = text.getTop() + text.getPaddingTop() + layout.getLineTop(line)
            + Math.round(lineHeight * pendingFraction);
        scrollTo(0, Math.max(0, target));
        stopReadingMotion();
        pendingOffset = -1;
        restoring = false;
        onPositionChanged.run();
    }

    ContentProgress progress() {
        // Position and total are both measured in rendered characters.
        return ContentProgress.text(document.id, positionOffset(), renderedLength(), atEnd());
    }

    boolean atEnd() {
        View child = getChildAt(0);
        return ready && !closed && !restoring && child != null && getHeight() > 0
            && getScrollY() + getHeight() >= child.getHeight() - 2;
    }

    @Override boolean canAdvance() {
        // A text selection keeps the reader from advancing.
        return atEnd() && !text.hasSelection();
    }

    @Override void positionSettled() {
        if (!closed && !restoring) onPositionChanged.run();
    }

    @Override void requestNext() {
        // The flag is read without an item and defaults to true.
        if (host.flag(getContext(), null, "autoNextChapter", true)) onNextChapter.run();
    }

    void forward(float amount) {
        if (closed || restoring) return;
        // A positive step at the end requests the next chapter. The int cast truncates fractional
        // amounts.
        if (amount > 0f && atEnd()) {
            stopReadingMotion();
            requestNext();
        } else {
            smoothScrollBy(0, (int) amount);
        }
    }

    void destroy() {
        // Idempotent. The no-op callbacks make already posted runnables and late events harmless.
        if (closed) return;
        stopReadingMotion();
        closed = true;
        restoring = false;
        pendingOffset = -1;
        removeCallbacks(applyPending);
        onReady = () -> {
        };
        onPositionChanged = () -> {
        };
        onNextChapter = () -> {
        };
        setOnScrollChangeListener(null);
        removeAllViews();
    }
}
