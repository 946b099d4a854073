/*
 * Handles sign-in to the mangalib source account, either through a website session or through an
 * OAuth authorization-code flow with a PKCE verifier, depending on what the current source package
 * configures. begin() saves a pending record (state, verifier, owner, client id) under a separate
 * pending host. complete() consumes that record, exchanges the code for tokens and saves them
 * under the API host. session() checks a stored session against the current owner, API origin and
 * config before handing it out, and fresh() renews tokens that are close to expiry. LOCK guards
 * session-store steps that must be consistent, and REFRESH_LOCK lets only one refresh run at a
 * time.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

final class MangaLibAccount {
    /**
     * Used only as SessionStore keys: API_HOST holds the signed-in session and PENDING_HOST holds
     * an authorization still in progress.
     */
    static final String API_HOST = "api.cdnlibs.org";
    static final String PENDING_HOST = "auth.lib.social";
    static final Object LOCK = new Object();
    static final Object REFRESH_LOCK = new Object();

    /**
     * Returns an empty object rather than null when the package is missing, so callers can read
     * options from it without a null check.
     */
    static JSONObject config() {
        SourcePackageDefinition mangaLib = SourcePackageManager.current("mangalib");
        return mangaLib == null ? new JSONObject() : mangaLib.accountOAuth;
    }

    static boolean websiteConfigured() {
        SourcePackageDefinition mangaLib = SourcePackageManager.current("mangalib");
        return mangaLib != null && MangaLibWebsiteSessionData.configured(mangaLib.accountSession);
    }

    static boolean configured() {
        return websiteConfigured() || MangaLibOAuthConfig.configured(config());
    }

    /**
     * Looks only at the capabilities of the package's first source.
     */
    static boolean capability(com.talnotia.skazka.source.SourceCapability capability) {
        SourcePackageDefinition mangaLib = SourcePackageManager.current("mangalib");
        return configured() && mangaLib != null
                && mangaLib.descriptor.sources.get(0).capabilities.contains(capability);
    }

    /**
     * Any mismatch or parse failure returns null rather than throwing, so a session saved under
     * another owner, another API origin, or a different client id or scope counts as signed out.
     * Tokens without apiOrigin are compared with the origin of a fixed default base.
     */
    static SessionStore.Session session(Context context) {
        if (!capability(com.talnotia.skazka.source.SourceCapability.AUTH)) {
            return null;
        }
        SessionStore.Session session = new SessionStore(context).get(API_HOST);
        if (session == null) {
            return null;
        }
        try {
            JSONObject stored = new JSONObject(session.token);
            if (!SourceWorkLinks.owner(context).equals(stored.optString("owner"))) {
                return null;
            }
            SourcePackageDefinition mangaLib = SourcePackageManager.current("mangalib");
            if (mangaLib == null || !SourceOtaRules.origin(mangaLib.apiBase).equals(
                    stored.optString("apiOrigin", SourceOtaRules.origin("https://api.cdnlibs.org/api")))) {
                return null;
            }
            // Website sessions also need a matching account and an accepted capture origin, and
            // they skip the OAuth client id and scope checks.
            if (MangaLibWebsiteSessionData.website(stored)) {
                if (!websiteConfigured() || !session.account.equals(stored.optString("account"))
                        || !MangaLibWebsiteSession.captureOrigin(context, stored.optString("origin"))) {
                    return null;
                }
                return session;
            }
            if (!MangaLibOAuthConfig.configured(config()) || !config().optString("clientId").equals(stored.optString("clientId"))) {
                return null;
            }
            if (!config().optString("scope").equals(stored.optString("scope"))) {
                return null;
            }
            return session;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only if the same account is still signed in with the same generation; refresh uses this
     * to detect that the session was replaced while it was working.
     */
    static boolean current(Context context, SessionStore.Session expected) {
        SessionStore.Session current = session(context);
        return expected != null && current != null && current.account.equals(expected.account)
                && current.generation == expected.generation;
    }

    /**
     * Stamps the package's current API origin into the token so that session() later rejects it if
     * that origin changes.
     */
    static JSONObject tokenData(JSONObject token, String owner, JSONObject config) throws Exception {
        return MangaLibOAuthConfig.tokenData(token, owner, config, "", System.currentTimeMillis())
                .put("apiOrigin", SourceOtaRules.origin(SourcePackageManager.current("mangalib").apiBase));
    }

    static void begin(MainActivity activity) {
        if (!configured()) {
            activity.toast("MangaLib: доступ к аккаунту ещё не подключён");
            return;
        }
        try {
            if (websiteConfigured()) {
                String ticket = MangaLibWebsiteSession.begin(activity);
                activity.startActivity(new Intent(activity, MangaLibSessionActivity.class)
                        .putExtra("ticket", ticket));
                return;
            }
            JSONObject config = config();
            // The state and the PKCE verifier are random strings of lengths 32 and 64; the
            // verifier is sent again during the token exchange in complete().
            String state = MangaLibOAuthConfig.random(32);
            String verifier = MangaLibOAuthConfig.random(64);
            JSONObject pending = new JSONObject().put("state", state).put("verifier", verifier)
                    .put("createdAt", System.currentTimeMillis()).put("owner", SourceWorkLinks.owner(activity))
                    .put("clientId", config.getString("clientId"));
            synchronized (LOCK) {
                // Saved under the lock so that complete() never reads a half-written pending
                // record.
                new SessionStore(activity).saveForHost(PENDING_HOST, "0", pending.toString());
            }
            SkazkaAuthSurface.openWebAuth(activity, Uri.parse(MangaLibOAuthConfig.authorize(config, state, verifier)));
        } catch (Exception e) {
            activity.toast("Не удалось начать вход в MangaLib");
        }
    }

    static void complete(Context context, String code) throws Exception {
        String owner = SourceWorkLinks.owner(context);
        JSONObject pending;
        JSONObject config;
        String accepted;
        long generation;
        // Under the lock the pending record is read and the returned code is validated against it.
        // The record is then cleared so it cannot be used twice, and the generation is taken after
        // that clear.
        synchronized (LOCK) {
            SessionStore store = new SessionStore(context);
            SessionStore.Session pendingSession = store.get(PENDING_HOST);
            if (pendingSession == null) {
                throw new IOException("missing_source_authorization");
            }
            pending = new JSONObject(pendingSession.token);
            config = config();
            accepted = MangaLibOAuthConfig.code(code, pending, config, owner, System.currentTimeMillis());
            store.clearHost(PENDING_HOST);
            generation = store.generation(PENDING_HOST);
        }
        // The network calls run outside the lock, so other session operations are not held up
        // while they wait.
        JSONObject token = tokenData(MangaLibHttp.request(context, "POST", "/auth/oauth/token", new JSONObject()
                .put("grant_type", "authorization_code").put("client_id", config.getString("clientId"))
                .put("redirect_uri", "skazkahub://source-auth/mangalib")
                .put("code_verifier", pending.getString("verifier")).put("code", accepted), ""), owner, config);
        String account = MangaLibAccountData.account(MangaLibHttp.request(context, "GET", "/auth/me", null, token.getString("access")));
        synchronized (LOCK) {
            // After the network round trip, nothing is saved if the pending host's generation has
            // moved, the owner has changed, or the package config differs from the one used for
            // the exchange.
            if (generation != new SessionStore(context).generation(PENDING_HOST)
                    || !owner.equals(SourceWorkLinks.owner(context))
                    || !config.toString().equals(config().toString())) {
                throw new IOException("source_account_changed");
            }
            new SessionStore(context).saveForHost(API_HOST, account, token.toString());
        }
        // A new sign-in triggers an immediate account sync.
        SiteAccountSync.kick(context, true);
    }

    static SessionStore.Session fresh(Context context) throws Exception {
        // Serializing refreshes means a second caller waits, then finds the token the first one
        // saved still valid, and returns it without refreshing again.
        synchronized (REFRESH_LOCK) {
            return refresh(context);
        }
    }

    private static SessionStore.Session refresh(Context context) throws Exception {
        SessionStore.Session current = session(context);
        if (current == null) {
            throw new IOException("source_sign_in_required");
        }
        JSONObject token = new JSONObject(current.token);
        // Tokens that still have more than a minute left are reused. One expiring in 30 seconds is
        // refreshed, and a missing expiresAt reads as 0, so it always refreshes.
        if (token.optLong("expiresAt") > System.currentTimeMillis() + 60000L) {
            return current;
        }
        if (MangaLibWebsiteSessionData.website(token)) {
            return MangaLibWebsiteSession.renew(context, current);
        }
        String refresh = token.optString("refresh");
        if (refresh.isEmpty()) {
            throw new IOException("source_sign_in_required");
        }
        JSONObject config = config();
        // The old refresh token and the current owner and config are passed in when the new token
        // data is built.
        JSONObject tokenData = MangaLibOAuthConfig.tokenData(MangaLibHttp.request(context, "POST", "/auth/oauth/token",
                new JSONObject().put("grant_type", "refresh_token").put("client_id", config.getString("clientId"))
                        .put("refresh_token", refresh).put("scope", config.getString("scope")), ""),
                SourceWorkLinks.owner(context), config, refresh, System.currentTimeMillis());
        tokenData.put("apiOrigin", SourceOtaRules.origin(SourcePackageManager.current("mangalib").apiBase));
        String account = MangaLibAccountData.account(MangaLibHttp.request(context, "GET", "/auth/me", null, tokenData.getString("access")));
        synchronized (LOCK) {
            // Nothing is saved if another sign-in, a disconnect or a different account replaced
            // the session during the request.
            if (!current(context, current) || !account.equals(current.account)) {
                throw new IOException("source_account_changed");
            }
            new SessionStore(context).saveForHost(API_HOST, account, tokenData.toString());
            // Reading the session back through session() means the caller gets a checked session
            // with the store's new generation.
            return session(context);
        }
    }

    static String access(SessionStore.Session session) throws Exception {
        return new JSONObject(session.token).getString("access");
    }

    /**
     * Clears both the signed-in session and any pending authorization, so a later complete() finds
     * nothing and fails.
     */
    static void disconnect(Context context) {
        synchronized (LOCK) {
            new SessionStore(context).clearHost(API_HOST);
            new SessionStore(context).clearHost(PENDING_HOST);
        }
    }

    private MangaLibAccount() {
    }
}
