/*
 * Shows the other sources that a shared catalog links to the same work, so the reader can jump to
 * one of them. The cached catalog is drawn first, and a refresh repeats the draw after a fetch on
 * the worker thread. Each binding that points to a URL other than this one becomes a navigation
 * row. Opening a row shows stored details at once, or fetches and stores them in the background
 * first. Every background result is posted to the handler and dropped if activity.openGeneration
 * has changed since the work began.
 */
package me.zaza.reader;

import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class GlobalWorkUi {
    final MainActivity activity;
    final LibraryUi ui;
    final String url;
    final Runnable back;
    /**
     * url is the current source, which is left out of the list, and back is passed on as the
     * screen's back action and to the links screen.
     */
    GlobalWorkUi(MainActivity activity,String url,Runnable back){this.activity=activity;ui=activity.library;this.url=url;this.back=back;}
    /**
     * Draws only from cached data, without a network call; it also serves as the workBack target
     * when a source card is opened from here.
     */
    void show(){draw(GlobalWorkCatalog.cached(activity,url),false);}
    /**
     * Rebuilds the whole screen on every call; with checking set, a progress label replaces the
     * refresh action so it can't be pressed again while a fetch is running.
     */
    void draw(JSONObject catalog,boolean checking){LinearLayout p=ui.screen("Общий каталог","Источники одного произведения");ui.setBack(back);
        ui.label(p,"Общие соответствия сохраняют отдельные издания. Перенос главы чтения требует вашего подтверждения нумерации и перевода.",14,-6114628);
        // When the work isn't found, the message depends on whether checkedAt is present: present
        // means a check ran and found nothing, absent means no check has run yet.
        if(catalog.optBoolean("found")){
            // A missing or zero checkedAt shows no saved-time line.
            long checked=catalog.optLong("checkedAt");if(checked>0)ui.label(p,Localization.text(activity,"Сохранённые сведения: ")+SyncStatus.date(checked),13,-6114628);
            JSONArray bindings=catalog.optJSONArray("bindings");int alternatives=0;
            if(bindings!=null)for(int i=0;i<bindings.length();i++){
                JSONObject binding=bindings.optJSONObject(i);if(binding==null)continue;
                // Bindings for the current url are neither shown nor counted, so alternatives
                // counts only other sources and stays zero when the catalog lists just this one.
                String source=binding.optString("url");if(source.equals(url))continue;alternatives++;
                SourceCatalog.Provider provider=SourceCatalog.forUrl(source);
                // The subtitle prefers the provider name and falls back to the binding's raw
                // sourceId when no provider matches the URL.
                String fallback=provider==null?binding.optString("sourceId"):provider.name();
                ui.navigationRow(p,binding.optString("title",source),fallback,()->open(source));
            }
            if(alternatives==0)ui.label(p,"Другие источники ещё не подтверждены в общем каталоге.",14,-6114628);
        }else ui.label(p,catalog.has("checkedAt")?"Произведение ещё не найдено в общем каталоге.":"Обновите сведения, чтобы проверить другие источники.",14,-6114628);
        if(checking)ui.label(p,"Проверка общего каталога…",14,-6114628);else ui.action(p,"Обновить общий каталог",this::refresh);
        ui.action(p,"Мои соответствия и история",()->new SourceLinksUi(activity,back).work(url));
    }
    // Результат применяется, только если с тех пор не открывался другой экран.
    void refresh(){draw(GlobalWorkCatalog.cached(activity,url),true);long generation=activity.openGeneration;activity.worker.execute(()->{try{JSONObject fresh=GlobalWorkCatalog.fetch(activity,url);activity.handler.post(()->{if(generation==activity.openGeneration)draw(fresh,false);});}catch(Exception e){activity.handler.post(()->{if(generation==activity.openGeneration){draw(GlobalWorkCatalog.cached(activity,url),false);activity.toast("Общий каталог временно недоступен. Сохранённые сведения остаются доступны.");}});}});}
    /**
     * A non-empty stored title means details are already saved locally, so the card opens at once
     * with no request.
     */
    void open(String source){String title=new LocalState(activity).get("work:"+source).optString("title");if(!title.isEmpty()){ui.workBack=this::show;ui.details(source);ui.workCardParentTab="global-work:"+url;return;}
        // A source whose package isn't enabled stops here with a toast and no background work.
        if(!SourceConnections.urlEnabled(activity,source)){activity.toast("Установите и включите пакет этого источника.");return;}
        long generation=activity.openGeneration;activity.toast("Получение сведений из источника…");
        // A URL with no provider throws, which sends it to the same failure toast as a failed
        // fetch.
        activity.worker.execute(()->{try{SourceCatalog.Provider provider=SourceCatalog.forUrl(source);if(provider==null)throw new IOException();
            // Saving the fetched details lets the next open of this source take the local path
            // above.
            new LocalState(activity).catalog(HubSourceGateway.details(activity,provider,source));
            // The card opens only if no other screen was opened while the fetch ran.
            activity.handler.post(()->{if(generation==activity.openGeneration){ui.workBack=this::show;ui.details(source);ui.workCardParentTab="global-work:"+url;}});
        }catch(Exception e){activity.handler.post(()->{if(generation==activity.openGeneration)activity.toast("Не удалось получить сведения из источника.");});}});
    }
}
