/*
 * Builds and checks a paired bookmark record that joins two works, stored under the "bookmarks:"
 * kind plus a SHA-256 id that is the same whichever work is named first. data() puts the two works
 * in order, copies both links and rejects any result that valid() refuses, so every stored record
 * passes the same check. The helpers find a link by work, check that only one link comes from a
 * work's source, compare two proofs by canonical form, map folder names to four fixed categories,
 * and look up default folders by category.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canonical source-linked bookmark records. */
final class LinkedBookmarkData {
    static final String KIND = "bookmarks:";

    /**
     * The two works are sorted before hashing, so id(a, b) and id(b, a) hash the same text and
     * give the same 64-character lowercase hex string.
     */
    static String id(String left, String right) {
        try {
            String lower = left.compareTo(right) < 0 ? left : right;
            String higher = left.compareTo(right) < 0 ? right : left;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("skazka:source-bookmarks:v1\n" + lower + "\n" + higher).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException("bookmark_identity", e); }
    }

    /**
     * When left sorts after right, the links swap along with the works, so firstLink always stays
     * with the lower work; both links are deep copies made by reparsing their JSON text.
     */
    static JSONObject data(
            String left, String right, JSONObject firstLink, JSONObject secondLink, String category
    ) throws Exception {
        boolean ordered = left.compareTo(right) < 0;
        JSONObject out = new JSONObject()
                .put("first", ordered ? left : right).put("second", ordered ? right : left)
                .put("firstLink", new JSONObject((ordered ? firstLink : secondLink).toString()))
                .put("secondLink", new JSONObject((ordered ? secondLink : firstLink).toString()))
                .put("category", category);
        if (!valid(KIND + id(left, right), out))
            throw new IOException("invalid_linked_bookmark");
        return out;
    }

    /**
     * A record passes only with exactly five fields and a key that matches its own pair, with
     * first strictly below second (equal works fail), and with a category of 1 to 80 characters
     * and no control characters. Each link must point at the other work, both must agree on
     * numberingConfirmed, and their variants must mirror each other. Each link must also pass
     * SourceLinkData.valid for its owning work. A missing field or a wrong type throws, which
     * gives false.
     */
    static boolean valid(String key, JSONObject record) {
        try {
            if (record == null || record.length() != 5) return false;
            String first = record.getString("first");
            String second = record.getString("second");
            String category = record.getString("category");
            if (!key.equals(KIND + id(first, second))
                    || first.compareTo(second) >= 0
                    || category.isEmpty() || category.length() > 80
                    || category.chars().anyMatch(Character::isISOControl)) return false;
            JSONObject firstLink = record.getJSONObject("firstLink");
            JSONObject secondLink = record.getJSONObject("secondLink");
            return second.equals(firstLink.getString("work"))
                    && first.equals(secondLink.getString("work"))
                    && firstLink.getBoolean("numberingConfirmed")
                    == secondLink.getBoolean("numberingConfirmed")
                    && firstLink.getString("sourceVariant").equals(secondLink.getString("targetVariant"))
                    && firstLink.getString("targetVariant").equals(secondLink.getString("sourceVariant"))
                    && SourceLinkData.valid(first, new JSONArray().put(firstLink))
                    && SourceLinkData.valid(second, new JSONArray().put(secondLink));
        } catch (Exception e) { return false; }
    }

    /**
     * Counts the links whose work has the same source as the given work. It is true only when
     * exactly one matches and that link names this exact work, so two links from one source give
     * false.
     */
    static boolean unique(JSONArray links, String work) {
        String source = SourceLinkData.source(work);
        int same = 0;
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && source.equals(SourceLinkData.source(link.optString("work")))) same++;
        }
        return same == 1 && link(links, work) != null;
    }

    static JSONObject link(JSONArray links, String work) {
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && work.equals(link.optString("work"))) return link;
        }
        return null;
    }

    /**
     * A null on either side always gives false.
     */
    static boolean sameProof(JSONObject left, JSONObject right) {
        return left != null && right != null
                && SkazkaCloudData.canonical(left).equals(SkazkaCloudData.canonical(right));
    }

    static String standardCategory(String raw) {
        // The input is trimmed, lowercased and has its whitespace runs collapsed, so "  Plan   To
        // Read " becomes "plan to read" and maps to "Буду читать"; any unknown or null name gives
        // "".
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (Arrays.asList("читаю", "в процессе", "reading", "watching").contains(value))
            return "Читаю";
        if (Arrays.asList("буду читать", "в планах", "plan to read", "planned", "planning").contains(value))
            return "Буду читать";
        if (Arrays.asList("отложено", "отложенные", "on hold", "paused").contains(value))
            return "Отложено";
        if (Arrays.asList("прочитано", "completed", "complete", "finished").contains(value))
            return "Прочитано";
        return "";
    }

    /**
     * Folders with customLabel set are skipped. A category is kept only when exactly one folder
     * maps to it, so two "Reading" folders leave "Читаю" out entirely. The result maps folder id
     * to category, and a malformed entry throws.
     */
    static JSONObject defaults(JSONArray folders) throws Exception {
        LinkedHashMap<String, List<String>> folderIds = new LinkedHashMap<>();
        if (folders != null) for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            if (folder.optBoolean("customLabel")) continue;
            String category = standardCategory(folder.optString("name"));
            if (!category.isEmpty()) folderIds.computeIfAbsent(category, ignored -> new ArrayList<>())
                    .add(folder.getString("id"));
        }
        JSONObject defaults = new JSONObject();
        for (Map.Entry<String, List<String>> entry : folderIds.entrySet())
            if (entry.getValue().size() == 1) defaults.put(entry.getValue().get(0), entry.getKey());
        return defaults;
    }

    /**
     * Reverse lookup that gives "" when no folder or more than one folder carries the category, so
     * the caller never gets an ambiguous pick.
     */
    static String folder(JSONObject defaults, String category) {
        if (defaults == null) return "";
        Iterator<String> keys = defaults.keys();
        String found = "";
        while (keys.hasNext()) {
            String folder = keys.next();
            if (category.equals(defaults.optString(folder))) {
                if (!found.isEmpty()) return "";
                found = folder;
            }
        }
        return found;
    }

    private LinkedBookmarkData() {}
}
