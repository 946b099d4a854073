/*
 * Reconciles one work's reading position and folder between local state and a remote site account,
 * making at most one guarded write per pass and reading it back to confirm. run reads the remote
 * value, validates both sides and asks SyncPolicy for an action per field. It then returns
 * WAITING, CONFLICT, SETTLED or PARTIAL, or first writes a target through the Transport. settle
 * folds a PARTIAL or SETTLED result back into the state and clears retry and pending bookkeeping.
 * Guards are checked between every remote step, and a thread-local chain lets code inside a save
 * re-check every enclosing write's guard.
 */
package me.zaza.reader;

import java.io.IOException;

import org.json.JSONObject;

final class SiteAccountTransaction {
    // Chain of guards for the writes currently running on this thread; every one must stay valid.
    private static final ThreadLocal<WriteScope> WRITE_SCOPE = new ThreadLocal<>();

    /**
     * run polls valid() before and after each remote step, calls writing once just before the save
     * with the target and the remote value it replaces, and calls rejected when the save fails
     * with Changed or with an error that is not uncertain.
     */
    interface Guard { boolean valid(); void writing(JSONObject target, JSONObject current) throws Exception; default void rejected() throws Exception {} }
    /**
     * By default uncertain treats any IOException except Changed as an unknown outcome, so run
     * reads back instead of rethrowing.
     */
    interface Transport {
        JSONObject read(String work) throws Exception;
        void save(String work, JSONObject target, JSONObject chapter, JSONObject remote) throws Exception;
        default SyncPolicy.Action progressAction(JSONObject local, String remote) { return SyncPolicy.decide(local, remote); }
        default JSONObject writeTarget(JSONObject desired, JSONObject remote) throws Exception { return desired; }
        default boolean uncertain(Exception event) { return !(event instanceof Changed) && event instanceof IOException; }
        default boolean confirmationBlocked(Exception event) { return false; }
    }
    /**
     * run answers this by calling rejected, re-reading the remote value and reporting CONFLICT
     * with the fresh value.
     */
    static final class Changed extends IOException { Changed() { super("site_bookmark_changed"); } }
    private static final class WriteScope {
        final Guard guard; final WriteScope parent;
        WriteScope(Guard guard, WriteScope parent) { this.guard = guard; this.parent = parent; }
    }
    private SiteAccountTransaction() {}

