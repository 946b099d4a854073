/*
 * Builds a shareable snapshot of one publication's chapter list, stamped with the descriptor's
 * package, provider, adapter version and revision. fromRead is the entry point. It returns empty
 * when contribution is off or when the descriptor does not keep CHAPTER_LIST permanently, and it
 * throws when the publication belongs to another source. The private constructor then checks every
 * chapter and the total size, so a built instance always satisfies those limits.
 */
package com.talnotia.skazka.source;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ChapterListObservation {
    public static final int SCHEMA_VERSION = 1;

    public final String observationId;
    public final String packageId;
    public final String providerId;
    public final String adapterVersion;
    public final long packageRevision;
    public final SourceIdentity.Publication publication;
    public final URI sourceUrl;
    public final long observedAt;
    public final SourceResult.Page<SourceMetadata.Chapter> chapters;

    private ChapterListObservation(String observationId, SourceDescriptor descriptor, SourceIdentity.Publication publication,
                                   URI sourceUrl, long observedAt,
                                   SourceResult.Page<SourceMetadata.Chapter> chapters) {
        this.observationId = SourceIdentity.catalogId(observationId);
        packageId = descriptor.packageId;
        providerId = descriptor.providerId;
        adapterVersion = descriptor.adapterVersion;
        packageRevision = descriptor.packageRevision;
        this.publication = Objects.requireNonNull(publication);
        // The source URL must pass the descriptor's observationUrl rule; a null sourceUrl throws
        // here.
        this.sourceUrl = descriptor.observationUrl(sourceUrl.toString());
        // The allowed range is 1 to 2^53 − 1, the largest integer a double represents exactly;
        // zero and negative values are rejected.
        if (observedAt < 1L || observedAt > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("Invalid observation time");
        }
        this.observedAt = observedAt;
        // Only a page with no further cursor can be observed.
        if (!chapters.nextCursor.isEmpty()) {
            throw new IllegalArgumentException("Do not send private pagination cursors");
        }
        int bytes = 0;
        Set<String> ids = new HashSet<>();
        for (SourceMetadata.Chapter chapter : chapters.items) {
            // Every chapter must point at this publication, and external ids must be unique within
            // the page.
            if (!publication.equals(chapter.ref.publication) || !ids.add(chapter.ref.externalId)) {
                throw new IllegalArgumentException("Chapter binding mismatch or duplicate");
            }
            // Each chapter's page URL must also pass the descriptor's observationUrl rule.
            descriptor.observationUrl(chapter.pageUrl.toString());
            // The size counts the UTF-8 bytes of each chapter's ref key, page URL, title and
            // display number. The running total may reach 131072 bytes (128 KiB), and one byte
            // more throws.
            bytes += (chapter.ref.key() + chapter.pageUrl + chapter.title + chapter.displayNumber)
                    .getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 128 * 1024) {
                throw new IllegalArgumentException("Chapter observation too large");
            }
        }
        this.chapters = chapters;
    }

    public static Optional<ChapterListObservation> fromRead(
            boolean contributionEnabled, String observationId, SourceDescriptor descriptor,
            SourceIdentity.Publication publication, URI sourceUrl, long observedAt,
            SourceResult.Page<SourceMetadata.Chapter> chapters) {
        Objects.requireNonNull(descriptor);
        Objects.requireNonNull(publication);
        Objects.requireNonNull(chapters);
        if (!contributionEnabled
                || descriptor.storage(SourceMetadata.Field.CHAPTER_LIST) != SourceDescriptor.Storage.PERMANENT) {
            return Optional.empty();
        }
        if (!descriptor.sourceId.equals(publication.work.sourceId)) {
            throw new IllegalArgumentException("Observation source mismatch");
        }
        return Optional.of(new ChapterListObservation(observationId, descriptor, publication, sourceUrl,
                observedAt, chapters));
    }
}
