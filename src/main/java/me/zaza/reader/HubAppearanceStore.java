/*
 * Keeps each account's profile and appearance as JSON strings in a preference file of its own,
 * named by a hash of the owner id, with asset files in a matching directory. For each section it
 * also keeps sync bookkeeping keys (Edit, Revision, Dirty, Lineage, Ack*, Conflict). Construction
 * runs the one-time migrations. Readers fill in defaults on the copy they return. Writes go
 * through saveDraft under the shared static LOCK, commit synchronously, and only after the lock is
 * released notify HubAppearanceEvents and start HubAppearanceSync.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubAppearanceStore {
    static final String[] AVATARS = {"fox", "cat", "owl", "wolf", "dragon", "phoenix", "mage",
            "knight", "book_spirit", "constellation"};
    static final String[] AVATAR_NAMES = {"Лис-читатель", "Кот в капюшоне",
            "Сова-хранитель", "Волк-странник", "Дракон", "Феникс", "Маг", "Рыцарь",
            "Дух книги", "Созвездие Skazka"};
    /**
     * Static, so every instance, for any owner, serialises its writes against every other.
     */
    static final Object LOCK = new Object();
    final Context context;
    final String owner;
    final SharedPreferences prefs;

    HubAppearanceStore(Context context) {
        this(context, owner(context));
    }

    HubAppearanceStore(Context context, String owner) {
        this.context = context.getApplicationContext();
        this.owner = owner;
        // The file name uses the first 24 hex characters of the owner's SHA-256, so the raw user
        // id never appears in the file name; directory() uses the same prefix.
        prefs = this.context.getSharedPreferences("skazka-appearance-" +
                hash(owner).substring(0, 24), Context.MODE_PRIVATE);
        // Migration must run before recoverLegacySync, because it may already mark appearance
        // dirty, and recovery then skips that section.
        migrateOwnerPreferences();
        recoverLegacySync();
    }

    void migrateOwnerPreferences() {
        synchronized (LOCK) {
            // Read before the guest migration below, so when this store is the guest's, it is
            // swapped for the migrated object at the end of that block.
            JSONObject appearance = read("appearance");
            try {
                SharedPreferences legacy = AppSettings.prefs(context);
                boolean changed = false;
                // Runs once per install, whichever account opens a store first. It writes straight
                // into the guest file and only fills keys the guest appearance lacks, so newer
                // guest choices are never overwritten.
                if (!legacy.getBoolean("appearanceGuestThemeMigrated", false)) {
                    SharedPreferences guest = context.getSharedPreferences("skazka-appearance-" +
                            hash("guest").substring(0, 24), Context.MODE_PRIVATE);
                    JSONObject guestAppearance;
                    try { guestAppearance = new JSONObject(guest.getString("appearance", "{}")); }
                    catch (JSONException ignored) { guestAppearance = new JSONObject(); }
                    if (!guestAppearance.has("themeMode")) {
                        guestAppearance.put("themeMode", legacy.getString("themeMode", "system"));
                    }
                    if (!guestAppearance.has("themeDynamicColor")) {
                        guestAppearance.put("themeDynamicColor",
                                legacy.getBoolean("themeDynamicColor", false));
                    }
                    if (!guestAppearance.has("launcherIcon")) {
                        guestAppearance.put("launcherIcon", legacy.getString("launcherIcon", "hub"));
                    }
                    guest.edit().putString("appearance", guestAppearance.toString()).apply();
                    legacy.edit().putBoolean("appearanceGuestThemeMigrated", true).apply();
                    if (owner.equals("guest")) appearance = guestAppearance;
                }
                // An older top-level "sets" key is folded into the appearance JSON once;
                // setsMigrated stops the move from repeating even when appearance already had sets
                // and nothing changed.
                if (prefs.contains("sets") && !prefs.getBoolean("setsMigrated", false)) {
                    if (!appearance.has("sets")) {
                        appearance.put("sets", cleanSets(new JSONArray(prefs.getString("sets", "[]"))));
                        changed = true;
                    }
                    SharedPreferences.Editor editor = prefs.edit().putBoolean("setsMigrated", true);
                    if (changed) editor.putString("appearance", appearance.toString())
                            .putBoolean("appearanceDirty", true)
                            .putLong("appearanceEdit", nextEdit("appearance"));
                    editor.apply();
                }
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * Returns a stamp that is always above the stored one, even if the clock went back. Example:
     * stored 2000 with current time 1500 gives 2001.
     */
    long nextEdit(String section) {
        return Math.max(System.currentTimeMillis(), prefs.getLong(section + "Edit", 0L) + 1);
    }

    static JSONArray cleanSets(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        Set<String> ids = new HashSet<>();
        // Stops after 64 kept entries. Non-object items are skipped, and for a duplicate id the
        // first occurrence wins.
        for (int i = 0; i < source.length() && result.length() < 64; ++i) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            item = copy(item);
            String id = item.optString("id");
            if (id.isEmpty() || !ids.add(id)) continue;
            // A nested "sets" key is removed from each set's appearance so that a saved set cannot
            // itself contain sets.
            JSONObject appearance = copy(item.optJSONObject("appearance") == null ?
                    new JSONObject() : item.optJSONObject("appearance"));
            appearance.remove("sets");
            // Names are cut to 40 characters; a name that is blank after cleaning becomes
            // "Skazka".
            String name = clean(item.optString("name"), 40);
            if (name.isEmpty()) name = "Skazka";
            item.put("name", name).put("appearance", appearance);
            result.put(item);
        }
        return result;
    }

    void recoverLegacySync() {
        // The guest profile is never synced, so there is nothing to recover for it.
        if (owner.equals("guest")) return;
        synchronized (LOCK) {
            SharedPreferences.Editor editor = null;
            for (String section : new String[]{"profile", "appearance"}) {
                // A section counts as unsynced legacy data only when it holds a non-empty object
                // and none of the sync bookkeeping keys exist yet; it is then marked dirty with a
                // fresh edit stamp so the next sync uploads it.
                if (!prefs.contains(section) || prefs.contains(section + "Dirty") ||
                        prefs.contains(section + "Revision") || prefs.contains(section + "Pending") ||
                        prefs.contains(section + "Conflict") || read(section).length() <= 0) continue;
                if (editor == null) editor = prefs.edit();
                editor.putBoolean(section + "Dirty", true)
                        .putLong(section + "Edit", Math.max(System.currentTimeMillis(),
                                prefs.getLong(section + "Edit", 0) + 1));
            }
            if (editor != null) editor.apply();
        }
    }

    /**
     * Falls back to "guest" both when signed out and when a signed-in account reports an empty
     * user id.
     */
    static String owner(Context context) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String userId = account.isSignedIn() ? account.userId() : "";
        return userId.isEmpty() ? "guest" : userId;
    }

    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Masking with 255 stops negative bytes from being sign-extended, so each byte becomes
            // exactly two lowercase hex digits (byte -1 gives "ff"), 64 characters in all.
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    File directory() {
        // Created on first use; the exception means neither an existing directory nor a new one is
        // available.
        File directory = new File(context.getFilesDir(), "appearance/" + hash(owner).substring(0, 24));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("appearance_storage");
        }
        return directory;
    }

    /**
     * A missing key reads as "{}" and corrupt JSON as an empty object, so callers always get an
     * object they can modify.
     */
    JSONObject read(String name) {
        try { return new JSONObject(prefs.getString(name, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    /**
     * Defaults are added to the returned object only; they reach storage only if the caller saves
     * that object.
     */
    JSONObject profile() {
        JSONObject result = read("profile");
        try {
            if (!result.has("avatar")) result.put("avatar", new JSONObject().put("preset", "fox"));
            if (!result.has("frame")) result.put("frame", "none");
        } catch (Exception ignored) {
        }
        return result;
    }

    static JSONObject introSettings(JSONObject source) {
        HubIntroPolicy policy = introPolicy(source);
        if (!policy.supported) policy = HubIntroPolicy.defaults();
        return new JSONObject(policy.data());
    }

    static HubIntroPolicy introPolicy(JSONObject source) {
        // A missing policy means defaults, while a key that holds anything other than an object
        // (for example JSON null) disables the intro.
        if (!source.has("introPolicy")) return HubIntroPolicy.defaults();
        JSONObject object = source.optJSONObject("introPolicy");
        if (object == null) return HubIntroPolicy.disabled();
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Iterator<String> names = object.keys(); names.hasNext();) {
            String name = names.next();
            raw.put(name, object.opt(name));
        }
        return HubIntroPolicy.read(raw);
    }

    /**
     * Like profile(), it fills defaults on a fresh parse. Because saveSet and theme save this
     * object, those defaults become persisted values.
     */
    JSONObject appearance() {
        JSONObject result = read("appearance");
        try {
            if (!result.has("introPolicy")) {
                result.put("introPolicy", new JSONObject(HubIntroPolicy.defaults().data()));
            }
            if (!result.has("intro")) result.put("intro", "book");
            if (!result.has("wallpaperTarget")) result.put("wallpaperTarget", "library");
            if (!result.has("wallpaperDim")) result.put("wallpaperDim", 65);
            if (!result.has("wallpaperBlur")) result.put("wallpaperBlur", 0);
            if (!result.has("wallpaperX")) result.put("wallpaperX", 50);
            if (!result.has("wallpaperY")) result.put("wallpaperY", 50);
            if (!result.has("introFit")) result.put("introFit", "cover");
            if (!result.has("introSound")) result.put("introSound", false);
            if (!result.has("accent")) result.put("accent", "skazka");
            if (!result.has("themeMode")) result.put("themeMode", "system");
            if (!result.has("themeDynamicColor")) result.put("themeDynamicColor", false);
            if (!result.has("launcherIcon")) result.put("launcherIcon", "hub");
        } catch (Exception ignored) { }
        return result;
    }

    void save(String section, JSONObject value) {
        saveDraft(section, value, null, null);
    }

    void saveDraft(String section, JSONObject value, Long acknowledgedRevision, Boolean sync) {
        saveDraft(section, value, acknowledgedRevision, null, sync);
    }

    long saveDraft(String section, JSONObject value, Long acknowledgedRevision,
                   Long acknowledgedEdit, Boolean sync) {
        long edit;
        synchronized (LOCK) {
            // Refuses to write once the current account is no longer the one this store was built
            // for, so one user's edit cannot land in another's file.
            if (!owner.equals(owner(context))) throw new IllegalStateException("account_changed");
            long baseRevision = prefs.getLong(section + "Revision", 0);
            JSONObject copy = copy(value);
            try {
                if (section.equals("appearance")) {
                    // A caller that omits "sets" keeps the stored sets instead of erasing them;
                    // whatever ends up present is normalised by cleanSets.
                    if (!copy.has("sets") && read(section).has("sets")) {
                        copy.put("sets", read(section).getJSONArray("sets"));
                    }
                    if (copy.has("sets")) copy.put("sets", cleanSets(copy.getJSONArray("sets")));
                }
            } catch (JSONException exception) { throw new IllegalStateException(exception); }
            edit = nextEdit(section);
            long currentEdit = prefs.getLong(section + "Edit", 0); long currentReconciled = prefs.getLong(section + "AckEdit", -1);
            // sameSync means the caller's edit was based on exactly the local edit stored now, so
            // this save continues the same lineage instead of starting a new one.
            boolean sameSync = acknowledgedEdit != null && acknowledgedEdit == currentEdit;
            long lineage = sameSync ? prefs.getLong(section + "Lineage", currentEdit == 0 ? edit : currentEdit) : edit;
            long lineageBase = sameSync ? prefs.getLong(section + "LineageBaseRevision", baseRevision) : baseRevision;
            // The save counts as already acknowledged by the server when the revision is the
            // acknowledged one and either the stored edit was reconciled, or the lineage matches
            // and the caller's revision lies between the lineage base and the current base.
            boolean localAcknowledgement = sameSync && baseRevision == prefs.getLong(section + "AckRevision", -1) &&
                    (currentEdit == currentReconciled || (lineage == prefs.getLong(section + "AckLineage", currentReconciled) &&
                            acknowledgedRevision != null && acknowledgedRevision >= lineageBase && acknowledgedRevision <= baseRevision));
            // Dirty is always set, so every successful save queues an upload.
            SharedPreferences.Editor editor = prefs.edit().putString(section, copy.toString())
                    .putLong(section + "Edit", edit).putLong(section + "Lineage", lineage)
                    .putLong(section + "LineageBaseRevision", lineageBase)
                    .putBoolean(section + "Dirty", true);
            if (sync != null) editor.putBoolean("syncAppearance", sync);
            // The edit was based on a stale revision: remember the server record as a conflict.
            if (!prefs.contains(section + "Conflict") && acknowledgedRevision != null && (acknowledgedRevision != baseRevision &&
                    !localAcknowledgement || acknowledgedEdit != null && acknowledgedEdit != prefs.getLong(section + "Edit", 0))) {
                // Reaching this point means a stale base. Example: stored revision 5 with
                // acknowledgedRevision 4 and no matching edit gives 4 != 5 and no local
                // acknowledgement, so a conflict is recorded. An existing Conflict is never
                // overwritten.
                try {
                    String recordName = section + "AccountRecord"; JSONObject conflict = read(recordName);
                    // A saved account record for the same revision that carries data is reused;
                    // otherwise a new record is built for baseRevision.
                    if (conflict.optLong("revision", -1) != baseRevision || !conflict.has("data")) {
                        conflict = new JSONObject().put("kind", section).put("revision", baseRevision);
                        // This reads the Dirty flag from before this save. If the local copy
                        // already held unsynced changes, it is not the server's data, so the
                        // record asks for a fetch instead of storing it.
                        boolean hasPendingReplacement = prefs.getBoolean(section + "Dirty", false);
                        if (hasPendingReplacement) conflict.put("requiresFetch", true);
                        else conflict.put("data", read(section));
                    }
                    editor.putString(section + "Conflict", conflict.toString())
                            .putString("syncStatus", "Оформление изменено на другом устройстве");
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
            }
            // Unlike the migrations, which use apply, this commits synchronously and fails loudly,
            // so callers know the draft is on disk before listeners are told.
            if (!editor.commit()) throw new IllegalStateException("appearance_storage");
        }
        HubAppearanceEvents.publish(context, owner);
        HubAppearanceSync.kick(context);
        return edit;
    }

    boolean syncAppearance() {
        // With no stored choice, sync is on for signed-in accounts and off for the guest.
        return prefs.getBoolean("syncAppearance", !owner.equals("guest"));
    }

    void syncAppearance(boolean enabled) {
        synchronized (LOCK) {
            if (!owner.equals(owner(context))) throw new IllegalStateException("account_changed");
            SharedPreferences.Editor editor = prefs.edit().putBoolean("syncAppearance", enabled);
            // Turning sync on marks appearance dirty so the current local state is pushed even if
            // it was not edited.
            if (enabled) editor.putBoolean("appearanceDirty", true);
            if (!editor.commit()) throw new IllegalStateException("appearance_storage");
        }
        HubAppearanceSync.kick(context);
    }

    String name() {
        String stored = profile().optString("nickname");
        if (!stored.isEmpty()) return stored;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        return account.displayName().isEmpty() ? Localization.text(context, "Читатель Skazka") : account.displayName();
    }

    static boolean preset(String value) {
        return Arrays.asList(AVATARS).contains(value);
    }

    File asset(JSONObject reference) {
        if (reference == null) return null;
        String name = reference.optString("file");
        // Only a 64-hex-digit name with one of the listed extensions is accepted, so the name has
        // no path separators and resolves inside directory(); a missing file yields null.
        if (!name.matches("[0-9a-f]{64}\\.(webp|gif|mp4|video)")) return null;
        File file = new File(directory(), name);
        return file.isFile() ? file : null;
    }

    /**
     * A round trip through text gives a deep copy, so nested objects are not shared with the
     * source; failure yields an empty object.
     */
    static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (Exception exception) { return new JSONObject(); }
    }

    /**
     * Parsed fresh from storage each call, so changing the returned array has no effect until it
     * is saved.
     */
    JSONArray sets() {
        JSONArray result = read("appearance").optJSONArray("sets");
        return result == null ? new JSONArray() : result;
    }

    void saveSet(String name) {
        saveSet(name, profile(), appearance(), HubTheme.mode(context));
    }

    void saveSet(String name, JSONObject profile, JSONObject appearance, String mode) {
        saveSet(name, profile, appearance, mode, null, null);
    }

    void saveSet(String name, JSONObject profile, JSONObject appearance, String mode,
                 Long acknowledgedRevision, Long acknowledgedEdit) {
        synchronized (LOCK) {
            try {
                JSONArray sets = sets();
                // The stored quota is capped at 64 to match the cleanSets limit; the quota key
                // defaults to 8 sets.
                if (sets.length() >= Math.min(64, HubDownloadQuota.limit(context, "appearanceSets", 8))) {
                    throw new IllegalArgumentException(Localization.text(context, "Достигнут лимит наборов оформления"));
                }
                // The set keeps its appearance without nested sets; the new entry gets a random
                // UUID as its id.
                JSONObject copy = copy(appearance); copy.remove("sets");
                sets.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", clean(name, 40))
                        .put("profile", copy(profile)).put("appearance", copy).put("themeMode", mode));
                JSONObject replacement = appearance().put("sets", sets);
                saveDraft("appearance", replacement, acknowledgedRevision, acknowledgedEdit, null);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    void removeSet(int index) {
        removeSet(index, null, null);
    }

    void removeSet(int index, Long acknowledgedRevision, Long acknowledgedEdit) {
        synchronized (LOCK) {
            try {
                JSONArray old = sets(), replacement = new JSONArray();
                // An out-of-range index removes nothing, but the list is still saved as a new
                // draft.
                for (int i = 0; i < old.length(); ++i) if (i != index) replacement.put(old.opt(i));
                saveDraft("appearance", appearance().put("sets", replacement),
                        acknowledgedRevision, acknowledgedEdit, null);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    static String clean(String value, int limit) {
        // Control characters become spaces before trimming; for example "  a\nb " becomes "a b",
        // then the result is cut to limit characters.
        String result = (value == null ? "" : value).replaceAll("[\\p{Cntrl}]", " ").trim();
        return result.length() > limit ? result.substring(0, limit) : result;
    }

    static void theme(Context context, String mode) {
        HubAppearanceStore appearance = new HubAppearanceStore(context);
        JSONObject value = appearance.appearance();
        try {
            // Dynamic colour and launcher icon are taken from the legacy app settings, not from
            // the stored appearance.
            value.put("themeMode", mode)
                    .put("themeDynamicColor", AppSettings.prefs(context).getBoolean("themeDynamicColor", false))
                    .put("launcherIcon", AppSettings.prefs(context).getString("launcherIcon", "hub"));
            appearance.save("appearance", value);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static void theme(Context context, String mode, boolean dynamic) {
        HubAppearanceStore appearance = new HubAppearanceStore(context);
        JSONObject value = appearance.appearance();
        // Every failure is swallowed, including a changed account or a failed commit, so this
        // overload returns normally even when nothing was saved.
        try { value.put("themeMode", mode).put("themeDynamicColor", dynamic);
            appearance.save("appearance", value); } catch (Exception ignored) { }
    }
}
