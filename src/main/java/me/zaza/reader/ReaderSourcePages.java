/*
 * Caches recently loaded chapter page lists and turns a chapter's HTML into a checked, ordered
 * page list. load first looks in a small in-memory cache keyed by source scope and chapter URL. On
 * a miss it asks HubSourceGateway and stores the result through remember. Scope and
 * browser-session checks run both before and after the result is used. fetch picks a provider or
 * downloads the HTML and hands it to parse, which tries three extraction strategies in turn.
 * verifiedPage checks a freshly fetched page against a saved one. Every access to the cache holds
 * the class lock.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ReaderSourcePages {
    /**
     * Maximum entry age in milliseconds of elapsedRealtime; load ignores entries older than 180000
     * ms (three minutes).
     */
    private static final long TTL = 180_000;
    private static final int LIMIT = 4;
    /**
     * Access-ordered map, so each get in load moves the entry to the tail and the eviction loop in
     * remember drops the least recently used entry first; keys are scope.key, a newline, then the
     * normalized chapter URL.
     */
    private static final LinkedHashMap<String, Entry> RECENT =
            new LinkedHashMap<>(4, 0.75f, true);

    /**
     * Skips URLs that SourceRegistry.site accepts, because those entries need a browser key; other
     * chapters are stored under the captured scope with an empty browser key. Any failure is
     * swallowed, so caching never breaks the caller.
     */
    static void remember(Context context, JSONObject chapter) {
        try {
            if (SourceRegistry.site(chapter.optString("url"))) return;
            remember(HubSourceGateway.capture(context, SourceCatalog.forUrl(
                    SyncPolicy.work(chapter.optString("url")))), chapter, "");
        } catch (Exception ignored) {}
    }

    /**
     * Only complete chapters are stored. A stale scope or changed browser key throws and the write
     * is dropped by the catch. The toString round trip stores a deep copy, so later edits to the
     * caller's object cannot alter the cache.
     */
    private static synchronized void remember(HubSourceGateway.Scope scope,
                                              JSONObject chapter, String browser) {
        try {
            if (!chapter.optBoolean("complete")) return;
            String url = UrlPolicy.chapterUrl(chapter.getString("url"));
            scope.requireCurrent();
            requireBrowser(url, browser);
            RECENT.put(scope.key + "\n" + url, new Entry(
                    new JSONObject(chapter.toString()), browser));
            while (RECENT.size() > LIMIT) RECENT.remove(RECENT.keySet().iterator().next());
        } catch (Exception ignored) {}
    }

    /**
     * Drops the chapter under every scope by matching the key suffix; url must be the normalized
     * form used in the keys, or nothing matches.
     */
    static synchronized void forget(String url) {
        RECENT.keySet().removeIf(key -> key.endsWith("\n" + url));
    }

    static synchronized void rulesChanged() {
        RECENT.clear();
    }

    /**
     * Entries that are expired or belong to a different browser session are never served, and the
     * network path runs outside the class lock so a slow download does not block other cache
     * users.
     */
    static JSONObject load(Context context, JSONObject chapter) throws Exception {
        DownloadNetwork.require(context);
        String url = UrlPolicy.chapterUrl(chapter.getString("url"));
        HubSourceGateway.Scope scope = HubSourceGateway.prepare(context, SourceCatalog
                .forUrl(SyncPolicy.work(url)));
        // Computed before the lookup, so an entry cached under another browser session is treated
        // as a miss.
        String browser = browserKey(url);
        synchronized (ReaderSourcePages.class) {
            Entry cached = RECENT.get(scope.key + "\n" + url);
            if (cached != null && cached.browser.equals(browser) &&
                    SystemClock.elapsedRealtime() - cached.time < TTL) {
                scope.requireCurrent();
                try {
                    // The cached list is passed through HubSourceRecordMapper.content with the
                    // scope's pack; an IllegalArgumentException from it is reported as a page-list
                    // stage failure.
                    HubSourceRecordMapper.content(scope.pack, chapter, cached.value);
                } catch (IllegalArgumentException e) {
                    throw HubSourceFailure.from(e, HubSourceFailure.Stage.PAGE_LIST);
                }
                // Returns a copy so the caller cannot mutate the cached object.
                JSONObject value = new JSONObject(cached.value.toString());
                // Checked again because the scope or browser session may have changed while the
                // entry was being checked.
                scope.requireCurrent();
                requireBrowser(url, browser);
                return value;
            }
        }
        try {
            JSONObject value = HubSourceGateway.content(scope, chapter);
            scope.requireCurrent();
            requireBrowser(url, browser);
            // remember repeats the scope and browser checks and only caches results marked
            // complete.
            remember(scope, value, browser);
            return value;
        } catch (SourceHttp.HttpStatusException e) {
            // Only 404 and 410 become PageListUnavailable; every other status is rethrown
            // unchanged.
            if (e.code == 404 || e.code == 410) {
                throw new SourceHttp.PageListUnavailable(e);
            }
            throw e;
        }
    }

    /**
     * Non-site URLs get an empty key, so entries stored by the public remember match them.
     */
    private static String browserKey(String url) throws IOException {
        return SourceRegistry.site(url) ? ReadMangaChapterSession.browserKey(url) : "";
    }

    /**
     * Throws when the current browser key no longer equals the one captured earlier, which aborts
     * a load whose session changed midway.
     */
    private static void requireBrowser(String url, String browser) throws IOException {
        if (!browser.equals(browserKey(url))) {
            throw new InterruptedIOException("source_scope_changed");
        }
    }

    static JSONObject fetch(Context context, JSONObject chapter) throws Exception {
        DownloadNetwork.require(context);
        String url = UrlPolicy.chapterUrl(chapter.getString("url"));
        // The enabled check comes before any provider or network call.
        if (!SourceConnections.urlEnabled(context, url)) throw new IOException("Источник отключён");
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        SourceCatalog.Provider provider = SourceCatalog.get(ApiSourceUrls.id(url));
        // Declarative providers take precedence over the two URL-specific providers; anything else
        // falls through to HTML download and parse.
        if (provider instanceof DeclarativeSourceProvider) {
            return ((DeclarativeSourceProvider) provider).pages(context, chapter);
        }
        if (RemangaUrls.chapterUrl(url)) return RemangaProvider.pages(context, chapter);
        if (MangaLibUrls.chapterUrl(url)) return MangaLibProvider.pages(context, chapter);
        String userAgent = InstalledVersion.sourceUserAgent(context);
        // Site URLs go through the chapter session, and other URLs use a plain HTTP request
        // carrying the WebView cookies for the URL.
        String html = SourceRegistry.site(url)
                ? ReadMangaChapterSession.chapterText(context, url, userAgent)
                : SourceHttp.chapterText(url, CookieManager.getInstance().getCookie(url), userAgent);
        // Network and interruption are checked again because the download may have taken long.
        DownloadNetwork.require(context);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        return parse(html, url, GroupleSources.require(url).chapterExtractionJson());
    }

    /**
     * Strategies run in order and each later one runs only if the earlier ones found nothing. The
     * first reads image tags, the second reads an inline rm_h.pics array, and the third reads the
     * readerInit page array. The result must hold contiguous indexes starting at 0.
     */
    static JSONObject parse(String html, String source, JSONObject extraction) throws Exception {
        JSONObject imageRules = extraction.getJSONObject("image");
        // Keyed by page index, so pages come out sorted, and a repeated index keeps the last tag
        // seen.
        TreeMap<Integer, JSONObject> candidates = new TreeMap<>();
        Matcher tags = ZazaSource.TAG.matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            // Only the tag text is lowercased, so the configured tag name must be lowercase to
            // match.
            if (!tag.toLowerCase(Locale.ROOT).startsWith("<" +
                    imageRules.getString("tag"))) continue;
            Map<String, String> attrs = ZazaSource.attrs(tag);
            // The class attribute must contain the configured class as a whole
            // whitespace-separated token.
            if (!Arrays.asList(attrs.getOrDefault("class", "").split("\\s+"))
                    .contains(imageRules.getString("class"))) continue;
            try {
                // A missing index becomes -1 and a missing size becomes 0, so the filter below
                // rejects the tag; a non-numeric value throws NumberFormatException and the tag is
                // skipped.
                int index = Integer.parseInt(attrs.getOrDefault(
                        imageRules.getString("indexAttr"), "-1"));
                int width = Integer.parseInt(attrs.getOrDefault(
                        imageRules.getString("widthAttr"), "0"));
                int height = Integer.parseInt(attrs.getOrDefault(
                        imageRules.getString("heightAttr"), "0"));
                JSONArray attrNames = imageRules.getJSONArray("urlAttrs");
                String url = "";
                // The first non-empty configured attribute wins; src is used only when all of them
                // are empty.
                for (int i = 0; i < attrNames.length(); i++) {
                    url = attrs.getOrDefault(attrNames.getString(i), "");
                    if (!url.isEmpty()) break;
                }
                if (url.isEmpty()) url = attrs.getOrDefault("src", "");
                url = SourcePageUrl.prepare(ZazaSource.resolve(source, url));
                if (index >= 0 && width > 0 && height > 0 &&
                        UrlPolicy.chapterImage(url, source)) {
                    candidates.put(index, new JSONObject()
                            .put("index", index).put("url", url)
                            .put("width", width).put("height", height));
                }
            } catch (NumberFormatException ignored) {}
        }
        if (candidates.isEmpty()) {
            // JSONTokener starts at the captured bracket and reads one array value, ignoring any
            // text after it. Width and height default to 0 through optInt, so a missing size fails
            // the final check.
            Matcher pics = Pattern.compile("\\brm_h\\.pics\\s*=\\s*(\\[)").matcher(html);
            if (pics.find()) {
                Object value = new JSONTokener(html.substring(pics.start(1))).nextValue();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String url = SourcePageUrl.prepare(
                                ZazaSource.resolve(source, item.getString("url")));
                        // Here a disallowed URL fails the whole parse instead of skipping the
                        // page.
                        if (!UrlPolicy.chapterImage(url, source)) {
                            throw new IOException("Недопустимый адрес страницы");
                        }
                        candidates.put(i, new JSONObject().put("index", i).put("url", url)
                                .put("width", item.optInt("w"))
                                .put("height", item.optInt("h")));
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            // Each element of the array after chapterInfo is itself an array. Elements 0 and 2 are
            // concatenated into the URL and elements 3 and 4 give width and height. A sixth
            // element must be empty.
            Matcher loader = Pattern.compile("\\brm_h\\.readerInit\\(\\s*chapterInfo\\s*,\\s*(\\[)")
                    .matcher(html);
            if (loader.find()) {
                JSONTokener tokens = new JSONTokener(html.substring(loader.start(1)));
                Object value = tokens.nextValue();
                if (!(value instanceof JSONArray)) {
                    throw new IOException("Некорректный список страниц");
                }
                JSONArray array = (JSONArray) value;
                // Accepts between 1 and 1000 pages; an empty array or one with 1001 entries
                // throws.
                if (array.length() < 1 || array.length() > 1000) {
                    throw new IOException("Некорректное количество страниц");
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONArray item = array.getJSONArray(i);
                    if (item.length() < 5 || item.length() > 6 ||
                            !item.optString(5).isEmpty()) {
                        throw new IOException("Вариант страницы требует проверки на сайте");
                    }
                    String url = SourcePageUrl.prepare(ZazaSource.resolve(source,
                            item.getString(0) + item.getString(2)));
                    if (!UrlPolicy.chapterImage(url, source)) {
                        throw new IOException("Недопустимый адрес страницы");
                    }
                    candidates.put(i, new JSONObject().put("index", i).put("url", url)
                            .put("width", item.getInt(3)).put("height", item.getInt(4)));
                }
                // The fourth readerInit argument must be literal false for a published chapter
                if (tokens.nextClean() == ',' && tokens.nextValue() != null &&
                        tokens.nextClean() == ',' && tokens.nextValue() != null &&
                        tokens.nextClean() == ',' &&
                        !"false".equals(tokens.nextTo(')').trim())) {
                    throw new IOException("Глава ещё не опубликована");
                }
            }
        }
        // The confirmation markers are checked only when every strategy found nothing, so a page
        // that has images is never reported as needing confirmation.
        if (candidates.isEmpty() && html.contains("mtr-message") &&
                html.contains("chapter-link") && html.contains("mtr=true")) {
            throw new SourceHttp.AccessConfirmationRequired();
        }
        if (candidates.isEmpty() || candidates.size() > 1000) {
            throw new IOException("Не удалось получить полный список страниц");
        }
        JSONArray pages = new JSONArray();
        // Indexes must run from 0 to size minus 1: candidates 0, 1 and 3 give size 3, get(2)
        // returns null, and the parse fails. Every page also needs a positive width and height.
        for (int i = 0; i < candidates.size(); i++) {
            JSONObject page = candidates.get(i);
            if (page == null || page.optInt("width") < 1 || page.optInt("height") < 1) {
                throw new IOException("Не удалось проверить порядок страниц");
            }
            page.put("sourceKey", sourceKey(page.getString("url")));
            pages.put(page);
        }
        // expected equals the number of pages found, and complete is set because every index was
        // checked above.
        JSONObject result = new JSONObject().put("url", UrlPolicy.chapterUrl(source))
                .put("complete", true).put("expected", pages.length()).put("pages", pages);
        JSONObject syncRules = extraction.getJSONObject("syncMeta");
        // Only the first tag with the configured name and required attribute is used; the break
        // follows whether or not parsing succeeded.
        Matcher meta = ZazaSource.TAG.matcher(html);
        while (meta.find()) {
            String tag = meta.group();
            if (!tag.toLowerCase(Locale.ROOT).startsWith("<" + syncRules.getString("tag"))) {
                continue;
            }
            Map<String, String> attrs = ZazaSource.attrs(tag);
            if (!attrs.containsKey(syncRules.getString("requiredAttr"))) continue;
            // A missing or non-numeric attribute makes a parse call throw a RuntimeException, and
            // the result is then returned without syncMeta.
            try {
                JSONObject sync = new JSONObject()
                        .put("externalId", Long.parseLong(
                                attrs.get(syncRules.getString("externalIdAttr"))))
                        .put("siteId", attrs.get(syncRules.getString("siteIdAttr")))
                        .put("type", attrs.get(syncRules.getString("typeAttr")))
                        .put("vol", Double.parseDouble(
                                attrs.get(syncRules.getString("volAttr"))))
                        .put("num", Double.parseDouble(
                                attrs.get(syncRules.getString("numAttr"))));
                // Kept only for a positive id, type MANGA, and a siteId equal to that of the
                // source the URL belongs to.
                if (sync.optLong("externalId") > 0 &&
                        "MANGA".equals(sync.optString("type")) &&
                        GroupleSources.forUrl(source) != null &&
                        GroupleSources.forUrl(source).siteId
                                .equals(sync.optString("siteId"))) {
                    result.put("syncMeta", sync);
                }
            } catch (RuntimeException ignored) {}
            break;
        }
        return result;
    }

    /**
     * Returns the fresh page at index only if the chapter URL, completeness, page count, page
     * identity, aspect ratio and source key all still agree with the saved copy.
     */
    static JSONObject verifiedPage(JSONObject saved, JSONObject fresh, int index)
            throws Exception {
        JSONArray savedPages = saved.getJSONArray("pages");
        JSONArray freshPages = fresh.getJSONArray("pages");
        if (!UrlPolicy.chapterUrl(saved.getString("url")).equals(
                UrlPolicy.chapterUrl(fresh.getString("url"))) ||
                !fresh.optBoolean("complete") ||
                freshPages.length() != savedPages.length() ||
                index < 0 || index >= freshPages.length()) {
            throw new IOException("Состав главы изменился; исходные файлы сохранены");
        }
        JSONObject oldPage = savedPages.getJSONObject(index);
        JSONObject newPage = freshPages.getJSONObject(index);
        // The fresh page must report the same index, and its URL must pass chapterImage against
        // the saved chapter URL.
        if (newPage.optInt("index", -1) != index ||
                !UrlPolicy.chapterImage(newPage.optString("url"),
                        saved.getString("url"))) {
            throw new IOException("Нарушена идентичность страницы");
        }
        // Math.max(1, ...) keeps a zero height from dividing by zero. The old side prefers
        // sourceWidth and sourceHeight and falls back to width and height.
        double aspect = newPage.optDouble("width", 0) /
                Math.max(1, newPage.optDouble("height", 1));
        double oldAspect = oldPage.optDouble("sourceWidth", oldPage.optInt("width")) /
                Math.max(1, oldPage.optDouble("sourceHeight", oldPage.optInt("height")));
        // Allows 2% drift. Old 800x1200 has ratio 0.667 and new 810x1200 has 0.675, a change of
        // 1.25% that passes; 850x1200 changes it by 6.25% and fails. A zero old ratio gives
        // infinity and fails.
        if (aspect <= 0 || Math.abs(aspect / oldAspect - 1) > 0.02) {
            throw new IOException("Размеры исходной страницы изменились");
        }
        String oldSourceKey = oldPage.optString("sourceKey");
        // An empty saved key skips the comparison.
        if (!oldSourceKey.isEmpty() && !oldSourceKey.equals(sourceKey(
                newPage.getString("url")))) {
            throw new IOException("Исходная страница изменилась");
        }
        return newPage;
    }

    /**
     * Built from the lowercased host plus the raw path, so scheme, port, query and fragment never
     * change the key; a URL without a host makes getHost return null and the call throws.
     */
    static String sourceKey(String url) throws Exception {
        URI uri = URI.create(url);
        return ChapterStore.id(uri.getHost().toLowerCase(Locale.ROOT) + uri.getRawPath());
    }

    private ReaderSourcePages() {}

    private static final class Entry {
        /**
         * Set when the entry is created, which is when remember stores it.
         */
        final long time = SystemClock.elapsedRealtime();
        final JSONObject value;
        final String browser;

        Entry(JSONObject value, String browser) {
            this.value = value;
            this.browser = browser;
        }
    }
}
