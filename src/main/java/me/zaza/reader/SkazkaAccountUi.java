/*
 * Builds the Skazka account screen: a signed-in view with cross-device sync controls and account
 * actions, or a guest view that looks up sign-in providers in the background. Several loops on
 * activity.handler keep parts of the screen current. Each loop stops once the activity is
 * destroyed or finishing, or once activity.openGeneration no longer matches the value captured
 * when the screen was built. show() rebuilds everything and is the common return target for child
 * screens, retries and state changes. Network and sync work runs on activity.worker or
 * CatalogUi.EXEC, and results are posted back to the handler.
 */
package me.zaza.reader;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SkazkaAccountUi {
    /**
     * Shared by every polling loop and callback below; the generation checks all read
     * activity.openGeneration through this reference.
     */
    final MainActivity activity;
    final LibraryUi ui;
    /**
     * Run by the screen's back button and handed to the profile card, so leaving this screen
     * returns wherever the caller chose.
     */
    final Runnable back;
    /**
     * May be null; when set, it replaces the re-render after a detected sign-in.
     */
    final Runnable afterSignIn;
    /**
     * An empty string means no feature is highlighted on the guest screen.
     */
    final String requestedFeature;

    SkazkaAccountUi(MainActivity activity) {
        // With no back target given, going back reopens the settings screen.
        this(activity, () -> new SettingsUi(activity).show());
    }

    SkazkaAccountUi(MainActivity activity, Runnable back) {
        this(activity, back, null, "");
    }

    SkazkaAccountUi(MainActivity activity, Runnable back, Runnable afterSignIn, String requestedFeature) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
        this.afterSignIn = afterSignIn;
        this.requestedFeature = requestedFeature;
    }

    void show() {
        LinearLayout root = ui.screen("Аккаунт Skazka",
                "Без аккаунта доступны чтение, поиск, источники и локальные загрузки. Войдите, чтобы открыть синхронизацию и другие функции аккаунта.");
        ui.setBack(back);
        activity.setAppearanceScreen("profile");
        activity.status.setText("Skazka Hub · аккаунт Skazka");
        // The store is created once per render and read by the signed-in view only.
        SkazkaAccountStore store = new SkazkaAccountStore(activity);
        // Membership is sampled once here; the session watcher compares later samples against this
        // value.
        boolean signedIn = SkazkaFeatureUi.member(activity);
        TextView capture = ui.text("", 14, 0xffa2b2bc);
        root.addView(capture);
        // Starts a once-per-second refresh of the capture line for this generation.
        updateCaptureStatus(capture, activity.openGeneration);
        if (signedIn) signedIn(root, store);
        else guest(root);
        watchSessionState(activity.openGeneration, signedIn);
    }

    /**
     * Reschedules itself every 1000 ms, so the label follows access changes without a re-render.
     * It stops at the first tick after the activity ends or the generation moves on.
     */
    private void updateCaptureStatus(TextView view, long generation) {
        if (activity.isDestroyed() || activity.isFinishing()
                || generation != activity.openGeneration) return;
        view.setText(Localization.text(activity, SkazkaAccountAccess.allowed("screen_capture")
                ? "Снимки и запись экрана разрешены для этого аккаунта"
                : "Снимки и запись экрана запрещены"));
        activity.handler.postDelayed(() -> updateCaptureStatus(view, generation), 1_000);
    }

    /**
     * Polls membership every 350 ms until it differs from the state the screen was drawn for. It
     * acts once and then stops, because the change branch does not repost. A sign-in first
     * synchronizes source accounts.
     */
    private void watchSessionState(long generation, boolean initialSignedIn) {
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed() || activity.isFinishing()
                        || generation != activity.openGeneration) return;
                boolean current = SkazkaFeatureUi.member(activity);
                if (current != initialSignedIn) {
                    if (current) {
                        SourceAccounts.synchronize(activity);
                    }
                    // afterSignIn runs only on sign-in. A sign-out, or a sign-in with no callback,
                    // redraws this screen so it switches between the guest and signed-in layouts.
                    if (current && afterSignIn != null) afterSignIn.run();
                    else show();
                } else {
                    activity.handler.postDelayed(this, 350);
                }
            }
        }, 350);
    }

    private void signedIn(LinearLayout root, SkazkaAccountStore store) {
        String name = new HubAppearanceStore(activity).name();
        new HubProfileUi(activity, back).card(root, new HubAppearanceStore(activity).profile());
        ui.label(root, name, 20, 0xffedf2f2);
        ui.label(root, "Вход: " + SkazkaAuthClient.providerName(store.provider()), 15, 0xff9cdecb);
        if (!store.username().isEmpty()) ui.label(root, "@" + store.username(), 14, 0xffa2b2bc);
        ui.label(root, "Аккаунт Skazka отделён от аккаунтов сайтов. Пароли, cookies и токены источников в Skazka не передаются.", 14, 0xffa2b2bc);
        // Read once per render. The toggle label, the manual-sync button and the status loop all
        // depend on this snapshot, which is why each toggle ends in show().
        boolean enabled = SkazkaCloudSync.selected(activity, store.userId());
        SkazkaFeatureUi.notice(activity, root, "Обмен между устройствами", this::show);
        ui.label(root, "Между устройствами: библиотека, статусы, коллекции, история, закладки и настройки читалки. Расширенный обмен переносит подборки, ручные исправления и время чтения. Общая офлайн-библиотека включается отдельно; скачанные файлы остаются на устройствах.", 14, 0xffa2b2bc);
        TextView cloudStatus = ui.text(enabled
                ? "Состояние обмена обновляется…"
                : "Обмен между устройствами выключен", 14, 0xff9cdecb);
        root.addView(cloudStatus);
        // The generation and user id are captured so the status loop stops if the screen is
        // rebuilt or a different account signs in.
        long cloudGeneration = activity.openGeneration;
        String cloudUser = store.userId();
        if (enabled) {
            activity.handler.post(new Runnable() {
                @Override public void run() {
                    if (activity.isDestroyed() || activity.isFinishing()
                            || cloudGeneration != activity.openGeneration
                            || !cloudUser.equals(new SkazkaAccountStore(activity).userId())) return;
                    // The status is fetched off the UI thread. If the fetch throws, the preset
                    // fallback text is shown instead.
                    activity.worker.execute(() -> {
                        String status = "Не удалось прочитать состояние обмена. Данные сохранены.";
                        try { status = SkazkaCloudSync.status(activity, cloudUser); }
                        catch (Exception ignored) {}
                        String value = status;
                        activity.handler.post(() -> {
                            if (activity.isDestroyed() || activity.isFinishing()
                                    || cloudGeneration != activity.openGeneration
                                    || !cloudUser.equals(new SkazkaAccountStore(activity).userId())) return;
                            cloudStatus.setText(Localization.text(activity, value));
                            // Inside the lambda, this is the outer Runnable. The whole
                            // check-and-fetch cycle is reposted 1000 ms after each result lands,
                            // so fetches never overlap.
                            activity.handler.postDelayed(this, 1_000);
                        });
                    });
                }
            });
        }
        ui.action(root, enabled
                ? "Приостановить обмен"
                : "Включить обмен между устройствами", () -> {
            // Only enabling passes through the feature gate, with show() as both of its callbacks;
            // pausing needs no check.
            if (!enabled && !SkazkaFeatureUi.require(activity, "Обмен между устройствами", this::show, this::show)) return;
            // Passing the negated snapshot flips the setting: true becomes false and false becomes
            // true.
            SkazkaCloudSync.enable(activity, !enabled);
            show();
        });
        // manual returns false while a sync is already in progress, and the toast reports that.
        if (enabled) ui.action(root, "Синхронизировать устройства сейчас", () ->
                activity.toast(SkazkaCloudSync.manual(activity)
                        ? "Обмен поставлен в очередь"
                        : "Обмен уже выполняется"));
        if (SkazkaCloudSync.supports(activity, "offline")) {
            ui.action(root, "Общая офлайн-библиотека", () ->
                    new SharedOfflineLibraryUi(activity, this::show).show());
        } else {
            ui.label(root, "Общая офлайн-библиотека пока недоступна. Загрузки и удаление прочитанного работают на этом устройстве.", 14, 0xffa2b2bc);
        }
        ui.action(root, "История изменений синхронизации", () -> new SyncChangesUi(activity, this::show).show());
        // The button is created visible, and the watcher then shows or hides it every 300 ms as
        // tracker access changes.
        watchPersonalAccess(ui.action(root, "Личные списки и трекеры",
                () -> new HubPersonalListsUi(activity, this::show).show()),
                activity.openGeneration);
        ui.action(root, "Статистика чтения", () -> new ReadingStatisticsUi(activity, this::show).show());
        // Unlike the other captions, this label picks Russian or English directly from the
        // effective language.
        ui.action(root, Localization.effectiveLanguage(activity).equals("ru") ? "Аккаунт и данные" : "Account and data",
                () -> new HubAccountDataUi(activity, this::show).show());
        ui.action(root, "Выйти из Skazka", () -> {
            // Captured so the post-logout redraw is skipped if the user has left this screen
            // meanwhile.
            long generation = activity.openGeneration;
            SkazkaAuthClient.logout(activity, () -> {
                // Job cancellation and rescheduling run before the generation check, so they
                // happen even when the screen is no longer shown.
                SkazkaCloudJob.cancel(activity);
                SiteAccountJob.schedule(activity, false);
                SyncJob.schedule(activity, false);
                if (activity.isDestroyed() || activity.isFinishing()
                        || activity.openGeneration != generation) return;
                show();
            });
        });
        ui.label(root, "Выход из Skazka сохраняет аккаунты сайтов и локальную библиотеку.", 13, 0xffa2b2bc);
    }

    private void guest(LinearLayout root) {
        ui.label(root, "Гостевой режим", 20, 0xffedf2f2);
        // The feature title and its benefit text appear only when a caller asked for a specific
        // feature.
        if (!requestedFeature.isEmpty()) {
            ui.label(root, requestedFeature, 18, 0xff9cdecb);
            ui.label(root, SkazkaFeatureUi.benefit(requestedFeature), 14, 0xffa2b2bc);
        }
        ui.label(root, "С аккаунтом Skazka", 18, 0xffedf2f2);
        for (String item : new String[]{"Синхронизация с сайтами и между устройствами",
                "Общие закладки разных источников", "Расширенная статистика",
                "Общая офлайн-библиотека"}) {
            ui.label(root, "• " + Localization.text(activity, item), 15, 0xffedf2f2);
        }
        ui.label(root, "При первом входе аккаунт создастся автоматически. Выберите доступный способ входа ниже.", 14, 0xffa2b2bc);
        ui.label(root, "Локальная библиотека и скачанные главы сохранятся. Обмен между устройствами включается отдельно.", 14, 0xffa2b2bc);
        ui.label(root, "Войдите в один аккаунт Skazka на обоих устройствах и включите обмен. Локальная библиотека добавится в этот аккаунт; позиции чтения будут доступны на другом устройстве.", 14, 0xffa2b2bc);
        TextView providers = ui.text("Проверка доступных способов входа…", 14, 0xff9cdecb);
        root.addView(providers);
        long generation = activity.openGeneration;
        // Discovery runs on CatalogUi.EXEC. Both outcomes are dropped if the activity is destroyed
        // or the screen's generation has changed.
        CatalogUi.EXEC.execute(() -> {
            try {
                SkazkaAuthClient.Capabilities capabilities = SkazkaAuthClient.discover(activity);
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    providers.setVisibility(View.GONE);
                    renderProviders(root, capabilities);
                });
            } catch (Exception error) {
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    providers.setText(Localization.text(activity, "Skazka Auth сейчас недоступен. Гостевой режим продолжает работать без ограничений локального чтения."));
                    // Retry rebuilds the whole screen, which starts a fresh discovery.
                    ui.action(root, "Повторить проверку", this::show);
                });
            }
        });
    }

    /**
     * Reschedules every 300 ms on the same stop conditions as the other loops. Visibility follows
     * access to shikimori_tracker.
     */
    private void watchPersonalAccess(Button button, long generation) {
        if (activity.isDestroyed() || activity.isFinishing() || generation != activity.openGeneration) return;
        button.setVisibility(SkazkaAccountAccess.allowed(activity, "shikimori_tracker")
                ? View.VISIBLE : View.GONE);
        activity.handler.postDelayed(() -> watchPersonalAccess(button, generation), 300);
    }

    /**
     * Adds one button per enabled provider, telegram then google. If neither is enabled, a warning
     * is shown instead, and the closing note about the sign-in tab is always added.
     */
    private void renderProviders(LinearLayout root, SkazkaAuthClient.Capabilities capabilities) {
        if (capabilities.enabled("telegram")) ui.action(root, "Войти через Telegram", () ->
                SkazkaAuthClient.begin(activity, capabilities, "telegram"));
        if (capabilities.enabled("google")) ui.action(root, "Войти через Google", () ->
                SkazkaAuthClient.begin(activity, capabilities, "google"));
        if (!capabilities.enabled("telegram") && !capabilities.enabled("google")) {
            ui.label(root, "Сейчас нет доступных способов входа. Попробуйте позже.", 14, 0xffffcf8c);
        }
        ui.label(root, "Вход откроется в защищённой вкладке. После входа вы вернётесь в Skazka Hub.", 13, 0xffa2b2bc);
    }
}
