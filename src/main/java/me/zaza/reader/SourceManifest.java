/*
 * Describes one reading source: its id, canonical base, bookmark API base, hosts, request limits,
 * the HTML and JSON names its work pages and search answers use, and the page-extraction rules
 * handed to ReaderSourcePages and extract.js. It answers which URLs belong to the source and gives
 * their canonical work and chapter forms. When ota rules are set they decide every URL question
 * alone. Without them a Grouple-family manifest (builtin, parse, family) checks the path shape:
 * a work is /slug and a chapter has chapterSegments segments, the second starting with
 * volumePrefix when there are three; the ReManga and MangaLib manifests ask RemangaUrls and
 * MangaLibUrls. For the zazaza source any SourceRegistry site (mirrors, identities, the snapshot
 * host) counts as the source and is judged re-rooted on canonicalBase, so every mirror of a work
 * gives the same canonical URL. ota is set after construction by SourcePackageDefinition.
 */
package me.zaza.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Правила одного источника: адреса, лимиты и разметка. */
final class SourceManifest {
    private enum Engine { GROUPLE, REMANGA, MANGALIB, DECLARATIVE }

    /**
     * Built-in rules of the readmanga-html-v1 executor. parse reads the same keys, and any key a
     * package leaves out keeps the value given here.
     */
    private static final String BUILTIN = "{"
            + "\"canonicalBase\":\"https://a.zazaza.me\","
            + "\"bookmarkApiBase\":\"https://3.grouple.co/api/bookmark\","
            + "\"navigationHosts\":[\"a.zazaza.me\",\"3.grouple.co\"],"
            + "\"imageHosts\":[],"
            + "\"chapterSegments\":3,\"volumePrefix\":\"vol\","
            + "\"reservedPaths\":[\"internal\",\"private\",\"static\",\"search\"],"
            + "\"connectTimeoutMs\":15000,\"readTimeoutMs\":30000,"
            + "\"documentMaxBytes\":4194304,\"imageMaxBytes\":16777216,"
            + "\"searchPath\":\"/search/suggestion?query={query}\","
            + "\"searchRowsPath\":\"suggestions\",\"searchLinkPath\":\"link\","
            + "\"searchTitlePath\":\"value\",\"searchExternalIdPath\":\"id\","
            + "\"searchKindPath\":\"kind\",\"searchCoverPath\":\"thumbnail\","
            + "\"searchSiteIdPath\":\"\",\"searchSiteIdValue\":\"1\","
            + "\"searchTypeValue\":\"MANGA\","
            + "\"titleTag\":\"h1\",\"coverClass\":\"cover\",\"chaptersListId\":\"chapters-list\","
            + "\"externalIdAttr\":\"data-id\",\"chapterClass\":\"chapter-link\","
            + "\"chapterExtraction\":{"
            + "\"image\":{\"tag\":\"img\",\"class\":\"reader-page\",\"indexAttr\":\"data-index\","
            + "\"widthAttr\":\"width\",\"heightAttr\":\"height\",\"urlAttrs\":[\"data-src\"]},"
            + "\"syncMeta\":{\"tag\":\"app-bookmark-menu-trigger\",\"requiredAttr\":\"external-id\","
            + "\"externalIdAttr\":\"external-id\",\"siteIdAttr\":\"site-id\",\"typeAttr\":\"type\","
            + "\"volAttr\":\"vol\",\"numAttr\":\"num\"}}}";

    final String id;
    final String canonicalBase;
    final String bookmarkApiBase;
    final Set<String> navigationHosts;
    final int chapterSegments;
    final String volumePrefix;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final int documentMaxBytes;
    final int imageMaxBytes;
    final String searchRowsPath, searchLinkPath, searchTitlePath, searchExternalIdPath,
            searchKindPath, searchCoverPath, searchSiteIdValue, searchTypeValue;
    final String titleTag, coverClass, chaptersListId, externalIdAttr, chapterClass;
    /**
     * Replaced by SourcePackageDefinition when the package carries OTA rules; null otherwise.
     */
    SourceOtaRules ota;

    private final Engine engine;
    private final Set<String> imageHosts;
    private final Set<String> reservedPaths;
    private final String searchPath;
    private final String searchSiteIdPath;
    private final JSONObject chapterExtraction;

