/*
 * Recognises the library's saved-rule settings keys and checks a proposed value for one of them,
 * rejecting anything malformed or oversized.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubSavedRules {
    static final String SMART = "librarySmartSelections";
    static final String ACTIVE = "librarySmartActive";

    static boolean setting(String key) {
        return key.equals("libraryCompoundRule") || key.equals(SMART) || key.equals(ACTIVE);
    }

    static boolean valid(String key, Object value) {
        if (!(value instanceof String)) return false;
        String text = (String) value;
        if (text.length() > 256_000) return false;
        try {
            // An empty string is valid for all three keys; any other text must first be at most
            // 256000 characters.
            if (text.isEmpty()) return true;
            // The active selection must be at most 80 characters and contain no control
            // characters; the (?s) flag lets the pattern see past line breaks.
            if (key.equals(ACTIVE)) return text.length() <= 80 && !text.matches("(?s).*\\p{Cntrl}.*");
            if (key.equals("libraryCompoundRule")) return HubLibraryFilters.valid(new JSONObject(text));
            // Saved selections must be a JSON array of at most 256 rules, each with an id of at
            // most 80 characters and a name of at most 160. Any embedded compound filter is
            // checked too, and any parse failure makes the value invalid.
            JSONArray array = new JSONArray(text);
            if (array.length() > 256) return false;
            for (int i = 0; i < array.length(); ++i) {
                JSONObject rule = array.getJSONObject(i);
                if (rule.optString("id").length() > 80 || rule.optString("name").length() > 160) return false;
                JSONObject filters = rule.optJSONObject("filters");
                if (filters != null && filters.has("compound") && !HubLibraryFilters.valid(filters.getJSONObject("compound"))) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
