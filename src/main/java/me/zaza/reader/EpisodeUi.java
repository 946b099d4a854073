/*
 * Drives the video-episode flow: it lists a work's episodes 100 at a time, resolves an episode
 * into playable streams on a small background pool and shows them in a native MediaCore player, or
 * falls back to the source's own web player. Both paths get their back action from parent, which
 * stores it in episodeBack and marks episodeReturnWork, so a later screen or returnFromSource can
 * go back to the same work card. FOCUSED records, per activity, which work the web player was
 * opened for, and focus and returnFromSource act only while that entry matches. Background results
 * are dropped if the activity is destroyed or openGeneration has changed in the meantime.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeUi {
    /**
     * Weak keys keep a finished activity from staying reachable through this map; openSource sets
     * an entry, and returnFromSource or the full-source-page choice removes it.
     */
    static final Map<MainActivity, String> FOCUSED = new WeakHashMap<>();
    /**
     * Two worker threads shared by every episode resolve; network and parsing run here, and all UI
     * changes are posted back through the activity handler.
     */
    static final ExecutorService MEDIA = Executors.newFixedThreadPool(2);

    /**
     * Declarative providers answer from their declared kinds; any other URL counts as video only
     * if a known site matches it with kind VIDEO, so an unmatched URL gives false.
     */
    static boolean video(String url) {
        SourceCatalog.Provider p = SourceCatalog.get(ApiSourceUrls.id(url));
        if (p instanceof DeclarativeSourceProvider) return p.kinds().contains(ContentKind.VIDEO);
        GroupleSources.Site s = GroupleSources.forUrl(url);
        return s != null && s.kind == ContentKind.VIDEO;
    }
    /**
     * Only the three reading-list names are remapped, and only for video works; every other value
     * passes through unchanged.
     */
    static String category(String url, String values) {
        return video(url) ? switch(values) {case "Читаю" -> "Смотрю"; case "Буду читать" -> "Буду смотреть"; case "Прочитано" -> "Просмотрено"; default -> values;} : values;
    }
    static void chapters(MainActivity a, String work, int offset) {
        LibraryUi u = a.library;
        JSONObject local = new LocalState(a).get("work:" + work);
        LinearLayout root = u.workCard(work, "chapters");
        u.workCardOffset = offset;
        new HubWorkDetailsUi(u, work, local).context(root);
        u.label(root, "Серии и прогресс просмотра", 18, -1182990);
        u.action(root, "Обновить список серий", () -> a.catalog.refresh(work));
        List<JSONObject> all = u.chapterList(work);
        // Clamps the offset into the list: with 250 episodes, offset 300 becomes 249, and an empty
        // list gives 0, so end is 0 and the loop is skipped.
        int start = Math.max(0, Math.min(offset, Math.max(0, all.size() - 1)));
        int end = Math.min(all.size(), start + 100);
        if (all.isEmpty()) u.label(root, "Серии пока не получены. Обновите список или откройте произведение на сайте.", 15, -6114628);
        if (start > 0) {
            // An effectively final copy for the lambda; start 150 goes back to 50, start 80 goes
            // back to 0.
            int previous = start;
            u.action(root, "Предыдущие 100", () -> chapters(a, work, Math.max(0, previous - 100)));
        }
        for (int i = start; i < end; i++) {
            JSONObject f = all.get(i);
            String raw = f.optString("title"), url = f.optString("url");
            String number = EpisodeTitle.subtitle(url, raw), title = EpisodeTitle.heading(url, raw);
            if (number.isEmpty()) number = "Смотреть";
            u.navigationRow(root, title, number, () -> open(a, f));
        }
        // The next page begins where this one stopped, for example at 100 after showing entries 0
        // to 99.
        if (end < all.size()) u.action(root, "Следующие 100", () -> chapters(a, work, end));
        u.action(root, "Открыть на сайте", () -> a.showSite(work));
        // Re-renders at the same offset when the watched card changes, so the user stays on their
        // page.
        u.watchWorkCard((View) root.getParent(), work, () -> chapters(a, work, offset));
    }
    /**
     * Chooses one of three back actions and always stores it in episodeBack, with this work as the
     * return target.
     */
    static Runnable parent(MainActivity a, String work) {
        a.episodeReturnWork = work;
        HubWorkCardState source = HubWorkCardState.capture(a.library);
        // If the card on screen right now is this work, capture it so that back reopens it
        // exactly.
        if (source != null && work.equals(source.url)) {
            a.library.readerCardPresentation = source;
            return a.episodeBack = a.library.workCardReturn(work);
        }
        // A remembered presentation is reused only while a chapter is active or while it is still
        // the pending one; otherwise back falls to the plain chapter list.
        if (a.library.readerCardPresentation != null && work.equals(a.library.readerCardPresentation.url)
                && (a.activeChapter != null || a.library.pendingWorkPresentation == a.library.readerCardPresentation)) {
            HubWorkCardState state = a.library.readerCardPresentation;
            // workBack is read now, so reopening the card restores the outer back action that was
            // in effect when the episode was opened.
            Runnable outer = a.library.workBack;
            return a.episodeBack = () -> { a.library.workBack = outer; state.reopen(a.library); };
        }
        // Cleared so a stale presentation of another work is not copied into the reader position
        // by startNative.
        a.library.readerCardPresentation = null;
        return a.episodeBack = () -> a.library.chapters(work);
    }
    static void open(MainActivity a, JSONObject f) {
        String url = f.optString("url");
        // Non-video URLs and disabled sources stop here, before the screen changes.
        if (!video(url) || !SourceConnections.urlEnabled(a, url)) { a.toast("Подключите источник в разделе «Источники»."); return; }
        LibraryUi u = a.library;
        Runnable back = parent(a, SyncPolicy.work(url));
        LinearLayout root = u.screen("Просмотр", EpisodeTitle.label(url, f.optString("title")));
        u.setBack(back);
        u.label(root, "Получаем варианты воспроизведения…", 15, -6114628);
        u.action(root, "Плеер источника", () -> openSource(a, f));
        // Results are applied only if openGeneration still holds this value when they arrive.
        long generation = a.openGeneration;
        // Cookie and user agent are read on the calling thread before the work moves to the pool.
        String cookie = CookieManager.getInstance().getCookie(url);
        String agent = a.getSharedPreferences("reader-settings", 0).getString("userAgent", InstalledVersion.sourceUserAgent(a));
        MEDIA.execute(() -> {
            try {
                SourceCatalog.Provider p = SourceCatalog.get(ApiSourceUrls.id(url)); DeclarativeSourceProvider d = p instanceof DeclarativeSourceProvider ? (DeclarativeSourceProvider) p : null;
                // Without a declarative provider, the page HTML is downloaded with the cookie and
                // agent and then parsed; declarative providers fetch the content themselves.
                JSONObject episode = d == null ? GroupleVideo.episode(SourceHttp.text(url, cookie, agent), url) : d.content(a, f);
                JSONObject metadata = new LocalState(a).get("work:" + SyncPolicy.work(url));
                String fallbackTitle = f.optString("title"); JSONArray knownChapters = metadata.optJSONArray("chapters");
                // With no title on the entry, the stored chapter list is searched for the same
                // chapter URL; if several match, the last one wins.
                if (fallbackTitle.isEmpty() && knownChapters != null)
                    for (int i = 0; i < knownChapters.length(); i++) {
                        JSONObject known = knownChapters.optJSONObject(i);
                        if (known != null && UrlPolicy.chapterUrl(url).equals(known.optString("url"))) fallbackTitle = known.optString("title");
                    }
                episode.put("id", ChapterStore.id(episode.optString("url"))).put("title", EpisodeTitle.label(url, fallbackTitle))
                        .put("workTitle", metadata.optString("title"));
                // players is removed only after the streams have been resolved from it.
                List<GroupleVideo.Stream> streams = d == null ? GroupleVideo.resolve(episode) : d.streams(episode); episode.remove("players");
                a.handler.post(() -> {
                    // The source is checked again, since it may have been disabled while the fetch
                    // ran.
                    if (a.isDestroyed() || generation != a.openGeneration || !SourceConnections.urlEnabled(a, url)) return;
                    if (streams.isEmpty()) u.label(root, "Для этого видео источник пока предоставляет только свой плеер.", 15, -6114628);
                    else startNative(a, episode, streams, 0);
                });
            } catch (Exception e) {
                a.handler.post(() -> {
                    if (a.isDestroyed() || generation != a.openGeneration) return;
                    String message;
                    // 404 and 410 are reported as a removed episode; every other failure gets the
                    // generic retry message.
                    if (e instanceof SourceHttp.HttpStatusException s && (s.code == 404 || s.code == 410))
                        message = "Серия недоступна на источнике. Возможно, она удалена.";
                    else message = "Не удалось получить видео. Повторите попытку или откройте плеер источника.";
                    u.label(root, message, 15, -6114628);
                });
            }
        });
    }

    /**
     * When the current surface is a MediaCore for the same content id, as on a quality switch, the
     * position comes from its snapshot and playback resumes only if it wanted to play; otherwise
     * the saved state is loaded and playback starts.
     */
    static void startNative(MainActivity a, JSONObject chapter, List<GroupleVideo.Stream> streams, int selected) {
        ReaderSurface currentSurface = a.readerSurface; boolean sameChapter = currentSurface instanceof MediaCore && currentSurface.progress().contentId.equals(chapter.optString("id"));
        ReaderState state = sameChapter ? currentSurface.snapshot() : a.loadReaderState(chapter);
        boolean play = !sameChapter || ((MediaCore) currentSurface).playback.wantPlay;
        GroupleVideo.Stream chosen = streams.get(selected); LibraryUi u = a.library;
        // episodeBack is reused only when it was built for this same work; otherwise parent builds
        // a new one.
        String opened = SyncPolicy.work(chapter.optString("url")); Runnable origin = a.episodeBack; Runnable back = origin != null
                && opened.equals(a.episodeReturnWork) ? origin : parent(a, opened); u.screen("Просмотр", ""); u.setBack(back); a.activeChapter = chapter;
        HubWorkCardState source = u.readerCardPresentation;
        // Copies the card's section and offset so the reader knows where to return.
        if (source != null && source.url.equals(opened)) {
            a.readerWorkUrl = source.url;
            a.readerWorkSection = source.section;
            a.readerWorkOffset = source.offset;
        }
        // restoring stays true until the ready callback has applied the state, so the progress
        // callback ignores early events and does not overwrite the saved position.
        a.readerTouched = false; a.observedPage = -1; a.restoring = true;
        Map<String, String> headers = new HashMap<>(); headers.put("Referer", chosen.referer); headers.put("User-Agent", "Mozilla/5.0");
        MediaCore surface = new MediaCore(a, chapter, Uri.parse(chosen.url), headers, () -> openSource(a, chapter)); a.readerSurface = surface; a.setAppearanceScreen("reader"); ReaderState saved = state; boolean playAfterRestore = play;
        // Each callback first checks that this surface is still current, so a replaced player
        // cannot touch shared state; play is posted to run after the restore, and is skipped while
        // the reader is paused.
        surface.callbacks(() -> { if (a.readerSurface != surface) return; surface.restore(saved, false); a.restoring = false; a.updateReaderPageCount(); a.handler.post(() -> { if (playAfterRestore && a.readerSurface == surface && !a.readerPaused) surface.play(); }); },
                () -> { if (a.readerSurface == surface && a.activeChapter == chapter && !a.restoring) { a.readerTouched = surface.played; a.updateReaderPageCount(); a.requestPositionSave(); } },
                () -> { if (a.readerSurface == surface) a.savePosition(); });
        a.markWorkOpened(chapter);
        a.content.removeAllViews(); a.content.addView(surface, new FrameLayout.LayoutParams(-1, -1)); a.readerChrome.show(); a.status.setText("Просмотр · " + chosen.provider + " · " + chosen.quality);
        // choices pairs the three labels, in order, with the three runnables that follow.
        a.contextAction(() -> u.choices("Просмотр", new String[]{"Качество видео", "Список серий", "Плеер источника"}, () -> {
            String[] labels = new String[streams.size()]; for (int i = 0; i < labels.length; i++) labels[i] = streams.get(i).quality;
            // Picking a quality calls startNative again with the same streams; sameChapter then
            // holds, so the position carries over.
            new AlertDialog.Builder(a).setTitle("Качество видео").setSingleChoiceItems(labels, selected, (d, item) -> {
                d.dismiss(); startNative(a, chapter, streams, item);
            }).setNegativeButton("Отмена", null).show();
        }, () -> u.chapters(opened), () -> openSource(a, chapter)));
    }
    /**
     * Opens the episode page in the web view and records it in FOCUSED, so returnFromSource can
     * later run the stored back action.
     */
    static void openSource(MainActivity a, JSONObject f) {
        String url = f.optString("url");
        if (!video(url) || !SourceConnections.urlEnabled(a, url)) { a.toast("Подключите источник в разделе «Источники»."); return; }
        Runnable origin = a.episodeBack;
        Runnable back = origin != null && SyncPolicy.work(url).equals(a.episodeReturnWork) ? origin : parent(a, SyncPolicy.work(url));
        FOCUSED.put(a, SyncPolicy.work(url)); a.showSite(url); a.library.setBack(back);
        a.status.setText("Просмотр · " + SourceCatalog.title(f));
        // The last choice removes the focus entry before reloading, so focus no longer injects its
        // script and returnFromSource no longer intercepts back.
        a.contextAction(() -> a.library.choices("Просмотр", new String[]{"Запомнить эту серию", "Список серий", "Аккаунт и синхронизация", "Полная страница источника"}, () -> remember(a), () -> a.library.chapters(SyncPolicy.work(url)), () -> a.library.sync(() -> open(a, f)), () -> { FOCUSED.remove(a); a.online.reload(); }));
    }
    /**
     * Returns true only when the web player is focused on the work that episodeBack belongs to;
     * episodeBack is cleared before it runs, so it cannot run twice.
     */
    static boolean returnFromSource(MainActivity a) {
        if (FOCUSED.containsKey(a) && FOCUSED.get(a).equals(a.episodeReturnWork) && a.episodeBack != null) {
            FOCUSED.remove(a); Runnable back = a.episodeBack; a.episodeBack = null; back.run(); return true;
        }
        return false;
    }
    static void focus(MainActivity a, String url) {
        // Injects the focus script only on chapter pages of the focused work; failures reading the
        // asset are ignored.
        if (!video(url) || ApiSourceUrls.site(url) || !GroupleSources.require(url).chapterUrl(url) || !SyncPolicy.work(url).equals(FOCUSED.get(a))) return;
        try (InputStream s = a.getAssets().open("episode-focus.js")) { a.online.evaluateJavascript(new String(Streams.read(s),
                java.nio.charset.StandardCharsets.UTF_8), null); } catch (Exception ignored) { }
    }

    /**
     * Runs the extract script on the current page, checks its syncMeta against the matched site,
     * stores the episode in the catalog and history at position zero, and syncs if an account is
     * signed in.
     */
    static void remember(MainActivity a) {
        String url = a.online.getUrl();
        if (ApiSourceUrls.site(url)) { a.library.chapters(SyncPolicy.work(url)); return; }
        if (!video(url) || !GroupleSources.require(url).chapterUrl(url)) { a.toast("Откройте серию"); return; }
        try (InputStream s = a.getAssets().open("extract.js")) { a.online.evaluateJavascript(new String(Streams.read(s),
                java.nio.charset.StandardCharsets.UTF_8), j -> { if (url.equals(a.online.getUrl()) && SourceConnections.urlEnabled(a, url)) try {
                    JSONObject o = new JSONObject(a.jsString(j));
                    GroupleSources.Site site = GroupleSources.forUrl(url);
                    JSONObject sync = o.optJSONObject("syncMeta");
                    // Missing syncMeta, a different siteId or an externalId below 1 throws, and
                    // the catch below shows the "cannot identify" toast.
                    if (sync == null || !site.siteId.equals(sync.optString("siteId")) || sync.optLong("externalId") < 1)
                        throw new IllegalStateException();
                    String href = UrlPolicy.chapterUrl(url);
                    o.put("url", href).put("id", ChapterStore.id(href)).put("sourceId", site.id)
                            .put("contentKind", "VIDEO")
                            .put("work", SyncPolicy.work(url));
                    LocalState state = new LocalState(a); state.catalog(o); state.member(SyncPolicy.work(url)); ReadingHistory.record(a, o, ContentProgress.video(o.optString("id"), 0, 0, false), false);
                    // An empty account means the episode is kept in local history only; otherwise
                    // a manual sync is started.
                    String account = new SessionStore(a).account(); state.local(account, o, 0);
                    if (account.isEmpty()) a.toast("Серия сохранена в истории. Войдите в GroupLe для синхронизации.");
                    else { SyncEngine.manual(a); a.toast("Серия сохранена. Позиция будет сверена с GroupLe."); }
                } catch (Exception e) { a.toast("Не удалось определить серию. Дождитесь загрузки страницы."); } });
        } catch (Exception e) { a.toast("Не удалось сохранить серию"); }
    }
    /**
     * Shows page video in a fullscreen dialog that keeps the screen on, one at a time.
     */
    static WebChromeClient chrome(MainActivity a) { return new WebChromeClient() {
        CustomViewCallback callback; Dialog fullscreen;
        @Override public void onShowCustomView(View v, CustomViewCallback c) {
            // A second request while a dialog is open is declined at once.
            if (fullscreen != null) { c.onCustomViewHidden(); return; } callback = c;
            fullscreen = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullscreen.setContentView(v); fullscreen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Fields are cleared before the callback runs, so any dismissal, including
            // onHideCustomView, notifies the page exactly once and leaves room for a new request.
            fullscreen.setOnDismissListener(d -> { CustomViewCallback done = callback; fullscreen = null; callback = null; if (done != null) done.onCustomViewHidden(); });
            SkazkaAccountAccess.track(fullscreen.getWindow(), a); fullscreen.show(); }
        @Override public void onHideCustomView() {
            if (fullscreen != null) fullscreen.dismiss(); } }; }

    private EpisodeUi() {}
}