    private SourceManifest(String id, Engine engine, JSONObject rules, String canonicalBase,
                           Set<String> navigationHosts, String searchSiteIdValue,
                           int chapterSegments) throws Exception {
        JSONObject defaults = new JSONObject(BUILTIN);
        this.id = id;
        this.engine = engine;
        this.canonicalBase = canonicalBase;
        bookmarkApiBase = SourceOtaRules.base(text(rules, defaults, "bookmarkApiBase"), true);
        this.navigationHosts = navigationHosts;
        imageHosts = strings(rules.has("imageHosts") ? rules : defaults, "imageHosts");
        reservedPaths = strings(rules.has("reservedPaths") ? rules : defaults, "reservedPaths");
        this.chapterSegments = chapterSegments;
        volumePrefix = text(rules, defaults, "volumePrefix");
        connectTimeoutMs = rules.optInt("connectTimeoutMs", defaults.getInt("connectTimeoutMs"));
        readTimeoutMs = rules.optInt("readTimeoutMs", defaults.getInt("readTimeoutMs"));
        documentMaxBytes = rules.optInt("documentMaxBytes", defaults.getInt("documentMaxBytes"));
        imageMaxBytes = rules.optInt("imageMaxBytes", defaults.getInt("imageMaxBytes"));
        if (connectTimeoutMs < 1 || readTimeoutMs < 1 || documentMaxBytes < 1 || imageMaxBytes < 1)
            throw new IOException("invalid_source_limits");
        searchPath = text(rules, defaults, "searchPath");
        // Checked with a sample query, since the braces of the placeholder are no URI characters.
        SourceOtaRules.path(searchPath.replace("{query}", "q"));
        searchRowsPath = text(rules, defaults, "searchRowsPath");
        searchLinkPath = text(rules, defaults, "searchLinkPath");
        searchTitlePath = text(rules, defaults, "searchTitlePath");
        searchExternalIdPath = text(rules, defaults, "searchExternalIdPath");
        searchKindPath = text(rules, defaults, "searchKindPath");
        searchCoverPath = text(rules, defaults, "searchCoverPath");
        searchSiteIdPath = text(rules, defaults, "searchSiteIdPath");
        this.searchSiteIdValue = searchSiteIdValue;
        searchTypeValue = text(rules, defaults, "searchTypeValue");
        titleTag = text(rules, defaults, "titleTag");
        coverClass = text(rules, defaults, "coverClass");
        chaptersListId = text(rules, defaults, "chaptersListId");
        externalIdAttr = text(rules, defaults, "externalIdAttr");
        chapterClass = text(rules, defaults, "chapterClass");
        chapterExtraction = new JSONObject((rules.has("chapterExtraction") ? rules : defaults)
                .getJSONObject("chapterExtraction").toString());
    }

