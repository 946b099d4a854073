/*
 * Fetches one text chapter through the declarative provider registered under the given source id.
 * The provider is looked up at fetch time and must be a DeclarativeSourceProvider supporting TEXT.
 * content is then called with the plan's url and titles, and progress is reported as one of one.
 * Cancellation is checked before and after the network call.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class DeclarativeSourceTextWorker implements SourceDownloadWorker {
    private final String source;

    DeclarativeSourceTextWorker(String source) {
        this.source = source;
    }

    @Override
    public String sourceId() {
        return source;
    }

    @Override
    public ContentDownloadPlan.Route route() {
        return ContentDownloadPlan.Route.TEXT_SOURCE;
    }

    @Override
    public JSONObject fetch(
            Context context,
            ContentDownloadPlan plan,
            SourceDownloadWorker.Cancellation cancellation,
            SourceDownloadWorker.Progress progress
    ) throws Exception {
        if (cancellation.cancelled()) throw new InterruptedIOException();
        SourceCatalog.Provider provider = SourceCatalog.get(source);
        // The pattern variable source shadows the field from here on. A provider replaced by
        // another type or no longer serving TEXT is reported as source_program_changed.
        if (!(provider instanceof DeclarativeSourceProvider source)
                || !provider.kinds().contains(ContentKind.TEXT))
            throw new IOException("source_program_changed");
        JSONObject payload = source.content(context, new JSONObject()
                .put("url", plan.url)
                .put("title", plan.title)
                .put("workTitle", plan.workTitle));
        if (cancellation.cancelled()) throw new InterruptedIOException();
        progress.update(1L, 1L);
        return payload;
    }
}
