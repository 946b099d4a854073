/*
 * Describes how one content item should be downloaded: a route, the source and content ids, the
 * url, display fields and the expected ContentKind. resolve chooses a SourceAdapter from the
 * item's sourceId, the shape of its URL, or the current adapter, and lets that adapter build the
 * plan. The factory methods tie each route to its kind. fromQueue rebuilds a plan from a stored
 * queue task, and persist writes the route, ids and work fields back onto a record, so the two
 * round-trip through the same keys. Every string is trimmed and never null.
 */
package me.zaza.reader;

import org.json.JSONObject;

/** Единый маршрут загрузки. */
final class ContentDownloadPlan {
    /**
     * persist stores route names as strings, and they are read back through valueOf, so renaming a
     * constant breaks stored tasks.
     */
    enum Route { IMAGE_WEB, TEXT_SOURCE, MIXED_SOURCE, MEDIA_SOURCE, NONE }

    final Route route;
    final String sourceId;
    final String sourceContentId;
    final String url;
    final String title;
    final String work;
    final String workId;
    final String workTitle;
    final ContentKind kind;

    ContentDownloadPlan(Route route, String sourceId, String sourceContentId,
            String url, String title, String work, String workId,
            String workTitle, ContentKind kind) {
        this.route = route == null ? Route.NONE : route;
        this.sourceId = clean(sourceId);
        this.sourceContentId = clean(sourceContentId);
        this.url = clean(url);
        // A title that is null or blank after trimming falls back to the default.
        this.title = clean(title).isEmpty() ? "Контент" : clean(title);
        this.work = clean(work);
        this.workId = clean(workId);
        this.workTitle = clean(workTitle);
        this.kind = kind == null ? ContentKind.UNKNOWN : kind;
    }

    /**
     * Any failure during adapter lookup is swallowed and yields an unavailable plan whose kind is
     * derived from the item itself.
     */
    static ContentDownloadPlan resolve(JSONObject item) {
        if (item == null) return unavailable(null, ContentKind.UNKNOWN, "", "");
        String sourceId = item.optString("sourceId").trim();
        // Без sourceId восстанавливаем реестровый id по форме URL.
        if (sourceId.isEmpty() && ApiSourceUrls.site(item.optString("url")))
            sourceId = ApiSourceUrls.id(item.optString("url"));
        SourceAdapter adapter = null;
        try {
            // When there is no sourceId, a URL known to GroupleSources selects that source's
            // adapter by id; otherwise the current adapter is used.
            if (sourceId.isEmpty()) adapter = GroupleSources.forUrl(item.optString("url")) == null
                    ? SourceAdapters.current() : SourceAdapters.require(GroupleSources.forUrl(item.optString("url")).id);
            else adapter = SourceAdapters.all().get(sourceId);
        } catch (Exception e) { adapter = null; }
        // The adapter chooses the route; the item is not inspected further here.
        if (adapter != null) return adapter.downloadPlan(item);
        return unavailable(item, ContentEngine.describe(item).kind, sourceId,
                item.optString("url"));
    }

    static ContentDownloadPlan imageWeb(SourceAdapter adapter, JSONObject item,
            String url) {
        return fromItem(Route.IMAGE_WEB, adapter == null ? "" : adapter.id(), item,
                ContentKind.IMAGE, url);
    }

    static ContentDownloadPlan textSource(SourceAdapter adapter, JSONObject item,
            String url) {
        return fromItem(Route.TEXT_SOURCE, adapter == null ? "" : adapter.id(),
                item, ContentKind.TEXT, url);
    }

    static ContentDownloadPlan mixedSource(SourceAdapter adapter, JSONObject item,
            String url) {
        return fromItem(Route.MIXED_SOURCE, adapter == null ? "" : adapter.id(),
                item, ContentKind.MIXED, url);
    }

