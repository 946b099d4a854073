/*
 * Wraps a remote function runner for one Remanga account and validates every response before
 * callers see it. Every request goes through call, which adds the account id to the input and
 * checks the current supplier before and after, so an interrupt or an account switch aborts the
 * work. folders and list page through the account's bookmark lists. load fetches a title and its
 * reading progress, turns the chapter's slice sizes into a page position, and remembers the result
 * for precision. save reloads the remote state, compares it with the caller's baseline, and then
 * writes either the folder or the progress.
 */
package me.zaza.reader;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemangaAccountClient {
    /**
     * Runs a named remote function with a JSON input; call treats a null result as an invalid
     * response.
     */
    interface Programs { JSONObject execute(String function, JSONObject input) throws Exception; }
    /**
     * Result of the most recent load: the work URL, its precision (none, chapter or page), the raw
     * title response and the snapshot built from it.
     */
    private static final class Remote {
        final String work, precision; final JSONObject title, value;
        Remote(String work, String precision, JSONObject title, JSONObject value) {
            this.work = work; this.precision = precision; this.title = title; this.value = value;
        }
    }
    /**
     * Trimmed chapter geometry with the nanoTime it was built, used to expire it after 30 seconds.
     */
    private static final class Geometry {
        final JSONObject value; final long at;
        Geometry(JSONObject value) { this.value = value; at = System.nanoTime(); }
    }
    /**
     * Folder ids from the last complete folders scan; save checks target folders against this set
     * and fills it on first use.
     */
    final String account; private final Set<String> folderIds = new HashSet<>();
    /**
     * Access-ordered map, so the first key is always the least recently used one; geometry trims
     * the map to two entries.
     */
    private final java.util.LinkedHashMap<String, Geometry> geometries = new java.util.LinkedHashMap<>(4, .75f, true);
    final String device; final Programs programs; final BooleanSupplier current; private Remote last;
    RemangaAccountClient(String account, String device, Programs programs, BooleanSupplier current) throws Exception {
        this.account = RemangaAccountData.id(account);
        // A device id must be exactly eight letters, digits, underscores or hyphens; null or
        // anything else fails construction.
        if (device == null || !device.matches("[A-Za-z0-9_-]{8}"))
            throw new IOException("invalid_remanga_device");
        this.device = device; this.programs = Objects.requireNonNull(programs);
        this.current = Objects.requireNonNull(current);
    }
    private void require() throws IOException {
        // The interrupt flag is read without clearing it, so callers further up still see it.
        if (Thread.currentThread().isInterrupted() || !current.getAsBoolean())
            throw new IOException("source_account_changed");
    }
    private JSONObject call(String function, JSONObject input) throws Exception {
        // The account id is written into the caller's input object. current is checked again after
        // the remote call, so a result fetched for an account that has since changed is never
        // returned.
        require(); input.put("account", account); JSONObject value = programs.execute(function, input); require();
        if (value == null) throw new IOException("invalid_source_account_response"); return value;
    }
    JSONObject folders() throws Exception {
        JSONArray rows = new JSONArray(); Set<String> ids = new HashSet<>();
        // Paging starts at 1 and follows only a next value that nextPage has verified to be page +
        // 1.
        for (int next = 1, page;;) {
            page = next;
            JSONObject response = call("accountFolders", new JSONObject().put("page", page));
            JSONArray results = RemangaAccountData.folders(response);
            for (int i = 0; i < results.length(); i++) {
                JSONObject row = results.getJSONObject(i);
                // Ids must be unique across all pages, and the running total is capped at 256
                // rows.
                if (rows.length() >= 256 || !ids.add(row.getString("id")))
                    throw new IOException("invalid_remanga_folder");
                rows.put(row);
            }
            next = RemangaAccountData.nextPage(response, page,
                    "/api/v2/users/" + account + "/user_bookmarks/");
            if (next == 0) break;
            // An empty page that still points onward, or a full cap with more pages to come, is
            // rejected rather than looped over.
            if (results.length() == 0 || rows.length() >= 256)
                throw new IOException("invalid_remanga_pagination");
        }
        // The cached ids are replaced only after every page succeeded and the account is still
        // current, so a failed scan leaves the old set intact.
        require(); folderIds.clear(); folderIds.addAll(ids);
        return new JSONObject().put("rows", rows);
    }
    JSONObject list(String cursor) throws Exception {
        // An empty cursor means the first page. Otherwise it must be one to five digits with no
        // leading zero, so "00" or "123456" fail here, and values above 10000 fail below.
        if (cursor == null || !cursor.isEmpty() && !cursor.matches("[1-9][0-9]{0,4}"))
            throw new IOException("invalid_site_cursor");
        int page = cursor.isEmpty() ? 1 : Integer.parseInt(cursor);
        if (page > 10_000) throw new IOException("invalid_site_cursor");
        JSONObject response = call("accountImports", new JSONObject().put("page", page));
        JSONArray rows = RemangaAccountData.imports(response);
        int next = RemangaAccountData.nextPage(response, page,
                "/api/v2/users/" + account + "/bookmarks/");
        if (next > 0 && rows.length() == 0) throw new IOException("invalid_remanga_pagination");
        // On the last page the returned cursor is the empty string, which is the same value this
        // method accepts for the first page.
        return new JSONObject().put("rows", rows).put("next", next == 0 ? "" : String.valueOf(next));
    }
    private JSONObject geometry(String work, String id) throws Exception {
        String key = work + "|" + id; Geometry cached = geometries.get(key);
        // An entry younger than 30 seconds is reused; an expired entry is not removed here but is
        // overwritten by the put below.
        if (cached != null && System.nanoTime() - cached.at < 30_000_000_000L) return cached.value;
        JSONObject body = call("accountChapter", new JSONObject().put("chapter", id));
        // weights throws on a foreign or malformed chapter and otherwise serves only as a check;
        // only the trimmed copy below is cached.
        RemangaAccountData.weights(work, id, body); JSONArray pages = body.getJSONArray("pages"); JSONArray out = new JSONArray();
        for (int i = 0; i < pages.length(); i++) {
            JSONArray input = pages.getJSONArray(i), row = new JSONArray();
            for (int j = 0; j < input.length(); j++) row.put(new JSONObject(input.getJSONObject(j),
                new String[] {"id", "width", "height"}));
            out.put(row);
        }
        JSONObject value = new JSONObject(body, new String[] {"id", "title_id", "branch_id"}).put("pages", out);
        // After the put the map holds at most three entries; removing the eldest until two remain
        // keeps the two most recently used chapters.
        geometries.put(key, new Geometry(value));
        while (geometries.size() > 2) geometries.remove(geometries.keySet().iterator().next());
        return value;
    }
    private Remote load(String workUrl) throws Exception {
        // The URL must be a work URL that is already in the canonical form returned by work.
        if (!RemangaUrls.workUrl(workUrl) || !RemangaUrls.work(workUrl).equals(workUrl))
            throw new IOException("invalid_remanga_work");
        JSONObject title = call("accountRead", new JSONObject().put("slug", RemangaUrls.slugOf(workUrl)));
        String id = RemangaAccountData.title(workUrl, title); JSONObject progress = call("accountProgressRead", new JSONObject().put("title", id));
        String precision; JSONObject value;
        // Without a chapter id, snapshot still runs as a check that rejects nonzero progress. Its
        // result is discarded, and the title's current_reading chapter at index 0 is used instead.
        if (progress.isNull("chapter_id")) {
            RemangaAccountData.snapshot(workUrl, title, progress, null);
            value = RemangaAccountData.legacySnapshot(workUrl, title);
            // Precision is "chapter" when legacySnapshot found a current chapter, and "none" when
            // the position is empty.
            precision = value.getString("position").isEmpty() ? "none" : "chapter";
        } else {
            // The geometry is keyed by title id plus chapter id, and the page index comes from
            // that chapter's slice sizes.
            value = RemangaAccountData.snapshot(workUrl, title, progress,
                geometry(id, RemangaAccountData.id(progress.get("chapter_id"))));
            precision = "page";
        }
        // last is replaced only by a load that finishes while the account is still current.
        require(); return last = new Remote(workUrl, precision, title, value);
    }
    JSONObject read(String workUrl) throws Exception {
        // Reparsing gives the caller a separate object, so edits to it cannot change last.
        return new JSONObject(load(workUrl).value.toString());
    }
    /**
     * Returns the precision of the last load only when it was for the same work; any other work
     * reads as none.
     */
    String precision(String workUrl) { return last != null && last.work.equals(workUrl) ? last.precision : "none"; }
    JSONObject writeTarget(JSONObject desired, JSONObject remote) throws Exception {
        // When the folders differ, the target keeps the remote position and takes only the desired
        // folder, so a folder change never carries a position change with it. Otherwise a copy of
        // desired is returned.
        return !desired.getString("folder").equals(remote.getString("folder")) ? SiteAccountTransaction.value(
            remote.getString("position"), desired.getString("folder")) : new JSONObject(desired.toString());
    }
    void save(String workUrl, JSONObject desired, JSONObject chapter,
            JSONObject baseline) throws Exception {
        // The remote state is reloaded just before writing, and a mismatch with baseline throws
        // Changed instead of overwriting a concurrent edit.
        SiteAccountTransaction.checked(workUrl, desired); Remote remote = load(workUrl);
        if (!SiteAccountTransaction.same(baseline, remote.value)) throw new SiteAccountTransaction.Changed();
        boolean folder = desired.getString("folder").equals(baseline.getString("folder"));
        boolean position = desired.getString("position").equals(baseline.getString("position"));
        // Only one of folder and position may change in a single write.
        if (!folder && !position) throw new IOException("invalid_source_write_target");
        // If both folder and position match the baseline, neither branch runs and nothing is
        // written.
        if (!folder) {
            // An empty set triggers a full folders scan so the target folder can be checked.
            if (folderIds.isEmpty()) folders();
            if (!folderIds.contains(desired.getString("folder")))
                throw new IOException("invalid_remanga_folder");
            call("accountWrite", new JSONObject().put("body", RemangaAccountData.bookmarkPayload(
                desired, remote.title)));
        } else if (!position) {
            String title = RemangaAccountData.title(workUrl, remote.title);
            // chapter is the confirmation record that progressPayload checks, and the geometry is
            // for the chapter named in the desired position. The device value that progressPayload
            // sets is replaced with this client's device id.
            JSONObject body = RemangaAccountData.progressPayload(workUrl, desired, chapter, geometry(
                title, RemangaUrls.chapterId(desired.getString("position"))), remote.title)
                .put("device", device);
            call("accountProgressWrite", new JSONObject().put("title", title).put("body", body));
        }
    }
}
