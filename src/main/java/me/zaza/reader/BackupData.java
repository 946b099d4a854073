/*
 * Builds, validates and applies a JSON backup of library records and app settings. create
 * snapshots the stored work, history, reading and restored-position records under LocalState.LOCK,
 * adds works known only from downloaded chapters, collects whitelisted preferences, and serialises
 * everything with assets into UTF-8 bytes capped at LIMIT. parse reads a stream under the same cap
 * and rejects any record or setting that breaks its key and range rules. restore always runs its
 * input back through parse, then writes new records and a staged settings entry in one batch.
 * applySettings then moves that staged entry into SharedPreferences and the dependent stores.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupData {
    /**
     * Size cap shared by create and parse: 128 × 1024 × 1024 = 134,217,728 bytes of serialised
     * JSON.
     */
    static final int LIMIT = 128 * 1024 * 1024;
    /**
     * Preference keys copied into and out of a backup. parse and applySettings give some of these
     * a type or range check, and keys not otherwise matched are handled as booleans.
     */
    static final String[] SETTINGS = {
            "autoNextChapter", "pagedReader", "readerFitScreen", "readerCropEdges", "readerRtl",
            "readerPreload", "rememberWorkZoom", "keepScreen", "volumeScroll", "doubleTapZoom",
            "readerAutoMode", "readerAutoScreenSeconds", "readerAutoPageSeconds",
            "readerBrightness", "downloadThreads", "downloadWifiOnly", "downloadSound",
            "coverColumns", "textFontSizeSp", "textLineSpacingPct", "textMarginDp", "themeMode",
            "themeDynamicColor", "libraryCompoundRule", "librarySmartSelections", "librarySmartActive",
            "launcherIcon", "hubViewFilters"
    };

    /**
     * Joins this list, the HubChapterAlerts keys and one "source.connected.<id>" key per site,
     * then drops duplicates through a LinkedHashSet so each key keeps its first position. parse
     * and applySettings both iterate this list, so a key absent from it is neither checked nor
     * applied.
     */
    static List<String> settingKeys() {
        List<String> keys = new ArrayList<>(Arrays.asList(SETTINGS));
        keys.addAll(Arrays.asList(HubChapterAlerts.SETTINGS));
        for (GroupleSources.Site site : GroupleSources.all()) keys.add("source.connected." + site.id);
        return new ArrayList<>(new LinkedHashSet<>(keys));
    }

    /**
     * Returns the encoded backup and throws IOException when the serialised result exceeds LIMIT.
     */
    static byte[] create(Context context) throws Exception {
        BackupProgress.stage("Подготовка библиотеки…");
        LocalState state = new LocalState(context);
        String account = new SessionStore(context).account();
        String syncPrefix = "sync:" + account + ":";
        Map<String, JSONObject> entries;
        // The snapshot is taken under the shared lock, so restore, which holds the same lock,
        // cannot interleave its batch with this read.
        synchronized (LocalState.LOCK) {
            entries = state.entries(
                    "work:", "history:", "restored:", "reading:", syncPrefix);
        }
        JSONObject records = new JSONObject();
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            // Sync entries are read only to derive restored positions below and are never copied
            // as records; locally imported archive works are left out as well.
            if (entry.getKey().startsWith(syncPrefix)) continue;
            if (entry.getValue().optString("url")
                    .startsWith("skazka-local://archive/")) continue;
            records.put(entry.getKey(), entry.getValue());
        }
        // A downloaded chapter whose work has no stored record gets a minimal work record with url
        // and title, using the chapter title when workTitle is absent. Chapters marked local, or
        // whose work URL is not recognised, are skipped.
        for (JSONObject chapter : new ChapterStore(context).list()) {
            if (ArchiveImport.isLocal(chapter)) continue;
            String work = SyncPolicy.work(chapter.optString("url"));
            if (!ZazaSource.workUrl(work)) continue;
            if (!records.has("work:" + work)) {
                records.put("work:" + work, new JSONObject()
                        .put("url", work)
                        .put("title", chapter.optString("workTitle", chapter.optString("title"))));
            }
            JSONObject record = records.getJSONObject("work:" + work);
            JSONArray chapters = record.optJSONArray("chapters");
            if (chapters == null) {
                chapters = new JSONArray();
                record.put("chapters", chapters);
            }
            // Chapters are matched by ZazaSource.chapterKey rather than by raw URL, so two URLs
            // mapping to the same key are listed once.
            boolean known = false;
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject item = chapters.optJSONObject(i);
                if (item != null && ZazaSource.chapterKey(item.optString("url"))
                        .equals(ZazaSource.chapterKey(chapter.optString("url")))) known = true;
            }
            if (!known) chapters.put(new JSONObject()
                    .put("url", chapter.optString("url"))
                    .put("title", chapter.optString("title")));
        }
        // Each work's sync entry supplies a restored position: the local value when the entry is
        // dirty, otherwise the remote one. For {dirty:true, local:"A", remote:"B"} the record
        // restored:<work> gets position "A"; an empty result writes nothing.
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            if (!entry.getKey().startsWith("work:")) continue;
            String work = entry.getValue().optString("url");
            if (work.startsWith("skazka-local://archive/")) continue;
            JSONObject remote = entries.getOrDefault(
                    syncPrefix + work, new JSONObject());
            String position = remote.optBoolean("dirty")
                    ? remote.optString("local") : remote.optString("remote");
            if (!position.isEmpty()) records.put("restored:" + work,
                    new JSONObject().put("position", position));
        }
        // Only whitelisted keys that currently exist in preferences are copied, so unset settings
        // are absent from the backup rather than stored as defaults.
        Map<String, ?> values = AppSettings.prefs(context).getAll();
        for (String key : settingKeys()) {
            if (values.containsKey(key)) settings.put(key, values.get(key));
        }
        // Replaces any preference value for this key with the rules string from HubPersonalSync.
        settings.put("librarySmartSelections",
                HubPersonalSync.rules(context).toString());
        // The view filter snapshot is included only when HubViewFilterData accepts it, the same
        // check parse applies when reading it back.
        HubViewSettings.initialize(context);
        JSONObject view = HubViewSettings.snapshot(context);
        if (HubViewFilterData.valid(view)) {
            settings.put("hubViewFilters", view.toString());
        }
        // Schema 2 adds the assets section; parse accepts 1 or 2 and validates assets only for 2.
        // BackupAssets.create receives the finished records object.
        byte[] data = new JSONObject()
                .put("format", "zaza-reader-backup")
                .put("schema", 2)
                .put("assets", BackupAssets.create(context, records))
                .put("created", System.currentTimeMillis())
                .put("records", records)
                .put("settings", settings)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The cap is checked after full serialisation, so an oversized backup is still built in
        // memory before it is rejected.
        if (data.length > LIMIT) {
            throw new IOException("Резервная копия слишком большая");
        }
        return data;
    }

    /**
     * Reads the whole stream into memory and fails once the buffered size plus the next chunk
     * would pass LIMIT; with 134,217,000 bytes buffered, a further 8192-byte read is rejected. It
     * then requires the format marker and schema 1 or 2 and checks every record and whitelisted
     * setting. Assets are validated only for schema 2. Any failure throws instead of dropping the
     * bad entry, and the parsed root is returned.
     */
    static JSONObject parse(InputStream source) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int read;
        while ((read = source.read(bytes)) != -1) {
            if (buffer.size() + read > LIMIT) {
                throw new IOException("Файл превышает 128 МБ");
            }
            buffer.write(bytes, 0, read);
        }
        JSONObject root = new JSONObject(
                new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        if (!"zaza-reader-backup".equals(root.optString("format"))
                || (root.optInt("schema") != 1 && root.optInt("schema") != 2)) {
            throw new IOException("Неподдерживаемая резервная копия");
        }
        JSONObject records = root.getJSONObject("records");
        SourceDataMigration.filterBackup(root);
        // More than 230000 records rejects the whole backup.
        if (records.length() > 230000) throw new IOException("Слишком много записей");
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = records.getJSONObject(key);
            // Each key prefix has its own check, and any other prefix rejects the file. A work key
            // must carry a recognised work URL equal to the record's url. A reading key must end
            // with the record's id. A restored key's position must be a site URL whose work is
            // exactly the key's work.
            if (key.startsWith("work:")) {
                if (!ZazaSource.workUrl(key.substring(5))
                        || !key.substring(5).equals(record.optString("url"))) {
                    throw new IOException("Некорректное произведение");
                }
            } else if (key.startsWith("history:")) {
                if (!BackupHistoryPolicy.valid(key, record)) {
                    throw new IOException("Некорректная история");
                }
            } else if (key.startsWith("reading:")) {
                if (!ReadingStatistics.valid(record)
                        || !key.equals("reading:" + record.optString("id"))) {
                    throw new IOException("Некорректная статистика");
                }
            } else if (key.startsWith("restored:")) {
                if (!ZazaSource.workUrl(key.substring(9))
                        || !UrlPolicy.site(record.optString("position"))
                        || !key.substring(9).equals(SyncPolicy.work(record.optString("position")))) {
                    throw new IOException("Некорректный прогресс");
                }
            } else {
                throw new IOException("Недопустимые данные в копии");
            }
        }
        // Settings keys outside settingKeys are not checked here. Keys matched by no branch below,
        // including the source.connected ones, must be booleans.
        JSONObject settings = root.getJSONObject("settings");
        for (String key : settingKeys()) {
            if (!settings.has(key)) continue;
            Object value = settings.get(key);
            boolean valid;
            // Filter, alert and saved-rule settings throw their own messages; the other branches
            // fall through to the shared check at the end.
            if (key.equals("hubViewFilters")) {
                valid = value instanceof String && HubViewFilterData.valid(
                        new JSONObject((String) value));
                if (!valid) throw new IOException("Некорректные фильтры");
            } else if (HubChapterAlerts.setting(key)) {
                valid = HubChapterAlerts.validSetting(key, value);
                if (!valid) throw new IOException("Некорректные настройки уведомлений");
            } else if (HubSavedRules.setting(key)) {
                valid = HubSavedRules.valid(key, value);
                if (!valid) throw new IOException("Некорректные фильтры");
            }
            else if (key.equals("launcherIcon")) {
                valid = value instanceof String && LauncherIcon.valid((String) value);
            } else if (key.equals("themeMode")) {
                valid = value instanceof String && SkazkaThemeCore.validMode((String) value);
            } else if (key.equals("readerAutoMode") || key.equals("readerAutoScreenSeconds")
                    || key.equals("readerAutoPageSeconds") || key.equals("readerBrightness")
                    || key.equals("downloadThreads") || key.equals("coverColumns")
                    || key.equals("textFontSizeSp") || key.equals("textLineSpacingPct")
                    || key.equals("textMarginDp")) {
                // Numeric settings must be Integer, not just any Number. For example,
                // readerBrightness accepts -1 but not 101, and coverColumns accepts 0, 2, 3 or 4
                // but not 1. The final else is the textMarginDp range of 8 to 48.
                valid = value instanceof Integer;
                if (valid) {
                    int number = (Integer) value;
                    if (key.equals("readerAutoMode")) valid = number >= 0 && number <= 1;
                    else if (key.equals("readerAutoScreenSeconds")) {
                        valid = number >= 10 && number <= 120;
                    }
                    else if (key.equals("readerAutoPageSeconds")) {
                        valid = number >= 2 && number <= 60;
                    }
                    else if (key.equals("readerBrightness")) {
                        valid = number >= -1 && number <= 100;
                    } else if (key.equals("coverColumns")) {
                        valid = number == 0 || number == 2 || number == 3 || number == 4;
                    } else if (key.equals("downloadThreads")) {
                        valid = number >= 1 && number <= 7;
                    } else if (key.equals("textFontSizeSp")) {
                        valid = number >= 12 && number <= 36;
                    } else if (key.equals("textLineSpacingPct")) {
                        valid = number >= 100 && number <= 200;
                    } else valid = number >= 8 && number <= 48;
                }
            } else valid = value instanceof Boolean;
            if (!valid) throw new IOException("Некорректные настройки");
        }
        if (root.optInt("schema") == 2) BackupAssets.validate(root);
        return root;
    }

    /**
     * Revalidates by serialising root and parsing it again, so objects that never passed through
     * parse still get every check. Returns how many records were newly added; replaced reading
     * statistics are not counted.
     */
    static int restore(Context context, JSONObject root) throws Exception {
        JSONObject verified = parse(new ByteArrayInputStream(
                root.toString().getBytes(StandardCharsets.UTF_8)));
        synchronized (LocalState.LOCK) {
            LocalState state = new LocalState(context);
            JSONObject records = verified.getJSONObject("records");
            Set<String> hasHistory = new HashSet<>();
            // Strips the 8-character "history:" prefix, so hasHistory holds the content keys
            // already stored locally, which BackupAssets.restore receives.
            for (String key : state.entries("history:").keySet()) hasHistory.add(key.substring(8));
            BackupAssets.restore(context, verified, hasHistory);
            Map<String, JSONObject> values = new LinkedHashMap<>();
            Iterator<String> keys = records.keys();
            int added = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // A stored reading record is replaced only when ReadingStatistics.belongs accepts
                // it for the backup's owner and the backup's durationMs is larger, e.g. backup
                // 90000 against local 60000. Because the key already exists, it then skips the add
                // path below and added is not incremented.
                if (key.startsWith("reading:") && state.contains(key)
                        && ReadingStatistics.belongs(state.get(key),
                        records.getJSONObject(key).optString("owner"))
                        && records.getJSONObject(key).optLong("durationMs")
                        > state.get(key).optLong("durationMs")) {
                    values.put(key, records.getJSONObject(key));
                }
                // Existing keys are never overwritten here; backup records only fill gaps.
                if (state.contains(key)) continue;
                // Works on a copy rebuilt from the string, so the restoredAt stamp below does not
                // alter the verified backup.
                JSONObject object = new JSONObject(records.getJSONObject(key).toString());
                if (key.startsWith("restored:")) {
                    String work = key.substring(9);
                    // Local reading history takes precedence over a restored position.
                    boolean inHistory = false;
                    for (JSONObject item : state.all("history:")) {
                        if (work.equals(item.optString("work"))) inHistory = true;
                    }
                    if (inHistory) continue;
                    // restoredAt marks when the position arrived; restoredPosition compares it
                    // with the latest history readAt.
                    object.put("restoredAt", System.currentTimeMillis());
                }
                values.put(key, object);
                added++;
            }
            // Settings are staged as a record in the same batch and applied afterwards from state,
            // so a failed application leaves them stored for a later applySettings call.
            values.put("restore:settings", verified.getJSONObject("settings"));
            state.batch(values);
            applySettings(context);
            // The success time is written only after the batch and the settings application both
            // complete without throwing.
            BackupJob.prefs(context).edit()
                    .putLong("lastRestoreSuccess", System.currentTimeMillis()).commit();
            return added;
        }
    }

    /**
     * Chooses between a restored position and the latest history entry. The restored position wins
     * when it is non-empty and either there is no history or its restoredAt is later than
     * latest.readAt. Otherwise it returns the history URL with a page fragment: url "u" and page 3
     * give "u#page=3", and a null latest gives "".
     */
    static String restoredPosition(LocalState state, String work, JSONObject latest) {
        JSONObject restore = state.get("restored:" + work);
        String position = restore.optString("position");
        if (!position.isEmpty() && (latest == null || restore.optLong("restoredAt")
                > latest.optLong("readAt"))) return position;
        return latest == null ? "" : latest.optString("url") + "#page="
                + latest.optInt("page");
    }

    /**
     * Applies settings staged by restore and returns at once when none are staged. Each key is
     * checked again before writing, and values that fail are skipped rather than rejected.
     */
    static void applySettings(Context context) throws Exception {
        LocalState state = new LocalState(context);
        if (!state.contains("restore:settings")) return;
        JSONObject settings = state.get("restore:settings");
        SharedPreferences.Editor editor = AppSettings.prefs(context).edit();
        for (String key : settingKeys()) {
            // Source connection keys are applied through SourceConnections after the commit
            // instead of as plain preferences.
            if (key.startsWith("source.connected.")) continue;
            Object value = settings.opt(key);
            // Alert settings are written only as strings, integers or booleans; any other value
            // type is dropped.
            if (HubChapterAlerts.setting(key)) {
                if (!HubChapterAlerts.validSetting(key, value)) continue;
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            } else if (HubSavedRules.setting(key)
                    && HubSavedRules.valid(key, value)) {
                editor.putString(key, (String) value);
            }
            else if (key.equals("launcherIcon") && value instanceof String
                    && LauncherIcon.valid((String) value)) {
                editor.putString(key, (String) value);
            } else if (key.equals("themeMode") && value instanceof String
                    && SkazkaThemeCore.validMode((String) value)) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                int number = ((Number) value).intValue();
                if ((key.equals("readerAutoMode") && number >= 0 && number <= 1)
                        || (key.equals("readerAutoScreenSeconds") && number >= 10 && number <= 120)
                        || (key.equals("readerAutoPageSeconds") && number >= 2 && number <= 60)
                        || (key.equals("readerBrightness") && number >= -1 && number <= 100)
                        || (key.equals("downloadThreads") && number >= 1 && number <= 7)
                        || (key.equals("coverColumns") && (number == 0 || number == 2
                        || number == 3 || number == 4))
                        || (key.equals("textFontSizeSp") && number >= 12 && number <= 36)
                        || (key.equals("textLineSpacingPct") && number >= 100 && number <= 200)
                        || (key.equals("textMarginDp") && number >= 8 && number <= 48)) {
                    editor.putInt(key, number);
                }
            }
        }
        // The commit is synchronous. On failure the exception propagates out of restore, and the
        // staged entry survives because it is removed only at the end.
        if (!editor.commit()) throw new IOException("Настройки будут восстановлены при следующем запуске");
        if (settings.has("hubViewFilters")) {
            HubViewSettings.accept(context, HubViewSettings.owner(context),
                    new JSONObject(settings.getString("hubViewFilters")));
        }
        if (settings.has("librarySmartSelections")
                && !settings.optString("librarySmartSelections").isEmpty()) {
            HubPersonalSync.saveRules(context, new JSONArray(
                    settings.getString("librarySmartSelections")));
        }
        // A site's connection is changed only when the stored boolean differs from its current
        // state; single-source mode is then enforced.
        for (GroupleSources.Site site : GroupleSources.all()) {
            Object value = settings.opt("source.connected." + site.id);
            if (value instanceof Boolean && SourceConnections.enabled(context, site.id)
                    != (Boolean) value) SourceConnections.set(context, site.id, (Boolean) value);
        }
        SourceConnections.enforceSingleSourceMode(context);
        if (settings.has("themeMode") || settings.has("themeDynamicColor")
                || settings.has("launcherIcon")) {
            // Reads themeMode back from preferences, defaulting to "system", so the theme step
            // sees the value just committed.
            HubAppearanceStore.theme(context, AppSettings.prefs(context)
                    .getString("themeMode", "system"));
            HubTheme.persistNightMode(context);
        }
        if (settings.has("launcherIcon")) LauncherIcon.restore(context);
        if (settings.has("notifyNewChapters") || settings.has("notificationWorks")) {
            HubChapterAlerts.changed(context);
        }
        // Removed last, so any exception above leaves the staged settings in place for the next
        // call.
        state.remove("restore:settings");
    }
}
