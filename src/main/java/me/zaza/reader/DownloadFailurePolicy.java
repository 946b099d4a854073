/*
 * Classifies download failures into error-kind strings and decides how stored queue records
 * recover. terminalKind maps a live exception plus its stage to a kind, and an empty string means
 * no terminal kind. The record predicates work from a record's state, error, errorKind and
 * errorStage fields, and they also read HTTP statuses and message text parsed from older stored
 * errors. recover applies them in a fixed order: a one-time locator recovery, then terminal
 * normalization, then a one-time transient recovery. It changes the record in place and returns
 * whether anything changed.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Applies one failure vocabulary to live and persisted download records. */
final class DownloadFailurePolicy {
    /**
     * Marker key set to 1 once the locator recovery has run; legacyLocatorFailure refuses any
     * record at 1 or above, so that path runs at most once per record.
     */
    static final String LOCATOR_RECOVERY = "sourceChapterLocatorRecovery20261121";
    /**
     * Marker shared by both recovery paths in recover; the transient path runs only while it is
     * below 1.
     */
    static final String RECOVERY = "downloadRecovery20261121";

    private DownloadFailurePolicy() {
    }

    /**
     * Specific exception subclasses are checked before the general HubSourceFailure fields, so
     * AuthenticationRequired maps to source_auth whatever its stage. FILE and LOCAL stage failures
     * return empty because they are not source-side. Statuses in the switch apply only to the
     * download_list stage: a 410 there gives chapter_http_unavailable, while a 500 gives empty.
     */
    static String terminalKind(Exception error, String stage) {
        if (error instanceof SourceHttp.AccessConfirmationRequired) return "source_confirmation";
        if (error instanceof HubSourceFailure.AuthenticationRequired) return "source_auth";
        if (error instanceof SourceHttp.ChapterUnavailable) return "chapter_unavailable";
        if (error instanceof SourceHttp.PageListUnavailable) return "chapter_http_unavailable";
        if (error instanceof HubSourceFailure failure) {
            if (failure.stage == HubSourceFailure.Stage.FILE || failure.stage == HubSourceFailure.Stage.LOCAL) return "";
            if (failure.error == SourceResult.Error.AUTH_REQUIRED || failure.error == SourceResult.Error.AUTH_EXPIRED) return "source_auth";
            if (failure.error == SourceResult.Error.NOT_FOUND) return "chapter_http_unavailable";
            if (failure.error == SourceResult.Error.UNSUPPORTED) return "source_unsupported";
            // A 403 gives source_access at any stage; other statuses count only through the
            // download_list switch below.
            if (failure.httpStatus == 403) return "source_access";
        }
        if ("download_list".equals(stage) && error instanceof HubSourceFailure.HttpInfo http) {
            return switch (http.status()) {
                case 404, 410 -> "chapter_http_unavailable";
                case 401 -> "source_auth";
                case 403 -> "source_access";
                default -> "";
            };
        }
        return "";
    }

    static boolean pageTransfer(String error) {
        return HubSourceFailure.legacyPageTransfer(error);
    }

    /**
     * A record is confirmed unavailable only when it is in the error state with one of the two
     * unavailable kinds, and never when its error text is a page-transfer failure.
     */
    static boolean confirmedUnavailable(JSONObject item) {
        if (item == null || !"error".equals(item.optString("state")) || pageTransfer(item.optString("error"))) {
            return false;
        }
        String kind = item.optString("errorKind");
        return "chapter_unavailable".equals(kind) || "chapter_http_unavailable".equals(kind);
    }

    /**
     * Infers an unavailable kind for records without a usable errorKind. An existing unavailable
     * kind is kept, and any other non-empty kind blocks inference. Otherwise a parsed 404 or 410,
     * or the unavailable message, gives chapter_http_unavailable, and the two redirect messages
     * give chapter_unavailable. Empty means nothing could be inferred.
     */
    private static String legacyUnavailableKind(JSONObject item) {
        String kind = item.optString("errorKind");
        String error = item.optString("error");
        if (pageTransfer(error)) return "";
        if ("chapter_http_unavailable".equals(kind) || "chapter_unavailable".equals(kind)) return kind;
        if (!kind.isEmpty()) return "";
        int status = HubSourceFailure.legacyHttpStatus(error);
        if (status == 404 || status == 410
                || "Глава недоступна на источнике".equals(error)) return "chapter_http_unavailable";
        if (error.startsWith("Сайт перенаправил на карточку произведения.")
                || error.startsWith("Сайт перенаправил на другую главу или перевод.")) {
            return "chapter_unavailable";
        }
        return "";
    }

    /**
     * Page-transfer errors are terminal only with a non-empty kind other than the two unavailable
     * kinds. For any other error, a source_ kind, an inferable unavailable kind, or a parsed 401
     * or 403 makes the record terminal.
     */
    static boolean terminalRecord(JSONObject item) {
        String kind = item.optString("errorKind");
        String error = item.optString("error");
        if (pageTransfer(error)) {
            return !kind.isEmpty()
                    && !"chapter_http_unavailable".equals(kind)
                    && !"chapter_unavailable".equals(kind);
        }
        if (kind.startsWith("source_") || !legacyUnavailableKind(item).isEmpty()) return true;
        int status = HubSourceFailure.legacyHttpStatus(error);
        return status == 401 || status == 403;
    }

