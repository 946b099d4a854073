/*
 * Keeps a process-wide registry of download workers, keyed by source id and route name, and runs a
 * ContentDownloadPlan through the matching worker. install rejects workers that have no source id
 * or that use the NONE or IMAGE_WEB route, because IMAGE_WEB plans are reported available without
 * any worker. When no worker is registered, a TEXT_SOURCE plan can still be served by a
 * DeclarativeSourceTextWorker, built on the fly when the source package exists and its provider is
 * declarative and text-capable. execute fetches the payload, checks its resolved kind, builds a
 * record and writes it through ContentStore. findExisting and matches decide whether a record for
 * the plan is already stored.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.download.SourceWorker;
import com.talnotia.skazka.download.WorkerRegistry;

import java.io.InterruptedIOException;

import org.json.JSONObject;

/** Реестр исполнителей маршрутов скачивания + общий store/matching бухгалтерия. */
final class ContentDownloadExecutors {
    /**
     * The field is not final so that resetForTests can swap in an empty registry. Every access to
     * it goes through a synchronized static method.
     */
    private static WorkerRegistry<RegisteredWorker> workers =
            new WorkerRegistry<>();

    private ContentDownloadExecutors() {}

    static synchronized void install(SourceDownloadWorker worker) {
        if (worker == null || worker.sourceId() == null
                || worker.sourceId().trim().isEmpty()) {
            throw new IllegalArgumentException("Worker sourceId обязателен");
        }
        if (worker.route() == null
                || worker.route() == ContentDownloadPlan.Route.NONE
                || worker.route() == ContentDownloadPlan.Route.IMAGE_WEB) {
            throw new IllegalArgumentException("Worker route недопустим");
        }
        // The worker is wrapped so the registry sees its route as the enum name string, which is
        // the same key form that available and worker look up.
        workers.register(new RegisteredWorker(worker));
    }

    // drops all installed workers
    static synchronized void resetForTests() {
        workers = new WorkerRegistry<>();
    }

    static synchronized boolean available(ContentDownloadPlan plan) {
        if (plan == null) return false;
        // Image web plans need no registered worker, so they are reported available even when the
        // source id is empty.
        if (plan.route == ContentDownloadPlan.Route.IMAGE_WEB) return true;
        return !plan.sourceId.isEmpty()
                && (workers.available(
                        plan.sourceId, plan.route.name())
                || declarativeText(plan));
    }

    /**
     * A registered worker takes precedence over the declarative fallback. The fallback is created
     * fresh on each call, and null means no executor exists for the route.
     */
    static synchronized SourceDownloadWorker worker(ContentDownloadPlan plan) {
        if (plan == null || plan.sourceId.isEmpty()) return null;
        SourceDownloadWorker explicit = workers.find(
                plan.sourceId, plan.route.name()).map(RegisteredWorker::delegate)
                .orElse(null);
        if (explicit != null) return explicit;
        if (declarativeText(plan)) return new DeclarativeSourceTextWorker(plan.sourceId);
        return null;
    }

    /**
     * All four conditions must hold. For example, a TEXT_SOURCE plan whose provider is declarative
     * but lists only IMAGE gets no fallback worker.
     */
    private static boolean declarativeText(ContentDownloadPlan plan) {
        SourceCatalog.Provider provider = SourceCatalog.get(plan.sourceId);
        return plan.route == ContentDownloadPlan.Route.TEXT_SOURCE
                && SourcePackageManager.available(plan.sourceId)
                && provider instanceof DeclarativeSourceProvider
                && provider.kinds().contains(ContentKind.TEXT);
    }

    /**
     * Scans every stored record in turn and returns the first match in ContentStore list order, or
     * null.
     */
    static JSONObject findExisting(Context context, ContentDownloadPlan plan) {
        if (context == null || plan == null) return null;
        for (JSONObject record : new ContentStore(context).list()) {
            if (matches(record, plan)) return record;
        }
        return null;
    }

