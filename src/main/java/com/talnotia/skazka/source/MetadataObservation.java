/*
 * Builds a shareable metadata snapshot of one work from a SourceMetadata.Work read, keeping only
 * the claims the descriptor stores permanently. fromRead filters and checks the claims. It returns
 * empty when contribution is off or when no claim survives. The private constructor copies
 * provider details from the descriptor and takes the time, reference and page URL from the
 * snapshot.
 */
package com.talnotia.skazka.source;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class MetadataObservation {
    public static final int SCHEMA_VERSION = 1;

    public final String observationId;
    public final String packageId;
    public final String providerId;
    public final String adapterVersion;
    public final long packageRevision;
    public final long observedAt;
    public final SourceIdentity.Work work;
    public final URI sourceUrl;
    public final List<SourceMetadata.Claim> claims;

    private MetadataObservation(String observationId, SourceDescriptor descriptor,
                                SourceMetadata.Work snapshot,
                                List<SourceMetadata.Claim> claims) {
        this.observationId = SourceIdentity.catalogId(observationId);
        packageId = descriptor.packageId;
        providerId = descriptor.providerId;
        adapterVersion = descriptor.adapterVersion;
        packageRevision = descriptor.packageRevision;
        observedAt = snapshot.observedAt;
        work = snapshot.ref;
        // The page URL must pass the descriptor's observationUrl rule.
        sourceUrl = descriptor.observationUrl(snapshot.pageUrl.toString());
        // List.copyOf returns an unmodifiable list and throws on null elements.
        this.claims = List.copyOf(claims);
    }

    public static Optional<MetadataObservation> fromRead(boolean contributionEnabled, String observationId,
                                                         SourceDescriptor descriptor, SourceMetadata.Work snapshot) {
        Objects.requireNonNull(descriptor);
        Objects.requireNonNull(snapshot);
        if (!contributionEnabled) return Optional.empty();
        if (!descriptor.sourceId.equals(snapshot.ref.sourceId)) {
            throw new IllegalArgumentException("Observation source mismatch");
        }
        List<SourceMetadata.Claim> claims = new ArrayList<>();
        int bytes = 0;
        Set<String> fields = new HashSet<>();
        for (SourceMetadata.Claim claim : snapshot.claims) {
            // Claims on non-permanent fields are skipped silently and do not count toward the size
            // limit.
            if (descriptor.storage(claim.field) != SourceDescriptor.Storage.PERMANENT) continue;
            // The key is the field name, a colon and the language, so each field may appear only
            // once per language.
            if (!fields.add(claim.field.name() + ":" + claim.language)) {
                throw new IllegalArgumentException("Duplicate metadata field and language");
            }
            if (claim.field == SourceMetadata.Field.COVER_URL) {
                // Every cover URL value must pass the observationUrl rule.
                for (String value : claim.values) descriptor.observationUrl(value);
            }
            // The byte total sums the UTF-8 lengths of every kept value across all claims. It is
            // checked after each claim and may reach 32768 bytes.
            for (String value : claim.values) bytes += value.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 32 * 1024) throw new IllegalArgumentException("Observation too large");
            claims.add(claim);
        }
        if (claims.isEmpty()) return Optional.empty();
        return Optional.of(new MetadataObservation(observationId, descriptor, snapshot, claims));
    }
}
