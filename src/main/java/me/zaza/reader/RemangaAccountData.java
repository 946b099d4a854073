/*
 * Validates and converts Remanga API responses for the account client, throwing IOException with a
 * short reason code on any shape it does not expect. id normalizes every numeric identifier.
 * folders, imports and nextPage check list pages and their links, while title, weights and
 * wireProgress check a title, a chapter's slice sizes and a progress value. snapshot and page turn
 * progress in ten-thousandths of a chapter into a chapter URL with an index. progressPayload runs
 * that mapping backwards and requires the round trip to land on the same index, and
 * bookmarkPayload builds folder writes.
 */
package me.zaza.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemangaAccountData {
    /**
     * Accepts any value whose text is a whole number from 1 to 999999999999 and returns it in
     * canonical form. 42, "42" and 42.0 all give "42", while 4.5, 0, null and non-numeric text
     * throw invalid_remanga_id.
     */
    static String id(Object value) throws IOException {
        try {
            long n = new BigDecimal(String.valueOf(value)).longValueExact();
            if (n < 1 || n > 999_999_999_999L) throw new ArithmeticException();
            return String.valueOf(n);
        } catch (ArithmeticException | NumberFormatException failure) {
            throw new IOException("invalid_remanga_id");
        }
    }
    static String account(JSONObject profile) throws Exception { return id(profile.get("id")); }
    /**
     * Returns the results array unchanged, and fails when it holds more than max entries.
     */
    static JSONArray rows(JSONObject body, int max) throws Exception {
        JSONArray value = body.getJSONArray("results");
        if (value.length() > max) throw new IOException("too_many_remanga_records");
        return value;
    }
    static JSONArray folders(JSONObject body) throws Exception {
        JSONArray out = new JSONArray(); Set<String> ids = new HashSet<>(); int i = 0;
        // Allows up to 256 folders per page, and ids must be unique within the page.
        for (JSONArray rows = rows(body, 256); i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i); String id = id(item.get("id"));
            String name = item.getString("name").trim();
            // Names are trimmed first, then must be non-empty, at most 256 characters long and
            // free of control characters.
            if (!ids.add(id) || name.isEmpty() || name.length() > 256 ||
                name.chars().anyMatch(Character::isISOControl))
                throw new IOException("invalid_remanga_folder");
            out.put(new JSONObject().put("id", id).put("name", name));
        }
        return out;
    }
    static JSONArray imports(JSONObject response) throws Exception {
        JSONArray out = new JSONArray(); Set<String> ids = new HashSet<>(); int i = 0;
        // Each import carries the parsed work, an unknown position, and a value whose position is
        // empty and whose folder is the bookmark type id; duplicate work URLs on one page are
        // rejected.
        for (JSONArray rows = rows(response, 100); i < rows.length(); i++) {
            JSONObject title = rows.getJSONObject(i).getJSONObject("title");
            JSONObject work = RemangaData.work(title);
            if (!ids.add(work.getString("url"))) throw new IOException("duplicate_remanga_bookmark");
            out.put(new JSONObject().put("work", work).put("positionKnown", false)
                .put("value", SiteAccountTransaction.value("",
                    id(rows.getJSONObject(i).get("bookmark_type_id")))));
        }
        return out;
    }
    static int nextPage(JSONObject response, int page, String path) throws Exception {
        // The path must be one of three per-user list endpoints with a numeric user id, and it is
        // later compared with the link's path.
        if (page < 1 || page > 10_000 || !path.matches(
            "/api/v2/users/[1-9][0-9]{0,11}/(bookmarks|history|user_bookmarks)/"))
            throw new IOException("invalid_remanga_pagination");
        // A null or empty next marks the last page and is returned as 0.
        Object value = response.get("next"); if (value == JSONObject.NULL || "".equals(value)) return 0;
        // Page 10000 is the ceiling, so any further link from it is rejected.
        if (!(value instanceof String) || page == 10_000) throw new IOException("invalid_remanga_pagination");
        URI uri; try { uri = URI.create((String) value); } catch (IllegalArgumentException failure) {
            throw new IOException("invalid_remanga_pagination"); }
        // The raw authority must be exactly the API host, so a port or user info fails; the path
        // must equal the queried endpoint, and no fragment is allowed.
        if (!"https".equals(uri.getScheme()) || !"api.remanga.org".equals(uri.getRawAuthority()) ||
            !path.equals(uri.getRawPath()) || uri.getRawFragment() != null || uri.getRawQuery() == null)
            throw new IOException("foreign_remanga_pagination");
        String requested = "";
        // Other query parameters are ignored, but page must appear exactly once and carry a value.
        for (String part : uri.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2); if (!pair[0].equals("page")) continue;
            if (!requested.isEmpty() || pair.length != 2) throw new IOException("invalid_remanga_pagination");
            requested = pair[1];
        }
        if (!String.valueOf(page + 1).equals(requested)) throw new IOException("invalid_remanga_pagination");
        return page + 1;
    }
    static String title(String workUrl, JSONObject title) throws Exception {
        // The title's dir must resolve to the same work as the URL, so a response for another
        // title is rejected before its id is used.
        if (!RemangaUrls.workUrl(workUrl) || !RemangaUrls.work(workUrl).equals(
            RemangaUrls.workFor(title.getString("dir")))) throw new IOException("foreign_remanga_title");
        return id(title.get("id"));
    }
    static int wireProgress(JSONObject progress) throws Exception {
        // Progress must be a JSON number holding an integer from 0 to 10000: 2500.0 passes, while
        // 2500.5 and the string "2500" fail.
        Object value = progress.get("progress"); if (!(value instanceof Number)) throw new IOException("invalid_remanga_progress");
        try {
            int out = new BigDecimal(value.toString()).intValueExact();
            if (out < 0 || out > 10_000) throw new ArithmeticException();
            return out;
        } catch (ArithmeticException | NumberFormatException failure) {
            throw new IOException("invalid_remanga_progress");
        }
    }
    static double[] weights(String titleId, String chapterId, JSONObject chapter) throws Exception {
        // Both the chapter id and the title id are compared in canonical form, so the chapter must
        // belong to the requested title.
        if (chapter == null || !chapterId.equals(id(chapter.get("id"))) ||
            !titleId.equals(id(chapter.get("title_id"))))
            throw new IOException("foreign_remanga_chapter");
        // branch_id is only checked for validity here; its value is not used.
        id(chapter.get("branch_id")); JSONArray pages = chapter.getJSONArray("pages");
        List<Double> out = new ArrayList<>(); Set<String> ids = new HashSet<>();
        // A chapter has 1 to 1000 pages, each with 1 to 100 slices, and at most 1000 slices in
        // total.
        if (pages.length() < 1 || pages.length() > 1000) throw new IOException("invalid_remanga_pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONArray slices = pages.getJSONArray(i);
            if (slices.length() < 1 || slices.length() > 100) throw new IOException("invalid_remanga_pages");
            for (int j = 0; j < slices.length(); j++) {
                JSONObject slice = slices.getJSONObject(j); Object width = slice.get("width");
                Object height = slice.get("height");
                if (!(width instanceof Number) || !(height instanceof Number) ||
                    !ids.add(id(slice.get("id"))) || out.size() >= 1_000)
                    throw new IOException("invalid_remanga_pages");
                double w = ((Number) width).doubleValue(), h = ((Number) height).doubleValue();
                if (!Double.isFinite(w) || !Double.isFinite(h) || w < 1 || h < 1 ||
                    w > 1_000_000D || h > 1_000_000D)
                    throw new IOException("invalid_remanga_dimensions");
                // Each slice gets one weight, height over width, so an 800 by 1600 slice weighs 2.
                // The array is flat, so later indices count slices across all pages rather than
                // pages.
                out.add(h / w);
            }
        }
        double[] result = new double[out.size()]; for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }
    // Maps progress in ten-thousandths of the chapter to the index of the page it falls on.
    static int page(int progress, double[] weights) {
        // Weights 1, 1, 2 give a total of 4 and boundaries at 2500 and 5000, so progress 2499 maps
        // to 0, 2500 maps to 1, and 5000 or more maps to 2.
        double total = 0, before = 0; for (double weight : weights) total += weight;
        // The last index needs no test, since any progress past the earlier boundaries lands on
        // it.
        for (int i = 0; i < weights.length - 1; i++) {
            before += weights[i]; if (progress < before / total * 10_000) return i;
        }
        return weights.length - 1;
    }
    static JSONObject snapshot(String workUrl, JSONObject title, JSONObject progress, JSONObject chapter) throws Exception {
        String id = title(workUrl, title), position = "";
        // A null bookmark type becomes an empty folder.
        String type = title.isNull("bookmark_type") ? "" : id(title.get("bookmark_type"));
        int value = wireProgress(progress);
        // With a chapter, the position is its URL plus #page=index; without one, progress must be
        // 0.
        if (!progress.isNull("chapter_id")) {
            String chapterId = id(progress.get("chapter_id"));
            double[] weights = weights(id, chapterId, chapter);
            position = RemangaUrls.chapterFor(RemangaUrls.slugOf(workUrl), Long.parseLong(chapterId)) +
                "#page=" + page(value, weights);
        } else if (value != 0) throw new IOException("invalid_remanga_progress");
        return SiteAccountTransaction.value(position, type);
    }
    static JSONObject legacySnapshot(String workUrl, JSONObject title) throws Exception {
        // This only checks that the title belongs to the work. The current chapter, if any, is
        // placed at index 0 because no progress within it is known.
        title(workUrl, title); String position = "";
        String type = title.isNull("bookmark_type") ? "" : id(title.get("bookmark_type"));
        if (title.has("current_reading") && !title.isNull("current_reading")) {
            String chapter = id(title.getJSONObject("current_reading").get("id"));
            position = RemangaUrls.chapterFor(RemangaUrls.slugOf(workUrl), Long.parseLong(chapter)) + "#page=0";
        }
        return SiteAccountTransaction.value(position, type);
    }
    static JSONObject progressPayload(String workUrl, JSONObject desired, JSONObject expected,
            JSONObject chapter, JSONObject title) throws Exception {
        SiteAccountTransaction.checked(workUrl, desired); String position = desired.getString("position");
        // expected is the confirmation record; the write is refused without it, or when the
        // position is empty or not a chapter URL.
        if (position.isEmpty() || expected == null || !RemangaUrls.chapterUrl(position))
            throw new IOException("remanga_chapter_confirmation_required");
        String url = RemangaUrls.chapter(position), id = RemangaUrls.chapterId(url),
            title_id = title(workUrl, title);
        if (!url.equals(expected.optString("url")) || !id.equals(expected.optString("sourceContentId")))
            throw new IOException("remanga_chapter_confirmation_required");
        // sourceExternalId and translationBranch are compared only when they are present and
        // non-empty.
        if (!expected.optString("sourceExternalId").isEmpty() &&
            !title_id.equals(expected.optString("sourceExternalId")))
            throw new IOException("foreign_remanga_title");
        double[] weights = weights(title_id, id, chapter);
        if (!expected.optString("translationBranch").isEmpty() && !id(chapter.get("branch_id"))
            .equals(expected.optString("translationBranch")))
            throw new IOException("foreign_remanga_translation");
        // Drops the first five characters of the fragment, the page= prefix, so #page=2 gives 2.
        int page = Integer.parseInt(URI.create(position).getFragment().substring(5));
        // In checkpoint mode, index 0 is accepted without comparing sourcePageCount to the number
        // of weights.
        boolean checkpoint = expected.optBoolean("chapterCheckpoint") && page == 0;
        if (page < 0 || page >= weights.length || !checkpoint &&
            expected.optInt("sourcePageCount", -1) != weights.length)
            throw new IOException("invalid_remanga_page");
        double total = 0, before = 0;
        for (int i = 0; i < weights.length; i++) { total += weights[i]; if (i < page) before += weights[i]; }
        // Progress is the start of the target index, rounded up. Weights 1, 1, 2 with index 2 give
        // before 2, total 4 and progress 5000.
        int progress = (int) Math.ceil(before / total * 10_000);
        // The result is mapped back through page and must give the same index, so a rounding that
        // would land on a neighbouring slice is refused.
        if (page(progress, weights) != page) throw new IOException("remanga_progress_precision");
        return new JSONObject().put("chapter_id", Long.parseLong(id)).put("progress", progress)
            .put("device", "skazka-hub");
    }
    static JSONObject bookmarkPayload(JSONObject desired, JSONObject title) throws Exception {
        // An empty folder would mean removing the bookmark, which this payload refuses.
        String type = desired.getString("folder"); if (type.isEmpty())
            throw new IOException("site_delete_requires_explicit_confirmation");
        // Title and folder ids are sent as numbers after validation.
        return new JSONObject().put("title", Long.parseLong(id(title.get("id"))))
            .put("type", Long.parseLong(id(type)));
    }
    private RemangaAccountData() {}
}
