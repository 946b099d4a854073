/*
 * Turns raw JSON records from a source hub into typed identities, work metadata, paged chapter
 * lists and image-page content, and rejects any record that does not bind to the package manifest.
 * workRef and chapterRef canonicalize URLs through the manifest and reduce paths to opaque keys.
 * work, chapterPage and content reuse chapterRef to check that every chapter belongs to the
 * expected work. Responses that carry images get a descriptor whose allowed hosts are widened with
 * each image host. Every failure is an IllegalArgumentException with a short code as its message.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceContent;
import com.talnotia.skazka.source.SourceDescriptor;
import com.talnotia.skazka.source.SourceIdentity;
import com.talnotia.skazka.source.SourceMetadata;
import com.talnotia.skazka.source.SourceResponses;
import com.talnotia.skazka.source.SourceResult;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubSourceRecordMapper {
    private HubSourceRecordMapper() {}

    /**
     * Accepts a work URL or a chapter URL; both canonicalize to the work URL, so a chapter yields
     * the same ref as its work. The key is the raw path with its outer slashes stripped, e.g.
     * "/title/abc/" gives "title/abc".
     */
    static SourceIdentity.Work workRef(SourceManifest manifest, String url) {
        if (manifest == null || url == null || (!manifest.workUrl(url) && !manifest.chapterUrl(url))) throw new IllegalArgumentException("source_work_binding");
        String canonical = manifest.canonicalWork(url);
        return new SourceIdentity.Work(manifest.id, opaquePath(URI.create(canonical).getRawPath()));
    }
    static SourceIdentity.Chapter chapterRef(SourceManifest manifest, JSONObject raw) {
        if (manifest == null || raw == null || !manifest.chapterUrl(raw.optString("url"))) throw new IllegalArgumentException("source_chapter_binding");
        String source = raw.optString("sourceId");
        // A missing sourceId or work field is accepted; only a value that is present and disagrees
        // with the manifest is rejected.
        if (!source.isEmpty() && !source.equals(manifest.id)) throw new IllegalArgumentException("foreign_source_record");
        String chapterUrl = manifest.canonicalChapter(raw.optString("url")); String workUrl = manifest.canonicalWork(chapterUrl);
        String declaredWork = raw.optString("work");
        if (!declaredWork.isEmpty() && (!manifest.workUrl(declaredWork) || !workUrl.equals(manifest.canonicalWork(declaredWork)))) throw new IllegalArgumentException("foreign_source_work");
        URI chapterUri = URI.create(chapterUrl); String identity = bounded(manifest.publicationIdentity(chapterUrl, raw));
        String chapterPath = chapterUri.getRawPath(), workPath = URI.create(workUrl).getRawPath();
        // Makes the chapter path relative to its work, e.g. work "/title/abc" and chapter
        // "/title/abc/ch/5" give "ch/5". A chapter outside the work path keeps its full path.
        if (chapterPath.startsWith(workPath + "/")) chapterPath = chapterPath.substring(workPath.length() + 1);
        // The work is derived again from the canonical chapter URL, so chapters of one work with
        // different publication identities share a work but not a Publication.
        SourceIdentity.Publication publication = new SourceIdentity.Publication(workRef(manifest, chapterUrl), identity);
        return new SourceIdentity.Chapter(publication, opaquePath(chapterPath));
    }
    static SourceMetadata.Work work(SourcePackageDefinition pack, JSONObject raw, long now) {
        SourceManifest manifest = pack.manifest;
        // A missing sourceId defaults to the manifest id, so only an explicit foreign id fails.
        if (raw == null || !manifest.workUrl(raw.optString("url")) || !raw.optString("sourceId", manifest.id).equals(manifest.id))
            throw new IllegalArgumentException("source_work_binding");
        SourceIdentity.Work ref = workRef(manifest, raw.optString("url"));
        List<SourceMetadata.Claim> claims = new ArrayList<>();
        claim(claims, SourceMetadata.Field.TITLE, raw.opt("title"));
        claim(claims, SourceMetadata.Field.ALTERNATIVE_TITLE, raw.opt("alternativeTitles"));
        claim(claims, SourceMetadata.Field.DESCRIPTION, raw.opt("description"));
        claim(claims, SourceMetadata.Field.COVER_URL, raw.opt("cover"));
        claim(claims, SourceMetadata.Field.AUTHOR, raw.opt("authors"));
        claim(claims, SourceMetadata.Field.ARTIST, raw.opt("artists"));
        claim(claims, SourceMetadata.Field.GENRE, raw.opt("genres"));
        claim(claims, SourceMetadata.Field.TAG, raw.opt("tags"));
        // Insertion order keeps publications in first-seen chapter order, and repeats are dropped.
        LinkedHashSet<SourceIdentity.Publication> publications = new LinkedHashSet<>();
        JSONArray chapters = raw.optJSONArray("chapters");
        if (chapters != null) {
            if (chapters.length() > 20_000) throw new IllegalArgumentException("source_chapter_limit");
            Set<String> keys = new HashSet<>();
            for (int index = 0; index < chapters.length(); index++) {
                SourceIdentity.Chapter chapter = chapterRef(manifest, chapters.optJSONObject(index));
                // Every chapter must resolve to this same work, and a repeated chapter key rejects
                // the whole record.
                if (!ref.equals(chapter.publication.work) || !keys.add(chapter.key())) throw new IllegalArgumentException("source_work_chapter_binding");
                publications.add(chapter.publication);
            }
        }
        // More than 256 distinct publications gives an empty preview rather than a truncated one.
        List<SourceIdentity.Publication> preview = publications.size() <= 256 ? new ArrayList<>(publications) : Collections.emptyList();
        SourceMetadata.Work meta = new SourceMetadata.Work(ref, URI.create(manifest.canonicalWork(raw.optString("url"))), now, claims, preview);
        // Each surviving cover value becomes an image URI, and imageDescriptor rejects the whole
        // work if any cover fails the manifest's image check.
        List<URI> images = new ArrayList<>(); for (SourceMetadata.Claim item : claims) if (item.field == SourceMetadata.Field.COVER_URL)
            for (String uri : item.values) images.add(URI.create(uri));
        return SourceResponses.work(imageDescriptor(pack, images), ref, meta);
    }
    static SourceResult.Page<SourceMetadata.Chapter> chapterPage(SourcePackageDefinition pack, JSONObject raw,
                                                                 SourceIdentity.Publication publication, String cursor) {
        SourceManifest manifest = pack.manifest;
        if (publication == null || !publication.work.equals(workRef(manifest, raw.optString("url"))))
            throw new IllegalArgumentException("source_publication_binding");
        JSONArray chapters = raw.optJSONArray("chapters");
        if (chapters == null || chapters.length() > 20_000) throw new IllegalArgumentException("source_chapter_limit");
        boolean complete = raw.optBoolean("chapterListComplete", false);
        // The prefix hashes the package digest, publication key, completeness flag and full
        // chapter array text. A cursor therefore stops matching if any of these changes between
        // requests.
        String prefix = "p1:" + TextContentRecord.hash(pack.sha256 + '\n' + publication.key() + '\n' + complete + '\n'
                + chapters) + ':';
        // A null cursor is rejected, and an empty cursor means the first page.
        int start = 0; if (cursor == null) throw new IllegalArgumentException("invalid_source_cursor");
        if (!cursor.isEmpty()) {
            // The offset must be 1 to 999999 with no leading zero, so offset 0 can only be
            // requested with the empty cursor.
            if (!cursor.startsWith(prefix) || !cursor.substring(prefix.length()).matches("[1-9][0-9]{0,5}"))
                throw new IllegalArgumentException("source_cursor_binding");
            start = Integer.parseInt(cursor.substring(prefix.length()));
        }
        List<SourceMetadata.Chapter> values = new ArrayList<>(); Set<String> keys = new HashSet<>();
        // The whole list is validated on every page. Chapters of other publications of the same
        // work are checked, then left out of the values.
        for (int index = 0; index < chapters.length(); index++) {
            JSONObject item = chapters.optJSONObject(index);
            SourceIdentity.Chapter chapter = chapterRef(manifest, item);
            if (!publication.work.equals(chapter.publication.work) || !keys.add(chapter.key()))
                throw new IllegalArgumentException("source_work_chapter_binding");
            if (publication.equals(chapter.publication))
                values.add(new SourceMetadata.Chapter(chapter,
                        URI.create(manifest.canonicalChapter(item.optString("url"))),
                        label(item.optString("title", "Глава"), 1024),
                        label(displayNumber(item), 64)));
        }
        // A start equal to the size is allowed and returns an empty page.
        if (start > values.size()) throw new IllegalArgumentException("source_cursor_bounds");
        // Pages hold up to 1000 chapters, e.g. with 2500 values, start 0 gives end 1000 and next
        // prefix+"1000". Start 2000 gives end 2500 and an empty next.
        int end = Math.min(start + 1000, values.size());
        String next = end < values.size() ? prefix + end : "";
        // COMPLETE only on the last page, and only when the record declares its chapter list
        // complete.
        SourceResult.Page.Coverage coverage = next.isEmpty() && complete ? SourceResult.Page.Coverage.COMPLETE
                : SourceResult.Page.Coverage.PARTIAL;
        SourceResult.Page<SourceMetadata.Chapter> page = new SourceResult.Page<>(values.subList(start, end), next, coverage);
        // Chapter pages carry no images, so the first descriptor is used unchanged.
        SourceDescriptor descriptor = pack.descriptor.sources.get(0);
        return SourceResponses.chapters(descriptor, publication, page);
    }
    static SourceContent content(SourcePackageDefinition pack, JSONObject chapterRaw, JSONObject contentRaw) {
        SourceIdentity.Chapter chapter = chapterRef(pack.manifest, chapterRaw);
        // The content must be marked complete and must canonicalize to the same chapter URL as the
        // chapter record. A missing sourceId is accepted.
        if (contentRaw == null || !contentRaw.optBoolean("complete") ||
                !pack.manifest.chapterUrl(contentRaw.optString("url")) ||
                !pack.manifest.canonicalChapter(chapterRaw.optString("url"))
                        .equals(pack.manifest.canonicalChapter(contentRaw.optString("url"))) ||
                !contentRaw.optString("sourceId", pack.manifest.id).equals(pack.manifest.id))
            throw new IllegalArgumentException("source_content_binding");
        // When the content names a translation branch, its own chapter identity, including the
        // publication, must equal the chapter record's.
        if (contentRaw.has("translationBranch") && !chapter.equals(chapterRef(pack.manifest, contentRaw)))
            throw new IllegalArgumentException("source_content_publication_binding");
        // Checked only when both records carry a content id.
        if (!chapterRaw.optString("sourceContentId").isEmpty()
                && !contentRaw.optString("sourceContentId").isEmpty()
                && !chapterRaw.optString("sourceContentId").equals(contentRaw.optString("sourceContentId")))
            throw new IllegalArgumentException("source_content_identity_changed");
        JSONArray pages = contentRaw.optJSONArray("pages");
        // Requires 1 to 1000 pages and a matching "expected" count. A missing count reads as -1
        // and always fails.
        if (pages == null || pages.length() < 1 || pages.length() > 1_000 ||
                contentRaw.optInt("expected", -1) != pages.length())
            throw new IllegalArgumentException("source_page_count");
        List<SourceContent.Block> blocks = new ArrayList<>();
        for (int index = 0; index < pages.length(); index++) {
            JSONObject page = pages.optJSONObject(index);
            // Pages must arrive in order with index equal to position, positive dimensions and a
            // URL the manifest accepts as an image.
            if (page == null || page.optInt("index", -1) != index || page.optInt("width") < 1 ||
                    page.optInt("height") < 1 || !pack.manifest.imageUrl(page.optString("url")))
                throw new IllegalArgumentException("source_page_binding");
            // Blocks are named "page-0", "page-1" and so on. A missing MIME type becomes
            // "image/unknown".
            blocks.add(SourceContent.Block.asset(SourceContent.Kind.IMAGE, "page-" + index,
                    URI.create(page.optString("url")), page.optString("mimeType", "image/unknown"), 0, 0, ""));
        }
        List<URI> images = new ArrayList<>(); for (SourceContent.Block block : blocks) images.add(block.locator);
        return SourceResponses.content(imageDescriptor(pack, images), chapter,
                new SourceContent(chapter, SourceContent.Format.IMAGE_PAGES, blocks));
    }
    /**
     * Starts from the first descriptor's allowed hosts and adds each image's lower-cased host. One
     * image failing the manifest check or lacking a host rejects all of them. Returns the original
     * descriptor when no new host was added, otherwise a copy that differs only in hosts.
     */
    private static SourceDescriptor imageDescriptor(SourcePackageDefinition pack, Collection<URI> images) {
        SourceDescriptor descriptor = pack.descriptor.sources.get(0);
        Set<String> hosts = new LinkedHashSet<>(descriptor.allowedHosts);
        for (URI image : images) {
            if (image == null || !pack.manifest.imageUrl(image.toString()) || image.getHost() == null)
                throw new IllegalArgumentException("source_image_binding");
            hosts.add(image.getHost().toLowerCase(Locale.ROOT));
        }
        return hosts.equals(descriptor.allowedHosts) ? descriptor : new SourceDescriptor(
                descriptor.packageId, descriptor.providerId, descriptor.sourceId, descriptor.adapterVersion,
                descriptor.packageRevision, descriptor.contractVersion, descriptor.names, descriptor.languages,
                hosts, descriptor.capabilities, descriptor.fieldStorage);
    }
    /**
     * Takes one value or an array, and skips non-strings, including a null raw. Each value must be
     * at most 1024 UTF-8 bytes (16384 for descriptions), and a field takes at most 64 values and
     * 32768 bytes in total. Blank values and those with control characters other than newline and
     * tab are skipped, not rejected. For example, 1000-byte tags stop at 32: the 33rd would make
     * 33000 bytes. A field with no surviving value adds no claim.
     */
    private static void claim(List<SourceMetadata.Claim> target, SourceMetadata.Field field, Object raw) {
        int maxText = field == SourceMetadata.Field.DESCRIPTION ? 16_384 : 1_024;
        List<String> values = new ArrayList<>(); int bytes = 0;
        int count = raw instanceof JSONArray ? ((JSONArray) raw).length() : 1;
        for (int index = 0; index < count && values.size() < 64; index++) {
            Object item = raw instanceof JSONArray ? ((JSONArray) raw).opt(index) : raw;
            if (!(item instanceof String)) continue;
            String text = (String) item;
            int items = text.getBytes(StandardCharsets.UTF_8).length;
            if (text.trim().isEmpty() || items > maxText || bytes + items > 32_768 || text.codePoints()
                    .anyMatch(value -> Character.isISOControl(value) && value != '\n' && value != '\t')) continue;
            values.add(text); bytes += items;
        }
        if (!values.isEmpty()) target.add(new SourceMetadata.Claim(field, "ru", values));
    }
    private static String displayNumber(JSONObject raw) {
        // Prefers displayNumber, then number, then a number parsed from the URL, else a dash.
        String value = raw.optString("displayNumber", raw.optString("number"));
        if (!value.isEmpty()) return value;
        ReadOrder.Point point = ReadOrder.point(raw.optString("url"));
        return point == null || point.number == null ? "—" : point.number.toPlainString();
    }
    /**
     * Blank text becomes a dash. Longer text is cut on code-point boundaries so its UTF-8 length
     * plus the 3-byte ellipsis stays within the maximum. For example, with maximum 64, Cyrillic
     * text stops at 30 letters (60 bytes), since a 31st would make 62 > 61, and ends at 63 bytes.
     */
    private static String label(String value, int maximum) {
        String safe = value.trim().isEmpty() ? "—" : value;
        if (safe.getBytes(StandardCharsets.UTF_8).length <= maximum) return safe;
        int length = 0; int bytes = 0;
        while (length < safe.length()) {
            int item = safe.codePointAt(length);
            bytes += new String(Character.toChars(item)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes > maximum - 3) break;
            length += Character.charCount(item);
        }
        return safe.substring(0, length) + '…';
    }
    private static String opaquePath(String path) {
        // Strips leading and trailing slashes, so "/" or an empty path is rejected.
        String normalized = path.replaceAll("^/+|/+$", "");
        if (normalized.isEmpty()) throw new IllegalArgumentException("empty_source_identity");
        return bounded(normalized);
    }
    private static String bounded(String value) {
        // Values over 256 chars or containing "://" are replaced by a prefixed hash so identities
        // stay short and do not embed full URLs.
        return value.length() > 256 || value.contains("://")
                ? "identity-sha256:" + TextContentRecord.hash(value) : value;
    }
}
