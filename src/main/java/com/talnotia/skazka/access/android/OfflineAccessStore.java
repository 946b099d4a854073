/*
 * Keeps a signed offline access grant so a session keeps its policy while the device is offline.
 * parse reads a policy response: without an "offlineGrant" it is an ordinary online policy for
 * AccessPolicyJson; with one, the grant's Ed25519 signature must verify against a held key and its
 * payload must name this app, the session's user and binding, this installation and the nonce of
 * the request. Only a grant the controller then accepts is written down. restore verifies the
 * stored grant again and charges the time since it arrived against its validity, by the monotonic
 * clock within one boot and by wall time across a reboot; a clock that went backwards, or a grant
 * that has run out, restores nothing. The installation id and the grant live in one file under the
 * no-backup directory, so neither moves to another device with a backup.
 */
package com.talnotia.skazka.access.android;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.talnotia.skazka.access.AccessPolicy;
import com.talnotia.skazka.access.AccountAccess;
import com.talnotia.skazka.access.SignedAccessEnvelope;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OfflineAccessStore implements AccountAccessController.PolicyStore {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Context context;
    private final String appId;
    private final Map<String, String> keys;
    private final File file;
    private final String installationId;
    /**
     * The last verified grant from parse, waiting for accepted; it is written only for the policy
     * it produced.
     */
    private Pending pending;

    private static final class Pending {
        final JSONObject grant; final AccessPolicy policy; final String binding; final long monotonic;
        Pending(JSONObject grant, AccessPolicy policy, String binding, long monotonic) {
            this.grant = grant; this.policy = policy; this.binding = binding; this.monotonic = monotonic;
        }
    }

    /** keys maps a key id to a standard Base64 Ed25519 SubjectPublicKeyInfo. */
    public OfflineAccessStore(Context context, String appId, Map<String, String> keys) {
        if (!AccessPolicy.identifier(appId) || keys == null || keys.isEmpty())
            throw new IllegalArgumentException("invalid_offline_store");
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.keys = Map.copyOf(keys);
        file = new File(this.context.getNoBackupFilesDir(), "skazka-offline-access-" + appId + ".json");
        JSONObject state = read();
        String id = state.optString("installationId");
        if (!id.matches("[A-Za-z0-9_-]{22}")) {
            id = random(16);
            try { write(new JSONObject().put("installationId", id)); }
            catch (Exception e) { throw new IllegalStateException("offline_store_unwritable", e); }
        }
        installationId = id;
    }

    public static String nonce() {
        return random(16);
    }

    public String installationId() {
        return installationId;
    }

    /**
     * monotonic is the elapsedRealtime taken before the request, so the grant's lifetime is counted
     * from when it was asked for.
     */
    public synchronized AccessPolicy parse(JSONObject body, AccountAccess.Session expected, String nonce,
                                           long monotonic) throws Exception {
        pending = null;
        JSONObject grant = body.optJSONObject("offlineGrant");
        if (grant == null) return AccessPolicyJson.parse(body);
        JSONObject payload = verified(grant, expected);
        if (nonce == null || nonce.isEmpty() || !nonce.equals(payload.getString("nonce")))
            throw new IllegalArgumentException("offline_grant_nonce");
        AccessPolicy policy = policy(payload, 0L);
        pending = new Pending(grant, policy, expected.binding, monotonic);
        return policy;
    }

    @Override public synchronized AccessPolicy restore(AccountAccess.Session expected) {
        try {
            JSONObject state = read();
            JSONObject grant = state.optJSONObject("grant");
            if (grant == null || !expected.binding.equals(state.getString("binding"))) return null;
            JSONObject payload = verified(grant, expected);
            long elapsed;
            // Within the same boot the monotonic clock is trusted; after a reboot it restarted, so
            // wall time is used and a clock set back refuses the grant.
            if (state.getInt("bootCount") == bootCount() && bootCount() >= 0
                    && SystemClock.elapsedRealtime() >= state.getLong("monotonic")) {
                elapsed = SystemClock.elapsedRealtime() - state.getLong("monotonic");
            } else {
                elapsed = System.currentTimeMillis() - state.getLong("wallTime");
                if (elapsed < 0) return null;
            }
            return policy(payload, elapsed);
        } catch (Exception unusable) {
            return null;
        }
    }

    @Override public synchronized void accepted(AccountAccess.Session expected, AccessPolicy policy) {
        Pending grant = pending;
        pending = null;
        try {
            JSONObject state = new JSONObject().put("installationId", installationId);
            // A policy that did not come from the pending grant replaces whatever was stored.
            if (grant != null && grant.policy == policy && grant.binding.equals(expected.binding)) {
                long sinceRequest = Math.max(0L, SystemClock.elapsedRealtime() - grant.monotonic);
                state.put("grant", grant.grant).put("binding", grant.binding)
                        .put("monotonic", grant.monotonic).put("bootCount", bootCount())
                        .put("wallTime", System.currentTimeMillis() - sinceRequest);
            }
            write(state);
        } catch (Exception unwritten) {
            clear();
        }
    }

    @Override public synchronized void clear() {
        pending = null;
        try { write(new JSONObject().put("installationId", installationId)); }
        catch (Exception ignored) { file.delete(); }
    }

    /**
     * The grant must be signed by a held key and bound to this app, installation and session;
     * every mismatch throws.
     */
    private JSONObject verified(JSONObject grant, AccountAccess.Session expected) throws Exception {
        String key = keys.get(grant.getString("keyId"));
        if (key == null) throw new IllegalArgumentException("unknown_offline_key");
        JSONObject payload = new JSONObject(SignedAccessEnvelope.verify(grant.getString("payload"),
                grant.getString("signature"), key));
        if (payload.getInt("schema") != 2 || !appId.equals(payload.getString("appId"))
                || !expected.appId.equals(appId)
                || !expected.userId.equals(payload.getString("userId"))
                || !expected.binding.equals(payload.getString("sessionBinding"))
                || !installationId.equals(payload.getString("installationId")))
            throw new IllegalArgumentException("offline_grant_binding");
        return payload;
    }

    /**
     * Builds the policy with elapsed milliseconds already spent: validity 3,600 s with 1,000,000
     * ms elapsed leaves 2,600,000 ms, and a capability TTL of 1,200 s is cut to 200,000 ms. A
     * grant with nothing left throws.
     */
    private AccessPolicy policy(JSONObject payload, long elapsed) throws Exception {
        long valid = Math.multiplyExact(payload.getLong("validForSeconds"), 1_000L) - elapsed;
        if (valid <= 0) throw new IllegalArgumentException("offline_grant_expired");
        Map<String, Object> values = new LinkedHashMap<>();
        JSONObject source = payload.getJSONObject("values");
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = source.get(name);
            values.put(name, value instanceof Integer ? (Object) ((Integer) value).longValue() : value);
        }
        Map<String, Long> capabilities = new LinkedHashMap<>();
        JSONObject ttl = payload.getJSONObject("capabilityValidForSeconds");
        for (Iterator<String> it = ttl.keys(); it.hasNext(); ) {
            String name = it.next();
            long left = Math.multiplyExact(ttl.getLong(name), 1_000L) - elapsed;
            capabilities.put(name, Math.max(0L, Math.min(left, valid)));
        }
        return new AccessPolicy(payload.getInt("protocol"), appId, payload.getString("userId"),
                payload.getLong("revision"), valid, values, capabilities);
    }

    private int bootCount() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private JSONObject read() {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception missing) {
            return new JSONObject();
        }
    }

    private void write(JSONObject state) throws Exception {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
