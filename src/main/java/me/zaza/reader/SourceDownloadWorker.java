/*
 * A download worker for one source and route. ContentDownloadExecutors registers workers by
 * source id and route and calls fetch with the plan of the chapter to store. Workers check the
 * cancellation token around their network calls and report progress as done/total units, bytes
 * or whole items.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONObject;

/** Fetches the payload of one content download plan. */
interface SourceDownloadWorker {
    /** True once the download was abandoned; workers then stop and throw. */
    interface Cancellation {
        boolean cancelled();
    }

    /** total may be 0 when unknown. */
    interface Progress {
        void update(long done, long total);
    }

    String sourceId();

    ContentDownloadPlan.Route route();

    JSONObject fetch(Context context, ContentDownloadPlan plan, Cancellation cancellation,
            Progress progress) throws Exception;
}
