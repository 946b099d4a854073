/*
 * Shows the storage-usage screen and fills it from StorageInspector.inspect run on a background
 * thread. scan builds an empty screen with a progress line, submits the inspection, and posts the
 * finished Report back through the activity's handler to draw totals, optional verification
 * results and one row per work. Each scan records activity.openGeneration, and posted updates are
 * dropped once another screen has been opened, so stale results never draw over it. Starting a new
 * scan or pressing back cancels the running task by interrupting it.
 */
package me.zaza.reader;

import android.text.format.Formatter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class StorageManagementUi {
    /**
     * One shared worker for every instance, so scans never overlap; a new scan starts only after
     * the cancelled one notices its interrupt and returns.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final Runnable back;
    Future<?> task;

    StorageManagementUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.back = back;
    }

    /**
     * Formats a byte count with the platform's locale-aware size units.
     */
    String bytes(long value) { return Formatter.formatFileSize(activity, value); }

    void show() { scan(false); }

    void scan(boolean deep) {
        // cancel(true) interrupts the worker, which StorageInspector sees and answers by throwing
        // InterruptedIOException, ended silently below.
        if (task != null) task.cancel(true);
        LinearLayout body = activity.library.screen(
                deep ? "Проверка файлов" : "Использование памяти", "");
        // Captured before the work starts; every posted update compares it with the current value
        // before touching views.
        long generation = activity.openGeneration;
        activity.library.setBack(() -> {
            if (task != null) task.cancel(true);
            back.run();
        });
        TextView progress = activity.library.text(
                "Подсчёт сохранённых файлов…", 15, 0xFFA2B2BC);
        body.addView(progress);
        task = EXEC.submit(() -> {
            try {
                StorageInspector.Report report = StorageInspector.inspect(activity, deep, title ->
                        activity.handler.post(() -> {
                            if (activity.openGeneration == generation) {
                                progress.setText("Проверка: " + title);
                            }
                        }));
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || activity.openGeneration != generation) return;
                    body.removeView(progress);
                    activity.library.label(body, "Скачанные главы: " + bytes(report.downloaded),
                            18, 0xFFEDF2F2);
                    activity.library.label(body, "Обложки: " + bytes(report.covers)
                            + "\nВременный кэш: " + bytes(report.cache)
                            + "\nНезавершённые загрузки: " + bytes(report.partial),
                            15, 0xFFA2B2BC);
                    if (report.unknownExternal > 0) activity.library.label(body,
                            "Размер недоступен для внешних файлов: " + report.unknownExternal,
                            14, 0xFFA2B2BC);
                    // Reruns the whole scan with verification, replacing this screen.
                    activity.library.action(body, "Проверить главы и одинаковые архивы", () -> scan(true));
                    if (deep) {
                        activity.library.label(body, Localization.text(activity, "Проблем: ") + report.issues.size()
                                + " · " + Localization.text(activity, "Одинаковых архивов: ") + report.duplicates.size(),
                                17, 0xFF9CDECB);
                        for (String issue : report.issues) {
                            activity.library.label(body, issue, 14, 0xFFA2B2BC);
                        }
                        for (String duplicate : report.duplicates) {
                            activity.library.label(body, duplicate, 14, 0xFFA2B2BC);
                        }
                    }
                    List<StorageInspector.Work> sortedWorks =
                            new ArrayList<>(report.works.values());
                    // Largest works first.
                    sortedWorks.sort((left, right) -> Long.compare(right.bytes, left.bytes));
                    for (StorageInspector.Work work : sortedWorks) {
                        activity.library.navigationRow(body, work.title, bytes(work.bytes)
                                        + " · " + Localization.text(activity, "Глав: ") + work.chapters,
                                () -> { activity.library.workBack = this::show; activity.library.details(work.url); });
                    }
                    HubTheme.applyTree(body);
                });
            } catch (InterruptedIOException ignored) {
            } catch (Exception error) {
                // Any failure other than cancellation keeps the screen and replaces the progress
                // text with a retry hint.
                activity.handler.post(() -> {
                    if (activity.openGeneration == generation) {
                        progress.setText("Не удалось проверить файлы. Повторите проверку.");
                    }
                });
            }
        });
    }
}
