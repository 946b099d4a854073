/*
 * Connects the stored account preferences to the shared AccountAccessController. install builds
 * the controller from two callbacks, session for the current session and fetchPolicy for loading a
 * policy, and registers a preference listener that reports edits to session keys. session hashes
 * the stored user id, base, expiry and token into a hex binding and caches the result by that
 * joined identity. fetchPolicy checks the binding before and after reading credentials, then
 * requests the policy, adding offline parameters when an OfflineAccessStore was built. The static
 * helpers read the controller's current access; before install they return false or do nothing,
 * except those that only call session.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Window;

import com.talnotia.skazka.access.AccessPolicy;
import com.talnotia.skazka.access.AccountAccess;
import com.talnotia.skazka.access.android.AccessPolicyJson;
import com.talnotia.skazka.access.android.AccountAccessController;
import com.talnotia.skazka.access.android.OfflineAccessStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Android integration for the shared fail-closed account-access policy. */
final class SkazkaAccountAccess {
    /**
     * Monitor that serialises refreshForWork, so concurrent workers do not each fetch a policy.
     */
    private static final Object WORK_REFRESH = new Object();
    private static AccountAccessController controller;
    /**
     * Stays null when the store constructor throws; fetchPolicy then sends no offline query and
     * uses AccessPolicyJson.parse.
     */
    private static OfflineAccessStore offline;
    /**
     * Held in a static field because SharedPreferences does not keep registered listeners strongly
     * reachable.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Together with cached, a memo that only the synchronized session method reads or writes.
     */
    private static String cachedIdentity = "";
    private static AccountAccess.Session cached;

    private SkazkaAccountAccess() {}

