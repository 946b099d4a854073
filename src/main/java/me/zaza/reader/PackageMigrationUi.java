/*
 * Shows the screen that moves the app's data to a separately installed new package, and runs a
 * check, confirm, download, verify and install flow from it. show() only renders labels and
 * buttons. check() and download() do their network work on one shared background thread and post
 * results back through activity.handler, because toasts and dialogs must run on the UI thread. The
 * descriptor found by check() is kept in a volatile field so that installDownloaded() on the UI
 * thread can verify the downloaded APK against it before it starts the install intent. Every error
 * text shown to the user goes through safe().
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PackageMigrationUi {
    /**
     * Static and single-threaded, so it is shared by all instances: a fetch and a download never
     * overlap, and queued tasks run in the order they were submitted.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Stays null until a check() in this instance succeeds. While it is null, installDownloaded()
     * starts the install without re-verifying the file.
     */
    private volatile PackageMigrationInstall.Descriptor descriptor;

    /**
     * The library UI is read from the activity here, so activity.library must already be set when
     * this is constructed.
     */
    PackageMigrationUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.back = back;
        this.ui = activity.library;
    }

    private String localize(String value) {
        return Localization.text(activity, value);
    }

    /**
     * On a non-legacy install it only shows notices and returns without any actions. The button
     * for installing an existing download is added only if the APK file already exists when the
     * screen is drawn.
     */
    void show() {
        LinearLayout content = ui.screen(localize("Переезд Skazka Hub"),
                localize("Без удаления старых данных"));
        ui.setBack(back);
        activity.selectTab(null);
        if (!PackageMigration.legacy(activity)) {
            ui.label(content, localize("Это уже canonical-установка") + " "
                    + activity.getPackageName() + ".", 15, -6496565);
            if (PackageMigration.complete(activity)) {
                ui.label(content,
                        localize("Перенос данных отмечен как завершённый."),
                        14, -6114628);
            }
            return;
        }
        ui.label(content, localize(
                "Последний переходный APK сохраняет package me.zaza.reader и "
                        + "предоставляет данные только новой установке, "
                        + "подписанной тем же сертификатом."),
                14, -6114628);
        ui.label(content, localize(
                "Новая установка будет com.example.skazkahub. "
                        + "Старая останется на телефоне до проверки библиотеки, "
                        + "прогресса и скачанных глав."),
                14, -6114628);
        ui.action(content, localize("Проверить canonical APK"), this::check);
        if (PackageMigrationInstall.apk(activity).isFile()) {
            ui.action(content, localize("Установить уже скачанный canonical APK"),
                    this::installDownloaded);
        }
        ui.label(content, localize(
                "После установки откройте новый Skazka Hub. Он автоматически "
                        + "запросит полный локальный перенос через signature-protected bridge."),
                13, -6114628);
    }

    /**
     * The descriptor field is assigned on the worker thread before the dialog is posted, so any
     * install started later sees that descriptor.
     */
    private void check() {
        activity.toast(localize("Проверяем canonical релиз…"));
        EXEC.execute(() -> {
            try {
                PackageMigrationInstall.Descriptor loaded =
                        PackageMigrationInstall.fetch();
                descriptor = loaded;
                activity.handler.post(() -> confirmDownload(loaded));
            } catch (Exception error) {
                activity.handler.post(() -> activity.toast(
                        localize("Canonical APK пока недоступен:") + " "
                                + safe(error)));
            }
        });
    }

    private void confirmDownload(PackageMigrationInstall.Descriptor loaded) {
        // The fetch can finish after the user has left the screen, so no dialog is built for a
        // destroyed activity.
        if (activity.isDestroyed()) {
            return;
        }
        // Cancel does nothing; only the positive button passes this same descriptor on to
        // download().
        new AlertDialog.Builder(activity)
                .setTitle(localize("Canonical Skazka Hub") + " " + loaded.name)
                .setMessage(localize(
                        "Будет установлен отдельным приложением. Старую версию "
                                + "удалять не нужно. После первого запуска новая "
                                + "версия сама перенесёт локальные данные."))
                .setPositiveButton(localize("Скачать и проверить"),
                        (dialog, which) -> download(loaded))
                .setNegativeButton(localize("Отмена"), null)
                .show();
    }

    /**
     * download() is expected to check the file and throw if it fails, so the success dialog is
     * only posted when the download passed verification.
     */
    private void download(PackageMigrationInstall.Descriptor loaded) {
        activity.toast(localize("Скачиваем canonical APK…"));
        EXEC.execute(() -> {
            try {
                PackageMigrationInstall.download(activity, loaded);
                activity.handler.post(() -> {
                    // Same guard as in confirmDownload, because the download can outlast the
                    // activity.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(localize("APK проверен"))
                            .setMessage(localize(
                                    "SHA-256, package ID, Android-версия и "
                                            + "сертификат подписи проверены. "
                                            + "Можно установить новую Skazka Hub "
                                            + "рядом со старой."))
                            .setPositiveButton(localize("Установить"),
                                    (dialog, which) -> installDownloaded())
                            .setNegativeButton(localize("Позже"), null)
                            .show();
                });
            } catch (Exception error) {
                activity.handler.post(() -> activity.toast(
                        localize("Не удалось подготовить canonical APK:") + " " + safe(error)));
            }
        });
    }

    /**
     * Runs on the UI thread. The volatile field is read once into a local so that one consistent
     * descriptor is used for the whole call. A failed verify, or a failure building or starting
     * the intent, lands in the same toast.
     */
    private void installDownloaded() {
        try {
            PackageMigrationInstall.Descriptor loaded = descriptor;
            if (loaded != null) {
                PackageMigrationInstall.verify(activity,
                        PackageMigrationInstall.apk(activity), loaded);
            }
            activity.startActivity(PackageMigrationInstall.installIntent(activity));
        } catch (Exception error) {
            activity.toast(localize("APK нужно скачать и проверить заново:")
                    + " " + safe(error));
        }
    }

    /**
     * Returns a fixed localized phrase when the effective language is English or the message is
     * null or blank. Otherwise it turns line breaks into spaces, trims the text and cuts it to 120
     * characters, so a 200-character message shows its first 120.
     */
    private String safe(Exception error) {
        if ("en".equals(Localization.effectiveLanguage(activity))) {
            return localize("ошибка проверки");
        }
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return localize("ошибка проверки");
        }
        String value = message.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() > 120 ? value.substring(0, 120) : value;
    }
}
