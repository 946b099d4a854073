/*
 * Finds new chapters for library works and turns them into news entries and automatic download
 * jobs. A periodic or forced check walks the works from workUrls and refreshes each through
 * WorkDetailsLoader. It stamps per-work "attempt:" and "checked:" times in the "chapter-updates"
 * preferences, and those times both throttle later checks and order the next walk. record stores
 * additions under LocalState.LOCK, while reconcile rebuilds the automatic download backlog from
 * saved content, queued jobs, news and reading history. Background work runs on the
 * single-threaded EXEC, and atomic flags merge repeated requests so that at most one check and one
 * queued reconcile exist at a time.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterUpdates {
    /**
     * Six hours, 21,600,000 ms; both the recheck interval for works with complete details and the
     * period of ChapterUpdatesJob.
     */
    static final long INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Fifteen minutes, used instead of INTERVAL while a work's details are missing or its chapter
     * list is incomplete, so such works are retried sooner.
     */
    static final long INCOMPLETE_INTERVAL = 15 * 60 * 1000L;
    /**
     * One thread, so checks, reconciles and job tasks submitted here run one after another, never
     * in parallel.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Held for the whole body of check; a second caller returns at once instead of running a
     * parallel pass.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * True from kick's submit until that task finishes, so repeated kicks while one is waiting or
     * running submit nothing more.
     */
    static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * Works with a hydrate task in flight; guarded by its own monitor and capped at 30 entries.
     */
    static final Set<String> HYDRATING = new HashSet<>();

    /**
     * True while a reconcile task is submitted and not yet finished.
     */
    static final AtomicBoolean RECONCILE_QUEUED = new AtomicBoolean();
    /**
     * Set by every reconcileSoon call and cleared at the start of each pass, so a request made
     * during a pass triggers another pass.
     */
    static final AtomicBoolean RECONCILE_DIRTY = new AtomicBoolean();

    /**
     * WorkDetailsPolicy.missing is tested first, and a work without a chapterListComplete flag
     * counts as complete. Example: details present with the flag false gives 900,000 ms.
     */
    static long interval(JSONObject work) {
        return WorkDetailsPolicy.missing(work)
                || !work.optBoolean("chapterListComplete", true)
                ? INCOMPLETE_INTERVAL : INTERVAL;
    }

    /**
     * Loads details for one work at most once per 30 seconds, only while online, while the source
     * URL is enabled and while details are still missing; complete runs only after a load that
     * threw nothing.
     */
    static void hydrate(Context context,String work,Runnable complete){
        Context app=context.getApplicationContext();
        // The owner is captured now, and the task aborts if the owner changed before it runs.
        String owner=SourceWorkLinks.owner(app);
        if(!SyncStatus.online(app)||!SourceConnections.urlEnabled(app,work))return;
        if(!WorkDetailsPolicy.missing(new LocalState(app).get("work:"+work)))return;
        synchronized(HYDRATING){
            // Returns when 30 works are already in flight or this one is; add returning false
            // catches the duplicate.
            if(HYDRATING.size()>=30||!HYDRATING.add(work))return;
        }
        CatalogUi.EXEC.execute(()->{
            try{
                // Conditions are rechecked on the worker thread because they may have changed
                // while the task waited.
                if(!owner.equals(SourceWorkLinks.owner(app))
                        ||!SyncStatus.online(app)||
                        !WorkDetailsPolicy.missing(new LocalState(app).get("work:"+work)))return;
                long now=System.currentTimeMillis();
                // An attempt within 30,000 ms of the last one, from here or from check, is
                // skipped; stamping before loading means a failed load also waits.
                if(now-prefs(app).getLong("attempt:"+work,0)<30_000)return;
                prefs(app).edit().putLong("attempt:"+work,now).apply();
                WorkDetailsLoader.automatic(app,work);
                // Written only after automatic returns normally; an exception skips this and
                // complete and is swallowed.
                prefs(app).edit().putLong("checked:"+work,System.currentTimeMillis()).apply();
                if(complete!=null)complete.run();
            }catch(Exception ignored){}
            finally{synchronized(HYDRATING){HYDRATING.remove(work);}}
        });
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("chapter-updates", Context.MODE_PRIVATE);
    }

    static boolean hasDownloads(Context context, String work) {
        // A one-element array lets the lambda set the result; the scan still visits every summary
        // and only stops comparing once a match is found.
        if(work==null||work.isEmpty())return false;boolean[]found={false};
        new ContentStore(context).forEachSummary(o->{
            if(!found[0]&&work.equals(DownloadQueue.workKey(o)))found[0]=true;
        });
        return found[0];
    }

    static JSONArray additions(JSONArray old, JSONArray fresh) {
        return ChapterAutoPolicy.additions(old, fresh);
    }

    /**
     * Records chapters present in fresh but not in old as news entries. When automatic downloads
     * are on and the work already has saved content, it also queues jobs for them. Everything runs
     * under LocalState.LOCK so the existence checks and the batch write are not interleaved with
     * other state writers.
     */
    static void record(Context context, JSONObject old, JSONObject fresh) throws Exception {
        synchronized(LocalState.LOCK){
            LocalState state=new LocalState(context);String work=SyncPolicy.work(fresh.getString("url"));
            JSONArray chapters=additions(old.optJSONArray("chapters"),fresh.optJSONArray("chapters"));
            boolean queue=autoEnabled(context)&&hasDownloads(context,work);
            long now=System.currentTimeMillis();Map<String,JSONObject>put=new LinkedHashMap<>();JSONArray queued=new JSONArray();
            for(int i=0;i<chapters.length();i++){
                // Copying through a string keeps the added fields out of the array inside fresh.
                JSONObject chapter=new JSONObject(chapters.getJSONObject(i).toString());
                String id=ChapterStore.id(ReadOrder.key(chapter.getString("url")));
                // A chapter already recorded as news keeps its first entry and detectedAt, and it
                // gets no second job.
                if(state.get("chapter-news:"+id).has("url"))continue;
                // workTitle falls back to the old record's title when fresh has none.
                chapter.put("work",work).put("workTitle",fresh.optString("workTitle",old.optString("title"))).put("detectedAt",now);
                put.put("chapter-news:"+id,chapter);
                if(queue&&DownloadReadGuard.automaticAllowed(context,chapter)){
                    JSONObject job=DownloadQueue.autoRecord(chapter,now);
                    // When autoRecord returns null the chapter is only recorded as news.
                    if(job!=null){put.put(DownloadQueue.autoKey(job),job);queued.put(job);}
                }
            }
            // One batch write; publishing and the news notification happen only when at least one
            // entry is new, and queued may still be empty if only news was added.
            if(!put.isEmpty()){
                state.batch(put);SharedOfflineLibrary.publish(context,queued);HubNotifications.news(context,work);
            }
        }
    }

    /**
     * Requires the app-wide autoNewChapters setting, which defaults to off, and no paused flag in
     * this feature's preferences.
     */
    static boolean autoEnabled(Context context) {
        return AppSettings.prefs(context).getBoolean("autoNewChapters", false)
                && !prefs(context).getBoolean("paused", false);
    }

    /**
     * Merges reconcile requests into one task on EXEC for the owner current at call time; does
     * nothing while automatic downloads are off.
     */
    static void reconcileSoon(Context context) {
        Context app = context.getApplicationContext();
        String owner = SourceWorkLinks.owner(app);
        if (!autoEnabled(app)) return;
        RECONCILE_DIRTY.set(true);
        // Only the caller that flips QUEUED from false submits a task; the others just leave DIRTY
        // set for the running loop.
        if (!RECONCILE_QUEUED.compareAndSet(false, true)) return;
        EXEC.execute(() -> {
            try {
                // Requests arriving while this runs mark the state dirty;
                // repeat until no new request came in.
                do {
                    RECONCILE_DIRTY.set(false);
                    // A pass for an owner that has since changed is skipped, and the loop then
                    // ends.
                    if (owner.equals(SourceWorkLinks.owner(app))) reconcile(app, owner);
                } while (RECONCILE_DIRTY.get() && autoEnabled(app)
                        && owner.equals(SourceWorkLinks.owner(app)));
            } finally {
                // Cleared before the DIRTY test so the recursive call can queue a fresh task. This
                // also picks up a request whose compareAndSet failed between the loop's end and
                // this line.
                RECONCILE_QUEUED.set(false);
                // Requeue if a request arrived after the loop ended.
                if (RECONCILE_DIRTY.get()) reconcileSoon(app);
            }
        });
    }

    // Queues the automatic download backlog for the current owner.
    static void reconcile(Context context) {
        reconcile(context, SourceWorkLinks.owner(context));
    }

    /**
     * Returns the number of jobs added, at most 300 per call, or 0 when automatic downloads are
     * off or the owner is no longer current. It builds per-work lookup tables first and then
     * decides each work under the lock, so each work sees the state written for earlier works.
     */
    static int reconcile(Context context, String owner) {
        try {
            if (!autoEnabled(context) || !owner.equals(SourceWorkLinks.owner(context))) return 0;
            LocalState state = new LocalState(context);
            // Identities of saved chapters per work; a work absent here has nothing saved and is
            // skipped below.
            Map<String, Set<String>> stored = new HashMap<>();
            new ContentStore(context).forEachSummary(o -> stored.computeIfAbsent(DownloadQueue.workKey(o),
                    k -> new HashSet<>()).add(ChapterAutoPolicy.identity(o)));
            // Identities already in DownloadQueue rows or in queue: and autoqueue: entries, so the
            // backlog does not queue them again.
            Map<String, Set<String>> pending = new HashMap<>();
            for (JSONObject o : DownloadQueue.rows(context))pending.computeIfAbsent(DownloadQueue.workKey(o),
                    k -> new HashSet<>()).add(ChapterAutoPolicy.identity(o));
            for (String prefix : new String[]{"queue:", "autoqueue:"}) state.forEach(prefix, (k, o) ->
                    pending.computeIfAbsent(DownloadQueue.workKey(o), k2 -> new HashSet<>()).add(ChapterAutoPolicy.identity(o)));
            Map<String, JSONArray> news = new HashMap<>();
            // News entries grouped by their work field; entries without one gather under the empty
            // string.
            state.forEach("chapter-news:", (k, o) -> news.computeIfAbsent(o.optString("work"), wk -> new JSONArray()).put(o));
            // Latest history entry and completed chapter keys per work.
            Map<String, JSONObject> currentProgress = new HashMap<>();
            Map<String, Set<String>> completedBy = new HashMap<>();
            state.forEach("history:", (k, o) -> {
                String work = o.optString("work");
                JSONObject latest = currentProgress.get(work);
                // On equal readAt the entry seen first is kept.
                if (latest == null || o.optLong("readAt") > latest.optLong("readAt")) currentProgress.put(work, o);
                if (o.optBoolean("complete")) completedBy.computeIfAbsent(work, wk -> new HashSet<>())
                        .add(ReadOrder.key(o.optString("url")));
            });
            JSONArray queued = new JSONArray();
            int added = 0;
            // Walks works in workUrls order, so the 300 cap favours the works checked longest ago.
            for (String work : workUrls(context, state)) {
                // Interruption, disabling or an owner change stops the walk; jobs already batched
                // stay, but queued is published only if the owner and setting still hold.
                if (Thread.currentThread().isInterrupted() || !autoEnabled(context)
                        || !owner.equals(SourceWorkLinks.owner(context))) break;
                if (!stored.containsKey(work) || !SourceConnections.urlEnabled(context, work)) continue;
                // A failure while deciding one work is swallowed so later works still run.
                try {
                    // Decide and enqueue under the state lock.
                    synchronized (LocalState.LOCK) {
                        // Rechecked after taking the lock; break leaves the outer loop and
                        // releases the monitor.
                        if (!autoEnabled(context) || !owner.equals(SourceWorkLinks.owner(context))) break;
                        JSONObject book = state.get("work:" + work);
                        JSONObject progressState = LibraryUi.progressState(context, state, work);
                        SourceAccounts.Adapter adapter = SourceAccounts.get(SourceLinkData.source(work));
                        // For sources whose adapter reports a private API, only an explicit
                        // conflict flag blocks queueing; for the others SyncPlan.hasConflict
                        // decides, and continue moves to the next work.
                        if (adapter != null && adapter.privateApi()) {
                            if (progressState.optBoolean("conflict")) continue;
                        } else if (SyncPlan.hasConflict(progressState)) continue;
                        String progress = LibraryUi.progressPosition(context, state, work, progressState,
                                currentProgress.get(work));
                        Set<String> completed = HubReadingProjection.completedKeys(book, progress,
                                completedBy.get(work), c -> ReadOrder.key(c.optString("url")));
                        // A copy, so adding stored identities does not alter the shared pending
                        // map.
                        Set<String> known = new HashSet<>(pending.getOrDefault(work, Collections.emptySet()));
                        known.addAll(stored.get(work));
                        JSONArray chapters = ChapterAutoPolicy.backlog(book, progress, completed,
                                news.get(work), known);
                        Map<String, JSONObject> puts = new LinkedHashMap<>();
                        // added counts across all works, so the cap can also stop this inner loop
                        // partway through a work.
                        for (int i = 0; i < chapters.length() && added < 300; i++) {
                            JSONObject chapter = new JSONObject(chapters.getJSONObject(i).toString())
                                    .put("work", work).put("workTitle", book.optString("title"));
                            JSONObject job = DownloadQueue.autoRecord(chapter, System.currentTimeMillis());
                            if (job != null) {
                                String key = DownloadQueue.autoKey(job);
                                // Skip chapters already auto-queued, manually queued or saved.
                                if (state.get(key).has("url")
                                        || state.get("queue:" + DownloadQueue.canonical(job.optString("url"))).has("url")
                                        || DownloadQueue.saved(context, job)) continue;
                                puts.put(key, job); queued.put(job); added++;
                            }
                        }
                        if (!puts.isEmpty()) state.batch(puts);
                    }
                } catch (Exception ignored) { }
                if (added >= 300) break;
            }
            if (queued.length() > 0 && owner.equals(SourceWorkLinks.owner(context))
                    && autoEnabled(context)) {
                SharedOfflineLibrary.publish(context, queued);
            }
            // Reached after every pass that did not throw, including passes that queued nothing.
            ChapterAutoJob.schedule(context);
            return added;
        } catch (Throwable thrown) {
            // Rethrows the throwable unchanged, checked exceptions included, without declaring or
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Library works ordered by last check, then downloaded, missing-details and other works.
    static List<String> workUrls(Context context, LocalState state) {
        // Skips entries without a url, entries marked as not library members (a missing flag
        // counts as a member) and hidden entries.
        List<String>urls=new ArrayList<>();Map<String,Integer>rank=new HashMap<>();Map<String,Long>last=new HashMap<>();
        SharedPreferences cycle=prefs(context);Set<String>downloaded=new HashSet<>();
        new ContentStore(context).forEachSummary(o->downloaded.add(DownloadQueue.workKey(o)));
        state.forEach("work:",(k,o)->{
            String url=o.optString("url");if(url.isEmpty()||!o.optBoolean("libraryMember",true)||o.optBoolean("hiddenFromLibrary"))return;
            // Rank 0 for works with saved content, 1 for missing details, 2 otherwise.
            urls.add(url);rank.put(url,downloaded.contains(url)?0:WorkDetailsPolicy.missing(o)?1:2);
            // Uses the later of checked: and attempt:, so a failed attempt also moves a work
            // toward the back.
            last.put(url,Math.max(cycle.getLong("checked:"+url,0),cycle.getLong("attempt:"+url,0)));
        });
        // Sorted oldest first, with rank breaking ties. Example: A (last 0, rank 2), B (last 0,
        // rank 0) and C (last 5000, rank 0) sort as B, A, C, so works never checked lead.
        urls.sort(Comparator.comparingLong((String url)->last.get(url)).thenComparingInt(rank::get));
        return urls;
    }

    // Whether a visible library work of this source still lacks details.
    static boolean metadataPending(Context context) {
        // The flag is set from inside the lambda, and every work: entry is scanned even after a
        // match.
        boolean[]pending={false};
        new LocalState(context).forEach("work:",(k,o)->{
            if(o.optBoolean("libraryMember",true)&&!o.optBoolean("hiddenFromLibrary")
                    &&WorkDetailsPolicy.missing(o)&&ZazaSource.workUrl(o.optString("url")))pending[0]=true;
        });
        return pending[0];
    }

    /**
     * Schedules check on EXEC unless offline. While an earlier kick's task is queued or running,
     * the call is dropped together with its force value, and the result of check is ignored.
     */
    static void kick(Context context,boolean force) {
        Context app=context.getApplicationContext();
        if(!SyncStatus.online(app)) return;
        if(QUEUED.compareAndSet(false,true)) {
            EXEC.execute(()->{try{check(app,force);}finally{QUEUED.set(false);}});
        }
    }

    /**
     * Empty string when no catalog provider matches the URL.
     */
    static String sourceId(String work) {
        SourceCatalog.Provider provider = SourceCatalog.forUrl(work);
        return provider == null ? "" : provider.id();
    }

    /**
     * Returns true without doing anything when another check is running, and false when
     * interrupted or when the owner changes. Otherwise it returns whether every due work was
     * refreshed with a complete chapter list within the limits. reconcile runs first, before any
     * refresh.
     */
    static boolean check(Context context, boolean force) {
        if (!RUNNING.compareAndSet(false, true)) return true;
        LocalState state = new LocalState(context);
        try {
            reconcile(context);
            // Errors from the previous pass are cleared up front; each failure below overwrites
            // error, so only the last one survives.
            prefs(context).edit().putString("error", "").remove("errorSource").apply();
            List<String> works=workUrls(context,state);
            long started=System.currentTimeMillis();String attemptOwner=SourceWorkLinks.owner(context);
            boolean complete=true;int checked=0,count=0;
            for(String k:works){
                // Returning here skips the summary stamps below, and the finally still releases
                // RUNNING.
                if(Thread.currentThread().isInterrupted()||!attemptOwner.equals(SourceWorkLinks.owner(context)))return false;
                // A 240-second budget and at most 30 refreshes per pass; hitting either marks the
                // pass partial and leaves the remaining works to later passes, which start with
                // the least recently tried.
                if(System.currentTimeMillis()-started>240_000){complete=false;break;}
                if(!SourceConnections.urlEnabled(context,k)||SourceCatalog.forUrl(k)==null)continue;
                // force skips only this interval test; disabled sources and both caps still apply.
                // Example: a complete work tried two hours ago is skipped until six hours have
                // passed.
                if(!force&&System.currentTimeMillis()-Math.max(
                        prefs(context).getLong("checked:"+k,0),
                        prefs(context).getLong("attempt:"+k,0))<interval(state.get("work:"+k)))continue;
                if(count>=30){complete=false;break;}
                count++;
                // Stamped before the network call so a failing work is not retried until its
                // interval elapses.
                prefs(context).edit().putLong("attempt:"+k,System.currentTimeMillis()).apply();
                try{
                    JSONObject fresh=WorkDetailsLoader.refresh(context,k);
                    // An incomplete chapter list is reported and leaves the check partial.
                    prefs(context).edit().putLong("checked:"+k,System.currentTimeMillis()).apply();checked++;
                    if(!fresh.optBoolean("chapterListComplete",true)){
                        prefs(context).edit().putString("errorSource",sourceId(k))
                                .putString("error","Сайт вернул неполный список глав. Сохранённые главы доступны; проверка повторится позже.").apply();
                        complete=false;
                    }
                }
                catch(Exception e){prefs(context).edit().putString("errorSource",sourceId(k))
                        .putString("error","Не удалось проверить часть библиотеки. Повторите позже.").apply();
                    SkazkaReporter.error(context,sourceId(k),e,"chapter_updates.details");complete=false;}
            }
            // attempt and checkedCount record every finished pass, while success records only
            // complete ones.
            prefs(context).edit().putLong("attempt",System.currentTimeMillis()).putInt("checkedCount",checked).apply();
            if(complete)prefs(context).edit().putLong("success",System.currentTimeMillis()).apply();
            // Reports only when at least one work was attempted.
            if(count>0)SkazkaReporter.feature(context,"chapter_updates.check","catalog_check",complete?"complete":"partial",
                    System.currentTimeMillis()-started,count);
            return complete;
        }
        finally{RUNNING.set(false);ChapterAutoJob.schedule(context);}
    }

    /**
     * Lets reconcile rethrow any throwable without a throws clause; the generic cast is unchecked,
     * so nothing is converted, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