    static void install(Application app) {
        try {
            // Any RuntimeException here leaves offline null, so install still completes and
            // policies are handled online only.
            offline = new OfflineAccessStore(app, "skazka-hub", Map.of("runtime-v1", "MCowBQYDK2VwAyEA3NZzgsW+D+9IYnJ8zUJlIIvBEw4BbJlw4nIngmV1PkU="));
        } catch (RuntimeException ignored) { offline = null; }
        controller = new AccountAccessController(app,
                () -> session(app), session -> {
                    AccessPolicy policy = fetchPolicy(app, session); ManualCatalogLinks.kick(app); HubPersonalJob.schedule(app); return policy;
                }, offline);
        // A null key arrives when the preferences are cleared, so it counts as a session change.
        // Keys that do not feed the binding, such as displayName, are ignored.
        listener = (p, key) -> {
            if (key == null || "sessionToken".equals(key) || "sessionBase".equals(key)
                    || "userId".equals(key) || "expiresAt".equals(key)) controller.sessionChanged();
        };
        app.getSharedPreferences(SkazkaAccountStore.PREFS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    private static AccessPolicy fetchPolicy(Context context, AccountAccess.Session expected) throws Exception {
        // Makes sure the credentials read next belong to the session the controller asked about. A
        // sign-out makes session return null, which gives account_changed.
        AccountAccess.Session current = session(context); if (current == null || !current.binding.equals(expected.binding)) throw new AccountAccessController.Denied("account_changed");
        SkazkaAccountStore account = new SkazkaAccountStore(context); String base = account.sessionBase(); String token = account.token();
        if (!SkazkaAuthClient.trustedBases(context).contains(base) || token.isEmpty()) throw new AccountAccessController.Denied("session_unavailable");
        // Repeated after reading base and token, so a sign-in or sign-out that lands between those
        // reads is not sent with mixed credentials.
        AccountAccess.Session check = session(context); if (check == null || !check.binding.equals(expected.binding)) throw new AccountAccessController.Denied("account_changed");
        // The clock reading is taken before the network call and passed to offline.parse together
        // with the same nonce that goes into the query.
        long monotonic = SystemClock.elapsedRealtime(); String nonce = offline == null ? "" : OfflineAccessStore.nonce();
        String query = offline == null ? "" : "&offline=1&offlineSchema=2&sessionBinding=" + expected.binding
                + "&installationId=" + offline.installationId() + "&nonce=" + nonce;
        JSONObject body;
        try {
            body = SkazkaAuthClient.accountAccessPolicy(base, token, query);
        } catch (SkazkaAuthClient.AccessDeniedException http) {
            // Only an HTTP denial becomes Denied here. Other failures, such as I/O errors,
            // propagate unchanged, and refreshForWork reports them as failed(request, false).
            throw new AccountAccessController.Denied("account_access_denied", http);
        }
        try {
            return offline == null ? AccessPolicyJson.parse(body) : offline.parse(body, expected, nonce, monotonic);
        } catch (Exception invalid) {
            throw new AccountAccessController.Denied("account_access_invalid", invalid);
        }
    }

    /**
     * Synchronized so that cached and cachedIdentity always change together. The preferences are
     * read again on every call.
     */
    private static synchronized AccountAccess.Session session(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SkazkaAccountStore.PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("userId", ""), token = prefs.getString("sessionToken", "");
        String base = prefs.getString("sessionBase", ""); long expires = prefs.getLong("expiresAt", 0);
        long now = System.currentTimeMillis();
        // expiresAt only feeds the binding; the session itself is given no local expiry.
        if (uid.isEmpty() || token.isEmpty()) { cached = null; cachedIdentity = ""; return null; }
        String identity = uid + '\n' + base + '\n' + expires + '\n' + token;
        if (!identity.equals(cachedIdentity)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
                StringBuilder binding = new StringBuilder();
                // SHA-256 produces 32 bytes, which become 64 lowercase hex characters. The b &
                // 0xff mask stops negative bytes from printing sign-extended.
                for (byte b : digest) binding.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                cached = new AccountAccess.Session("skazka-hub", uid, binding.toString(), Long.MAX_VALUE);
                cachedIdentity = identity;
            } catch (Exception e) { cached = null; cachedIdentity = ""; }
        }
        return cached;
    }

    static void changed() { if (controller != null) controller.sessionChanged(); }
    static boolean registered(Context c) { return session(c) != null; }
    static String binding(Context c) { AccountAccess.Session s = session(c); return s == null ? "" : s.binding; }
    /**
     * An empty expected value never matches, even though binding returns "" when no one is signed
     * in.
     */
    static boolean current(Context c, String expected) { return !expected.isEmpty() && expected.equals(binding(c)); }
    static boolean policyReady(Context c) {
        // synchronizeSession runs first so that access reflects the current preferences. Validity
        // is compared on the monotonic clock, so changes to wall time do not affect it.
        if (controller == null) return false; controller.synchronizeSession(); return controller.access().validUntil() > SystemClock.elapsedRealtime(); }
    static boolean allowed(Context c, String f) { return policyReady(c) && controller.access().allowed(f); }
    static boolean userRestrictionsExempt(Context c) { return allowed(c, "user_restrictions_exempt"); }

    /** Refreshes the policy unless it stays valid for at least ten more seconds. */
    static boolean refreshForWork(Context c) {
        if (controller == null) return false;
        synchronized (WORK_REFRESH) {
            // For example, with validUntil 25_000 and now 20_000 only 5 s remain, so a fetch runs.
            // With validUntil 30_000 the method returns true without fetching.
            if (policyReady(c) && controller.access().validUntil() - SystemClock.elapsedRealtime() >= 10_000L) return true;
            AccountAccess.Request request = controller.access().request();
            // The controller has no request to make, so there is nothing to fetch.
            if (request == null) return false;
            try {
                AccessPolicy policy = fetchPolicy(c, request.session());
                // Even when accept rejects this result, a policy that is still valid keeps the
                // work allowed.
                return controller.accept(request, policy) || policyReady(c);
            } catch (AccountAccessController.Denied denied) {
                // A denial is reported as final and returns false. Any other error is reported as
                // non-final and falls back to whatever policy is still valid.
                controller.failed(request, true); return false;
            } catch (Exception unavailable) {
                controller.failed(request, false); return policyReady(c);
            } finally { controller.policyChanged(); }
        }
    }
    /**
     * Unlike allowed(Context, String), this does not synchronize the session or check validUntil
     * first.
     */
    static boolean allowed(String f) { return controller != null && controller.access().allowed(f); }
    static void track(Window window, Context context) {
        if (controller != null && window != null) {
            Activity activity = null;
            Context c = context;
            // Unwrap at most 12 context layers looking for the hosting Activity.
            for (int depth = 0; c != null && depth < 12; depth++) {
                if (c instanceof Activity a) { activity = a; break; }
                if (!(c instanceof ContextWrapper wrapper)) break;
                Context base = wrapper.getBaseContext();
                // A wrapper whose base context is itself would loop forever, so the walk stops
                // there.
                if (base == c) break;
                c = base;
            }
            // activity is null when no Activity was found within the depth limit.
            controller.track(window, activity);
            HubDialogWindows.track(window, activity);
        }
    }
}
