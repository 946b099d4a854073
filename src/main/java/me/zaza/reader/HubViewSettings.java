/*
 * Keeps each account's library, downloads and news view filters as one validated record in
 * LocalState, and mirrors the library part into the SharedPreferences the library screen reads.
 * initialize must run once per owner before reads or writes. Under LocalState.LOCK it moves legacy
 * preferences or the guest record into the owner's record. Writes go through save, which rebuilds
 * the record with HubViewFilterData.withSection, skips unchanged content, and queues a pending
 * cloud mutation when sync is enabled. accept installs a record received for the current owner,
 * then restoreLibrary copies it back into the preferences.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubViewSettings {
    /**
     * PREFIX plus the owner holds the record, PREFIX plus "ready:" plus the owner marks
     * initialization, and PREFIX plus "legacy-owner" records who received the legacy preferences.
     */
    static final String PREFIX = "view-settings:";
    static final String EVENT = "cloud:view-filters:";
    /**
     * STRINGS and PREF_STRINGS are parallel by index, as are NUMBERS and PREF_NUMBERS.
     * restoreLibrary relies on category and status being the first two entries.
     */
    static final String[] STRINGS = {"category", "status", "kind", "tag", "language", "source"};
    static final String[] PREF_STRINGS = {"libraryCategory", "libraryStatusFilter",
            "libraryKindFilter", "libraryTagFilter", "libraryLanguageFilter",
            "librarySourceFilter"};
    static final String[] NUMBERS = {"download", "unread", "news", "sort", "mode"};
    static final String[] PREF_NUMBERS = {"libraryDownloadFilter", "libraryUnreadFilter",
            "libraryNewFilter", "librarySort", "libraryMode"};

    /**
     * With no user ID the owner is "guest", so signed-out use gets its own record. save maps
     * "guest" back to an empty cloud owner.
     */
    static String owner(Context context) {
        String user = new SkazkaAccountStore(context).userId();
        return user.isEmpty() ? "guest" : user;
    }

    static SharedPreferences home(Context context) {
        return context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    static JSONObject snapshot(Context context) {
        JSONObject value = new LocalState(context).get(PREFIX + owner(context));
        // A missing or invalid stored record reads as an empty object, so callers never see a
        // record that fails validation.
        return HubViewFilterData.valid(value) ? value : new JSONObject();
    }

    static JSONObject section(Context context, String name) {
        JSONObject value = snapshot(context).optJSONObject(name);
        return value == null ? new JSONObject() : value;
    }

    static void initialize(Context context) {
        LocalState state = new LocalState(context);
        String owner = owner(context);
        String initialized = PREFIX + "ready:" + owner;
        // The marker is checked once without the lock for the common case and again inside it, so
        // two threads cannot both run the migration.
        if (state.contains(initialized)) return;
        synchronized (LocalState.LOCK) {
            if (state.contains(initialized)) return;
            try {
                String legacyOwner = state.get(PREFIX + "legacy-owner").optString("owner");
                JSONObject migrated = new JSONObject();
                // An empty legacy owner means the old preferences have never been migrated. They
                // go into the library section only if some value differs from its default, so an
                // untouched install stores nothing.
                if (legacyOwner.isEmpty()) {
                    SharedPreferences prefs = home(context);
                    JSONObject library = new JSONObject();
                    boolean active = false;
                    for (int index = 0; index < STRINGS.length; index++) if (prefs.contains(PREF_STRINGS[index])) {
                        String value = prefs.getString(PREF_STRINGS[index], "");
                        library.put(STRINGS[index], value);
                        // A string counts as active when it is neither empty nor "Все"; below, a
                        // number counts when it is non-zero.
                        active |= !value.isEmpty() && !value.equals("Все");
                    }
                    for (int index = 0; index < NUMBERS.length; index++) if (prefs.contains(PREF_NUMBERS[index])) {
                        int value = prefs.getInt(PREF_NUMBERS[index], 0);
                        library.put(NUMBERS[index], value);
                        active |= value != 0;
                    }
                    JSONObject rule = HubLibraryRuleStore.load(context);
                    if (rule.length() > 0) {
                        library.put("rule", rule);
                        active = true;
                    }
                    // withSection validates the migrated values. A legacy string over 160
                    // characters, or one with a control character, throws and ends as
                    // IllegalStateException.
                    if (active) migrated = HubViewFilterData.withSection(null, "library", library);
                } else if (legacyOwner.equals("guest") && !owner.equals("guest")) {
                    // Carry the guest settings over to the signed-in account.
                    migrated = state.get(PREFIX + "guest");
                }
                // A migrated record never replaces one the owner already has. An empty migrated
                // object fails valid because it lacks schema, so nothing is written in that case.
                if (!state.contains(PREFIX + owner) && HubViewFilterData.valid(migrated))
                    state.put(PREFIX + owner, migrated);
                state.put(initialized, new JSONObject().put("ready", true));
                // Recording the current owner here means the legacy preferences migrate once.
                // Guest settings carry over only to the first account that signs in after the
                // guest held them.
                if (legacyOwner.isEmpty() || legacyOwner.equals("guest") && !owner.equals("guest"))
                    state.put(PREFIX + "legacy-owner", new JSONObject().put("owner", owner));
            } catch (Exception failure) {
                // If the failure happens before the ready marker is written, the next call runs
                // the migration again.
                throw new IllegalStateException("view_settings_migration", failure);
            }
        }
    }

    static void save(Context context, String section, JSONObject body) {
        initialize(context);
        String owner = owner(context);
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            try {
                // The owner was read before the lock was taken. If the account changed in between,
                // the write is dropped, so one account's snapshot is never stored under another
                // account's key.
                if (!owner.equals(owner(context))) return;
                JSONObject old = snapshot(context);
                JSONObject next = HubViewFilterData.withSection(old, section, body);
                // Canonical forms are compared, so a save that changes nothing writes nothing,
                // queues no mutation and returns before kick.
                if (SkazkaCloudData.canonical(old).equals(SkazkaCloudData.canonical(next))) return;
                // The record and the pending "settings:reader" mutation are written in one
                // transaction. No mutation is queued while SkazkaCloudSync.APPLYING is set or
                // while sync is disabled for this owner.
                state.transaction(() -> {
                    state.put(PREFIX + owner, next);
                    String cloudOwner = owner.equals("guest") ? "" : owner;
                    if (!SkazkaCloudSync.APPLYING.get()
                            && SkazkaCloudSync.enabled(context, cloudOwner)) {
                        JSONObject item = SkazkaCloudSync.mutation(state,
                                cloudOwner, "settings:reader",
                                SkazkaCloudExtras.global(context), false, false,
                                System.currentTimeMillis());
                        state.put(SkazkaCloudSync.pendingPrefix(cloudOwner)
                                + "settings:reader", item);
                    }
                });
            } catch (Exception failure) {
                // Any failure is rethrown as IllegalArgumentException. A body that fails
                // validation throws in withSection, before anything is written.
                throw new IllegalArgumentException("invalid_view_filters", failure);
            }
        }
        // This runs outside the lock and only after a write was attempted.
        SkazkaCloudSync.kick(context);
    }

    static void restoreLibrary(Context context) {
        initialize(context);
        JSONObject library = section(context, "library");
        SharedPreferences.Editor editor = home(context).edit();
        // A missing key resets its preference to a default: "Все" for category and status (indexes
        // 0 and 1), an empty string for the other texts, and 0 for numbers. A missing library
        // section therefore clears every filter.
        for (int index = 0; index < STRINGS.length; index++)
            editor.putString(PREF_STRINGS[index], library.optString(
                    STRINGS[index], index < 2 ? "Все" : ""));
        for (int index = 0; index < NUMBERS.length; index++)
            editor.putInt(PREF_NUMBERS[index], library.optInt(NUMBERS[index]));
        String owner = owner(context);
        String previousOwner = AppSettings.prefs(context)
                .getString("viewFiltersMirrorOwner", "");
        // When the account differs from the one last mirrored, the saved query, scroll anchor and
        // continue position are removed, so one account's place in the library is not shown to
        // another.
        if (!owner.equals(previousOwner))
            editor.remove("libraryQuery").remove("libraryAnchor")
                    .remove("libraryTop").remove("libraryContinueWork")
                    .remove("libraryContinueIndex");
        editor.apply();
        // Mirror the compound rule and smart selection into the app settings.
        JSONObject rule = library.optJSONObject("rule");
        // An absent rule is written as "{}" and an absent selection as an empty string.
        AppSettings.prefs(context).edit()
                .putString("viewFiltersMirrorOwner", owner)
                .putString("libraryCompoundRule", rule == null ? "{}" : rule.toString())
                .putString("librarySmartActive", library.optString("selection", ""))
                .apply();
    }

    static void saveLibrary(LibraryUi ui) {
        try {
            // The body gathers the UI's current filters, the rule from HubLibraryRuleStore and the
            // smart selection from the app settings mirror.
            JSONObject body = new JSONObject()
                    .put("category", ui.category)
                    .put("status", ui.statusFilter)
                    .put("kind", ui.kindFilter)
                    .put("tag", ui.tagFilter)
                    .put("language", ui.languageFilter)
                    .put("source", ui.sourceFilter)
                    .put("download", ui.downloadFilter)
                    .put("unread", ui.unreadFilter)
                    .put("news", ui.newFilter)
                    .put("sort", ui.sort)
                    .put("mode", ui.libraryMode)
                    .put("rule", HubLibraryRuleStore.load(ui.activity))
                    .put("selection", AppSettings.prefs(ui.activity)
                            .getString("librarySmartActive", ""));
            // The signature combines owner and canonical content. An identical state for the same
            // account is not saved twice, while the same filters under a different account are
            // still saved.
            String change = owner(ui.activity) + ":" + SkazkaCloudData.canonical(body);
            if (change.equals(ui.filtersSavedSignature)) return;
            ui.filtersSavedSignature = change;
            // Only write when a filter is set or a saved record already exists.
            boolean active = ui.downloadFilter != 0 || ui.unreadFilter != 0
                    || ui.newFilter != 0 || ui.sort != 0 || ui.libraryMode != 0
                    || !ui.sourceFilter.isEmpty() || !ui.kindFilter.isEmpty()
                    || !ui.tagFilter.isEmpty() || !ui.languageFilter.isEmpty()
                    || !ui.category.equals("Все")
                    || !ui.statusFilter.equals("Все")
                    || body.getJSONObject("rule").length() > 0;
            // An existing library section is overwritten even when everything is back at its
            // default, so a reset is stored. A selection on its own does not make the state
            // active.
            if (active || section(ui.activity, "library").length() > 0)
                save(ui.activity, "library", body);
        } catch (JSONException failure) {
            throw new IllegalArgumentException("invalid_view_filters", failure);
        }
    }

    static String downloadFilter(Context context) {
        initialize(context);
        String value = section(context, "downloads").optString("filter", "Все");
        // Returns "Все" when there is no downloads section or its value is not an allowed filter.
        return HubViewFilterData.DOWNLOADS.contains(value) ? value : "Все";
    }

    static void downloadFilter(Context context, String value) {
        try {
            // A value outside HubViewFilterData.DOWNLOADS fails validation inside save and
            // surfaces as IllegalArgumentException.
            save(context, "downloads", new JSONObject().put("filter", value));
        } catch (JSONException failure) {
            throw new IllegalArgumentException(failure);
        }
    }

    static Set<String> newsSources(Context context) {
        initialize(context);
        JSONArray list = section(context, "news").optJSONArray("sources");
        Set<String> out = new LinkedHashSet<>();
        // LinkedHashSet keeps the stored order of the sources.
        if (list != null) for (int index = 0; index < list.length(); index++)
            out.add(list.optString(index));
        return out;
    }

    static void newsSources(Context context, Set<String> value) {
        try {
            // The array follows the set's iteration order. An empty string in the set fails
            // validation, while an empty set is stored as an empty list.
            save(context, "news", new JSONObject().put("sources", new JSONArray(value)));
        } catch (JSONException failure) {
            throw new IllegalArgumentException(failure);
        }
    }

    static void accept(Context context, String owner, JSONObject value) throws Exception {
        // A record for an owner other than the current account, or one that fails validation, is
        // rejected with IOException.
        if (!owner.equals(owner(context)) || !HubViewFilterData.valid(value))
            throw new IOException("invalid_view_filters");
        // Initialization runs first, so this owner's migration and ready marker are settled before
        // the record is replaced.
        initialize(context);
        // The record is written directly rather than through save, so no pending cloud mutation is
        // queued and no kick follows. A fresh copy of the value is stored.
        new LocalState(context).put(PREFIX + owner, new JSONObject(value.toString()));
        restoreLibrary(context);
        // The change is announced under EVENT plus the owner after the preferences have been
        // refreshed.
        LocalState.changed(EVENT + owner);
    }
}
