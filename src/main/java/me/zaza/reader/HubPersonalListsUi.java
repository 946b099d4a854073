/*
 * Shows a signed-in account's personal lists and connected trackers on one screen: a home page
 * with trackers and lists, or one selected list with its entries, 40 per page. show() first draws
 * any page cached by HubOfflineStore, then refreshes it on CatalogUi.EXEC and posts the result
 * back to the main thread, where it is rendered only if the open generation and account binding
 * captured at the start still hold. User edits go through dialogs that save drafts as they are
 * typed and queue each change in HubPersonalOutbox, while tracker actions are sent to the server
 * at once. The fields selected, cursor, previous, revision and onlyEntry form shared navigation
 * state: every path that changes them ends by calling show() again.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one screen's state; every method is meant to run on the main thread, and background work
 * comes back through activity.handler before touching views or fields.
 */
final class HubPersonalListsUi {
    /**
     * back is run when the user leaves or when the account session is no longer current.
     */
    final MainActivity activity; final LibraryUi ui; final Runnable back;
    /**
     * Stack of earlier page cursors; paging pushes the current cursor before moving forward and
     * pops it to go back.
     */
    final ArrayDeque<String> previous=new ArrayDeque<>();
    /**
     * selected is the open list id, with empty meaning the home page; revision is the list
     * revision from the last rendered page, -1 when unknown; binding and generation are the
     * account and open generation captured by the last show(); draftId names the draft owned by
     * the open form, empty when none.
     */
    String selected="", cursor="", binding="", onlyEntry=""; long revision=-1, generation; boolean hasPrivateContent, developerAtShow, trackerWritable; AlertDialog dialog; String draftId="";

    HubPersonalListsUi(MainActivity activity, Runnable back){ this.activity=activity; this.ui=activity.library; this.back=back; }
    /**
     * Opens a list from outside, optionally narrowed to one entry, and resets paging and revision
     * so the first page is fetched without a revision check.
     */
    void linked(String id,String onlyEntry){ selected=id; this.onlyEntry=onlyEntry; revision=-1; cursor=""; previous.clear(); show(); }

