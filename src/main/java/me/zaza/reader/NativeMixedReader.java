/*
 * Renders a chapter made of JSON blocks as a vertical column of selectable text views and
 * aspect-sized images, and stores the reading position as a column child index plus a fraction
 * within that child. The anchor point sits one third down the viewport. restoreBlock records a
 * pending anchor and posts applyRestore, which also runs after every layout and scrolls only once
 * the column is laid out. Scrolling drives image loading through MixedImageLoader and reports
 * position through onPositionChanged, except while a restore is pending. destroy ends all use: it
 * silences callbacks, closes the loader and empties the view.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMixedReader extends ReaderScrollView {
    final JSONObject item;
    final File folder;
    final ReaderHost host;
    final LinearLayout column;
    final JSONArray blocks;
    /**
     * Image views in document order; the whole list goes to the loader on every scroll and layout.
     */
    final List<BlockImage> images = new ArrayList<>();
    final MixedImageLoader imageLoader = new MixedImageLoader();
    /**
     * Set once, after the first layout with a nonzero size; size-change anchoring and end
     * detection wait for it.
     */
    boolean ready;
    /**
     * True from restoreBlock until applyRestore has scrolled; it suppresses position reports and
     * makes atEnd false.
     */
    boolean restoring;
    boolean closed;
    Runnable onReady = () -> {
    };
    Runnable onPositionChanged = () -> {
    };
    Runnable onNextChapter = () -> {
    };
    /**
     * -1 means no restore is pending; otherwise it is a column child index.
     */
    private int pendingBlock = -1;
    private float pendingFraction;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a restore posted earlier.
     */
    private final Runnable applyPending = this::applyRestore;

    NativeMixedReader(Context context, JSONObject item, File folder, ReaderHost host) {
        super(context);
        this.item = item;
        this.folder = folder;
        this.host = Objects.requireNonNull(host, "host");
        // A missing blocks array gives an empty reader rather than a failure.
        blocks = item.optJSONArray("blocks") == null ? new JSONArray() : item.optJSONArray("blocks");
        setFillViewport(false);
        host.background(this, ReaderHost.ColorRole.BACKGROUND);
        setClipToPadding(false);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Wrap-content height lets the column, not the viewport, define the scroll range.
        addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        build();
        setContentDescription(host.text(getContext(), "Смешанный офлайн-контент. Вертикальная прокрутка."));
        // Images are updated on every scroll, but position is reported only for vertical movement
        // outside a restore.
        setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (closed) return;
            updateImages();
            if (!restoring && y != oldY) onPositionChanged.run();
        });
    }

    void build() {
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            // Non-object entries, and kinds other than TEXT or IMAGE, add no child, so child
            // indices can differ from positions in blocks.
            if (block == null) continue;
            ContentKind kind = ContentDescriptor.from(block).kind;
            if (kind == ContentKind.TEXT) {
                column.addView(textBlock(block), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (kind == ContentKind.IMAGE) {
                // A missing width or height reads as 0, which BlockImage raises to 1.
                BlockImage image = new BlockImage(getContext(), new File(folder, block.optString("name")), block.optInt("width"), block.optInt("height"), block.optString("alt"), host);
                images.add(image);
                column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    TextView textBlock(JSONObject block) {
        TextView view = new TextView(getContext());
        host.textColor(view, ReaderHost.ColorRole.TEXT);
        host.linkColor(view, ReaderHost.ColorRole.ACCENT);
        view.setTextIsSelectable(true);
        view.setGravity(android.view.Gravity.START);
        view.setIncludeFontPadding(true);
        styleText(view);
        String html = block.optString("html");
        // HTML wins when non-blank; a missing html key yields an empty string, so the plain text
        // field is used.
        view.setText(html.trim().isEmpty() ? block.optString("text") : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        return view;
    }

    private void styleText(TextView view) {
        // Stored values are clamped, so 40 becomes 36 and 5 becomes 12; 18 is the default.
        int size = Math.max(12, Math.min(36, host.number(getContext(), "textFontSizeSp", 18)));
        int spacing = Math.max(100, Math.min(200, host.number(getContext(), "textLineSpacingPct", 135)));
        int margin = Math.max(8, Math.min(48, host.number(getContext(), "textMarginDp", 20)));
        float density = getResources().getDisplayMetrics().density;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setLineSpacing(0, spacing / 100f);
        // Margins are in dp; 20 dp at density 2.5 gives 50 px.
        int horizontal = Math.round(margin * density);
        int vertical = Math.round(12 * density);
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    void applyReadingPreferences() {
        // The anchor is read before restyling, because new sizes move every child below.
        int block = blockIndex();
        float fraction = blockFraction();
        for (int index = 0; index < column.getChildCount(); index++) {
            View child = column.getChildAt(index);
            if (child instanceof TextView) styleText((TextView) child);
        }
        restoreBlock(block, fraction);
        requestLayout();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Anchoring happens only after the first ready layout, outside a restore, and when an
        // earlier size exists.
        if (ready && !restoring && oldWidth > 0 && column.getChildCount() > 0 && (width != oldWidth || height != oldHeight)) {
            // Scroll still reflects the old layout, so the anchor uses a third of the old height.
            int sey = getScrollY() + Math.max(0, oldHeight / 3);
            int block = indexAt(sey);
            View child = column.getChildAt(block);
            float fraction = (sey - child.getTop()) / (float) Math.max(1, child.getHeight());
            restoreBlock(block, fraction);
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // applyRestore gives up while a layout is requested, so every layout retries it.
        applyRestore();
        updateImages();
        if (!closed && !ready && getWidth() > 0 && getHeight() > 0) {
            ready = true;
            // Posted so listeners run after the current layout pass; closed is checked again on
            // arrival.
            post(() -> {
                if (!closed) onReady.run();
            });
        }
    }

    // Binary search for the first child whose bottom lies below y.
    private int indexAt(int y) {
        // Returns the last index when y lies past every child, and 0 for an empty column. With
        // bottoms 300, 700 and 1200 and y = 700, it returns 2, because a bottom equal to y does
        // not count.
        int low = 0;
        int high = Math.max(0, column.getChildCount() - 1);
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (column.getChildAt(middle).getBottom() <= y) low = middle + 1;
            else high = middle;
        }
        return low;
    }

    int blockIndex() {
        // While a restore is pending, this reports the target rather than the current scroll.
        return pendingBlock >= 0 ? pendingBlock : indexAt(getScrollY() + Math.max(0, getHeight() / 3));
    }

    float blockFraction() {
        if (pendingBlock >= 0) return pendingFraction;
        int index = blockIndex();
        if (index < 0 || index >= column.getChildCount()) return 0f;
        View child = column.getChildAt(index);
        int sey = getScrollY() + Math.max(0, getHeight() / 3);
        return Math.max(0f, Math.min(1f, (sey - child.getTop()) / (float) Math.max(1, child.getHeight())));
    }

    void restoreBlock(long index, float fraction) {
        if (closed) return;
        stopReadingMotion();
        restoring = true;
        // The index is clamped to existing children; 50 with 10 children becomes 9, and negatives
        // become 0.
        pendingBlock = (int) Math.max(0, Math.min(Math.max(0, column.getChildCount() - 1), index));
        // NaN or infinite fractions become 0.
        pendingFraction = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        removeCallbacks(applyPending);
        post(applyPending);
    }

    private void applyRestore() {
        // onLayout calls this again once the column has finished laying out.
        if (closed || pendingBlock < 0 || column.isLayoutRequested()) return;
        // The column can lose children after the post, for example through destroy's
        // removeAllViews.
        if (pendingBlock >= column.getChildCount()) {
            pendingBlock = -1;
            restoring = false;
            return;
        }
        View child = column.getChildAt(pendingBlock);
        // Child top 2000, height 400 and fraction 0.5 give 2200; with a 900 px viewport, scrollY
        // becomes 1900, putting the anchor a third down.
        int target = child.getTop() + Math.round(child.getHeight() * pendingFraction);
        scrollTo(0, Math.max(0, target - Math.max(0, getHeight() / 3)));
        stopReadingMotion();
        pendingBlock = -1;
        restoring = false;
        updateImages();
        // Reported after restoring is cleared, so listeners see the settled position.
        onPositionChanged.run();
    }

    ContentProgress progress() {
        // The total is at least 1, so an empty chapter never divides by zero.
        return ContentProgress.mixed(item.optString("id"), blockIndex(), Math.max(1, column.getChildCount()), atEnd());
    }

    boolean atEnd() {
        View child = getChildAt(0);
        // A 2 px tolerance counts near-bottom scrolls as the end.
        return ready && !closed && !restoring && child != null && getHeight() > 0
            && getScrollY() + getHeight() >= child.getHeight() - 2;
    }

    @Override boolean canAdvance() {
        if (!atEnd()) return false;
        for (int index = 0; index < column.getChildCount(); index++) {
            View child = column.getChildAt(index);
            // An active selection in any text block blocks advancing.
            if (child instanceof TextView && ((TextView) child).hasSelection()) return false;
        }
        return true;
    }

    @Override void positionSettled() {
        if (!closed && !restoring) onPositionChanged.run();
    }

    @Override void requestNext() {
        // Reads the flag with this chapter's item; it defaults to true.
        if (host.flag(getContext(), item, "autoNextChapter", true)) onNextChapter.run();
    }

    void forward(float amount) {
        if (closed || restoring) return;
        // A positive step at the end requests the next chapter instead of scrolling. The int cast
        // truncates fractional amounts.
        if (amount > 0f && atEnd()) {
            stopReadingMotion();
            requestNext();
            return;
        }
        smoothScrollBy(0, (int) amount);
    }

    void updateImages() {
        imageLoader.update(images, getScrollY(), getHeight());
    }

    void destroy() {
        // Idempotent. The callbacks become no-ops so that already posted onReady runnables and
        // late listeners do nothing.
        if (closed) return;
        stopReadingMotion();
        closed = true;
        restoring = false;
        pendingBlock = -1;
        removeCallbacks(applyPending);
        onReady = () -> {
        };
        onPositionChanged = () -> {
        };
        onNextChapter = () -> {
        };
        setOnScrollChangeListener(null);
        imageLoader.close();
        removeAllViews();
        images.clear();
    }

    /**
     * Fills the column width and derives its height from the source aspect ratio before any bitmap
     * exists.
     */
    static final class BlockImage extends ImageView {
        final File file;
        final int sourceWidth;
        final int sourceHeight;
        Bitmap bitmap;
        boolean visible;
        boolean failed;
        int loadedWidth;

        BlockImage(Context context, File file, int width, int height, String alt, ReaderHost host) {
            super(context);
            this.file = file;
            // The minimum of 1 keeps onMeasure from dividing by zero.
            sourceWidth = Math.max(1, width);
            sourceHeight = Math.max(1, height);
            setScaleType(ScaleType.FIT_CENTER);
            host.background(this, ReaderHost.ColorRole.SURFACE);
            setContentDescription(alt == null || alt.trim().isEmpty() ? host.text(context, "Изображение") : alt);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // An unspecified width falls back to the source width.
            if (width <= 0) width = sourceWidth;
            // Long arithmetic avoids overflow. Width 1080 with an 800×600 source gives 810. The
            // height is capped at 50000.
            long height = Math.max(1L, Math.min(50000L, (long) width * sourceHeight / sourceWidth));
            setMeasuredDimension(width, (int) height);
        }
    }
}
