/*
 * Tracks which hosts may serve the zazaza source and the order in which to try them, all in static
 * volatile state. apply rebuilds the endpoint set, the identity set and the ordered base list from
 * locally verified hosts, stored identities and trusted rows; install, applyTrusted, applyLegacy
 * and addLocalVerified all lead into it. Callers classify URLs with site and endpoint, rebase them
 * with activeUrl and requestUrls, and use the mark methods to move the active base and report
 * outcomes. install must run first, because the mark methods do nothing until a context is stored.
 */
package me.zaza.reader;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

final class SourceRegistry {
  private static final String LOCAL="sourceRegistryLocalVerified.v1", IDENTITIES="sourceRegistryKnownIdentities.v1",
    ACTIVE="sourceRegistryActive.v2", LEGACY_ROWS="sourceRegistryRows.v1";
  static final String ZAZA="zazaza", ZAZA_CANONICAL="https://a.zazaza.me",
    READ_ONLY_SNAPSHOT_HOST="web.usagi.one";
  /**
   * apply replaces each collection whole with an unmodifiable copy instead of editing it in place.
   */
  private static volatile Context app; private static volatile long trustedRevision,trustedGeneratedAt; private static volatile int sourceSurvivalScore;
  private static volatile JSONArray trustedRows=new JSONArray();
  private static volatile List<String> zazaBases=Collections.singletonList(ZAZA_CANONICAL);
  private static volatile Set<String> zazaHosts=Collections.singleton("a.zazaza.me");
  private static volatile Set<String> identityHosts=Collections.emptySet();
  private static volatile String zazaActive=ZAZA_CANONICAL;
  private SourceRegistry(){}

  /**
   * Legacy rows load only when restore left trustedRevision at 0 and the remoteSourceRegistry
   * feature is off.
   */
  static void install(Context context){app=context.getApplicationContext();SourceRegistryStore.restore(app);
    if(trustedRevision==0&&!RuntimePackManager.feature(app,"remoteSourceRegistry",false))loadLegacy(app);
    SourceRegistryJob.schedule(app,false);}
  private static SourceOtaRules ota(){var manifest=SourceAdapters.policy(ZAZA);return manifest!=null?manifest.ota:null;}
  /**
   * Without OTA rules the active base is returned as is. With them, a non-canonical active
   * endpoint still wins, but a canonical active base is replaced by the first OTA website: active
   * canonical with websites [x, y] yields x.
   */
  static String activeBase(){var ota=ota();return ota==null||(!ZAZA_CANONICAL.equals(zazaActive)&&endpoint(zazaActive))?zazaActive:ota.websites.get(0);}
  static String activeUrl(String url){return site(url)?rebase(url,activeBase()):url;}
  static long revision(){return trustedRevision;} static long updatedAt(Context context){return trustedGeneratedAt;} static int survivalScore(){return sourceSurvivalScore;}
  /**
   * The read-only snapshot host is a site but never an endpoint, so activeUrl moves its URLs onto
   * another host and requestUrls never targets it; identity hosts are likewise sites but not
   * request targets unless they are also endpoints.
   */
  static boolean site(String url){var h=host(url);return !h.isEmpty()&&(endpoint(url)||identityHosts.contains(h)||READ_ONLY_SNAPSHOT_HOST.equals(h));}
  static boolean endpoint(String url){var h=host(url);return !h.isEmpty()&&!READ_ONLY_SNAPSHOT_HOST.equals(h)&&(zazaHosts.contains(h)||(ota()!=null&&ota().site(url)));}
  /**
   * The order is active base, OTA websites, zazaBases, then canonical; the LinkedHashSet keeps
   * each base at its first position, and the endpoint filter drops bases that are no longer
   * allowed. A non-site URL comes back alone and unchanged.
   */
  static List<String> requestUrls(String url){if(!site(url))return Collections.singletonList(url);
    var bases=new LinkedHashSet<String>();var ota=ota();bases.add(activeBase());if(ota!=null)bases.addAll(ota.websites);bases.addAll(zazaBases);bases.add(ZAZA_CANONICAL);
    var urls=new ArrayList<String>();for(String base:bases)if(endpoint(base))urls.add(rebase(url,base));return urls;}

