/*
 * Runs named operations from a source package's ota program and type-checks what they return.
 * execute takes a snapshot of the owning user, the connection revision and the package, then calls
 * check before the program starts, around every transport request the program makes, and after it
 * ends. An interrupt, a package change, an owner or revision change, or a false Guard aborts the
 * run with source_account_changed. writeInput builds the write payload and, for a progress change,
 * confirms the page against the chapter it points into.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs source-pack account operations, re-checking the account state around every request. */
final class SourceAccountPrograms {
    private SourceAccountPrograms() { }
    /**
     * True only when the installed package for sourceId has an ota program that declares this
     * operation.
     */
    static boolean has(String sourceId, String name) {
        SourcePackageDefinition definition = SourcePackageManager.current(sourceId);
        return definition != null && definition.ota != null && definition.ota.operation(name);
    }
    static Object execute(Context context, String sourceId, String name, JSONObject value,
                          SourceOtaRules.Transport transport, Guard guard) throws Exception {
        SourcePackageDefinition definition = SourcePackageManager.current(sourceId);
        if (definition == null || definition.ota == null || !definition.ota.operation(name)) {
            throw new IOException("source_operation_missing"); }
        // These values are read once here; every later check compares the live state against this
        // snapshot.
        String subject = SourceWorkLinks.owner(context); long generation = SourceConnections.revision(context, sourceId);
        check(context, sourceId, definition, subject, generation, guard);
        Object result = definition.ota.execute(name, value,
                (method, url, body, headers) -> {
                    check(context, sourceId, definition, subject, generation, guard);
                    Object response = transport.request(method, url, body, headers);
                    check(context, sourceId, definition, subject, generation, guard);
                    return response; });
        check(context, sourceId, definition, subject, generation, guard);
        return result;
    }
    private static void check(Context context, String sourceId, SourcePackageDefinition definition,
                              String subject, long generation, Guard guard) throws Exception {
        SiteAccountTransaction.requireCurrentWrite();
        SourceConnections.require(context, sourceId);
        SourcePackageDefinition current = SourcePackageManager.current(sourceId);
        // Packages are compared by sha256, not by object, so a reinstall with an identical hash
        // does not abort the run.
        if (Thread.currentThread().isInterrupted() || current == null
                || !current.sha256.equals(definition.sha256)
                || !subject.equals(SourceWorkLinks.owner(context))
                || generation != SourceConnections.revision(context, sourceId) || !guard.current())
            throw new IOException("source_account_changed"); }
    static JSONObject object(Object value) throws IOException {
        if (!(value instanceof JSONObject)) throw new IOException("invalid_source_account_result");
        return (JSONObject) value; }
    static JSONArray folders(Object value) throws Exception {
        // At most 256 folders are allowed. Ids must be 1 to 128 letters, digits, underscores or
        // hyphens and must be unique. Names must be non-blank, at most 256 characters and free of
        // control characters. One bad entry rejects the whole list.
        if (!(value instanceof JSONArray) || ((JSONArray) value).length() > 256)
            throw new IOException("invalid_source_folders");
        JSONArray array = (JSONArray) value; Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) { JSONObject folder = array.getJSONObject(i);
            String id = folder.getString("id"), name = folder.getString("name");
            if (!id.matches("[A-Za-z0-9_-]{1,128}") || !seen.add(id) || name.trim().isEmpty()
                    || name.length() > 256 || name.chars().anyMatch(Character::isISOControl))
                throw new IOException("invalid_source_folder"); }
        return array; }
    static JSONObject writeInput(String ref, JSONObject value, JSONObject chapter, JSONObject baseline) throws Exception {
        SiteAccountTransaction.checked(ref, value); SiteAccountTransaction.checked(ref, baseline);
        JSONObject out = new JSONObject().put("work", ref).put("value", value).put("baseline", baseline);
        String pointer = value.getString("position");
        // An empty folder is refused here with a confirmation error instead of being passed on.
        if (value.getString("folder").isEmpty()) throw new IOException("site_delete_requires_explicit_confirmation");
        // An empty position, or one equal to the baseline's, counts as no progress change. The
        // chapter is still echoed, or JSON null when it is absent.
        if (pointer.isEmpty() || pointer.equals(baseline.getString("position"))) {
            out.put("progressChanged", false).put("chapter", chapter == null ? JSONObject.NULL : chapter);
            return out; }
        // The page is read from the pointer's URI fragment: the first five characters are dropped
        // and the rest is parsed as an int. A non-numeric remainder throws NumberFormatException.
        int page = Integer.parseInt(URI.create(pointer).getFragment().substring(5));
        if (chapter == null || !UrlPolicy.chapterUrl(pointer).equals(chapter.optString("url"))
                || chapter.optString("sourceContentId").isEmpty()) {
            throw new IOException("source_chapter_confirmation_required"); }
        JSONArray pages = chapter.optJSONArray("pages");
        // A page passes if SourceLinkData.checkpoint accepts it, or if it is below
        // sourcePageCount. That count falls back to the length of pages, then to 0. Example: with
        // no sourcePageCount and 12 pages, page 11 passes and page 12 fails unless it is a
        // checkpoint.
        if (!SourceLinkData.checkpoint(chapter, page)
                && chapter.optInt("sourcePageCount", pages == null ? 0 : pages.length()) <= page)
            throw new IOException("invalid_source_page");
        return out.put("page", page).put("chapter", chapter).put("progressChanged", true);
    }
    /**
     * An extra condition from the caller, polled by every check.
     */
    interface Guard { boolean current(); }
}
