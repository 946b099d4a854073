/*
 * Runs a foreground service that drains the download queue stored in LocalState under "queue:"
 * keys, one item at a time. next() orders the rows by creation time and picks a candidate. It then
 * routes the candidate either to a source executor (runSource) or to tryCache, which tries the
 * content cache, then source pages, then a hidden WebView read by a polled extraction script.
 * Download bodies run on one worker thread, while results, state changes and next() calls are
 * posted back to the main handler. A shared generation counter lets late callbacks see they were
 * abandoned. Pause intents, network loss, renderer crashes and timeouts bump that counter and mark
 * rows, and the static enqueue() writes new rows and starts the service.
 */
package me.zaza.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.QueuePlan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadService extends Service {
  /**
   * Worker callbacks post here, so next(), failed() and the final "done" updates run on the main
   * thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread means at most one download body runs at a time; task keeps the latest
   * submission so it can be cancelled with interrupt.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  LocalState db;
  ChapterStore store;
  WebView web;
  Future<?> task;
  // Incremented whenever running work must be abandoned; callbacks compare against it.
  volatile long generation;
  // Generation whose page the WebView is loading or polling; 0 while a worker downloads its pages.
  long webRun;
  /**
   * Set by pause, onTimeout and onDestroy; next(), networkChanged() and networkWatch return early
   * while it is true, and any later non-pause start command clears it.
   */
  boolean stopped;
  /**
   * The three notification fields are volatile because the main thread writes them while
   * notification() also runs on the worker thread from progress callbacks.
   */
  volatile String notificationWorkTitle = "";
  volatile String notificationChapterLabel = "";
  volatile String notificationQueueSummary = "";
  /**
   * URL of the item in progress; empty means idle, and callers such as retryWake and
   * onStartCommand only call next() when it is empty.
   */
  String current = "";
  /**
   * Set only after a real download finishes, so reaching the end of a queue that held only skipped
   * or already-saved items plays no completion sound.
   */
  boolean completedAny;
  /**
   * Last observed network verdict; networkWatch compares against it to catch changes that no
   * system callback reported.
   */
  boolean lastNetworkAllowed;
  ConnectivityManager.NetworkCallback networkCallback;
  android.content.SharedPreferences.OnSharedPreferenceChangeListener networkPreference;
  // Re-checks the network rule every second.
  final Runnable networkWatch = new Runnable() {
    @Override
    public void run() {
      if (stopped) return;
      boolean allowed = DownloadNetwork.allowed(DownloadService.this);
      if (allowed != lastNetworkAllowed) networkChanged();
      handler.postDelayed(this, 1_000);
    }
  };
  /**
   * True from onCreate to onDestroy; the jobs and the settings leave the manual queue to the
   * service while it runs.
   */
  static volatile boolean running;
  // Weak, so a destroyed service is not kept alive for presentationKey.
  private static volatile java.lang.ref.WeakReference<DownloadService> presenting=new java.lang.ref.WeakReference<>(null);

  /** Queue key of the row the service is downloading, or "" when it is stopped or idle. */
  static String presentationKey() {
    DownloadService service=presenting.get();
    return service!=null&&!service.stopped&&!service.current.isEmpty()?"queue:"+service.current:"";
  }
  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * The channel is created before startForeground because the foreground notification posts to
   * "downloads".
   */
  @Override public void onCreate() {
    super.onCreate();
    running=true;presenting=new java.lang.ref.WeakReference<>(this);
    db=new LocalState(this);
    store=new ChapterStore(this);
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("downloads","Скачивание глав",NotificationManager.IMPORTANCE_LOW));
    // A null item clears the work title and chapter label but still fills the queue summary for
    // the first notification.
    notificationContext(null, manualRows());
    startForeground(12,notification("Подготовка очереди",0,0));
    DownloadQueueState.recoverInterrupted(db,"queue:");
    networkCallback=new ConnectivityManager.NetworkCallback(){
      // System network callbacks arrive off the main thread, so each one only posts
      // networkChanged() to the handler.
      @Override public void onAvailable(Network network){handler.post(()->networkChanged());}
      @Override public void onCapabilitiesChanged(Network network, android.net.NetworkCapabilities capabilities){handler.post(()->networkChanged());}
      @Override public void onLost(Network network){handler.post(()->networkChanged());}
    };
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    // Seeds the baseline so the first networkWatch tick does not report a change that has not
    // happened.
    lastNetworkAllowed=DownloadNetwork.allowed(this);
    handler.postDelayed(networkWatch, 1_000);
    // Only changes to "downloadWifiOnly" trigger a re-check; other preference keys are ignored.
    networkPreference=(preferences,key)->{
      if("downloadWifiOnly".equals(key)) handler.post(()->networkChanged());
    };
    AppSettings.prefs(this).registerOnSharedPreferenceChangeListener(networkPreference);
  }

  /**
   * Stamps each row with its storage key so update() and queueKey() can write back to the same
   * entry; a row whose put fails is left out.
   */
  List<JSONObject> manualRows() {
    List<JSONObject> rows=new ArrayList<>();
    db.forEach("queue:",(key,value)->{
      try{value.put("queueKey",key);rows.add(value);}catch(Exception ignored){}
    });
    return rows;
  }

  /**
   * A stored key is used only when it has the "queue:" prefix; otherwise the key is rebuilt from
   * the url, so a row carrying "autoqueue:x" with url "u" maps to "queue:u".
   */
  String queueKey(JSONObject item) {
    String key=item==null?"":item.optString("queueKey");
    if(key.startsWith("queue:")) return key;
    return "queue:"+(item==null?"":item.optString("url"));
  }

  /**
   * When the row for current has been removed, a minimal row is synthesized so update() still
   * targets "queue:"+current.
   */
  JSONObject currentQueue() {
    if(current.isEmpty()) return new JSONObject();
    for(JSONObject row:manualRows()) if(current.equals(row.optString("url"))) return row;
    JSONObject row=new JSONObject();
    try{row.put("url",current).put("queueKey","queue:"+current);}catch(Exception ignored){}
    return row;
  }

  /**
   * Created lazily and reused; JavaScript and DOM storage are needed by the extraction script,
   * while file and content access, mixed content and third-party cookies stay off.
   */
  WebView ensureWeb() {
    if(web!=null) return web;
    web=new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    web.setWebViewClient(new WebViewClient(){
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
        // Bumping the generation makes pending poll and evaluateJavascript callbacks drop out
        // before the dead view is used; a crash while the view is idle leaves the current item alone.
        boolean active=webRun==generation;
        if(active) generation++;
        if(active&&!current.isEmpty()) {
          JSONObject row=currentQueue();
          // Only IMAGE_WEB items are marked paused here; other routes keep their stored state
          // while current is cleared.
          if(ContentDownloadSpec.fromQueue(row).plan.route==ContentDownloadPlan.Route.IMAGE_WEB) {
            update(row,"paused","Веб-модуль остановлен. Можно повторить загрузку.");
          }
          current="";
        }
        // The WebView is destroyed and nulled so ensureWeb() builds a fresh one, and returning
        // true tells Android the crash was handled.
        view.destroy();web=null;if(active)handler.post(DownloadService.this::next);return true;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        // Returning true blocks a main-frame navigation when UrlPolicy.site rejects its URL;
        // subframe requests are never overridden.
        return request.isForMainFrame()&&!UrlPolicy.site(request.getUrl().toString());
      }
    });
    return web;
  }

  void notificationContext(JSONObject item, List<JSONObject> rows) {
    DownloadGroupStats stats=DownloadGroupStats.from(rows);
    // The summary reads "done / total" from DownloadGroupStats over the rows passed in.
    notificationQueueSummary=Localization.text(this,"Готово: ")+stats.done+" / "+stats.total;
    if(item==null){notificationWorkTitle="";notificationChapterLabel="";return;}
    String workKey=DownloadQueue.workKey(item);
    String title=item.optString("workTitle");
    // When the queue row has no workTitle, the title falls back to the stored "work:"+workKey
    // record.
    if(title.isEmpty()&&db!=null&&!workKey.isEmpty()) title=db.get("work:"+workKey).optString("title");
    notificationWorkTitle=title;
    notificationChapterLabel=Localization.text(this,
        LibraryUi.chapterDisplayTitle(item));
  }

  /**
   * The current parameter shadows the field, so the indeterminate-progress check below reads
   * this.current.
   */
  Notification notification(String text,int current,int total) {
    PendingIntent open=HubNotifications.action(this,"", "downloads");
    Intent pause=new Intent(this,DownloadService.class).setAction("pause");
    int flags=PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT;
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent that sends the
    // "pause" action back to onStartCommand.
    PendingIntent stop=PendingIntent.getService(this,1201,pause,flags);
    String title=notificationWorkTitle.isEmpty()
        ? Localization.text(this,"Skazka Hub · загрузки")
        : notificationWorkTitle;
    String chapterLine=notificationChapterLabel.isEmpty()
        ? "" : notificationChapterLabel+"\n";
    String body=chapterLine+Localization.text(this,text);
    String description=body+(notificationQueueSummary.isEmpty()
        ? "" : "\n"+notificationQueueSummary);
    // The transfer rate is appended only to the expanded text, not to the collapsed body.
    long rate=DownloadMeter.rate();
    if(rate>0) description+=" · "+android.text.format.Formatter
        .formatFileSize(this,rate)+Localization.text(this,"/с");
    Notification.Builder builder=new Notification.Builder(this,"downloads")
        .setSmallIcon(R.drawable.ic_reader)
        .setContentTitle(title).setContentText(body)
        .setSubText(notificationQueueSummary)
        .setStyle(new Notification.BigTextStyle().bigText(description))
        .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
        .addAction(android.R.drawable.ic_media_pause,
            Localization.text(this,"Пауза"),stop);
    // The settings action appears only when the text contains one of the three listed fragments.
    if(text.contains("Ожидание")||text.contains("Ошибка")||text.contains("мест")) builder
        .addAction(android.R.drawable.ic_menu_preferences,
            Localization.text(this,"Настройки"),
            HubNotifications.action(this,"","settings"));
    // Progress is clamped to [0,total], so current 7 with total 5 shows 5/5; with no total, an
    // active item gets an indeterminate bar and an idle service gets none.
    if(total>0) builder.setProgress(total,Math.max(0,Math.min(current,total)),false);
    else if(!this.current.isEmpty()) builder.setProgress(0,0,true);
    return builder.build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Pause marks every active row paused, cancels the worker and returns START_NOT_STICKY so the
    // system does not restart the service.
    if(intent!=null&&"pause".equals(intent.getAction())) {
      stopped=true;generation++;
      if(task!=null) task.cancel(true);
      for(JSONObject item:manualRows()) {
        if(DownloadQueue.active(item.optString("state")))
          update(item,"paused","");
      }
      stopSelf();return START_NOT_STICKY;
    }
    // After a queue edit, the item in progress is abandoned only when its stored row is no longer
    // "running" or "verifying", for example after it was paused or removed.
    if(intent!=null&&"queue-changed".equals(intent.getAction())
        &&!current.isEmpty()&&!"running".equals(currentQueue().optString("state"))
        &&!"verifying".equals(currentQueue().optString("state"))) {
      generation++;if(task!=null)task.cancel(true);
      if(web!=null)web.stopLoading();current="";
    }
    // Any non-pause start resumes a previously paused service.
    stopped=false;
    if(intent!=null&&"network".equals(intent.getAction())) networkChanged();
    if(current.isEmpty())next();
    return START_REDELIVER_INTENT;
  }
  /**
   * Records the verdict and applies it to the WebView; on loss it abandons the current item and
   * marks it "network", and once the network is allowed again an idle service resumes via next().
   */
  void networkChanged() {
    if(stopped) return;
    boolean allowed=DownloadNetwork.allowed(this);
    lastNetworkAllowed=allowed;
    DownloadNetwork.enforce(this);
    if(web!=null) web.getSettings().setBlockNetworkLoads(!allowed);
    if(!allowed) {
      String waiting=DownloadNetwork.waitingMessage(this);
      generation++;
      if(task!=null) task.cancel(true);
      if(web!=null) web.stopLoading();
      if(!current.isEmpty()) {
        update(currentQueue(),"network",waiting);
        current="";
      }
      // The waiting notification replaces the progress one under the same id, 12.
      getSystemService(NotificationManager.class).notify(12,notification(waiting,0,0));
    } else if(current.isEmpty()) next();
  }

  final Runnable retryWake=()->{
    if(!stopped&&current.isEmpty()) next();
  };

  /**
   * Steps through the candidate checks in order. Each rejected candidate gets a new state and
   * next() is posted rather than called, so other handler messages run between attempts.
   */
  void next() {
    if(stopped) return;
    handler.removeCallbacks(retryWake);
    List<JSONObject> rows=manualRows();
    // Ascending "created" order lets the plan consider older rows first.
    rows.sort((first,second)->Long.compare(first.optLong("created"),second.optLong("created")));
    QueuePlan plan=DownloadQueue.plan(rows,System.currentTimeMillis());
    JSONObject item=DownloadQueue.candidate(rows,plan);
    // No runnable item but a future retry time means sleep until then rather than stop.
    if(item==null&&plan.hasWakeUp()){
      scheduleRetry(plan.wakeAt());
      return;
    }
    if(item==null){
      // The completion sound needs all of the following: not quiet, something downloaded, every
      // row terminal, the sound setting on, and notification permission granted.
      if(!HubNotifications.quiet(this)&&completedAny&&plan.allTerminal()&&AppSettings.prefs(this).getBoolean("downloadSound",false)
          &&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED) {
        NotificationManager manager=getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("downloads-complete","Загрузки завершены",NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(13,new Notification.Builder(this,"downloads-complete")
            .setSmallIcon(R.drawable.ic_reader).setContentTitle("Skazka Hub")
            .setContentText("Загрузки завершены").setAutoCancel(true).build());
      }
      stopSelf();
      return;
    }
    if(DownloadReadGuard.managed(item)&&!DownloadReadGuard.automaticAllowed(this,item)){
      DownloadQueueState.special(db,queueKey(item),"skipped","Глава уже прочитана");
      handler.post(this::next);return;
    }
    ContentDownloadSpec spec=ContentDownloadSpec.fromQueue(item);
    if(UrlPolicy.site(item.optString("url"))&&!SourceConnections.urlEnabled(this,item.optString("url"))){
      update(item,"paused","Источник отключён");handler.post(this::next);return;
    }
    boolean runnableText=spec.downloadableNow()||ContentDownloadExecutors.available(spec.plan);
    if(!runnableText){
      update(item,"error",spec.errorMessage());handler.post(this::next);return;
    }
    // Rows still "waiting" are marked "network" so they show why they are held; networkChanged()
    // then posts the waiting notification.
    if(!DownloadNetwork.allowed(this)) {
      for(JSONObject row:rows) {
        if("waiting".equals(row.optString("state")))
          update(row,"network",DownloadNetwork.waitingMessage(this));
      }
      networkChanged();
      return;
    }
    notificationContext(item, rows);
    current=item.optString("url");
    // run snapshots the new generation, and every callback of this attempt compares against it
    // before touching state.
    long run=++generation;
    if(sourceRoute(spec.plan.route)){
      JSONObject record=ContentDownloadExecutors.findExisting(this,spec.plan);
      // An existing content record counts as done without downloading, and completedAny stays
      // unchanged.
      if(record!=null){rememberContent(item,record);update(item,"done","");current="";handler.post(this::next);return;}
      update(item,"running","");
      getSystemService(NotificationManager.class).notify(12,notification("Получение контента",0,0));
      runSource(item,run,spec);return;
    }
    // A chapter already in the store by URL is marked done without a new download.
    if(store.findUrl(current)!=null) {
      update(item,"done","");current="";handler.post(this::next);return;
    }
    update(item,"running","");
    getSystemService(NotificationManager.class).notify(12,notification("Получение главы",
        item.optInt("pagesDone"),item.optInt("pagesTotal")));
    tryCache(item,run);
  }

  void rememberContent(JSONObject item,JSONObject record){
    DownloadQueueState.rememberContent(db,queueKey(item),record);
  }

  void contentChanged(JSONObject item,JSONObject record){
    // The queue item's work key wins; the produced record is only a fallback, and with neither no
    // library refresh is triggered.
    String workKey=DownloadQueue.workKey(item);
    if(workKey.isEmpty()) workKey=DownloadQueue.workKey(record);
    if(!workKey.isEmpty()) {
      LocalState.contentChanged(workKey);
      ChapterUpdates.reconcileSoon(this);
    }
  }

  /**
   * Only TEXT_SOURCE and MIXED_SOURCE go through runSource; every other route takes tryCache.
   */
  static boolean sourceRoute(ContentDownloadPlan.Route route){
    return route==ContentDownloadPlan.Route.TEXT_SOURCE
        ||route==ContentDownloadPlan.Route.MIXED_SOURCE;
  }
  void runSource(JSONObject item,long run,ContentDownloadSpec spec){
    task=worker.submit(()->{
      try{
        // The executor's cancel check turns true once the service stops, a newer generation starts
        // or the worker thread is interrupted.
        JSONObject record=ContentDownloadExecutors.execute(this,spec.plan,()->stopped||run!=generation||Thread.currentThread().isInterrupted(),(done,total)->{
          if(run==generation) DownloadQueueState.bytes(db,queueKey(item),done,total);
          // Long byte counts outside the int range fall back to 0, so a total of 3_000_000_000
          // gives max 0 and an indeterminate bar.
          int max=total>0&&total<=Integer.MAX_VALUE?(int)total:0;
          int now=done>=0&&done<=Integer.MAX_VALUE?(int)done:0;
          getSystemService(NotificationManager.class).notify(12,notification("Данные: "+done+(total>0?" / "+total:""),now,max));
        });
        handler.post(()->{
          if(!stopped&&run==generation){
            // rememberContent must precede update(), because update() checks the stored row's
            // contentId before accepting "done".
            rememberContent(item,record);contentChanged(item,record);completedAny=true;
            update(item,"done","");current="";handler.post(this::next);
          }
        });
      }catch(Exception exception){
        handler.post(()->{if(!stopped&&run==generation)failed(item,exception,"download_content");});
      }
    });
  }

  JSONObject downloadChapter(JSONObject item,JSONObject chapter,String agent,ChapterStore.Progress progress) throws Exception{
    // Reserve items download under a budget taken from OfflineReserve.remaining.
    return item.optBoolean("reserve")
        ? store.downloadBudgeted(chapter,agent,progress,OfflineReserve.remaining(this,item))
        : store.download(chapter,agent,progress);
  }

  // Tries the content cache, then the source pages, and finally falls back to the web view.
  void tryCache(JSONObject item,long run) {
    // The URL is captured before submitting because the main thread may clear current while the
    // worker runs.
    String url=current;
    task=worker.submit(()->{
      JSONObject saved=null;
      try {
        JSONObject fallback=new JSONObject().put("url",url)
            .put("title",item.optString("title","Глава"))
            .put("workTitle",ContentCacheClient.localWorkTitle(this,url));
        // Reserve items never restore from the cache, and cache exceptions are swallowed so the
        // source-page step still runs.
        if(!item.optBoolean("reserve")) {
          saved=new ContentCacheClient(this).tryRestore(store,fallback,(done,total)->{
            if(run==generation) DownloadQueueState.pages(db,queueKey(item),done,total);
            getSystemService(NotificationManager.class).notify(12,notification("Кэш: "+done+" / "+total,done,total));
          });
        }
      } catch(Exception ignored) {}
      if(saved==null&&!stopped&&run==generation&&!Thread.currentThread().isInterrupted()){
        boolean sourcePage=false;
        try{
          JSONObject chapter=ReaderSourcePages.load(this,item);
          chapter.put("title",item.optString("title","Глава"))
              .put("workTitle",ContentCacheClient.localWorkTitle(this,url));
          // sourcePage separates a failed page load from a failed chapter download.
          sourcePage=true;
          saved=downloadChapter(item,chapter,InstalledVersion.sourceUserAgent(this),new ChapterStore.Progress(){
            @Override public void update(int done,int total){
              if(run==generation) DownloadQueueState.pages(db,queueKey(item),done,total);
              getSystemService(NotificationManager.class).notify(12,notification("Страницы: "+done+" / "+total,done,total));
            }
            @Override public void verifying(){
              if(run==generation) DownloadService.this.update(item,"verifying","");
            }
          });
        }catch(ReserveBudget.Pause pause){
          handler.post(()->{if(!stopped&&run==generation)failed(item,pause,"download_pages");});return;
        }catch(SourceHttp.ChapterUnavailable unavailable){
          handler.post(()->{if(!stopped&&run==generation)failed(item,unavailable,"download_list");});return;
        }catch(Exception exception){
          if(Thread.currentThread().isInterrupted()||stopped||run!=generation) return;
          // Failures are reported only after pages loaded or for ApiSourceUrls sites; other
          // failures fall through to the WebView.
          if(sourcePage||ApiSourceUrls.site(url)){
            // Cached source pages are dropped only while the network is allowed, so an offline
            // failure keeps them.
            if(DownloadNetwork.allowed(this)) ReaderSourcePages.forget(url);
            handler.post(()->{if(!stopped&&run==generation)failed(item,exception,"download_pages");});return;
          }
        }
      }
      JSONObject result=saved;
      handler.post(()->{
        if(stopped||run!=generation) return;
        if(result!=null){
          contentChanged(item,result);completedAny=true;update(item,"done","");current="";handler.post(this::next);
        } else{
          // Network loads are unblocked in case networkChanged() blocked them earlier, then
          // polling starts at attempt 0.
          ensureWeb().getSettings().setBlockNetworkLoads(false);
          webRun=run;web.loadUrl(url);poll(item,run,0);
        }
      });
    });
  }

  void scheduleRetry(long wakeAt){
    // The delay is at least 250 ms and the seconds shown round up, so a wake 1200 ms ahead shows 2
    // s and a past wake shows 1 s.
    long delay=Math.max(250,wakeAt-System.currentTimeMillis());
    long seconds=Math.max(1,(delay+999)/1_000);
    getSystemService(NotificationManager.class).notify(12,
        notification("Повтор через "+seconds+" сек",0,0));
    // Any earlier pending wake is replaced, so only one retryWake is ever scheduled.
    handler.removeCallbacks(retryWake);
    handler.postDelayed(retryWake,delay);
  }

  String extractionScript() throws Exception {
    try(InputStream input=getAssets().open("extract.js")) {
      String base=new String(Streams.read(input),StandardCharsets.UTF_8);
      String config=GroupleSources.require(current).chapterExtractionJson().toString();
      // The asset expression is wrapped in a function that first defines the site config constant
      // taken from GroupleSources for current.
      return "(function(){const __SKAZKA_EXTRACT_CONFIG="+config+";return "+base+"})()";
    }
  }
  // Runs the extraction script in the web view every 700 ms, giving up after 60 attempts.
  void poll(JSONObject item,long run,int attempt) {
    // Sixty attempts 700 ms apart give the page about 42 seconds to expose a complete chapter.
    if(stopped||run!=generation) return;
    if(attempt>=60) {
      SkazkaReporter.error(this,"download_queue",new IOException("page_list_unavailable"),"download_list");
      failed(item,"Не удалось получить страницы. Проверьте интернет или откройте главу на сайте.");return;
    }
    handler.postDelayed(()->{
      if(stopped||run!=generation) return;
      try {
        web.evaluateJavascript(extractionScript(),result->{
          if(stopped||run!=generation) return;
          try {
            // evaluateJavascript delivers a JSON-encoded value; the tokener unwraps it to the
            // script's string, which is then parsed as an object.
            Object value=new JSONTokener(result).nextValue();
            JSONObject data=new JSONObject((String)value);
            // Polling continues while the data is incomplete or describes a URL other than
            // current.
            if(!data.optBoolean("complete")||!UrlPolicy.chapterUrl(data.getString("url")).equals(current)) {
              poll(item,run,attempt+1);return;
            }
            GroupleSources.Site source=GroupleSources.forUrl(current);
            data.put("sourceId",source.id).put("contentKind",source.kind.name());
            // The chapter download reuses the WebView's user agent.
            String agent=web.getSettings().getUserAgentString();
            webRun=0;
            task=worker.submit(()->{
              try {
                JSONObject saved=downloadChapter(item,data,agent,new ChapterStore.Progress(){
              @Override public void update(int done,int total){
                if(run==generation) DownloadQueueState.pages(db,queueKey(item),done,total);
                getSystemService(NotificationManager.class).notify(12,notification("Страницы: "+done+" / "+total,done,total));
              }
              @Override public void verifying(){
                if(run==generation){DownloadService.this.update(item,"verifying","");getSystemService(NotificationManager.class).notify(12,notification("Проверка главы",item.optInt("pagesTotal"),item.optInt("pagesTotal")));}
              }
            });
            handler.post(()->{
              if(!stopped&&run==generation){contentChanged(item,saved);completedAny=true;update(item,"done","");current="";handler.post(this::next);}
            });
              } catch(Exception exception) {
                handler.post(()->{if(!stopped&&run==generation) failed(item,exception,"download_pages");});
              }
            });
          } catch(Exception ignored) { poll(item,run,attempt+1); }
        });
      } catch(Exception ignored) { failed(item,"Не удалось открыть загрузчик"); }
    },700);
  }

  /**
   * Reports the error, then branches on its type: budget pauses, chapter-unavailable backoff, or
   * the generic retry path.
   */
  void failed(JSONObject item,Exception exception,String stage) {
    SkazkaReporter.error(this,"download_queue",exception,stage);
    if(exception instanceof ReserveBudget.Pause){
      update(item,"paused",exception.getMessage());
      // The pause message uses id 14, so it survives the next update of notification 12.
      getSystemService(NotificationManager.class).notify(14,
          notification(exception.getMessage(),item.optInt("pagesDone"),item.optInt("pagesTotal")));
      current="";handler.post(this::next);return;
    }
    if(exception instanceof SourceHttp.ChapterUnavailable){
      if(!DownloadNetwork.allowed(this)){networkChanged();return;}
      String key=queueKey(item);JSONObject row=db.get(key);
      try{
        // Retries are capped at 12, and the delay is 15 minutes shifted left by at most 2, giving
        // 15, 30 and then 60 minutes.
        int retries=Math.min(12,row.optInt("availabilityRetries")+1);
        long delay=Math.min(60*60_000L,15*60_000L<<Math.min(2,retries-1));
        row.put("state","retry").put("availabilityRetries",retries)
            .put("retryAt",System.currentTimeMillis()+delay)
            .put("error","Сайт пока не отдаёт эту главу. Проверим доступность автоматически.")
            .put("errorKind","chapter_unavailable")
            .put("updatedAt",System.currentTimeMillis());
        db.put(key,row);
      }catch(org.json.JSONException ignored){update(item,"error",exception.getMessage());}
      current="";handler.post(this::next);return;
    }
    failed(item,exception.getMessage());
  }

  void failed(JSONObject item,String message) {
    // While offline, the failure is treated as a network wait instead of counting as a retry.
    if(!DownloadNetwork.allowed(this)) {
      networkChanged();
      return;
    }
    String key=queueKey(item);
    String safeMessage=message==null
        ? "Не удалось скачать главу" : message;
    // afterFailure decides between retry and error; only ERROR overwrites the row with the final
    // message.
    DownloadState state=DownloadQueueState.afterFailure(db,key,
        "Повтор после ошибки: "+(message==null?"нет соединения":message));
    if(state==DownloadState.ERROR) {
      DownloadQueueState.transition(db,key,"error",safeMessage);
    }
    current="";handler.post(this::next);
  }

  /**
   * Source routes count as downloaded when ContentStore finds the stored contentId; others need
   * chapter.json in the folder keyed by the canonical URL.
   */
  boolean downloaded(JSONObject item){
    try{
      if(sourceRoute(ContentDownloadSpec.fromQueue(item).plan.route)){
        String id=item.optString("contentId");
        return !id.isEmpty()&&new ContentStore(this).find(id)!=null;
      }
      return new File(store.folder(ChapterStore.id(DownloadQueue.canonical(item.optString("url")))),"chapter.json").isFile();
    }catch(Exception ignored){return false;}
  }
  /**
   * A "done" state without saved data deletes the row instead, and the check reads the stored row
   * rather than the passed item.
   */
  void update(JSONObject item,String state,String error) {
    String key=queueKey(item);
    JSONObject current=db.get(key);
    if("done".equals(state)&&!downloaded(current)){
      db.remove(key);
      return;
    }
    DownloadQueueState.transition(db,key,state,error);
  }
  @Override public void onTimeout(int startId,int fgsType) {
    stopped=true;
    // Only "running" rows are paused when the foreground time limit is hit; waiting rows stay as
    // they are.
    for(JSONObject item:manualRows()) if("running".equals(item.optString("state"))) update(item,"paused","Android приостановил длительную загрузку");
    stopSelf();
  }
  @Override public void onDestroy() {
    stopped=true;running=false;
    if(networkCallback!=null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    if(networkPreference!=null) AppSettings.prefs(this).unregisterOnSharedPreferenceChangeListener(networkPreference);
    // Bumping the generation and clearing the handler stops networkWatch, retryWake and pending
    // polls before the worker and WebView are torn down.
    generation++;handler.removeCallbacksAndMessages(null);
    if(task!=null) task.cancel(true);worker.shutdownNow();
    if(web!=null){web.stopLoading();web.destroy();}
    stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();
  }

  /**
   * Static entry point that writes new queue rows and starts the service. It first indexes
   * existing rows by content key so that duplicates of active or saved content are skipped.
   */
  static void enqueue(Context context,JSONArray items) {
    LocalState db=new LocalState(context);
    JSONArray added=new JSONArray();
    Map<String,List<JSONObject>> existingByContent=new HashMap<>();
    DownloadQueue.visitRows(context,row->{
      String key=LibraryUi.contentKey(row);
      if(!key.isEmpty())
          existingByContent.computeIfAbsent(key,ignored->new ArrayList<>()).add(row);
    });
    boolean any=false;
    for(int index=0;index<items.length();index++) {
      JSONObject source;
      ContentDownloadSpec spec;
      String url;
      long now;
      try {
        source=items.getJSONObject(index);
        if(UrlPolicy.site(source.optString("url"))
            &&!SourceConnections.urlEnabled(context,source.optString("url"))) continue;
        spec=ContentDownloadSpec.fromItem(source);
        if(!spec.downloadableNow()&&!ContentDownloadExecutors.available(spec.plan)) continue;
        url=spec.canonicalUrl();
        if(url.isEmpty()) continue;
        // Adding the index keeps items from one batch in their given order when next() sorts by
        // "created".
        now=System.currentTimeMillis()+index;
      } catch(Exception ignored) { continue; }
      try {
        JSONObject item=spec.queueRecord(now);
        String contentKey=LibraryUi.contentKey(item);
        String origin=source.optString("downloadOrigin","manual");
        item.put("downloadOrigin",origin);
        List<String> staleRows=new ArrayList<>();
        List<JSONObject> existing=existingByContent.getOrDefault(
            contentKey,new ArrayList<>());
        boolean alreadyRunning=false;
        for(JSONObject old:existing) {
            String oldState=old.optString("state");
            String oldKey=old.optString("queueKey");
            if(DownloadQueue.active(oldState)
                    ||("done".equals(oldState)&&DownloadQueue.saved(context,old))) {
                alreadyRunning=true;
                break;
            }
            // Paused or errored "autoqueue:" rows and "done" rows with no saved data are removed
            // before the new row is written.
            if(("paused".equals(oldState)||"error".equals(oldState))
                    &&oldKey.startsWith("autoqueue:")) staleRows.add(oldKey);
            if("done".equals(oldState)&&!DownloadQueue.saved(context,old)) staleRows.add(oldKey);
        }
        if(alreadyRunning) continue;
        for(String oldKey:staleRows){
          db.remove(oldKey);
          existing.removeIf(old->oldKey.equals(old.optString("queueKey")));
        }
        JSONObject current=db.get("queue:"+url);
        String state=current.optString("state");
        // An existing "queue:" row is overwritten only when it sits in one of the listed resting
        // states.
        if(current.has("url")&&!Arrays.asList("paused","error","cancelled","skipped","manual")
            .contains(state)) continue;
          item.put("state","waiting").put("error","");
          String key="queue:"+url;db.put(key,item);item.put("queueKey",key);
          // Registering the new row lets later items in the same batch see it.
          if(!contentKey.isEmpty())
            existingByContent.computeIfAbsent(contentKey,ignored->new ArrayList<>()).add(item);
          added.put(item);any=true;
      } catch(Exception ignored) {}
    }
    if(any) {
      SharedOfflineLibrary.publish(context,added);
      // Starting the service is skipped while the "paused" preference is set, and a failed start
      // is swallowed.
      if(!ChapterUpdates.prefs(context)
          .getBoolean("paused",false)) {
        try { context.startForegroundService(new Intent(context,DownloadService.class)); }
        catch(RuntimeException exception) { }
      }
    }
  }
}