  /**
   * Only endpoint hosts can become active; the choice is saved under ACTIVE so apply and the next
   * start begin with it.
   */
  static void markSuccess(String url){Context app=SourceRegistry.app;if(app==null)return;var endpoint=host(url);
    if(!endpoint(url))return;
    zazaActive="https://"+endpoint;AppSettings.prefs(app).edit().putString(ACTIVE,zazaActive).apply();
    SourceLocalHealth.success(app,endpoint,0);SourceRegistryStore.recordSuccess(app);SourceObservationReporter.submit(app,endpoint,true,"ok",0);}
  /**
   * Unlike markSuccess, this records failures for any site host, including identity and snapshot
   * hosts.
   */
  static void markEndpointFailure(String url,String kind,long attempts){Context app=SourceRegistry.app;if(app==null)return;var endpoint=host(url);
    if(!endpoint.isEmpty()&&site(url)){SourceLocalHealth.failure(app,endpoint,kind,attempts);SourceObservationReporter.submit(app,endpoint,false,kind,attempts);}}
  static void markAllEndpointsFailed(){Context app=SourceRegistry.app;if(app!=null&&trustedRevision>0)SourceRegistryStore.recordAllEndpointsFailure(app);}
  /**
   * Only safe hosts outside the endpoint set are reported; identity hosts are not excluded.
   */
  static void observeUnknownRedirect(String url){Context app=SourceRegistry.app;if(app==null)return;var host=host(url);
    if(!host.isEmpty()&&!zazaHosts.contains(host)&&!READ_ONLY_SNAPSHOT_HOST.equals(host)&&safeHost(host))SourceCandidateReporter.observe(app,url);}

  /**
   * Stored hosts are filtered through safeHost again and deduplicated in order, then the new host
   * is appended and also saved as the active base.
   */
  static synchronized void addLocalVerified(Context context,String host){if(!safeHost(host)||READ_ONLY_SNAPSHOT_HOST.equals(host))return;
    try{var old=new JSONArray(AppSettings.prefs(context).getString(LOCAL,"[]"));var values=new LinkedHashSet<String>();
      for(int i=0;i<old.length();i++)if(safeHost(old.optString(i)))values.add(old.optString(i));values.add(host);
      var array=new JSONArray();for(String value:values)array.put(value);
      AppSettings.prefs(context).edit().putString(LOCAL,array.toString()).putString(ACTIVE,"https://"+host).apply();}catch(Exception ignored){}
    // zazaActive is set after apply so that it names the new host even if the preference write
    // above threw.
    apply(context);zazaActive="https://"+host;}

