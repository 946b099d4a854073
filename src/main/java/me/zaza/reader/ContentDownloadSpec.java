/*
 * Turns a catalog item or a stored queue entry into a download description and decides whether it
 * can be queued. Both factories end in the constructor, which copies url, title and kind from the
 * plan so the fields and the plan never disagree. queueRecord combines downloadableNow,
 * canonicalUrl and errorMessage, so every record is written either as waiting or as error with a
 * reason.
 */
package me.zaza.reader;

import java.util.List;

import org.json.JSONObject;

final class ContentDownloadSpec {
    final ContentDownloadPlan plan;
    final String url;
    final String title;
    final ContentKind kind;
    final int assetCount;
    final long bytesTotal;

    ContentDownloadSpec(ContentDownloadPlan plan, int assets, long bytes) {
        // A null plan becomes an unavailable one with empty URL and title, so later reads never
        // hit null; negative counts and sizes are clamped to zero.
        this.plan = plan == null ? ContentDownloadPlan.unavailable(null, ContentKind.UNKNOWN, "", "") : plan;
        url = this.plan.url;
        title = this.plan.title;
        kind = this.plan.kind;
        assetCount = Math.max(0, assets);
        bytesTotal = Math.max(0L, bytes);
    }

    static ContentDownloadSpec fromItem(JSONObject item) {
        if (item == null)
            return new ContentDownloadSpec(ContentDownloadPlan.unavailable(null, ContentKind.UNKNOWN, "", ""), 0, 0L);
        ContentDownloadPlan plan = ContentDownloadPlan.resolve(item);
        List<ContentAsset> assets = ContentAsset.from(item);
        long bytes = 0L;
        for (ContentAsset asset : assets) bytes += asset.sizeBytes;
        int count = assets.size();
        // The optional expected count is used only when no assets were listed: expected 12 with an
        // empty asset list gives assetCount 12, and a negative value becomes 0.
        if (count == 0 && item.has("expected")) count = Math.max(0, item.optInt("expected"));
        return new ContentDownloadSpec(plan, count, bytes);
    }

    static ContentDownloadSpec fromQueue(JSONObject source) {
        if (source == null)
            return new ContentDownloadSpec(ContentDownloadPlan.unavailable(null, ContentKind.UNKNOWN, "", ""), 0, 0L);
        // Queue entries may carry pagesTotal instead of assetCount; assetCount wins when both are
        // present.
        int count = source.optInt("assetCount", source.optInt("pagesTotal", 0));
        return new ContentDownloadSpec(
                ContentDownloadPlan.fromQueue(source),
                count,
                source.optLong("bytesTotal", 0L));
    }

    boolean downloadableNow() {
        // An executable plan is still not downloadable if its URL normalizes to an empty string.
        return plan.executableNow() && !canonicalUrl().isEmpty();
    }

    boolean plannedBySource() {
        return plan.planned();
    }

    boolean requiresPageExtraction() {
        return plan.requiresPageExtraction();
    }

    JSONObject queueRecord(long created) {
        try {
            JSONObject record = new JSONObject()
                    .put("url", canonicalUrl())
                    .put("title", title)
                    .put("contentKind", kind.name())
                    .put("state", downloadableNow() ? "waiting" : "error")
                    .put("created", created)
                    .put("assetCount", assetCount)
                    .put("bytesTotal", bytesTotal);
            // The plan writes its own fields into the same record after the common ones.
            plan.persist(record);
            if (!downloadableNow()) record.put("error", errorMessage());
            return record;
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Не удалось создать запись загрузки", error);
        }
    }

    String errorMessage() {
        // Checked first, so a route the source declared but that cannot run yet gets a message
        // naming the route before any kind-based message.
        if (plan.planned() && !plan.executableNow())
            return "Маршрут загрузки " + plan.route.name()
                    + " объявлен источником, но исполнитель пока не подключён";
        if (kind == ContentKind.IMAGE)
            return "Недопустимый адрес контента";
        return "Источник не предоставляет поддерживаемый маршрут офлайн-загрузки";
    }

    String canonicalUrl() {
        if (url.isEmpty())
            return "";
        // Only IMAGE_WEB URLs are normalized; if normalization throws, the raw URL is kept instead
        // of failing.
        if (plan.route == ContentDownloadPlan.Route.IMAGE_WEB)
            try {
                return UrlPolicy.chapterUrl(url);
            } catch (Exception ignored) {
            }
        return url;
    }
}
