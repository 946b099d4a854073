/*
 * Tests of the runtime pack's signing, parsing and storing. Each test instance gets a fresh
 * Ed25519 key pair, which signs the envelopes that envelope wraps around the JSON from pack.
 * RuntimePackTrust must accept only the matching key id and key. RuntimePack.parse must normalise
 * valid settings and refuse bad ones for app version 42, and RuntimePackStore must refuse a pack
 * that was verified with a test key.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed runtime pack: who may sign it, what it may say, and what the store keeps. */
@RunWith(RobolectricTestRunner.class)
public class RuntimePackRulesTest {
    /**
     * JUnit creates a new instance for each test method, so every test signs with its own key
     * pair.
     */
    private final KeyPair key = keys();

    private static KeyPair keys() {
        // A field initialiser cannot throw checked exceptions, so any failure is wrapped in an
        // AssertionError.
        try { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private byte[] envelope(JSONObject pack, String keyId) throws Exception {
        // The signature covers exactly the UTF-8 bytes of the pack's JSON, and the same bytes go
        // Base64-encoded into payload, so any change to payload breaks the match.
        byte[] payload = pack.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(payload);
        // The envelope is a UTF-8 JSON document that names its format, schema 1, the key id and
        // the algorithm alongside the payload and the signature.
        return new JSONObject().put("format", RuntimePackTrust.ENVELOPE_FORMAT).put("schema", 1)
                .put("keyId", keyId).put("algorithm", "Ed25519")
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject pack() throws Exception {
        // A baseline that is valid for app version 42: minimum 40, a mixed-case https primary API
        // with a trailing slash, one fallback, two features, a 3,600,000 ms refresh, one community
        // link and one source.
        return new JSONObject().put("format", RuntimePack.FORMAT).put("schema", 1).put("revision", 7)
                .put("minAppVersionCode", 40).put("maxAppVersionCode", 0)
                .put("primaryApi", "https://Hub.Example/")
                .put("fallbackApis", new JSONArray().put("https://fallback-api.example"))
                .put("features", new JSONObject().put("sourceDsl", true).put("vercelFallback", false))
                .put("backgroundRefreshMs", 3_600_000L)
                .put("communityLinks", new JSONObject().put("telegramChannel", "https://t.me/skazka"))
                .put("sources", new JSONObject().put("zazaza", new JSONObject().put("id", "zazaza")));
    }

    @Test
    public void onlyAPackSignedByTheExpectedKeyIsAccepted() throws Exception {
        byte[] publicKey = key.getPublic().getEncoded();
        byte[] signed = envelope(pack(), "test-key");
        // Verified with the test key and its matching id, the payload's revision 7 comes through.
        RuntimePack accepted = RuntimePackTrust.verifyRemoteWithKey(signed, 42, "test-key", publicKey).pack;
        assertEquals(7, accepted.revision);

        // The same envelope is refused under the app's own root key, under another key id, and
        // once its payload is changed.
        assertThrows(IOException.class, () -> RuntimePackTrust.verifyRemote(envelope(pack(), RuntimePackTrust.KEY_ID), 42));
        assertThrows(IOException.class, () -> RuntimePackTrust.verifyRemoteWithKey(signed, 42, "other", publicKey));
        // The tampered copy keeps the original signature but carries revision 8 in its payload.
        JSONObject tampered = new JSONObject(new String(signed, StandardCharsets.UTF_8));
        tampered.put("payload", Base64.getEncoder().encodeToString(pack().put("revision", 8).toString()
                .getBytes(StandardCharsets.UTF_8)));
        assertThrows(IOException.class, () -> RuntimePackTrust.verifyRemoteWithKey(
                tampered.toString().getBytes(StandardCharsets.UTF_8), 42, "test-key", publicKey));
    }

    @Test
    public void packParsingKeepsItsSettingsAndRefusesWhatItCannotTrust() throws Exception {
        RuntimePack pack = RuntimePack.parse(pack().toString().getBytes(StandardCharsets.UTF_8), 42);
        assertEquals("https://hub.example", pack.primaryApi());
        assertEquals("https://fallback-api.example", pack.fallbackApis().getString(0));
        assertTrue(pack.feature("sourceDsl", false));
        assertFalse(pack.feature("vercelFallback", true));
        // remoteRuntimePack is absent from the pack, so the default of true passed in is returned.
        assertTrue(pack.feature("remoteRuntimePack", true));
        assertEquals(3_600_000L, pack.backgroundRefreshMs());
        assertEquals("https://t.me/skazka", pack.communityLink("telegramChannel"));
        // An absent link gives an empty string rather than null.
        assertEquals("", pack.communityLink("telegramFeedback"));
        assertEquals("zazaza", pack.source("zazaza").getString("id"));
        assertNull(pack.source("mangalib"));
        // Readers get copies.
        pack.fallbackApis().put("https://evil.example");
        assertEquals(1, pack.fallbackApis().length());

        // Each variant changes one field of a fresh baseline: schema 2, revision 0, a plain-http
        // primary API, a fallback with a query, a maximum version of 41 below the app's 42, a
        // foreign format, and a non-boolean feature.
        for (JSONObject refused : new JSONObject[]{pack().put("schema", 2), pack().put("revision", 0),
                pack().put("primaryApi", "http://hub.example"),
                pack().put("fallbackApis", new JSONArray().put("https://hub.example/api?x=1")),
                pack().put("maxAppVersionCode", 41), pack().put("format", "other"),
                pack().put("features", new JSONObject().put("sourceDsl", "yes"))}) {
            // The variant's JSON is the assertion message, so a failing case names itself.
            assertThrows(refused.toString(), IOException.class,
                    () -> RuntimePack.parse(refused.toString().getBytes(StandardCharsets.UTF_8), 42));
        }
        // The app version must be inside the window.
        assertThrows(IOException.class, () -> RuntimePack.parse(pack().toString().getBytes(StandardCharsets.UTF_8), 39));
    }

    @Test
    public void storeHoldsOnlyPacksTheRootKeySigned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet: callers fall back to their fixed routes.
        assertThrows(IOException.class, () -> RuntimePackStore.load(context));
        RuntimePackTrust.Verified foreign = RuntimePackTrust.verifyRemoteWithKey(envelope(pack(), "test-key"),
                42, "test-key", key.getPublic().getEncoded());
        // install refuses a pack that the root key did not sign; afterwards load still throws and
        // activeRevision reads 0.
        assertThrows(IOException.class, () -> RuntimePackStore.install(context, foreign));
        assertThrows(IOException.class, () -> RuntimePackStore.load(context));
        assertEquals(0, RuntimePackStore.prefs(context).getInt("activeRevision", 0));
    }
}
