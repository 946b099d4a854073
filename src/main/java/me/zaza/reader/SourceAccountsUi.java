/*
 * Builds the settings screens for content sources: a list of all providers, a page for one source
 * with its enable switch, package state, account and bookmark-sync controls, a page of extra
 * actions, and a sync overview. Every screen is rebuilt from scratch through ui.screen and
 * re-registered with refreshUiOnResume, so moving between screens means calling show, source,
 * sourceActions or synchronization again rather than changing existing views. Live status text is
 * filled in the background: status attaches a binding to a TextView that, while the view is
 * attached, watches preferences, LocalState keys and network events, debounces them on the main
 * handler, reads a snapshot on the single STATUS thread and posts the result back. The captured
 * openGeneration value guards posted results, so callbacks from a screen that has since been
 * replaced do nothing.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class SourceAccountsUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Static single-thread executor shared by every instance and binding, so snapshot reads run
     * one at a time and never on the main thread.
     */
    static final ExecutorService STATUS = Executors.newSingleThreadExecutor();

    SourceAccountsUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
    }

    void show() {
        LinearLayout content = ui.screen(
                "Источники и аккаунты", "Библиотека, история и скачанные главы сохраняются при отключении");
        ui.setBack(back);
        observeNetwork(content);
        // Registers this screen as the one to rebuild on resume; each screen method does the same
        // for itself, so the latest screen shown wins.
        activity.refreshUiOnResume(this::show);
        ui.label(content, SourcePackageOta.status(activity), 13, 0xFFA2B2BC);
        // Provider rows use the detailed status form with no bind callback, so the row text is the
        // only thing refreshed.
        for (SourceCatalog.Provider provider : SourceCatalog.all())
            status(ui.navigationRow(content, provider.name(), "",
                    () -> source(provider.id())), provider.id(), true, null);
        ui.navigationRow(content, "Помочь каталогу", HubCatalogContributions.status(activity),
                () -> new HubCatalogContributionUi(activity, this::show).show());
        ui.navigationRow(content, "Связанные произведения",
                "Соответствия, история и переход между источниками",
                () -> new SourceLinksUi(
                        activity, this::show).show());
        ui.action(content, "Проверить обновления источников", () -> {
            // The generation is captured before the background refresh; if openGeneration has
            // changed by the time it finishes, the result is dropped rather than rebuilding this
            // list over what is shown now.
            long generation = activity.openGeneration;
            activity.worker.execute(() -> {
                RuntimePackManager.refreshBlocking(activity);
                activity.handler.post(() -> {
                    if (generation == activity.openGeneration) show();
                });
            });
        });
    }

    /**
     * An id unknown to SourceCatalog falls back to the provider list instead of opening an empty
     * page.
     */
    void source(String id) {
        SourceCatalog.Provider provider = SourceCatalog.get(id);
        if (provider == null) {
            show();
            return;
        }
        LinearLayout content = ui.screen(provider.name(), "");
        ui.setBack(this::show);
        observeNetwork(content);
        activity.refreshUiOnResume(() -> source(id));
        SourceAccounts.Adapter account = SourceAccounts.get(id);
        // This version is computed once when the page is built; the status binding below compares
        // later snapshots with it and rebuilds the whole page when it differs, because which
        // account rows exist depends on this state.
        String initialVersion = HubSourceStateRepository.actionVersion(
                activity, id, account != null && account.connected(activity));
        LinearLayout website = card(content);
        Switch enabled = toggle(website, "Источник включён", "source:" + id,
                SourceConnections.enabled(activity, id));
        // The switch stays visible but inert when no package is available for this id.
        enabled.setEnabled(SourcePackageManager.available(id));
        enabled.setOnCheckedChangeListener((p, v) -> {
            // The comparison with the stored selection stops a write and rebuild when setChecked
            // is called from the status binding and the stored value already matches, so only real
            // changes are saved.
            if (SourcePackageManager.available(id) && v != SourceConnections.selected(activity, id)) {
                SourceConnections.set(activity, id, v);
                source(id);
            }
        });
        TextView policyReason = copy(website,
                SourcePackageManager.availabilityReason(activity, id), 13, 0xFFA2B2BC);
        // An empty reason hides the view entirely so it leaves no padded blank line in the card.
        policyReason.setVisibility(policyReason.length() == 0 ? View.GONE : View.VISIBLE);
        TextView capabilities = copy(website, "", 13, 0xFFA2B2BC);
        TextView queue = copy(website, "", 13, 0xFFA2B2BC);
        TextView transfer = copy(website, "", 13, 0xFFA2B2BC);
        transfer.setTag("source-health:" + id);
        row(website, "Загрузки источника", () -> {
            DownloadsUi downloads = new DownloadsUi(activity);
            downloads.sourceFilter = id;
            downloads.sourceBack = () -> source(id);
            downloads.show();
        });

        // The sync layer exists only for adapters that support bookmarks or progress; it decides
        // both the sign-in label and whether the sync switch and sync rows are added.
        boolean syncLayer = account != null
                && (account.supportsBookmarks() || account.supportsProgress());
        LinearLayout account_card = card(content);
        account_card.setTag("source-account:" + id);
        copy(account_card, "Аккаунт источника", 13, 0xFFA2B2BC);
        TextView status = copy(account_card, "", 14, 0xFFEDF2F2);
        status(status, id, false, value -> {
            // When the snapshot's action version no longer matches the one the page was built
            // with, the page is rebuilt and the old scroll offset restored.
            if (!initialVersion.equals(value.actionVersion)) {
                // The offset is read from the old page before source(id) replaces it; afterwards
                // the new root is child 0 of activity.content.
                int scroll = content.getParent() instanceof ScrollView
                        ? ((ScrollView)content.getParent()).getScrollY() : 0;
                source(id);
                View root = activity.content.getChildAt(0);
                // scrollTo is posted so it runs after the new ScrollView has been laid out; for
                // example, an offset of 640 read before the rebuild is applied once the new
                // content has height.
                if (root instanceof ScrollView) root.post(() -> ((ScrollView)root).scrollTo(0, scroll));
                return;
            }
            enabled.setEnabled(value.policyPermitted);
            // setChecked is called only on a real difference, so the enable listener is not
            // triggered for a value it already has.
            if (enabled.isChecked() != value.connection.enabled)
                enabled.setChecked(value.connection.enabled);
            policyReason.setText(Localization.text(activity, value.policyReason));
            policyReason.setVisibility(policyReason.length() == 0 ? View.GONE : View.VISIBLE);
            capabilities.setText(value.capabilities(activity));
            queue.setText(value.queue.summary(activity));
            transfer.setText(value.healthStatus);
        });
        if (syncLayer) SkazkaFeatureUi.notice(activity, account_card,
                "Синхронизация закладок", () -> source(id));
        // Sign-in rows appear only for sources with an account adapter that are enabled when the
        // page is built.
        if (account != null && SourceConnections.enabled(activity, id)) {
            row(account_card, syncLayer
                    ? (account.connected(activity) ? "Обновить вход" : "Подключить аккаунт")
                    : "Войти на сайте", () -> {
                // The adapter and enabled state are read again at tap time because the page may be
                // stale by then; nothing happens if either check now fails.
                SourceAccounts.Adapter current = SourceAccounts.get(id);
                if (current != null && SourceConnections.enabled(activity, id))
                    current.signIn(activity);
            });
            if (syncLayer) {
                divider(account_card);
                Switch choice = toggle(account_card, "Синхронизировать закладки",
                        "source-sync:" + id, SourceAccounts.requested(activity, id));
                choice.setOnCheckedChangeListener((p, requested) -> {
                    // Turning sync on without the feature being allowed reverts the switch: the
                    // listener is detached first so the revert does not re-enter this handler,
                    // then require is shown and either outcome rebuilds the page with a fresh
                    // switch and listener.
                    if (requested && !SkazkaFeatureUi.allowed(activity, "Синхронизация закладок")) {
                        p.setOnCheckedChangeListener(null);
                        choice.setChecked(SourceAccounts.requested(activity, id));
                        SkazkaFeatureUi.require(activity, "Синхронизация закладок",
                                () -> source(id), () -> source(id));
                        return;
                    }
                    // A permitted change is saved and the page rebuilt so the rows below match the
                    // new choice.
                    SourceAccounts.set(activity, id, requested);
                    source(id);
                });
                if (account.connected(activity)) {
                    divider(account_card);
                    row(account_card, "Состояние синхронизации", () -> {
                        // Adapters with a private API open the site-account page; others set
                        // ui.accountBack before opening SyncUi so its back action returns to this
                        // source.
                        if (account.privateApi()) new SiteAccountUi(
                                activity, id, () -> source(id)).show();
                        else {
                            ui.accountBack = () -> source(id);
                            new SyncUi(activity).show();
                        }
                    });
                    if (account.privateLists()) {
                        divider(account_card);
                        row(account_card, "Списки и статусы", () ->
                                new SiteAccountUi(activity, id, () -> source(id))
                                        .mappings(() -> source(id)));
                    }
                }
            } else copy(account_card, "Вход открывается в браузерной вкладке. Hub пока не получает "
                    + "из неё доступ к личным закладкам.", 13, 0xFFA2B2BC);
        }

        LinearLayout links = card(content);
        row(links, "Связанные произведения", () -> new SourceLinksUi(
                activity, () -> source(id)).show(id));

        // The website row is offered only while the source is enabled; openWebsite checks this
        // again when tapped.
        if (SourceConnections.enabled(activity, id)) {
            divider(links);
            row(links, "Открыть сайт", () -> openWebsite(id));
        }

        row(card(content), "Дополнительные действия", () -> sourceActions(id));
    }

    /**
     * Secondary actions for one source; like source, an unknown id falls back to the provider
     * list.
     */
    void sourceActions(String id) {
        SourceCatalog.Provider provider = SourceCatalog.get(id);
        if (provider == null) {
            show();
            return;
        }
        LinearLayout content = ui.screen("Дополнительные действия", provider.name());
        ui.setBack(() -> source(id));
        activity.refreshUiOnResume(() -> sourceActions(id));
        SourceAccounts.Adapter account = SourceAccounts.get(id);
        boolean enabled = SourceConnections.enabled(activity, id);
        // Account actions appear only for a connected account on an enabled source.
        if (account != null && enabled && account.connected(activity)) {
            LinearLayout accountCard = card(content);
            row(accountCard, "Обновить вход", () -> account.signIn(activity));
            divider(accountCard);
            row(accountCard, "Отключить аккаунт", () -> new AlertDialog.Builder(activity)
                    .setTitle(Localization.text(activity, "Отключить аккаунт источника?"))
                    .setMessage(Localization.text(activity, "Библиотека, история и файлы сохранятся."))
                    .setPositiveButton(Localization.text(activity, "Отключить"), (p, x) -> {
                        // After disconnecting, the site-account job is scheduled with false and
                        // the source page is rebuilt, so the user lands back on the updated
                        // account card.
                        account.disconnect(activity);
                        SiteAccountJob.schedule(activity, false);
                        source(id);
                    })
                    .setNegativeButton(Localization.text(activity, "Отмена"), null)
                    .show());
        }
        // This source id gets an extra card: the site bookmarks row only while enabled, the
        // addresses row always.
        if ("zazaza".equals(id)) {
            LinearLayout mangaLib = card(content);
            if (enabled) {
                row(mangaLib, "Закладки на сайте", () -> activity.showSite(
                        "https://3.grouple.co/private/bookmarks"));
                divider(mangaLib);
            }
            row(mangaLib, "Рабочие адреса",
                    () -> new SettingsUi(activity, () -> sourceActions(id)).mirrors());
        }

        LinearLayout package_card = card(content);
        copy(package_card, SourcePackageManager.status(activity, id), 13, 0xFFA2B2BC);
        // The label is chosen when the page is built; changePackage checks the installed state
        // again when tapped.
        row(package_card, SourcePackageManager.installed(id) != null
                ? "Удалить пакет источника" : "Установить пакет источника",
                () -> changePackage(id));
    }

    /**
     * Cards fill the parent's width and wrap their height, with an 8 dp top margin to space
     * consecutive cards apart.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(HubTheme.shape(activity, 0xFF19232B, 14, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, ui.dp(8), 0, 0);
        parent.addView(card, params);
        return card;
    }

    /**
     * Text is passed through Localization before display; the view is returned so callers can
     * update or hide it later.
     */
    TextView copy(LinearLayout parent, String value, int size, int color) {
        TextView text = ui.text(Localization.text(activity, value), size, color);
        text.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(4));
        parent.addView(text);
        return text;
    }

    /**
     * Turns network changes into a LocalState event for as long as root is attached, so status
     * bindings on the screen refresh when connectivity changes.
     */
    void observeNetwork(View root) {
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            final ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            final ConnectivityManager.NetworkCallback callback =
                    new ConnectivityManager.NetworkCallback() {
                        // Availability, loss and capability changes all publish the same
                        // "source-network" key, which status bindings treat as a reason to reload.
                        public void onAvailable(Network network) { LocalState.changed("source-network"); }
                        public void onLost(Network network) { LocalState.changed("source-network"); }
                        public void onCapabilitiesChanged(Network network,
                                                          NetworkCapabilities capabilities) {
                            LocalState.changed("source-network");
                        }
                    };
            // Tracks whether the callback is currently registered, so attach registers at most
            // once and detach unregisters only what was registered.
            boolean registered;
            @Override public void onViewAttachedToWindow(View view) {
                if (registered || manager == null) return;
                // A runtime failure while registering leaves registered false, so the later detach
                // skips unregistering.
                try {
                    manager.registerDefaultNetworkCallback(callback);
                    registered = true;
                } catch (RuntimeException ignored) {
                }
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (!registered) return;
                registered = false;
                try {
                    manager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
        };
        root.addOnAttachStateChangeListener(listener);
        // A listener added to an already attached view gets no call for that attachment, so the
        // attach step is run by hand.
        if (root.isAttachedToWindow()) listener.onViewAttachedToWindow(root);
    }

    /**
     * Any exception, whether from require or from website throwing for a missing package, ends in
     * the same offline toast.
     */
    void openWebsite(String id) {
        try {
            SourceConnections.require(activity, id);
            activity.showSite(website(id));
        } catch (Exception e) {
            activity.toast("Источник отключён. Сохранённые главы можно читать офлайн.");
        }
    }

    /**
     * Picks the site address: this one id uses the registry's active base; other packages use the
     * manifest's canonical base when they have no OTA data, or else the first OTA website.
     */
    static String website(String id) {
        SourcePackageDefinition package_ = SourcePackageManager.current(id);
        if (package_ == null) throw new IllegalStateException("source_unavailable");
        return "zazaza".equals(id) ? SourceRegistry.activeBase()
                : package_.ota == null ? package_.manifest.canonicalBase
                : package_.ota.websites.get(0);
    }

    /**
     * Binds live status text to target; detailed selects the summary form, and bind, when not
     * null, receives each accepted snapshot on the main thread.
     */
    void status(TextView target, String id, boolean detailed,
                Consumer<HubSourceStateRepository.Snapshot> bind) {
        SourceAccounts.Adapter account = SourceAccounts.get(id);
        // A compact row for a known but disconnected account shows the adapter's status at once,
        // so it is not blank while the first snapshot loads.
        if (!detailed && account != null && !account.connected(activity)) {
            target.setText(Localization.text(activity, account.status(activity)));
            target.setVisibility(target.length() == 0 ? View.GONE : View.VISIBLE);
        }
        // All fields of the binding are read and written on the main thread, through attach
        // callbacks and handler posts; the STATUS thread only reads the repository and posts the
        // result back.
        final class Binding implements View.OnAttachStateChangeListener {
            final LocalState local = ui.db;
            final long generation = activity.openGeneration;
            /**
             * A change to any key in these preference files triggers invalidate.
             */
            final SharedPreferences[] listened = {
                    AppSettings.prefs(activity),
                    activity.getSharedPreferences("reader-session", 0),
                    activity.getSharedPreferences("source-ota-registry", 0),
                    activity.getSharedPreferences("sync-status", 0),
                    SyncRun.prefs(activity),
                    ChapterUpdates.prefs(activity),
                    activity.getSharedPreferences("grouple-account", 0)};
            final SharedPreferences.OnSharedPreferenceChangeListener prefs =
                    (p, key) -> invalidate();
            /**
             * Only this source's state key is matched exactly; queue, sync, site and import keys
             * match by prefix for every source.
             */
            final LocalState.Listener state = key -> {
                if (key.equals("source-network") || key.equals("source-runtime")
                        || key.equals("source-state:" + id)
                        || key.startsWith("queue:") || key.startsWith("autoqueue:")
                        || key.startsWith("sync:") || key.startsWith("site-state:")
                        || key.startsWith("site-account:") || key.startsWith("import:")
                        || key.startsWith("sync-run:") || key.startsWith("bookmark-import:")) {
                    invalidate();
                }
            };
            /**
             * load is kept as one Runnable instance so removeCallbacks can cancel the exact
             * delayed post on detach.
             */
            final Runnable load = this::load;
            /**
             * loading marks a read in flight, dirty records a change since the last read began,
             * and queued marks a delayed load already posted.
             */
            boolean attached, loading, dirty, queued;
            String owner;
            HubSourceQueueIndex index;

            /**
             * A result or event counts only while the binding is attached, the activity is alive,
             * the generation is unchanged and the target is still in a window.
             */
            boolean current() {
                return attached && !activity.isDestroyed() && !activity.isFinishing()
                        && generation == activity.openGeneration && target.isAttachedToWindow();
            }

            /**
             * Posting lets invalidate be called from any thread. Changes coalesce: events at 0, 50
             * and 120 ms lead to one load at 200 ms; an event during a read only sets dirty, and
             * that read's completion calls invalidate again.
             */
            void invalidate() {
                activity.handler.post(() -> {
                    if (!current()) return;
                    dirty = true;
                    if (!queued && !loading) {
                        queued = true;
                        activity.handler.postDelayed(load, 200);
                    }
                });
            }

            /**
             * queued is cleared first so a later invalidate can schedule again; a load that finds
             * a read in flight returns and relies on dirty.
             */
            void load() {
                queued = false;
                if (!current() || loading) return;
                loading = true;
                dirty = false;
                // The owner is captured before the read; if it differs when the result arrives,
                // the result is discarded.
                owner = SourceWorkLinks.owner(activity);
                String loadOwner = owner;
                STATUS.execute(() -> {
                    HubSourceStateRepository.Snapshot value;
                    try {
                        value = HubSourceStateRepository.read(activity, id);
                    } catch (RuntimeException ignored) {
                        activity.handler.post(() -> {
                            loading = false;
                            if (!current()) return;
                            target.setText(Localization.text(activity,
                                    "Не удалось прочитать состояние синхронизации"));
                            target.setVisibility(View.VISIBLE);
                            if (dirty) invalidate();
                        });
                        return;
                    }
                    activity.handler.post(() -> {
                        loading = false;
                        if (!current()) return;
                        // A result from a different owner, or one the snapshot itself reports as
                        // no longer current, clears the text and schedules a fresh read.
                        if (!loadOwner.equals(SourceWorkLinks.owner(activity))
                                || !value.current(activity)) {
                            target.setText("");
                            target.setVisibility(View.GONE);
                            invalidate();
                            return;
                        }
                        // Detailed mode shows the summary; compact mode shows the account status,
                        // adding the session status on a second line only when it is not empty.
                        String text = detailed ? value.summary(activity)
                                : value.accountStatus + (value.sessionStatus.isEmpty()
                                ? "" : "\n" + value.sessionStatus);
                        text = Localization.text(activity, text);
                        // The text is replaced only when it changed, avoiding needless relayout on
                        // every refresh.
                        if (!text.contentEquals(target.getText())) target.setText(text);
                        target.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                        if (bind != null) bind.accept(value);
                        if (dirty) invalidate();
                    });
                });
            }

            /**
             * The attached flag guards against a double call, which happens when status runs this
             * by hand and the view then attaches.
             */
            @Override public void onViewAttachedToWindow(View view) {
                if (attached) return;
                attached = true;
                index = HubSourceQueueIndex.observe(activity);
                local.register(state);
                for (SharedPreferences pref : listened) pref.registerOnSharedPreferenceChangeListener(prefs);
                invalidate();
            }

            /**
             * Detaching cancels the pending delayed load; a read already running still posts back,
             * but resets loading and then stops at current().
             */
            @Override public void onViewDetachedFromWindow(View view) {
                attached = false;
                local.unregister(state);
                if (index != null) {
                    index.close();
                    index = null;
                }
                for (SharedPreferences pref : listened) pref.unregisterOnSharedPreferenceChangeListener(prefs);
                activity.handler.removeCallbacks(load);
                queued = false;
            }
        }
        Binding binding = new Binding();
        target.addOnAttachStateChangeListener(binding);
        // Same manual attach step as in observeNetwork, for a target that is already on screen.
        if (target.isAttachedToWindow()) binding.onViewAttachedToWindow(target);
    }

    /**
     * The switch is tagged with name and given a 48 dp minimum through both the text and view
     * minimums, so either measure keeps the touch target.
     */
    Switch toggle(LinearLayout parent, String title, String name, boolean checked) {
        Switch view = new Switch(activity);
        view.setText(Localization.text(activity, title));
        view.setTextSize(15);
        view.setTag(name);
        view.setMinHeight(ui.dp(48));
        view.setMinimumHeight(ui.dp(48));
        view.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        HubTheme.text(view, 0xFFEDF2F2);
        view.setChecked(checked);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * The label takes all remaining width through weight 1; the arrow is hidden from accessibility
     * so only the title is announced.
     */
    void row(LinearLayout parent, String title, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.dp(48));
        row.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        HubTheme.touchBackground(row, 0xFF19232B, 14);
        TextView label = ui.text(Localization.text(activity, title), 15, 0xFFEDF2F2);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = ui.text("›", 22, 0xFFA2B2BC);
        arrow.setPadding(ui.dp(8), 0, 0, 0);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow);
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * One-pixel-density line inset 12 dp on both sides, matching the row padding.
     */
    void divider(LinearLayout parent) {
        View line = new View(activity);
        HubTheme.background(line, 0xFF2C3B45);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.dp(1));
        params.setMargins(ui.dp(12), 0, ui.dp(12), 0);
        parent.addView(line, params);
    }

    /**
     * An installed package is removed only after confirmation; otherwise reinstall runs at once.
     * Each path rebuilds the source page on success.
     */
    void changePackage(String id) {
        try {
            if (SourcePackageManager.installed(id) != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(Localization.text(activity, "Удалить пакет источника?"))
                        .setMessage(Localization.text(activity,
                                "Библиотека, история и скачанные главы сохранятся."))
                        .setPositiveButton(Localization.text(activity, "Удалить"), (p, value) -> {
                            // The removal runs later from the dialog, outside the outer try, so it
                            // needs its own catch and toast.
                            try {
                                SourcePackageManager.uninstall(activity, id);
                                source(id);
                            } catch (Exception e) {
                                activity.toast("Не удалось изменить пакет источника");
                            }
                        })
                        .setNegativeButton(Localization.text(activity, "Отмена"), null)
                        .show();
            } else {
                SourcePackageManager.reinstall(activity, id);
                source(id);
            }
        } catch (Exception e) {
            activity.toast("Не удалось изменить пакет источника");
        }
    }

    /**
     * Sync overview listing every provider in compact form, with a bulk action gated by the
     * bookmark-sync feature.
     */
    void synchronization() {
        LinearLayout content = ui.screen(
                "Синхронизация закладок", "Обмен с каждым сайтом работает через его подключённый аккаунт");
        ui.setBack(back);
        observeNetwork(content);
        activity.refreshUiOnResume(this::synchronization);
        for (SourceCatalog.Provider provider : SourceCatalog.all()) {
            SourceAccounts.get(provider.id());
            TextView status = ui.navigationRow(content, provider.name(), "",
                    () -> source(provider.id()));
            status(status, provider.id(), false, null);
        }
        SkazkaFeatureUi.notice(activity, content,
                "Синхронизация закладок", this::synchronization);
        ui.action(content, "Синхронизировать подключённые источники", () -> {
            // When require returns false the action stops before anything is queued, and no toast
            // is shown.
            if (!SkazkaFeatureUi.require(
                    activity, "Синхронизация закладок", this::synchronization)) return;
            SourceAccounts.synchronize(activity);
            activity.toast("Проверка поставлена в очередь");
        });
        ui.navigationRow(content, "Связанные произведения",
                "Подтверждённые соответствия и история",
                () -> new SourceLinksUi(activity, this::synchronization).show());
    }
}
