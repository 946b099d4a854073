/*
 * Keeps a registry of per-source account adapters keyed by source id. It is seeded statically with
 * a zazaza adapter, MangaLibAccountAdapter and a placeholder remanga adapter, and install can
 * later overwrite entries per package. The Adapter defaults derive each narrow capability from
 * supportsBookmarks or supportsProgress, so an adapter overrides only what differs. selected and
 * enabled decide whether sync runs by combining membership, the adapter's capabilities, the source
 * connection, a stored preference and a feature allowance. set writes that preference, and
 * synchronize runs the work on the SiteAccountSync executor.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Registry for source-specific account synchronization and sign-in UI. */
final class SourceAccounts {
    interface Adapter {
        String id();
        boolean supportsBookmarks();
        default boolean canImportLists() { return supportsBookmarks(); }
        default boolean canWriteLists() { return supportsBookmarks(); }
        boolean supportsProgress();
        default boolean canReadProgress() { return supportsProgress(); }
        default boolean canWriteProgress() { return supportsProgress(); }
        default long sessionGeneration(Context context) { return 0L; }
        default Integer comparePositions(Context context, String localPosition, String remotePosition) {
            return SyncPolicy.comparePositions(localPosition, remotePosition); }
        default boolean privateApi() { return false; }
        default boolean privateLists() { return privateApi(); }
        default boolean sharedImportLists() { return canImportLists(); }
        /** Browser-cookie namespace of this account. */
        default String partition(Context context) { return ""; }
        /**
         * Adapters without a site connection throw source_account_unsupported, so callers must
         * expect that failure.
         */
        default SiteAccountSync.Connection connection(Context context) throws Exception {
            throw new IOException("source_account_unsupported");
        }
        boolean connected(Context context);
        String status(Context context);
        void synchronize(Context context);
        default void disconnect(Context context) { }
        default void progress(Context context, JSONObject note, int revision) { }
        default JSONObject progressState(Context context, String workRemoteId) { return new JSONObject(); }
        void signIn(MainActivity activity);
    }

    /**
     * Guarded by the class lock, since register, get and install are all synchronized; insertion
     * order follows registration.
     */
    private static final Map<String, Adapter> adapters = new LinkedHashMap<>();
    static {
        register(new Adapter() {
            public String id() { return "zazaza"; }
            public boolean supportsBookmarks() { return true; }
            public boolean supportsProgress() { return true; }
            public boolean canWriteLists() { return true; }
            public boolean privateLists() { return true; }
            public boolean sharedImportLists() { return false; }
            public long sessionGeneration(Context c) { return new SessionStore(c).generation(); }
            public String partition(Context c) { return ReadMangaLists.partition(c); }
            public SiteAccountSync.Connection connection(Context c) throws Exception { return ReadMangaLists.connection(c); }
            public boolean connected(Context c) {
                SessionStore.Session s = new SessionStore(c).get();
                // Connected only when a session exists and its apiOrigin equals the current
                // account base, so a session from another origin counts as disconnected.
                return s != null && GroupleSources.accountBase().equals(s.apiOrigin);
            }
            public String status(Context c) {
                // Checks go in order: connection, then membership, then the enabled switch. When
                // sync is disabled, policyReady picks between the paused text and the checking
                // text.
                if (!connected(c)) return "Аккаунт не подключён";
                if (!SkazkaFeatureUi.member(c)) return "Для синхронизации нужен аккаунт Skazka";
                if (!enabled(c, id())) return SkazkaAccountAccess.policyReady(c)
                        ? "Обмен закладками приостановлен"
                        : "Проверяем доступ к синхронизации";
                // Only the first line of the sync summary is kept, and its label prefix is
                // stripped before localizing.
                String summary = SyncStatus.summary(c).split("\\n", 2)[0];
                if (summary.startsWith("Синхронизация · ")) summary = summary.substring("Синхронизация · ".length());
                return Localization.text(c, "Прогресс: ") + Localization.text(c, summary)
                        + "\n" + Localization.text(c, "Списки: ")
                        + Localization.text(c, SiteAccountSync.summary(c, id()));
            }
            public @Override void synchronize(Context c) {
                if (enabled(c, id())) { SyncEngine.manual(c); SiteAccountSync.kick(c, true); }
            }
            public @Override void progress(Context c, JSONObject n, int r) {
                LocalState local = new LocalState(c); SessionStore session = new SessionStore(c);
                // Records the note under the session's account, then schedules a sync job and
                // kicks the engine.
                local.local(session.account(), n, r);
                SyncJob.schedule(c, true); SyncEngine.kick(c);
            }
            public @Override JSONObject progressState(Context c, String remote) {
                LocalState local = new LocalState(c); SessionStore session = new SessionStore(c);
                return local.sync(session.account(), remote);
            }
            public @Override void disconnect(Context c) { new SessionStore(c).clearHost("a.zazaza.me"); }
            public void signIn(MainActivity activity) {
                // Signing in also turns on the global syncEnabled flag and this source's own
                // preference before the auth page opens.
                AppSettings.prefs(activity).edit().putBoolean("syncEnabled", true)
                        .putBoolean(key(id()), true).apply();
                activity.showSite(GroupleSources.accountBase() + "/internal/auth");
            }
        });
        register(new MangaLibAccountAdapter());
        // This adapter is never connected and advertises no capability, so selected always rejects
        // it until install replaces the entry.
        register(new Adapter() {
            public String id() { return "remanga"; }
            public boolean supportsBookmarks() { return false; }
            public boolean supportsProgress() { return false; }
            public boolean connected(Context c) { return false; }
            public String status(Context c) { return "Обмен закладками не поддерживается"; }
            public void synchronize(Context c) { }
            public void signIn(MainActivity activity) { SkazkaAuthSurface.openWebAuth(activity, Uri.parse("https://remanga.org")); }
        });
    }

