/*
 * Runs the app's sign-in against the Skazka Auth service and carries its other JSON HTTP calls.
 * discover finds a working base; begin stores a pending verifier, state and base and opens the web
 * sign-in; the app-scheme callback, or resumePending, then swaps those for a token on a background
 * executor. Every async step checks the device identity, the activity's openGeneration and the
 * pending epoch, so late results from a stale flow are dropped. All network traffic goes through
 * the requestStatus overloads, which cap response size, disable redirects and turn the body into
 * JSON.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkazkaAuthClient {
  static final String APP_CALLBACK = "skazkahub://auth/callback";
  private static final int MAX_RESPONSE = 64 * 1024;
  /**
   * Fifteen minutes in milliseconds; a pending sign-in older than this (or time-stamped in the
   * future) is rejected and cleared.
   */
  private static final long PENDING_TTL = 15 * 60 * 1000;
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Process-wide guard so at most one resumePending POST is in flight; it is released in the
   * worker's finally block.
   */
  private static final AtomicBoolean RESUME_RUNNING = new AtomicBoolean(false);
  /** Writer-session snapshot. Equal endpoint and user cannot cross a credential replacement. */
  static final class Session {
    final String identity;
    final String owner;
    final String base;
    final String token;
    final String credentialBinding;
    Session(String id, String user, String base, String token, String credentialBinding) {
      identity = id;
      // Joins base and user id with a newline, so the same user id on two different bases gives
      // two different owners.
      owner = base + "\n" + user;
      this.base = base;
      this.token = token;
      this.credentialBinding = credentialBinding;
    }
  }

  private SkazkaAuthClient() {
  }

  /**
   * Builds a snapshot only when every part is present and still belongs to expectedIdentity (a
   * null expectedIdentity skips only the first comparison). Returns null on any mismatch or empty
   * field.
   */
  static Session session(Context context, String expectedIdentity) {
    SkazkaAccountStore auth = new SkazkaAccountStore(context);
    String identity = ReaderStateWrites.identity(context);
    if (expectedIdentity != null && !expectedIdentity.equals(identity)) return null;
    String user = auth.userId(), base = auth.sessionBase();
    if (user.isEmpty() || base.isEmpty()) return null;
    // The binding is read before the token and compared with a second read after it, so a
    // credential replaced between the two reads gives null rather than a token paired with the
    // wrong binding.
    String binding = auth.credentialBinding(), token = auth.token();
    if (token.isEmpty() || !binding.equals(auth.credentialBinding()) || !current(context,
        identity)) return null;
    return new Session(identity, user, base, token, binding);
  }

  static boolean current(Context context, String identity) {
    return identity != null && identity.equals(ReaderStateWrites.identity(context));
  }

  /**
   * A UI-thread result is still wanted only if the activity is alive, no newer open has bumped
   * openGeneration since the work started, and the device identity has not changed.
   */
  private static boolean current(MainActivity a, String identity, long generation) {
    return !a.isDestroyed() && !a.isFinishing() && generation == a.openGeneration
        && current(a, identity);
  }

  /**
   * Performs blocking requests on the calling thread. It tries each routing base in order and
   * returns the first whose capabilities answer is ok, has the expected service name and echoes
   * APP_CALLBACK.
   */
  static Capabilities discover(MainActivity activity) throws IOException {
    IOException last = null;
    for (String base : routingBases(activity))
      try {
        JSONObject json = request("GET", base + "/api/auth/capabilities", null, "");
        if (json.optBoolean("ok") && "grouple-auth".equals(json.optString("service"))
            && APP_CALLBACK.equals(json.optString("appRedirect")))
          return new Capabilities(base, json);
      } catch (IOException e) {
        last = e;
      }
    // If any base threw, the last such IOException is rethrown. A generic error is thrown only
    // when no base threw, i.e. every base answered with mismatching JSON or there were no bases.
    throw last == null ? new IOException("Skazka Auth пока недоступен") : last;
  }

  static void begin(MainActivity activity, Capabilities caps, String provider) {
    if (caps == null || !caps.enabled(provider)) {
      activity.toast("Этот способ входа пока не настроен");
      return;
    }
    try {
      // The verifier is 48 random bytes (64 base64url characters) and the state is 32 bytes (43
      // characters). The challenge is the base64url SHA-256 of the verifier, so only the challenge
      // leaves the device here.
      String verifier = randomToken(48), state = randomToken(32),
          challenge = sha256(verifier);
      // Pending data is persisted before the browser opens, because the callback arrives in a
      // later intent and reads it back from storage.
      new SkazkaAccountStore(activity).pending(caps.base, state, verifier, provider);
      Uri.Builder uri = Uri.parse(caps.base + "/api/auth/start").buildUpon()
          .appendQueryParameter("provider", provider)
          .appendQueryParameter("app_redirect", APP_CALLBACK)
          .appendQueryParameter("state", state)
          .appendQueryParameter("code_challenge", challenge);
      SkazkaAuthSurface.openWebAuth(activity, uri.build());
    } catch (Exception e) {
      // Any failure while building or opening the URL drops the half-created pending flow, so no
      // later callback or resume can complete it.
      new SkazkaAccountStore(activity).clearPending();
      activity.toast("Не удалось открыть вход через " + providerName(provider));
    }
  }

  /**
   * Returns false only when the intent is not the app callback URI; every other path returns true
   * because the intent was consumed, even when it was ignored.
   */
  static boolean handleCallback(MainActivity activity, Intent intent) {
    Uri u = intent == null ? null : intent.getData();
    if (u == null || !"skazkahub".equals(u.getScheme()) || !"auth".equals(u.getHost())
        || !"/callback".equals(u.getPath()))
      return false;
    SkazkaAccountStore auth = new SkazkaAccountStore(activity);
    String expectedIdentity = ReaderStateWrites.identity(activity);
    SharedPreferences pendingStore = activity.getSharedPreferences("grouple-account", 0);
    // All pending fields are copied from one getAll snapshot, so state, base, verifier, epoch and
    // time stay consistent with each other even if another flow overwrites storage meanwhile.
    Map<String, ?> pending = pendingStore.getAll();
    String expectedState = pendingText(pending, "pendingState"),
        expectedBase = pendingText(pending, "pendingBase"),
        verifier = pendingText(pending, "pendingVerifier");
    long callbackFlow = SkazkaAccountStore.pendingEpoch(pending), expectedAt = pendingAt(pending);
    if (!current(activity, expectedIdentity)) return true;
    String state = value(u.getQueryParameter("state"));
    long age = System.currentTimeMillis() - expectedAt;
    // The link is refused if nothing is pending, the flow has expired, the state differs, or the
    // stored base is no longer trusted. The state comparison avoids an early exit on the first
    // differing character.
    if (expectedState.isEmpty() || age < 0 || age > PENDING_TTL
        || !constantTime(expectedState, state) || !trustedBases(activity).contains(expectedBase)) {
      // Pending data is cleared only when the state matched, so a stray or forged link with a
      // wrong state cannot cancel a genuine sign-in still in progress.
      if (constantTime(expectedState, state))
        auth.clearPendingIfCurrent(expectedIdentity, expectedState);
      activity.toast("Ссылка входа устарела или не принадлежит этому устройству");
      return true;
    }
    String error = value(u.getQueryParameter("error"));
    if (!error.isEmpty()) {
      // Clearing succeeds only for the same identity and state. A changed epoch or identity means
      // another flow has taken over, so no UI is shown for this one.
      if (!auth.clearPendingIfCurrent(expectedIdentity, expectedState)
          || auth.pendingEpoch() != callbackFlow || !current(activity, expectedIdentity))
        return true;
      activity.toast("Вход отменён или не завершён");
      new SkazkaAccountUi(activity).show();
      return true;
    }
    String code = value(u.getQueryParameter("code"));
    // Tokens are capped at 4096 characters. A verifier shorter than 43 characters cannot be one
    // that begin created, since those are 64 characters long.
    if (code.isEmpty() || code.length() > 4096 || verifier.length() < 43) {
      auth.clearPendingIfCurrent(expectedIdentity, expectedState);
      activity.toast("Сервер не вернул корректный код входа");
      return true;
    }
    activity.status.setText("Завершение входа в Skazka…");
    // Captured before the worker starts so the UI post can tell whether the activity reopened
    // while the exchange ran.
    long generation = activity.openGeneration;
    CatalogUi.EXEC.execute(() -> {
      try {
        JSONObject input = new JSONObject().put("code", code).put("state", state)
            .put("codeVerifier", verifier);
        // The exchange goes to the base stored with the pending flow, not to a routing base, so it
        // reaches the server that issued the code.
        JSONObject json = request("POST", expectedBase + "/api/auth/exchange", input, "");
        if (!json.optBoolean("ok")) throw new IOException("exchange rejected");
        String token = json.optString("token");
        long expiresAt = json.optLong("expiresAt", 0);
        JSONObject user = json.optJSONObject("user");
        // An expiry at or before now, or a missing user object, is treated as a failed exchange
        // and ends in the catch block.
        if (expiresAt <= System.currentTimeMillis() || user == null)
          throw new IOException("invalid session");
        // saveIfCurrent returns the identity it saved under, or an empty string when identity or
        // state no longer match; an empty result means another flow won and nothing is reported.
        String saved = auth.saveIfCurrent(expectedBase, token, expiresAt, user,
            expectedIdentity, expectedState);
        if (saved.isEmpty()) return;
        activity.handler.post(() -> {
          if (!current(activity, saved, generation)
              || auth.pendingEpoch() != callbackFlow)
            return;
          activity.toast("Вход в Skazka выполнен");
          if (!HubAccountDataUi.completeVerification(activity))
            new SkazkaAccountUi(activity).show();
        });
      } catch (Exception e) {
        // A failed session save is reported by reportFailedSession. Other failures are shown only
        // if this call was the one that cleared the pending state, so concurrent failures of one
        // flow report once.
        if (reportFailedSession(activity, auth, e, generation, callbackFlow)) return;
        if (!auth.clearPendingIfCurrent(expectedIdentity, expectedState)) return;
        activity.handler.post(() -> {
          if (!current(activity, expectedIdentity, generation)
              || auth.pendingEpoch() != callbackFlow)
            return;
          activity.status.setText("Skazka · вход не завершён");
          activity.toast("Не удалось завершить вход. Повторите попытку.");
          new SkazkaAccountUi(activity).show();
        });
      }
    });
    return true;
  }

  /** Resumes a persisted pending sign-in with one POST; only one resume runs at a time. */
  static void resumePending(MainActivity activity) {
    SkazkaAccountStore auth = new SkazkaAccountStore(activity);
    // Nothing is resumed once signed in. The pending snapshot is read in the same way as in
    // handleCallback.
    if (auth.isSignedIn()) return;
    String expectedIdentity = ReaderStateWrites.identity(activity);
    SharedPreferences pendingStore = activity.getSharedPreferences("grouple-account", 0);
    Map<String, ?> pending = pendingStore.getAll();
    String state = pendingText(pending, "pendingState"),
        verifier = pendingText(pending, "pendingVerifier"),
        base = pendingText(pending, "pendingBase");
    long flow = SkazkaAccountStore.pendingEpoch(pending), createdAt = pendingAt(pending);
    if (!current(activity, expectedIdentity)) return;
    long age = System.currentTimeMillis() - createdAt;
    // Incomplete pending data is left untouched. Only expired or untrusted-base flows are actively
    // cleared.
    if (state.isEmpty() || verifier.length() < 43 || base.isEmpty()) return;
    if (age < 0 || age > PENDING_TTL || !trustedBases(activity).contains(base)) {
      auth.clearPendingIfCurrent(expectedIdentity, state);
      return;
    }
    // Checked after validation so a rejected flow never takes the guard. A second caller returns
    // at once instead of sending a duplicate POST.
    if (!RESUME_RUNNING.compareAndSet(false, true)) return;
    long generation = activity.openGeneration;
    CatalogUi.EXEC.execute(() -> {
      try {
        JSONObject input = new JSONObject().put("state", state).put("codeVerifier", verifier);
        HttpJson response = requestStatus("POST", base + "/api/auth/resume", input, "");
        // 202 means the server has no result yet; pending data stays stored so a later resume can
        // try again.
        if (response.status == 202) return;
        if (response.status < 200 || response.status >= 300
            || !response.body.optBoolean("ok"))
          throw new IOException("resume rejected: HTTP " + response.status);
        String token = response.body.optString("token");
        long expiresAt = response.body.optLong("expiresAt", 0);
        JSONObject user = response.body.optJSONObject("user");
        // Unlike handleCallback, a token shorter than 20 characters is also rejected here.
        if (token.length() < 20 || expiresAt <= System.currentTimeMillis() || user == null)
          throw new IOException("invalid resumed session");
        String saved = auth.saveIfCurrent(base, token, expiresAt, user, expectedIdentity, state);
        if (saved.isEmpty()) return;
        activity.handler.post(() -> {
          if (!current(activity, saved, generation) || auth.pendingEpoch() != flow) return;
          activity.toast("Вход в Skazka выполнен");
          if (!HubAccountDataUi.completeVerification(activity))
            new SkazkaAccountUi(activity, () -> new SettingsUi(activity).show()).show();
        });
      } catch (Exception e) {
        // Only save failures are reported. Network errors and rejections are dropped silently, and
        // pending data stays until it expires.
        reportFailedSession(activity, auth, e, generation, flow);
      } finally {
        RESUME_RUNNING.set(false);
      }
    });
  }

  /** Reports a failed session save on the UI thread; returns false for any other failure. */
  private static boolean reportFailedSession(MainActivity activity, SkazkaAccountStore auth,
      Exception error, long generation, long flow) {
    // Returns true for a save failure even when the UI check later suppresses the message, so
    // callers never report that error a second time.
    if (!(error instanceof SkazkaAccountStore.SessionSaveException)) return false;
    SkazkaAccountStore.SessionSaveException failed =
        (SkazkaAccountStore.SessionSaveException) error;
    activity.handler.post(() -> {
      // The message is shown only if the identity recorded in the exception still matches, the
      // flow epoch is unchanged and the store still considers that failed save current.
      if (!current(activity, failed.identity, generation) || auth.pendingEpoch() != flow
          || !auth.failedSaveStillCurrent(failed)) return;
      activity.status.setText("Skazka · вход не завершён");
      activity.toast("Не удалось завершить вход. Повторите попытку.");
      new SkazkaAccountUi(activity).show();
    });
    return true;
  }

  /**
   * With a live session the server-side logout runs too. Otherwise only local data is cleared, off
   * the UI thread.
   */
  static void logout(MainActivity activity, Runnable completion) {
    String expectedIdentity = ReaderStateWrites.identity(activity);
    Session expected = session(activity, expectedIdentity);
    if (expected != null) {
      logout(activity, expected, completion);
      return;
    }
    CatalogUi.EXEC.execute(() -> {
      if (new SkazkaAccountStore(activity).clearIfCurrent(expectedIdentity))
        afterLogout(activity, completion);
    });
  }

  private static String pendingText(Map<String, ?> pending, String key) {
    Object value = pending.get(key);
    // A missing key or a value of another type reads as an empty string, so a corrupted preference
    // acts like an absent flow.
    return value instanceof String ? (String) value : "";
  }

  private static long pendingAt(Map<String, ?> pending) {
    Object value = pending.get("pendingAt");
    return value instanceof Long ? (Long) value : 0L;
  }

  /**
   * Local data is cleared first, and the completion is scheduled before the network call. The
   * token and base come from the snapshot, so the POST still works after the store is emptied.
   */
  static void logout(MainActivity activity, Session expected, Runnable completion) {
    CatalogUi.EXEC.execute(() -> {
      SkazkaAccountStore auth = new SkazkaAccountStore(activity);
      if (!auth.clearIfCurrent(expected.identity)) return;
      afterLogout(activity, completion);
      // The server is contacted only if the base is still trusted. Network failures are ignored
      // because the local sign-out has already happened.
      if (!trustedBases(activity).contains(expected.base)) return;
      try {
        request("POST", expected.base + "/api/auth/logout", new JSONObject(), expected.token);
      } catch (Exception ignored) {
      }
    });
  }

  private static void afterLogout(MainActivity activity, Runnable completion) {
    if (completion != null)
      activity.runOnUiThread(() -> {
        // The completion runs only if the activity is still alive and no new sign-in happened
        // between the clear and this UI callback.
        if (!activity.isDestroyed() && !activity.isFinishing()
            && !new SkazkaAccountStore(activity).isSignedIn())
          completion.run();
      });
  }

  /**
   * Performs a blocking GET on the calling thread. It returns true only when the server confirmed
   * the session and the refreshed user was saved for the same identity and credential binding.
   */
  static boolean refresh(MainActivity activity) {
    SkazkaAccountStore auth = new SkazkaAccountStore(activity);
    if (!auth.isSignedIn()) return false;
    Session session = session(activity, null);
    if (session == null) return false;
    String base = session.base, token = session.token;
    // A session whose base has dropped out of the trusted list is signed out locally rather than
    // sent its token.
    if (!trustedBases(activity).contains(base)) {
      auth.clearIfCurrent(session.identity);
      return false;
    }
    try {
      JSONObject json = request("GET", base + "/api/auth/me", null, token);
      JSONObject user = json.optJSONObject("user");
      // If the server omits expiresAt, the stored expiry is kept.
      long expiresAt = json.optLong("expiresAt", auth.expiresAt());
      if (!json.optBoolean("ok") || user == null) throw new IOException("session rejected");
      return !auth.saveIfCurrentSession(base, token, expiresAt, user, session.identity,
          session.credentialBinding).isEmpty();
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Routing bases plus the signed-in session base when it is one of the known login hosts. */
  static List<String> trustedBases(Context context) {
    // Starts from the routing bases and may add the current session's base, but only if it is one
    // of the two fixed login hosts; any other stored base is never trusted here.
    List<String> out = routingBases(context);
    SkazkaAccountStore auth = new SkazkaAccountStore(context);
    String signed = auth.isSignedIn() ? auth.sessionBase() : "";
    if (("https://primary-login.example".equals(signed)
        || "https://legacy-login.example".equals(signed)) && !out.contains(signed))
      out.add(signed);
    return out;
  }

  static List<String> routingBases(Context context) {
    // A LinkedHashSet drops duplicates while keeping the primary API first and fallbacks in their
    // listed order.
    LinkedHashSet<String> out = new LinkedHashSet<>();
    try {
      RuntimePack pack = RuntimePackStore.load(context);
      addHttps(out, pack.primaryApi());
      JSONArray fallbacks = pack.fallbackApis();
      for (int i = 0; i < fallbacks.length(); i++) {
        String candidate = trimSlash(fallbacks.optString(i));
        // The cloud-mirror fallback is included only when SkazkaBackendPolicy.mayUseVercel allows
        // it; every other fallback is always offered to addHttps.
        if (!"https://cloud-mirror.example".equals(candidate)
            || SkazkaBackendPolicy.mayUseVercel(context))
          addHttps(out, candidate);
      }
    } catch (Exception ignored) {
      // If loading or reading the pack throws, the two fixed routes are added after any bases
      // already collected before the failure.
      addHttps(out, "https://route-one.example");
      addHttps(out, "https://route-two.example");
    }
    return new ArrayList<>(out);
  }

  private static void addHttps(Set<String> out, String raw) {
    String value = trimSlash(raw);
    try {
      URL url = new URL(value);
      if ("https".equalsIgnoreCase(url.getProtocol()) && url.getQuery() == null
          && url.getRef() == null
          && (url.getPath().isEmpty() || "/".equals(url.getPath())))
        out.add(value);
    } catch (Exception ignored) {
    }
  }

  /**
   * Allows bodies up to 1 MiB with the default 6 s connect and 9 s read timeouts, and turns any
   * non-2xx status into a CloudHttpException carrying its error code and retry times.
   */
  static JSONObject cloudRequest(String url, JSONObject body, String token) throws IOException {
    HttpJson response = requestStatus("POST", url, body, token, 1024 * 1024);
    if (response.status < 200 || response.status >= 300)
      throw new CloudHttpException(response);
    return response.body;
  }

  static JSONObject cloudSearchRequest(String url, JSONObject body, String token)
      throws IOException {
    // Search calls get a 128 KiB cap, a 2.5 s connect timeout and a 30 s read timeout.
    HttpJson response = requestStatus("POST", url, body, token, 128 * 1024, 2500, 30_000);
    if (response.status < 200 || response.status >= 300)
      throw new CloudHttpException(response);
    return response.body;
  }

  /**
   * Returns the status without throwing on non-2xx. The timeouts pass through control.budget, and
   * control is checked before the connection is opened.
   */
  static HttpJson cloudSearchStatus(String url, JSONObject body, String token,
      CatalogSearchCall control) throws IOException {
    control.check();
    return requestStatus("POST", url, body, token, 128 * 1024, control.budget(2500),
        control.budget(30_000), control);
  }

  static JSONObject cloudRead(String url, String token) throws IOException {
    HttpJson response = requestStatus("GET", url, null, token, 1024 * 1024);
    if (response.status < 200 || response.status >= 300)
      throw new CloudHttpException(response);
    return response.body;
  }

  static final class HttpJson {
    final int status;
    final JSONObject body;
    /**
     * The raw Retry-After header, or null when absent.
     */
    final String retryAfter;
    HttpJson(int status, JSONObject body, String retryAfter) {
      this.status = status;
      this.body = body;
      this.retryAfter = retryAfter;
    }
  }

  static final class CloudHttpException extends IOException {
    final int status;
    final String code;
    final long retryAt, serverRetryAt;

    /**
     * retryAt and serverRetryAt are both derived by HubContributionRetryPolicy from the same clock
     * reading, the Retry-After header and the body's retryAt (0 when missing).
     */
    CloudHttpException(HttpJson response) {
      super("Skazka Sync HTTP " + response.status);
      status = response.status;
      code = response.body.optString("error");
      long now = System.currentTimeMillis();
      long server = response.body.optLong("retryAt", 0L);
      retryAt = HubContributionRetryPolicy.retryAt(now, response.retryAfter, server);
      serverRetryAt = HubContributionRetryPolicy.serverRetryAt(now, response.retryAfter, server);
    }
  }

  /** A malformed or oversized search response. */
  static final class SearchProtocolException extends IOException {
    SearchProtocolException() {
      super("invalid_search_response");
    }
  }

  /** A definite account refusal (a 4xx other than 408 or 429). */
  static final class AccessDeniedException extends IOException {
    AccessDeniedException(int status) {
      super("Skazka Auth HTTP " + status);
    }
  }

  /**
   * Only connection-level failures count as transient; HTTP errors, protocol errors and
   * AccessDeniedException do not.
   */
  static boolean transientRead(IOException error) {
    return error instanceof SocketTimeoutException
        || error instanceof SocketException
        || error instanceof UnknownHostException
        || error instanceof EOFException;
  }

  /** Bounded 4/5s policy read. */
  static JSONObject accountAccessPolicy(String base, String token) throws IOException {
    return accountAccessPolicy(base, token, "");
  }

  /**
   * Bounded policy read; the suffix is appended to the query as given. One retry follows a
   * gateway response or a transient read failure.
   */
  static JSONObject accountAccessPolicy(String base, String token, String version)
      throws IOException {
    // Two attempts at most. A 502, 503 or 504 on the first attempt, or a transient read error,
    // triggers the second; on the second attempt the same gateway status ends as a plain
    // IOException.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        String url = base + "/api/account-access?appId=skazka-hub" + version;
        HttpJson response = requestStatus("GET", url, null, token, 64 * 1024, 4_000, 5_000);
        boolean gateway = response.status == 502 || response.status == 503
            || response.status == 504;
        if (attempt == 0 && gateway) continue;
        // A 4xx other than 408/429 is a definite refusal, whatever the body holds.
        if (response.status >= 400 && response.status < 500
            && response.status != 408 && response.status != 429)
          throw new AccessDeniedException(response.status);
        if (response.status < 200 || response.status >= 300)
          throw new IOException("Skazka Auth HTTP " + response.status);
        return response.body;
      } catch (IOException e) {
        // A thread interrupt stops the retry so a cancelled caller is not kept waiting a further 9
        // s.
        if (attempt == 1 || !transientRead(e) || Thread.currentThread().isInterrupted())
          throw e;
      }
    }
    throw new IOException("account_policy_unavailable");
  }

  /**
   * Any non-2xx status becomes an IOException. With redirects disabled this includes 3xx, which
   * therefore also fails.
   */
  private static JSONObject request(String method, String url, JSONObject body, String token)
      throws IOException {
    HttpJson response = requestStatus(method, url, body, token);
    if (response.status < 200 || response.status >= 300)
      throw new IOException("Skazka Auth HTTP " + response.status);
    return response.body;
  }

  private static HttpJson requestStatus(String method, String url, JSONObject body, String token)
      throws IOException {
    return requestStatus(method, url, body, token, MAX_RESPONSE);
  }

  private static HttpJson requestStatus(String method, String url, JSONObject body, String token,
      int maxResponse) throws IOException {
    return requestStatus(method, url, body, token, maxResponse, 6000, 9000);
  }

  private static HttpJson requestStatus(String method, String url, JSONObject body, String token,
      int maxResponse, int connectTimeout, int readTimeout) throws IOException {
    return requestStatus(method, url, body, token, maxResponse, connectTimeout, readTimeout, null);
  }

  /**
   * Opens a fresh connection per call and always disconnects it in finally. When control is given,
   * it is attached for cancellation, checked between each blocking step, and the request asks the
   * server to respond asynchronously.
   */
  private static HttpJson requestStatus(String method, String url, JSONObject body, String token,
      int maxResponse, int connectTimeout, int readTimeout, CatalogSearchCall control)
      throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (control != null) {
        control.attach(c);
        c.setRequestProperty("Prefer", "respond-async");
      }
      c.setConnectTimeout(connectTimeout);
      c.setReadTimeout(readTimeout);
      // A redirect is returned as its own status instead of being followed, so the bearer token is
      // sent only to the given URL.
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent", "SkazkaHub/" + InstalledVersion.nameForUserAgent());
      if (token != null && !token.isEmpty())
        c.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The exact length is known in advance, so the body is streamed with a fixed
        // Content-Length instead of being buffered or chunked.
        c.setFixedLengthStreamingMode(raw.length);
        if (control != null) control.check();
        try (OutputStream output = c.getOutputStream()) {
          output.write(raw);
        }
      }
      if (control != null) control.check();
      int status = c.getResponseCode();
      if (control != null) control.check();
      // Error statuses are read from the error stream; a null stream is treated as an empty JSON
      // object.
      InputStream input = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
      String raw;
      try {
        raw = input == null ? "{}" : readLimited(input, maxResponse, control);
      } catch (SearchProtocolException e) {
        // For search calls, an oversized error body is replaced by an empty object so the status
        // still reaches the caller; an oversized 2xx body, or any oversized body without control,
        // fails.
        if (control == null || (status >= 200 && status < 300)) throw e;
        raw = "{}";
      }
      if (control != null) control.check();
      try {
        return new HttpJson(status, new JSONObject(raw.isEmpty() ? "{}" : raw),
            c.getHeaderField("Retry-After"));
      } catch (Exception malformed) {
        if (control != null) {
          // A valid cloud status may carry an empty or opaque error body, but provider-search
          // callers still need the status to distinguish a safe 4xx/503 from success.
          if (status >= 200 && status < 300) throw new SearchProtocolException();
          return new HttpJson(status, new JSONObject(), c.getHeaderField("Retry-After"));
        }
        // Outside search, unparseable bodies are tolerated only for gateway statuses, which become
        // an empty body so accountAccessPolicy can retry on them.
        if (status != 502 && status != 503 && status != 504) {
          throw new IOException("Некорректный ответ Skazka Auth", malformed);
        }
        return new HttpJson(status, new JSONObject(), c.getHeaderField("Retry-After"));
      }
    } finally {
      if (control != null) control.detach(c);
      c.disconnect();
    }
  }

  private static String readLimited(InputStream input, int maxResponse) throws IOException {
    return readLimited(input, maxResponse, null);
  }

  /**
   * Checks the limit before each write. With a 65,536-byte limit, 63,488 bytes already read plus a
   * 4,096-byte chunk gives 67,584 and fails; a body of exactly the limit passes.
   */
  private static String readLimited(InputStream input, int maxResponse,
      CatalogSearchCall control) throws IOException {
    try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int n;
      while (true) {
        if (control != null) control.check();
        n = in.read(buffer);
        if (n == -1) break;
        if (out.size() + n > maxResponse) {
          throw control != null ? new SearchProtocolException()
              : new IOException("Слишком большой ответ Skazka Auth");
        }
        out.write(buffer, 0, n);
      }
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  private static String randomToken(int bytes) {
    byte[] data = new byte[bytes];
    RANDOM.nextBytes(data);
    // URL-safe alphabet without padding or line breaks, so the value can go straight into a query
    // parameter.
    return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private static String sha256(String value) throws Exception {
    byte[] data = MessageDigest.getInstance("SHA-256").digest(
        value.getBytes(StandardCharsets.US_ASCII));
    return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * Strings of unequal length, or a null on either side, fail at once. Otherwise every character
   * pair is XORed into one accumulator, so the loop always runs the full length.
   */
  private static boolean constantTime(String a, String b) {
    if (a == null || b == null || a.length() != b.length()) return false;
    int diff = 0;
    for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
    return diff == 0;
  }

  private static String trimSlash(String value) {
    String out = value == null ? "" : value.trim();
    while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
    return out;
  }

  private static String value(String value) {
    return value == null ? "" : value;
  }

  /**
   * Known provider ids map to display names; any other id is returned unchanged.
   */
  static String providerName(String provider) {
    if ("telegram".equals(provider)) return "Telegram";
    if ("google".equals(provider)) return "Google";
    if ("passkey".equals(provider)) return "Passkey";
    if ("email".equals(provider)) return "e-mail";
    return provider;
  }

  static final class Capabilities {
    final String base;
    final JSONObject raw;
    Capabilities(String base, JSONObject raw) {
      this.base = base;
      this.raw = raw;
    }

    /**
     * A provider counts as enabled only if its entry is an object with enabled set to true; a
     * missing providers map or entry gives false. planned follows the same rule.
     */
    boolean enabled(String provider) {
      JSONObject providers = raw.optJSONObject("providers");
      JSONObject item = providers == null ? null : providers.optJSONObject(provider);
      return item != null && item.optBoolean("enabled", false);
    }
    boolean planned(String provider) {
      JSONObject providers = raw.optJSONObject("providers");
      JSONObject item = providers == null ? null : providers.optJSONObject(provider);
      return item != null && item.optBoolean("planned", false);
    }
  }
}