    /**
     * The folder may be empty and at most 128 letters, digits, underscores or hyphens; a null or
     * other folder throws, and the position is normalized by SyncPolicy.position first.
     */
    static JSONObject value(String position, String folder) throws Exception {
        String normalized = SyncPolicy.position(position);
        if (folder == null || !folder.matches("[a-zA-Z0-9_-]{0,128}")) throw new IOException("invalid_site_folder");
        return new JSONObject().put("position", normalized).put("folder", folder);
    }
    /**
     * Returns false when either side is null, so a missing pendingBaseline never matches; absent
     * fields compare as empty strings.
     */
    static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optString("position").equals(right.optString("position"))
                && left.optString("folder").equals(right.optString("folder"));
    }
    /**
     * Rebuilding through value drops any extra fields; an empty position skips the ownership
     * check, while a non-empty one must map through SyncPolicy.work to this key.
     */
    static JSONObject checked(String key, JSONObject item) throws Exception {
        if (item == null) throw new IOException("invalid_site_snapshot");
        JSONObject value = value(item.getString("position"), item.getString("folder"));
        if (!value.optString("position").isEmpty() && !SyncPolicy.work(value.getString("position")).equals(key)) {
            throw new IOException("foreign_site_progress");
        }
        return value;
    }
    /**
     * A state marked conflict never counts as unfinished, whatever its dirty flags or errors.
     */
    static boolean unfinished(JSONObject state) {
        return !state.optBoolean("conflict") && (state.optBoolean("dirtyPosition") || state.optBoolean("dirtyFolder")
                || state.has("pendingValue") || !state.optBoolean("baselineKnown") || !state.optString("errorKind").isEmpty());
    }
    static boolean due(JSONObject state, long now, boolean ignoreBackoff) {
        return SiteAccountRetryPolicy.due(state, now, ignoreBackoff);
    }
    static void require(Guard guard) throws IOException {
        if (Thread.currentThread().isInterrupted() || !guard.valid()) throw new IOException("site_state_changed");
    }
    static void requireCurrentWrite() throws IOException {
        // Walks from the innermost write outward, so a nested save fails if any enclosing guard
        // has become invalid.
        for (WriteScope scope = WRITE_SCOPE.get(); scope != null; scope = scope.parent) require(scope.guard);
    }
    private static void saveCurrent(Transport transport, Guard guard, String work,
            JSONObject target, JSONObject chapter, JSONObject expected) throws Exception {
        // Pushing a scope lets code inside transport.save see this guard; finally restores the
        // parent, or removes the entry on the outermost level so nothing stays on the thread.
        WriteScope previous = WRITE_SCOPE.get();
        WRITE_SCOPE.set(new WriteScope(guard, previous));
        try { requireCurrentWrite(); transport.save(work, target, chapter, expected); }
        finally { if (previous == null) WRITE_SCOPE.remove(); else WRITE_SCOPE.set(previous); }
    }
    static JSONObject run(JSONObject state, Transport transport, Guard guard, long now) throws Exception {
        String work = state.getString("work"); require(guard);
        JSONObject remote = checked(work, transport.read(work));
        require(guard);
        JSONObject result = new JSONObject().put("remote", remote);
        JSONObject baseline = state.optJSONObject("baseline");
        JSONObject localValue = state.optJSONObject("local");
        JSONObject local = checked(work, localValue == null ? remote : localValue);
        JSONObject pending = state.optJSONObject("pendingValue");
        boolean baselineKnown = state.optBoolean("baselineKnown");
        boolean partial = false;
        // If the remote value already equals the pending one, the earlier write landed, so the
        // baseline advances and no new write happens this pass. Before pendingUntil the pass
        // waits; after it, the remote value must still equal pendingBaseline, or it is a conflict.
        if (pending != null) {
            if (same(remote, pending)) { partial = true; baseline = remote; baselineKnown = true; }
            else if (now < state.optLong("pendingUntil")) return result.put("action", "WAITING");
            else if (!same(remote, state.optJSONObject("pendingBaseline"))) return result.put("action", "CONFLICT");
        }
        SyncPolicy.Action positionAction = transport.progressAction(new JSONObject()
                .put("dirty", state.optBoolean("dirtyPosition")).put("baselineKnown", baselineKnown)
                .put("baseline", baseline == null ? "" : baseline.optString("position"))
                .put("local", local.optString("position")).put("progressIntent", state.optString("progressIntent"))
                .put("changedAt", state.optLong("changedAt")).put("rewindFrom", state.opt("rewindFrom"))
                .put("chapter", state.opt("chapter")), remote.getString("position"));
        SyncPolicy.Action folderAction = SyncPolicy.decide(state.optBoolean("dirtyFolder"), baselineKnown,
                baseline == null ? "" : baseline.optString("folder"), local.optString("folder"), remote.optString("folder"));
        if (positionAction == SyncPolicy.Action.CONFLICT || folderAction == SyncPolicy.Action.CONFLICT) {
            return result.put("action", "CONFLICT");
        }
        // Each field is chosen on its own; for example, SEND_LOCAL for the position with any other
        // folder action gives the local position with the remote folder.
        JSONObject desired = value(positionAction == SyncPolicy.Action.SEND_LOCAL
                ? local.getString("position") : remote.getString("position"),
                folderAction == SyncPolicy.Action.SEND_LOCAL ? local.getString("folder") : remote.getString("folder"));
        if (same(desired, remote)) return result.put("action", "SETTLED");
        // After a pending write lands, any remaining difference is reported as PARTIAL with
        // desired rather than written in the same pass.
        if (partial) return result.put("action", "PARTIAL").put("desired", desired);
        if (state.optBoolean("readbackOnly") || state.optInt("writeAttempts") >= 6) return result.put("action", "WAITING");
        JSONObject target = checked(work, transport.writeTarget(desired, remote));
        // The target must differ from the remote value, and each field must equal either the
        // desired or the remote one. With desired (p2, f2) and remote (p1, f1), target (p2, f1)
        // passes as partial, while (p3, f1) throws.
        if (same(target, remote) || !target.getString("position").equals(desired.getString("position"))
                && !target.getString("position").equals(remote.getString("position"))
                || !target.getString("folder").equals(desired.getString("folder"))
                && !target.getString("folder").equals(remote.getString("folder"))) {
            throw new IOException("invalid_source_write_target");
        }
        boolean targetPartial = !same(target, desired);
        // Checking on both sides of writing keeps the callback from running on, or being followed
        // by, an invalidated guard.
        require(guard); guard.writing(target, remote); require(guard);
        // The remote value passed here is the value the save expects to replace.
        try { saveCurrent(transport, guard, work, target, state.optJSONObject("chapter"), remote); }
        catch (Exception event) {
            if (event instanceof Changed) {
                guard.rejected();
                require(guard);
                JSONObject fresh = checked(work, transport.read(work));
                require(guard);
                return result.put("remote", fresh).put("action", "CONFLICT");
            } else if (!transport.uncertain(event)) {
                guard.rejected();
                throw event;
            }
        }
        // Read back to confirm the write landed.
        for (int attempt = 0; attempt < 3; attempt++) {
            require(guard);
            JSONObject confirmed;
            try { confirmed = checked(work, transport.read(work)); }
            catch (IOException event) {
                require(guard);
                if (transport.confirmationBlocked(event)) throw event;
                return result.put("action", "WAITING");
            }
            require(guard); result.put("remote", confirmed);
            if (same(target, confirmed)) {
                if (targetPartial) result.put("desired", desired);
                return result.put("action", targetPartial ? "PARTIAL" : "SETTLED");
            }
            if (!same(remote, confirmed)) return result.put("action", "CONFLICT");
        }
        return result.put("action", "WAITING");
    }
    static void settle(JSONObject state, JSONObject result) throws Exception {
        String action = result.getString("action"), work = state.getString("work");
        if (!"PARTIAL".equals(action) && !"SETTLED".equals(action)) throw new IOException("invalid_source_acknowledgement");
        JSONObject remote = checked(work, result.getJSONObject("remote"));
        // For PARTIAL the local value becomes the desired one, so the unsent field stays dirty
        // against the new remote baseline.
        JSONObject local = "PARTIAL".equals(action) ? checked(work, result.getJSONObject("desired")) : remote;
        boolean samePosition = local.getString("position").equals(remote.getString("position"));
        state.put("remote", remote).put("local", local).put("baseline", remote).put("baselineKnown", true)
                .put("dirtyPosition", !samePosition).put("dirtyFolder", !local.getString("folder").equals(remote.getString("folder")))
                .put("conflict", false);
        // The progress intent and rewind marker are kept while the position still differs, because
        // a later pass still needs them.
        if (samePosition) { state.remove("progressIntent"); state.remove("rewindFrom"); }
        // Clears retry, error, attempt and pending fields, so the next pass starts without backoff
        // or an outstanding write.
        for (String key : new String[]{"retryAt", "retryCount", "errorKind", "httpStatus", "authGeneration",
                "writeAttempts", "confirmationAttempts", "pendingValue", "pendingBaseline", "pendingUntil"}) state.remove(key);
    }
}
