/*
 * Adapts a Hub backend to the ReadableSourceAdapter contract. Each public operation resets the
 * recorded failure, checks capability and arguments, and calls guard before and after the backend
 * call; only after both checks pass does it store a copy of the raw JSON and bind keys to URLs or
 * chapter rows. All public methods are synchronized, so the maps and snapshots change one call at
 * a time. chapters and content read the details snapshot and fetch details themselves when the
 * requested work differs from the one last detailed. Every exception goes through failed, which
 * records a HubSourceFailure and clears all cached state on cancellation.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.ReadableSourceAdapter;
import com.talnotia.skazka.source.SourceCapability;
import com.talnotia.skazka.source.SourceContent;
import com.talnotia.skazka.source.SourceDescriptor;
import com.talnotia.skazka.source.SourceIdentity;
import com.talnotia.skazka.source.SourceMetadata;
import com.talnotia.skazka.source.SourceResponses;
import com.talnotia.skazka.source.SourceResult;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancellable bridge from the Hub backend to source-neutral metadata.
 * Backend work is checked against the current source generation before results
 * are committed. Raw snapshots of the last search, details and content responses
 * are kept for later retrieval.
 */
final class HubReadableSourceAdapter implements ReadableSourceAdapter {
    /**
     * requireCurrent throws when the source generation is stale; guard calls it before and after
     * each fetch. A null loginUrl, the default, makes loginPage report unsupported.
     */
    interface Backend {
        void requireCurrent() throws Exception;
        JSONArray search(String query) throws Exception;
        JSONObject details(String workUrl) throws Exception;
        JSONObject content(JSONObject detailedChapterRow) throws Exception;
        default String loginUrl() { return null; }
    }

    private final SourcePackageDefinition pack;
    private final Backend backend;
    /**
     * Keys are work ref keys and values are canonical work URLs; insertion order lets the oldest
     * key be evicted first once there are more than 1000 entries.
     */
    private final LinkedHashMap<String, String> workUrls = new LinkedHashMap<>();
    /**
     * Holds copies of chapter rows keyed by chapter ref key, capped at 1024 with the same
     * oldest-first eviction.
     */
    private final LinkedHashMap<String, JSONObject> chapterRows = new LinkedHashMap<>();
    /**
     * Reset to null at the start of search, details, chapters, content and loginPage; catalog sets
     * it directly.
     */
    private HubSourceFailure failure;

    private JSONArray searchRaw;
    private JSONObject detailRaw;
    /**
     * Names the work that detailRaw belongs to; chapters and content compare against it to decide
     * whether details must be fetched again.
     */
    private SourceIdentity.Work detailRef;
    private JSONObject contentRaw;
    private SourceIdentity.Chapter contentRef;

    HubReadableSourceAdapter(SourcePackageDefinition pack, Backend backend) {
        this.pack = Objects.requireNonNull(pack);
        this.backend = Objects.requireNonNull(backend);
    }

    /**
     * get(0) throws if the package declares no sources.
     */
    @Override public SourceDescriptor descriptor() { return pack.descriptor.sources.get(0); }

    /**
     * CATALOG is removed even when declared, because catalog always answers UNSUPPORTED.
     */
    @Override public Set<SourceCapability> capabilities() {
        EnumSet<SourceCapability> out = EnumSet.noneOf(SourceCapability.class);
        out.addAll(descriptor().capabilities);
        out.remove(SourceCapability.CATALOG);
        return Collections.unmodifiableSet(out);
    }