    /**
     * Drawing a cached page and fetching a fresh one both go into the same root; the fetch result
     * replaces the cached view only if the captured generation and account still match when it
     * arrives.
     */
    void show(){
        // Closes any dialog from the previous render so it cannot act on a page that is about to
        // be replaced.
        dismiss();
        hasPrivateContent=false;
        LinearLayout root=ui.screen("Личные списки и трекеры","Shikimori доступен всем. Данные видны только вашему аккаунту.");
        ui.setBack(back);
        // Remembered so the 300 ms watcher can redraw when this permission flips while the page is
        // open.
        developerAtShow=SkazkaAccountAccess.allowed(activity,"developer_personal_trackers");
        // The captured generation is compared later by current() and sessionCurrent(); a newer
        // openGeneration makes late results be dropped.
        long gen=generation=activity.openGeneration;
        String account=binding=SkazkaAccountAccess.binding(activity);
        // Without an account binding nothing is loaded, cached or watched.
        if(account.isEmpty()){ ui.label(root,"Войдите в аккаунт Skazka.",14,0xffffcf8c); return; }
        // The cache key covers list id, cursor and entry filter, so every page of every list is
        // stored separately under the current owner.
        String owner=HubOfflineStore.owner(activity); String key=pageKey(selected,cursor,onlyEntry);
        JSONObject saved=HubOfflineStore.get(activity,owner,"personal-pages",key);
        // A list created offline has no saved page yet: show it from the queued "create" mutation.
        if(saved==null&&!selected.isEmpty()&&current(gen,account)){ try{ JSONArray queue=HubPersonalOutbox.pending(activity,owner); for(int i=0;i<queue.length();i++){ JSONObject b=queue.getJSONObject(i).getJSONObject("body"); if("create".equals(b.optString("action"))&&selected.equals(b.optString("id"))) saved=json("lists",json("ok",true,"protocol",1,"list",json("id",selected,"name",b.optString("name"),"revision",1),"items",new JSONArray())); } }catch(Exception ignored){} }
        // If rendering the cached page throws, saved is reset so the loading label is shown
        // instead.
        if(saved!=null&&current(gen,account)) try{ renderPage(root,saved,owner,true); }catch(Exception e){saved=null;}
        // Copies are final so the background lambdas compare against the values from this call,
        // not later field values.
        if(saved==null)ui.label(root,"Загрузка личных списков…",14,0xffa2b2bc); final long requestGeneration=gen; final String requestBinding=account;
        // Session base, token and all query inputs are read on the main thread before the worker
        // starts; the watcher starts here, so it also runs on the offline branch below.
        SkazkaAccountStore store=new SkazkaAccountStore(activity); String base=store.sessionBase(),token=store.token(),id=selected,after=cursor,entry=onlyEntry; long knownRevision=revision; watch(root,gen,account);
        // When offline, the message depends on whether a cached page was drawn, and a retry button
        // calls show() again instead of starting a network read.
        if(!SyncStatus.online(activity)){ ui.label(root,hasPrivateContent?"Без интернета · показаны сохранённые сведения":"Эта страница ещё не сохранена. Откройте её при подключении к сети.",14,0xffa2b2bc); ui.action(root,"Повторить",()->show()); return; }
        // Any failure below posts back to the main thread: if the session is gone nothing is
        // shown; if only access changed, the page is cleared and a re-authorize message appears; a
        // 409 resets cursor, paging and revision so the retry starts from the first page;
        // otherwise the cached content stays with an error note.
        CatalogUi.EXEC.execute(()->{try{
            // An IOException here lands in the catch, which then shows the access-changed message
            // because current() is false.
            if(!SkazkaAccountAccess.refreshForWork(activity)||!current(requestGeneration,requestBinding))throw new IOException("account_access_changed");
            // The base read before the worker started must still be listed by trustedBases, or the
            // token is never sent to it.
            if(!SkazkaAuthClient.trustedBases(activity).contains(base))throw new IOException("untrusted_base");
            // Blocks this worker until the outbox flush on HubPersonalOutbox.IO finishes, so the
            // read below runs after pending changes have had their chance to be sent.
            HubPersonalOutbox.IO.submit(()->HubPersonalOutbox.flush(activity)).get();
            // The revision parameter is sent only for a later page of a known list; e.g. id "L1",
            // after "c40", revision 7 gives "?limit=40&id=L1&after=c40&revision=7", while the
            // first page omits both after and revision.
            String url=base+"/api/hub/personal-lists?limit=40"+(id.isEmpty()?"":"&id="+encode(id))+(after.isEmpty()?"":"&after="+encode(after))+(id.isEmpty()||after.isEmpty()||knownRevision<0?"":"&revision="+knownRevision)+(entry.isEmpty()?"":"&entryId="+encode(entry));
            // Trackers are read only for the home page, where id is empty; a list page has
            // trackers left null.
            JSONObject lists=SkazkaAuthClient.cloudRead(url,token),trackers=id.isEmpty()?SkazkaAuthClient.cloudRead(base+"/api/hub/trackers",token):null;
            // Rejects a response whose protocol is not 1 or whose items array is missing, and a
            // trackers response with another protocol.
            if(lists.optInt("protocol")!=1||lists.optJSONArray("items")==null||trackers!=null&&trackers.optInt("protocol")!=1)throw new IOException("invalid_personal_lists");
            // Records the cursor the page was fetched with inside the cached copy.
            lists.put("pageAfter",after);
            JSONObject result=new JSONObject().put("lists",lists); if(trackers!=null)result.put("trackers",trackers);
            // The cache write is skipped if the account or generation changed during the request,
            // so one account's data is never stored after a switch.
            if(!current(requestGeneration,requestBinding))return; HubOfflineStore.put(activity,owner,"personal-pages",key,result,64);
            // A failure while drawing the fresh page only shows a toast; the cache already holds
            // the new data.
            activity.handler.post(()->{if(current(requestGeneration,requestBinding))try{renderPage(root,result,owner,false);}catch(Exception error){activity.toast("Не удалось показать личные списки.");}});
        }catch(Exception e){activity.handler.post(()->{if(!sessionCurrent(requestGeneration,requestBinding))return;if(!current(requestGeneration,requestBinding)){root.removeAllViews();dismiss();hasPrivateContent=false;ui.label(root,"Обновите доступ к аккаунту Skazka и повторите.",14,0xffffcf8c);}else{if(e instanceof SkazkaAuthClient.CloudHttpException&&((SkazkaAuthClient.CloudHttpException)e).status==409){cursor="";previous.clear();revision=-1;}ui.label(root,hasPrivateContent?"Обновление не удалось. Сохранённые списки и правки доступны.":"Эта страница ещё не сохранена. Откройте её при подключении к сети.",14,0xffa2b2bc);}ui.action(root,"Повторить",()->show());});}});
    }
    /**
     * Joins the three parts with "|" before hashing, so the home page's first page hashes "||".
     */
    static String pageKey(String id,String cursor,String entry){return HubOfflineStore.hash(id+"|"+cursor+"|"+entry);}
    /**
     * hasPrivateContent is set before anything else so the watcher and error messages treat the
     * screen as holding saved data even if drawing stops midway.
     */
    void renderPage(LinearLayout root,JSONObject saved,String owner,boolean offline)throws Exception{root.removeAllViews();hasPrivateContent=true;JSONObject lists=HubPersonalOutbox.project(activity,owner,saved.getJSONObject("lists"),selected);JSONObject trackers=saved.optJSONObject("trackers");
        // Lists pass through HubPersonalOutbox.project before drawing; the home page gets an empty
        // trackers object when none was saved, so renderHome never sees null.
        if(offline)ui.label(root,Localization.text(activity,"Сохранённые списки · ")+DateFormat.getDateTimeInstance().format(new Date(saved.optLong("offlineSavedAt"))),13,0xffa2b2bc);pending(root,owner);if(selected.isEmpty())renderHome(root,lists,trackers==null?json("items",new JSONArray()):trackers);else renderEntries(root,lists);}
    /**
     * The count covers every queued item, but review buttons appear only for items whose state is
     * not "queued" and that carry a body; each button captures its own item.
     */
    void pending(LinearLayout root,String owner){JSONArray q=HubPersonalOutbox.pending(activity,owner);if(q.length()==0)return;ui.label(root,Localization.text(activity,"Изменения ожидают отправки: ")+q.length(),14,0xff9cdecb);for(int i=0;i<q.length();i++){JSONObject item=q.optJSONObject(i);if(item==null||"queued".equals(item.optString("state"))||item.optJSONObject("body")==null)continue;ui.action(root,"Проверить сохранённую правку",()->reviewPending(owner,item));}}
    /**
     * With an entry the summary is title, status, progress and score; otherwise it falls back to
     * name, then workUrl, then a label chosen by whether the action is "delete".
     */
    String editSummary(JSONObject body){JSONObject e=body.optJSONObject("entry");return e==null?body.optString("name",body.optString("workUrl",Localization.text(activity,body.optString("action").equals("delete")?"Удаление списка":"Удаление записи"))):e.optString("title")+" · "+status(e.optString("status"))+" · "+Localization.text(activity,"Прогресс: ")+e.optInt("progress")+" · "+Localization.text(activity,"Оценка: ")+e.optInt("score");}
    /**
     * Offers three choices: go back, cancel this mutation through HubPersonalOutbox.cancel and
     * reload, or fetch the server's version for comparison.
     */
    void reviewPending(String owner,JSONObject item){JSONObject body=item.optJSONObject("body");if(body==null)return;dialog=new AlertDialog.Builder(activity).setTitle(Localization.text(activity,"Проверить сохранённую правку")).setMessage(Localization.text(activity,item.optString("error"))+"\n\n"+editSummary(body)).setNegativeButton(Localization.text(activity,"Назад"),null).setNeutralButton(Localization.text(activity,"Отменить правки списка"),(a,b)->{try{HubPersonalOutbox.cancel(activity,owner,body.optString("mutationId"));reloadEntries();}catch(Exception e){activity.toast("Не удалось сохранить изменение.");}}).setPositiveButton(Localization.text(activity,"Сравнить с сервером"),(a,b)->reviewRemote(owner,body)).create();dialog.show();SkazkaAccountAccess.track(dialog.getWindow(),activity);}
    /**
     * The entry id for the server read comes from body.entryId, else from body.entry.id, else
     * none; choosing the saved edit marks it reviewed against the server's current list revision,
     * wakes the outbox and reloads, and the dialog is built only if the generation and account
     * captured at the start still hold.
     */
    void reviewRemote(String owner,JSONObject body){long gen=generation;String account=binding;SkazkaAccountStore store=new SkazkaAccountStore(activity);CatalogUi.EXEC.execute(()->{try{String base=store.sessionBase();if(!SkazkaAccountAccess.refreshForWork(activity)||!current(gen,account)||!SkazkaAuthClient.trustedBases(activity).contains(base))throw new IOException("untrusted_base");String id=encode(body.optString("id")),entry=body.has("entryId")?"&entryId="+encode(body.optString("entryId")):body.optJSONObject("entry")==null?"":"&entryId="+encode(body.optJSONObject("entry").optString("id"));JSONObject page=SkazkaAuthClient.cloudRead(base+"/api/hub/personal-lists?limit=40&id="+id+entry,store.token());activity.handler.post(()->{if(!current(gen,account))return;JSONObject list=page.optJSONObject("list");if(list==null)return;String summary=list.optString("name");JSONArray items=page.optJSONArray("items");if(body.has("entry")&&items!=null&&items.length()>0)summary=editSummary(json("entry",items.optJSONObject(0)));dialog=new AlertDialog.Builder(activity).setTitle(Localization.text(activity,"Выбрать версию изменений")).setMessage(Localization.text(activity,"На сервере: ")+summary+"\n\n"+Localization.text(activity,"Сохранённая правка: ")+editSummary(body)).setNegativeButton(Localization.text(activity,"Назад"),null).setPositiveButton(Localization.text(activity,"Сохранить эту правку"),(a,b)->{try{HubPersonalOutbox.review(activity,owner,body.optString("mutationId"),list.optLong("revision"));HubPersonalOutbox.kick(activity);reloadEntries();}catch(Exception e){activity.toast("Не удалось сохранить изменение.");}}).create();dialog.show();SkazkaAccountAccess.track(dialog.getWindow(),activity);});}catch(Exception e){activity.handler.post(()->{if(current(gen,account))activity.toast("Не удалось загрузить текущую версию. Сохранённая правка остаётся на устройстве.");});}});}
    /**
     * Form encoding in UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    static String encode(String s)throws Exception{return URLEncoder.encode(s,"UTF-8");}
    /**
     * Checks only activity liveness, open generation and account binding; unlike current() it
     * ignores policy readiness and the tracker permission.
     */
    boolean sessionCurrent(long gen,String account){return !activity.isDestroyed()&&!activity.isFinishing()&&activity.openGeneration==gen&&SkazkaAccountAccess.current(activity,account);}
    /**
     * Stricter than sessionCurrent: HubPersonalPolicy.current also receives whether account policy
     * is ready and whether "shikimori_tracker" is allowed, so results are dropped when that
     * permission is lost.
     */
    boolean current(long gen,String account){return HubPersonalPolicy.current(!activity.isDestroyed()&&!activity.isFinishing(),activity.openGeneration,gen,SkazkaAccountAccess.binding(activity),account,SkazkaAccountAccess.policyReady(activity),SkazkaAccountAccess.allowed(activity,"shikimori_tracker"));}
    // Polls every 300 ms while the page is open and leaves or redraws it when account access changes.
    void watch(LinearLayout root,long gen,String account){activity.handler.postDelayed(new Runnable(){public void run(){if(!sessionCurrent(gen,account)){dismiss();if(activity.openGeneration==gen){root.removeAllViews();back.run();}return;}if(developerAtShow!=SkazkaAccountAccess.allowed(activity,"developer_personal_trackers")){dismiss();show();return;}if(!SkazkaAccountAccess.policyReady(activity)&&hasPrivateContent){root.removeAllViews();dismiss();show();return;}if(SkazkaAccountAccess.policyReady(activity)&&!SkazkaAccountAccess.allowed(activity,"shikimori_tracker")){root.removeAllViews();dismiss();ui.label(root,"Обновите доступ к аккаунту Skazka и повторите.",14,0xffffcf8c);ui.action(root,"Назад",back);return;}activity.handler.postDelayed(this,300);}},300);}
    /**
     * Clears the field after dismissing, so repeated calls are harmless.
     */
    void dismiss(){if(dialog!=null){dialog.dismiss();dialog=null;}}

