/*
 * Keeps the registry of content providers by id, and tags their search and detail results with the
 * source id and content kind. Providers are added once in the static initializer or later by
 * install() for declarative packages. Lookups go by id, by work URL or by a stored item. Map
 * access is synchronized on the class, and all() returns a copy, so callers iterate without
 * holding the lock.
 */
package me.zaza.reader;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceCatalog {
    enum ProgressMode { PAGE, TEXT_POSITION, PLAYBACK_TIME, CHAPTER, NONE }

    interface Provider {
        String id();
        String name();
        Set<ContentKind> kinds();
        ProgressMode progressMode();
        String loginUrl();
        boolean workUrl(String url);
        JSONArray search(Context context, String query) throws Exception;
        JSONObject details(Context context, String url) throws Exception;
        default void sync(Context context) {SyncEngine.manual(context);}
    }

    static final class GroupLeProvider implements Provider {
        final GroupleSources.Site site;
        GroupLeProvider(GroupleSources.Site site){this.site=site;}
        @Override public String id(){return site.id;}
        @Override public String name(){return site.name;}
        @Override public Set<ContentKind> kinds(){return Collections.singleton(site.kind);}
        /**
         * Image sites track pages, text sites a text position, and any other kind chapters.
         */
        @Override public ProgressMode progressMode(){return site.kind==ContentKind.IMAGE?ProgressMode.PAGE:site.kind==ContentKind.TEXT?ProgressMode.TEXT_POSITION:ProgressMode.CHAPTER;}
        @Override public boolean workUrl(String url){return site.manifest().workUrl(url);}
        @Override public String loginUrl(){return "https://3.grouple.co/internal/auth";}
        /**
         * A saved user agent setting wins over the installed default.
         */
        String agent(Context context){return AppSettings.prefs(context).getString("userAgent",InstalledVersion.sourceUserAgent(context));}
        /**
         * require runs before and again after the network fetch, so if it throws after the fetch
         * the results are dropped; each result is stamped with this provider's id and kind.
         */
        @Override public JSONArray search(Context context,String query)throws Exception{SourceConnections.require(context,id());String url=site.manifest().searchUrl(query);String raw=SourceHttp.text(url,CookieManager.getInstance().getCookie(url),agent(context));JSONArray results=ZazaSource.search(site.manifest(),raw);SourceConnections.require(context,id());for(int i=0;i<results.length();i++)stamp(this,results.getJSONObject(i));return results;}
        /**
         * A URL outside this site's manifest is refused before any request is made.
         */
        @Override public JSONObject details(Context context,String url)throws Exception{SourceConnections.require(context,id());if(!workUrl(url))throw new IllegalArgumentException("Ссылка принадлежит другому источнику");String raw=SourceHttp.text(url,CookieManager.getInstance().getCookie(url),agent(context));JSONObject work=ZazaSource.work(raw,url);SourceConnections.require(context,id());stamp(this,work);HubCatalogContributions.observed(context,work);return work;}
    }
    /**
     * Registration order is kept, and all(), forUrl and connected iterate in that order.
     */
    private static final Map<String, Provider> providers = new LinkedHashMap<>();

    static {
        register(new MangaLibProvider());
        register(new RemangaProvider());
        for (GroupleSources.Site site : GroupleSources.all()) {
            if ("zazaza".equals(site.id)) {
                register(new GroupLeProvider(site));
            }
        }
    }

    private SourceCatalog() {}

    static synchronized void register(Provider provider) {
        // Ids are 1 to 48 characters of lowercase letters, digits, underscore and hyphen, starting
        // with a letter or digit; source-2 passes and Source fails.
        if (provider == null || !provider.id().matches("[a-z0-9][a-z0-9_-]{0,47}"))
            throw new IllegalArgumentException("Invalid source ID");
        // register refuses duplicates, while install below replaces an existing entry.
        if (providers.containsKey(provider.id()))
            throw new IllegalArgumentException("Source is already installed");
        providers.put(provider.id(), provider);
    }
    static synchronized List<Provider> all() {return new ArrayList<>(providers.values());}
    static synchronized void install(SourcePackageDefinition pack) {
        String id = pack.descriptor.sources.get(0).sourceId;
        // Packs with the declarative-source-v1 executor are always installed; others only when
        // their ota rules declare search, details and pages.
        if (!"declarative-source-v1".equals(pack.executor)&&(pack.ota==null||!pack.ota.operation("search")||!pack.ota.operation("details")||!pack.ota.operation("pages"))) return;
        providers.put(id, new DeclarativeSourceProvider(pack));
    }
    static synchronized Provider get(String id){return providers.get(id);}
    /**
     * The first provider in registration order that claims the URL wins; null when none does.
     */
    static Provider forUrl(String url){for(Provider p:all()) if(p.workUrl(url)) return p;return null;}
    /**
     * The stored sourceId is tried first, then the URL as normalized by SyncPolicy.work; a throw
     * there yields null.
     */
    static Provider forItem(JSONObject item){if(item==null)return null;Provider p=get(item.optString("sourceId"));if(p!=null)return p;try{return forUrl(SyncPolicy.work(item.optString("url")));}catch(Exception ignored){return null;}}
    static List<Provider> connected(Context context){List<Provider> values=new ArrayList<>();for(Provider provider:all())if(SourceConnections.enabled(context,provider.id()))values.add(provider);return values;}
    /**
     * Only the first kind is recorded, so a provider with no kinds throws here. Each chapter gets
     * the same id and kind, plus the work URL and workTitle, which falls back to title.
     */
    static JSONObject stamp(Provider provider,JSONObject item) throws JSONException {item.put("sourceId",provider.id());ContentKind kind=provider.kinds().iterator().next();item.put("contentKind",kind.name());JSONArray items=item.optJSONArray("chapters");if(items!=null)for(int i=0;i<items.length();i++){JSONObject child=items.optJSONObject(i);if(child!=null)child.put("sourceId",provider.id()).put("contentKind",kind.name()).put("work",item.optString("url")).put("workTitle",item.optString("workTitle",item.optString("title")));}return item;}
    /**
     * Falls back from grouped source names to the provider name, then the site found by URL, then
     * the raw sourceId.
     */
    static String title(JSONObject item){if(item==null)return "";String display=CatalogWorkGroups.sources(item);if(!display.isEmpty())return display;Provider provider=forItem(item);if(provider!=null)return provider.name();GroupleSources.Site site=GroupleSources.forUrl(item.optString("url"));return site==null?item.optString("sourceId"):site.name;}
}
