/*
 * Checks the offline grant store end to end. A grant payload is signed with an Ed25519 key and
 * given to store.parse. It must come back as a policy with its lifetimes in milliseconds. The same
 * payload is refused when it is signed with a key the store does not hold, or when the nonce,
 * session binding or installation id differs. An accepted policy is then stored, and restoring it
 * after the clock moves subtracts the elapsed time, until nothing is left or clear() removes it.
 */
package com.talnotia.skazka.access.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.talnotia.skazka.access.AccessPolicy;
import com.talnotia.skazka.access.AccountAccess;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Offline grants: signed by a held key, bound to session and request, and aged while stored. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAccessStoreRulesTest {
    /**
     * The third value, binding-a, is the binding the payload's sessionBinding repeats. The test
     * later builds a session with binding-b to show that a mismatch fails.
     */
    private final AccountAccess.Session session = new AccountAccess.Session("skazka-hub", "user1", "binding-a", Long.MAX_VALUE);

    private static JSONObject grant(KeyPair key, JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        // The signature covers this purpose string, with its trailing NUL byte, followed by the
        // payload bytes. A grant that is signed over the payload alone would not carry this
        // prefix.
        byte[] purpose = "skazka-account-offline-grant-v1\0".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(purpose);
        signer.update(bytes);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // keyId "test" names the entry in the map given to the store. Payload and signature are
        // URL-safe Base64 without padding, while the store's public key is given in standard
        // Base64.
        return new JSONObject().put("keyId", "test").put("payload", url.encodeToString(bytes))
                .put("signature", url.encodeToString(signer.sign()));
    }

    @Test
    public void onlyABoundSignedGrantIsKeptAndItAgesWhileStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Only the public half of key is registered, so grants signed by stranger have no matching
        // key.
        OfflineAccessStore store = new OfflineAccessStore(context, "skazka-hub",
                Map.of("test", Base64.getEncoder().encodeToString(key.getPublic().getEncoded())));
        String nonce = OfflineAccessStore.nonce();
        // The installation id and nonce come from the store itself, so this payload is bound to
        // this store and this request. The lifetimes, 3600 s overall and 1800 s for offline_read,
        // drive the numbers below.
        JSONObject payload = new JSONObject().put("schema", 2).put("appId", "skazka-hub").put("userId", "user1")
                .put("sessionBinding", "binding-a").put("installationId", store.installationId()).put("nonce", nonce)
                .put("protocol", 2).put("revision", 3).put("validForSeconds", 3600)
                .put("values", new JSONObject().put("offline_read", true))
                .put("capabilityValidForSeconds", new JSONObject().put("offline_read", 1800));

        AccessPolicy policy = store.parse(new JSONObject().put("offlineGrant", grant(key, payload)), session, nonce,
                SystemClock.elapsedRealtime());
        // 3600 s × 1000 = 3,600,000 ms. The capability's 1800 s likewise gives 1,800,000 ms.
        assertEquals(3_600_000L, policy.validForMillis);
        assertEquals(1_800_000L, (long) policy.capabilityValidForMillis.get("offline_read"));

        // Another key, another request's nonce, another session or installation: refused.
        assertThrows(Exception.class, () -> store.parse(new JSONObject().put("offlineGrant", grant(stranger, payload)),
                session, nonce, 0));
        // A freshly made nonce differs from the one in the payload.
        assertThrows(Exception.class, () -> store.parse(new JSONObject().put("offlineGrant", grant(key, payload)),
                session, OfflineAccessStore.nonce(), 0));
        assertThrows(Exception.class, () -> store.parse(new JSONObject().put("offlineGrant", grant(key,
                new JSONObject(payload.toString()).put("sessionBinding", "binding-b"))), session, nonce, 0));
        assertThrows(Exception.class, () -> store.parse(new JSONObject().put("offlineGrant", grant(key,
                new JSONObject(payload.toString()).put("installationId", "x".repeat(22)))), session, nonce, 0));

        // Only the accepted grant is stored; restoring charges the time spent since.
        policy = store.parse(new JSONObject().put("offlineGrant", grant(key, payload)), session, nonce,
                SystemClock.elapsedRealtime());
        store.accepted(session, policy);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1000));
        // Restored 1000 s later, so 3,600,000 − 1,000,000 = 2,600,000 remains. offline_read has
        // 1,800,000 − 1,000,000 = 800,000 left.
        AccessPolicy restored = store.restore(session);
        assertEquals(2_600_000L, restored.validForMillis);
        assertEquals(800_000L, (long) restored.capabilityValidForMillis.get("offline_read"));
        // The stored grant is tied to binding-a, so a session with another binding gets nothing.
        assertNull(store.restore(new AccountAccess.Session("skazka-hub", "user1", "binding-b", Long.MAX_VALUE)));
        // 1000 + 2600 = 3600 s in all, which uses the whole validity, so restore gives null.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2600));
        assertNull(store.restore(session));
        // Clearing must not leave an expired or stale record that restore could still read.
        store.clear();
        assertNull(store.restore(session));
    }
}