    /**
     * Draws refresh and create actions, then one block per tracker provider, then the lists with
     * paging and fixed notes.
     */
    void renderHome(LinearLayout root,JSONObject lists,JSONObject trackers){
        // Refresh keeps selected, which is empty here, and restarts from the first page.
        ui.action(root,"Обновить личные списки",()->{cursor="";previous.clear();show();});
        // Creating lists needs the developer permission or HubDownloadQuota.enabled.
        if(SkazkaAccountAccess.allowed(activity,"developer_personal_trackers")||HubDownloadQuota.enabled(activity))ui.action(root,"Создать личный список",()->nameDialog(null));
        ui.label(root,"Трекеры",18,0xffedf2f2);JSONArray providers=trackers.optJSONArray("items");
        // Without the developer permission captured at show time only the "shikimori" provider is
        // drawn; any other provider is labeled "AniList".
        if(providers!=null)for(int i=0;i<providers.length();i++){JSONObject p=providers.optJSONObject(i);if(p==null||!developerAtShow&&!"shikimori".equals(p.optString("provider")))continue;String provider=p.optString("provider");String name="shikimori".equals(provider)?"Shikimori":"AniList";ui.label(root,name+(p.optString("displayName").isEmpty()?"":" · "+p.optString("displayName")),17,0xffedf2f2);
            // An unconfigured provider offers only disconnect when linked; for "shikimori",
            // two-way sync needs writeAllowed before the on/off toggle appears, and pending and
            // conflict counts are shown only when above zero.
            if(!p.optBoolean("configured")){ui.label(root,"Подключение ещё не настроено на сервере.",14,0xffa2b2bc);if(p.optBoolean("linked"))ui.action(root,"Отключить трекер",()->confirm("Отключить трекер?","Импортированный список останется в вашем аккаунте.",()->trackerAction(provider,"disconnect")));continue;}boolean connected="connected".equals(p.optString("state"));ui.action(root,connected?"Подключить другой аккаунт":"Подключить трекер",()->trackerAction(provider,"authorize"));if(connected){ui.action(root,"shikimori".equals(provider)&&p.optBoolean("syncEnabled")?"Синхронизировать сейчас":"Импортировать список сейчас",()->trackerAction(provider,"import"));if("shikimori".equals(provider)){if(!p.optBoolean("writeAllowed"))ui.action(root,"Разрешить синхронизацию в обе стороны",()->trackerAction(provider,"authorize_sync"));else ui.action(root,p.optBoolean("syncEnabled")?"Приостановить синхронизацию":"Включить синхронизацию",()->trackerAction(provider,p.optBoolean("syncEnabled")?"sync_off":"sync_on"));if(p.optBoolean("syncEnabled"))ui.label(root,"Статус, оценка и прогресс синхронизируются автоматически. Проверка Shikimori — каждые 10 минут.",14,0xff9cdecb);if(p.optInt("pendingChanges")>0)ui.label(root,Localization.text(activity,"Изменения ожидают отправки: ")+p.optInt("pendingChanges"),14,0xffa2b2bc);if(p.optInt("conflicts")>0)ui.label(root,Localization.text(activity,"Требуют выбора: ")+p.optInt("conflicts"),14,0xffffcf8c);}}if(p.optBoolean("linked"))ui.action(root,"Отключить трекер",()->confirm("Отключить трекер?","Импортированный список останется в вашем аккаунте.",()->trackerAction(provider,"disconnect")));
            // syncState "queued" and "retry" show the pages imported so far; "blocked" and "done"
            // show fixed notes; a state of "reauthorization_required" adds a warning.
            String status=p.optString("syncState");if("queued".equals(status)||"retry".equals(status))ui.label(root,(("retry".equals(status))?"Импорт ожидает повторной попытки":"Импорт в очереди")+" · "+Localization.text(activity,"Загружено страниц: ")+p.optInt("pages"),14,0xff9cdecb);if("blocked".equals(status))ui.label(root,"Импорт остановлен. Проверьте подключение и начните заново.",14,0xffffcf8c);if("done".equals(status))ui.label(root,"Импорт завершён",14,0xff9cdecb);if("reauthorization_required".equals(p.optString("state")))ui.label(root,"Трекер требует повторного входа.",14,0xffffcf8c);}
        // items is the array checked in show(); the empty label still leaves paging to be drawn.
        ui.label(root,"Мои списки",18,0xffedf2f2);JSONArray items=lists.optJSONArray("items");if(items.length()==0)ui.label(root,"Личных списков пока нет.",14,0xffa2b2bc);
        // A list is drawn for developers, for the "shikimori" provider, or for own lists with no
        // provider when HubDownloadQuota.enabled; tapping one resets entry filter, revision and
        // paging before show().
        for(int i=0;i<items.length();i++){JSONObject list=items.optJSONObject(i);if(list==null||!developerAtShow&&!"shikimori".equals(list.optString("provider"))&&!(list.optString("provider").isEmpty()&&HubDownloadQuota.enabled(activity)))continue;ui.action(root,list.optString("name")+" · "+list.optInt("entries"),()->{selected=list.optString("id");onlyEntry="";revision=-1;cursor="";previous.clear();show();});}paging(root,lists.optString("nextAfter",""));
        ui.label(root,"Для Shikimori доступна синхронизация в обе стороны.",13,0xffa2b2bc);if(SkazkaAccountAccess.allowed(activity,"developer_personal_trackers"))ui.label(root,"AniList пока поддерживает импорт.",13,0xffa2b2bc);ui.label(root,"Вход подтверждается на сайте трекера. Токен подключения хранится на сервере в зашифрованном виде.",13,0xffa2b2bc);
    }