    private SourceAccounts() { }

    static synchronized void register(Adapter adapter) {
        // Ids are 1 to 48 characters of lowercase letters, digits, underscores or hyphens and must
        // start with a letter or digit. Duplicates throw, so the static registrations cannot
        // collide.
        if (adapter == null || adapter.id() == null || !adapter.id().matches("[a-z0-9][a-z0-9_-]{0,47}")
                || adapters.containsKey(adapter.id()))
            throw new IllegalArgumentException("Invalid source account adapter");
        adapters.put(adapter.id(), adapter);
    }
    static synchronized Adapter get(String id) { return adapters.get(id); }

    /** Replaces the account adapter of a package's first source when its executor is known. */
    static synchronized void install(SourcePackageDefinition definition) {
        // Only the package's first source is used. Unlike register, this overwrites an existing
        // entry, including a built-in one; any other executor leaves the registry unchanged.
        String id = definition.descriptor.sources.get(0).sourceId;
        if ("declarative-source-v1".equals(definition.executor)) adapters.put(id, new DeclarativeSourceAccount(definition));
        else if ("remanga-api-v1".equals(definition.executor) && "remanga".equals(id))
            adapters.put(id, new RemangaAccountAdapter(definition));
    }
    static String key(String id) { return "source.sync.enabled." + id; }
    static boolean requested(Context context, String id) {
        // A missing preference defaults to true, so a source counts as requested until it is
        // turned off explicitly.
        return AppSettings.prefs(context).getBoolean(key(id), true);
    }
    static boolean selected(Context context, String id) {
        Adapter adapter = get(id); return SkazkaFeatureUi.member(context) && adapter != null
                && (adapter.supportsBookmarks() || adapter.supportsProgress())
                && SourceConnections.enabled(context, id) && requested(context, id)
                && (!"zazaza".equals(id) || AppSettings.background(context));
    }
    static boolean enabled(Context context, String id) {
        return selected(context, id) && SkazkaFeatureUi.allowed(context, "Синхронизация закладок");
    }
    static void set(Context context, String id, boolean enabled) {
        Adapter adapter = get(id);
        if (adapter == null || (!adapter.supportsBookmarks() && !adapter.supportsProgress()))
            throw new IllegalArgumentException("Source cannot synchronize");
        // Enabling is ignored without the feature allowance, and the early return also skips
        // rescheduling; disabling is always written.
        if (enabled && !SkazkaFeatureUi.allowed(context, "Синхронизация закладок")) return;
        AppSettings.prefs(context).edit().putBoolean(key(id), enabled).apply();
        if (enabled && "zazaza".equals(id)) AppSettings.background(context, true);
        if (enabled) adapter.synchronize(context);
        SiteAccountJob.schedule(context, true);
    }
    static void synchronize(Context context) {
        // The application context is captured so the background task does not hold on to the
        // caller's context.
        Context app = context.getApplicationContext();
        SiteAccountSync.EXEC.execute(() -> {
            // The access refresh runs before the loop, so the enabled checks below follow it.
            // Cloud sync is kicked once, after every adapter has run.
            SkazkaAccountAccess.refreshForWork(app);
            for (SourceCatalog.Provider provider : SourceCatalog.connected(app)) {
                Adapter adapter = get(provider.id());
                if (adapter != null && adapter.connected(app) && enabled(app, provider.id())) adapter.synchronize(app); }
            SkazkaCloudSync.kick(app); });
    }

    static String summary(Context context) {
        // The two counts are independent: a connected adapter counts even when its package is not
        // available.
        int installed = 0, connected = 0;
        for (SourceCatalog.Provider provider : SourceCatalog.all()) {
            if (SourcePackageManager.available(provider.id())) installed++;
            Adapter adapter = get(provider.id());
            if (adapter != null && adapter.connected(context)) connected++;
        }
        return Localization.text(context, "Источников: ") + installed
                + Localization.text(context, " · подключённых аккаунтов: ") + connected;
    }
}
