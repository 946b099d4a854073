/*
 * A fixed registry of related sites, each with an id, a display name, an https origin, a numeric
 * site id kept as a string, and a content kind. Lookups go by id, by numeric site id, or by URL
 * origin, and a looked-up Site resolves its source manifest. The file also works out the account
 * origin and strips the d parameter from main-site reading URLs.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class GroupleSources {
    /**
     * Fallback account origin, used when the current manifest's bookmark API base can't be reduced
     * to an origin.
     */
    static final String ACCOUNT_BASE="https://3.grouple.co";
    static final class Site{
        final String id,name,base,siteId;final ContentKind kind;private SourceManifest manifest;
        /**
         * siteId is kept as a string so it compares directly with the site-id attribute read from
         * chapter HTML.
         */
        Site(String id,String name,String host,int siteId,ContentKind kind){this.id=id;this.name=name;this.base="https://"+host;this.siteId=String.valueOf(siteId);this.kind=kind;}
        /**
         * The main site always returns the current runtime manifest and never caches it; the
         * others build theirs once, and synchronized guards that lazy build across threads.
         */
        synchronized SourceManifest manifest(){if("zazaza".equals(id))return SourceRuntime.current();if(manifest==null)manifest=SourceManifest.family(this);return manifest;}
    }
    /**
     * Order matters: index 0 is the main site that all and forUrl return.
     */
    private static final List<Site> SITES=Collections.unmodifiableList(Arrays.asList(
        new Site("zazaza","ReadManga · ZazaZa","a.zazaza.me",1,ContentKind.IMAGE),
        new Site("seimanga","SeiManga","1.seimanga.me",21,ContentKind.IMAGE),
        new Site("doramatv","DoramaTV","m.doramatv.one",5,ContentKind.VIDEO),
        new Site("librebook","LibreBook","1.librebook.me",6,ContentKind.TEXT),
        new Site("mintmanga","MintManga","2.mintmanga.one",2,ContentKind.IMAGE),
        new Site("selfmanga","SelfManga","1.selfmanga.live",3,ContentKind.IMAGE),
        new Site("rumix","RuMix","rumix.me",8,ContentKind.IMAGE),
        new Site("selflib","SelfLib","1.selflib.me",7,ContentKind.TEXT),
        new Site("findanime","FindAnime","22.findanime.me",4,ContentKind.VIDEO),
        new Site("mose","Mose","mose.live",9,ContentKind.VIDEO),
        new Site("mult","Mult · KoRo","mu1t.koro.live",10,ContentKind.VIDEO)
    ));
    /**
     * Exposes only the main site; legacySites gives the full list.
     */
    static List<Site> all(){return Collections.singletonList(SITES.get(0));}
    static List<Site> legacySites(){return SITES;}
    static Site byId(String id){for(Site s:SITES)if(s.id.equals(id))return s;return null;}
    static Site bySiteId(String id){for(Site s:SITES)if(s.siteId.equals(id))return s;return null;}
    /**
     * URLs that SourceRegistry claims map to the main site whatever their origin; any other URL
     * needs an exact origin match against a site's base.
     */
    static Site forUrl(String url){if(SourceRegistry.site(url))return SITES.get(0);String origin=origin(url);if(origin.isEmpty())return null;for(Site site:SITES)if(site.base.equals(origin))return site;return null;}
    static String origin(String url){
        try{URI uri=URI.create(url);if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getRawUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443))return "";return "https://"+uri.getHost().toLowerCase(Locale.ROOT);}catch(Exception e){return "";}
    }
    static String accountBase(){
        SourceManifest manifest=SourceRuntime.current();
        // Any failure while reading or reducing the bookmark API base falls back to the fixed
        // account origin.
        try{return SourceOtaRules.origin(manifest.bookmarkApiBase);}
        catch(Exception e){return ACCOUNT_BASE;}
    }
    static boolean accountPage(String url){return accountBase().equals(origin(url));}
    /**
     * Precedence is source adapters first, then Remanga, then MangaLib, then this family of sites;
     * a URL none of them claims throws.
     */
    static SourceManifest require(String url){SourceManifest adapter=SourceAdapters.forUrl(url);if(adapter!=null)return adapter;if(RemangaUrls.site(url))return SourceManifest.remanga();if(MangaLibUrls.site(url))return SourceManifest.mangalib();Site site=forUrl(url);if(site==null)throw new IllegalArgumentException("Неподдерживаемый источник");return site.manifest();}
    /** Для ссылок основного сайта убирает из запроса параметр d, остальной адрес сохраняется. */
    static String readingPosition(String url){
        if(url==null||url.isEmpty())return url;Site site=forUrl(url);if(site==null||!"zazaza".equals(site.id))return url;
        URI uri=URI.create(url);String raw=uri.getRawQuery();if(raw==null)return url;List<String> parts=new ArrayList<>();
        // Drops every parameter named exactly d, with or without a value, so "?a=1&d=5&b" keeps
        // "a=1&b" while "dd=1" stays.
        for(String part:raw.split("&")){String name=part.split("=",2)[0];if(!name.equals("d"))parts.add(part);}
        // Rebuilt from the raw parts so percent-encoding survives; the "?" is left off when no
        // parameters remain.
        return uri.getScheme()+"://"+uri.getRawAuthority()+uri.getRawPath()+(parts.isEmpty()?"":"?"+String.join("&",parts))+(uri.getRawFragment()!=null?"#"+uri.getRawFragment():"");
    }
    private GroupleSources(){}
}
