/*
 * Defines an adapter contract driven by a SourceDescriptor: the adapter's id and capabilities both
 * come from the descriptor. Every read operation defaults to an UNSUPPORTED failure, so an adapter
 * overrides only the operations it offers.
 */
package com.talnotia.skazka.source;

import java.net.URI;
import java.util.Set;

/** Source adapter boundary; it exposes no app UI or storage. */
public interface ReadableSourceAdapter extends SourceAdapter {
    /**
     * This is the only source of the adapter's id and capabilities.
     */
    SourceDescriptor descriptor();

    default String id() {
        return descriptor().sourceId;
    }

    /**
     * supports() in SourceAdapter reads this set, so it reports the descriptor's capabilities no
     * matter which methods below are overridden.
     */
    default Set<SourceCapability> capabilities() {
        return descriptor().capabilities;
    }

    default SourceResult<SourceResult.Page<SourceMetadata.Work>> search(
            String query,
            String language,
            String cursor
    ) {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
    default SourceResult<SourceResult.Page<SourceMetadata.Work>> catalog(String language, String cursor) {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
    default SourceResult<SourceMetadata.Work> details(SourceIdentity.Work work) {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
    default SourceResult<SourceResult.Page<SourceMetadata.Chapter>> chapters(
            SourceIdentity.Publication publication,
            String cursor
    ) {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
    default SourceResult<SourceContent> content(SourceIdentity.Chapter chapter) {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
    default SourceResult<URI> loginPage() {
        return SourceResult.failure(SourceResult.Error.UNSUPPORTED, 0L);
    }
}
