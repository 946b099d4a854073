/*
 * Keeps a per-task control flag (running, paused or cancelled) in private SharedPreferences, so it
 * survives process death and can be read by whichever backend runs the task. Each task id is
 * trimmed, hashed with SHA-256 and stored under a "state."-prefixed hex key. Writes use apply(),
 * so they reach disk asynchronously, while reads in the same process see them at once.
 */
package com.talnotia.skazka.download.android.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Durable runtime control state shared by WorkManager and JobScheduler adapters. */
final class AndroidDownloadControlStore {
    private static final String PREFERENCES = "skazka_download_runtime_control";
    private static final String PREFIX = "state.";

    enum State { RUNNING, PAUSED, CANCELLED }

    private final SharedPreferences preferences;

    AndroidDownloadControlStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        );
    }

    State state(String taskId) {
        // An absent key reads as RUNNING, so a task with no stored state, or a cleared one,
        // behaves as running; an unknown stored name also falls back to RUNNING instead of
        // throwing.
        String value = preferences.getString(key(taskId), State.RUNNING.name());
        try {
            return State.valueOf(value == null ? State.RUNNING.name() : value);
        } catch (IllegalArgumentException invalid) {
            return State.RUNNING;
        }
    }

    void running(String taskId) {
        write(taskId, State.RUNNING);
    }

    void paused(String taskId) {
        write(taskId, State.PAUSED);
    }

    void cancelled(String taskId) {
        write(taskId, State.CANCELLED);
    }

    void reset(String taskId) {
        running(taskId);
    }

    /**
     * For state() this looks the same as reset, but it leaves no entry behind.
     */
    void clear(String taskId) {
        preferences.edit().remove(key(taskId)).apply();
    }

    private void write(String taskId, State state) {
        preferences.edit().putString(key(taskId), state.name()).apply();
    }

    private static String key(String taskId) {
        // Blank ids throw here, so every public method rejects them; ids that differ only in outer
        // whitespace share one key.
        return PREFIX + sha256(requireTaskId(taskId));
    }

    private static String requireTaskId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("taskId is required");
        }
        return clean;
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] alphabet = "0123456789abcdef".toCharArray();
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0–255. For example, byte -16
                // becomes 240, which gives nibbles 15 and 0 and the text "f0" rather than a
                // negative array index.
                int current = digest[i] & 0xFF;
                out[i * 2] = alphabet[current >>> 4];
                out[i * 2 + 1] = alphabet[current & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
