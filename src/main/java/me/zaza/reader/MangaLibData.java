/*
 * Turns MangaLib JSON responses into the reader's own JSON records: search results, work metadata,
 * cover galleries, chapter lists and chapter page lists. Each entry point parses the raw body and
 * reads its "data" member. It checks sizes, identifiers and links between records, and throws
 * IOException instead of returning partial data. search runs every kept card through work, and
 * gallery, chapters and pages each stand alone. All methods are static, and there is no shared
 * state beyond the sets passed between helpers.
 */
package me.zaza.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MangaLibData {
    /**
     * Rejects a body with more than 100 cards before any filtering, so a large response fails even
     * if most of its cards would be skipped. Only cards with site 1 and model "manga" are kept,
     * and one card failing work's checks aborts the whole search.
     */
    static JSONArray search(String json) throws Exception {
        JSONArray cards = new JSONObject(json).getJSONArray("data");
        if (cards.length() > 100) throw new IOException("Слишком большой ответ поиска");
        JSONArray array = new JSONArray();
        for (int index = 0; index < cards.length(); index++) {
            JSONObject card = cards.getJSONObject(index);
            if (card.optInt("site") != 1 || !"manga".equals(card.optString("model"))) continue;
            array.put(work(card));
        }
        return array;
    }

    static JSONObject work(JSONObject card) throws Exception {
        // The slug must start with the card id followed by "--": id 123 accepts "123--title" but
        // rejects "12--title". getLong throws when the id is missing or not numeric.
        String slug = card.getString("slug_url");
        if (!MangaLibUrls.slug(slug) || card.getLong("id") < 1 || !slug.startsWith(card.getLong("id") + "--")
                || card.optInt("site") != 1) throw new IOException("Некорректная карточка MangaLib");
        // Prefers the trimmed rus_name. Otherwise it uses the untrimmed name, or the slug when
        // name is absent or null.
        String title = card.optString("rus_name").trim();
        if (title.isEmpty()) title = card.optString("name", slug);
        if (title.length() > 2000) throw new IOException("Слишком длинное название");
        // The same title fills both title and workTitle, and the numeric id is stored as a string.
        JSONObject work = new JSONObject().put("url", "https://mangalib.me/ru/manga/" + slug)
                .put("title", title).put("workTitle", title).put("sourceId", "mangalib")
                .put("sourceExternalId", String.valueOf(card.getLong("id"))).put("contentKind", "IMAGE")
                .put("language", "ru").put("metadataSourceSchema", 1);
        JSONObject type = card.optJSONObject("type");
        if (type != null) work.put("kind", type.optString("label"));
        JSONObject cover = card.optJSONObject("cover");
        if (cover != null) {
            String candidate = cover.optString("default");
            if (MangaLibUrls.image(candidate)) work.put("cover", candidate)
                    .put("catalogCover", candidate);
        }
        // The insertion-ordered set keeps the first-seen order and drops duplicates.
        // alternativeName also skips the chosen title, so a rus_name used as title is not repeated
        // here.
        LinkedHashSet<String> alternatives = new LinkedHashSet<>();
        for (String key : new String[]{"name", "eng_name", "rus_name"}) {
            alternativeName(alternatives, card.opt(key), title);
        }
        JSONArray other = card.optJSONArray("otherNames");
        // Reads at most the first 64 otherNames entries, and alternativeName separately caps the
        // set at 64 names.
        if (other != null) for (int index = 0; index < Math.min(64, other.length()); index++) {
            alternativeName(alternatives, other.opt(index), title);
        }
        work.put("alternativeTitles", new JSONArray(alternatives));
        JSONObject status = card.optJSONObject("status");
        if (status != null) work.put("siteStatus", status.optString("label"))
                .put("publicationStatus", status.optString("label"));
        // Any one of these arrays over 200 entries rejects the whole card. getJSONObject throws on
        // a non-object entry, empty names are skipped and duplicates are kept.
        for (String key : new String[]{"genres", "tags", "authors", "artists"}) {
            JSONArray source = card.optJSONArray(key);
            if (source == null) continue;
            if (source.length() > 200) throw new IOException("Слишком много меток");
            JSONArray values = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                String value = source.getJSONObject(index).optString("name");
                if (!value.isEmpty()) values.put(value);
            }
            work.put(key, values);
        }
        JSONObject scanlateStatus = card.optJSONObject("scanlateStatus");
        if (scanlateStatus != null && !scanlateStatus.optString("label").trim().isEmpty()) {
            work.put("translationStatus", scanlateStatus.optString("label"));
        }
        // Each pair maps a source key to an output key, for example teams to translators.
        // Non-object items and names that are blank or over 2000 characters are skipped,
        // duplicates are merged, and the output key is left out when no names survive.
        for (String[] relation : new String[][]{{"publisher", "publishers"}, {"teams", "translators"},
                {"format", "formats"}}) {
            JSONArray source = card.optJSONArray(relation[0]);
            if (source == null) continue;
            if (source.length() > 200) throw new IOException("Too many source metadata values");
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) continue;
                String value = item.optString("name").trim();
                if (!value.isEmpty() && value.length() <= 2000) values.add(value);
            }
            if (!values.isEmpty()) work.put(relation[1], new JSONArray(values));
        }
        String release = card.optString("releaseDateString").trim();
        // Falls back to releaseDate only when releaseDateString is blank. A value over 160
        // characters is dropped rather than rejected.
        if (release.isEmpty()) release = card.optString("releaseDate").trim();
        if (!release.isEmpty() && release.length() <= 160) work.put("releaseDate", release);
        if (card.has("summary")) {
            StringBuilder description = new StringBuilder();
            summary(card.opt("summary"), description, 0);
            // The final trim removes the newline that summary adds after the last paragraph.
            if (description.length() > 0) work.put("description", description.toString().trim());
        }
        return work;
    }

    /**
     * The cover from CatalogCoverPolicy.url(detail) goes in first, so it leads the gallery and
     * later copies of the same image are dropped through seen. More than 512 images rejects the
     * response, and null items are passed on for addCover to ignore.
     */
    static JSONArray gallery(String json, JSONObject detail) throws Exception {
        JSONArray images = new JSONObject(json).getJSONArray("data");
        if (images.length() > 512) throw new IOException("Слишком много обложек");
        JSONArray gallery = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        addCover(gallery, seen, new JSONObject().put("default",
                CatalogCoverPolicy.url(detail)));
        for (int index = 0; index < images.length(); index++) {
            JSONObject item = images.optJSONObject(index);
            addCover(gallery, seen, item == null ? null : item.optJSONObject("cover"));
        }
        return gallery;
    }

    /**
     * url prefers "orig" and preview prefers "default", each falling back to the other. If orig
     * fails MangaLibUrls.image and default passes, both fields become default. An entry is skipped
     * when its url still fails the check or was already added.
     */
    static void addCover(JSONArray gallery, Set<String> seen, JSONObject cover)
            throws Exception {
        if (cover == null) return;
        String origin = cover.optString("orig");
        if (!MangaLibUrls.image(origin)) origin = cover.optString("default");
        String preview = cover.optString("default");
        if (!MangaLibUrls.image(preview)) preview = origin;
        if (!MangaLibUrls.image(origin) || !seen.add(origin)) return;
        gallery.put(new JSONObject().put("url", origin).put("preview", preview));
    }

    static void alternativeName(Set<String> names, Object value, String primary) {
        // Non-string values are ignored and nothing is added once 64 names are held. A name the
        // set rejects as a duplicate does not use up the cap.
        if (!(value instanceof String) || names.size() >= 64) return;
        String name = ((String) value).trim();
        if (name.isEmpty() || name.length() > 2000 || name.equals(primary)) return;
        names.add(name);
    }

    /**
     * Walks a rich-text tree depth-first, appending text in document order. Throws past depth 12
     * or once output exceeds 64,000 characters on entry to a node.
     */
    static void summary(Object value, StringBuilder output, int depth) throws Exception {
        if (depth > 12 || output.length() > 64_000) {
            throw new IOException("Слишком большое описание");
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.length() > 64_000) throw new IOException("Слишком большое описание");
            // Plain string values go through ZazaSource.text, while "text" members of objects
            // below are appended unchanged.
            output.append(ZazaSource.text(text));
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("text")) {
                // getString throws when "text" exists but is not a string.
                String text = object.getString("text");
                if (output.length() + text.length() > 64_000) {
                    throw new IOException("Слишком большое описание");
                }
                output.append(text);
            }
            JSONArray content = object.optJSONArray("content");
            if (content != null) {
                if (content.length() > 1_000) throw new IOException("Слишком большое описание");
                for (int index = 0; index < content.length(); index++) {
                    summary(content.opt(index), output, depth + 1);
                }
                // A newline follows only paragraph nodes that have a content array.
                if ("paragraph".equals(object.optString("type"))) output.append('\n');
            }
        }
    }

    /**
     * Each chapter becomes one entry per translation branch. Branch ids must be positive and
     * unique across the whole list, not just within one chapter. branches_count must equal the
     * actual 1 to 100 branches, or the list is treated as incomplete.
     */
    static JSONArray chapters(String json, String slug) throws Exception {
        JSONArray input = new JSONObject(json).getJSONArray("data");
        if (input.length() > 20_000) throw new IOException("Слишком большой список глав");
        JSONArray output = new JSONArray();
        Set<String> identifiers = new HashSet<>();
        for (int chapterIndex = 0; chapterIndex < input.length(); chapterIndex++) {
            JSONObject chapter = input.getJSONObject(chapterIndex);
            JSONArray branches = chapter.getJSONArray("branches");
            if (branches.length() < 1 || branches.length() > 100
                    || chapter.getInt("branches_count") != branches.length()) {
                throw new IOException("Источник вернул неполные варианты глав");
            }
            for (int branchIndex = 0; branchIndex < branches.length(); branchIndex++) {
                JSONObject branch = branches.getJSONObject(branchIndex);
                long chapterId = branch.getLong("id");
                if (chapterId < 1 || !identifiers.add(String.valueOf(chapterId))) {
                    throw new IOException("Повтор или некорректный ID главы");
                }
                // A null branch_id becomes the empty string, which is used both in the chapter URL
                // and as translationBranch.
                String branchValue = branch.isNull("branch_id") ? ""
                        : String.valueOf(branch.getLong("branch_id"));
                String volume = chapter.getString("volume");
                String number = chapter.getString("number");
                JSONArray source = branch.optJSONArray("teams");
                List<String> teams = new ArrayList<>();
                if (source != null) {
                    for (int index = 0; index < source.length(); index++) {
                        String name = source.getJSONObject(index).optString("name");
                        if (!name.isEmpty()) teams.add(name);
                    }
                }
                // Volume "1", number "5", name "Start" and teams A and B give "Том 1 · Глава 5 ·
                // Start · A, B".
                String title = "Том " + volume + " · Глава " + number;
                String name = chapter.optString("name");
                if (!name.isEmpty()) title += " · " + name;
                if (!teams.isEmpty()) title += " · " + String.join(", ", teams);
                output.put(new JSONObject()
                        .put("url", MangaLibUrls.chapter(slug, volume, number, branchValue))
                        .put("title", title).put("sourceId", "mangalib")
                        .put("sourceContentId", String.valueOf(chapterId))
                        .put("translationBranch", branchValue)
                        .put("translationTeams", new JSONArray(teams))
                        .put("contentKind", "IMAGE")
                        .put("work", "https://mangalib.me/ru/manga/" + slug));
            }
        }
        return output;
    }

    /**
     * Returns true when links is absent or its next is null or empty, so any non-empty next means
     * more results remain.
     */
    static boolean completeList(JSONObject envelope) {
        JSONObject links = envelope.optJSONObject("links");
        return links == null || links.isNull("next") || links.optString("next").isEmpty();
    }

    static JSONObject pages(String json, String url, String server) throws Exception {
        return pages(json, url, server, false);
    }

    static JSONObject pages(String json, String url, String server, boolean restrictedAllowed) throws Exception {
        // The server must be exactly this host and must also pass MangaLibUrls.image with a
        // trailing slash.
        if (!MangaLibUrls.image(server + "/") ||
                !"https://img3.cdnlibs.org".equals(server)) {
            throw new IOException("Сервер изображений не разрешён");
        }
        JSONObject data = new JSONObject(json).getJSONObject("data");
        // The manga id is the slug prefix before "--". The volume and number are the URL segments
        // with their first character dropped. All three must match the response, or it belongs to
        // another chapter.
        String[] url_parts = MangaLibUrls.parts(MangaLibUrls.chapter(url));
        if (data.getLong("manga_id") != Long.parseLong(url_parts[2].split("--", 2)[0]) ||
                !url_parts[4].substring(1).equals(data.getString("volume")) ||
                !url_parts[5].substring(1).equals(data.getString("number"))) {
            throw new IOException("Ответ принадлежит другой главе");
        }
        // A null branch_id compares as the empty string, matching a URL without a branch.
        if (!MangaLibUrls.branch(url).equals(data.isNull("branch_id")
                ? "" : String.valueOf(data.getLong("branch_id")))) {
            throw new IOException("Ветка перевода изменилась");
        }
        entitlement(data, restrictedAllowed);
        JSONArray source = data.getJSONArray("pages");
        if (source.length() < 1 || source.length() > 1_000) {
            throw new IOException("Некорректное число страниц");
        }
        JSONArray pages = new JSONArray();
        Set<Long> identifiers = new HashSet<>();
        // Every page must have a relative path under //manga/ with no "..", be neither external
        // nor chunked, and carry the response's chapter id and a unique page id. Its slug must
        // equal its 1-based position, so the third page needs slug 3, and its dimensions must be
        // positive. One bad page rejects the whole chapter.
        for (int index = 0; index < source.length(); index++) {
            JSONObject page = source.getJSONObject(index);
            String value = page.getString("url");
            if (!value.matches("//manga/[a-zA-Z0-9_-]+/chapters/[a-zA-Z0-9_.-]+/[a-zA-Z0-9_.-]+")
                    || value.contains("..") || page.optInt("external") != 0
                    || page.optInt("chunks", 1) != 1
                    || page.getLong("chapter_id") != data.getLong("id")
                    || !identifiers.add(page.getLong("id"))
                    || page.getInt("slug") != index + 1
                    || page.getInt("width") < 1 || page.getInt("height") < 1) {
                throw new IOException("Не удалось проверить порядок страниц");
            }
            // Output index is 0-based, and the relative path is appended to the fixed server.
            pages.put(new JSONObject().put("index", index).put("url", server + value)
                    .put("width", page.getInt("width")).put("height", page.getInt("height")));
        }
        // expected equals the number of pages listed, and complete is always true because any gap
        // would have thrown.
        return new JSONObject().put("url", MangaLibUrls.chapter(url))
                .put("sourceId", "mangalib")
                .put("sourceContentId", String.valueOf(data.getLong("id")))
                .put("contentKind", "IMAGE").put("expected", pages.length())
                .put("complete", true).put("pages", pages);
    }

    static void entitlement(JSONObject data, boolean restrictedAllowed) throws Exception {
        // expired_type, when present, must be an integral number from 0 to 2. The double
        // comparison rejects values such as 1.5 that getInt would truncate.
        if (data.has("expired_type")
                && (!(data.get("expired_type") instanceof Number)
                || data.getInt("expired_type") < 0
                || data.getInt("expired_type") > 2
                || data.getDouble("expired_type") != data.getInt("expired_type"))) {
            throw new IOException("unknown_chapter_access");
        }
        JSONObject restricted = data.optJSONObject("restricted_view");
        JSONObject bundle = data.optJSONObject("bundle");
        // restricted_view and bundle must each be an object, null or absent, and is_open must be a
        // Boolean when present.
        if ((!data.isNull("restricted_view") && restricted == null)
                || (!data.isNull("bundle") && bundle == null)) {
            throw new IOException("invalid_chapter_access");
        }
        if (restricted != null && restricted.has("is_open")
                && !(restricted.opt("is_open") instanceof Boolean)) {
            throw new IOException("invalid_chapter_access");
        }
        boolean restrictedView = restricted != null && Boolean.TRUE.equals(restricted.opt("is_open"));
        // Throws when expired_type is non-zero unless restrictedAllowed is set and restricted_view
        // is open, when a bundle exists but is not open, or when publish_at is non-empty. With
        // expired_type 1 and restrictedAllowed false it throws even if is_open is true, and a
        // missing expired_type counts as 0.
        if ((data.optInt("expired_type") != 0
                && (!restrictedAllowed || !restrictedView))
                || (bundle != null && !Boolean.TRUE.equals(bundle.opt("is_open")))
                || (!data.isNull("publish_at")
                && !data.optString("publish_at").isEmpty())) {
            throw new IOException("Глава требует проверки доступа на сайте");
        }
    }

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private MangaLibData() {}
}