    /**
     * Checking interruption first means a cancelled thread fails with InterruptedIOException
     * without reaching the backend.
     */
    private void guard() throws Exception {
        if (Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException();
        backend.requireCurrent();
    }

    private <T> SourceResult<T> failed(Exception error, HubSourceFailure.Stage stage) {
        // A stale source generation takes precedence over the original error
        try { backend.requireCurrent(); } catch (Exception stale) { error = stale; }
        failure = HubSourceFailure.from(error, stage);
        // When the mapped error is CANCELLED, every binding and snapshot is dropped, so later
        // chapters or content calls fetch details again and the raw accessors throw until new data
        // is committed.
        if (failure.error == SourceResult.Error.CANCELLED) {
            workUrls.clear(); chapterRows.clear();
            detailRaw = null; detailRef = null; contentRaw = null; contentRef = null;
            searchRaw = null;
        }
        return failure.result();
    }

    synchronized HubSourceFailure failure() { return failure; }

    /**
     * Stores the canonical URL under the ref key; with 1000 keys bound, adding a 1001st distinct
     * key removes the first key inserted.
     */
    synchronized SourceIdentity.Work bindWork(String url) {
        SourceIdentity.Work ref = HubSourceRecordMapper.workRef(pack.manifest, url);
        workUrls.put(ref.key(), pack.manifest.canonicalWork(url));
        while (workUrls.size() > 1000)
            workUrls.remove(workUrls.keySet().iterator().next());
        return ref;
    }

    synchronized SourceIdentity.Chapter bindChapter(JSONObject raw) throws JSONException {
        SourceIdentity.Chapter ref = HubSourceRecordMapper.chapterRef(pack.manifest, raw);
        // The chapter's work is bound through its "url" field; optString yields an empty string
        // when the field is absent.
        bindWork(raw.optString("url"));
        // The toString round trip stores a separate copy, so later changes to raw do not reach the
        // cache.
        chapterRows.put(ref.key(), new JSONObject(raw.toString()));
        while (chapterRows.size() > 1024)
            chapterRows.remove(chapterRows.keySet().iterator().next());
        return ref;
    }

    private String workUrl(SourceIdentity.Work ref) {
        // The ref must belong to this source's id.
        if (ref == null || !id().equals(ref.sourceId))
            throw new IllegalArgumentException("source_work_binding");
        String url = workUrls.get(ref.key());
        // An unbound ref is rebuilt as canonicalBase + "/" + externalId, e.g. externalId "abc"
        // gives base/abc, and is accepted only if the mapper turns that URL back into an equal
        // ref.
        if (url == null) {
            url = pack.manifest.canonicalBase + "/" + ref.externalId;
            if (!ref.equals(HubSourceRecordMapper.workRef(pack.manifest, url)))
                throw new IllegalArgumentException("unknown_source_locator");
        }
        return url;
    }

    @Override public synchronized SourceResult<SourceResult.Page<SourceMetadata.Work>>
    search(String query, String language, String cursor) {
        // Clearing searchRaw up front means rawSearch never returns an earlier query's rows after
        // this search fails.
        failure = null; searchRaw = null;
        try {
            // Only the first page is served: a non-empty cursor or an undeclared language is
            // unsupported.
            if (!supports(SourceCapability.SEARCH) || !cursor.isEmpty() ||
                    !descriptor().languages.contains(language))
                throw new UnsupportedOperationException();
            if (query == null || query.length() > 500)
                throw new IllegalArgumentException("source_query_limit");
            guard();
            JSONArray raw = backend.search(query);
            // More than 1000 rows is rejected rather than truncated.
            if (raw == null || raw.length() > 1000)
                throw new IllegalArgumentException("source_search_limit");
            List<SourceMetadata.Work> works = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (int i = 0; i < raw.length(); i++)
                works.add(HubSourceRecordMapper.work(pack, raw.getJSONObject(i), now));
            // The whole result is one page with an empty next cursor and PARTIAL coverage.
            SourceResult.Page<SourceMetadata.Work> page = SourceResponses.works(
                    descriptor(),
                    new SourceResult.Page<>(works, "", SourceResult.Page.Coverage.PARTIAL));
            // If the generation changed during the backend call, this throws before anything is
            // stored or bound.
            guard();
            searchRaw = new JSONArray(raw.toString());
            for (SourceMetadata.Work work : works)
                bindWork(work.pageUrl.toString());
            return SourceResult.success(page);
        } catch (Exception e) {
            return failed(e, HubSourceFailure.Stage.SEARCH);
        }
    }

    @Override public synchronized SourceResult<SourceResult.Page<SourceMetadata.Work>>
    catalog(String language, String cursor) {
        // Answers without touching the backend or the guard.
        failure = new HubSourceFailure(SourceResult.Error.UNSUPPORTED,
                HubSourceFailure.Stage.LOCAL, 0, 0L, null);
        return failure.result();
    }

    @Override public synchronized SourceResult<SourceMetadata.Work> details(SourceIdentity.Work ref) {
        failure = null;
        try {
            if (!supports(SourceCapability.METADATA)) throw new UnsupportedOperationException();
            guard();
            JSONObject raw = backend.details(workUrl(ref));
            SourceMetadata.Work work = HubSourceRecordMapper.work(pack, raw, System.currentTimeMillis());
            // The return value is ignored; any exception it throws fails the call before the
            // snapshot is replaced.
            SourceResponses.work(descriptor(), ref, work);
            guard();
            // detailRaw and detailRef are set together, after the second guard, so they always
            // describe the same work.
            detailRaw = new JSONObject(raw.toString());
            detailRef = ref;
            bindWork(work.pageUrl.toString());
            return SourceResult.success(work);
        } catch (Exception e) {
            return failed(e, HubSourceFailure.Stage.DETAILS);
        }
    }

    @Override public synchronized SourceResult<SourceResult.Page<SourceMetadata.Chapter>>
    chapters(SourceIdentity.Publication publication, String cursor) {
        failure = null;
        try {
            if (!supports(SourceCapability.CHAPTER_LIST)) throw new UnsupportedOperationException();
            guard();
            if (publication == null) throw new IllegalArgumentException("source_publication_binding");
            // The nested details call reenters this object's lock; if it fails, failure already
            // holds its DETAILS-stage result, which is returned as is.
            if (!publication.work.equals(detailRef) &&
                    !details(publication.work).successful()) return failure.result();
            SourceResult.Page<SourceMetadata.Chapter> page =
                    HubSourceRecordMapper.chapterPage(pack, detailRaw, publication, cursor);
            guard();
            // Only rows whose refs appear on the returned page are bound, so chapterRows holds
            // chapters that were actually listed.
            Set<String> keys = new HashSet<>();
            for (SourceMetadata.Chapter item : page.items) keys.add(item.ref.key());
            JSONArray raw = detailRaw.getJSONArray("chapters");
            for (int i = 0; i < raw.length(); i++) {
                JSONObject row = raw.getJSONObject(i);
                if (keys.contains(HubSourceRecordMapper.chapterRef(pack.manifest, row).key()))
                    bindChapter(row);
            }
            return SourceResult.success(page);
        } catch (Exception e) {
            return failed(e, HubSourceFailure.Stage.CHAPTERS);
        }
    }

    @Override public synchronized SourceResult<SourceContent> content(SourceIdentity.Chapter ref) {
        failure = null; contentRaw = null; contentRef = null;
        try {
            if (!supports(SourceCapability.CHAPTER_CONTENT))
                throw new UnsupportedOperationException();
            guard();
            if (ref == null || !id().equals(ref.publication.work.sourceId))
                throw new IllegalArgumentException("source_content_binding");
            // Rows bound by chapters are used directly; otherwise the details snapshot is scanned
            // for a row whose ref is equal, fetching details first if it belongs to another work.
            JSONObject row = chapterRows.get(ref.key());
            if (row == null) {
                if (!ref.publication.work.equals(detailRef) &&
                        !details(ref.publication.work).successful()) return failure.result();
                JSONArray raw = detailRaw.getJSONArray("chapters");
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject candidate = raw.getJSONObject(i);
                    if (ref.equals(HubSourceRecordMapper.chapterRef(pack.manifest, candidate))) {
                        row = candidate;
                        break;
                    }
                }
            }
            if (row == null) throw new IllegalArgumentException("unknown_source_chapter");
            // The backend receives a copy, so it cannot alter the cached row.
            JSONObject raw = backend.content(new JSONObject(row.toString()));
            SourceContent content = HubSourceRecordMapper.content(pack, row, raw);
            guard();
            contentRaw = new JSONObject(raw.toString());
            contentRef = ref;
            return SourceResult.success(content);
        } catch (Exception e) {
            return failed(e, HubSourceFailure.Stage.PAGE_LIST);
        }
    }

