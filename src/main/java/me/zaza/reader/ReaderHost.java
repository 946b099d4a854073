/*
 * Interface the reader uses to reach app settings, theme colours, text lookup and chapter page
 * storage. The per-book number falls back to the global setting by default. PageFiles returns page
 * files by index and offers optional hooks for urgency, revision, viewport demand, failure
 * reporting, retry and activity, which are no-ops by default.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public interface ReaderHost {
    boolean flag(Context context, JSONObject book, String name, boolean fallback);
    int number(Context context, String name, int fallback);
    default int number(Context context, JSONObject book, String name, int fallback) {
        return number(context, name, fallback);
    }
    boolean hasMixed(Context context, JSONObject chapter);
    File mixedFolder(Context context, JSONObject chapter);
    PageFiles openPages(Context context, JSONObject chapter, File chapterDirectory);

    int color(ColorRole role);

    enum ColorRole {
        BACKGROUND,
        SURFACE,
        TEXT,
        ACCENT,
        MUTED,
        BORDER,
        ERROR,
        PLACEHOLDER,
        SCROLL_TRACK
    }

    interface PageFiles extends AutoCloseable {
        File get(int index) throws Exception;
        default File get(int index, boolean urgent) throws Exception { return get(index); }
        default int revision(int index) { return 0; }
        /**
         * The default never calls onReady, so callers that wait for it depend on an implementation
         * that does.
         */
        default void viewport(ReaderResourcePolicy.Demand demand, Runnable onReady) {}
        default void failed(int index) {}
        /**
         * Forwards to the single-argument form, so an implementation that overrides only
         * failed(int) still hears about every failure.
         */
        default void failed(int index, PageFailure failure) { failed(index); }
        default void retry(int index) {}
        default String status(int index) { return "Страница сохранена для чтения без сети"; }
        default void active(boolean active) {}
        /**
         * Redeclared without a throws clause, so try-with-resources over PageFiles needs no catch
         * for close.
         */
        @Override void close();
    }

    default void background(View view, ColorRole role) { view.setBackgroundColor(color(role)); }
    default void textColor(TextView view, ColorRole role) { view.setTextColor(color(role)); }
    default void linkColor(TextView view, ColorRole role) { view.setLinkTextColor(color(role)); }
    default String text(Context context, String value) { return value; }

    enum PageFailure { STORAGE, DECODER, BITMAP, MEMORY }
}
