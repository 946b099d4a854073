/*
 * Gathers everything a work view needs for one work url, once and off the main thread: its newest
 * reading-history entry, completed chapter keys, downloaded content with size totals, pending
 * queue items and the merged chapter list in natural url order. Results are exposed as
 * unmodifiable collections alongside the revisions the caller passed in.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubWorkSnapshot {
final String owner;
final String url;
final long revision;
final long readingRevision;
final String position;
final String local;
final JSONObject reading;
final List<JSONObject> known;
final Map<String, JSONObject> downloads;
final Map<String, JSONObject> queued;
final Set<String> completed;
final long lastRead;
final long bytes;
final int pages;
final int texts;
final int mixed;

HubWorkSnapshot(LibraryUi ui, String url, JSONObject stored, String owner, long revision,
long readingRevision) {
// Throws before any database or content-store scan when ReaderStateWrites.main() reports the main
// thread.
if (ReaderStateWrites.main()) {
throw new IllegalStateException("work projection must run off main");
}
this.owner = owner;
this.url = url;
this.revision = revision;
this.readingRevision = readingRevision;
Map<String, JSONObject> downloadMap = new LinkedHashMap<>();
Map<String, JSONObject> queueMap = new HashMap<>();
Map<String, JSONObject> chapterMap = new LinkedHashMap<>();
Set<String> done = new HashSet<>();
// Single-element arrays let the lambdas update the newest entry and the totals.
JSONObject[] latest = {null};
ui.db.forEach("history:", (name, item) -> {
if (!url.equals(HubReadingHistoryUi.work(item))) return;
// Keeps the compacted form of this url's newest history entry; complete entries add their progress
// key to done.
if (latest[0] == null || HubReadingHistoryUi.time(item) > HubReadingHistoryUi.time(latest[0])) {
latest[0] = LibraryUi.compactHistory(item);
}
if (item.optBoolean("complete")) {
String key = LibraryUi.progressKey(item);
if (!key.isEmpty()) done.add(key);
}
});
long[] totals = {0, 0, 0, 0};
ui.a.contentStore.forEachSummary(item -> {
if (!url.equals(ui.a.workOf(item))) return;
String key = LibraryUi.contentKey(item);
if (!key.isEmpty()) downloadMap.put(key, item);
// Totals are bytes, page count, text items and mixed items; negative counts are clamped to zero.
totals[0] += Math.max(0L, item.optLong("bytes"));
totals[1] += Math.max(0, item.optInt("pageCount"));
ContentKind kind = ContentDescriptor.from(item).kind;
if (kind == ContentKind.TEXT) totals[2] += 1;
if (kind == ContentKind.MIXED) totals[3] += 1;
});
JSONArray chapters = stored.optJSONArray("chapters");
if (chapters != null) {
for (int index = 0; index < chapters.length(); index += 1) {
JSONObject chapter = chapters.optJSONObject(index);
if (chapter != null) chapterMap.put(LibraryUi.contentKey(chapter), chapter);
}
}
// Downloaded summaries replace stored chapters with the same content key and add chapters the
// stored list lacks, before sorting.
chapterMap.putAll(downloadMap);
List<JSONObject> ordered = new ArrayList<>(chapterMap.values());
ordered.sort((first, second) -> LibraryUi.natural(first.optString("url"), second.optString("url")));
ui.db.forEach("queue:", (name, item) -> {
if (url.equals(ui.a.workOf(item)) && DownloadQueue.pending(item.optString("state"))) {
queueMap.put(LibraryUi.contentKey(item), item);
}
});
// Only site works get a position; other works get an empty one, so only the read-through mark can
// add completions below.
position = LibraryUi.siteWork(url) ? LibraryUi.progressPosition(ui.a, ui.db, url,
LibraryUi.progressState(ui.a, ui.db, url), latest[0]) : "";
local = LibraryUi.localProgressLabel(url, latest[0] == null ? Collections.emptyList()
: Collections.singletonList(latest[0]));
reading = LibraryUi.compactWork(stored, position, done, downloadMap.size());
String readThrough = stored.optString("readThrough");
String readKey = ReadOrder.key(readThrough);
// Chapters before the current position or the stored read-through mark count as completed.
for (JSONObject chapter : ordered) {
String chapterUrl = chapter.optString("url");
String key = LibraryUi.progressKey(chapter);
// A chapter also counts when its key equals the read-through key itself; chapters without a url
// can only count that way.
if (key.isEmpty() || (chapterUrl.isEmpty() || !ReadOrder.before(chapterUrl, position))
&& (readThrough.isEmpty() || !key.equals(readKey)
&& (chapterUrl.isEmpty() || !ReadOrder.before(chapterUrl, readThrough)))) {
continue;
}
done.add(key);
}
known = Collections.unmodifiableList(ordered);
downloads = Collections.unmodifiableMap(downloadMap);
queued = Collections.unmodifiableMap(queueMap);
completed = Collections.unmodifiableSet(done);
lastRead = latest[0] == null ? 0L : HubReadingHistoryUi.time(latest[0]);
bytes = totals[0];
// Pages are capped at Integer.MAX_VALUE rather than wrapping when narrowed.
pages = (int) Math.min(Integer.MAX_VALUE, totals[1]);
texts = (int) totals[2];
mixed = (int) totals[3];
}

}
