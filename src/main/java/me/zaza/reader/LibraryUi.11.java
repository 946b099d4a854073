/*
 * Drives the library's chapter flows: a per-chapter menu for opening, deleting or queueing
 * downloads, finding a stored copy of a chapter by URL, and resuming a work at the account's
 * reading position. Lookups start with exact URL matches, then try positions reported by sync,
 * then looser same-position matches, then copies in the same reading-order slot. The resume path
 * can wait for a network sync before using cached data. Background work runs on StorageUi.EXEC or
 * SyncEngine.EXEC and posts back to a.handler. Each callback compares a.openGeneration with the
 * value captured beforehand, so a result that arrives late never redraws a screen the user has
 * left.
 */
package me.zaza.reader;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    /**
     * Position per work as last shown on the home screen; shelfPosition compares it with the
     * account position to tell whether the account has moved since then.
     */
    Map<String, String> homePositions = new HashMap<>();
    /**
     * Work details keyed as "work:" + work URL; shelfPosition reads libraryContinuePosition from
     * these entries.
     */
    final Map<String, JSONObject> workCache = new LinkedHashMap<>();
    /**
     * Defaults to reopening the profile hub through more(); sync(Runnable) overwrites it before
     * showing the sync screen.
     */
    Runnable accountBack = () -> more();
    final MainActivity a;
    final LocalState db;

    /**
     * Picks one of three menus. A downloaded copy (local) can be opened or deleted. A queued
     * download (active) can be paused, resumed, retried, promoted or cancelled. Otherwise the
     * chapter can be queued if downloadable. When local is non-null it wins over active.
     */
    void chapterDownloadMenu(JSONObject chapter, JSONObject local, JSONObject active) {
        String name = chapterDisplayTitle(chapter);
        String ownerWork = a.workOf(chapter);
        if (local != null) {
            new AlertDialog.Builder(a)
                    .setTitle(name)
                    .setItems(new String[]{"Открыть", "Удалить с устройства"}, (dialog, which) -> {
                        if (which == 0) {
                            // Looks the copy up again by id because it may have been deleted after
                            // the menu was built; null shows a toast instead of opening.
                            JSONObject saved = a.contentStore.find(local.optString("id"));
                            if (saved != null) {
                                a.openOffline(saved);
                            } else {
                                a.toast("Скачанная глава уже удалена");
                            }
                        } else {
                            new AlertDialog.Builder(a)
                                    .setTitle("Удалить скачанную главу?")
                                    .setMessage("История чтения и позиция останутся.")
                                    .setPositiveButton("Удалить", (confirm, optionIndex) -> {
                                        // Captured so the chapter list is redrawn only if no other
                                        // screen was opened while the deletion ran in the
                                        // background.
                                        long generation = a.openGeneration;
                                        StorageUi.EXEC.execute(() -> {
                                            a.contentStore.delete(local);
                                            a.handler.post(() -> {
                                                if (!a.isDestroyed() && !a.isFinishing()
                                                        && a.openGeneration == generation) {
                                                    chapters(ownerWork);
                                                }
                                            });
                                        });
                                    })
                                    .setNegativeButton("Отмена", null)
                                    .show();
                        }
                    })
                    .show();
            return;
        }
        if (active != null) {
            String state = active.optString("state");
            // The label follows the state: "error" gives retry, an active state gives pause,
            // anything else gives resume. The command sent for item 0 repeats the same mapping
            // from the captured state, so the two must stay in step.
            String primary = state.equals("error") ? "Повторить"
                    : DownloadQueue.active(state) ? "Приостановить" : "Продолжить";
            new AlertDialog.Builder(a)
                    .setTitle(name)
                    .setItems(new String[]{primary, "В начало очереди", "Отменить"}, (dialog, which) -> {
                        if (which == 0) {
                            DownloadQueue.controlUrl(a, active.optString("url"),
                                    state.equals("error") ? "retry" : DownloadQueue.active(state) ? "pause" : "resume");
                        }
                        if (which == 1) DownloadQueue.promote(a, active.optString("url"));
                        if (which == 2) DownloadQueue.controlUrl(a, active.optString("url"), "cancel");
                        // Redraws the work's chapter list after any of the three choices so it
                        // reflects the changed queue.
                        chapters(ownerWork);
                    }).show();
            return;
        }
        if (!downloadable(chapter)) {
            a.toast("Для этого типа контента загрузчик источника ещё не подключён");
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle(name)
                .setItems(new String[]{"Скачать", "Скачать в начало очереди"}, (dialog, which) -> {
                    // Both items enqueue the chapter first; the second item then promotes the
                    // entry just added, and either way the queue screen opens.
                    a.enqueue(new JSONArray().put(chapter));
                    if (which == 1) DownloadQueue.promote(a, chapter.optString("url"));
                    queue();
                })
                .show();
    }

    /**
     * Compares normalized URL keys rather than raw strings and returns the first stored item that
     * still loads. A summary whose item is gone is skipped. An empty url returns null without
     * scanning.
     */
    JSONObject findExact(String url) {
        if (url.isEmpty()) return null;
        String key = urlKey(url);
        for (JSONObject summary : a.contentStore.summaries()) {
            if (!urlKey(summary.optString("url")).equals(key)) continue;
            JSONObject item = a.contentStore.find(summary.optString("id"));
            if (item != null) return item;
        }
        return null;
    }

    /**
     * Widens the search in stages. It tries the exact URL first. Next it takes sync's local
     * position if it is the same position as url. Then it tries the newest stored copy at the same
     * position. Last, it takes sync's local position when the account's remote position is this
     * url and the content fingerprints match. Any exception ends the search with null.
     */
    JSONObject find(String url) {
        JSONObject exact = findExact(url);
        if (exact != null) return exact;
        try {
            // Sync record for this work under the current account; only its remote, local and
            // contentMatch fields are used here.
            JSONObject sync = db.sync(new SessionStore(a).account(), SyncPolicy.work(url));
            String remote = sync.optString("remote");
            String localPosition = sync.optString("local");
            JSONObject remoteMatch = sync.optJSONObject("contentMatch");
            if (SyncPolicy.samePosition(urlKey(url), urlKey(localPosition))) {
                JSONObject item = findExact(localPosition);
                if (item != null) return item;
            }

            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject summary : a.contentStore.summaries()) {
                if (SyncPolicy.samePosition(urlKey(url), urlKey(summary.optString("url")))) {
                    candidates.add(summary);
                }
            }
            // Most recently saved copies first.
            candidates.sort((first, second) -> Long.compare(
                    second.optLong("savedAt"), first.optLong("savedAt")));
            for (JSONObject summary : candidates) {
                JSONObject item = a.contentStore.find(summary.optString("id"));
                if (item != null) return item;
            }

            // The local copy is accepted only if its content fingerprint equals the one recorded
            // in the validated match, so a differing copy at that URL is not opened.
            if (urlKey(url).equals(urlKey(remote))
                    && SyncContentMatch.valid(sync, remoteMatch, localPosition, remote)) {
                JSONObject item = findExact(localPosition);
                if (item != null && SyncContentMatch.fingerprint(item)
                        .equals(remoteMatch.optString("fingerprint"))) return item;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds a stored copy in the same ReadOrder slot as group, even if its URL differs. It first
     * tries the URL most recently read in the history records (largest readAt). Failing that, it
     * takes the first stored summary with the same key. An empty key returns null.
     */
    JSONObject savedVariant(String group) {
        String key = ReadOrder.key(group);
        if (key.isEmpty()) return null;
        JSONObject newest = null;
        for (JSONObject item : db.all("history:")) {
            if (key.equals(ReadOrder.key(item.optString("url")))
                    && (newest == null || item.optLong("readAt") > newest.optLong("readAt"))) {
                newest = item;
            }
        }
        if (newest != null) {
            JSONObject exact = findExact(newest.optString("url"));
            if (exact != null) return exact;
        }
        for (JSONObject summary : a.contentStore.summaries()) {
            if (key.equals(ReadOrder.key(summary.optString("url")))) {
                JSONObject item = a.contentStore.find(summary.optString("id"));
                if (item != null) return item;
            }
        }
        return null;
    }

    void resume(String url) {
        resume(url, false);
    }

    /**
     * Opens cached data at once when the first copy found is TEXT or MIXED without syncParagraphs,
     * when url is not a site work or is an API source, when there is no validated network, or when
     * no session exists. Otherwise it refreshes through sync first.
     */
    void resume(String url, boolean exactFirst) {
        JSONObject initial = findFirst(url);
        if (initial != null && !initial.has("syncParagraphs")) {
            ContentKind kind = ContentDescriptor.from(initial).kind;
            if (kind == ContentKind.TEXT || kind == ContentKind.MIXED) {
                resumeCached(url, exactFirst);
                return;
            }
        }
        if (!siteWork(url) || ApiSourceUrls.site(url)) {
            resumeCached(url, exactFirst);
            return;
        }
        ConnectivityManager manager = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // 16: validated internet connection
        if (capabilities == null || !capabilities.hasCapability(16)
                || new SessionStore(a).get() == null) {
            resumeCached(url, exactFirst);
            return;
        }
        // The generation check and compareAndSet let whichever comes first win: sync completion or
        // the 2500 ms timer. For example, if sync ends at 800 ms, the timer's later run finds
        // resumed already true and does nothing.
        long generation = a.openGeneration;
        AtomicBoolean resumed = new AtomicBoolean();
        // Runs once: after the sync finishes or after the timeout, whichever comes first.
        Runnable fallback = () -> {
            if (!a.isDestroyed() && generation == a.openGeneration
                    && resumed.compareAndSet(false, true)) {
                resumeCached(url, exactFirst);
            }
        };
        a.status.setText("Получение последней позиции…");
        SyncEngine.EXEC.execute(() -> {
            SyncEngine.run(a);
            // Posting to the handler keeps resumeCached on the main thread even though the sync
            // itself ran on SyncEngine.EXEC.
            a.handler.post(fallback);
        });
        a.handler.postDelayed(fallback, 2500);
    }

    /**
     * Returns the account position unless it equals the position last shown on home; in that case
     * the cached libraryContinuePosition is preferred, falling back to the account position.
     * Example: account "Z", home "X" gives "Z"; account "X", home "X", cache "Y" gives "Y".
     */
    String shelfPosition(String work) {
        String account = progressPosition(work);
        String homePosition = homePositions.getOrDefault(work, "");
        if (!account.equals(homePosition)) return account;

        JSONObject details = workCache.getOrDefault("work:" + work, new JSONObject());
        return details.optString("libraryContinuePosition", account);
    }

    void resumeCached(String url) {
        resumeCached(url, false);
    }

    void resumeCached(String url, boolean exactFirst) {
        String saved = shelfPosition(url);
        // For a video work with no shelf position, uses the URL of the latest history entry whose
        // work field is this url.
        if (EpisodeUi.video(url) && saved.isEmpty()) {
            JSONObject progress = null;
            for (JSONObject item : db.all("history:")) {
                if (url.equals(item.optString("work"))
                        && (progress == null || item.optLong("readAt") > progress.optLong("readAt"))) {
                    progress = item;
                }
            }
            if (progress != null) saved = progress.optString("url");
        }
        if (EpisodeUi.video(url)) {
            try {
                // A saved position wins, then the first episode; an empty list shows the episode
                // list instead. Any failure, including loading the list, ends in a toast.
                List<JSONObject> episodes = chapterList(url);
                if (!saved.isEmpty()) {
                    EpisodeUi.open(a, new JSONObject()
                            .put("url", UrlPolicy.chapterUrl(saved)));
                    return;
                }
                if (episodes.isEmpty()) {
                    chapters(url);
                    return;
                }
                EpisodeUi.open(a, episodes.get(0));
            } catch (Exception e) {
                a.toast("Обновите список серий");
            }
            return;
        }
        if (!saved.isEmpty()) {
            final String savedPosition = saved;
            JSONObject local = find(savedPosition);
            if (local != null) {
                boolean text = ContentDescriptor.from(local).kind == ContentKind.TEXT;
                // Compares the copy's current page with the account page. For TEXT the page comes
                // from the reader state via GroupleBook.page; otherwise it comes from the stored
                // "page:" + id preference, which is -1 if missing. If they are equal the copy
                // opens as is; if not, restoreRemote jumps to the account page.
                boolean localCurrent = text
                        ? GroupleBook.page(local, a.loadReaderState(local).progress.position)
                        == a.remotePage(savedPosition)
                        : a.getPreferences(0)
                        .getInt("page:" + local.optString("id"), -1)
                        == a.remotePage(savedPosition);
                if (localCurrent) {
                    a.openOffline(local);
                } else {
                    a.restoreRemote(local, a.remotePage(savedPosition));
                }
                return;
            }
            JSONObject variant = savedVariant(savedPosition);
            // A different variant opens without asking only when the account page is 0, so no
            // progress beyond the start is skipped; otherwise the user decides.
            if (variant != null && a.remotePage(savedPosition) == 0) {
                a.openOffline(variant);
                return;
            }
            // Queues the account position's chapter URL with a placeholder title, then shows the
            // queue; JSON errors are swallowed.
            Runnable download = () -> {
                try {
                    a.enqueue(new JSONArray().put(new JSONObject()
                            .put("url", UrlPolicy.chapterUrl(savedPosition))
                            .put("title", "Продолжение чтения")));
                    queue();
                } catch (Exception ignored) {
                }
            };
            if (variant != null) {
                new AlertDialog.Builder(a)
                        .setTitle("Другой вариант главы")
                        .setMessage("Позиция аккаунта: " + SyncStatus.position(saved) + "\nНа телефоне"
                                + " скачан другой вариант этой главы. Его позиция чтения сохранена.")
                        .setPositiveButton("Читать скачанную", (dialog, which) -> a.openOffline(variant))
                        .setNeutralButton("Скачать вариант аккаунта", (dialog, which) -> download.run())
                        .setNegativeButton("Отмена", null)
                        .show();
            } else {
                new AlertDialog.Builder(a)
                        .setTitle("Глава ещё не скачана")
                        .setMessage("Позиция аккаунта: " + SyncStatus.position(saved) + "\nПродолжение"
                                + " из аккаунта ещё не скачано.")
                        .setPositiveButton("Скачать", (dialog, which) -> download.run())
                        .setNeutralButton("Открыть на сайте", (dialog, which) -> a.showSite(savedPosition))
                        .setNegativeButton("Отмена", null)
                        .show();
            }
            return;
        }
        // With no shelf position, tries the last opened offline file if it belongs to this work,
        // then the first stored chapter of the work in reading order.
        String preferredFile = a.getPreferences(0).getString("lastOffline", "");
        List<JSONObject> saved2 = a.contentStore.summaries();
        for (JSONObject item : saved2) {
            if (item.optString("id").equals(preferredFile) && a.workOf(item).equals(url)) {
                JSONObject local = a.contentStore.find(item.optString("id"));
                if (local != null) {
                    a.openOffline(local);
                    return;
                }
            }
        }
        // Reading order first, plain URL order where it is unknown.
        saved2.sort((first, second) -> {
            Integer chapter = ReadOrder.compare(first.optString("url"), second.optString("url"));
            return chapter == null ? first.optString("url").compareTo(second.optString("url")) : chapter;
        });
        for (JSONObject item : saved2) {
            if (a.workOf(item).equals(url)) {
                JSONObject local = a.contentStore.find(item.optString("id"));
                if (local != null) {
                    a.openOffline(local);
                    return;
                }
            }
        }
        // Reached only when no stored copy of this work could be loaded.
        a.toast("Сначала скачайте главу");
    }

    void more() {
        // Captured before the hub is shown, so closing it restores the tab that was selected when
        // it opened.
        String navigation = a.selectedNavigation;
        new HubProfileUi(a, () -> a.restoreNavigation(navigation)).show();
    }

    /**
     * Reopens the queue after 400 ms unless the activity is destroyed or another screen was opened
     * in the meantime.
     */
    void refreshQueueLater() {
        long generation = a.openGeneration;
        a.handler.postDelayed(() -> {
            if (!a.isDestroyed() && generation == a.openGeneration) queue();
        }, 400);
    }

    void sync(Runnable back) {
        accountBack = back;
        sync();
    }

    void queue() {
        // Created on first use and reused afterwards, so the same DownloadsUi instance is shown
        // every time.
        if (a.downloadsUi == null) a.downloadsUi = new DownloadsUi(a);
        a.downloadsUi.show();
    }

    void sync() {
        new SyncUi(a).show();
    }

    /**
     * Re-renders target when records under the given prefixes change, keeping the scroll offset.
     * The offset is read from target's parent before rendering and reapplied after layout through
     * post to the page's ScrollView, the first child of a.content. A parent that is not a
     * ScrollView gives offset 0.
     */
    void watch(LinearLayout target, Runnable render, String... prefixes) {
        new LibraryRecordWatch(a, db, target, () -> {
            int scroll = target.getParent() instanceof ScrollView
                    ? ((ScrollView) target.getParent()).getScrollY() : 0;
            render.run();
            View page = a.content.getChildAt(0);
            if (page instanceof ScrollView) {
                page.post(() -> ((ScrollView) page).scrollTo(0, scroll));
            }
        }, prefixes);
    }

    void syncSummary(LinearLayout target) {
        syncSummary(target, false);
    }

    /**
     * Compact mode shows only the summary's first line and opens the sync screen on tap, returning
     * home. Details mode shows the full summary and is not clickable.
     */
    void syncSummary(LinearLayout target, boolean details) {
        TextView status = text("", 13, Color.rgb(162, 178, 188));
        status.setPadding(0, dp(6), 0, dp(8));
        target.addView(status);
        if (!details) {
            status.setOnClickListener(view -> sync(this::home));
        }
        status.setContentDescription("Состояние фоновой синхронизации");
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                if (a.isDestroyed() || status.getParent() == null
                        || !status.isAttachedToWindow()) return;
                String next = SyncStatus.summary(a);
                // "split" with limit 2 keeps the text before the first newline, and the whole
                // string when there is none.
                if (!details) next = next.split("\n", 2)[0];
                // Setting text only on change avoids relayout on each 2000 ms tick.
                if (!next.contentEquals(status.getText())) status.setText(next);
                a.handler.postDelayed(this, 2000);
            }
        };
        status.setText(details ? SyncStatus.summary(a)
                : SyncStatus.summary(a).split("\n", 2)[0]);
        // Posting through the view delays the first tick until the view is attached, so the attach
        // check does not end the loop at once; it stops once the view is detached or the activity
        // is destroyed.
        status.post(updater);
    }

}
