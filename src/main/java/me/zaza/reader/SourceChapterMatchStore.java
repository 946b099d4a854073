/*
 * Stores confirmed chapter-to-chapter matches between two linked works from different sources,
 * writing one match record into each work's local state record. confirm re-reads both works inside
 * a LocalState transaction under LocalState.LOCK and rechecks feature access, source enablement,
 * owner, complete chapter lists and catalog fingerprints. It then rebuilds each work's match list,
 * checks the lists and the serialized payload size, and writes both works in one batch. remove
 * drops one match id from both works the same way. matches is the shared reader, so every rebuild
 * starts from a list filtered by owner and validity, and a successful write kicks cloud sync.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceChapterMatchStore {
    /**
     * Returns an empty array instead of the stored one when the stored owner differs from the
     * current owner, or when SourceChapterData.valid rejects the array for the work's url
     * (including when the array is absent), so callers can iterate the result without a null
     * check.
     */
    static JSONArray matches(Context c, JSONObject work) {
        JSONArray matches = work.optJSONArray("sourceChapterMatches");
        return SourceWorkLinks.owner(c).equals(work.optString("sourceChapterMatchesOwner"))
                && SourceChapterData.valid(work.optString("url"), matches)
                ? matches : new JSONArray();
    }

    /**
     * left and right are work URLs used as "work:" state keys, and each fingerprint must equal
     * what SourceChapterData.fingerprint yields for that work and its match array. Any stored
     * match whose id equals replaceMatchId is dropped from both works before the new one is
     * appended; an id that matches nothing simply appends.
     */
    static void confirm(Context context, String left, String right, JSONArray leftMatches,
                        JSONArray rightMatches, String leftFingerprint, String rightFingerprint,
                        String replaceMatchId) throws Exception {
        // Guests and callers without the feature fail here before any lock or transaction is
        // taken; the feature check is repeated inside because access can change while waiting for
        // the lock.
        if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников") ||
                SourceWorkLinks.owner(context).equals("guest")) {
            throw new IOException("skazka_sign_in_required");
        }
        LocalState state = new LocalState(context);
        String owner = SourceWorkLinks.owner(context);
        // Taking the lock and running inside a transaction makes the reads, checks and the
        // two-work batch write one unit, so a concurrent edit cannot slip between the checks and
        // the write.
        synchronized (LocalState.LOCK) {
            state.transaction(() -> {
                JSONObject leftWork = state.get("work:" + left);
                JSONObject rightWork = state.get("work:" + right);
                // Any change since the caller computed its data aborts with
                // chapter_catalog_changed: account switch, a source turned off, an incomplete
                // chapter list, or a fingerprint that no longer matches or is empty.
                if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников") ||
                        !SourceConnections.urlEnabled(context, left) ||
                        !SourceConnections.urlEnabled(context, right) ||
                        !owner.equals(SourceWorkLinks.owner(context)) ||
                        !leftWork.optBoolean("chapterListComplete") ||
                        !rightWork.optBoolean("chapterListComplete") ||
                        !leftFingerprint.equals(SourceChapterData.fingerprint(leftWork, leftMatches)) ||
                        leftFingerprint.isEmpty() ||
                        !rightFingerprint.equals(SourceChapterData.fingerprint(rightWork, rightMatches)) ||
                        rightFingerprint.isEmpty()) {
                    throw new IOException("chapter_catalog_changed");
                }
                JSONObject leftLink = LinkedBookmarkData.link(
                        SourceWorkLinks.links(context, leftWork), right);
                JSONObject rightLink = LinkedBookmarkData.link(
                        SourceWorkLinks.links(context, rightWork), left);
                // Each work must hold exactly one link to the other; a missing link or a duplicate
                // aborts rather than guessing which link the match belongs to.
                if (leftLink == null || rightLink == null ||
                        !LinkedBookmarkData.unique(SourceWorkLinks.links(context, leftWork), right) ||
                        !LinkedBookmarkData.unique(SourceWorkLinks.links(context, rightWork), left)) {
                    throw new IOException("chapter_link_changed");
                }
                // If either side had numbering confirmed, both links are replaced by fresh
                // unconfirmed ones and written back, so after an explicit chapter match the pair
                // no longer carries a numbering confirmation.
                if (leftLink.optBoolean("numberingConfirmed") || rightLink.optBoolean("numberingConfirmed")) {
                    leftLink = SourceLinkData.link(right, false, "", "");
                    rightLink = SourceLinkData.link(left, false, "", "");
                    leftWork.put("sourceLinks", SourceLinkData.put(SourceWorkLinks.links(context, leftWork), leftLink))
                            .put("sourceLinksOwner", owner);
                    rightWork.put("sourceLinks", SourceLinkData.put(SourceWorkLinks.links(context, rightWork), rightLink))
                            .put("sourceLinksOwner", owner);
                }
                // The arrays and links are copied through a toString and parse round trip, so the
                // stored record does not share objects with the caller's arrays or with the link
                // objects held in the works.
                JSONObject match = new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("targetWork", right).put("left", new JSONArray(leftMatches.toString()))
                        .put("right", new JSONArray(rightMatches.toString()))
                        .put("leftFingerprint", leftFingerprint)
                        .put("rightFingerprint", rightFingerprint)
                        .put("leftLink", new JSONObject(leftLink.toString()))
                        .put("rightLink", new JSONObject(rightLink.toString()))
                        .put("confirmedAt", System.currentTimeMillis());
                JSONArray nextLeft = new JSONArray();
                JSONArray nextRight = new JSONArray();
                // Old lists come through matches(), so entries under another owner or failing
                // validation are dropped instead of carried forward.
                JSONArray oldLeft = matches(context, leftWork);
                JSONArray oldRight = matches(context, rightWork);
                // Keep every existing match except the one being replaced.
                for (int i = 0; i < oldLeft.length(); i++)
                    if (!replaceMatchId.equals(oldLeft.getJSONObject(i).optString("id")))
                        nextLeft.put(oldLeft.getJSONObject(i));
                for (int i = 0; i < oldRight.length(); i++)
                    if (!replaceMatchId.equals(oldRight.getJSONObject(i).optString("id")))
                        nextRight.put(oldRight.getJSONObject(i));
                // The left work stores the match as built, with targetWork set to right; the right
                // work stores SourceChapterData.reversed(left, match), the same match seen from
                // its side.
                nextLeft.put(match); nextRight.put(SourceChapterData.reversed(left, match));
                // Validation runs after appending, so an overlap with an existing match or
                // exceeding what valid allows fails the whole transaction and nothing is written.
                if (!SourceChapterData.valid(left, nextLeft) || !SourceChapterData.valid(right, nextRight))
                    throw new IOException("chapter_match_overlap_or_limit");
                leftWork.put("sourceChapterMatches", nextLeft).put("sourceChapterMatchesOwner", owner);
                rightWork.put("sourceChapterMatches", nextRight).put("sourceChapterMatchesOwner", owner);
                // Each work's SkazkaCloudData.library payload must stay within 32768 UTF-8 bytes;
                // a payload of 32769 bytes on either side rejects the confirm with the same error
                // as an overlap.
                if (SkazkaCloudData.library(leftWork, owner).toString().getBytes(StandardCharsets.UTF_8).length > 32768
                        || SkazkaCloudData.library(rightWork, owner).toString().getBytes(StandardCharsets.UTF_8).length > 32768)
                    throw new IOException("chapter_match_overlap_or_limit");
                // Last account and feature check immediately before the write, after all the JSON
                // work above.
                if (!owner.equals(SourceWorkLinks.owner(context)) ||
                        !SkazkaFeatureUi.allowed(context, "Общие закладки разных источников"))
                    throw new IOException("account_changed");
                // LinkedHashMap keeps left before right in the batch handed to state.batch.
                java.util.Map<String, JSONObject> batch = new java.util.LinkedHashMap<>();
                batch.put("work:" + left, leftWork); batch.put("work:" + right, rightWork);
                state.batch(batch);
            });
        }
        // Runs only after the lock is released and only if the transaction did not throw; the
        // matcher is kicked for the left work only.
        SkazkaCloudSync.kick(context); SourceWorkMatcher.kick(context, left);
    }

    /**
     * Checks only feature access, not guest status or source enablement. Both works are rewritten
     * with their filtered lists and the current owner even when the id is found in neither.
     */
    static void remove(Context context, String left, String right, String id) throws Exception {
        if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников"))
            throw new IOException("linked_bookmarks_denied");
        LocalState state = new LocalState(context); String owner = SourceWorkLinks.owner(context);
        synchronized (LocalState.LOCK) { state.transaction(() -> {
            java.util.Map<String, JSONObject> batch = new java.util.LinkedHashMap<>();
            for (String urlValue : new String[]{left, right}) {
                JSONObject work = state.get("work:" + urlValue); JSONArray next = new JSONArray();
                JSONArray old = matches(context, work);
                for (int i = 0; i < old.length(); i++) {
                    JSONObject match = old.getJSONObject(i);
                    if (!id.equals(match.optString("id"))) next.put(match);
                }
                work.put("sourceChapterMatches", next).put("sourceChapterMatchesOwner", owner);
                batch.put("work:" + urlValue, work);
            }
            // An account switch during the rebuild discards the whole batch.
            if (!owner.equals(SourceWorkLinks.owner(context))) throw new IOException("account_changed");
            state.batch(batch); }); }
        SkazkaCloudSync.kick(context);
    }

    private SourceChapterMatchStore() {}
}
