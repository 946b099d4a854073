/*
 * Builds the sources screen: an account block at the top, then one card per catalog provider with
 * an on/off switch, a content-type line, a status line and an action panel. Each switch starts
 * from the stored SourceConnections state and writes changes back, and updatePanel keeps the
 * status text and panel visibility in step with the switch. In single-source mode only the
 * "zazaza" provider gets a card, and the rest are summed into one notice card. Screens opened from
 * here receive show as their return callback, so coming back rebuilds this screen with fresh
 * state.
 */
package me.zaza.reader;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class SourcesUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;

    SourcesUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        ui = activity.library;
        this.back = back;
    }

    void show() {
        boolean single = SourceConnections.singleSourceMode(activity);
        // Enforcement runs before any card is built, so the switches below read the already
        // enforced states.
        if (single) SourceConnections.enforceSingleSourceMode(activity);
        LinearLayout screen = ui.screen(
                "Источники",
                "Выбирайте, где искать, читать и смотреть. Скачанное сохраняется при отключении."
        );
        ui.setBack(back);
        activity.selectTab("catalog");
        // The account is read once per build. Both the button text and the button action use this
        // captured value until show runs again.
        String account = new SessionStore(activity).account();

        ui.label(screen, "Аккаунт GroupLe",
                22, 0xFFEDF2F2);
        ui.label(screen, account.isEmpty()
                        ? "Один вход для всех сайтов семейства"
                        : "Общий аккаунт подключён",
                15, 0xFFA2B2BC);
        ui.primary(screen, account.isEmpty()
                        ? "Войти в GroupLe"
                        : "Синхронизация и аккаунт",
                () -> {
                    // With no account, sync is switched on before the sign-in page opens, so the
                    // login starts with syncing enabled.
                    if (account.isEmpty()) {
                        AppSettings.prefs(activity).edit()
                                .putBoolean("syncEnabled", true)
                                .apply();
                        activity.showSite(
                                "https://3.grouple.co/internal/auth");
                    } else {
                        // Passing show as the callback redraws this screen after sync, so the
                        // account block reflects any change.
                        ui.sync(this::show);
                    }
                });

        // In single-source mode only "zazaza" is listed; the rest are counted as hidden.
        int hidden = 0;
        for (SourceCatalog.Provider provider : SourceCatalog.all()) {
            if (single && !"zazaza".equals(provider.id())) {
                hidden++;
            } else {
                addSource(screen, provider);
            }
        }
        // For example, in single-source mode with five providers of which one is "zazaza", four
        // are counted and the notice says 4.
        if (single && hidden > 0) addUnavailable(screen, hidden);
    }

    private void addSource(LinearLayout screen,
                           SourceCatalog.Provider provider) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16));
        card.setTag("source:" + provider.id());
        card.setBackground(HubTheme.shape(
                activity, 0xFF19232B, 18, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, -2);
        lp.setMargins(0, ui.dp(8), 0, ui.dp(8));
        screen.addView(card, lp);

        Switch toggle = new Switch(activity);
        toggle.setText(provider.name());
        toggle.setTextSize(19);
        HubTheme.text(toggle, 0xFFEDF2F2);
        toggle.setMinHeight(ui.dp(52));
        card.addView(toggle);

        // The provider's first kind names the content type.
        ContentKind kind = provider.kinds().iterator().next();
        // Any kind other than IMAGE or TEXT falls through to the video wording.
        String type = kind == ContentKind.IMAGE ? "Манга и комиксы"
                : kind == ContentKind.TEXT ? "Ранобэ и книги"
                : "Аниме, фильмы и сериалы";
        ui.label(card, type, 14, 0xFFA2B2BC);
        ui.label(card, kind == ContentKind.IMAGE
                        ? "Прогресс GroupLe: глава и страница"
                        : kind == ContentKind.TEXT
                        ? "Прогресс GroupLe: глава и абзац"
                        : "Прогресс GroupLe: серия",
                13, 0xFF9CDECB);
        TextView status = new TextView(activity);
        status.setTextSize(14);
        HubTheme.text(status, 0xFFA2B2BC);
        status.setPadding(0, ui.dp(5), 0, ui.dp(9));
        card.addView(status);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        card.addView(panel);

        ui.action(panel, "Открыть каталог", () -> {
            // The source is set before home() so the catalog opens on this provider.
            activity.catalog.selectedSource = provider.id();
            activity.catalog.home();
        });
        if ("zazaza".equals(provider.id())) {
            ui.action(panel, "Зеркала и доступность",
                    () -> new SettingsUi(activity, this::show).mirrors());
        }

        // The initial state is set before the listener is attached, so building the card neither
        // writes the setting nor reports a toggle.
        toggle.setChecked(SourceConnections.enabled(
                activity, provider.id()));
        updatePanel(status, panel, toggle.isChecked());
        toggle.setOnCheckedChangeListener((button, enabled) -> {
            SourceConnections.set(activity, provider.id(), enabled);
            updatePanel(status, panel, enabled);
            // Each user toggle is reported as an "on" or "off" feature event for this layout.
            SkazkaReporter.feature(activity, "sources.toggle",
                    SkazkaReporter.layout(activity),
                    enabled ? "on" : "off", -1L, 1);
        });
    }

    private void updatePanel(TextView status, LinearLayout panel,
                             boolean enabled) {
        status.setText(enabled ? "Подключён"
                : "Отключён · скачанное доступно в библиотеке");
        // GONE rather than INVISIBLE, so a disabled card shrinks to its switch and status lines.
        panel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void addUnavailable(LinearLayout screen, int count) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        card.setBackground(HubTheme.shape(
                activity, 0xFF19232B, 18, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, -2);
        lp.setMargins(0, ui.dp(10), 0, ui.dp(8));
        screen.addView(card, lp);
        ui.label(card, "Другие источники",
                19, 0xFFEDF2F2);
        ui.label(card, "Временно недоступны",
                14, 0xFFFFCF8C);
        // The count comes from show(), which counts every provider other than "zazaza" in
        // single-source mode. It is always above zero here.
        ui.label(card, count + " источников скрыты и отключены. "
                        + "Скачанное с них остаётся доступно в библиотеке.",
                14, 0xFFA2B2BC);
    }
}