    @Override public synchronized SourceResult<URI> loginPage() {
        failure = null;
        try {
            if (!supports(SourceCapability.AUTH)) throw new UnsupportedOperationException();
            guard();
            String raw = backend.loginUrl();
            // A declared AUTH capability still fails as unsupported when the backend has no login
            // URL.
            if (raw == null) throw new UnsupportedOperationException();
            URI uri = descriptor().pageUrl(raw);
            guard();
            return SourceResult.success(uri);
        } catch (Exception e) {
            return failed(e, HubSourceFailure.Stage.LOCAL);
        }
    }

    /**
     * guard runs first, so a stale generation throws instead of returning old data; a copy is
     * returned so callers cannot modify the snapshot.
     */
    synchronized JSONArray rawSearch() throws Exception {
        guard();
        if (searchRaw == null) throw new IllegalStateException("no_source_search_snapshot");
        return new JSONArray(searchRaw.toString());
    }

    synchronized JSONObject rawWork(SourceIdentity.Work ref) throws Exception {
        guard();
        // The snapshot is returned only for the same work ref that produced it.
        if (detailRaw == null || !ref.equals(detailRef))
            throw new IllegalStateException("no_source_work_snapshot");
        return new JSONObject(detailRaw.toString());
    }

    synchronized JSONObject rawContent(SourceIdentity.Chapter ref) throws Exception {
        guard();
        // Matches only the chapter whose content was last fetched successfully, since content
        // clears contentRaw and contentRef at its start.
        if (contentRaw == null || !ref.equals(contentRef))
            throw new IllegalStateException("no_source_content_snapshot");
        return new JSONObject(contentRaw.toString());
    }
}
