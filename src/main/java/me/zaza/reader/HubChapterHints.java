/*
 * Builds a request for chapter matching hints between two linked works, sends it to a hub server
 * and checks the reply strictly before returning it. `fetch` checks that the base and URLs are
 * allowed. It then sends the chosen source chapter and one 80-chapter window of the target
 * variant's chapters, plus a hash of the full target list. `validate` accepts a reply only if
 * every field matches that request. `publicChapter` is the only form of chapter data that leaves
 * the device, both in the page and in the hash.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubChapterHints {
    /**
     * Any failed precondition throws before the network call, so nothing is sent for a disallowed
     * base or mismatched URLs.
     */
    static JSONObject fetch(Context context, String leftUrl, String rightUrl,
                                    String chapterUrl, String targetVariant, int offset, String base,
                                    String token, JSONObject leftCatalog,
                                    JSONObject rightCatalog) throws Exception {
        // The left URL must be the work that `SyncPolicy.work` derives from `chapterUrl`, so the
        // source chapter always belongs to the left work.
        if (!SkazkaAuthClient.trustedBases(context).contains(base) || !SourceLinkData.work(leftUrl)
                || !SourceLinkData.work(rightUrl) || !leftUrl.equals(SyncPolicy.work(chapterUrl)))
            throw new IOException("chapter_hints_origin");
        JSONObject payload = new JSONObject().put("protocol", 1)
                .put("leftUrl", leftUrl).put("rightUrl", rightUrl)
                .put("chapterUrl", chapterUrl).put("targetVariant", targetVariant)
                .put("offset", offset);
        List<JSONObject> targets = SourceChapterData.chapters(rightCatalog, targetVariant);
        // This cap matches the 10000 upper bound that `validate` accepts for `total`.
        if (targets.size() > 10000) throw new IOException("chapter_hints_capacity");
        JSONObject source = SourceChapterData.chapter(leftCatalog, chapterUrl);
        if (source == null) throw new IOException("chapter_catalog_changed");
        JSONArray targetPublic = new JSONArray(), targetPage = new JSONArray();
        // `targetPublic` collects every target for the snapshot hash, while `targetPage` keeps
        // only indices offset to offset+79. For example, offset 80 with 200 targets sends indices
        // 80 to 159.
        for (int i = 0; i < targets.size(); i++) {
            JSONObject item = publicChapter(targets.get(i));
            targetPublic.put(item);
            if (i >= offset && i < offset + 80) targetPage.put(item);
        }
        JSONObject sourcePublic = publicChapter(source);
        // The snapshot hashes the source chapter together with the whole target list, not just the
        // page, so the reply is tied to the full catalog state.
        payload.put("sourceChapter", sourcePublic).put("targetChapters", targetPage)
                .put("total", targets.size())
                .put("snapshot", SourceChapterData.hash(sourcePublic.toString() + "|"
                        + targetPublic.toString()));
        JSONObject reply = SkazkaAuthClient.cloudSearchRequest(base
                + "/api/hub/chapter-hints", payload, token);
        return validate(reply, leftUrl, rightUrl, chapterUrl, targetVariant, offset);
    }

    /**
     * Titles are cut to 500 characters. The number is written without trailing zeros, so 12.50
     * becomes "12.5" and 10.0 becomes "10". A chapter with no number gets an empty string.
     */
    static JSONObject publicChapter(JSONObject chapter) throws JSONException {
        String title = chapter.optString("title");
        if (title.length() > 500) title = title.substring(0, 500);
        BigDecimal number = SourceChapterData.number(chapter);
        return new JSONObject().put("url", chapter.getString("url")).put("title", title)
                .put("number", number == null ? "" : number.stripTrailingZeros()
                        .toPlainString());
    }

    /**
     * Any field that is missing or has the wrong type makes a getter throw, which rejects the
     * reply the same way a failed check does.
     */
    static JSONObject validate(JSONObject r, String left, String right,
                                       String chapter, String variant, int offset)
            throws Exception {
        if (!r.optBoolean("ok") || r.getInt("protocol") != 1
                || !r.getBoolean("localOnly") || r.getBoolean("paidApi")
                || r.getBoolean("automaticAcceptance")
                || r.getBoolean("scoreIsProbability")
                || !r.getString("model").equals("qwen3-embedding:0.6b")
                || !r.getString("fingerprint").matches("[0-9a-f]{64}")
                || !Arrays.asList("ready", "pending", "no_title", "disabled",
                "unavailable").contains(r.getString("aiState"))
                || r.getInt("offset") != offset)
            throw new JSONException("chapter_hints_invalid_reply");
        int total = r.getInt("total"), checked = r.getInt("checked");
        // `checked` is how far the server got. It may not exceed `total` or the end of the window
        // sent, which is offset+80.
        if (total < 0 || total > 10000 || checked < 0 || checked > total
                || checked > offset + 80)
            throw new JSONException("chapter_hints_invalid_reply");
        // When `nextOffset` is present it must equal `checked` and lie strictly between offset and
        // total. For example, offset 0, checked 80, total 200 allows `nextOffset` 80. If checked
        // is 200, `nextOffset` must be null.
        if (!r.isNull("nextOffset") && r.getInt("nextOffset") != checked)
            throw new JSONException("chapter_hints_invalid_reply");
        if (!r.isNull("nextOffset") && (checked <= offset || checked >= total))
            throw new JSONException("chapter_hints_invalid_reply");
        JSONArray suggestions = r.getJSONArray("suggestions");
        if (suggestions.length() > 8) throw new JSONException("chapter_hints_invalid_reply");
        for (int i = 0; i < suggestions.length(); i++) {
            JSONObject item = suggestions.getJSONObject(i);
            JSONArray leftUrls = item.getJSONArray("left");
            JSONArray rightUrls = item.getJSONArray("right");
            double score = item.getDouble("score");
            // Each suggestion pairs exactly this source chapter with one right URL of the
            // requested variant. It must be marked for review, with a finite score from 0.6 to 1
            // and one of two known reasons.
            if (leftUrls.length() != 1 || !chapter.equals(leftUrls.getString(0))
                    || !SourceChapterData.urls(left, leftUrls) || rightUrls.length() != 1
                    || !SourceChapterData.urls(right, rightUrls)
                    || !variant.equals(SourceLinkData.variant(rightUrls.getString(0)))
                    || !item.getBoolean("requiresReview")
                    || !Double.isFinite(score) || score < .6 || score > 1
                    || !Arrays.asList("title", "semantic_title").contains(item.getString("reason")))
                throw new JSONException("chapter_hints_invalid_reply");
        }
        // The reply is re-parsed from its string form, so the caller gets a separate object from
        // the one that was validated.
        return new JSONObject(r.toString());
    }

    private HubChapterHints() {}
}