    /**
     * Only AUDIO and VIDEO are accepted; any other kind throws IllegalArgumentException.
     */
    static ContentDownloadPlan mediaSource(SourceAdapter adapter,
            JSONObject item, ContentKind kind, String url) {
        if (kind != ContentKind.AUDIO && kind != ContentKind.VIDEO) {
            throw new IllegalArgumentException(
                    "Media route requires AUDIO or VIDEO");
        }
        return fromItem(Route.MEDIA_SOURCE,
                adapter == null ? "" : adapter.id(), item, kind, url);
    }

    static ContentDownloadPlan unavailable(JSONObject item, ContentKind kind,
            String sourceId, String url) {
        return fromItem(Route.NONE, sourceId, item, kind, url);
    }

    private static ContentDownloadPlan fromItem(Route route, String sourceId,
            JSONObject item, ContentKind kind, String url) {
        if (item == null) item = new JSONObject();
        // sourceContentId takes priority over id. For example, {"id":"7"} with no sourceContentId
        // gives a sourceContentId of "7".
        String contentId = item.optString("sourceContentId").trim();
        if (contentId.isEmpty()) contentId = item.optString("id").trim();
        return new ContentDownloadPlan(route, sourceId, contentId, url,
                item.optString("title", "Контент"), item.optString("work"),
                item.optString("workId"), item.optString("workTitle"), kind);
    }

    /**
     * Unlike fromItem, a queue task does not fall back to id for the content id.
     */
    static ContentDownloadPlan fromQueue(JSONObject task) {
        if (task == null) return unavailable(null, ContentKind.UNKNOWN, "", "");
        ContentKind kind = ContentKind.parse(task.optString("contentKind"));
        String url = task.optString("url");
        String sourceId = task.optString("sourceId");
        Route route = parseRoute(task.optString("downloadRoute"));
        // A route is inferred only for tasks that lack the downloadRoute key. A URL with an
        // unknown kind is assumed to be IMAGE, and an IMAGE kind with a chapter URL becomes
        // IMAGE_WEB. A task that stores an unparsable route keeps NONE.
        if (route == Route.NONE && !task.has("downloadRoute")) {
            if (kind == ContentKind.UNKNOWN && !url.isEmpty()) kind = ContentKind.IMAGE;
            try {
                if (kind == ContentKind.IMAGE
                        && !UrlPolicy.chapterUrl(url).isEmpty()) route = Route.IMAGE_WEB;
            } catch (Exception ignored) {
                // неподходящий URL оставляет маршрут NONE
            }
        }
        return new ContentDownloadPlan(route, sourceId,
                task.optString("sourceContentId"), url,
                task.optString("title", "Контент"), task.optString("work"),
                task.optString("workId"), task.optString("workTitle"), kind);
    }

    boolean planned() { return route != Route.NONE; }
    /**
     * Only image web plans report that they can run immediately and need page extraction.
     */
    boolean executableNow() { return route == Route.IMAGE_WEB; }
    boolean requiresPageExtraction() { return route == Route.IMAGE_WEB; }

    /**
     * Mutates and returns the given record. An empty sourceId or sourceContentId is still written,
     * while blank work fields are left out. JSON errors are rethrown as IllegalStateException.
     */
    JSONObject persist(JSONObject record) {
        try {
            record.put("downloadRoute", route.name())
                  .put("sourceId", sourceId)
                  .put("sourceContentId", sourceContentId);
            put(record, "work", work); put(record, "workId", workId); put(record, "workTitle", workTitle);
            return record;
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось сохранить маршрут загрузки", e);
        }
    }

    private static void put(JSONObject record, String key, String value) throws Exception {
        if (value != null && !value.trim().isEmpty()) record.put(key, value.trim());
    }

    private static Route parseRoute(String value) {
        // valueOf throws on null as well as on unknown names, so both map to NONE.
        try { return Route.valueOf(value); }
        catch (Exception ignored) { return Route.NONE; }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