    /**
     * Throws InterruptedIOException if the token reports cancellation either before or after the
     * fetch, so a cancelled download is never saved.
     */
    static JSONObject execute(Context context, ContentDownloadPlan plan,
            SourceDownloadWorker.Cancellation cancellation,
            SourceDownloadWorker.Progress progress) throws Exception {
        if (context == null || plan == null) {
            throw new IllegalArgumentException("План загрузки отсутствует");
        }
        SourceDownloadWorker worker = worker(plan);
        if (worker == null) throw new IllegalStateException(
                plan.route.name() + " worker не установлен");
        // Null cancellation and progress callbacks are replaced with no-op versions, so workers
        // can call them without null checks.
        SourceDownloadWorker.Cancellation token = cancellation == null
                ? () -> false : cancellation;
        SourceDownloadWorker.Progress reporter = progress == null
                ? (done, total) -> {} : progress;
        if (token.cancelled()) throw new InterruptedIOException("Загрузка отменена");
        if (plan.route == ContentDownloadPlan.Route.TEXT_SOURCE) {
            JSONObject payload = worker.fetch(context, plan, token, reporter);
            if (payload == null) throw new IllegalStateException(
                    "Источник вернул пустой TEXT payload");
            if (token.cancelled()) throw new InterruptedIOException("Загрузка отменена");
            // The payload itself must describe as TEXT, so a payload carrying both text and image
            // evidence resolves to MIXED and is rejected here.
            if (ContentEngine.describe(payload).kind != ContentKind.TEXT) {
                throw new IllegalArgumentException("Источник вернул не TEXT payload");
            }
            return new ContentStore(context).saveText(textRecord(plan, payload));
        }
        // Any route other than TEXT_SOURCE and MIXED_SOURCE, MEDIA_SOURCE included, ends here with
        // an exception even when a worker is registered for it.
        if (plan.route != ContentDownloadPlan.Route.MIXED_SOURCE) {
            throw new IllegalArgumentException(
                    "Исполнитель маршрута пока не подключён");
        }
        if (!(worker instanceof MixedSourceDownloadWorker)) {
            throw new IllegalStateException("MIXED_SOURCE worker имеет неверный тип");
        }
        // The payload is closed after saveMixed returns or when any exception is thrown, so its
        // image blocks must be consumed inside this block.
        try (MixedDownloadPayload payload = ((MixedSourceDownloadWorker) worker)
                .fetchMixed(context, plan, token, reporter)) {
            if (payload == null) throw new IllegalStateException(
                    "Источник вернул пустой MIXED payload");
            if (token.cancelled()) throw new InterruptedIOException("Загрузка отменена");
            if (ContentEngine.describe(payload.content).kind != ContentKind.MIXED) {
                throw new IllegalArgumentException("Источник вернул не MIXED payload");
            }
            return new ContentStore(context).saveMixed(
                    mixedRecord(plan, payload.content), payload.imageBlocks);
        }
    }

    /**
     * The kind must equal plan.kind, and the sourceId must match whenever the plan has one.
     * Identity is then the sourceContentId when the plan has one, and otherwise the url. A plan
     * with an empty sourceContentId and an empty url never matches anything.
     */
    static boolean matches(JSONObject content, ContentDownloadPlan plan) {
        if (content == null || plan == null) return false;
        if (ContentDescriptor.from(content).kind != plan.kind) return false;
        if (!plan.sourceId.isEmpty()
                && !plan.sourceId.equals(content.optString("sourceId"))) return false;
        String contentId = content.optString("sourceContentId");
        if (!plan.sourceContentId.isEmpty()) return plan.sourceContentId.equals(contentId);
        return !plan.url.isEmpty() && plan.url.equals(content.optString("url"));
    }

    private static JSONObject textRecord(ContentDownloadPlan plan, JSONObject payload) throws Exception {
        JSONObject record = baseRecord(plan, ContentKind.TEXT);
        // The sync fields are copied only when they are present in the payload.
        for (String key : new String[]{"syncMeta", "syncParagraphs"}) if (payload.has(key)) record.put(key, payload.get(key));
        // Only one body field is kept, chosen in the order text, html, blocks, passing over a blank
        // text or html. For example, a payload with both text and blocks stores only text.
        String field = !payload.optString("text").trim().isEmpty() ? "text"
                : !payload.optString("html").trim().isEmpty() ? "html"
                : payload.has("blocks") ? "blocks" : payload.has("text") ? "text"
                : payload.has("html") ? "html" : null;
        if (field == null) throw new IllegalArgumentException("TEXT payload не содержит текста");
        Object value = "blocks".equals(field) ? payload.optJSONArray("blocks")
                : payload.optString(field);
        record.put(field, value);
        return record;
    }

    private static JSONObject mixedRecord(ContentDownloadPlan plan, JSONObject payload)
            throws Exception {
        JSONObject record = baseRecord(plan, ContentKind.MIXED);
        // Copying through a string means the stored blocks array shares no objects with the
        // payload.
        JSONObject content = new JSONObject(payload.toString());
        if (content.optJSONArray("blocks") == null) {
            throw new IllegalArgumentException("MIXED payload не содержит blocks");
        }
        record.put("blocks", content.getJSONArray("blocks"));
        return record;
    }

    private static JSONObject baseRecord(ContentDownloadPlan plan, ContentKind kind)
            throws Exception {
        // contentKind comes from the route's kind argument, not from plan.kind.
        JSONObject record = new JSONObject()
                .put("sourceId", plan.sourceId)
                .put("url", plan.url)
                .put("title", plan.title)
                .put("contentKind", kind.name());
        // The source content id becomes the record id only when it is known; otherwise no id is
        // written.
        if (!plan.sourceContentId.isEmpty()) record.put("id", plan.sourceContentId);
        put(record, "work", plan.work);
        put(record, "workId", plan.workId);
        put(record, "workTitle", plan.workTitle);
        return record;
    }

    private static void put(JSONObject record, String key,
            String value) throws Exception {
        // Null or blank values are skipped, so optional work fields are left out instead of being
        // stored empty.
        if (!(value == null || value.trim().isEmpty())) record.put(key, value.trim());
    }

    /**
     * Exposes a SourceDownloadWorker to the registry through the SourceWorker interface and keeps
     * the original so worker can return it.
     */
    private static final class RegisteredWorker implements SourceWorker {
        private final SourceDownloadWorker delegate;

        RegisteredWorker(SourceDownloadWorker delegate) {
            this.delegate = delegate;
        }

        @Override public String sourceId() {
            return delegate.sourceId();
        }

        @Override public String route() {
            return delegate.route().name();
        }

        SourceDownloadWorker delegate() {
            return delegate;
        }
    }
}