    /**
     * The same visibility rule as on the home page is checked again, since a page can be reached
     * through linked(); the revision and writable flag stored here are what later edits send as
     * expectedRevision.
     */
    void renderEntries(LinearLayout root,JSONObject page){JSONObject list=page.optJSONObject("list");if(list==null)return;if(!developerAtShow&&!"shikimori".equals(list.optString("provider"))&&!(list.optString("provider").isEmpty()&&HubDownloadQuota.enabled(activity))){ui.label(root,"Обновите доступ к аккаунту Skazka и повторите.",14,0xffffcf8c);ui.action(root,"К личным спискам",()->{selected="";reloadEntries();});return;}if(page.optBoolean("offlineDeleted")){ui.label(root,"Список удалён. Изменение ожидает отправки.",14,0xffa2b2bc);ui.action(root,"К личным спискам",()->{selected="";reloadEntries();});return;}revision=list.optLong("revision");trackerWritable=list.optBoolean("writable");boolean tracker=!list.isNull("provider")&&!list.optString("provider").isEmpty();ui.label(root,list.optString("name"),20,0xffedf2f2);
        // Edit rights need the developer permission or an own list with HubDownloadQuota.enabled;
        // delete reads revision when confirmed and returns to the home page after queuing.
        ui.action(root,"К личным спискам",()->{selected="";onlyEntry="";cursor="";previous.clear();revision=-1;show();});ui.action(root,"Обновить список",()->{cursor="";previous.clear();revision=-1;show();});boolean edit=SkazkaAccountAccess.allowed(activity,"developer_personal_trackers")||(list.optString("provider").isEmpty()&&HubDownloadQuota.enabled(activity));if(edit)ui.action(root,"Переименовать список",()->nameDialog(list));if(!tracker&&edit)ui.action(root,"Добавить произведение в список",()->entryDialog(null));if(!tracker&&HubDownloadQuota.enabled(activity))ui.action(root,Localization.effectiveLanguage(activity).equals("ru")?"Опубликовать подборку":"Publish selection",()->new HubCommunityUi(activity).publishCollection(selected,this::show));if(edit)ui.action(root,"Удалить личный список",()->confirm("Удалить личный список?","Библиотека и скачанные главы сохранятся.",()->{mutation(json("action","delete","id",selected,"expectedRevision",revision),()->{selected="";revision=-1;cursor="";previous.clear();show();});}));JSONArray entries=page.optJSONArray("items");if(entries.length()==0)ui.label(root,"В этом списке пока нет произведений.",14,0xffa2b2bc);
        // Each card shows a tracker score divided by 10 with integer division, so 85 shows as
        // 8/10, and an own-list score as is out of 100; conflict, edit or verify rows appear only
        // when the list is writable, and covers are copied from the library record found under
        // "work:" plus workUrl.
        for(int i=0;i<entries.length();i++){JSONObject e=entries.optJSONObject(i);if(e==null)continue;LinearLayout box=HubWorkCardUi.section(ui,root,"","hub:tracker-entry:"+e.optString("id"));String url=e.optString("workUrl");JSONObject work=url.isEmpty()?new JSONObject():ui.db.get("work:"+url);JSONObject media=new JSONObject();try{media.put("title",e.optString("title")).put("kind",e.optString("kind")).put("url",url.isEmpty()?e.optString("url"):url);for(String key:new String[]{"cover","catalogCover"})if(work.has(key))media.put(key,work.get(key));}catch(Exception ignored){}HubWorkCardUi.identity(ui,box,media,HubWorkCardUi.format(ui,media)+" · "+status(e.optString("status")),"shikimori".equals(list.optString("provider"))?"Shikimori":"anilist".equals(list.optString("provider"))?"AniList":list.optString("name"));TextView info=ui.text(Localization.text(activity,"Прогресс: ")+e.optInt("progress")+" · "+Localization.text(activity,"Оценка: ")+(tracker?e.optInt("score")/10:e.optInt("score"))+(tracker?"/10":"/100"),14,0xff9cdecb);info.setPadding(0,ui.dp(12),0,ui.dp(6));box.addView(info);JSONObject sync=e.optJSONObject("sync");String syncState=sync==null?"":sync.optString("state");if(trackerWritable){if("conflict".equals(syncState))HubWorkCardUi.row(ui,box,"Выбрать версию изменений","",()->conflictDialog(e,sync),"hub:tracker-resolve");else if("patch".equals(syncState)||"verify".equals(syncState))ui.label(box,"Проверяется изменение на Shikimori…",14,0xffa2b2bc);else HubWorkCardUi.row(ui,box,"Изменить статус, оценку и прогресс","",()->entryDialog(e,true),"hub:tracker-edit");}if(work.has("url"))HubWorkCardUi.row(ui,box,"Открыть карточку","",()->{ui.workBack=this::show;ui.details(url);},"hub:tracker-work");HubWorkCardUi.row(ui,box,"Связать с произведением библиотеки","",()->linkDialog(e),"hub:tracker-link");if(!e.optString("url").isEmpty())HubWorkCardUi.row(ui,box,"Открыть страницу трекера","",()->openHttps(e.optString("url"),false),"hub:tracker-site");if("queued".equals(syncState)||"retry".equals(syncState))ui.label(box,"Изменение сохранено и ожидает отправки.",14,0xffa2b2bc);if("blocked".equals(syncState))ui.label(box,"Изменение сохранено. Проверьте подключение и включите синхронизацию.",14,0xffffcf8c);if(!tracker&&edit){HubWorkCardUi.row(ui,box,"Изменить запись","",()->entryDialog(e),"hub:tracker-edit-personal");HubWorkCardUi.row(ui,box,"Удалить запись","",()->confirm("Удалить запись?",e.optString("title"),()->mutation(json("action","remove","id",selected,"expectedRevision",revision,"entryId",e.optString("id")),this::reloadEntries)),"hub:tracker-remove");}}paging(root,page.optString("nextAfter",""));}

