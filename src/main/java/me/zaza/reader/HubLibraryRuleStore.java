/*
 * Reads and writes the compound category rule as a JSON string in the app preferences under
 * HubLibraryFilters.KEY.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONObject;

/** Stores the local compound category rule in the app settings. */
final class HubLibraryRuleStore {
    static JSONObject load(Context context) {
        // A missing or unparsable value gives an empty rule, which matches accepts for every work.
        try { return new JSONObject(AppSettings.prefs(context).getString(HubLibraryFilters.KEY, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void save(Context context, JSONObject rule) {
        AppSettings.prefs(context).edit().putString(HubLibraryFilters.KEY, rule.toString()).apply();
    }
}
