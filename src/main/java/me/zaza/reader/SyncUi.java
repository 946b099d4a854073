/*
 * Renders the account synchronization screen and keeps it current while it stays open. show() lays
 * out the fixed labels and buttons, then starts a self-reposting Runnable that calls refresh()
 * once a second. refresh() reads the stored sync and import state on the single IO thread into a
 * Snapshot of capped DisplayRow lists, and posts it back to the main thread. There apply() fills
 * the labels and progress bar, reuses or removes Row cards keyed by work id, and keeps the visible
 * content anchored while rows above it change. The shared fields list, generation, account,
 * loading and conflictsOnly let a result be dropped when the screen was rebuilt, the account
 * changed or the filter flipped before it arrived.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncUi {
    /**
     * Static, so every SyncUi instance shares one worker thread and builds run one at a time in
     * submission order.
     */
    static final ExecutorService IO=Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final LibraryUi ui;
    final LocalState db;
    /**
     * Work id to its on-screen card, reused across refreshes so existing views are updated in
     * place; apply() drops entries whose work is no longer in the snapshot.
     */
    final Map<String,Row>rows=new LinkedHashMap<>();
    LinearLayout list;
    LinearLayout items;
    ScrollView scroll;
    Button more;
    Button conflictReview,importIssues,syncNow;
    TextView summary;
    TextView runReport;
    TextView importState;
    TextView counts;
    TextView importReport;
    TextView skipped;
    ProgressBar progress;
    TextView empty;
    String account;
    /**
     * Copy of activity.openGeneration taken in show(); when the two differ, a newer screen has
     * been opened and refresh, apply and the ticker stop touching these views.
     */
    long generation;
    /**
     * True from the moment a background build is queued until its posted result runs, so
     * one-second ticks do not pile up builds on the IO thread.
     */
    boolean loading;
    /**
     * True while a finger is on the scroll view; apply() skips restoring the scroll offset then,
     * so it does not fight the user.
     */
    boolean touching;
    boolean conflictsOnly;
    /**
     * Cap applied separately to the choice-required list and to the other rows; "show more" raises
     * it by 50 and toggling the conflict filter resets it to 50.
     */
    int limit=50;
    /**
     * Import state from the last applied snapshot, so the details dialog lists the same issues the
     * screen counted.
     */
    JSONObject latestImport=new JSONObject();

    SyncUi(MainActivity activity){this.activity=activity;ui=activity.library;db=new LocalState(activity);}

    /**
     * Builds a new object holding only the listed keys plus the computed contentCheckPending flag;
     * this reduced state is what Row.update and the resolve buttons receive. Absent keys stay
     * absent, so later optString and has calls see empty text and false.
     */
    static JSONObject displayState(JSONObject source){
        JSONObject state=new JSONObject();
        for(String key:new String[]{"account","work","local","remote","revision","dirty",
                "error","errorKind","checkedAt","pendingPosition","retryAt"})
            if(source.has(key))try{state.put(key,source.get(key));}catch(JSONException keep){}
        try{state.put("contentCheckPending",SyncPlan.contentCheckPending(source));}
        catch(JSONException keep){}
        return state;
    }

    void show(){
        // The screen is built only when require returns true; show itself is handed over as the
        // callback.
        if(!SkazkaFeatureUi.require(activity,"Синхронизация закладок",ui.accountBack,this::show))return;
        SkazkaFeatureUi.watch(activity,"Синхронизация закладок",
                SkazkaFeatureUi.state(activity,"Синхронизация закладок"),this::show);
        // Cards from a previous build belong to the old list, so they are forgotten; loading is
        // cleared so a build still pending for the old list cannot block the first refresh of this
        // one, and that old result is discarded because list no longer matches.
        rows.clear();
        loading=false;
        list=ui.screen("ReadManga · синхронизация",
                SourceAccounts.enabled(activity,"zazaza")
                        ?"Обмен с сайтом включён":"Обмен с сайтом выключен");
        ui.setBack(ui.accountBack);
        account=new SessionStore(activity).account();
        generation=activity.openGeneration;
        scroll=(ScrollView)list.getParent();
        // Only records whether a finger is down; returning false lets the ScrollView handle the
        // event normally.
        scroll.setOnTouchListener((view,event)->{
            touching=event.getActionMasked()!=MotionEvent.ACTION_UP&&event.getActionMasked()!=MotionEvent.ACTION_CANCEL;
            return false;
        });
        label(list,account.isEmpty()?"Аккаунт сайта не подключён":"Аккаунт сайта подключён",16,0xff9cdecb);
        // Shared by the sign-in and refresh-sign-in buttons: it switches the sync preference on
        // before opening the site's sign-in page.
        Runnable connect=()->{
            AppSettings.prefs(activity).edit().putBoolean("syncEnabled",true).apply();
            activity.showSite("https://3.grouple.co/internal/auth");
        };
        // Without an account only the sign-in button is shown; the status labels, the row
        // container and the ticker exist only in the else branch, and refresh is not started here.
        if(account.isEmpty())ui.action(list,"Войти на сайте",connect);
        else{
            summary=label(list,"",13,0xffa2b2bc);
            summary.setContentDescription("Состояние фоновой синхронизации");
            runReport=label(list,"",14,0xff9cdecb);
            // Flips between all pending rows and rows needing a choice, restarts paging at 50, and
            // scrolls to the top after the rebuilt content has been laid out.
            conflictReview=ui.action(list,"Разобрать конфликты",()->{
                conflictsOnly=!conflictsOnly;
                limit=50;
                refresh();
                scroll.post(()->scroll.smoothScrollTo(0,0));
            });
            conflictReview.setTag("hub:sync-conflicts");
            progress=new ProgressBar(activity,null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            list.addView(progress);
            importReport=label(list,"",14,0xffa2b2bc);
            ui.action(list,"История синхронизаций",this::history);
            label(list,"Сначала отправляется новый прогресс чтения. Недавно проверенные "
                    +"произведения пропускаются — их количество указано отдельно.",13,0xffa2b2bc);
            importState=label(list,"",14,0xffa2b2bc);
            counts=label(list,"",14,0xffa2b2bc);
            skipped=label(list,"",14,0xffa2b2bc);
            // Stays hidden until apply() finds a non-empty issues array in the import state.
            importIssues=ui.action(list,importText("hub.import_report.details"),this::importDetails);
            importIssues.setVisibility(View.GONE);
            importIssues.setTag("hub:import-issues");

            // When offline nothing is queued, only a toast is shown; otherwise a manual run is
            // queued and refresh runs at once so the button can switch to its running state.
            syncNow=ui.action(list,"Синхронизировать сейчас",()->{
                if(!SyncStatus.online(activity)){activity.toast("Нет подключения к интернету. Прогресс сохранён.");return;}
                SyncEngine.manual(activity);
                activity.toast("Проверка поставлена в очередь");
                refresh();
            });
            ui.action(list,"Обновить вход",connect);
            // Offered only while background sync is off.
            if(!AppSettings.background(activity))
                ui.action(list,"Включить автоматическую синхронизацию",()->{
                    AppSettings.background(activity,true);
                    ui.sync();
                });
            ui.action(list,"Действия с аккаунтом ▾",()->ui.choices("Аккаунт",
                    new String[]{"Импортировать закладки повторно","Отключить аккаунт"},
                    ()->{BookmarkImport.retry(activity);activity.toast("Импорт запущен");},
                    ()->new AlertDialog.Builder(activity).setTitle("Отключить аккаунт?")
                            .setMessage("Скачанные главы и библиотека останутся на телефоне.")
                            .setPositiveButton("Отключить",(dialog,which)->{
                                // Disconnect turns the sync preference off, clears the stored
                                // session for the site host and cancels the scheduled jobs with
                                // ids 500 and 501; downloaded chapters and the library are not
                                // touched here.
                                AppSettings.prefs(activity).edit()
                                        .putBoolean("syncEnabled",false).apply();
                                new SessionStore(activity).clearHost("a.zazaza.me");
                                activity.getSystemService(android.app.job.JobScheduler.class).cancel(500);
                                activity.getSystemService(android.app.job.JobScheduler.class).cancel(501);
                                ui.sync();
                            }).setNegativeButton("Отмена",null).show()));
            // The label is picked when the screen is built; the tap flips ui.syncShowAll and calls
            // ui.sync().
            ui.action(list,ui.syncShowAll?"Показать только ожидающие и ошибки":"Показать все произведения",()->{
                ui.syncShowAll=!ui.syncShowAll;ui.sync();
            });
            items=new LinearLayout(activity);
            items.setOrientation(LinearLayout.VERTICAL);
            list.addView(items);
            // Raises the cap for both row groups by 50 and rebuilds the list.
            more=ui.action(list,"Показать ещё 50",()->{limit+=50;refresh();});
            empty=label(list,"Нет произведений, требующих действий.",14,0xffa2b2bc);
            refresh();
            // Captured so the ticker can tell that show() ran again: it stops once list is
            // replaced, the generation moves on, the activity is destroyed or the list is
            // detached, and there is no separate cancel.
            LinearLayout watchedList=list;
            long watchedGeneration=generation;
            // Refresh once a second while this screen stays open; a changed account rebuilds the screen.
            list.post(new Runnable(){
                @Override public void run(){
                    if(activity.isDestroyed()||list!=watchedList||watchedGeneration!=activity.openGeneration
                            ||!watchedList.isAttachedToWindow())return;
                    // A different signed-in account ends this ticker and hands off to ui.sync()
                    // instead of refreshing with the old account.
                    if(!account.equals(new SessionStore(activity).account())){ui.sync();return;}
                    refresh();
                    // Reposted after every tick whether or not refresh started a build, since
                    // refresh returns early while a build is in flight.
                    activity.handler.postDelayed(this,1000L);
                }
            });
        }
    }

    /**
     * Creates a padded text view, appends it to the layout, and sets its text through set() so it
     * is localized.
     */
    TextView label(LinearLayout layout,String text,int sp,int color){
        TextView view=ui.text("",sp,color);
        view.setPadding(0,ui.dp(5),0,ui.dp(9));
        layout.addView(view);
        set(view,text);
        return view;
    }

    /**
     * Text goes through Localization first, and setText is called only when the localized result
     * differs, so the one-second refresh does not reset unchanged labels.
     */
    void set(TextView view,String text){
        String localized=Localization.text(activity,text);
        if(!localized.contentEquals(view.getText()))view.setText(localized);
    }

    /**
     * Empty text hides the view entirely (GONE) and any other text shows it; the test uses the
     * text before localization, and visibility changes only when it differs.
     */
    void optional(TextView view,String text){
        set(view,text);
        int visibility=text.isEmpty()?View.GONE:View.VISIBLE;
        if(view.getVisibility()!=visibility)view.setVisibility(visibility);
    }

    void refresh(){
        if(loading||list==null||!list.isAttachedToWindow()||generation!=activity.openGeneration)return;
        // Skip rebuilding while the scroll indicator is being dragged; the next tick catches up.
        if(scroll instanceof HubScrollView
                &&((HubScrollView)scroll).indicator.dragging)return;
        // Raised before the task is queued and cleared only by the posted result or error handler
        // for this same list.
        loading=true;
        // Main-thread state is copied into locals so the background build uses one consistent set
        // of values; the posted result compares them with the live fields again.
        LinearLayout renderList=list;
        String renderAccount=account;
        boolean showAll=ui.syncShowAll;
        boolean reviewOnly=conflictsOnly;
        int visibleLimit=limit;
        IO.execute(()->{
            try{
                Snapshot snapshot=new Snapshot();
                snapshot.summary=SyncStatus.summary(activity);
                snapshot.run=SyncRun.read(activity,renderAccount);
                snapshot.importing=db.get("import:"+renderAccount);
                String prefix="sync:"+renderAccount+":";
                snapshot.positions=db.count(prefix);
                List<DisplayRow> problems=new ArrayList<>();
                List<DisplayRow> active=new ArrayList<>();
                List<SyncRunPolicy.Row>rows=new ArrayList<>();
                // One-element array so the lambda can increment the count of matching rows.
                int[] matched={0};
                // Every stored state is counted toward conflicts and confirmations whatever its
                // visibility. In conflict-review mode only rows requiring a choice match;
                // otherwise rows match when show-all is on, or they are dirty, in conflict, in
                // error, or never checked. Choice-required rows go to problems and the rest to
                // active, each list capped at visibleLimit on its own.
                db.forEach(prefix,(work,state)->{
                    List<DisplayRow>target=problems;
                    // Rows chosen by SourceConnections are handed to reconcileRows whether or not
                    // they are visible on screen.
                    if(SourceConnections.syncRow(activity,state))rows.add(new SyncRunPolicy.Row(state));
                    boolean conflict=SyncPlan.hasConflict(state);
                    if(SyncPlan.requiresChoice(state))snapshot.conflicts++;
                    if(SyncPlan.confirmationPending(state))snapshot.confirmations++;
                    boolean visible=reviewOnly?SyncPlan.requiresChoice(state):showAll||
                            state.optBoolean("dirty")||conflict||
                            !SyncStatus.error(state).isEmpty()||!state.has("checkedAt");
                    if(!visible)return;
                    matched[0]++;
                    if(!SyncPlan.requiresChoice(state))target=active;
                    if(target.size()<visibleLimit)
                        target.add(new DisplayRow(displayState(state),conflict));
                });
                SyncRunPolicy.reconcileRows(snapshot.run,rows);
                snapshot.runReport=SyncRun.describe(activity,snapshot.run);
                // Choice-required rows come first, then other rows fill up to the cap. Example:
                // limit 50, 30 problem rows and 40 active matches gives 30 + 20 = 50 records and
                // remaining = 70 - 50 = 20, so the "show more" button appears.
                snapshot.records.addAll(problems);
                for(DisplayRow row:active)if(snapshot.records.size()<visibleLimit)snapshot.records.add(row);
                snapshot.remaining=Math.max(0,matched[0]-snapshot.records.size());
                activity.handler.post(()->{
                    // Cleared only for the list that started the build; if the screen was rebuilt,
                    // show() has already reset the flag.
                    if(this.list==renderList)loading=false;
                    // The result is thrown away if the activity is gone, the list was replaced or
                    // detached, the generation moved on, the filter was toggled during the build,
                    // or another account is signed in.
                    if(activity.isDestroyed()||this.list!=renderList||!renderList.isAttachedToWindow()||generation!=activity.openGeneration
                            ||reviewOnly!=conflictsOnly||!renderAccount.equals(new SessionStore(activity).account()))return;
                    // Re-check here too: the background build may have spanned a drag.
                    if(scroll instanceof HubScrollView
                            &&((HubScrollView)scroll).indicator.dragging)return;
                    apply(snapshot);
                });
            }catch(Exception problem){
                // On a failed build the summary shows a retry message and the next tick tries
                // again, because loading is cleared here.
                activity.handler.post(()->{
                    if(this.list==renderList)loading=false;
                    if(this.list!=renderList||generation!=activity.openGeneration)return;
                    set(summary,"Не удалось обновить состояние. Проверка будет повторена.");
                });
            }
        });
    }
    /**
     * One card per work, created on first appearance and updated on every apply. latest always
     * holds the newest reduced state, so the keep-phone and accept-site buttons resolve against
     * current data rather than the state from when the card was built.
     */
    final class Row{
        final LinearLayout box=new LinearLayout(activity);
        final TextView title,status,positions,retry;
        final Button metadata,phone,site;
        JSONObject latest;
        /**
         * The box is appended to items at the end; apply() moves it to its sorted position
         * afterwards.
         */
        Row(String work){
            box.setOrientation(LinearLayout.VERTICAL);
            items.addView(box);
            title=label(box,"",17,0xffedf2f2);
            status=label(box,"",14,0xffa2b2bc);
            metadata=ui.action(box,"Открыть произведение",()->{
                ui.workBack=SyncUi.this::show;
                ui.details(work);
            });
            positions=label(box,"",12,0xffa2b2bc);
            retry=label(box,"",12,0xffa2b2bc);
            phone=ui.action(box,"Оставить позицию телефона",()->ui.resolve(latest,true));
            site=ui.action(box,"Принять позицию сайта",()->ui.resolve(latest,false));
        }
        void update(JSONObject state,boolean conflict){
            latest=state;
            String work=state.optString("work");
            String error=SyncStatus.error(state);
            // Phone and site choices are offered only for conflicts not waiting on a content check.
            boolean contentCheck=state.optBoolean("contentCheckPending");
            boolean conflictUi=conflict&&!contentCheck;
            // The title comes from the cached work entry when there is one, otherwise the raw work
            // id is shown.
            JSONObject cached=ui.workCache.get("work:"+work);
            set(title,cached==null?work:cached.optString("title",work));
            // Chosen in priority order: conflict, then error, then dirty (auto-sync text when a
            // pending position exists, otherwise waiting-to-send), then checked, then awaiting the
            // first check.
            String reason=conflict
                    ?"Позиция изменилась на телефоне и на сайте"
                    :!error.isEmpty()?"Проверка не завершена"
                    :state.optBoolean("dirty")?!state.optString("pendingPosition").isEmpty()
                        ?"Прогресс синхронизируется автоматически"
                        :"Изменения ожидают отправки":
                    state.has("checkedAt")?"Позиция сверена":
                    "Ожидает первой сверки";
            // Special cases replace that text: a pending content check wins, then a conflict with
            // the "content" error, then a conflict whose local and remote links differ.
            if(contentCheck)reason="Проверяем, ведут ли ссылки к одним и тем же страницам."
                    +" Выбирать позицию не требуется.";
            else if(conflict&&error.equals("content"))
                reason="Нужно выбрать издание с подходящим составом страниц.";
            else if(conflict&&SyncPolicy.differentTranslation(state.optString("local"),state.optString("remote")))
                reason="Ссылки на главу различаются. Совпадение состава страниц ещё не подтверждено.";
            // Applied last, so for a non-conflict row with a pending position, differing links and
            // matching coordinates it replaces every earlier text, including the content-check
            // one.
            if(!conflict&&!state.optString("pendingPosition").isEmpty()
                    &&SyncPolicy.differentTranslation(state.optString("local"),state.optString("remote"))
                    &&SyncContentMatch.coordinates(state.optString("local"),state.optString("remote")))
                reason="Запрос отправлен. Приложение само проверит запись на сайте.";
            set(status,reason+(error.isEmpty()?"":"\n"+SyncStatus.help(error)));
            // The open-work button is shown only for the "metadata" error.
            metadata.setVisibility(error.equals("metadata")?View.VISIBLE:View.GONE);
            // Hidden when there is neither a pending position nor a content check. Otherwise a
            // future retryAt shows its date, and a past or missing one (optLong gives 0) shows the
            // waiting-for-automatic-check text.
            optional(retry,state.optString("pendingPosition").isEmpty()&&!contentCheck?"":state.optLong("retryAt")
                    >System.currentTimeMillis()
                    ?Localization.text(activity,"Повторная проверка — не раньше")+": "
                    +SyncStatus.date(state.optLong("retryAt")):
                    "Ожидается автоматическая проверка");
            // Phone and site positions are listed for conflicts, pending positions and the
            // "unconfirmed" error; with any error the site value is labelled as the saved
            // position.
            optional(positions,conflict||!state.optString("pendingPosition").isEmpty()
                    ||error.equals("unconfirmed")
                    ?"Телефон: "+SyncStatus.position(state.optString("local"))+"\n"
                    +(error.isEmpty()?"Сайт: ":"Сайт (сохранённая позиция): ")
                    +SyncStatus.position(state.optString("remote")):"");
            phone.setVisibility(conflictUi?View.VISIBLE:View.GONE);
            site.setVisibility(conflictUi?View.VISIBLE:View.GONE);
            // Checked rows without pending work, conflicts or errors stay hidden unless all works are shown.
            box.setVisibility(ui.syncShowAll||state.optBoolean("dirty")||conflict||!error.isEmpty()
                    ||!state.has("checkedAt")?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Filled on the IO thread and read only by apply() after being posted to the main thread.
     */
    static final class Snapshot{
        String summary;
        JSONObject run;
        String runReport;
        JSONObject importing;
        int positions;
        int conflicts;
        int confirmations;
        int remaining;
        final List<DisplayRow>records=new ArrayList<>();
    }

    /**
     * Pairs the reduced state with the conflict flag computed during the background build.
     */
    static final class DisplayRow{
        final JSONObject state;
        final boolean conflict;
        DisplayRow(JSONObject state,boolean conflict){this.state=state;this.conflict=conflict;}
    }


    /**
     * Before anything changes, finds the first visible child whose bottom lies below the current
     * scroll offset and records its top, so the content the user is looking at can be held in
     * place afterwards.
     */
    void apply(Snapshot snapshot){
        int savedY=scroll.getScrollY();
        View anchor=null;
        int anchorTop=0;
        for(int index=0;index<list.getChildCount();index++){
            View child=list.getChildAt(index);
            if(child.getVisibility()!=View.GONE&&child.getBottom()>savedY){
                anchor=child;
                anchorTop=child.getTop();
                if(child==items)for(int inner=0;inner<items.getChildCount();inner++){
                    View box=items.getChildAt(inner);
                    if(box.getVisibility()!=View.GONE&&items.getTop()+box.getBottom()>savedY){
                        anchor=box;
                        anchorTop=items.getTop()+box.getTop();
                        break;
                    }
                }
                break;
            }
        }
        set(summary,snapshot.summary);
        set(runReport,snapshot.runReport);
        JSONObject resultRun=snapshot.run;
        int total=SyncRun.total(resultRun);
        // Multiplies in long before dividing; a zero total shows 0. Example: done 3 of 8 gives 300
        // / 8 = 37 percent.
        int percent=total==0?0:(int)(SyncRun.done(resultRun)*100L/total);
        if(progress.getProgress()!=percent)progress.setProgress(percent);
        JSONObject resultImport=snapshot.importing;
        set(importReport,"Список аккаунта GroupLe\n"
                +"Получено записей: "+resultImport.optInt("received")+" из "
                +(resultImport.has("siteTotal")?resultImport.optLong("siteTotal"):"…")
                +(resultImport.optBoolean("complete")?" · завершён":""));
        // Stored so importDetails shows exactly the issues this refresh displayed.
        latestImport=resultImport;
        int failures=BookmarkImportReport.failures(resultImport);
        set(importState,resultImport.optBoolean("complete")?importText(failures>0
                        ?"hub.import_report.complete_partial":"hub.import_report.complete",
                resultImport.optInt("imported"),failures)
                :resultImport.has("error")?resultImport.optString("error")
                :"Ожидается импорт закладок");
        int shown=0;
        int importedNow=0;
        // Works are counted only once the library is loaded: shown counts library members not
        // hidden (libraryMember defaults to true), importedNow counts works imported under this
        // account.
        for(JSONObject work:ui.worksReady?ui.works():java.util.Collections.<JSONObject>emptyList()){
            if(account.equals(work.optString("importAccount")))importedNow++;
            if(work.optBoolean("libraryMember",true)&&
                    !work.optBoolean("hiddenFromLibrary"))shown++;
        }
        set(counts,importText("hub.import_report.library_counts",shown,importedNow,snapshot.positions));
        // Up to three localized lines (failures, exclusions, ignored) joined with newlines; when
        // none applies, the skipped label is hidden.
        String problems="";
        if(failures!=0)problems=importText("hub.import_report.failure_counts",failures,
                resultImport.optInt("unsupported"),resultImport.optInt("invalid"),
                resultImport.optInt("disabledSource"));
        if(resultImport.optInt("excluded")>0)
            problems+=(problems.isEmpty()?"":"\n")+importText("hub.import_report.exclusions",
                    resultImport.optInt("excluded"),resultImport.optInt("otherSource"),
                    resultImport.optInt("nonWork"));
        if(resultImport.optInt("ignored")>0)
            problems+=(problems.isEmpty()?"":"\n")+importText("hub.import_report.ignored",
                    resultImport.optInt("ignored"));
        optional(skipped,problems);
        JSONArray issues=resultImport.optJSONArray("issues");
        importIssues.setVisibility(issues!=null&&issues.length()>0?View.VISIBLE:View.GONE);
        // Either a running or a queued engine counts as busy, and the button stays disabled until
        // both clear.
        boolean running=SyncEngine.RUNNING.get()||SyncEngine.QUEUED.get();
        if(syncNow.isEnabled()==running)syncNow.setEnabled(!running);
        // Also kept visible while the filter is on, so the user can leave conflict review after
        // the last conflict is resolved.
        conflictReview.setVisibility(snapshot.conflicts>0||conflictsOnly
                ?View.VISIBLE:View.GONE);
        set(conflictReview,conflictsOnly?"Показать все ожидающие":"Разобрать конфликты");
        set(syncNow,running?"Синхронизация выполняется…":"Синхронизировать сейчас");

        // Cards are reused by work id and updated in place; a box is moved only when it is not
        // already at its index, so unchanged rows are not detached and reattached on every tick.
        Set<String> present=new HashSet<>();
        int index=0;
        for(DisplayRow record:snapshot.records){
            JSONObject state=record.state;
            String work=state.optString("work");
            present.add(work);
            Row row=rows.get(work);
            if(row==null){row=new Row(work);rows.put(work,row);}
            row.update(state,record.conflict);
            if(items.getChildAt(index)!=row.box){
                items.removeView(row.box);
                items.addView(row.box,index);
            }
            index++;
        }
        // Cards whose work left the snapshot are removed through the iterator, which keeps the map
        // walk valid while entries are deleted.
        for(Iterator<Map.Entry<String,Row>> iterator=rows.entrySet().iterator();iterator.hasNext();){
            Map.Entry<String,Row> entry=iterator.next();
            if(!present.contains(entry.getKey())){
                items.removeView(entry.getValue().box);
                iterator.remove();
            }
        }
        // Shown when more rows matched the filter than were loaded under the cap.
        more.setVisibility(snapshot.remaining>0?View.VISIBLE:View.GONE);
        boolean any=false;
        // Emptiness is judged by which boxes Row.update left visible, not by the number of
        // records.
        for(Row row:rows.values())any|=row.box.getVisibility()==View.VISIBLE;
        set(empty,conflictsOnly?"Нет нерешённых конфликтов."
                :"Нет произведений, требующих действий.");
        empty.setVisibility(any?View.GONE:View.VISIBLE);
        // Restored only when the user had scrolled away from the top and is not touching the list.
        if(anchor!=null&&savedY>0&&!touching){
            View keepVisible=anchor;final int keepOffset=anchorTop;
            // Runs once before the next draw, after the new rows are laid out, and removes itself.
            // Example: anchor top was 800 and is now 920 because rows were added above it, so the
            // view scrolls by 120 and the same content stays in place; returning true lets the
            // frame draw.
            scroll.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener(){
                @Override public boolean onPreDraw(){
                    if(scroll.getViewTreeObserver().isAlive())
                        scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Restore only if this generation is still live, the user has not
                    // grabbed the list since, and the anchor row still belongs to it.
                    if(generation==activity.openGeneration&&!touching
                            &&scroll.getScrollY()==savedY
                            &&(keepVisible.getParent()==list||keepVisible.getParent()==items))
                        scroll.scrollBy(0,(keepVisible.getParent()==items?items.getTop():0)
                                +keepVisible.getTop()-keepOffset);
                    return true;
                }
            });
        }
    }

    /**
     * Looks up the string for the effective language; with arguments it is formatted with
     * Locale.ROOT, and without them the raw string is returned so a literal percent sign is left
     * untouched.
     */
    String importText(String key,Object...arguments){
        String format=Localization.valueForKey(activity,key,Localization
                .effectiveLanguage(activity));
        return arguments.length==0?format:String.format(
                java.util.Locale.ROOT,format,arguments);
    }

    /**
     * Nothing happens if the account changed or the screen is stale. Each issue becomes its title
     * (or the untitled text) followed by its localized reason, null entries are skipped, and an
     * overflow note gives the listed count and the number left out.
     */
    void importDetails(){
        if(!account.equals(new SessionStore(activity).account())
                ||generation!=activity.openGeneration)return;
        JSONArray issues=latestImport.optJSONArray("issues");
        if(issues==null||issues.length()==0)return;
        StringBuilder message=new StringBuilder();
        for(int index=0;index<issues.length();index++){
            JSONObject issue=issues.optJSONObject(index);
            if(issue==null)continue;
            String title=issue.optString("title");
            if(title.isEmpty())title=importText("hub.import_report.untitled");
            message.append(title).append("\n").append(importText("hub.import_report.reason."
                    +issue.optString("reason"))).append("\n\n");
        }
        if(latestImport.optInt("issueOverflow")>0)
            message.append(importText("hub.import_report.overflow",issues.length(),
                    latestImport.optInt("issueOverflow")));
        ScrollView scrollView=new ScrollView(activity);
        TextView text=new TextView(activity);text.setTextSize(14);
        text.setPadding(ui.dp(16),ui.dp(12),ui.dp(16),ui.dp(12));
        Localization.literalText(text,message.toString());
        scrollView.addView(text);
        new AlertDialog.Builder(activity)
                .setTitle(importText("hub.import_report.details"))
                .setView(scrollView)
                .setPositiveButton(Localization.text(activity,"Закрыть"),null).show();
    }

    /**
     * Builds one text block per stored run; missing fields read as 0, and an empty history shows
     * the no-finished-checks message instead.
     */
    void history(){
        JSONArray history=SyncRun.history(activity,account);
        StringBuilder message=new StringBuilder();
        for(int i=0;i<history.length();i++){
            JSONObject run=history.optJSONObject(i);
            message.append(SyncStatus.date(run.optLong("started")))
                    .append(" · ").append(run.optInt("done"))
                    .append(" из ").append(run.optInt("total"))
                    .append("\nОбновлено: ").append(run.optInt("changed"))
                    .append(" · без изменений: ").append(run.optInt("unchanged"))
                    .append("\nОшибок: ").append(run.optInt("error"))
                    .append(" · конфликтов: ").append(run.optInt("conflict"))
                    .append("\nИмпорт: ").append(run.optInt("received"))
                    .append(" из ").append(run.optLong("siteTotal")).append("\n\n");
        }
        new AlertDialog.Builder(activity)
                .setTitle("Последние 10 синхронизаций")
                .setMessage(message.length()==0?"Завершённых проверок пока нет"
                        :message.toString())
                .setPositiveButton("Закрыть",null).show();
    }

}
