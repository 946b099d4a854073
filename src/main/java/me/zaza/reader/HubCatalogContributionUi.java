/*
 * Builds the settings screen for catalog contribution: an on/off switch, explanatory labels, the
 * current status, an optional sign-in row and a button that sends the queue. Both the button and
 * the switch do their work on activity.worker and then post back to activity.handler to rebuild
 * the screen by calling show() again. That rebuild happens only if the activity is still alive and
 * openGeneration has not changed since the action began, so a late result cannot redraw a screen
 * the user has already left.
 */
package me.zaza.reader;

import android.widget.LinearLayout;
import android.widget.Switch;

final class HubCatalogContributionUi {
    final MainActivity activity; final LibraryUi ui; final Runnable back;

    HubCatalogContributionUi(MainActivity activity, Runnable back) {
        this.activity = activity; ui = activity.library; this.back = back;
    }
    void show() {
        // Each call builds the whole screen from scratch, and the worker callbacks rely on this to
        // refresh the status and the switch.
        LinearLayout root = ui.screen("Помочь каталогу",
            "Общие сведения о произведениях"); ui.setBack(back);
        Switch enabled = new Switch(activity);
        enabled.setText(Localization.text(activity, "Участвовать в наполнении каталога"));
        enabled.setMinHeight(ui.dp(56)); enabled.setTag("catalog-contribution:enabled");
        HubTheme.text(enabled, -1182990);
        // The initial state is set before the listener is attached further down, so drawing the
        // screen does not call enable.
        enabled.setChecked(HubCatalogContributions.enabled(activity)); root.addView(enabled);
        ui.label(root,
            "При открытии произведения Hub отправляет разрешённые пакетом общие сведения. Сейчас это название, а для MangaLib и ReManga также тип произведения. Сервер проверяет их по источнику.",
            14, -6114628);
        ui.label(root,
            "История чтения, страницы, закладки, личные правки и данные входа на сайты не входят в отправляемые сведения. Уже принятые общие данные сохраняются в каталоге после отключения участия.",
            14, -6114628);
        ui.label(root,
            "За помощь каталогу — 3 Искры за каждый день UTC, когда вы открывали Hub с включённым участием. Дни офлайн сохраняются и подтверждаются после подключения; пропущенные дни не начисляются. Награды за принятые исправления начисляются отдельно.",
            14, -6114628);
        ui.label(root, HubCatalogContributions.status(activity), 14, -1182990);
        if (!new SkazkaAccountStore(activity).isSignedIn()) ui.navigationRow(root,
            "Аккаунт Skazka", "Вход для отправки наблюдений",
            () -> new SkazkaAccountUi(activity, this::show).show());
        ui.action(root, "Отправить очередь", () -> {
            long generation = activity.openGeneration;
            activity.worker.execute(() -> {
                // Scheduling after the run lets schedule cancel the job when run has emptied the
                // queue.
                HubCatalogContributions.run(activity); HubCatalogContributionJob.schedule(activity);
                activity.handler.post(() -> {
                    if (!activity.isDestroyed() && generation == activity.openGeneration) show();
                });
            });
        });
        enabled.setOnCheckedChangeListener((view, value) -> {
            // The switch stays disabled until the rebuild replaces it, which blocks a second
            // toggle while the first is still being applied.
            enabled.setEnabled(false); long generation = activity.openGeneration;
            activity.worker.execute(() -> {
                try {
                    HubCatalogContributions.enable(activity, value);
                    HubDailyParticipation.kick(activity);
                } finally { activity.handler.post(() -> {
                    if (!activity.isDestroyed() && generation == activity.openGeneration) show();
                }); }
            });
        });
    }
}
