/*
 * Checks a JSON description of a reading source and then answers URL and request questions for it.
 * The constructor validates every section and throws an IOException carrying a short code on the
 * first violation. It registers each path template, alias and route pattern in the pathSegments
 * cache, because match() only accepts templates registered there. After construction the object is
 * only read: site(), workUrl(), chapterUrl(), identity(), work(), chapter() and readingPoint()
 * classify and canonicalize URLs. plan() rewrites an outgoing request through the first matching
 * route, and execute() runs named operations over a caller-supplied Transport.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.runtime.SourceJsonProgram;
import com.talnotia.skazka.source.runtime.SourceOperationPrograms;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceOtaRules {
    /**
     * Holds one outgoing request after route rewriting, plus the optional program that reshapes
     * its response. The stored path is the result of path(), while validateRequest receives the
     * path argument as it was given.
     */
    static final class Plan {
        final String method; final String path; final JSONObject body; final SourceJsonProgram response;
        Plan(String method, String path, JSONObject body, SourceJsonProgram response) throws Exception { this.method=method; this.path=path(path); this.body=body; this.response=response; SourceOperationPrograms.validateRequest(method,path,body); }
        /**
         * With a response program, the raw value is evaluated as {"response": value}. Without one,
         * the value itself must already be a JSONObject. Any other result throws
         * invalid_source_response_rule.
         */
        JSONObject normalize(Object value) throws Exception { if (response != null) value=response.evaluate(new JSONObject().put("response", value)); if (!(value instanceof JSONObject)) throw new IOException("invalid_source_response_rule"); return (JSONObject)value; }
    }

    /**
     * Called back by the operation programs through the method reference in execute(). The usage
     * string is passed through unchanged.
     */
    interface Transport { Object request(String method, String path, JSONObject body, String usage) throws Exception; }

    private static final Pattern PUBLIC_HOST = Pattern.compile("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{1,62}");
    private static final Pattern IDENTITY_SEGMENT = Pattern.compile("[A-Za-z0-9_.~-]{1,200}");
    /**
     * raw is a deep copy made by a serialize-and-parse round trip, and the digest is taken over
     * that copy's text, so later changes to the caller's object affect neither.
     */
    final JSONObject raw; final String readingRecipeSha256;
    final SourceIdentityRules identityRules;
    final SourceMatchingRules matching;
    final List<String> websites;
    final String canonicalBase;
    final Set<String> images; final Set<String> media; final Set<String> navigation; final String loginPath; final String kind; final String progressMode;
    final String workTemplate; final String chapterTemplate;
    final List<String> workAliases; final List<String> chapterAliases;
    final Map<String,String> headers;
    private final JSONArray routes; private final SourceOperationPrograms operations; final JSONObject account;
    /**
     * Maps a template string to its split segments. It is filled only in the constructor, so
     * looking up any other string in match() throws.
     */
    private final Map<String,String[]> pathSegments = new HashMap<>();

    /**
     * declaredHosts bounds every origin and host list. executable additionally requires {slug} in
     * both templates and the search, details and pages operations.
     */
    SourceOtaRules(JSONObject value, Set<String> declaredHosts, boolean executable) throws Exception {
        raw = new JSONObject(value.toString());
        readingRecipeSha256 = ReadOrder.digest(raw.toString());
        // A null identityRules switches off acceptance checks and query filtering in the URL
        // methods below.
        identityRules = value.has("identityRules") ? new SourceIdentityRules(value.getJSONObject("identityRules")) : null;
        matching = new SourceMatchingRules(value.optJSONObject("matching") == null ? new JSONObject() : value.getJSONObject("matching"));
        // The schema must be exactly 1. A missing schema throws from getInt.
        if (value.getInt("schema")!=1) throw new IOException("invalid_source_program_version");
        JSONObject sessionProbe=value.optJSONObject("sessionProbe");
        if (sessionProbe!=null) {
            // The whole probe is capped at 4096 characters of serialized JSON before its keys are
            // inspected.
            if (sessionProbe.toString().length()>4096) throw new IOException("invalid_source_session_rule");
            Iterator<String> keys=sessionProbe.keys();
            while(keys.hasNext()) {
                String key=keys.next();
                if(!Arrays.asList("storageKey","tokenPath","accountPath","tokenFields","appSelector","piniaPath","storeMap","storeName","refreshMethod","refreshSuccessField").contains(key)) throw new IOException("invalid_source_session_rule");
                Object sessionValue=sessionProbe.get(key);
                // Array values need 1 to 16 entries, and each entry must be an identifier-like
                // string. getString throws on non-string entries.
                if(sessionValue instanceof JSONArray) {
                    JSONArray list=(JSONArray)sessionValue;
                    if(list.length()<1||list.length()>16) throw new IOException("invalid_source_session_rule");
                    for(int index=0;index<list.length();index++) if(!list.getString(index).matches("[A-Za-z0-9_$-]{1,80}")) throw new IOException("invalid_source_session_rule");
                }
                else if(sessionValue instanceof JSONObject) {
                    // A nested object may only use the four token field names as keys, and each
                    // value must be an identifier-like string.
                    JSONObject storeMap=(JSONObject)sessionValue;
                    Iterator<String> mapKeys=storeMap.keys();
                    while(mapKeys.hasNext()) {
                        String mapKey=mapKeys.next();
                        if(!Arrays.asList("access_token","token_type","expires_in","timestamp").contains(mapKey)||!storeMap.getString(mapKey).matches("[A-Za-z0-9_$-]{1,80}")) throw new IOException("invalid_source_session_rule");
                    }
                }
                else if(!(sessionValue instanceof String)||((String)sessionValue).length()>128||((String)sessionValue).contains("\n")) throw new IOException("invalid_source_session_rule");
            }
        }
        websites=origins(value.getJSONArray("websiteOrigins"), declaredHosts);
        // The canonical base defaults to the first origin. Either way it must be one of the
        // origins and its host must be declared.
        canonicalBase=base(value.optString("canonicalBase", websites.get(0)), false);
        if (!websites.contains(canonicalBase) || !declaredHosts.contains(URI.create(canonicalBase).getHost())) throw new IOException("invalid_source_identity_authority");
        images=hosts(value.optJSONArray("imageHosts"), declaredHosts);
        media=hosts(value.optJSONArray("mediaHosts"), declaredHosts);
        navigation=hosts(value.optJSONArray("navigationHosts"), declaredHosts);
        // Every website host is always navigable, even when navigationHosts is absent.
        for(String origin:websites) navigation.add(URI.create(origin).getHost());
        loginPath=path(value.optString("loginPath", "/"));
        kind=value.optString("contentKind", "IMAGE"); progressMode=value.optString("progressMode", "PAGE");
        if(!Arrays.asList("IMAGE","TEXT","VIDEO").contains(kind) || !Arrays.asList("PAGE","TEXT_POSITION","PLAYBACK_TIME","CHAPTER","NONE").contains(progressMode)) throw new IOException("invalid_source_content_kind");
        workTemplate=value.optString("workPath","/{slug}");
        chapterTemplate=value.optString("chapterPath","/{slug}/{volume}/{chapter}");
        // Both templates are validated before the executable check and before their segments are
        // cached.
        template(workTemplate); template(chapterTemplate);
        if(executable&&(!workTemplate.contains("{slug}")||!chapterTemplate.contains("{slug}"))) throw new IOException("invalid_source_url_rule");
        // Each alias must declare exactly the same placeholder set as the template it stands for.
        workAliases=aliases(value.optJSONArray("workAliases"), workTemplate);
        chapterAliases=aliases(value.optJSONArray("chapterAliases"), chapterTemplate);
        // The -1 limit keeps empty segments, so "/{slug}" becomes ["", "{slug}"]. The leading
        // empty entry lines up with the empty first segment of any absolute path.
        for(String template:new String[]{workTemplate,chapterTemplate}) pathSegments.put(template,template.split("/",-1));
        for(String alias:workAliases) pathSegments.put(alias,alias.split("/",-1));
        for(String alias:chapterAliases) pathSegments.put(alias,alias.split("/",-1));
        // A LinkedHashMap keeps headers in declaration order.
        headers=new LinkedHashMap<>();
        JSONObject declaredHeaders=value.optJSONObject("headers");
        if(declaredHeaders!=null) {
            if(declaredHeaders.length()>16) throw new IOException("source_header_limit");
            Iterator<String> names=declaredHeaders.keys();
            while(names.hasNext()) {
                String name=names.next(), headerValue=declaredHeaders.getString(name);
                // Forbidden names are compared in lower case, so "Cookie" is rejected too. CR and
                // LF in values are refused.
                if(!name.matches("[A-Za-z][A-Za-z0-9-]{0,63}")||Arrays.asList("authorization","cookie","host","connection","content-length","transfer-encoding","user-agent").contains(name.toLowerCase(Locale.ROOT))||headerValue.length()>512||headerValue.contains("\r")||headerValue.contains("\n")) throw new IOException("invalid_source_header");
                headers.put(name,headerValue);
            }
        }
        routes=value.optJSONArray("routes")==null?new JSONArray():value.getJSONArray("routes");
        if(routes.length()>64) throw new IOException("source_route_limit");
        // The request and response programs are compiled here only to validate them. plan()
        // compiles them again for each use.
        for(int index=0;index<routes.length();index++) {
            JSONObject route=routes.getJSONObject(index);
            template(route.getString("match"));
            if(!Arrays.asList("GET","POST","PUT","PATCH","DELETE").contains(route.getString("method"))) throw new IOException("invalid_source_method");
            if(route.has("request")) new SourceJsonProgram(route.get("request"));
            if(route.has("response")) new SourceJsonProgram(route.get("response"));
        }
        // Route patterns are registered only after every route has passed validation.
        for(int index=0;index<routes.length();index++) {
            String routePath=routes.getJSONObject(index).getString("match");
            pathSegments.put(routePath,routePath.split("/",-1));
        }
        operations=new SourceOperationPrograms(value.optJSONObject("operations")==null?new JSONObject():value.getJSONObject("operations"));
        // Only executable sources must define all three core operations.
        if(executable) for(String required:Arrays.asList("search","details","pages")) if(!operations.has(required)) throw new IOException("source_operation_missing");
        account=value.optJSONObject("account");
        if(account!=null) {
            // An account section needs a known mode and an "account" operation.
            if(!Arrays.asList("browser-cookie","browser-storage","browser-cookie-bearer").contains(account.getString("mode"))||!operations.has("account")) throw new IOException("invalid_source_account_mode");
            // The account origin is normalized with base() before it is compared, so a trailing
            // slash still matches.
            if(!websites.contains(base(account.getString("origin"),false))) throw new IOException("invalid_source_account_origin");
            if("browser-cookie-bearer".equals(account.getString("mode"))&&!account.getString("cookieName").matches("[A-Za-z0-9_:$.-]{1,128}")) throw new IOException("invalid_source_account_cookie");
            // Storage mode needs a storage key plus a token path of 1 to 16 identifier segments.
            if("browser-storage".equals(account.getString("mode"))) {
                String key=account.getString("storageKey");
                JSONArray path=account.getJSONArray("tokenPath");
                if(!key.matches("[A-Za-z0-9_$.-]{1,128}")||path.length()<1||path.length()>16) throw new IOException("invalid_source_account_storage");
                for(int index=0;index<path.length();index++) if(!path.getString(index).matches("[A-Za-z0-9_$-]{1,80}")) throw new IOException("invalid_source_account_storage");
            }
        }
    }

    boolean operation(String name) { return operations.has(name); }
    /**
     * Passes the transport's request method as the callback the operation programs use for network
     * calls.
     */
    Object execute(String operation, JSONObject arguments, Transport transport) throws Exception { return operations.execute(operation,arguments,transport::request); }
    /**
     * The path is validated first and then parsed against a placeholder host to split path and
     * query. Routes are tried in declared order, and the first one whose pattern, method and query
     * constraints all match wins.
     */
    Plan plan(String method, String path, JSONObject body) throws Exception {
        path(path);
        URI uri=URI.create("https://source.invalid"+path);
        JSONObject query=new JSONObject();
        // Query pairs are URL-decoded. For example "?a=1&a=2&b" becomes {"a":["1","2"],"b":""},
        // because repeated keys collect into an array and a bare key gets an empty string.
        if(uri.getRawQuery()!=null) for(String item:uri.getRawQuery().split("&")) {
            String[] pair=item.split("=",2);
            String key=URLDecoder.decode(pair[0],"UTF-8");
            Object queryValue=pair.length==2?URLDecoder.decode(pair[1],"UTF-8"):"";
            if(query.has(key)) {
                Object previous=query.get(key);
                queryValue=(previous instanceof JSONArray?(JSONArray)previous:new JSONArray().put(previous)).put(queryValue);
            }
            query.put(key,queryValue);
        }
        for(int index=0;index<routes.length();index++) {
            JSONObject route=routes.getJSONObject(index);
            JSONObject variables=match(uri.getRawPath(),route.getString("match"));
            // A route whose pattern matches but whose method differs is skipped, not rejected.
            if(variables==null||!method.equals(route.getString("method"))) continue;
            JSONObject queryReplacements=route.optJSONObject("query");
            boolean queryMatches=true;
            if(queryReplacements!=null) {
                Iterator<String> keys=queryReplacements.keys();
                while(keys.hasNext()) {
                    String key=keys.next();
                    // Each query constraint requires the key to be present. "*" accepts any value;
                    // otherwise the value must equal the constraint text exactly.
                    if(!query.has(key)||!"*".equals(queryReplacements.getString(key))&&!queryReplacements.getString(key).equals(query.optString(key))) queryMatches=false;
                }
            }
            if(queryMatches) {
                // The request program sees method, the full path with its query, the route params,
                // the parsed query, and the body, or JSON null when there is none.
                JSONObject request=new JSONObject().put("method",method).put("path",path).put("params",variables).put("query",query).put("body",body==null?JSONObject.NULL:body);
                if(route.has("request")) {
                    // The program receives {"input": request} and must return an object. The
                    // returned object must include a path. It may replace the body, but it may not
                    // change the method.
                    Object transformed=new SourceJsonProgram(route.get("request")).evaluate(new JSONObject().put("input",request));
                    if(!(transformed instanceof JSONObject)) throw new IOException("invalid_source_request_rule");
                    request=(JSONObject)transformed;
                    String requestMethod=request.optString("method",method);
                    if(!requestMethod.equals(method)) throw new IOException("source_method_change_forbidden");
                    // When the program output has a "body" key that is not an object,
                    // optJSONObject yields null and the plan gets no body.
                    return new Plan(requestMethod,request.getString("path"),request.has("body")?request.optJSONObject("body"):body,route.has("response")?new SourceJsonProgram(route.get("response")):null);
                }
                return new Plan(method,path,body,route.has("response")?new SourceJsonProgram(route.get("response")):null);
            }
        }
        // Without a matching route the request passes through unchanged, and normalize() then
        // demands that the raw response already be an object.
        return new Plan(method,path,body,null);
    }

    boolean site(String url) {
        if(url==null) return false;
        boolean prefixed=false;
        for(String origin:websites) {
            if(url.regionMatches(true,0,origin,0,origin.length()) && (url.length()==origin.length()||url.length()>origin.length() && "/?#:".indexOf(url.charAt(origin.length()))>=0)) { prefixed=true; break; }
        }
        if(!prefixed) return false;
        try { return site(URI.create(url)); } catch(Exception ignored) { return false; }
    }
    /**
     * Requires https, no user info, and the default port or 443. The lowercased host must form
     * exactly one of the website origins, so subdomains are never included.
     */
    boolean site(URI uri) {
        try {
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo()==null && (uri.getPort()==-1||uri.getPort()==443) && uri.getHost()!=null && websites.contains("https://"+uri.getHost().toLowerCase(Locale.ROOT));
        } catch(Exception ignored) { return false; }
    }
    /**
     * The rules argument supplies the numbering and key mode, while the identityRules field
     * decides whether acceptance and query filtering run. A null rules makes the call fail inside
     * the try and return null. The result pairs a progress key with the canonical work URL.
     */
    ReadOrder.Point readingPoint(String value, SourceIdentityRules rules) {
        try {
            URI uri=URI.create(value);
            if(!site(uri)) return null;
            JSONObject ids=find(uri.getRawPath(),chapterTemplate,chapterAliases); if(ids==null) return null;
            // Without numbered chapters, volume and chapter stay null. A missing {volume} falls
            // back to the default volume.
            BigDecimal volume=rules.numberedChapters ? (ids.has("volume")?SourceIdentityRules.number(ids.optString("volume"),rules.volumePrefix):rules.defaultVolume):null;
            BigDecimal chapter=rules.numberedChapters ? SourceIdentityRules.number(ids.optString("chapter"),rules.chapterPrefix):null;
            if(identityRules!=null&&!rules.accepts(ids,true,chapter,volume)) return null;
            // The key is rebuilt from the canonical chapter template even when the URL matched an
            // alias, so every alias maps to the same key.
            String chapterPath=expand(chapterTemplate,ids);
            String query=identityRules==null?uri.getRawQuery():rules.query(uri.getRawQuery());
            // Path mode keys by the path alone. Otherwise the key is the canonical base, the path,
            // and the query when it is non-empty.
            String key=rules.keyMode.equals("path")?chapterPath:canonicalBase+chapterPath+(query==null||query.isEmpty()?"":"?"+query);
            return new ReadOrder.Point(key,canonicalBase+expand(workTemplate,ids),volume,chapter);
        } catch(Exception ignored) { return null; }
    }

    /**
     * Image, media and navigation hosts match exactly, and the URL must also pass the public HTTPS
     * checks in httpsUri.
     */
    boolean image(String url) { try { return images.contains(httpsUri(url).getHost()); } catch(Exception ignored) { return false; } }
    boolean media(String url) { try { return media.contains(httpsUri(url).getHost()); } catch(Exception ignored) { return false; } }
    boolean navigation(String url) { try { return navigation.contains(httpsUri(url).getHost()); } catch(Exception ignored) { return false; } }
    /**
     * Any parse failure, including a malformed URL, yields false rather than an exception.
     */
    boolean workUrl(String url) { try { JSONObject ids=find(URI.create(url).getRawPath(),workTemplate,workAliases); return site(url)&&ids!=null&&(identityRules==null||identityRules.accepts(ids,false)); } catch(Exception ignored) { return false; } }
    boolean chapterUrl(String url) { try { JSONObject ids=find(URI.create(url).getRawPath(),chapterTemplate,chapterAliases); return site(url)&&ids!=null&&(identityRules==null||identityRules.accepts(ids,true)); } catch(Exception ignored) { return false; } }
    /**
     * The chapter template is tried before the work template. Acceptance is told whether the URL
     * also counts as a chapter URL.
     */
    JSONObject identity(String url) throws Exception {
        if(!site(url)) throw new IOException("foreign_source_url");
        JSONObject ids=find(URI.create(url).getRawPath(),chapterTemplate,chapterAliases);
        if(ids==null) ids=find(URI.create(url).getRawPath(),workTemplate,workAliases);
        if(ids==null||identityRules!=null&&!identityRules.accepts(ids,chapterUrl(url))) throw new IOException("invalid_source_url");
        return ids;
    }
    /**
     * Because chapter identities also carry the slug, a chapter URL yields its work's canonical
     * URL. For example "/abc/1/2" gives canonicalBase+"/abc" under the default templates.
     */
    String work(String url) { try { return canonicalBase+expand(workTemplate,identity(url)); } catch(Exception e) { throw new IllegalArgumentException("invalid_source_work",e); } }
    /**
     * The original query is kept, filtered first when identity rules exist, and appended only if
     * non-empty.
     */
    String chapter(String url) { try {
        if(!chapterUrl(url)) throw new IOException("invalid_source_chapter");
        String query=URI.create(url).getRawQuery();
        if(identityRules!=null) query=identityRules.query(query);
        return canonicalBase+expand(chapterTemplate,identity(url))+(query==null||query.isEmpty()?"":"?"+query);
    } catch(Exception e) { throw new IllegalArgumentException("invalid_source_chapter",e); } }
    /**
     * Built from the first website origin, not from canonicalBase.
     */
    String loginUrl(){ return websites.get(0)+loginPath; }

    static String base(String value, boolean allowPath) throws IOException {
        value=baseUrl(value); URI uri=URI.create(value);
        if(uri.getRawQuery()!=null||uri.getRawFragment()!=null||(!allowPath&&!Arrays.asList("","/").contains(uri.getRawPath()))) throw new IOException("invalid_source_origin");
        while(value.endsWith("/")) value=value.substring(0,value.length()-1); return value;
    }

    /**
     * Compares only base, templates, kind and progress mode. Origins, aliases and identity rules
     * are not part of this comparison.
     */
    boolean sameIdentity(SourceOtaRules other) { return other!=null&&canonicalBase.equals(other.canonicalBase)&&workTemplate.equals(other.workTemplate)&&chapterTemplate.equals(other.chapterTemplate)&&kind.equals(other.kind)&&progressMode.equals(other.progressMode); }

    /**
     * Drops path, query and port, and lowercases the host.
     */
    static String origin(String value) throws IOException { return "https://" + httpsUri(value).getHost().toLowerCase(Locale.ROOT); }
    static String baseUrl(String value) throws IOException { return httpsUri(value).toString(); }
    /**
     * URI syntax errors are rethrown as IOException, so callers see a single failure code.
     */
    private static URI httpsUri(String value) throws IOException { try { return httpsUri(URI.create(value)); } catch(IllegalArgumentException e) { throw new IOException("invalid_source_https_url",e); } }
    private static URI httpsUri(URI uri) throws IOException {
        try {
            String host=uri.getHost();
            // Besides scheme, user info and port, the host must match PUBLIC_HOST and must not end
            // in .local, .internal or .localhost.
            if(!"https".equalsIgnoreCase(uri.getScheme())||host==null||uri.getRawUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443)||!PUBLIC_HOST.matcher(host).matches()||host.endsWith(".local")||host.endsWith(".internal")||host.endsWith(".localhost")) throw new IOException("invalid_source_https_url");
            return uri;
        } catch(IllegalArgumentException e) { throw new IOException("invalid_source_https_url",e); }
    }

    static String path(String value) throws IOException { return SourceOperationPrograms.path(value); }

    /**
     * Accepts 1 to 16 entries, each normalized by base(). Every host must be declared, and
     * normalized duplicates are rejected.
     */
    private static List<String> origins(JSONArray values, Set<String> declaredHosts) throws Exception {
        if (values.length()<1||values.length()>16) throw new IOException("invalid_source_origin_count");
        List<String> origins=new ArrayList<>();
        for(int index=0;index<values.length(); index++) {
            String origin=base(values.getString(index),false);
            if(!declaredHosts.contains(URI.create(origin).getHost())||origins.contains(origin)) throw new IOException("invalid_source_origin");
            origins.add(origin);
        }
        return Collections.unmodifiableList(origins);
    }
    private static Set<String> hosts(JSONArray values, Set<String> declaredHosts) throws Exception {
        Set<String> result = new LinkedHashSet<>(); if(values==null) return result; if(values.length()>32) throw new IOException("source_host_limit");
        for(int index=0;index<values.length(); index++) {
            String host=values.getString(index); base("https://"+host,false);
            if(!declaredHosts.contains(host)||!result.add(host)) throw new IOException("invalid_source_host");
        }
        return result;
    }
    private static List<String> aliases(JSONArray values, String template) throws Exception {
        List<String> result=new ArrayList<>(); if(values==null) return result; if(values.length()>32) throw new IOException("source_alias_limit");
        Set<String> placeholders=parameters(template);
        for(int index=0;index<values.length();index++) {
            String alias=values.getString(index); template(alias);
            if(!parameters(alias).equals(placeholders)||result.contains(alias)) throw new IOException("invalid_source_identity_alias");
            result.add(alias);
        }
        return Collections.unmodifiableList(result);
    }
    /**
     * The braces stay in each name and a set collapses repeats, so "/{a}/{a}" and "/{a}" count as
     * having the same placeholders.
     */
    private static Set<String> parameters(String template) {
        Set<String> result=new HashSet<>();
        for(String segment:template.split("/")) if(segment.startsWith("{")) result.add(segment);
        return result;
    }
    /**
     * Trailing slashes are trimmed except for the root, so "/abc/" becomes "/abc". The canonical
     * template is tried first, then aliases in list order.
     */
    private JSONObject find(String path, String canonical, List<String> aliases) throws Exception {
        while(path.length()>1&&path.endsWith("/")) path=path.substring(0,path.length()-1);
        JSONObject result=match(path,canonical); if(result!=null) return result;
        for(String alias:aliases) { result=match(path,alias); if(result!=null) return result; }
        return null;
    }

    /**
     * A template must be absolute, contain no ?, backslash or "..", and be at most 512 characters.
     * Each segment is either literal unreserved characters, possibly empty, or one whole {name}.
     * So "/read/{slug}" passes and "/c{chapter}" fails.
     */
    private static void template(String value) throws Exception {
        if(!value.startsWith("/")||value.contains("?")||value.contains("\\")||value.contains("..")||value.length()>512) throw new IOException("invalid_source_path_template");
        for(String segment:value.substring(1).split("/",-1)) if(!segment.matches("[A-Za-z0-9_.~-]*")&&!segment.matches("\\{[a-zA-Z][a-zA-Z0-9]{0,31}\\}")) throw new IOException("invalid_source_path_template");
    }
    /**
     * Accepts 1 to 200 characters, each a letter, digit, '_', '.', '~' or '-'.
     */
    static boolean identitySegment(String value) {
        if(value==null||value.isEmpty()||value.length()>200) return false;
        for(int index=0;index<value.length();index++) { char next=value.charAt(index); if(!((next>='A'&&next<='Z')||(next>='a'&&next<='z')||(next>='0'&&next<='9')||next=='_'||next=='.'||next=='~'||next=='-')) return false; }
        return true;
    }

    /**
     * The segment counts must be equal. Literal segments compare case-sensitively. For example
     * "/{slug}/{volume}/{chapter}" against "/abc/v1/12" yields
     * {"slug":"abc","volume":"v1","chapter":"12"}, while "/abc/v1" has 3 segments against 4 and
     * yields null.
     */
    private JSONObject match(String path, String template) throws Exception {
        JSONObject result=new JSONObject();
        String[] templateSegments=pathSegments.get(template); if(templateSegments==null) throw new IOException("invalid_source_path_template");
        String[] pathSegments=path.split("/",-1);
        if(templateSegments.length!=pathSegments.length) return null;
        for(int index=0;index<templateSegments.length;index++) {
            String segment=templateSegments[index], actual=pathSegments[index];
            if(!segment.startsWith("{")) { if(!segment.equals(actual)) return null; continue; }
            String name=segment.substring(1,segment.length()-1);
            String encoded=actual;
            // Only segments containing '%' are decoded, and '+' is kept literal by mapping it to
            // %2B. So "%41bc" becomes "Abc", while a decoded "a/b" then fails identitySegment.
            if(encoded.indexOf('%')>=0) encoded=URLDecoder.decode(encoded.replace("+","%2B"),"UTF-8");
            // A placeholder that appears twice must capture the same value both times.
            if(!identitySegment(encoded)||result.has(name)&&!encoded.equals(result.optString(name))) return null;
            result.put(name,encoded);
        }
        return result;
    }

    /**
     * Each {name} is replaced by vars' string value without re-encoding. A missing variable throws
     * from getString, and an unclosed brace throws invalid_source_identity.
     */
    private static String expand(String template, JSONObject vars) throws Exception {
        StringBuilder result=new StringBuilder(template.length()+32); int position=0;
        while(true) {
            int start=template.indexOf('{',position); if(start<0) break;
            int end=template.indexOf('}',start+1); if(end<0) throw new IOException("invalid_source_identity");
            result.append(template,position,start).append(vars.getString(template.substring(start+1,end))); position=end+1;
        }
        return result.append(template,position,template.length()).toString();
    }

}
