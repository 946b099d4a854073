/*
 * Builds the reading-statistics screen. show() puts up a loading label, takes a snapshot on
 * ReadingStatistics.EXEC, and posts the result back through activity.handler. The result is drawn
 * only if the activity is still alive and both the open generation and the signed-in account are
 * unchanged. render() adds totals and a sync-status line; only members get the per-kind and
 * per-genre breakdowns, which section() builds.
 */
package me.zaza.reader;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReadingStatisticsUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;

    /**
     * With no back action given, back goes to activity.library::more.
     */
    ReadingStatisticsUi(MainActivity activity) { this(activity, activity.library::more); }

    ReadingStatisticsUi(MainActivity activity, Runnable back) { this.activity = activity; this.ui = activity.library; this.back = back; }

    void show() {
        LinearLayout v = ui.screen("Статистика чтения", "");
        // Hands show as the callback, so the screen can rebuild itself for the "Расширенная
        // статистика" feature state.
        SkazkaFeatureUi.watch(activity, "Расширенная статистика", SkazkaFeatureUi.state(activity, "Расширенная статистика"), this::show);
        ui.setBack(back);
        ui.label(v, "Загружаем статистику…", 15, 0xffa2b2bc);
        // Captured before the background work so a late result can be thrown away if another
        // screen was opened or the account changed meanwhile.
        long open = activity.openGeneration; String account = new SkazkaAccountStore(activity).userId();
        ReadingStatistics.EXEC.execute(() -> {
            try {
                ReadingStatistics.Snapshot s = ReadingStatistics.snapshot(activity.getApplicationContext(), account);
                activity.handler.post(() -> {
                    // All three checks must pass, or the stale result is dropped without touching
                    // the views.
                    if (!activity.isDestroyed() && open == activity.openGeneration && account.equals(new SkazkaAccountStore(activity).userId())) {
                        v.removeAllViews();
                        // The loading label and any earlier content have just been removed, so a
                        // refresh never stacks a second copy of the content.
                        render(v, s);
                    }
                });
            } catch (Exception e) {
                // Only the exception class name is logged; the full exception goes to
                // SkazkaReporter.
                Log.w("ReadingStatistics", "load: " + e.getClass().getSimpleName());
                SkazkaReporter.error(activity, "reading_statistics", e, "snapshot");
                activity.handler.post(() -> {
                    if (!activity.isDestroyed() && open == activity.openGeneration && account.equals(new SkazkaAccountStore(activity).userId())) {
                        v.removeAllViews();
                        // The error text is English only when the effective language is "en"; the
                        // retry action re-runs the whole load.
                        ui.label(v, "en".equals(Localization.effectiveLanguage(activity)) ? "Could not load reading statistics. Your history is preserved." : "Не удалось загрузить статистику. История чтения сохранена.", 15, 0xffa2b2bc);
                        ui.action(v, "Обновить статистику", this::show);
                    }
                });
            }
        });
    }

    void render(LinearLayout v, ReadingStatistics.Snapshot s) {
        ui.label(v, "Время чтения", 18, 0xffedf2f2);
        ui.label(v, ReadingStatistics.time(activity, s.totalMs), 28, 0xff9cdecb);
        ui.label(v, "Прочитано глав: " + s.completedChapters, 16, 0xffedf2f2);
        String account = new SkazkaAccountStore(activity).userId();
        // Status is chosen in order: no account, sync disabled for the account, no "reading"
        // support, otherwise merged through the account.
        ui.label(v, account.isEmpty() ? "Войдите в Skazka, чтобы объединить статистику устройств."
                : (!SkazkaCloudSync.enabled(activity, account) ? "Обмен с аккаунтом приостановлен. Статистика сохраняется на устройстве."
                : (!SkazkaCloudSync.supports(activity, "reading") ? "Статистика сохраняется на устройстве. Объединение времени чтения между устройствами пока недоступно."
                : "Статистика объединяется через аккаунт Skazka. Офлайн-чтение отправится при появлении связи.")), 14, 0xffa2b2bc);
        // Non-members see the totals and a feature notice, and stop here without the breakdowns.
        if (!SkazkaFeatureUi.member(activity)) {
            SkazkaFeatureUi.notice(activity, v, "Расширенная статистика", this::show);
            ui.action(v, "Обновить статистику", this::show);
            return;
        }
        section(v, "По видам произведений", s.kinds, s.chapterKinds, s.totalMs);
        section(v, "По жанрам", s.genres, s.chapterGenres, s.totalMs);
        ui.label(v, "У одного произведения может быть несколько жанров: их доли могут суммироваться больше чем до 100%.", 13, 0xffa2b2bc);
        ui.label(v, "Время учитывается с этой версии в активной читалке. История сайта добавляет сведения о прочитанных главах; время на внешнем сайте неизвестно.", 13, 0xffa2b2bc);
        ui.action(v, "Обновить статистику", this::show);
        ui.action(v, "Аккаунт Skazka", () -> new SkazkaAccountUi(activity, this::show).show());
    }

    void section(LinearLayout v, String title, Map<String, Long> times, Map<String, Integer> chapters, long total) {
        ui.label(v, title, 20, 0xffedf2f2);
        // Union of both key sets, so a row with time but no chapters, or chapters but no time,
        // still appears.
        Set<String> keys = new HashSet<>(times.keySet()); keys.addAll(chapters.keySet());
        List<String> rows = new ArrayList<>(keys);
        // Sorted by time descending, then by chapters descending; e.g. two rows at 5000 ms with 2
        // and 7 chapters put the 7-chapter row first.
        rows.sort((a, b) -> {
            int time = Long.compare(times.getOrDefault(b, 0L), times.getOrDefault(a, 0L));
            return time == 0 ? Integer.compare(chapters.getOrDefault(b, 0), chapters.getOrDefault(a, 0)) : time;
        });
        if (rows.isEmpty()) ui.label(v, "Пока нет данных", 14, 0xffa2b2bc);
        // At most 12 rows are shown.
        for (String row : rows.subList(0, Math.min(12, rows.size()))) {
            long time = times.getOrDefault(row, 0L); int count = chapters.getOrDefault(row, 0);
            // A zero or negative total gives 0% and avoids dividing by zero; e.g. 30000 of 120000
            // ms gives 25, and the result is capped at 100.
            int percent = total <= 0 ? 0 : (int)Math.min(100, time * 100 / total);
            // Genre rows are picked by comparing the title text and go through HubTaxonomy; other
            // rows go through Localization.text.
            String label = title.equals("По жанрам")
                ? HubTaxonomy.genreLabel(HubTaxonomy.genreId(row), row, "en".equals(Localization.effectiveLanguage(activity)))
                : Localization.text(activity, row);
            ui.label(v, label + " · " + ReadingStatistics.time(activity, time)
                + (count > 0 ? " · " + count + " " + Localization.text(activity, "глав") : ""), 15, 0xffedf2f2);
            if (total > 0) {
                ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100); bar.setProgress(percent); bar.setContentDescription(row + " · " + percent + "%");
                // Width -1 is MATCH_PARENT; the bar is 8 dp high.
                v.addView(bar, new LinearLayout.LayoutParams(-1, ui.dp(8)));
            }
        }
    }
}
