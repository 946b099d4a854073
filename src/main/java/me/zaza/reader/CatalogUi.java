/*
 * Builds and runs the source-search screen. The constructor restores the last query, source filter
 * and mode from local state. home lays out the input, provider chips, result list and an optional
 * preview pane. A search either fans a title query out to every provider in scope or sends one
 * meaning-based catalog request. Every background result is posted to the main handler and dropped
 * unless the open generation, the request counter, the owner and the scope still match their
 * values at start. Cached results for the same key are shown first while network calls run.
 * Choosing a result stores a work record and opens its details with a background refresh.
 */
package me.zaza.reader;

import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogUi {
    /**
     * Static pool of three threads shared by every instance. It runs provider searches, grouping,
     * link fetches, cache writes and detail refreshes. Tasks from an earlier screen may still be
     * running, so each callback has to check that its search is still current.
     */
    static final ExecutorService EXEC = Executors.newFixedThreadPool(3);
    final MainActivity a; final LibraryUi ui; final LocalState db;
    String query = "";
    /**
     * Owner the current query belongs to. home compares it with searchOwner() and clears the query
     * when the account has changed.
     */
    String queryOwner = "";
    /**
     * Provider id or "all". The constructor always replaces this initial value with the saved
     * source, or "all".
     */
    String selectedSource = "zazaza";
    boolean byMeaning = true;
    /**
     * activeSaved is the cache entry currently on screen; render reads its counters for the
     * coverage text. meaningCall and meaningResults are the in-flight semantic call and the list
     * it fills. cancelMeaning clears both.
     */
    JSONObject activeSaved; CatalogSearchCall meaningCall; LinearLayout meaningResults;
    /**
     * Timeout runnable posted on the handler for the current semantic call. It is removed on
     * cancel or on completion.
     */
    Runnable meaningDeadline;
    /**
     * Right-hand preview column, present only in the expanded layout. When it is null, tapping a
     * result opens it directly instead of previewing it.
     */
    LinearLayout detailPane;
    /**
     * Container for coverage and status labels. details() falls back to the result list while this
     * is null.
     */
    LinearLayout resultDetails;
    /**
     * Scroll offset saved before leaving the screen and reapplied after it is rebuilt. It is reset
     * to 0 whenever the filter or mode changes.
     */
    int savedSourceScroll;
    /**
     * Search counter, incremented by every new search or reset. Async callbacks compare it with
     * the value they captured, so a late reply never overwrites a newer search.
     */
    long request;
    /**
     * The saved query is restored only if the stored owner hash equals the current owner's hash,
     * or if the owner is "public" and the state has no owner key at all, since && binds tighter
     * than ||. Otherwise the query starts empty. An unknown saved source id falls back to "all",
     * and the mode defaults to meaning search.
     */
    CatalogUi(MainActivity a){this.a=a;ui=a.library;db=new LocalState(a);queryOwner=searchOwner();JSONObject state=db.get("search:last");query=state.optString("owner").equals(HubOfflineStore.hash(queryOwner))||queryOwner.equals("public")&&!state.has("owner")?state.optString("query"):"";selectedSource=state.optString("source","all");if(!selectedSource.equals("all")&&SourceCatalog.get(selectedSource)==null)selectedSource="all";byMeaning=state.optBoolean("byMeaning",true);}

    /**
     * Providers a search will hit: connected ones matching the filter. remanga is skipped unless
     * the account has developer_remanga. If the selected id is no longer connected, the list is
     * empty and load shows the no-sources notice.
     */
    List<SourceCatalog.Provider> scope(){List<SourceCatalog.Provider>out=new ArrayList<>();for(SourceCatalog.Provider provider:SourceCatalog.connected(a)){if((selectedSource.equals("all")||selectedSource.equals(provider.id()))&&!(provider.id().equals("remanga")&&!SkazkaAccountAccess.allowed(a,"developer_remanga")))out.add(provider);}return out;}

    void home(){home(false);}
    /**
     * Cancels any semantic call first. If the account changed, it clears the query, scroll and
     * shown cache, and bumps request so in-flight replies are ignored. The generation is captured
     * here so every callback created below can detect that the screen was rebuilt. The scroll view
     * tag is how rememberSourceScroll and restoreSourceScroll recognise this screen.
     */
    void home(boolean refreshOnly){cancelMeaning();String owner=searchOwner();if(!owner.equals(queryOwner)){query="";queryOwner=owner;savedSourceScroll=0;activeSaved=null;request++;}LinearLayout page=ui.screen("Поиск по источникам","");a.selectTab("catalog");ui.setBack(a.hubBrowse::home);detailPane=null;long generation=a.openGeneration;((ScrollView)page.getParent()).setTag("hub:source-search");LinearLayout body=a.hubBrowse.networkBody(page,"hub:source-network");
        // The saved-searches footer is refreshed on every keystroke with the current query.
        HubSavedSearchesUi saved=new HubSavedSearchesUi(this);HubSavedSearchesUi.Footer footer=saved.new Footer();
        // Recreated on each build. searchDetails can move this view into a sheet, which is why it
        // gets its own reference.
        resultDetails=new LinearLayout(a);resultDetails.setOrientation(LinearLayout.VERTICAL);resultDetails.setTag("hub:source-result-details");
        // Scroll is remembered before the menu opens, so a later return through home restores the
        // position. Labels and actions are matched by position, so keep both lists in the same
        // order.
        if(ui.screenHeader!=null)ui.screenHeader.action("Действия поиска",()->{rememberSourceScroll();ui.choices(Localization.text(a,"Поиск по источникам"),new String[]{tr("Режим поиска","Search mode"),Localization.text(a,"Источник"),tr("Сохранённые запросы","Saved searches"),tr("Сведения о результатах","Results details"),Localization.text(a,"Для вас"),tr("Сохранённые подборки","Saved selections"),Localization.text(a,"Настроить источники"),Localization.text(a,"Добавить по ссылке")},this::modePicker,this::sourcePicker,saved::show,this::searchDetails,()->new HubRecommendationsUi(a).home(),()->new HubPersonalListsUi(a,this::home).show(),()->new SettingsUi(a,this::home).sources(),ui::add);});
        // The 400-character limit matches the length check in loadMeaning.
        LinearLayout search=new LinearLayout(a);search.setGravity(Gravity.CENTER_VERTICAL);body.addView(search);EditText input=new EditText(a);input.setTag("hub:source-search-input");input.setSingleLine(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});input.setHint("en".equals(Localization.effectiveLanguage(a))?"Search selected sources":"Поиск по выбранным источникам");input.setText(query);HubTheme.search(input);search.addView(input,new LinearLayout.LayoutParams(-1,-2));
        // Typing only updates query and the footer. A search runs only on the IME action or an
        // edge tap.
        input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void afterTextChanged(Editable s){}public void onTextChanged(CharSequence s,int start,int before,int count){query=s.toString();footer.update(query);}});
        HorizontalScrollView providers=new HorizontalScrollView(a);providers.setHorizontalScrollBarEnabled(false);LinearLayout buttons=new LinearLayout(a);buttons.setTag("hub:source-search-chips");buttons.setBaselineAligned(false);providers.addView(buttons);body.addView(providers);
        // Tapping the selected chip toggles back to "all"; any other chip selects its provider.
        // Either way the choice is saved and the screen rebuilt. The remanga chip is still shown
        // but disabled without the permission.
        for(SourceCatalog.Provider provider:SourceCatalog.connected(a)){String id=provider.id();Button button=ui.chip(provider.name(),()->{selectedSource=id.equals(selectedSource)?"all":id;savedSourceScroll=0;saveSearch();home();});HubTheme.selectedButton(button,id.equals(selectedSource));button.setTag("hub:source-search-chip:"+id);if(id.equals("remanga")&&!SkazkaAccountAccess.allowed(a,"developer_remanga"))button.setEnabled(false);LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-2,-2);buttonParams.setMarginEnd(ui.dp(8));buttons.addView(button,buttonParams);}
        // runSearch does nothing after a rebuild. A trimmed query shorter than two characters
        // cancels pending work and bumps request, so late results cannot replace the hint; for
        // example " a " trims to "a" (length 1). Otherwise it stores the query, resets scroll,
        // hides the keyboard and calls load.
        HubWorkCardUi.sectionHeading(ui,body,Localization.text(a,"Результаты"));SearchResults results=new SearchResults();Runnable runSearch=()->{if(a.openGeneration!=generation)return;String now=input.getText().toString().trim();if(now.length()<2){cancelMeaning();request++;results.removeAllViews();ui.label(results,"Введите хотя бы два символа",14,-12404);return;}query=now;savedSourceScroll=0;InputMethodManager keyboard=a.getSystemService(InputMethodManager.class);if(keyboard!=null)keyboard.hideSoftInputFromWindow(input.getWindowToken(),0);load(now,results,generation);};input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);input.setOnEditorActionListener((view,action,event)->{runSearch.run();return true;});
        // A tap released within 44 dp of the input's left edge runs the search and consumes the
        // event. All other touches fall through to normal editing.
        input.setOnTouchListener((view,event)->{if(event.getAction()==MotionEvent.ACTION_UP&&event.getX()<=ui.dp(44)){runSearch.run();return true;}return false;});
        // In the expanded layout, results and preview share the row equally. The preview shows a
        // placeholder until renderRows previews the first visible result.
        if(ui.expanded()){LinearLayout row=new LinearLayout(a);row.setOrientation(LinearLayout.HORIZONTAL);results.setPadding(0,0,ui.dp(16),0);row.addView(results,new LinearLayout.LayoutParams(0,-2,1));detailPane=new LinearLayout(a);detailPane.setOrientation(LinearLayout.VERTICAL);detailPane.setPadding(ui.dp(16),0,0,0);row.addView(detailPane,new LinearLayout.LayoutParams(0,-2,1));body.addView(row);ui.label(detailPane,"Выберите произведение из результатов",16,-6114628);}else body.addView(results);
        body.addView(footer,new LinearLayout.LayoutParams(-1,-2));
        // Polling is bound to the owner and scope at build time. refreshOnly, used when switching
        // from meaning to title search, runs the search at once. Otherwise a cached entry for the
        // query is rendered with an offline note when there is no network, or a mode-specific hint
        // is shown.
        results.bind(generation,searchOwner(),searchScope());JSONObject saved0=cached(query);if(refreshOnly)runSearch.run();else if(saved0!=null){activeSaved=saved0;render(saved0.optJSONArray("items"),results,true);if(!SyncStatus.online(a))ui.label(details(results),"Без интернета · показаны сохранённые сведения",14,-6114628);}else ui.label(results,byMeaning?"Опишите, что хотите почитать. Сохранённые результаты доступны без интернета.":"Введите название. Сохранённые результаты доступны без интернета.",15,-6114628);restoreSourceScroll();}

    /**
     * English is chosen only when the effective language is exactly "en"; every other language
     * gets the Russian text.
     */
    String tr(String ru,String en){return"en".equals(Localization.effectiveLanguage(a))?en:ru;}
    LinearLayout details(LinearLayout fallback){return resultDetails!=null?resultDetails:fallback;}
    /**
     * The local copy keeps the sheet working on the same view even if home replaces the field. The
     * view is detached from its page parent first, because a view can have only one parent. On
     * dismiss it is removed from the panel only if still there; it is not put back on the page.
     */
    void searchDetails(){LinearLayout resultDetails=this.resultDetails;if(resultDetails==null||resultDetails.getChildCount()==0){a.toast(tr("Сначала выполните поиск","Run a search first"));return;}HubSheet.panel(a,tr("Сведения о результатах","Results details"),(sheet,panel)->{if(resultDetails.getParent()instanceof ViewGroup)((ViewGroup)resultDetails.getParent()).removeView(resultDetails);panel.addView(resultDetails,new LinearLayout.LayoutParams(-1,-2));sheet.setOnDismissListener(closed->{if(resultDetails.getParent()==panel)panel.removeView(resultDetails);});});}

    /**
     * Ids and names are filled in parallel, so index which maps straight to an id. indexOf returns
     * -1 for a selection no longer connected, and Math.max turns that into 0, which is "all".
     */
    void sourcePicker(){List<String>ids=new ArrayList<>();List<String>names=new ArrayList<>();ids.add("all");names.add(Localization.text(a,"Все источники"));for(SourceCatalog.Provider provider:SourceCatalog.connected(a)){ids.add(provider.id());names.add(provider.name());}HubSheet.singleChoice(a,Localization.text(a,"Источник"),names.toArray(new String[0]),Math.max(0,ids.indexOf(selectedSource)),which->{selectedSource=ids.get(which);savedSourceScroll=0;saveSearch();home();});}

    /**
     * Index 0 is meaning search and 1 is title search. Changing the mode resets scroll, saves and
     * rebuilds, which also changes the cache key.
     */
    void modePicker(){HubSheet.singleChoice(a,"en".equals(Localization.effectiveLanguage(a))?"Search mode":"Режим поиска",new String[]{Localization.text(a,"По смыслу"),Localization.text(a,"По названию")},byMeaning?0:1,which->{byMeaning=which==0;savedSourceScroll=0;saveSearch();home();});}
    /**
     * Records scroll only when the top content view is this screen's tagged ScrollView, so a call
     * from another screen leaves the saved value alone.
     */
    void rememberSourceScroll(){View root=a.content.getChildCount()==0?null:a.content.getChildAt(0);if(root instanceof ScrollView&&"hub:source-search".equals(root.getTag()))savedSourceScroll=((ScrollView)root).getScrollY();}
    /**
     * Scrolling is posted so it runs after layout has measured the new content. It is skipped if
     * the view was detached in between.
     */
    void restoreSourceScroll(){View root=a.content.getChildCount()==0?null:a.content.getChildAt(0);if(!(root instanceof ScrollView)||!"hub:source-search".equals(root.getTag()))return;root.post(()->{if(root.isAttachedToWindow())((ScrollView)root).scrollTo(0,savedSourceScroll);});}

    /**
     * Clears the list and details; a null array leaves both empty. Cached renders add coverage
     * text from activeSaved, or from an empty object giving zeros. A single-source filter renders
     * directly. For "all", grouping runs on the pool and falls back to the ungrouped array on any
     * exception. The grouped result is dropped if any captured state changed or if out's first
     * child is no longer this list, meaning a later render replaced it.
     */
    void render(JSONArray source,LinearLayout out,boolean cached){out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();if(source==null)return;LinearLayout list=new LinearLayout(a);list.setOrientation(LinearLayout.VERTICAL);out.addView(list);if(cached){JSONObject savedState=activeSaved==null?new JSONObject():activeSaved;ui.label(details(out),"Сохранённые результаты",13,-6114628);if(byMeaning)meaningCoverage(out,savedState);else coverage(out,savedState.optInt("responded"),savedState.optInt("requested"),savedState.optLong("checkedAt"));}if(!selectedSource.equals("all")){renderRows(source,list);return;}long generation=a.openGeneration,requestIdAtStart=request;String ownerAtStart=SourceWorkLinks.owner(a),scopeAtStart=searchScope(),searchOwnerAtStart=searchOwner();ui.label(list,"Подготовка результатов…",13,-6114628);EXEC.execute(()->{JSONArray grouped=source;try{grouped=CatalogWorkGroups.project(a,source);}catch(Exception ignored){}JSONArray ready=grouped;a.handler.post(()->{if(a.isDestroyed()||generation!=a.openGeneration||requestIdAtStart!=request||!ownerAtStart.equals(SourceWorkLinks.owner(a))||!scopeAtStart.equals(searchScope())||!searchOwnerAtStart.equals(searchOwner())||out.getChildAt(0)!=list)return;renderRows(ready,list);});});}

    /**
     * Items are filtered again by enabled provider, permission and selection, because cached or
     * grouped arrays can contain rows that are now out of scope. In the expanded layout the first
     * visible item is previewed and taps preview; otherwise taps open the result.
     */
    void renderRows(JSONArray source,LinearLayout list){list.removeAllViews();HubRowGroup rows=HubRowGroup.options(ui,list);JSONObject first=null;int visible=0;for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);SourceCatalog.Provider provider=SourceCatalog.forItem(item);if(provider==null||!SourceConnections.enabled(a,provider.id())||provider.id().equals("remanga")&&!SkazkaAccountAccess.allowed(a,"developer_remanga")||!selectedSource.equals("all")&&!selectedSource.equals(provider.id()))continue;if(first==null)first=item;visible++;ui.card(rows,item,"",()->{if(detailPane!=null)preview(item);else openResult(item);});}if(visible==0)ui.label(list,byMeaning?"Совпадений нет. Попробуйте другое описание или меньше условий.":"Совпадений нет. Попробуйте другое название.",15,-6114628);else if(detailPane!=null&&first!=null)preview(first);restoreSourceScroll();}

    /**
     * Shows counts such as "3 / 4" for three responding providers out of four. A time of 0 shows
     * the unknown-date text instead of a formatted date.
     */
    void coverage(LinearLayout out,int responded,int requested,long time){LinearLayout panel=details(out);ui.label(panel,Localization.text(a,"Источники ответили: ")+responded+" / "+requested,13,-6114628);ui.label(panel,"Результаты относятся к этому запросу; это не полный каталог сайтов.",13,-6114628);ui.label(panel,time>0?Localization.text(a,"Обновлено: ")+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(time)):"Дата сохранённых результатов неизвестна",13,-6114628);}
    /**
     * The description falls back to "summary", and is omitted when both are empty.
     */
    void preview(JSONObject item){if(detailPane==null)return;detailPane.removeAllViews();ui.label(detailPane,item.optString("title","Произведение"),22,-1182990);ui.label(detailPane,SourceCatalog.title(item),14,-6496565);String description=item.optString("description",item.optString("summary"));if(!description.isEmpty())ui.label(detailPane,description,14,-6114628);ui.primary(detailPane,"Описание и главы",()->openResult(item));}

    /**
     * Saves scroll and uses home as the back target, so returning rebuilds search at the same
     * position.
     */
    void openResult(JSONObject item){rememberSourceScroll();openResult(item,this::home);}
    /**
     * Fewer than two alternatives opens the item itself. Alternatives from disabled providers are
     * dropped; if one remains it opens directly. When a provider has several candidates, its
     * labels get numbered suffixes: two from P and one from Q give P's titles "· Издание 1" and "·
     * Издание 2", while Q's title is plain.
     */
    void openResult(JSONObject item,Runnable parent){JSONArray alternatives=item.optJSONArray("catalogSourceItems");if(alternatives==null||alternatives.length()<2){open(item,parent);return;}List<JSONObject>visible=new ArrayList<>();Map<String,Integer>counts=new HashMap<>();for(int index=0;index<alternatives.length();index++){JSONObject candidate=alternatives.optJSONObject(index);SourceCatalog.Provider provider=SourceCatalog.forItem(candidate);if(provider==null||!SourceConnections.enabled(a,provider.id()))continue;visible.add(candidate);counts.put(provider.id(),counts.getOrDefault(provider.id(),0)+1);}if(visible.isEmpty()){a.toast("Нет подключённых источников");return;}if(visible.size()==1){open(visible.get(0),parent);return;}String[]labels=new String[visible.size()];Map<String,Integer>occurrence=new HashMap<>();for(int index=0;index<visible.size();index++){JSONObject candidate=visible.get(index);String provider=SourceCatalog.forItem(candidate).id();labels[index]=SourceCatalog.title(candidate);if(counts.get(provider)>1)labels[index]+=" · "+Localization.text(a,"Издание ")+occurrence.merge(provider,1,Integer::sum);}Runnable[]actions=new Runnable[visible.size()];for(int index=0;index<visible.size();index++){int selected=index;actions[index]=()->open(visible.get(selected),parent);}HubSheet.choices(a,Localization.text(a,"Источник произведения"),labels,actions);}

    // Fetches shared work links in batches of 128, then re-renders the merged results if the search is still current.
    void refine(JSONArray initial,LinearLayout out,long generation,long requestId,String source,int responded,int requested,long time,Map<String,String>failures){if(!source.equals("all")||initial.length()==0)return;String owner=SourceWorkLinks.owner(a),scope=searchScope(),searchOwnerAtStart=searchOwner();JSONArray links=new JSONArray();Set<String>seen=new LinkedHashSet<>();for(int index=0;index<initial.length();index++){JSONObject item=initial.optJSONObject(index);if(item!=null&&SourceLinkData.work(item.optString("url"))&&seen.add(item.optString("url")))links.put(item.optString("url"));}if(links.length()==0)return;ui.label(out,"Проверяем общие связи произведений…",13,-6114628);EXEC.execute(()->{try{for(int index=0;index<links.length();index+=128){JSONArray candidates=new JSONArray();for(int item=index;item<Math.min(index+128,links.length());item++)candidates.put(links.optString(item));GlobalWorkCatalog.fetchLinked(a,candidates);}}catch(Exception ignored){}a.handler.post(()->{if(a.isDestroyed()||generation!=a.openGeneration||requestId!=request||!source.equals(selectedSource)||!owner.equals(SourceWorkLinks.owner(a))||!scope.equals(searchScope())||!searchOwnerAtStart.equals(searchOwner()))return;render(initial,out,false);coverage(out,responded,requested,time);for(String failure:failures.values())ui.label(out,failure,14,-12404);if(!failures.isEmpty())ui.action(out,"Повторить поиск",()->load(query,out,generation));});});}

    /**
     * Builds a key from the filter, the sorted in-scope ids and the permission flag; for example
     * "all" with scope b, a and no permission gives "all|a|b|false". Sorting makes the key
     * independent of connection order. Staleness checks and cache keys both compare this string.
     */
    String searchScope(){List<String>ids=new ArrayList<>();for(SourceCatalog.Provider provider:scope())ids.add(provider.id());Collections.sort(ids);return selectedSource+"|"+String.join("|",ids)+"|"+SkazkaAccountAccess.allowed(a,"developer_remanga");}
    /**
     * An empty offline-store owner is treated as "public", the same value the constructor checks
     * for.
     */
    String searchOwner(){String owner=HubOfflineStore.owner(a);return owner.isEmpty()?"public":owner;}
    /**
     * The key combines the query with the mode tag, scope, language and owner, so changing any of
     * them misses the cache.
     */
    String cacheKey(String value){return HubOfflineStore.queryKey(value,byMeaning?"meaning-1":"title-1",searchScope(),Localization.effectiveLanguage(a),searchOwner());}
    /**
     * Queries shorter than two trimmed characters never hit the cache and return null.
     */
    JSONObject cached(String value){return value.trim().length()<2?null:HubOfflineStore.get(a,searchOwner(),"search",cacheKey(value));}
    /**
     * Writes in the background to the given owner's "search" area. Any failure is ignored, so a
     * result may simply not be cached.
     */
    void saveCached(String owner,String key,JSONObject value){EXEC.execute(()->{try{HubOfflineStore.put(a,owner,"search",key,value,32);}catch(Exception ignored){}});}

    /**
     * Replaces both results and details with a notice and a shortcut to source settings.
     */
    void noSources(LinearLayout out){out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();out.addView(new HubNoticeUi(ui,tr("Нет подключённых источников","No connected sources"),tr("Выберите или включите доступный источник.","Select or enable an available source."),"info",-1182990,-14401990),new LinearLayout.LayoutParams(-1,-2));ui.action(out,tr("Настроить источники","Configure sources"),()->new SettingsUi(a,this::home).sources());}

    /**
     * With saved results, the cached rows stay and only a note is added. Without them, the list is
     * replaced by a network-needed notice.
     */
    void offlineResults(LinearLayout out,JSONObject saved){if(saved!=null){ui.label(details(out),tr("Без интернета · показаны сохранённые сведения","Offline · saved information shown"),14,-6114628);return;}out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();out.addView(new HubNoticeUi(ui,tr("Нет сохранённых результатов","No saved results"),tr("Для этого запроса нужны данные из сети. Повторите поиск после подключения.","This search needs data from the network. Try again when connected."),"network",-1182990,-14401990),new LinearLayout.LayoutParams(-1,-2));}

    /**
     * Title search. It bumps request, captures the start state, and shows the cache or a
     * placeholder, stopping if there are no providers or no network. Cached items are split per
     * provider, so merged output keeps old rows until a provider answers. Each provider runs on
     * the pool; non-stale replies decrement remaining and re-merge in plan order. Example: three
     * providers, two succeed, with cache present, gives a mixed result, coverage 2 / 3, and a
     * cache save marked partial. Refine runs only after a complete, fully fresh result.
     */
    void load(String query,LinearLayout out,long generation){if(byMeaning){loadMeaning(query,out,generation);return;}cancelMeaning();if(out instanceof SearchResults)((SearchResults)out).bind(generation,searchOwner(),searchScope());long requestId=++request;String sourceAtStart=selectedSource,owner=searchOwner(),scope=searchScope(),key=cacheKey(query);List<SourceCatalog.Provider>plan=scope();saveSearch();JSONObject saved=cached(query);activeSaved=saved;if(saved!=null)render(saved.optJSONArray("items"),out,true);else{out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();ui.label(out,"Поиск…",15,-6496565);}if(plan.isEmpty()){noSources(out);return;}if(!SyncStatus.online(a)){offlineResults(out,saved);return;}Map<String,JSONArray>resultsBySource=new LinkedHashMap<>();Map<String,String>failures=new LinkedHashMap<>();Set<String>successful=new HashSet<>();int[]remaining={plan.size()};if(saved!=null){JSONArray saveditems=saved.optJSONArray("items");if(saveditems!=null)for(SourceCatalog.Provider provider:plan){JSONArray providerItems=new JSONArray();for(int index=0;index<saveditems.length();index++){JSONObject item=saveditems.optJSONObject(index);SourceCatalog.Provider itemProvider=SourceCatalog.forItem(item);if(itemProvider!=null&&provider.id().equals(itemProvider.id()))providerItems.put(item);}resultsBySource.put(provider.id(),providerItems);}}long requestIdAtStart=requestId;for(SourceCatalog.Provider provider:plan){EXEC.execute(()->{JSONArray result=null;String failure=null;try{result=HubSourceGateway.search(a,provider,query);}catch(Exception exception){failure=message(exception);}JSONArray loaded=result;String error=failure;a.handler.post(()->{if(a.isDestroyed()||generation!=a.openGeneration||requestIdAtStart!=request||byMeaning||!owner.equals(searchOwner())||!scope.equals(searchScope()))return;remaining[0]--;if(loaded!=null){resultsBySource.put(provider.id(),loaded);successful.add(provider.id());}if(error!=null)failures.put(provider.id(),provider.name()+": "+error);JSONArray merged=new JSONArray();for(SourceCatalog.Provider item:plan){JSONArray part=resultsBySource.get(item.id());if(part!=null)for(int index=0;index<part.length();index++)merged.put(part.opt(index));}boolean heterogeneous=saved!=null&&successful.size()<plan.size();render(merged,out,heterogeneous);coverage(out,successful.size(),plan.size(),successful.isEmpty()?(saved==null?0:saved.optLong("checkedAt")):System.currentTimeMillis());if(heterogeneous)ui.label(out,"Часть результатов сохранена ранее",13,-6114628);if(remaining[0]>0)ui.label(out,"Поиск продолжается… "+remaining[0],14,-6114628);for(String problem:failures.values())ui.label(out,problem,14,-12404);if(remaining[0]==0){if(!successful.isEmpty())try{saveCached(owner,key,new JSONObject().put("query",query).put("items",merged).put("checkedAt",System.currentTimeMillis()).put("responded",successful.size()).put("requested",plan.size()).put("partial",heterogeneous));}catch(Exception ignored){}if(!failures.isEmpty())ui.action(out,"Повторить поиск",()->load(query,out,generation));if(!heterogeneous&&!successful.isEmpty())refine(merged,out,generation,requestIdAtStart,sourceAtStart,successful.size(),plan.size(),System.currentTimeMillis(),new LinkedHashMap<>(failures));}});});}}
    /**
     * Only a hash of the owner is stored; the constructor compares hashes to decide whether the
     * query belongs to the current account.
     */
    void saveSearch(){try{db.put("search:last",new JSONObject().put("query",query).put("source",selectedSource).put("byMeaning",byMeaning).put("owner",HubOfflineStore.hash(searchOwner())));}catch(Exception ignored){}}
    /**
     * Filters from the response are joined with " · ". The word-search note appears only when mode
     * is "lexical", and the update time only when checkedAt is positive.
     */
    void meaningCoverage(LinearLayout out,JSONObject response){LinearLayout panel=details(out);ui.label(panel,"Поиск по общему каталогу Skazka",13,-6114628);ui.label(panel,"Результаты относятся к этому запросу; это не полный каталог сайтов.",13,-6114628);JSONArray filtersArray=response.optJSONArray("filters");List<String>filters=new ArrayList<>();if(filtersArray!=null)for(int i=0;i<filtersArray.length();i++)filters.add(filtersArray.optString(i));if(!filters.isEmpty())ui.label(panel,Localization.text(a,"Условия")+": "+TextUtils.join(" · ",filters),13,-6496565);if("lexical".equals(response.optString("mode")))ui.label(panel,"Поиск по словам в названиях и описаниях",13,-6114628);long time=response.optLong("checkedAt");if(time>0)ui.label(panel,Localization.text(a,"Обновлено: ")+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(time)),13,-6114628);}
    /**
     * Cancels the call, forgets its target list and unposts the timeout, so a cancelled search can
     * neither render nor fail visibly.
     */
    void cancelMeaning(){if(meaningCall!=null)meaningCall.cancel();meaningCall=null;meaningResults=null;if(meaningDeadline!=null)a.handler.removeCallbacks(meaningDeadline);meaningDeadline=null;}
    /**
     * With no cached candidate, results and details are cleared; otherwise the cached rows stay
     * under the error. The spinner row is found by its tag and removed. Retry reruns the same
     * query. The title-search action switches mode and rebuilds with refreshOnly, so the search
     * runs at once.
     */
    void meaningFailure(String value,LinearLayout out,long generation,JSONObject candidate,String text){if(candidate==null){out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();}View old=out.findViewWithTag("hub:semantic-waiting");if(old!=null&&old.getParent()instanceof ViewGroup)((ViewGroup)old.getParent()).removeView(old);ui.label(out,Localization.text(a,text),14,-12404);ui.action(out,"Повторить",()->loadMeaning(value,out,generation)).setTag("hub:semantic-retry");ui.action(out,"Искать по названию на сайтах",()->{byMeaning=false;saveSearch();home(true);});}
    /**
     * Queries over 400 characters are rejected. current requires every captured value, including
     * meaningCall == call, to be unchanged. expire() and finish() let only the timeout or the
     * reply act. Stage callbacks update status, or run the timeout once past call.deadline. A
     * reply arriving late also takes the timeout path. On success the response is cached and
     * rendered with coverage; otherwise the error or a generic text is shown.
     */
    void loadMeaning(String query,LinearLayout out,long generation){if(a.isDestroyed()||generation!=a.openGeneration)return;cancelMeaning();long requestId=++request;if(query.length()>400){out.removeAllViews();ui.label(out,"Запрос слишком длинный. Оставьте до 400 символов.",14,-12404);return;}CatalogSearchCall call=new CatalogSearchCall();if(out instanceof SearchResults)((SearchResults)out).bind(generation,searchOwner(),searchScope());String sourceAtStart=selectedSource,owner=searchOwner(),scope=searchScope(),key=cacheKey(query);List<SourceCatalog.Provider>plan=scope();saveSearch();JSONObject saved=cached(query);activeSaved=saved;if(saved!=null)render(saved.optJSONArray("items"),out,true);else{out.removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();}if(plan.isEmpty()){noSources(out);return;}if(!SyncStatus.online(a)){meaningFailure(query,out,generation,saved,"Нет соединения с сервисом поиска. Проверьте интернет и повторите.");return;}meaningCall=call;meaningResults=out;BooleanSupplier current=()->!a.isDestroyed()&&generation==a.openGeneration&&requestId==request&&selectedSource.equals(sourceAtStart)&&byMeaning&&owner.equals(searchOwner())&&scope.equals(searchScope())&&meaningCall==call;LinearLayout waiting=new LinearLayout(a);waiting.setTag("hub:semantic-waiting");waiting.setGravity(Gravity.CENTER_VERTICAL);waiting.addView(new ProgressBar(a),new LinearLayout.LayoutParams(ui.dp(24),ui.dp(24)));TextView status=ui.text(Localization.text(a,"Поиск…"),15,-6496565);status.setTag("hub:semantic-phase");status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);status.setPadding(ui.dp(10),0,0,0);waiting.addView(status,new LinearLayout.LayoutParams(0,-2,1));out.addView(waiting,new LinearLayout.LayoutParams(-1,-2));Runnable timeout=()->{if(!current.getAsBoolean()||!call.expire())return;meaningCall=null;meaningResults=null;meaningDeadline=null;meaningFailure(query,out,generation,saved,CatalogSemanticSearch.timeout(call).getMessage());};meaningDeadline=timeout;a.handler.postDelayed(timeout,Math.max(0,call.deadline-SystemClock.elapsedRealtime()));EXEC.execute(()->{JSONObject response=null;Exception failure=null;try{response=CatalogSemanticSearch.fetch(a,query,plan,call,stage->a.handler.post(()->{if(!current.getAsBoolean()||call.ended())return;if(SystemClock.elapsedRealtime()>=call.deadline){timeout.run();return;}status.setText(Localization.text(a,"Поиск запускается"));}));}catch(Exception exception){failure=exception;}JSONObject result=response;Exception error=failure;a.handler.post(()->{if(!current.getAsBoolean())return;if(SystemClock.elapsedRealtime()>=call.deadline){timeout.run();return;}if(!call.finish())return;a.handler.removeCallbacks(timeout);meaningDeadline=null;meaningCall=null;meaningResults=null;if(waiting.getParent()instanceof ViewGroup)((ViewGroup)waiting.getParent()).removeView(waiting);if(result!=null){saveCached(owner,key,result);render(result.optJSONArray("items"),out,false);meaningCoverage(out,result);ui.action(out,"Искать по названию на сайтах",()->{byMeaning=false;saveSearch();home(true);});}else meaningFailure(query,out,generation,saved,error==null?"Поиск по каталогу временно недоступен":message(error));});});}

    /**
     * Error texts from CatalogSemanticSearch.Failure are shown unchanged. Timeouts and unknown
     * hosts get fixed texts. Other messages are cut to 180 characters, so a 500-character message
     * shows its first 180; a null message gets a generic text.
     */
    static String message(Exception error){if(error instanceof CatalogSemanticSearch.Failure)return error.getMessage();if(error instanceof SocketTimeoutException)return"Истекло время ожидания.";if(error instanceof UnknownHostException)return"Проверьте подключение к интернету.";return error.getMessage()==null?"Источник временно недоступен.":error.getMessage().substring(0,Math.min(error.getMessage().length(),180));}
    /**
     * Saves scroll and returns to search via home when the work screen is left.
     */
    void open(JSONObject item){rememberSourceScroll();open(item,this::home);}
    /**
     * Only URLs some provider recognises can open. Under LocalState.LOCK, a record without a url
     * is marked libraryMember false, while existing records keep their flag. Listed fields are
     * copied only when the item has them, so missing ones keep their stored values. A write
     * failure shows a toast and stops. A search receipt is reported in the background using a copy
     * of the item.
     */
    void open(JSONObject item,Runnable parent){String url=item.optString("url");if(SourceCatalog.forUrl(url)==null){a.toast("Нужна ссылка на произведение");return;}synchronized(LocalState.LOCK){try{JSONObject work=db.get("work:"+url);if(!work.has("url"))work.put("libraryMember",false);work.put("url",url);String[]fields={"title","cover","kind","syncMeta","sourceId","sourceExternalId","sourcePackage","contentKind"};for(String field:fields)if(item.has(field))work.put(field,item.get(field));db.put("work:"+url,work);}catch(Exception error){a.toast("Не удалось добавить произведение");return;}}if(item.has("catalogSearchReceipt")){JSONObject receipt=CatalogWorkGroups.copy(item);EXEC.execute(()->CatalogSemanticSearch.selected(a,receipt));}ui.workBack=parent;refresh(url,true);}

    void refresh(String url){refresh(url,false);}
    /**
     * Saved data is shown first. A disabled or unknown provider stops there with a status note.
     * Otherwise the pool refreshes the work and redraws only if the generation is unchanged. A
     * missing chapterListComplete flag counts as complete, which clears the status line.
     */
    void refresh(String url,boolean details){if(details)ui.details(url);else ui.chapters(url);long generation=a.openGeneration;SourceCatalog.Provider provider=SourceCatalog.forUrl(url);if(provider==null||!SourceConnections.enabled(a,provider.id())){a.status.setText("Источник отключён · доступны сохранённые сведения");return;}a.status.setText("Обновление списка глав…");EXEC.execute(()->{try{JSONObject updated=WorkDetailsLoader.refresh(a,url);a.handler.post(()->{if(a.isDestroyed()||generation!=a.openGeneration)return;if(details)ui.details(url);else ui.chapters(url);a.status.setText(updated.optBoolean("chapterListComplete",true)?"":Localization.text(a,"Сайт вернул неполный список глав. Сохранённые главы доступны; проверка повторится позже."));});}catch(Exception error){a.handler.post(()->{if(a.isDestroyed()||generation!=a.openGeneration)return;a.status.setText("Сохранённый список · обновление не удалось");a.toast(message(error));});}});}

    // Result list that polls while visible and clears itself when the account or source scope changes.
    final class SearchResults extends LinearLayout {
        /**
         * tick is the polling runnable built by bind. ticking records whether it is currently
         * scheduled.
         */
        Runnable tick;boolean ticking;
        SearchResults(){super(a);setOrientation(VERTICAL);setTag("hub:source-search-results");}
        /**
         * Polling needs the view attached, shown, in a visible window and with focus. Losing
         * window focus to any overlay pauses it.
         */
        boolean foreground(){return !a.isDestroyed()&&!a.isFinishing()&&isAttachedToWindow()&&isShown()&&getWindowVisibility()==View.VISIBLE&&hasWindowFocus();}
        /**
         * Unposts the tick but keeps it, so observe can restart the same check later.
         */
        void stop(){ticking=false;if(tick!=null)a.handler.removeCallbacks(tick);}
        /**
         * Replaces any earlier tick. Each run stops when backgrounded, drops itself after a
         * rebuild, and otherwise compares owner and scope. On a change it cancels work, bumps
         * request, clears results, clears the query and input on an owner change, and shows a
         * notice. Otherwise it reschedules in 500 ms. Starting is left to observe.
         */
        void bind(long generation,String expectedOwner,String expectedSource){stop();tick=()->{if(!foreground()){stop();return;}if(generation!=a.openGeneration){stop();tick=null;return;}String currentOwner=searchOwner();if(!expectedOwner.equals(currentOwner)||!expectedSource.equals(searchScope())){stop();tick=null;cancelMeaning();request++;removeAllViews();if(resultDetails!=null)resultDetails.removeAllViews();activeSaved=null;if(!expectedOwner.equals(currentOwner)){query="";queryOwner=currentOwner;EditText field=a.content.findViewWithTag("hub:source-search-input");if(field!=null)field.setText("");}ui.label(this,"Права аккаунта или источники изменились. Повторите поиск.",14,-6114628);return;}a.handler.postDelayed(tick,500);};observe();}
        /**
         * Acts only when the foreground state differs from ticking. Becoming active runs the tick
         * at once instead of waiting 500 ms.
         */
        void observe(){if(tick==null)return;boolean active=foreground();if(active==ticking)return;stop();if(active){ticking=true;tick.run();}}
        /**
         * Attach, visibility, window-visibility and focus callbacks all go through observe, so
         * polling follows whether the list is really on screen.
         */
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();observe();}
        /**
         * Detaching cancels the semantic call only if it targets this list, then stops polling.
         */
        @Override protected void onDetachedFromWindow(){if(meaningResults==this)cancelMeaning();stop();super.onDetachedFromWindow();}
        @Override protected void onVisibilityChanged(View changedView,int visibility){super.onVisibilityChanged(changedView,visibility);observe();}
        @Override protected void onWindowVisibilityChanged(int visibility){super.onWindowVisibilityChanged(visibility);observe();}
        @Override public void onWindowFocusChanged(boolean hasWindowFocus){super.onWindowFocusChanged(hasWindowFocus);observe();}
    }
}
