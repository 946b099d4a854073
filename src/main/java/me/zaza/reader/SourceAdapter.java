/*
 * Exposes a provider's id, capability set and manifest, and derives a chapter's download plan from
 * them.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;

import java.util.Set;

import org.json.JSONObject;

/** Behavioural boundary for a provider. */
interface SourceAdapter {
    String id();
    Set<SourceCapability> capabilities();
    SourceManifest manifest();
    default boolean supports(SourceCapability cap) { return capabilities().contains(cap); }

    /** Picks how a chapter of this adapter's source can be downloaded. */
    default ContentDownloadPlan downloadPlan(JSONObject chapter) {
        if (chapter == null) return ContentDownloadPlan.unavailable(null, ContentKind.UNKNOWN, id(), "");
        ContentKind kind = ContentEngine.describe(chapter).kind;
        String href = chapter.optString("url");
        // Only the remanga adapter honours an explicit false sourceAvailable; a missing flag does
        // not block the download.
        if ("remanga".equals(id()) && Boolean.FALSE.equals(chapter.opt("sourceAvailable")))
            return ContentDownloadPlan.unavailable(chapter, kind, id(), href);
        // The kind comes first from the content descriptor and is then replaced by the site's kind
        // for manifest chapter URLs. The manifest's ota kind is applied last and wins; valueOf
        // throws on an unknown name.
        if (manifest() != null && manifest().chapterUrl(href)) {
            GroupleSources.Site site = GroupleSources.forUrl(href);
            if (site != null) kind = site.kind;
        }
        if (manifest() != null && manifest().ota != null) kind = ContentKind.valueOf(manifest().ota.kind);
        // Text and image plans both need a manifest chapter URL and receive its canonical form;
        // every other case is unavailable.
        if (kind == ContentKind.TEXT && manifest() != null && manifest().chapterUrl(href))
            return ContentDownloadPlan.textSource(
                    this, chapter, manifest().canonicalChapter(href));
        if (kind == ContentKind.IMAGE && manifest() != null && manifest().chapterUrl(href))
            return ContentDownloadPlan.imageWeb(this, chapter, manifest().canonicalChapter(href));
        return ContentDownloadPlan.unavailable(chapter, kind, id(), href);
    }
}