    /**
     * Cursor "" then next "a" pushes "", next "b" pushes "a", and back pops "a"; a next value of
     * "null" is treated as no next page.
     */
    void paging(LinearLayout root,String next){if(!previous.isEmpty())ui.action(root,"Предыдущие 40",()->{cursor=previous.pop();show();});if(!next.isEmpty()&&!"null".equals(next))ui.action(root,"Следующие 40",()->{previous.push(cursor);cursor=next;show();});}
    /**
     * Drops paging and revision so the first page is fetched without a revision check.
     */
    void reloadEntries(){revision=-1;cursor="";previous.clear();show();}
    /**
     * Authorize actions open the returned authorizationUrl as an OAuth link; every other action
     * redraws the screen from the server.
     */
    void trackerAction(String provider,String action){send("/api/hub/trackers",json("provider",provider,"action",action),r->{if("authorize".equals(action)||"authorize_sync".equals(action))openHttps(r.optString("authorizationUrl"),true);else show();});}

    // Queues the change in the local outbox; it is sent to the server later.
    void mutation(JSONObject body,Runnable reload){if(!current(generation,binding))return;try{HubPersonalOutbox.enqueue(activity,body);if(!draftId.isEmpty())HubOfflineStore.remove(activity,HubOfflineStore.owner(activity),"personal-drafts",draftId);draftId="";dismiss();activity.toast("Изменение сохранено и ожидает отправки.");HubPersonalOutbox.kick(activity);reload.run();}catch(Exception e){activity.toast("Не удалось сохранить правку на устройстве. Черновик остаётся открытым.");}}
    /**
     * Unlike mutation() this sends immediately; it gives up silently if access refresh fails or
     * the base is no longer listed, redraws on 401 or 403 so show() re-checks access, and on 409
     * reloads the list from its first page.
     */
    void send(String path,JSONObject body,Result result){long gen=generation;String account=binding;dismiss();if(!current(gen,account))return;SkazkaAccountStore store=new SkazkaAccountStore(activity);String base=store.sessionBase(),token=store.token();CatalogUi.EXEC.execute(()->{try{if(!SkazkaAccountAccess.refreshForWork(activity)||!current(gen,account)||!SkazkaAuthClient.trustedBases(activity).contains(base))return;JSONObject r=SkazkaAuthClient.cloudRequest(base+path,body,token);activity.handler.post(()->{if(current(gen,account))result.accept(r);});}catch(Exception e){activity.handler.post(()->{if(!current(gen,account))return;if(e instanceof SkazkaAuthClient.CloudHttpException&&(((SkazkaAuthClient.CloudHttpException)e).status==401||((SkazkaAuthClient.CloudHttpException)e).status==403)){show();return;}if(e instanceof SkazkaAuthClient.CloudHttpException&&((SkazkaAuthClient.CloudHttpException)e).status==409){activity.toast("Список изменился. Обновите его перед продолжением.");reloadEntries();}else activity.toast("Не удалось сохранить изменение. Повторите после восстановления сети.");});}});}
    /**
     * Receives the server response on the main thread, only while the captured session is still
     * current.
     */
    interface Result{void accept(JSONObject response);}

