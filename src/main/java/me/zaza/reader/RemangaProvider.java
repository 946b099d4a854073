/*
 * Implements the ReManga catalog provider: search, full work details with the chapter lists of
 * every translation branch, and chapter pages. All of it is fetched through RemangaHttp.get and
 * shaped by RemangaData. details and pages capture the installed package and connection revision
 * before their first request and call requireRevision before returning, so a result built from
 * several requests is rejected if either changed in between. Every returned object is stamped with
 * the identity of the package that produced it.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemangaProvider implements SourceCatalog.Provider {
    @Override public String id() { return RemangaUrls.ID; }
    @Override public String name() { return "ReManga"; }
    @Override public Set<ContentKind> kinds() { return Collections.singleton(ContentKind.IMAGE); }
    @Override public SourceCatalog.ProgressMode progressMode() { return SourceCatalog.ProgressMode.PAGE; }
    @Override public boolean workUrl(String url) { return RemangaUrls.workUrl(url); }

    @Override public JSONArray search(Context context, String query) throws Exception {
        JSONArray result = RemangaData.search(RemangaHttp.get(context,
                "/search/?query=" + URLEncoder.encode(query, "UTF-8")));
        for (int index = 0; index < result.length(); index++) stamp(result.getJSONObject(index));
        return result;
    }

    @Override public JSONObject details(Context context, String url) throws Exception {
        String slug = RemangaUrls.slugOf(url);
        // Captured before the first request; requireRevision later compares against both, and a
        // null package makes it throw.
        SourcePackageDefinition source = SourcePackageManager.current(id());
        long connectionRevision = SourceConnections.revision(context, id());
        JSONObject payload = new JSONObject(RemangaHttp.get(context, "/titles/" + slug + "/"));
        JSONObject content = payload.getJSONObject("content");
        JSONObject work = RemangaData.work(content);
        // Rejects a response whose canonical work URL differs from the one requested.
        if (!RemangaUrls.work(url).equals(work.getString("url"))) {
            throw new IOException("Ответ принадлежит другому произведению");
        }
        JSONArray branches = content.getJSONArray("branches");
        JSONArray chapters = new JSONArray();
        java.util.Set<Long> seenBranches = new java.util.HashSet<>();
        java.util.Set<String> seenContent = new java.util.HashSet<>();
        if (branches.length() > 20) {
            throw new IOException("Слишком много переводов");
        }
        int requests = 0;
        for (int branchIndex = 0; branchIndex < branches.length(); branchIndex++) {
            JSONObject branch = branches.getJSONObject(branchIndex);
            long branchId = branch.getLong("id");
            int expected = branch.getInt("count_chapters");
            // Branch ids must be positive and unique, and announced counts must be 0 to 10000.
            if (branchId < 1 || !seenBranches.add(branchId)
                    || expected < 0 || expected > 10000) {
                throw new IOException("Некорректный список переводов");
            }
            // Pages are fetched until collected reaches count_chapters; e.g. expected 250 takes
            // pages 1 to 3 returning 100, 100 and 50. An expected count of 0 makes no request.
            // requests spans all branches, so at most 100 page calls are made per work.
            for (int page = 1, collected = 0; collected < expected; page++) {
                if (++requests > 100) {
                    throw new IOException("Список глав превышает лимит запросов");
                }
                JSONArray pageChapters = RemangaData.chapters(RemangaHttp.get(context,
                        "/titles/chapters/?branch_id=" + branchId + "&page=" + page
                                + "&count=100&ordering=index"), slug, branchId, page);
                // An empty page before the count is reached, or more chapters than announced,
                // aborts instead of looping forever or returning a partial list.
                if (pageChapters.length() == 0 || pageChapters.length() + collected > expected) {
                    throw new IOException("Источник вернул неполный список глав");
                }
                for (int chapterIndex = 0; chapterIndex < pageChapters.length(); chapterIndex++) {
                    JSONObject chapter = pageChapters.getJSONObject(chapterIndex);
                    // sourceContentId must be unique across all branches, not only within one.
                    if (!seenContent.add(chapter.getString("sourceContentId"))) {
                        throw new IOException("Повтор главы в переводах");
                    }
                    chapter.put("sourceExternalId", work.getString("sourceExternalId"));
                    chapters.put(chapter);
                }
                collected += pageChapters.length();
            }
        }
        java.util.List<JSONObject> sorted = new java.util.ArrayList<>();
        for (int index = 0; index < chapters.length(); index++) sorted.add(chapters.getJSONObject(index));
        // Orders by volume, then number, compared as decimals so 10 follows 9 and 1.5 sits between
        // 1 and 2, then by translationBranch text.
        sorted.sort((left, right) -> {
            int byVolume = new java.math.BigDecimal(left.optString("volume"))
                    .compareTo(new java.math.BigDecimal(right.optString("volume")));
            if (byVolume != 0) return byVolume;
            int byNumber = new java.math.BigDecimal(left.optString("number"))
                    .compareTo(new java.math.BigDecimal(right.optString("number")));
            return byNumber != 0 ? byNumber
                    : left.optString("translationBranch").compareTo(right.optString("translationBranch"));
        });
        // chapterListComplete is set only after every branch was gathered and the package and
        // connection still match the captured ones.
        requireRevision(context, source, connectionRevision);
        work.put("metadataSourceSchema", 2).put("chapters", new JSONArray(sorted))
                .put("chapterListComplete", true);
        JSONObject result = stamp(SourceCatalog.stamp(this, work));
        HubCatalogContributions.observed(context, result);
        return result;
    }

    /**
     * Adds a sourcePackage object identifying the installed package; with none installed the
     * object is returned unchanged.
     */
    static JSONObject stamp(JSONObject object) throws Exception {
        SourcePackageDefinition source = SourcePackageManager.current(RemangaUrls.ID);
        if (source != null) {
            object.put("sourcePackage", new JSONObject()
                    .put("packageId", source.descriptor.packageId)
                    .put("providerId", RemangaUrls.ID)
                    .put("version", source.descriptor.version)
                    .put("revision", source.descriptor.revision)
                    .put("payloadSha256", source.sha256));
        }
        return object;
    }

    static void requireRevision(Context context, SourcePackageDefinition expected, long revision)
            throws Exception {
        SourceConnections.require(context, RemangaUrls.ID);
        SourcePackageDefinition current = SourcePackageManager.current(RemangaUrls.ID);
        if (expected == null || current == null || !expected.sha256.equals(current.sha256)
                || revision != SourceConnections.revision(context, RemangaUrls.ID)) {
            throw new IOException("Источник изменился во время запроса");
        }
    }

    static JSONObject pages(Context context, JSONObject chapter) throws Exception {
        String url = RemangaUrls.chapter(chapter.getString("url"));
        SourcePackageDefinition source = SourcePackageManager.current(RemangaUrls.ID);
        long connectionRevision = SourceConnections.revision(context, RemangaUrls.ID);
        // optLong gives 0 when the chapter has no sourceExternalId, so the work id is then read
        // from the work endpoint, after the same same-work check as details.
        long workId = chapter.optLong("sourceExternalId");
        if (workId < 1) {
            JSONObject work = new JSONObject(RemangaHttp.get(context,
                    "/titles/" + RemangaUrls.slugOf(url) + "/")).getJSONObject("content");
            if (!RemangaUrls.work(url).equals(RemangaData.work(work).getString("url"))) {
                throw new IOException("Ответ принадлежит другому произведению");
            }
            workId = work.getLong("id");
        }
        JSONObject result = RemangaData.pages(RemangaHttp.get(context,
                "/titles/chapters/" + RemangaUrls.chapterId(url) + "/"), chapter, workId);
        requireRevision(context, source, connectionRevision);
        return stamp(result.put("title", chapter.optString("title", "Глава"))
                .put("workTitle", chapter.optString("workTitle")));
    }

    @Override public String loginUrl() { return RemangaUrls.BASE; }
    /**
     * Does nothing.
     */
    @Override public void sync(Context context) {}
}