    /** The zazaza source under the built-in rules. */
    static SourceManifest builtin() {
        try {
            return parse(new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rules of the readmanga-html-v1 executor or of a runtime pack's zazaza source; the id is
     * always zazaza. The canonical base must be a bare public https origin.
     */
    static SourceManifest parse(JSONObject rules) throws Exception {
        JSONObject defaults = new JSONObject(BUILTIN);
        return new SourceManifest("zazaza", Engine.GROUPLE, rules,
                SourceOtaRules.base(text(rules, defaults, "canonicalBase"), false),
                strings(rules.has("navigationHosts") ? rules : defaults, "navigationHosts"),
                text(rules, defaults, "searchSiteIdValue"),
                rules.optInt("chapterSegments", defaults.getInt("chapterSegments")));
    }

    /**
     * Another site of the Grouple family: the built-in rules on the site's own origin and site id.
     * Video sites keep episodes at /slug/seriesN, so their chapters have two segments.
     */
    static SourceManifest family(GroupleSources.Site site) {
        try {
            return new SourceManifest(site.id, Engine.GROUPLE, new JSONObject(), site.base,
                    Collections.singleton(URI.create(site.base).getHost()), site.siteId,
                    site.kind == ContentKind.VIDEO ? 2 : 3);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SourceManifest remanga() {
        try {
            return new SourceManifest(RemangaUrls.ID, Engine.REMANGA, new JSONObject(),
                    RemangaUrls.BASE, Collections.singleton("remanga.org"), "", 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SourceManifest mangalib() {
        return mangalib(new LinkedHashSet<>(Arrays.asList("mangalib.me", "mangalib.org",
                "auth.lib.social")));
    }

    /**
     * The navigation hosts are the built-in MangaLib ones that the package allows, so a package
     * that leaves out mangalib.org also leaves it out of navigation.
     */
    static SourceManifest mangalib(Set<String> allowedHosts) {
        Set<String> navigation = new LinkedHashSet<>();
        for (String host : Arrays.asList("mangalib.me", "mangalib.org", "auth.lib.social"))
            if (allowedHosts.contains(host)) navigation.add(host);
        try {
            return new SourceManifest(MangaLibUrls.ID, Engine.MANGALIB, new JSONObject(),
                    MangaLibUrls.BASE, Collections.unmodifiableSet(navigation), "", 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A declarative package: every URL question goes to its OTA rules. */
    static SourceManifest declarative(String sourceId, SourceOtaRules rules) throws Exception {
        SourceManifest manifest = new SourceManifest(sourceId, Engine.DECLARATIVE,
                new JSONObject(), rules.canonicalBase, rules.navigation, "", 0);
        manifest.ota = rules;
        return manifest;
    }

    boolean siteUrl(String url) {
        if ("zazaza".equals(id) && SourceRegistry.site(url)) return true;
        if (ota != null) return ota.site(url);
        switch (engine) {
            case REMANGA: return RemangaUrls.site(url);
            case MANGALIB: return MangaLibUrls.site(url);
            default: return canonicalBase.equals(GroupleSources.origin(url));
        }
    }

    boolean workUrl(String url) {
        if (ota != null) return ota.workUrl(local(url));
        switch (engine) {
            case REMANGA: return RemangaUrls.workUrl(url);
            case MANGALIB: return MangaLibUrls.workUrl(url);
            default: return siteUrl(url) && segments(url, 1);
        }
    }

    boolean chapterUrl(String url) {
        if (ota != null) return ota.chapterUrl(local(url));
        switch (engine) {
            case REMANGA: return RemangaUrls.chapterUrl(url);
            case MANGALIB: return MangaLibUrls.chapterUrl(url);
            default: return siteUrl(url) && segments(url, chapterSegments);
        }
    }

    /**
     * Without OTA rules a Grouple image must be on a declared image host or on the source's own
     * site.
     */
    boolean imageUrl(String url) {
        if (ota != null) return ota.image(url);
        switch (engine) {
            case REMANGA: return RemangaUrls.image(url);
            case MANGALIB: return MangaLibUrls.image(url);
            default: return imageHosts.contains(SourceRegistry.host(url)) || siteUrl(url);
        }
    }

    boolean navigationUrl(String url) {
        if (ota != null) return ota.navigation(url);
        if (engine == Engine.MANGALIB)
            return MangaLibUrls.navigation(url) && navigationHosts.contains(SourceRegistry.host(url));
        return navigationHosts.contains(SourceRegistry.host(url));
    }

    /**
     * A work or chapter URL gives the work on canonicalBase; anything else throws
     * IllegalArgumentException.
     */
    String canonicalWork(String url) {
        if (ota != null) return ota.work(local(url));
        switch (engine) {
            case REMANGA: return RemangaUrls.work(url);
            case MANGALIB: return MangaLibUrls.work(url);
            default:
                if (!workUrl(url) && !chapterUrl(url)) throw new IllegalArgumentException("invalid_source_work");
                return canonicalBase + "/" + path(url).split("/")[1];
        }
    }

    /**
     * A Grouple chapter keeps its raw path, trailing slashes included, and its whole query, and
     * loses only the host and the fragment: "https://mirror/a/vol1/2/?d=x#page=3" gives
     * canonicalBase + "/a/vol1/2/?d=x".
     */
    String canonicalChapter(String url) {
        if (ota != null) return ota.chapter(local(url));
        switch (engine) {
            case REMANGA: return RemangaUrls.chapter(url);
            case MANGALIB: return MangaLibUrls.chapter(url);
            default:
                if (!chapterUrl(url)) throw new IllegalArgumentException("invalid_source_chapter");
                URI uri = URI.create(url);
                return canonicalBase + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
    }

    /**
     * OTA rules give the point when they carry identity rules or belong to a source other than
     * zazaza, mangalib and remanga, as ReadOrder.key does. A Grouple chapter gives its path as key
     * and, for /slug/{volumePrefix}N/M, volume N and number M. ReManga and MangaLib give null and
     * leave their URL forms to ReadOrder.
     */
    ReadOrder.Point readingPoint(String url) {
        if (ota != null && (ota.identityRules != null || !Arrays.asList("zazaza", "mangalib",
                "remanga").contains(id)))
            return (ota.identityRules == null ? SourceIdentityRulesDefault.RULES
                    : ota.identityRules).point(ota, local(url));
        if (engine != Engine.GROUPLE) return null;
        try {
            if (!chapterUrl(url)) return null;
            String path = path(url);
            String[] parts = path.split("/");
            BigDecimal volume = null, number = null;
            if (parts.length == 4 && !volumePrefix.isEmpty() && parts[2].startsWith(volumePrefix)) {
                try {
                    volume = new BigDecimal(parts[2].substring(volumePrefix.length()));
                    number = new BigDecimal(parts[3]);
                } catch (NumberFormatException ignored) {
                    volume = null;
                }
            }
            return new ReadOrder.Point(path, canonicalWork(url), volume, volume == null ? null : number);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The translation a chapter belongs to: the record's translationBranch, else the query of its
     * canonical chapter URL, else "default".
     */
    String publicationIdentity(String chapterUrl, JSONObject raw) {
        String branch = raw == null ? "" : raw.optString("translationBranch").trim();
        if (!branch.isEmpty()) return branch;
        String query = URI.create(canonicalChapter(chapterUrl)).getRawQuery();
        return query == null || query.isEmpty() ? "default" : query;
    }

    /** The source's own site page that a request to url names as its Referer. */
    String refererFor(String url) {
        return siteUrl(url) && !GroupleSources.origin(url).isEmpty()
                ? GroupleSources.origin(url) + "/" : canonicalBase + "/";
    }

    String searchUrl(String query) {
        return canonicalBase + searchPath.replace("{query}",
                URLEncoder.encode(query == null ? "" : query.trim(), StandardCharsets.UTF_8));
    }

    /** A row counts only when its site id, if the rules name where it is, is this source's. */
    boolean searchRowAllowed(JSONObject row) {
        return searchSiteIdPath.isEmpty() || searchSiteIdValue.equals(stringAt(row, searchSiteIdPath));
    }

    /** A fresh copy, so callers may change it freely. */
    JSONObject chapterExtractionJson() {
        try {
            return new JSONObject(chapterExtraction.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Paths are dot-separated keys, e.g. "data.items". A missing key or a value of another type
     * gives an empty array.
     */
    JSONArray arrayAt(JSONObject root, String path) {
        Object value = at(root, path);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** Strings and numbers are returned as text; anything else gives "". */
    String stringAt(JSONObject root, String path) {
        Object value = at(root, path);
        return value instanceof String || value instanceof Number ? String.valueOf(value) : "";
    }

    /** Numbers and decimal strings give their value; anything else gives 0. */
    long longAt(JSONObject root, String path) {
        Object value = at(root, path);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value instanceof String ? Long.parseLong(((String) value).trim()) : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static Object at(JSONObject root, String path) {
        if (root == null || path == null || path.isEmpty()) return null;
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }

    /**
     * A zazaza URL on a registry mirror that the rules do not list is judged as the same path and
     * query on canonicalBase.
     */
    private String local(String url) {
        if (!"zazaza".equals(id) || !SourceRegistry.site(url)
                || (ota != null ? ota.site(url) : canonicalBase.equals(GroupleSources.origin(url))))
            return url;
        URI uri = URI.create(url);
        return canonicalBase + (uri.getRawPath() == null ? "" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * The decoded path without trailing slashes; "/a/vol1/2/" gives "/a/vol1/2".
     */
    private static String path(String url) {
        String path = URI.create(url).getPath();
        return path == null ? "" : path.replaceAll("/+$", "");
    }

    /**
     * True when the path has exactly count non-empty segments, each a plain identity segment, the
     * first not a reserved site section, and, for three segments, the second starting with
     * volumePrefix.
     */
    private boolean segments(String url, int count) {
        try {
            String[] parts = path(url).split("/", -1);
            if (count < 1 || parts.length != count + 1) return false;
            for (int i = 1; i < parts.length; i++)
                if (!SourceOtaRules.identitySegment(parts[i])) return false;
            return !reservedPaths.contains(parts[1])
                    && (count != 3 || parts[2].startsWith(volumePrefix));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String text(JSONObject rules, JSONObject defaults, String key) throws Exception {
        return rules.has(key) ? rules.getString(key) : defaults.getString(key);
    }

    private static Set<String> strings(JSONObject rules, String key) throws Exception {
        JSONArray values = rules.getJSONArray(key);
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
        return Collections.unmodifiableSet(result);
    }
}
