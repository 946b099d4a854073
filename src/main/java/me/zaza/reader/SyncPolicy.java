/*
 * Decides how a locally changed reading position and the server's position are merged. The boolean
 * decide is a three-way comparison against the last agreed baseline. The row-based decide first
 * applies cached and validated content matches and blocks unselected translation switches. It then
 * breaks any remaining conflict by reading order from comparePositions, or from an order the
 * caller supplies. position normalizes bookmark URLs to chapter plus page, samePosition compares
 * them in that form, and work and differentTranslation identify the same work across sources.
 * needsPhoneReading and recoverPhoneReading mark older dirty rows as phone reading from history,
 * and linkedChapterReached tells when the site has caught up with a linked chapter checkpoint.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Objects;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncPolicy {
    public enum Action { ACCEPT_REMOTE, SEND_LOCAL, ACKNOWLEDGE, CONFLICT }

    /**
     * Example: dirty, baseline A, local B and remote A gives SEND_LOCAL; remote C gives CONFLICT,
     * unless the baseline is unknown and remote is empty.
     */
    public static Action decide(boolean locallyDirty, boolean baselineKnown,
                                String baseline, String local, String remote) {
        if (!locallyDirty) return Action.ACCEPT_REMOTE;
        if (Objects.equals(local, remote)) return Action.ACKNOWLEDGE;
        if (baselineKnown && Objects.equals(baseline, remote)) return Action.SEND_LOCAL;
        if (!baselineKnown && remote.isEmpty()) return Action.SEND_LOCAL;
        return Action.CONFLICT;
    }

    static Action decide(JSONObject row, String remote) {
        return decide(row, remote, SyncPolicy::comparePositions);
    }

    /**
     * The row-based decision with order supplying the position comparison, so a caller can order
     * positions through a work's stored chapter list.
     */
    static Action decide(JSONObject row, String remote, BiFunction<String, String, Integer> order) {
        if (SyncContentMatch.cached(row, remote)) return Action.ACKNOWLEDGE;
        boolean known = row.optBoolean("baselineKnown");
        String baseline = row.optString("baseline");
        String local = row.optString("local");
        String intent = row.optString("progressIntent");
        JSONObject match = row.optJSONObject("contentMatch");
        // A valid content match rewrites baseline and remote into the local URL's form, so the
        // equality tests below can succeed.
        if (SyncContentMatch.valid(row, match, local, remote)) {
            baseline = SyncContentMatch.align(baseline, local, remote);
            remote = SyncContentMatch.align(remote, local, remote);
        }
        // A local switch to another translation is a conflict unless it was explicitly selected.
        if (row.optBoolean("dirty") && !"selected".equals(intent)
                && differentTranslation(local, remote)) {
            return Action.CONFLICT;
        }
        Action base = decide(row.optBoolean("dirty"), known, baseline, local, remote);
        if (base != Action.CONFLICT) return base;
        // A conflict is broken by order only when both positions are comparable; otherwise it
        // stays CONFLICT.
        Integer localRemote = order.apply(local, remote);
        if (localRemote == null) return base;
        String intentValue = row.optString("progressIntent");
        if ("rewind".equals(intentValue)) {
            return !row.has("rewindFrom") && row.optLong("changedAt") > 0
                    && localRemote > 0 ? Action.SEND_LOCAL : base;
        }
        // Without a baseline, order decides only for a row phoneReading accepts: a positive
        // comparison sends local, a negative one accepts remote, and zero acknowledges.
        if (!known) {
            if (!phoneReading(row)) return base;
            return localRemote > 0 ? Action.SEND_LOCAL
                    : localRemote < 0 ? Action.ACCEPT_REMOTE : Action.ACKNOWLEDGE;
        }
        Integer localBase = order.apply(local, baseline);
        Integer remoteBase = order.apply(remote, baseline);
        // With a baseline, neither side may order before it; the side ordering after the other
        // then wins, and a tie stays a conflict.
        if (localBase == null || remoteBase == null || localBase < 0 || remoteBase < 0) {
            return base;
        }
        if (localRemote > 0) return Action.SEND_LOCAL;
        if (localRemote < 0) return Action.ACCEPT_REMOTE;
        return base;
    }

    static boolean phoneReading(JSONObject row) {
        String intent = row.optString("progressIntent");
        return row.optBoolean("dirty") && ("forward".equals(intent)
                || (intent.isEmpty() && row.optLong("changedAt") > 0));
    }

    /**
     * A dirty row with a local position but no sign of phone reading (no intent, no changedAt),
     * such as one written before those fields existed; phoneReading cannot accept it until
     * recoverPhoneReading fills them in.
     */
    static boolean needsPhoneReading(JSONObject row) {
        return row.optBoolean("dirty") && !row.optString("local").isEmpty()
                && row.optString("progressIntent").isEmpty() && row.optLong("changedAt") <= 0;
    }

    /**
     * When the history entry shows the phone reading exactly the row's local position, returns a
     * copy marked as forward reading at the entry's readAt; otherwise returns row itself, so
     * callers can test for a change by identity.
     */
    static JSONObject recoverPhoneReading(JSONObject row, JSONObject history) throws JSONException {
        if (!needsPhoneReading(row) || history == null || history.optLong("readAt") <= 0) return row;
        String url = history.optString("url");
        if (url.isEmpty()) return row;
        String read = history.has("page") ? url + "#page=" + history.optLong("page") : url;
        if (!samePosition(read, row.optString("local"))) return row;
        return new JSONObject(row.toString()).put("progressIntent", "forward")
                .put("changedAt", history.optLong("readAt"));
    }

    /**
     * Equal strings, or two supported links that normalize to the same chapter and page, such as
     * ".../ch" and ".../ch#page=0". A link position() rejects only matches itself.
     */
    static boolean samePosition(String first, String second) {
        if (Objects.equals(first, second)) return true;
        try {
            String left = position(first);
            return !left.isEmpty() && left.equals(position(second));
        } catch (Exception ignored) { return false; }
    }

    /**
     * True when the row's local position is a chapter checkpoint carried over from a linked work
     * and the site's position is at or past that chapter in reading order; the goal of the linked
     * write is then met whatever page the site shows.
     */
    static boolean linkedChapterReached(JSONObject row, String remote) {
        JSONObject chapter = row.optJSONObject("chapter");
        String local = row.optString("local");
        if (chapter == null || !chapter.optBoolean("chapterCheckpoint")
                || chapter.optString("sourceLinkedFrom").isEmpty()
                || remote == null || remote.isEmpty() || local.isEmpty()) return false;
        try {
            if (!UrlPolicy.chapterUrl(chapter.optString("url")).equals(UrlPolicy.chapterUrl(local))) return false;
            Integer order = ReadOrder.compare(remote, local);
            return order != null && order >= 0;
        } catch (Exception ignored) { return false; }
    }

    static Integer comparePositions(String first, String second) {
        return comparePositions(null, first, second);
    }

    /**
     * Like comparePositions(first, second), but chapters the URLs alone cannot order are ordered
     * through progress, the work's stored record, as ReadOrder.compare(progress, ...) does.
     */
    static Integer comparePositions(JSONObject progress, String first, String second) {
        try {
            String left = position(first);
            String right = position(second);
            if (left.isEmpty() || right.isEmpty()) return null;
            URI leftUri = URI.create(left);
            URI rightUri = URI.create(right);
            Integer order = ReadOrder.compare(progress, left, right);
            if (order == null) return null;
            if (order != 0) return order;
            // Pages are only comparable within the same chapter and translation.
            if (!Objects.equals(leftUri.getRawQuery(), rightUri.getRawQuery())
                    || !leftUri.getRawPath().equals(rightUri.getRawPath())) return null;
            // The same order, path and query mean the same chapter and translation, so pages
            // decide; substring(5) skips "page=", so page=3 against page=7 gives -1.
            return Integer.compare(Integer.parseInt(leftUri.getRawFragment().substring(5)),
                    Integer.parseInt(rightUri.getRawFragment().substring(5)));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Normalizes a supported URL to its chapter URL plus "#page=N", using page 0 when there is no
     * fragment. An unsupported site, or a fragment other than page= with one to six digits, throws
     * IllegalArgumentException.
     */
    public static String position(String url) {
        if (url == null || url.isEmpty()) return "";
        if (!UrlPolicy.site(url))
            throw new IllegalArgumentException("Неподдерживаемая ссылка закладки");
        String fragment = URI.create(url).getFragment();
        if (fragment != null && !fragment.isEmpty()
                && !fragment.matches("page=[0-9]{1,6}"))
            throw new IllegalArgumentException("Некорректная страница");
        int page = fragment == null || fragment.isEmpty() ? 0
                : Integer.parseInt(fragment.substring(5));
        return UrlPolicy.chapterUrl(url) + "#page=" + page;
    }

    /**
     * True when both URLs resolve to the same work and chapter path but differ in query; any
     * failure while resolving them gives false.
     */
    public static boolean differentTranslation(String first, String second) {
        try {
            URI a = URI.create(UrlPolicy.chapterUrl(first));
            URI b = URI.create(UrlPolicy.chapterUrl(second));
            return work(first).equals(work(second))
                    && a.getPath().equals(b.getPath())
                    && !Objects.equals(a.getRawQuery(), b.getRawQuery());
        } catch (Exception ignored) { return false; }
    }

    public static String work(String url) {
        SourceManifest source = SourceAdapters.forUrl(url);
        // Falls back to GroupleSources unless an adapter with ota set recognizes the URL as a work
        // or chapter.
        if (source == null || source.ota == null
                || !source.workUrl(url) && !source.chapterUrl(url)) {
            return GroupleSources.require(url).canonicalWork(url);
        }
        return source.canonicalWork(url);
    }

    private SyncPolicy() {}
}
