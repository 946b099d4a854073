/*
 * A worker for the MIXED_SOURCE route: besides the content JSON it hands over the downloaded image
 * files of the chapter's image blocks in a MixedDownloadPayload.
 */
package me.zaza.reader;

import android.content.Context;

/** Source worker that fetches text and image blocks together. */
interface MixedSourceDownloadWorker extends SourceDownloadWorker {
    MixedDownloadPayload fetchMixed(Context context, ContentDownloadPlan plan,
            Cancellation cancellation, Progress progress) throws Exception;
}