    static boolean transientRecord(JSONObject item) {
        // The text is lower-cased with Locale.ROOT so matching ignores the device locale.
        // Out-of-space and memory-limit messages are excluded first, so they stay errors even if
        // they also mention a timeout.
        String error = item.optString("error").toLowerCase(Locale.ROOT);
        return !error.contains("недостаточно места") && !error.contains("лимит памяти")
                && !error.contains("no space left") && (pageTransfer(error)
                        || error.contains("timeout") || error.contains("timed out") || error.contains("tls") || error.contains("ssl")
                        || error.contains("не ответил вовремя") || error.contains("нет соединения")
                        || error.contains("не удалось проверить разрешение загрузки")
                        || error.contains("unable to verify the download permission")
                        || error.contains("connection reset") || error.contains("connection closed")
                        || error.contains("источник временно") || error.contains("не удалось получить полный список страниц"));
    }

    /**
     * Selects records that have not had the locator recovery and whose chapter passes
     * trustedChapter. The error must not be a page-transfer or file-stage failure, and the kind
     * must be empty, unavailable or source_availability.
     */
    private static boolean legacyLocatorFailure(JSONObject item) {
        if (item.optInt(LOCATOR_RECOVERY) >= 1 || !ReadMangaChapterLocator.trustedChapter(item)) return false;
        String error = item.optString("error");
        String kind = item.optString("errorKind");
        String stage = item.optString("errorStage");
        boolean availability = "source_availability".equals(kind);
        if (pageTransfer(error) || "download_pages".equals(stage) || "FILE".equals(stage) || "file".equals(stage)) return false;
        if (!kind.isEmpty() && !"chapter_http_unavailable".equals(kind)
                && !"chapter_unavailable".equals(kind) && !availability) return false;
        int status = HubSourceFailure.legacyHttpStatus(error);
        // source_availability qualifies only at no stage or a list stage, and only with a parsed
        // 404, or with no status and the work-card redirect message.
        if (availability) return (stage.isEmpty() || "download_list".equals(stage)
                || "PAGE_LIST".equals(stage) || "page_list".equals(stage))
                && (status == 404 || status == 0 && error.startsWith("Сайт перенаправил"
                        + " на карточку произведения."));
        // A 410 excludes the record from locator recovery, while a 404 below includes it.
        if (status == 410) return false;
        return "Недопустимый адрес страницы".equals(error) || status == 404
                || "chapter_http_unavailable".equals(kind) || "chapter_unavailable".equals(kind)
                || "Глава недоступна на источнике".equals(error)
                || error.startsWith("Сайт перенаправил на карточку произведения.")
                || error.startsWith("Сайт перенаправил на другую главу или перевод.");
    }

    /**
     * Returns true only when the record was modified. Records outside error or retry, and records
     * carrying quota or pending-host markers, are never touched.
     */
    static boolean recover(JSONObject item, long now) throws JSONException {
        String state = item.optString("state");
        if ((!"error".equals(state) && !"retry".equals(state)) || item.has("quotaReason")
                || item.has("sourcePendingHost") || !item.optString("quotaAccessDeniedOwner").isEmpty()) return false;
        if (legacyLocatorFailure(item)) {
            // The old message moves to recoveredError, and both markers are set so neither
            // one-time path repeats. An error record returns to waiting with its counters cleared,
            // while a retry record keeps its state and retryAt.
            item.put(LOCATOR_RECOVERY, 1).put(RECOVERY, 1).put("recoveredError", item.optString("error"))
                    .put("error", "").put("updatedAt", now);
            if ("error".equals(state)) item.put("state", "waiting").put("retry", 0).put("retries", 0).remove("retryAt");
            item.remove("errorKind");
            item.remove("availabilityRetries");
            return true;
        }
        if (terminalRecord(item)) {
            String kind = legacyUnavailableKind(item);
            // A terminal record changes only when it has a new inferred kind, a retry state or a
            // pending retryAt. For example, an error record with errorKind source_auth and no
            // retryAt returns false and is left untouched.
            boolean change = !kind.isEmpty() && !kind.equals(item.optString("errorKind"));
            if (!change && !"retry".equals(state) && !item.has("retryAt")) return false;
            if (change) item.put("errorKind", kind);
            // Terminal records are pinned to the error state and lose any retryAt.
            item.put("state", "error").put("updatedAt", now).remove("retryAt");
            return true;
        }
        // Only error records get the transient recovery, never retry ones, and only once, guarded
        // by RECOVERY.
        if ("error".equals(state) && item.optInt(RECOVERY) < 1 && transientRecord(item)) {
            item.put(RECOVERY, 1).put("recoveredError", item.optString("error")).put("state", "waiting")
                    .put("error", "").put("retry", 0).put("retries", 0).put("updatedAt", now);
            for (String key : new String[]{"retryAt", "availabilityRetries", "errorKind"}) item.remove(key);
            return true;
        }
        return false;
    }
}
