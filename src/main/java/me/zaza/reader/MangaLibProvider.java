/*
 * Exposes the source to SourceCatalog as an image-only provider with page-based progress. It
 * fetches through MangaLibHttp and converts replies into catalog JSON with MangaLibData. details
 * loads a work together with its covers and chapter list, and pages loads one chapter's images,
 * sending the signed-in account's token when a session exists. Results are stamped with the id,
 * version, revision and payload hash of the package installed at stamping time. pages checks both
 * after the request and after parsing that owner, connection, package and session have not
 * changed.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MangaLibProvider implements SourceCatalog.Provider {
    @Override public String id() { return "mangalib"; }
    @Override public String name() { return "MangaLib"; }
    @Override public Set<ContentKind> kinds() {
        return Collections.singleton(ContentKind.IMAGE);
    }
    @Override public SourceCatalog.ProgressMode progressMode() {
        return SourceCatalog.ProgressMode.PAGE;
    }
    @Override public boolean workUrl(String url) { return MangaLibUrls.workUrl(url); }
    @Override public String loginUrl() { return "https://mangalib.me/ru"; }
    @Override public void sync(Context context) {
    }
    @Override public JSONArray search(Context context, String query) throws Exception {
        // The query is URL-encoded into the q parameter, and each hit is stamped separately.
        JSONArray result = MangaLibData.search(MangaLibHttp.get(context,
                "/manga?site_id[]=1&q=" + URLEncoder.encode(query, "UTF-8")));
        for (int index = 0; index < result.length(); index++) stamp(result.getJSONObject(index));
        return result;
    }
    @Override public JSONObject details(Context context, String url) throws Exception {
        String slug = MangaLibUrls.slugOf(url);
        JSONObject item = MangaLibData.work(new JSONObject(MangaLibHttp.get(context,
                "/manga/" + slug + "?fields[]=summary&fields[]=authors&fields[]=artists&fields[]=genres&fields[]=tags&fields[]=otherNames&fields[]=publisher&fields[]=teams&fields[]=format&fields[]=releaseDate&fields[]=manga_status_id&fields[]=status_id&fields[]=chap_count")).getJSONObject("data"));
        // The reply must describe the same work as the requested URL, so a slug that resolves to
        // another work is rejected.
        if (!MangaLibUrls.work(url).equals(item.getString("url"))) {
            throw new IOException("Ответ принадлежит другому произведению");
        }
        // Covers are optional: any failure records the gallery as incomplete, and an empty but
        // successful list sets neither key.
        try {
            JSONArray covers = MangaLibData.gallery(
                    MangaLibHttp.get(context, "/manga/" + slug + "/covers"), item);
            if (covers.length() > 0) {
                item.put("coverGallery", covers).put("coverGalleryComplete", true);
            }
        } catch (Exception ignored) {
            item.put("coverGalleryComplete", false);
        }
        item.put("metadataSourceSchema", 3);
        // The raw chapter text is parsed twice, once into entries for this slug and once to decide
        // whether the list is complete.
        String chapters = MangaLibHttp.get(context, "/manga/" + slug + "/chapters");
        item.put("chapters", MangaLibData.chapters(chapters, slug))
                .put("chapterListComplete", MangaLibData.completeList(new JSONObject(chapters)));
        // SourceCatalog's stamp is applied first, then the package stamp, and the final object is
        // what gets reported as observed.
        JSONObject stamped = stamp(SourceCatalog.stamp(this, item));
        HubCatalogContributions.observed(context, stamped);
        return stamped;
    }
    /**
     * When no package is installed, the item is returned unchanged without sourcePackage.
     */
    static JSONObject stamp(JSONObject item) throws Exception {
        SourcePackageDefinition package_ = SourcePackageManager.current("mangalib");
        if (package_ != null) item.put("sourcePackage", new JSONObject()
                .put("packageId", package_.descriptor.packageId)
                .put("providerId", "mangalib")
                .put("version", package_.descriptor.version)
                .put("revision", package_.descriptor.revision)
                .put("payloadSha256", package_.sha256));
        return item;
    }
    static JSONObject pages(Context context, JSONObject chapter) throws Exception {
        String chapterUrl = chapter.getString("url");
        SourcePackageDefinition definition = SourcePackageManager.current("mangalib");
        if (definition == null) throw new IOException("Пакет источника не установлен");
        // Owner, connection revision and package are captured before the request so that
        // requireChapterSession can compare them afterwards.
        String owner = SourceWorkLinks.owner(context);
        long connectionRevision = SourceConnections.revision(context, "mangalib");
        // fresh is called only when a session exists; otherwise the request goes out anonymously
        // with an empty token.
        SessionStore.Session session = MangaLibAccount.session(context) == null
                ? null : MangaLibAccount.fresh(context);
        String apiUrl = MangaLibUrls.apiChapter(chapterUrl);
        String accessToken = session == null ? "" : MangaLibAccount.access(session);
        JSONObject chapterResponse = MangaLibHttp.request(context, "GET", apiUrl, null, accessToken);
        requireChapterSession(context, session, owner, connectionRevision, definition);
        JSONObject pagesResult = MangaLibData.pages(chapterResponse.toString(), chapterUrl,
                definition.imageBase, session != null);
        requireChapterSession(context, session, owner, connectionRevision, definition);
        // A chapter that already has a sourceContentId must get the same id back. Chapters without
        // one accept any id.
        if (!chapter.optString("sourceContentId").isEmpty() &&
                !chapter.optString("sourceContentId").equals(pagesResult.getString("sourceContentId"))) {
            throw new IOException("Идентичность главы изменилась");
        }
        pagesResult.put("title", chapter.optString("title", "Глава MangaLib"))
                .put("workTitle", chapter.optString("workTitle", ""));
        return stamp(pagesResult);
    }
    /**
     * Fails if the owner or connection revision changed, the package was removed or its hash
     * differs, the starting session is no longer current, or a session appeared where there was
     * none. After that it still requires the connection.
     */
    static void requireChapterSession(Context context, SessionStore.Session initialSession,
                                      String workOwner, long connectionRevision,
                                      SourcePackageDefinition initialDefinition) throws Exception {
        SourcePackageDefinition currentDefinition = SourcePackageManager.current("mangalib");
        if (!workOwner.equals(SourceWorkLinks.owner(context)) ||
                connectionRevision != SourceConnections.revision(context, "mangalib") ||
                currentDefinition == null ||
                !initialDefinition.sha256.equals(currentDefinition.sha256) ||
                (initialSession != null && !MangaLibAccount.current(context, initialSession)) ||
                (initialSession == null && MangaLibAccount.session(context) != null)) {
            throw new IOException("source_chapter_session_changed");
        }
        SourceConnections.require(context, "mangalib");
    }
}
