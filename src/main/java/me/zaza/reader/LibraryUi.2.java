/*
 * Builds the library home index and applies it to the screen. A background pass gathers reading
 * history, restored, synced and cloud positions, downloads, chapter news and the stored library
 * projection into a HomeIndex, signs its visible state and posts it back to the UI thread. Writers
 * add "work:" keys to dirtyWorks and bump libraryRevision under indexStateLock. requestHomeIndex
 * snapshots both, runs readHomeIndex on indexWorker, and then calls applyHomeIndex, which swaps in
 * the live maps. Whenever indexedRevision falls behind libraryRevision another pass is requested.
 * The static helpers derive keys, labels, counts and filter matches for tiles.
 */
package me.zaza.reader;

import android.util.Base64;
import android.widget.ListView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    /**
     * One finished index pass, built on the worker and adopted whole by applyHomeIndex.
     * visualSignature is set by signHomeIndex on the worker and read back on the UI thread.
     */
    static final class HomeIndex {
        volatile String visualSignature = "";
        String sourceAccount = "";
        Map<String,String> homePositions = new HashMap<>();
        Map<String,JSONObject> homeLatestHistory = new HashMap<>();
        Map<String,Set<String>> homeCompleted = new HashMap<>();
        Map<String,Integer> homeDownloads = new HashMap<>();
        Map<String,Integer> homeNews = new HashMap<>();
        Map<String,Long> homeLastRead = new HashMap<>();
        Map<String,JSONObject> offlineWorks = new HashMap<>();
        /**
         * Keyed by library index key, in the order the projection yields records. An entry is kept
         * only if its compacted work has a url.
         */
        Map<String,JSONObject> indexedWorks = new LinkedHashMap<>();
        // Ключ индекса -> исходный JSON записи, которую нужно переписать.
        Map<String,String[]> indexUpgrades = new LinkedHashMap<>();
    }

    final MainActivity a;
    final LocalState db;
    final Runnable redraw;
    /**
     * "Все" makes categoryMatch accept every work.
     */
    String category = "Все";
    /**
     * Copied into the skipped set when a pass is requested, so summaries with these content ids
     * count neither as downloads nor as offline works.
     */
    final Set<String> pendingDeleteIds = new HashSet<>();
    boolean worksLoading, worksReady, libraryDragging;
    boolean homeActive;
    String homeData = "";
    /**
     * These live maps are replaced by reference in applyHomeIndex, never merged, so readers always
     * see one pass's complete view.
     */
    Map<String,String> homePositions = new HashMap<>();
    Map<String,JSONObject> homeLatestHistory = new HashMap<>();
    Map<String,Set<String>> homeCompleted = new HashMap<>();
    Map<String,Integer> homeDownloads = new HashMap<>();
    Map<String,Integer> homeNews = new HashMap<>();
    Map<String,Long> homeLastRead = new HashMap<>();
    Map<String,JSONObject> offlineWorks = new HashMap<>();
    /**
     * One worker thread runs index passes in order, and indexInFlight also stops a second request
     * from being queued while one runs.
     */
    final ExecutorService indexWorker =
            Executors.newSingleThreadExecutor();
    boolean indexInFlight;
    /**
     * -1 means no index has been applied yet, which also rules out incremental reuse of workCache.
     */
    long indexedRevision = -1L;
    HomeIndex appliedHomeIndex;
    boolean homeRestorePending;
    /**
     * A prebuilt index handed in at startup, applied once by indexHome with its own revision and
     * then dropped.
     */
    HomeIndex startupIndex;
    long startupIndexRevision = -1L;
    HubLibrarySelectionUi workSelection;
    String indexedVisualSignature = "";
    final Map<String, LibraryTile.InfoTask> tileTasks = new HashMap<>();
    /**
     * Access-ordered cache: every get moves an entry to the end, and inserting the 257th entry
     * evicts the least recently used one.
     */
    final Map<String, LibraryTile.Info> tileInfo = new LinkedHashMap<String, LibraryTile.Info>(128, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, LibraryTile.Info> eldest) { return size() > 256; }
    };
    /**
     * Bumped only when the visual signature changes, alongside clearing tileInfo and tileTasks.
     */
    long tileRevision;
    final Map<String,JSONObject> workCache = new LinkedHashMap<>();
    /**
     * "work:" keys changed since the last applied index. They are added together with a
     * libraryRevision bump under indexStateLock, so a snapshot sees both or neither.
     */
    final Set<String> dirtyWorks = ConcurrentHashMap.newKeySet();
    final AtomicLong libraryRevision = new AtomicLong();
    final Object indexStateLock = new Object();
    /**
     * An incremental pass is allowed only while this value is not above indexedRevision.
     */
    final AtomicLong fullIndexRevision = new AtomicLong(-1L);
    ListView homeList;

    /**
     * Order matters. History sets lastRead, latest entries and default positions first. A restored
     * position wins only over older history, sync and site-account positions then override, and a
     * cloud position needs a newer readAt. The projection runs last because it reads positions,
     * completions and downloads. With a null base every index record is projected; otherwise base
     * is copied and only changedIds are re-projected.
     */
    HomeIndex readHomeIndex(Set<String> skipped, Map<String,JSONObject> base, Set<String> changedIds, boolean sign) {
        HomeIndex result = new HomeIndex(); db.forEach("history:",(key,value)-> {
            String url = value.optString("work"); if (url.isEmpty()) return;
            long at = value.optLong("readAt");
            // lastRead keeps the largest readAt per work across all history records.
            result.homeLastRead.put(url,Math.max(result.homeLastRead.getOrDefault(url,0L),at));
            JSONObject latest = result.homeLatestHistory.get(url);
            // Only a strictly newer readAt replaces the stored entry, so on a tie the first record
            // seen stays.
            if (latest == null || at > latest.optLong("readAt"))
                result.homeLatestHistory.put(url,compactHistory(value));
            // Completed chapters are grouped per work by progressKey, and records whose key is
            // empty are dropped.
            if (value.optBoolean("complete")) { String key2=progressKey(value); if(!key2.isEmpty())
                result.homeCompleted.computeIfAbsent(url,k->new HashSet<>()).add(key2); } });
        for (Map.Entry<String,JSONObject> entry : result.homeLatestHistory.entrySet()) {
            String url = entry.getValue().optString("url");
            // The position is built from the latest history entry. For example, url X and page 3
            // give "X#page=3", and a missing page gives "#page=0".
            if (!url.isEmpty()) result.homePositions.put(entry.getKey(),
                    url+"#page="+entry.getValue().optInt("page"));
        }
        db.forEach("restored:",(key,value)-> { try {
            String url = key.substring("restored:".length());
            long at = value.optLong("restoredAt"); JSONObject latest = result.homeLatestHistory.get(url);
            // The restored position applies only when no history exists or restoredAt is strictly
            // later than the latest history readAt.
            if (!value.optString("position").isEmpty() && (latest == null || at > latest.optLong("readAt")))
                result.homePositions.put(url,value.optString("position")); } catch (Exception ignored) {} });
        result.sourceAccount = new SessionStore(a).account();
        // Dirty sync records contribute their local position, others their remote one. They are
        // applied after history and restores and so override them.
        db.forEach("sync:"+result.sourceAccount+":",(key,value)-> { String position =
                value.optString(value.optBoolean("dirty") ? "local" : "remote"); if (!position.isEmpty())
                result.homePositions.put(value.optString("work"),position); });
        for (SourceCatalog.Provider p : SourceCatalog.connected(a)) {
            SourceAccounts.Adapter ad = SourceAccounts.get(p.id());
            // Only adapters that use the private API and are connected contribute positions.
            if (ad == null || !ad.privateApi() || !ad.connected(a)) continue;
            db.forEach(SiteAccountSync.prefix(ad.partition(a)),(k,v)-> {
                // Records marked as a conflict are skipped, so the position set earlier stays.
                if (v.optBoolean("conflict")) return;
                JSONObject state = v.optJSONObject(v.optBoolean("dirtyPosition") ? "local" : "remote");
                if (state != null && !state.optString("position").isEmpty())
                    result.homePositions.put(v.optString("work"),state.optString("position")); });
        }
        String signedUid = new SkazkaAccountStore(a).userId();
        db.forEach("cloud:position:",(key,value)-> {
            // Облачная позиция учитывается только для текущего вошедшего пользователя.
            if (signedUid.isEmpty() || !signedUid.equals(value.optString("userId"))) return;
            String url = key.substring("cloud:position:".length());
            // The cloud record must beat the larger of history lastRead and the sync record's
            // changedAt. With lastRead 100 and changedAt 150, a cloud readAt of 120 is ignored; at
            // 200 it sets the position and lastRead becomes 200.
            long readAt = Math.max(result.homeLastRead.getOrDefault(url,0L),
                    db.sync(result.sourceAccount,url).optLong("changedAt"));
            if (value.optLong("readAt") > readAt &&
                    !value.optString("position").isEmpty()) {
                result.homePositions.put(url,value.optString("position"));
                result.homeLastRead.put(url,value.optLong("readAt")); }
        });
        // Each remaining content summary adds one download to its work. Summaries with no work are
        // ignored.
        a.contentStore.forEachSummary(content -> { if (skipped.contains(content.optString("id"))) return;
            String work = a.workOf(content); if (work.isEmpty()) return;
            result.homeDownloads.put(work,1+result.homeDownloads.getOrDefault(work,0));
            // The first summary for a work creates its offline entry. The title falls back from
            // workTitle to title to the "Без названия" default.
            if (!result.offlineWorks.containsKey(work)) { try { String title=content.optString("workTitle").trim();
                    result.offlineWorks.put(work,new JSONObject().put("url",work)
                    .put("title",title.isEmpty()?content.optString("title","Без названия"):title)
                    .put("libraryMember",true)); } catch (Exception ignored) {} } });
        db.forEach("chapter-news:",(key,value)-> { String url=value.optString("work");
            // Counts one news item per chapter-news record for its work.
            if (!url.isEmpty()) result.homeNews.put(url,1+result.homeNews.getOrDefault(url,0)); });
        // A record with no url removes its key from indexedWorks. Records with an old
        // libraryReadingIndex or a changed recipe are queued for rewriting only if they carry
        // chapters, and the work is still projected from its current content.
        BiConsumer<String, JSONObject> readProjection = (url,value)-> {
            String workUrl=value.optString("url"); if (workUrl.isEmpty()) { result.indexedWorks.remove(url); return; }
            // Записи со старой схемой индекса чтения переписываются позже.
            if (value.optInt("libraryReadingIndex") != 2 ||
                    !ReadOrder.recipe(workUrl).equals(value.optString("libraryReadingRecipe")))
                if (value.optJSONArray("chapters") != null)
                    try { result.indexUpgrades.put(url,new String[]{ value.toString(), null }); }
                    catch (Exception ignored) {}
            JSONObject work = compactWork(value,result.homePositions.getOrDefault(workUrl,""),
                    result.homeCompleted.getOrDefault(workUrl,Collections.emptySet()),
                    result.homeDownloads.getOrDefault(workUrl,0));
            JSONObject latest = result.homeLatestHistory.get(workUrl);
            try { work.put("libraryLastComplete",latest != null && latest.optBoolean("complete")); }
            catch (Exception ignored) {}
            if (work.has("url")) result.indexedWorks.put(url,work);
        };
        // The incremental path starts from the base copy, so works whose keys are not in
        // changedIds keep their earlier projection.
        if (base == null) db.forEachLibraryIndex(readProjection);
        else { result.indexedWorks.putAll(base); for (String url : changedIds)
            readProjection.accept(url,db.libraryIndex(url)); }
        if (sign) signHomeIndex(result);
        return result;
    }

    // Подпись видимого состояния полки: SHA-256 от канонического JSON.
    void signHomeIndex(HomeIndex result) {
        // All maps that feed the tiles, plus owner, account and provider titles, go into one
        // object. Any change there yields a new digest, which makes applyHomeIndex reset the tile
        // caches.
        try {
            Map<String,String> titles = new HashMap<>(); for (JSONObject v : result.indexedWorks.values())
                titles.put(v.optString("url"),SourceCatalog.title(v));
            // Прочитано не позже, чем 30 дней назад.
            Map<String,Boolean> aged = new HashMap<>();
            long signatureNow = System.currentTimeMillis();
            // A work is aged when its readAt is positive and at least 30 × 86,400,000 ms old.
            // Because this uses the current time, the signature can change with no new data once a
            // work crosses the threshold.
            for (Map.Entry<String,Long> seen : result.homeLastRead.entrySet())
                aged.put(seen.getKey(),seen.getValue() > 0 &&
                        signatureNow - seen.getValue() >= 2592000000L);
            JSONObject visual = new JSONObject()
                    .put("owner",SourceWorkLinks.owner(a))
                    .put("sourceAccount",result.sourceAccount)
                    .put("aged",new JSONObject(aged))
                    .put("providerTitles",new JSONObject(titles))
                    .put("works",new JSONObject(result.indexedWorks))
                    .put("offline",new JSONObject(result.offlineWorks))
                    .put("positions",new JSONObject(result.homePositions))
                    .put("history",new JSONObject(result.homeLatestHistory))
                    .put("downloads",new JSONObject(result.homeDownloads))
                    .put("news",new JSONObject(result.homeNews))
                    .put("lastRead",new JSONObject(result.homeLastRead));
            // Any failure here is rethrown as IllegalStateException. requestHomeIndex swallows it,
            // so the pass simply produces no result.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(SkazkaCloudData.canonical(visual).getBytes(StandardCharsets.UTF_8));
            result.visualSignature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception error) { throw new IllegalStateException("library_projection_signature",error); }
    }

    /**
     * Hands the queued records to the store and then clears the queue, so a second call does
     * nothing. It runs on the worker after the result has been posted.
     */
    void upgradeReadingIndex(HomeIndex result) {
        if (result.indexUpgrades.isEmpty()) return;
        db.store.upgradeReadingIndex(result.indexUpgrades); result.indexUpgrades.clear();
    }

    boolean applyHomeIndex(HomeIndex result, long revisionSnapshot) {
        // An empty signature always counts as changed, so an unsigned index always resets the tile
        // caches.
        boolean visualChanged = result.visualSignature.isEmpty() ||
                !result.visualSignature.equals(indexedVisualSignature);
        appliedHomeIndex = result;
        if (visualChanged) tileRevision++;
        if (visualChanged) { tileInfo.clear(); tileTasks.clear(); }
        indexedVisualSignature = result.visualSignature;
        // workCache mirrors indexedWorks and serves as the base for the next incremental pass.
        workCache.clear(); workCache.putAll(result.indexedWorks);
        synchronized (indexStateLock) {
            // Dirty keys are cleared only if nothing changed after the snapshot. If the revision
            // moved from 5 to 6 meanwhile, the keys stay for the next pass.
            if (libraryRevision.get() == revisionSnapshot) dirtyWorks.clear();
        }
        homePositions=result.homePositions;
        homeLatestHistory=result.homeLatestHistory;
        homeCompleted=result.homeCompleted; homeDownloads=result.homeDownloads;
        homeNews=result.homeNews; homeLastRead=result.homeLastRead;
        offlineWorks=result.offlineWorks;
        // Recording the snapshot revision lets callers detect staleness by comparing it with
        // libraryRevision.
        indexedRevision=revisionSnapshot;
        return visualChanged; }

    /**
     * Applies the startup index at most once, then requests a fresh pass if the published revision
     * is newer than what was applied.
     */
    void indexHome() {
        long publishedRevision = libraryRevision.get();
        if (startupIndex != null) applyHomeIndex(startupIndex,startupIndexRevision);
        startupIndex = null; startupIndexRevision = -1;
        if (!worksLoading && indexedRevision!=publishedRevision) requestHomeIndex();
    }

    /**
     * Returns early while works are loading, a pass is running or the activity is gone. The skip
     * set, revision, dirty keys and base are all captured before the worker starts.
     */
    void requestHomeIndex() {
        if (worksLoading || indexInFlight || a.isDestroyed()) return;
        indexInFlight = true;
        Set<String> skipped = new HashSet<>(pendingDeleteIds);
        long requestedRevision; Set<String> changed; Map<String,JSONObject> base;
        synchronized(indexStateLock) { requestedRevision=libraryRevision.get();
            changed=new HashSet<>(dirtyWorks);
            // Reuse workCache only when works are ready, an index was applied, no full reindex is
            // newer, and between 1 and 64 keys changed. For example, 65 dirty keys force a full
            // scan.
            base=worksReady && indexedRevision>=0 && fullIndexRevision.get()<=indexedRevision
                && !changed.isEmpty() && changed.size()<=64
                ? new LinkedHashMap<>(workCache) : null; }
        indexWorker.execute(() -> {
            // Exceptions leave result null, and the posted block then only clears indexInFlight.
            HomeIndex result=null; try { result=readHomeIndex(skipped,base,changed); }
            catch (Exception ignored) {}
            HomeIndex built=result;
            a.handler.post(() -> {
            indexInFlight=false;
            // The result is discarded when neither home nor the selection screen is showing, and
            // indexedRevision is not updated.
            if (a.isDestroyed() || (!homeActive && !selectionShowing())) return;
            // If the visuals are unchanged, only homeData is refreshed, and another pass follows
            // if the revision moved meanwhile.
            if(built==null)return; if(!applyHomeIndex(built,requestedRevision)){ homeData=librarySnapshot();
                if(libraryRevision.get()!=requestedRevision) requestHomeIndex(); return; }
            if(selectionShowing()){ rebuildHome(); workSelection.refresh(); if(libraryRevision.get()!=requestedRevision) requestHomeIndex(); return; }
            // While dragging, the redraw is rescheduled for 500 ms later. Removing the pending
            // callback first keeps only one redraw queued.
            if(libraryDragging){a.handler.removeCallbacks(redraw);a.handler.postDelayed(redraw,500);return;}
            // The current home state is saved before the rebuild unless a restore is still
            // pending.
            if(!homeRestorePending) saveHome();
            rebuildHome(); homeData=librarySnapshot(); restoreHome();
            if(libraryRevision.get()!=requestedRevision) requestHomeIndex();
            });
            // Writing the startup cache and upgrading records happen on the worker after the post,
            // so the UI may apply the result before they finish.
            if(built!=null){ HubStartupCache.write(a,built); upgradeReadingIndex(built); }
        });
    }

    /**
     * True for keys under any prefix that feeds the home index; null gives false.
     */
    static boolean affectsLibrary(String key) {
        if (key == null) return false;
        for (String prefix : new String[] {
                "content:", "work:", "history:", "restored:", "sync:",
                "site-state:", "cloud:position:", "chapter-news:", "import:" })
            if (!key.startsWith(prefix)) continue;
            else return true;
        return false;
    }

    /**
     * Maps a changed store key to its "work:" key. "restored:abc" gives "work:abc", sync and
     * history records use their stored work field, and "work:" alone or any other key gives "".
     */
    String changedWorkKey(String key) {
        if (key==null) return "";
        if (key.startsWith("work:")&&key.length()>5) return key;
        if (key.startsWith("restored:")) { String u=key.substring(9); if(!u.isEmpty())return "work:"+u; }
        if (key.startsWith("sync:")||key.startsWith("history:")) {
            String u=db.get(key).optString("work"); if(!u.isEmpty())return "work:"+u; }
        return "";
    }

    void refreshDownloadedWork(String url) {
        if (url == null || url.isEmpty() || a.isDestroyed()) return;
        // The dirty key and the revision bump happen under one lock so a concurrent snapshot
        // cannot take one without the other. The redraw is debounced to 400 ms.
        synchronized (indexStateLock) { dirtyWorks.add("work:" + url); libraryRevision.incrementAndGet(); }
        if (homeActive || selectionShowing()) { a.handler.removeCallbacks(redraw);
            a.handler.postDelayed(redraw,400); }
    }

    /**
     * Rebuilds from the current maps without a new index pass, skipping while dragging.
     */
    void refreshContentStructure() {
        if (!homeActive || a.isDestroyed() || homeList==null) return;
        if(libraryDragging)return;
        saveHome();
        rebuildHome();
        homeData=librarySnapshot(); restoreHome();
    }

    /**
     * Counts summaries per work as readHomeIndex does, but without excluding pending deletions.
     */
    Map<String,Integer> downloadCounts() { Map<String,Integer> counts = new HashMap<>();
        for (JSONObject item : a.contentStore.summaries()) { String work = a.workOf(item);
            if (!work.isEmpty()) counts.put(work,1+counts.getOrDefault(work,0)); } return counts; }

    /**
     * Trims the url and normalizes it as a chapter url. If normalization throws, the trimmed text
     * is returned.
     */
    static String urlKey(String url) {
        if (url == null) return "";
        String value = url.trim();
        if (value.isEmpty()) return "";
        try { return UrlPolicy.chapterUrl(value); } catch (Exception ignored) { return value; }
    }

    /**
     * Prefers "url:" plus the normalized url. Otherwise it uses "id:site:id", taking
     * sourceContentId before id; an empty site gives "id::x", and no id gives "".
     */
    static String contentKey(JSONObject item) {
        if (item == null) return "";
        String url = urlKey(item.optString("url"));
        if (!url.isEmpty()) return "url:" + url;
        String site = item.optString("sourceId").trim();
        String id = item.optString("sourceContentId").trim();
        if (id.isEmpty()) id = item.optString("id").trim();
        return id.isEmpty() ? "" : "id:" + site + ":" + id;
    }

    /**
     * Uses the ReadOrder key of the url, falling back to contentKey when that key is empty.
     */
    static String progressKey(JSONObject item) {
        if (item == null) return "";
        String url = ReadOrder.key(item.optString("url"));
        return url.isEmpty() ? contentKey(item) : url;
    }

    static boolean downloadable(JSONObject item) {
        ContentDownloadSpec spec = ContentDownloadSpec.fromItem(item);
        return spec.downloadableNow()
                || ContentDownloadExecutors.available(spec.plan);
    }

    static boolean siteWork(String url) {
        try { return UrlPolicy.site(url); } catch (Exception error) { return false; }
    }

    /**
     * Text and mixed content get fixed labels. Otherwise the count comes from the pages array
     * length or pageCount: 12 gives "✓ Скачано · 12 стр.", and 0 gives no suffix.
     */
    static String savedLabel(JSONObject item) {
        if (item == null) return "";
        ContentKind kind = ContentDescriptor.from(item).kind;
        if (kind == ContentKind.TEXT) return "✓ Скачано · текст";
        if (kind == ContentKind.MIXED) return "✓ Скачано · смешанное";
        JSONArray pages = item.optJSONArray("pages");
        int count = pages != null ? pages.length() : item.optInt("pageCount", 0);
        return "✓ Скачано" + (count > 0 ? " · " + count + " стр." : "");
    }

    /**
     * Counts distinct non-empty progress keys, so duplicate chapters count once.
     */
    static int chapterCount(Collection<JSONObject> items) {
        Set<String> chapters = new HashSet<>(); for (JSONObject item : items) {
            String key = progressKey(item); if (!key.isEmpty()) chapters.add(key);
        } return chapters.size();
    }

    /**
     * Revision plus the hash codes of positions, downloads and news. An unchanged string lets
     * refreshLibrary skip the rebuild.
     */
    String librarySnapshot() { return libraryRevision.get() + ":" + homePositions.hashCode() + ":" + homeDownloads.hashCode() + ":" + homeNews.hashCode(); }

    /**
     * With the selection shown, a stale index triggers a pass, otherwise the selection just
     * updates. Home refreshes only when it is visible, no chapter is open and the list exists.
     */
    void refreshLibrary() {
        if (selectionShowing()) {
            if(indexedRevision!=libraryRevision.get()) requestHomeIndex();
            else workSelection.update(); return;
        }
        if (!homeActive || a.isDestroyed() || a.activeChapter != null || homeList == null) return;
        if (libraryDragging){a.handler.postDelayed(redraw,500);return;}
        if (indexedRevision != libraryRevision.get()) { requestHomeIndex(); return; }
        String next = librarySnapshot(); if (next.equals(homeData)) return;
        saveHome(); rebuildHome(); homeData = next; restoreHome();
    }

    /**
     * Deduplicates chapters by contentKey. A later duplicate replaces the value but keeps the
     * first one's position in the order.
     */
    List<JSONObject> homeKnown(JSONObject compact) {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        JSONArray chapters = compact.optJSONArray("chapters");
        if (chapters != null) {
            for (int index = 0; index < chapters.length(); index++) {
                JSONObject value = chapters.optJSONObject(index);
                if (value == null) continue;
                String key = contentKey(value);
                if (!key.isEmpty()) merged.put(key, value);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Uses libraryUnreadCount when present. Otherwise it takes the largest of the distinct known
     * chapters, chapterCount and downloads, minus completed paths: 10, 12 and 3 with 4 completed
     * gives 8. The result is never below 0.
     */
    int unreadCount(JSONObject item) {
        int unread;
        if (item.has("libraryUnreadCount")) unread = item.optInt("libraryUnreadCount");
        else { String url = item.optString("url"); List<JSONObject> known = homeKnown(item);
            unread = Math.max(Math.max(chapterCount(known), item.optInt("chapterCount",0)),
                homeDownloads.getOrDefault(url,0)) - completedPaths(url,known).size(); }
        return Math.max(0, unread); }

    /**
     * Trimmed, non-empty labels in first-seen order, with exact duplicates dropped.
     */
    Set<String> userCategories(JSONObject card) {
        Set<String> result = new LinkedHashSet<>(); JSONArray values = card.optJSONArray("userCategories");
        if (values != null) for (int i=0;i<values.length();i++) { String label=values.optString(i).trim();
            if(!label.isEmpty()) result.add(label); }return result;    }

    /**
     * Sorted ignoring case. Among case variants, the first spelling met is kept.
     */
    List<String> customCategories() { Set<String> result=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(JSONObject work:works())result.addAll(userCategories(work)); return new ArrayList<>(result); }

    boolean categoryMatch(JSONObject work) { if(category.equals("Все"))return true;
        // The "Коллекция: " prefix is 11 characters, so substring(11) yields the collection label.
        // Any other category is compared with the work's category, which defaults to "Без
        // категории".
        if(category.startsWith("Коллекция: "))return userCategories(work).contains(category.substring(11));
        return category.equals(work.optString("category","Без категории")); }

    /**
     * Joins the named fields with a leading space each, expands array items one by one, and
     * lowercases with the root locale.
     */
    String fieldText(JSONObject item,String...keys){StringBuilder text=new StringBuilder();for(String key:keys){Object value=item.opt(key);if(value instanceof JSONArray array)for(int i=0;i<array.length();i++)text.append(' ').append(array.optString(i));else if(value!=null)text.append(' ').append(String.valueOf(value));}return text.toString().toLowerCase(Locale.ROOT);}
    /**
     * A blank needle matches everything. Otherwise the trimmed, lowercased needle must occur in
     * fieldText.
     */
    boolean containsFilter(JSONObject item,String needle,String...keys){return needle.trim().isEmpty()||fieldText(item,keys).contains(needle.trim().toLowerCase(Locale.ROOT));}
    // 0 — любой, 1 — только с признаком, 2 — только без признака.
    boolean tri(int mode,boolean enabled){return mode==0||mode==1&&enabled||mode==2&&!enabled;}
}
