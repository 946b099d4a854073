/*
 * Reconciles a locally stored reading position with the bookmark a site reports, and writes the
 * local position to the site when the policy says it should win. run builds the element id, reads
 * the remote bookmark through Transport, and checks whether it already matches the local, pending
 * or earlier pending positions, either exactly or through a validated cross-translation content
 * match. It then asks SyncPolicy.decide for an action. On SEND_LOCAL it validates the chapter
 * data, saves, and rereads up to three times to confirm. Guard.valid is polled after every
 * transport call, so a state change mid-run aborts with StateChanged instead of acting on stale
 * data.
 */
package me.zaza.reader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncTransaction {
    /**
     * Only read and save must be implemented. By default save ignores the resume flag, no content
     * match is offered, and the chapter context is the "chapter" object already stored in data.
     */
    interface Transport {
        JSONObject read(JSONObject id) throws Exception;
        void save(JSONObject save) throws Exception;
        default void save(JSONObject save, boolean resume) throws Exception {
            save(save);
        }
        default JSONObject contentMatch(JSONObject data, String local, String remote) throws Exception {
            return null;
        }
        default JSONObject chapterContext(JSONObject data, JSONObject element) throws Exception {
            return data.optJSONObject("chapter");
        }
        // Только явно преждевременное прерывание можно считать безопасно ненаступившим.
        default boolean mayHaveSaved(Exception exception) {
            // A SocketTimeoutException is an InterruptedIOException but still counts as possibly
            // saved. Any other InterruptedIOException, or any non-IO exception, counts as a
            // definite failure.
            return exception instanceof IOException
                && (!(exception instanceof InterruptedIOException) || exception instanceof SocketTimeoutException);
        }
    }
    /**
     * writing is called just before save with the normalized local and remote positions. rejected
     * is called only when mayHaveSaved ruled out a write.
     */
    interface Guard { boolean valid(); default void writing(String work, String position) throws Exception {} default void rejected(String work) throws Exception {} }
    static final class DifferentContent extends java.io.IOException { final String local, remote; DifferentContent(String local, String remote) { super("source_page_composition_differs"); this.local = local; this.remote = remote; } }
    static final class Unconfirmed extends java.io.IOException { final String remote; Unconfirmed(String remote) { super("Сайт не подтвердил запись после трёх попыток"); this.remote = remote; } }
    static final class StateChanged extends java.io.IOException { StateChanged() { super("Состояние изменилось; сверка продолжится с новой позицией"); } }

    static String resume(JSONObject data) { return resume(data, "https://a.zazaza.me/"); }
    /**
     * Returns "" for null data, FULL_DELETE status or a missing resume url. Otherwise the url,
     * which may be relative, is resolved against the work's canonical base plus a trailing slash
     * and then normalized by SyncPolicy.position.
     */
    static String resume(JSONObject data, String work) {
        if (data == null || "FULL_DELETE".equals(data.optString("status"))) return "";
        JSONObject resume = data.optJSONObject("resume");
        return resume == null || resume.optString("url").isEmpty()
            ? "" : SyncPolicy.position(URI.create(GroupleSources.require(work).canonicalBase + "/").resolve(resume.optString("url")).toString());
    }

    // Для позиций разных переводов возвращает подтверждённое совпадение содержимого либо null.
    static JSONObject match(JSONObject data, String local, String remote, Transport transport,
                            Guard guard) throws Exception {
        // Positions of the same translation are never content-matched; callers compare those with
        // samePosition instead.
        if (!SyncPolicy.differentTranslation(local, remote)) return null;
        JSONObject match = data.optJSONObject("contentMatch");
        // A cached contentMatch is reused only while it is still valid for this exact pair;
        // otherwise the transport is asked.
        if (!SyncContentMatch.valid(data, match, local, remote)) {
            match = transport.contentMatch(data, local, remote);
        }
        if (!guard.valid()) throw new StateChanged();
        // The transport's answer is validated again, so an unverifiable result yields null.
        return SyncContentMatch.valid(data, match, local, remote) ? match : null;
    }

    static JSONObject run(JSONObject data, JSONObject element, Transport transport, Guard guard) throws Exception {
        GroupleSources.Site site = GroupleSources.forUrl(data.optString("work"));
        if (!guard.valid()) throw new StateChanged();
        // On image sites with no element, the element is derived from the fetched chapter's
        // syncMeta, and that chapter is kept in data for later steps.
        if (site != null && site.kind == ContentKind.IMAGE && element == null) {
            JSONObject chapter = transport.chapterContext(data, null);
            if (!guard.valid()) throw new StateChanged();
            if (chapter != null) {
                data.put("chapter", chapter);
                element = chapter.optJSONObject("syncMeta");
            }
        }
        // The element must have a positive externalId, the site's siteId and type MANGA.
        if (site == null || element == null || element.optLong("externalId") < 1
            || !site.siteId.equals(element.optString("siteId")) || !"MANGA".equals(element.optString("type"))) {
            throw new java.io.IOException("Откройте произведение для обновления данных синхронизации");
        }
        JSONObject id = new JSONObject().put("externalId", element.getLong("externalId"))
            .put("siteId", site.siteId).put("type", "MANGA");
        if (!guard.valid()) throw new StateChanged();
        JSONObject read = transport.read(id);
        if (!guard.valid()) throw new StateChanged();
        String remote = resume(read, data.getString("work"));
        String localPosition = data.optString("local");
        // An empty remote means no bookmark and is accepted. A bookmark that belongs to another
        // work aborts the run.
        if (!remote.isEmpty() && !SyncPolicy.work(remote).equals(data.getString("work"))) {
            throw new java.io.IOException("Сайт вернул закладку другого произведения");
        }
        String pending = data.optString("pendingPosition");
        String baseline = data.optString("baseline");
        boolean baselineKnown = data.optBoolean("baselineKnown");
        // Exact matches against pending and every earlier pending position. For example,
        // pendingPrevious ["A","B"] with remote "B" makes realized true.
        boolean realized = SyncPolicy.samePosition(remote, pending);
        JSONArray previous = data.optJSONArray("pendingPrevious");
        if (previous != null) for (int i = 0; i < previous.length(); i++) {
            realized |= SyncPolicy.samePosition(remote, previous.optString(i));
        }
        // Reaching the linked chapter short-circuits every other comparison.
        if (SyncPolicy.linkedChapterReached(data, remote)) {
            return new JSONObject().put("remote", remote).put("action", "ACKNOWLEDGE");
        }
        // Совпадение уже выставленной границы достигнуто сайтом: повторная проверка содержимого не нужна.
        if (SyncPolicy.samePosition(localPosition, remote)) {
            // Clean local data adopts the remote position. Dirty data is already on the site, so
            // it is only acknowledged.
            return new JSONObject().put("remote", remote)
                .put("action", !data.optBoolean("dirty") ? "ACCEPT_REMOTE" : "ACKNOWLEDGE");
        }
        JSONObject match = match(data, localPosition, remote, transport, guard);
        if (match != null && SyncContentMatch.coordinates(localPosition, remote)) {
            return new JSONObject().put("remote", remote).put("action", "ACKNOWLEDGE")
                .put("contentMatch", match);
        }
        // Сначала ищем remote среди разных стадий текущего pending, а не среди baseline.
        if (!pending.isEmpty() && !realized) {
            // The content-match fallback checks at most the first 8 earlier positions, and each
            // check may call the transport.
            realized = SyncContentMatch.coordinates(pending, remote)
                && match(data, pending, remote, transport, guard) != null;
            if (previous != null) for (int i = 0; !realized && i < previous.length()
                && i < 8; i++) {
                realized = SyncContentMatch.coordinates(previous.optString(i), remote)
                    && match(data, previous.optString(i), remote, transport, guard) != null;
            }
        }
        if (!pending.isEmpty()) {
            // A realized pending write becomes the new known baseline, so decide treats it as
            // landed rather than as a remote change.
            if (realized) {
                baseline = remote;
                baselineKnown = true;
            } else if (SyncPolicy.samePosition(remote, data.optString("pendingBaseline"))
                && data.optLong("pendingUntil") > System.currentTimeMillis()) {
                // The remote still shows the pre-write baseline inside the pendingUntil window, so
                // the write may not be visible yet. For example, pendingUntil = now+5000 gives
                // WAITING.
                return new JSONObject().put("remote", remote).put("action", "WAITING");
            }
        }
        // Copies only the listed keys, then overrides the baseline fields with the values
        // recomputed above.
        JSONObject decisionData = new JSONObject(data, new String[]{
            "dirty", "local", "progressIntent", "changedAt", "rewindFrom", "chapter", "contentMatch"
        }).put("baselineKnown", baselineKnown).put("baseline", baseline);
        if (match != null) decisionData.put("contentMatch", match);
        SyncPolicy.Action action = SyncPolicy.decide(decisionData, remote);
        JSONObject out = new JSONObject().put("remote", remote).put("action", action.name());
        if (match != null) out.put("contentMatch", match);
        // Only SEND_LOCAL goes on to write; every other action is returned as decided.
        if (action != SyncPolicy.Action.SEND_LOCAL) return out;
        // В режиме только чтения запись на сайт не выполняется.
        if (data.optBoolean("readbackOnly")) return out.put("action", "WAITING");
        if (!guard.valid()) throw new StateChanged();
        String normalized = SyncPolicy.position(localPosition);
        // The page is the integer after the last "#page=", whose length is 6. For example,
        // ".../ch#page=4" gives 4.
        int page = Integer.parseInt(normalized.substring(normalized.lastIndexOf("#page=") + 6));
        JSONObject chapter = site.kind == ContentKind.IMAGE
            ? transport.chapterContext(data, element) : data.optJSONObject("chapter");
        if (!guard.valid()) throw new StateChanged();
        if (chapter == null) throw new java.io.IOException("Не удалось проверить данные главы; прогресс сохранён для автоматического повтора");
        data.put("chapter", chapter);
        // A chapter flagged chapterCheckpoint must accept this page as a checkpoint.
        boolean checkpoint = SourceLinkData.checkpoint(chapter, page);
        if (chapter.optBoolean("chapterCheckpoint") && !checkpoint) {
            throw new java.io.IOException("Некорректное соответствие главы");
        }
        // A checkpoint allows only page 0. Otherwise the image or text count bounds the page, so
        // an image chapter with 20 images allows 0 to 19; other kinds allow only 0.
        int length = !checkpoint ? site.kind == ContentKind.IMAGE
            ? SyncChapterRecord.imageCount(chapter)
            : site.kind == ContentKind.TEXT ? SyncChapterRecord.textCount(chapter) : 1 : 1;
        if (page < 0 || page >= length || !SyncPolicy.work(localPosition).equals(data.getString("work"))) {
            throw new java.io.IOException("Некорректная локальная позиция");
        }
        JSONObject source = chapter.optJSONObject("syncMeta");
        // syncMeta must describe this element and the local position's chapter. A missing siteId
        // or type passes, but vol and num are required because save sends them.
        if (source == null || source.optLong("externalId") != element.getLong("externalId")
            || !source.optString("siteId", site.siteId).equals(site.siteId)
            || !UrlPolicy.chapterUrl(chapter.getString("url")).equals(UrlPolicy.chapterUrl(localPosition))
            || !"MANGA".equals(source.optString("type", "MANGA"))
            || !source.has("vol") || !source.has("num")) {
            throw new java.io.IOException("Обновите данные скачанной главы");
        }
        // Keeps the site's status, except that FULL_DELETE and RATED are replaced with WATCHING,
        // as is a missing read.
        String status = read == null ? "WATCHING" : read.optString("status", "WATCHING");
        if ("FULL_DELETE".equals(status) || "RATED".equals(status)) status = "WATCHING";
        JSONObject save = new JSONObject().put("elementId", id).put("status", status)
            .put("vol", source.getDouble("vol")).put("num", source.getDouble("num"))
            .put("page", page).put("chapterChange", true);
        // Ошибка, после которой запись могла состояться, не считается отказом: результат проверяется чтением.
        guard.writing(normalized, remote);
        // The checkpoint flag is passed as the resume argument.
        try { transport.save(save, checkpoint); }
        catch (Exception exception) { if (!transport.mayHaveSaved(exception)) { guard.rejected(normalized); throw exception; } }
        // Перечитываем закладку до трёх раз, чтобы подтвердить запись.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (!guard.valid()) throw new StateChanged();
            // Ошибка чтения оставляет запись в ожидании подтверждения.
            JSONObject reread;
            // Only IOException is absorbed; other read failures propagate.
            try { reread = transport.read(id); } catch (java.io.IOException ignored) {
                if (!guard.valid()) throw new StateChanged();
                return out.put("action", "WAITING");
            }
            if (!guard.valid()) throw new StateChanged();
            String confirmedRemote = resume(reread, data.getString("work"));
            if (!confirmedRemote.isEmpty() && !SyncPolicy.work(confirmedRemote).equals(data.getString("work"))) {
                throw new java.io.IOException("Сайт вернул закладку другого произведения");
            }
            // Updated on every attempt, so a final WAITING carries the latest remote position
            // seen.
            out.put("remote", confirmedRemote);
            if (SyncPolicy.linkedChapterReached(data, confirmedRemote)) {
                return out.put("action", "ACKNOWLEDGE");
            }
            JSONObject postWriteMatch = match(data, normalized, confirmedRemote, transport, guard);
            // Confirmed either by an exact position match or by a content match whose coordinates
            // agree.
            if (SyncPolicy.samePosition(normalized, confirmedRemote)
                || postWriteMatch != null && SyncContentMatch.coordinates(normalized, confirmedRemote)) {
                if (postWriteMatch != null) out.put("contentMatch", postWriteMatch);
                return out.put("remote", confirmedRemote).put("action", "ACKNOWLEDGE");
            }
            // Позиция ещё не подтверждена: продолжаем до последней попытки.
        }
        // Three reads without confirmation leave the write pending rather than failing.
        return out.put("action", "WAITING");
    }
}
