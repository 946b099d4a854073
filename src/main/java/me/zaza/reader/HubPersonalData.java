/*
 * Shape rules for the personal data that HubPersonalSync stores and exchanges with the cloud:
 * saved library rules (SmartSelections rows) and per-work metadata overrides. rule and ruleId
 * check a rule row, metadata checks one override value for its field, and metadataKey and
 * metadataIdentity build and split the cloud key "metadata:<field>:<work>".
 */
package me.zaza.reader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubPersonalData {
    /**
     * The override fields, the same list as HubWorkModel.FIELDS.
     */
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList(HubWorkModel.FIELDS));
    /**
     * Override fields whose value is a list of strings; every other field holds one string.
     */
    static final Set<String> LISTS = new HashSet<>(Arrays.asList(
            "alternativeTitles", "genres", "tags", "authors"));

    private HubPersonalData() {}

    /**
     * Built-in preset ids such as "reading-news" and UUIDs both pass; the id becomes part of a
     * LocalState key, so it is limited to letters, digits, "_" and "-".
     */
    static boolean ruleId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /**
     * A rule needs a valid id and a non-blank name of at most 160 characters; preset, pinned,
     * filters and order are optional but must have their types when present, and the whole row is
     * limited to 64 KiB of JSON.
     */
    static boolean rule(JSONObject rule) {
        if (rule == null || !ruleId(rule.optString("id"))) return false;
        Object name = rule.opt("name");
        if (!(name instanceof String) || ((String) name).trim().isEmpty()
                || ((String) name).length() > 160) return false;
        if (rule.has("preset") && !(rule.opt("preset") instanceof String)) return false;
        if (rule.has("pinned") && !(rule.opt("pinned") instanceof Boolean)) return false;
        if (rule.has("filters") && !(rule.opt("filters") instanceof JSONObject)) return false;
        if (rule.has("order") && (!(rule.opt("order") instanceof Number)
                || rule.optLong("order") < 0 || rule.optLong("order") > 100_000)) return false;
        return rule.toString().length() <= 64 * 1024;
    }

    /**
     * A list field takes 0 to 200 non-blank strings of at most 500 characters each; any other
     * known field takes one string of at most 20,000 characters. Unknown fields fail.
     */
    static boolean metadata(String field, Object value) {
        if (!FIELDS.contains(field)) return false;
        if (LISTS.contains(field)) {
            if (!(value instanceof JSONArray)) return false;
            JSONArray items = (JSONArray) value;
            if (items.length() > 200) return false;
            for (int index = 0; index < items.length(); index++) {
                Object item = items.opt(index);
                if (!(item instanceof String) || ((String) item).trim().isEmpty()
                        || ((String) item).length() > 500) return false;
            }
            return true;
        }
        return value instanceof String && ((String) value).length() <= 20_000;
    }

    /**
     * The field goes first because it never contains ':', so metadataIdentity can split the key
     * back even though the work URL does.
     */
    static String metadataKey(String work, String field) {
        return "metadata:" + field + ":" + work;
    }

    /**
     * Returns {work, field}; a key that is not "metadata:<field>:<work>" gives two empty strings.
     */
    static String[] metadataIdentity(String key) {
        if (key == null || !key.startsWith("metadata:")) return new String[]{"", ""};
        String rest = key.substring("metadata:".length());
        int split = rest.indexOf(':');
        if (split < 1) return new String[]{"", ""};
        return new String[]{rest.substring(split + 1), rest.substring(0, split)};
    }
}
