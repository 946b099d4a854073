/*
 * The manual form of the read-chapter clean-up ("Очистить прочитанные главы" on the downloads
 * screen). open builds a ReadingRetention plan on StorageUi.EXEC, the thread automatic clean-up
 * also runs on, and shows how many downloaded chapters lie before their works' cleanup positions.
 * Confirming hands the reviewed plan to ReadingRetention.manual, which deletes only chapters that
 * are still candidates in a fresh plan, and the outcome comes back as a toast. Results posted after
 * the user has opened another screen are dropped.
 */
package me.zaza.reader;

import android.text.format.Formatter;

final class ReadChaptersCleanupUi {
    private ReadChaptersCleanupUi() {}

    static void open(MainActivity activity) {
        long generation = activity.openGeneration;
        StorageUi.EXEC.execute(() -> {
            ReadingRetention.Plan plan = ReadingRetention.preview(activity);
            activity.handler.post(() -> {
                if (activity.isDestroyed() || generation != activity.openGeneration) return;
                confirm(activity, plan);
            });
        });
    }

    static void confirm(MainActivity activity, ReadingRetention.Plan plan) {
        // A plan built while reading data changed is never offered; the user simply tries again.
        if (plan.stale) {
            activity.toast("Прогресс чтения изменился. Повторите очистку.");
            return;
        }
        String skipped = plan.uncertainWorks > 0
                ? "\n\n" + Localization.text(activity, "Пропущено произведений без точной позиции: ")
                + plan.uncertainWorks : "";
        if (plan.count() == 0) {
            new AlertDialog.Builder(activity).setTitle("Очистить прочитанные главы")
                    .setMessage(Localization.text(activity, "Прочитанных скачанных глав нет.") + skipped)
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Очистить прочитанные главы?")
                .setMessage(Localization.text(activity, "Будет удалено глав: ") + plan.count()
                        + " · " + Formatter.formatFileSize(activity, plan.approximateBytes)
                        + "\n\n" + Localization.text(activity,
                        "Главы у текущей позиции остаются. История и прогресс сохраняются.") + skipped)
                .setPositiveButton("Удалить", (dialog, which) -> remove(activity, plan))
                .setNegativeButton("Отмена", null).show();
    }

    static void remove(MainActivity activity, ReadingRetention.Plan plan) {
        StorageUi.EXEC.execute(() -> {
            ReadingRetention.Result result = ReadingRetention.manual(activity, plan);
            activity.handler.post(() -> {
                if (activity.isDestroyed()) return;
                activity.toast(message(activity, result));
            });
        });
    }

    /**
     * For example, 4 removed with 1 failed gives "Удалено глав: 4 · … · Не удалось: 1".
     */
    static String message(MainActivity activity, ReadingRetention.Result result) {
        StringBuilder text = new StringBuilder(Localization.text(activity, "Удалено глав: "))
                .append(result.removed);
        if (result.approximateBytes > 0)
            text.append(" · ").append(Formatter.formatFileSize(activity, result.approximateBytes));
        if (result.failed > 0)
            text.append(" · ").append(Localization.text(activity, "Не удалось: ")).append(result.failed);
        if (result.interrupted)
            text.append(". ").append(Localization.text(activity, "Прогресс чтения изменился, очистка остановлена."));
        return text.toString();
    }
}