    /**
     * Sets draftId as a side effect, so each form must call this before saveDraft, mutation or the
     * cancel button use that id.
     */
    JSONObject draft(String key){draftId=key;JSONObject value=HubOfflineStore.get(activity,HubOfflineStore.owner(activity),"personal-drafts",key);return value==null?new JSONObject():value;}
    /**
     * Writes nothing when no draft is open or the account changed since show().
     */
    void saveDraft(JSONObject value){if(!draftId.isEmpty()&&current(generation,binding))try{HubOfflineStore.put(activity,HubOfflineStore.owner(activity),"personal-drafts",draftId,value,128);}catch(Exception e){activity.toast("Не удалось сохранить черновик на устройстве.");}}
    /**
     * Saves on every text change, so a draft survives leaving the screen mid-edit.
     */
    void watchFields(Runnable save,EditText... fields){for(EditText field:fields)field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){save.run();}public void afterTextChanged(Editable s){}});}
    // The positive button gets its own listener so that a failed validation keeps the dialog open.
    void form(String title,View view,Runnable save){dialog=new AlertDialog.Builder(activity).setTitle(Localization.text(activity,title)).setView(view).setNegativeButton(Localization.text(activity,"Отмена"),(a,b)->{try{HubOfflineStore.remove(activity,HubOfflineStore.owner(activity),"personal-drafts",draftId);}catch(Exception ignored){}draftId="";}).setPositiveButton(Localization.text(activity,"Сохранить"),null).create();dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->save.run());SkazkaAccountAccess.track(dialog.getWindow(),activity);}

    /**
     * The new list's id and base revision are taken from the draft when present, so reopening a
     * half-made list keeps the same UUID; the name must be 1 to 160 characters after trimming, and
     * create returns to home while rename reloads the list.
     */
    void nameDialog(JSONObject list){JSONObject d=draft((list==null?"name:new":"name:"+selected));EditText name=new EditText(activity);name.setSingleLine(true);name.setText(d.optString("name",list==null?"":list.optString("name")));String id=list==null?d.optString("id",UUID.randomUUID().toString()):selected;long base=d.optLong("expectedRevision",revision);Runnable save=()->saveDraft(json("id",id,"name",name.getText().toString(),"expectedRevision",base));watchFields(save,name);save.run();form(list==null?"Создать личный список":"Переименовать список",name,()->{String value=name.getText().toString().trim();if(value.isEmpty()||value.length()>160){activity.toast("Введите название до 160 символов.");return;}mutation(list==null?json("action","create","id",id,"name",value):json("action","rename","id",id,"expectedRevision",base,"name",value),list==null?this::show:this::reloadEntries);});}
    /**
     * An empty link passes validation and is sent as an empty workUrl; the auto-progress box is
     * shown only for synced entries whose id starts with "shikimori:manga:", is editable only when
     * the list is writable, and is added to the body only for such entries.
     */
    void linkDialog(JSONObject entry){JSONObject d=draft("link:"+selected+":"+entry.optString("id"));LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);EditText work=new EditText(activity);work.setSingleLine(true);work.setText(d.optString("workUrl",entry.optString("workUrl")));box.addView(work);long base=d.optLong("expectedRevision",revision);String id=selected;CheckBox autoProgress=new CheckBox(activity);autoProgress.setText(Localization.text(activity,"Передавать дочитанные главы на Shikimori"));JSONObject sync=entry.optJSONObject("sync");boolean mangaLink=sync!=null&&entry.optString("id").startsWith("shikimori:manga:");if(mangaLink){autoProgress.setChecked(d.optBoolean("autoProgress",trackerWritable&&sync.optBoolean("autoProgress")));autoProgress.setEnabled(trackerWritable);box.addView(autoProgress);ui.label(box,"Включайте, если главы источника имеют ту же нумерацию, что и на Shikimori. Передаётся только следующая дочитанная глава с целым номером.",13,0xffa2b2bc);}Runnable save=()->saveDraft(json("workUrl",work.getText().toString(),"autoProgress",autoProgress.isChecked(),"expectedRevision",base));watchFields(save,work);autoProgress.setOnCheckedChangeListener((b,c)->save.run());save.run();boolean mangaLinkFinal=mangaLink;form("Ссылка на произведение библиотеки",box,()->{String value=work.getText().toString().trim();if(!value.isEmpty()&&!SourceLinkData.work(value)){activity.toast("Нужна ссылка на произведение");return;}JSONObject body=json("action","link","id",id,"expectedRevision",base,"entryId",entry.optString("id"),"workUrl",value);if(mangaLinkFinal)try{body.put("autoProgress",autoProgress.isChecked());}catch(JSONException ignored){return;}mutation(body,this::reloadEntries);});}
    /**
     * Accepting the tracker's side is always offered; sending the local side is offered only when
     * a remote version exists.
     */
    void conflictDialog(JSONObject entry,JSONObject sync){JSONObject local=sync.optJSONObject("local"),remote=sync.optJSONObject("remote");String text=entry.optString("title")+"\n\n"+Localization.text(activity,"Skazka: ")+values(local)+"\n"+Localization.text(activity,"Shikimori: ")+(remote==null?Localization.text(activity,"Запись удалена на Shikimori"):values(remote));AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle(Localization.text(activity,"Выбрать версию изменений")).setMessage(text).setNegativeButton(Localization.text(activity,"Отмена"),null);b.setNeutralButton(Localization.text(activity,"Принять Shikimori"),(a,c)->resolve(entry,sync,"remote"));if(remote!=null)b.setPositiveButton(Localization.text(activity,"Отправить Skazka"),(a,c)->resolve(entry,sync,"local"));dialog=b.create();SkazkaAccountAccess.track(dialog.getWindow(),activity);dialog.show();}
    /**
     * Scores are stored out of 100 and shown out of 10 with integer division, so 75 shows as 7/10.
     */
    String values(JSONObject v){return v==null?"":status(v.optString("status"))+" · "+Localization.text(activity,"Прогресс: ")+v.optInt("progress")+" · "+Localization.text(activity,"Тома: ")+v.optInt("volumes")+" · "+Localization.text(activity,"Оценка: ")+v.optInt("score")/10+"/10";}
    /**
     * Queues the chosen side with the conflict id and the revision from the last rendered page.
     */
    void resolve(JSONObject entry,JSONObject sync,String choice){mutation(json("action","tracker_resolve","id",selected,"expectedRevision",revision,"entryId",entry.optString("id"),"conflictId",sync.optString("conflictId"),"choice",choice),this::reloadEntries);}
    /**
     * A plain edit of an own-list entry, with title and kind editable and score out of 100.
     */
    void entryDialog(JSONObject original){entryDialog(original,false);}
    /**
     * A new entry takes its id from the draft or a fresh UUID; the draft key uses "new" or the
     * entry id, so each entry keeps its own draft.
     */
    void entryDialog(JSONObject original,boolean trackerEdit){JSONObject source=original;JSONObject d=draft("entry:"+selected+":"+(original==null?"new":original.optString("id")));if(original==null)original=new JSONObject();String id=source==null?d.optString("id",UUID.randomUUID().toString()):original.optString("id");long base=d.optLong("expectedRevision",revision);String listId=selected;LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);EditText title=field(box,"Название произведения",d.optString("title",original.optString("title")),false),progress=field(box,"Прогресс",d.optString("progress",original.optString("progress","0")),true);
        // In tracker mode the score field starts at the stored score divided by 10, and title and
        // kind are locked; status spinner positions match the statuses array, so the stored value
        // is picked by index.
        EditText volumes=field(box,"Тома",d.optString("volumes",original.optString("volumes","0")),true),score=field(box,trackerEdit?"Оценка от 0 до 10":"Оценка от 0 до 100",d.optString("score",trackerEdit?String.valueOf(original.optInt("score")/10):original.optString("score","0")),true);Spinner kind=new Spinner(activity),status=new Spinner(activity);box.addView(kind);box.addView(status);String[] statuses={"planned","current","completed","on_hold","dropped","repeating"},labels=new String[statuses.length];for(int i=0;i<statuses.length;i++)labels[i]=status(statuses[i]);kind.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{Localization.text(activity,"Манга"),Localization.text(activity,"Аниме")}));status.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,labels));kind.setSelection("anime".equals(d.optString("kind",original.optString("kind")))?1:0);for(int i=0;i<statuses.length;i++)if(statuses[i].equals(d.optString("status",original.optString("status"))))status.setSelection(i);if(trackerEdit){title.setEnabled(false);kind.setEnabled(false);}String entryId=id;Runnable save=()->saveDraft(json("id",entryId,"title",title.getText().toString(),"progress",progress.getText().toString(),"volumes",volumes.getText().toString(),"score",score.getText().toString(),"kind",kind.getSelectedItemPosition()==1?"anime":"manga","status",statuses[status.getSelectedItemPosition()],"expectedRevision",base));
        // Both spinners save the draft on selection too; save.run() once writes the starting
        // values before the dialog opens.
        watchFields(save,title,progress,volumes,score);AdapterView.OnItemSelectedListener choices=new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int i,long id){save.run();}public void onNothingSelected(AdapterView<?> a){}};kind.setOnItemSelectedListener(choices);status.setOnItemSelectedListener(choices);save.run();ScrollView scroll=new ScrollView(activity);scroll.addView(box);JSONObject sourceFinal=original;form("Запись личного списка",scroll,()->{try{String value=title.getText().toString().trim();int p=Integer.parseInt(progress.getText().toString()),v=Integer.parseInt(volumes.getText().toString()),s=Integer.parseInt(score.getText().toString());if(trackerEdit){if(s<0||s>10)throw new IllegalArgumentException();s*=10;}if(value.isEmpty()||value.length()>500||p<0||p>1000000||v<0||v>1000000||s<0||s>100)throw new IllegalArgumentException();String kindValue=kind.getSelectedItemPosition()==1?"anime":"manga";
            // A tracker score of 7 passes the 0 to 10 check and is sent as 70; any parse or range
            // failure shows one toast and leaves the dialog open, and the entry's url and workUrl
            // are carried over unchanged.
            JSONObject payload=json("id",entryId,"title",value,"kind",kindValue,"status",statuses[status.getSelectedItemPosition()],"progress",p,"volumes",v,"score",s,"url",sourceFinal.optString("url"),"workUrl",sourceFinal.optString("workUrl"));mutation(json("action",trackerEdit?"tracker_put":"put","id",listId,"expectedRevision",base,"entry",payload),this::reloadEntries);}catch(Exception ignored){activity.toast("Проверьте название, прогресс и оценку.");}});}
    /**
     * Number fields use TYPE_CLASS_NUMBER, which offers digits only, so a negative value is not
     * typed in.
     */
    EditText field(LinearLayout box,String hint,String value,boolean number){EditText field=new EditText(activity);field.setHint(Localization.text(activity,hint));field.setSingleLine(true);field.setText(value);if(number)field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);box.addView(field);return field;}
    /**
     * The action runs only if the session captured by the last show() is still current when the
     * user confirms.
     */
    void confirm(String title,String message,Runnable action){dialog=new AlertDialog.Builder(activity).setTitle(Localization.text(activity,title)).setMessage(Localization.text(activity,message)).setNegativeButton(Localization.text(activity,"Отмена"),null).setPositiveButton(Localization.text(activity,"Продолжить"),(a,b)->{if(current(generation,binding))action.run();}).create();SkazkaAccountAccess.track(dialog.getWindow(),activity);dialog.show();}
    // Only plain https links open; authorization links must point at the trackers' own OAuth pages.
    void openHttps(String raw,boolean auth){if(!current(generation,binding))return;try{Uri u=Uri.parse(raw);if(!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null||u.getPort()!=-1||auth&&!("shikimori.io".equals(u.getHost())&&"/oauth/authorize".equals(u.getPath())||"anilist.co".equals(u.getHost())&&"/api/v2/oauth/authorize".equals(u.getPath())))throw new IllegalArgumentException();if(auth)SkazkaAuthSurface.openWebAuth(activity,u);else SkazkaWebSurface.openHttps(activity,raw);}catch(Exception e){activity.toast("Не удалось открыть страницу трекера.");}}
    /**
     * Maps the six status codes to labels; any other value, including an empty one, gets the label
     * used for "repeating".
     */
    String status(String value){return Localization.text(activity,"planned".equals(value)?"Запланировано":"current".equals(value)?"В процессе":"completed".equals(value)?"Завершено":"on_hold".equals(value)?"Отложено":"dropped".equals(value)?"Брошено":"Повтор");}
    /**
     * Takes alternating keys and values; a null value leaves the key absent under org.json, and a
     * JSONException is rethrown as IllegalArgumentException.
     */
    static JSONObject json(Object... values){JSONObject r=new JSONObject();try{for(int i=0;i<values.length;i+=2)r.put(String.valueOf(values[i]),values[i+1]);}catch(JSONException e){throw new IllegalArgumentException(e);}return r;}
}