  static synchronized void applyTrusted(Context context,JSONArray items,long revision,long generatedAt){
    // The default expiry is generatedAt plus 604_800_000 ms, which is seven days.
    applyTrusted(context,items,revision,generatedAt,generatedAt+604_800_000L);}
  static synchronized void applyTrusted(Context context,JSONArray items,long revision,
      long generatedAt,long expiresAt){
    // Rows are copied by reparsing their JSON text, so later edits to the caller's array do not
    // reach the registry; a negative revision or time is clamped to 0.
    trustedRows=copyRows(items);trustedRevision=Math.max(0,revision);trustedGeneratedAt=Math.max(0,generatedAt);
    apply(context.getApplicationContext());SourceCandidateReporter.registry(context,trustedRows,trustedRevision,trustedGeneratedAt,expiresAt);}
  /**
   * Ignored when the remote registry feature is on; otherwise the rows and the current time are
   * persisted for loadLegacy, and revision 0 marks them as legacy.
   */
  static synchronized void applyLegacy(Context context,JSONArray items){if(RuntimePackManager.feature(context,"remoteSourceRegistry",false))return;
    var copy=copyRows(items);var now=System.currentTimeMillis();
    AppSettings.prefs(context).edit().putString(LEGACY_ROWS,copy.toString()).putLong(LEGACY_ROWS+".updated",now).apply();
    trustedRows=copy;trustedRevision=0;trustedGeneratedAt=now;apply(context.getApplicationContext());}
  private static JSONArray copyRows(JSONArray items){if(items==null)return new JSONArray();try{return new JSONArray(items.toString());}catch(Exception ignored){return new JSONArray();}}
  /**
   * If the stored text does not parse, trustedRows keeps its previous value and apply still runs.
   */
  private static void loadLegacy(Context context){try{trustedRows=new JSONArray(AppSettings.prefs(context).getString(LEGACY_ROWS,"[]"));
      trustedRevision=0;trustedGeneratedAt=AppSettings.prefs(context).getLong(LEGACY_ROWS+".updated",0);
      apply(context);}
    catch(Exception ignored){apply(context);}}
  // Rebuilds endpoint hosts, identity hosts and the ordered base list from local and trusted rows.
  private static void apply(Context context){var endpoints=new LinkedHashSet<String>();endpoints.add("a.zazaza.me");
    // The canonical host is always an endpoint and locally verified hosts join it; stored
    // identities are carried forward, so a host stays an identity after it leaves the rows.
    var local=new LinkedHashSet<String>();try{var stored=new JSONArray(AppSettings.prefs(context).getString(LOCAL,"[]"));
      for(int i=0;i<stored.length();i++)if(safeHost(stored.optString(i))&&!READ_ONLY_SNAPSHOT_HOST.equals(stored.optString(i))){local.add(stored.optString(i));endpoints.add(stored.optString(i));}}catch(Exception ignored){}
    var identities=new LinkedHashSet<String>();try{var stored=new JSONArray(AppSettings.prefs(context).getString(IDENTITIES,"[]"));
      for(int i=0;i<stored.length();i++)if(safeHost(stored.optString(i))&&!READ_ONLY_SNAPSHOT_HOST.equals(stored.optString(i)))identities.add(stored.optString(i));}catch(Exception ignored){}
    var trusted=new ArrayList<SourceEndpoint>();int survival=0;
    for(int index=0;index<trustedRows.length();index++){var object=trustedRows.optJSONObject(index);if(object==null)continue;
      // Only rows for the ZAZA source with a safe, non-snapshot host count; historical rows add
      // identities but not endpoints.
      var endpoint=SourceEndpoint.fromJson(object);if(!ZAZA.equals(endpoint.sourceId)||!safeHost(endpoint.host)||READ_ONLY_SNAPSHOT_HOST.equals(endpoint.host))continue;
      if(endpoint.trusted()||endpoint.status==SourceEndpoint.Status.HISTORICAL)identities.add(endpoint.host);
      if(endpoint.trusted()){trusted.add(endpoint);endpoints.add(endpoint.host);survival=Math.max(survival,endpoint.survivalScore);}}
    sourceSurvivalScore=survival;
    // Trusted endpoints are sorted in descending order of local health priority plus the row's
    // global priority.
    trusted.sort((left,right)->Integer.compare(SourceLocalHealth.priority(context,right.host)+right.globalPriority(),
      SourceLocalHealth.priority(context,left.host)+left.globalPriority()));
    // The stored active base leads if its host is an endpoint, then local hosts by local priority,
    // then trusted hosts, then canonical, and duplicates keep their first place. For example,
    // active b, local [c] and trusted [b, d] give b, c, d, canonical.
    var ordered=new LinkedHashSet<String>();var active=AppSettings.prefs(context).getString(ACTIVE,ZAZA_CANONICAL);
    if(siteHostAllowed(active,endpoints))ordered.add(active);
    var localHosts=new ArrayList<>(local);localHosts.sort((left,right)->Integer.compare(SourceLocalHealth.priority(context,right),SourceLocalHealth.priority(context,left)));
    for(String host:localHosts)ordered.add("https://"+host);for(SourceEndpoint endpoint:trusted)ordered.add("https://"+endpoint.host);ordered.add(ZAZA_CANONICAL);
    zazaBases=Collections.unmodifiableList(new ArrayList<>(ordered));zazaHosts=Collections.unmodifiableSet(endpoints);identityHosts=Collections.unmodifiableSet(identities);
    // Identities are written back only when their JSON text differs from what is stored.
    zazaActive=zazaBases.get(0);var persisted=new JSONArray(identities).toString();
    if(!persisted.equals(AppSettings.prefs(context).getString(IDENTITIES,"[]")))AppSettings.prefs(context).edit().putString(IDENTITIES,persisted).apply();}
  private static boolean siteHostAllowed(String url,Set<String>endpoints){var host=host(url);return !host.isEmpty()&&endpoints.contains(host);}

  /**
   * Only https URLs with no user info and the default or 443 port yield their lowercased host;
   * anything else, including a parse error, gives an empty string, which callers treat as not a
   * site.
   */
  static String host(String url){try{var uri=URI.create(url);
    return "https".equalsIgnoreCase(uri.getScheme())&&uri.getRawUserInfo()==null&&(uri.getPort()==-1||uri.getPort()==443)&&uri.getHost()!=null?uri.getHost().toLowerCase(Locale.ROOT):"";}catch(Exception ignored){return "";}}
  // Rejects IP literals, local or internal names and anything outside lowercase host characters.
  static boolean safeHost(String host){if(host==null||host.isEmpty()||host.length()>253||host.contains("..")||!host.contains("."))return false;
    if(host.matches("\\d{1,3}(?:\\.\\d{1,3}){3}")||host.contains(":")||host.equals("localhost")||host.equals("metadata.google.internal"))return false;
    for(var ending:new String[]{".local",".localhost",".internal",".home",".lan"})if(host.endsWith(ending))return false;
    return host.matches("[a-z0-9.-]+");}
  /**
   * Keeps the raw path, query and fragment of url and swaps in https with the base's host,
   * dropping any path or port of the base; a parse failure returns url unchanged.
   */
  private static String rebase(String url,String base){try{var source=URI.create(url);return "https://"+URI.create(base).getHost()+(source.getRawPath()==null?"":source.getRawPath())+
      (source.getRawQuery()==null?"":"?"+source.getRawQuery())+(source.getRawFragment()==null?"":"#"+source.getRawFragment());}catch(Exception ignored){return url;}}
}
