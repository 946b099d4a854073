/*
 * Runs the website-session sign-in and renewal for the source. begin writes a pending ticket
 * record under the auth host. A Guard snapshots the owner, package hash, source revision and
 * session-store generations, and complete and storeVerified require that snapshot to still be
 * current before saving the captured token under the API host. probe runs a bundled script inside
 * a WebView with injected parameters and reports its string result. renew drives probe in a hidden
 * WebView on the main looper while the calling worker waits up to 30 seconds, then passes the
 * result to complete. Session-store writes are serialized on MangaLibAccount.LOCK.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.json.JSONTokener;

final class MangaLibWebsiteSession {

	/**
	 * Requires the source to be enabled and its package to declare a website session. It then
	 * stores a fresh random ticket along with the state a later Guard compares against. The ticket
	 * is returned for building that Guard and for cancel.
	 */
	static String begin(Context context) throws Exception {
		SourceConnections.require(context, MangaLibUrls.ID);
		SourcePackageDefinition definition = SourcePackageManager.current(MangaLibUrls.ID);
		if (definition == null || !MangaLibWebsiteSessionData.configured(definition.accountSession)) {
			throw new IOException("source_sign_in_required");
		}
		String ticket = MangaLibOAuthConfig.random(32);
		// Taken under the account lock so this write cannot interleave with storeVerified or
		// cancel.
		synchronized (MangaLibAccount.LOCK) {
			new SessionStore(context).saveForHost("auth.lib.social", "0", new JSONObject()
					.put("ticket", ticket).put("owner", SourceWorkLinks.owner(context))
					.put("mode", MangaLibWebsiteSessionData.MODE)
					.put("packHash", definition.sha256)
					.put("sourceRevision", SourceConnections.revision(context, MangaLibUrls.ID))
					.put("apiGeneration", new SessionStore(context)
							.generation("api.cdnlibs.org"))
					.put("createdAt", System.currentTimeMillis()).toString());
		}
		return ticket;
	}

	/**
	 * Clears the pending record only while it still holds this ticket, so a newer sign-in's record
	 * survives. A missing or unparsable record is silently ignored.
	 */
	static void cancel(Context context, String ticket) {
		synchronized (MangaLibAccount.LOCK) {
			try {
				SessionStore.Session pending = new SessionStore(context).get("auth.lib.social");
				if (pending != null && ticket.equals(
						new JSONObject(pending.token).optString("ticket"))) {
					new SessionStore(context).clearHost("auth.lib.social");
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * A URL may load only when the package, the connection setting, the package manifest and the
	 * URL rules all allow it. captureOrigin adds the requirement that MangaLibUrls.site also
	 * accepts it.
	 */
	static boolean navigation(Context context, String url) {
		SourcePackageDefinition definition = SourcePackageManager.current(MangaLibUrls.ID);
		return definition != null && MangaLibWebsiteSessionData.configured(definition.accountSession)
				&& SourceConnections.enabled(context, MangaLibUrls.ID)
				&& definition.manifest.navigationUrl(url) && MangaLibUrls.navigation(url);
	}

	static boolean captureOrigin(Context context, String url) {
		return navigation(context, url) && MangaLibUrls.site(url);
	}

	/**
	 * Enables script and DOM storage but denies file and content access, mixed content and
	 * automatic popups. First-party cookies are accepted and third-party cookies are refused.
	 */
	static void configure(WebView webView, boolean networkAllowed) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setBlockNetworkLoads(!networkAllowed);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
	}

	/**
	 * Must run after configure, because configure turns third-party cookies off and this call
	 * turns them back on.
	 */
	static void configureInteractive(WebView webView, boolean networkAllowed) {
		configure(webView, networkAllowed);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}

	interface Probe {
		void result(String value);
	}

	/**
	 * Snapshot taken when a flow starts. current() reports whether anything tied to the account
	 * binding has changed since. An empty ticket marks a renewal that has no pending record.
	 */
	static final class Guard {
		final String owner;
		final String packHash;
		final String ticket;
		final String account;
		final long sourceRevision;
		final long apiGeneration;
		final long pendingGeneration;

		/**
		 * Throws source_sign_in_required unless the package declares a website session and AUTH is
		 * available. Generations of both hosts are recorded here, so a store change on either host
		 * invalidates the guard.
		 */
		Guard(Context context, String ticket, String account) throws Exception {
			SourceConnections.require(context, MangaLibUrls.ID);
			SourcePackageDefinition definition = SourcePackageManager.current(MangaLibUrls.ID);
			if (definition == null || !MangaLibWebsiteSessionData.configured(definition.accountSession)
					|| !MangaLibAccount.capability(com.talnotia.skazka.source.SourceCapability.AUTH)) {
				throw new IOException("source_sign_in_required");
			}
			owner = SourceWorkLinks.owner(context);
			packHash = definition.sha256;
			this.ticket = ticket;
			this.account = account;
			sourceRevision = SourceConnections.revision(context, MangaLibUrls.ID);
			apiGeneration = new SessionStore(context).generation("api.cdnlibs.org");
			pendingGeneration = new SessionStore(context).generation("auth.lib.social");
		}

		boolean current(Context context) {
			SourcePackageDefinition definition = SourcePackageManager.current(MangaLibUrls.ID);
			if (!owner.equals(SourceWorkLinks.owner(context)) || definition == null
					|| !packHash.equals(definition.sha256)
					|| !MangaLibWebsiteSessionData.configured(definition.accountSession)
					|| !SourceConnections.enabled(context, MangaLibUrls.ID)
					|| sourceRevision != SourceConnections.revision(context, MangaLibUrls.ID)
					|| apiGeneration != new SessionStore(context)
					.generation("api.cdnlibs.org")) return false;
			// Renewals carry no ticket, so they skip the pending-record checks.
			if (ticket.isEmpty()) return true;
			try {
				SessionStore.Session pending = new SessionStore(context).get("auth.lib.social");
				JSONObject value = pending == null ? new JSONObject() : new JSONObject(pending.token);
				// A missing createdAt reads as 0, which gives an age far beyond the window below.
				long age = System.currentTimeMillis() - value.optLong("createdAt");
				// The record must be the exact one seen at construction, with the same store
				// generation. It must be no older than 15 minutes (900000 ms) and not dated in the
				// future, and every field begin wrote must match the snapshot.
				return pending != null && pending.generation == pendingGeneration
						&& age >= 0 && age < 15 * 60 * 1000
						&& ticket.equals(value.optString("ticket"))
						&& owner.equals(value.optString("owner"))
						&& MangaLibWebsiteSessionData.MODE.equals(value.optString("mode"))
						&& packHash.equals(value.optString("packHash"))
						&& sourceRevision == value.optLong("sourceRevision")
						&& apiGeneration == value.optLong("apiGeneration");
			} catch (Exception error) {
				return false;
			}
		}
	}

	/**
	 * Wraps the script asset in an immediately invoked function. Its constants carry the
	 * JSON-quoted origin and request id, the refresh flag, and the manifest's sessionProbe rules
	 * (or an empty object). evaluateJavascript returns a JSON-encoded value, which is decoded
	 * once. The callback gets the decoded string, or an empty string for any non-string value or
	 * parse error.
	 */
	static void probe(Context context, WebView webView, String origin, boolean refresh,
			String request, Probe callback) throws Exception {
		String script;
		try (InputStream input = context.getAssets().open("mangalib-session.js")) {
			script = new String(Streams.read(input), StandardCharsets.UTF_8);
		}
		String invocation = "(function(){const __SKAZKA_MANGALIB_ORIGIN="
				+ JSONObject.quote(origin) + ";const __SKAZKA_MANGALIB_REFRESH="
				+ refresh + ";const __SKAZKA_MANGALIB_REQUEST="
				+ JSONObject.quote(request) + ";"
				+ "const __SKAZKA_MANGALIB_RULES="
				+ (SourcePackageManager.current(MangaLibUrls.ID).ota == null
				|| SourcePackageManager.current(MangaLibUrls.ID).ota
				.raw.optJSONObject("sessionProbe") == null
				? "{}"
				: SourcePackageManager.current(MangaLibUrls.ID).ota
				.raw.getJSONObject("sessionProbe").toString())
				+ ";return " + script + "})()";
		webView.evaluateJavascript(invocation, value -> {
			try {
				Object decoded = new JSONTokener(value).nextValue();
				callback.result(decoded instanceof String ? (String) decoded : "");
			} catch (Exception error) {
				callback.result("");
			}
		});
	}

	/**
	 * Fails if the API-confirmed identity differs from the captured account, if the owner changed,
	 * or if a renewal expected a different account. Under the lock it rechecks the guard and
	 * origin, records the API origin, saves the capture keyed by identity, drops the ticket and
	 * reads the session back. cancel re-enters the same lock, which Java monitors allow.
	 */
	static SessionStore.Session storeVerified(Context context, Guard guard, JSONObject capture,
			String identity) throws Exception {
		if (!identity.equals(capture.getString("account"))
				|| !guard.owner.equals(capture.getString("owner"))
				|| (!guard.account.isEmpty() && !guard.account.equals(identity))) {
			throw new IOException("source_account_changed");
		}
		synchronized (MangaLibAccount.LOCK) {
			if (!guard.current(context) || !captureOrigin(context, capture.getString("origin"))) {
				throw new IOException("source_account_changed");
			}
			capture.put("apiOrigin", SourceOtaRules.origin(
					SourcePackageManager.current(MangaLibUrls.ID).apiBase));
			new SessionStore(context).saveForHost("api.cdnlibs.org", identity, capture.toString());
			if (!guard.ticket.isEmpty()) cancel(context, guard.ticket);
			return MangaLibAccount.session(context);
		}
	}

	/**
	 * Checks the guard before any network call, then validates the raw script result. The /auth/me
	 * answer, not the captured account field, becomes the identity, and storeVerified rechecks the
	 * guard after that request.
	 */
	static SessionStore.Session complete(Context context, Guard guard, String rawResult,
			String sessionOrigin) throws Exception {
		if (!guard.current(context) || !captureOrigin(context, sessionOrigin)) {
			throw new IOException("source_account_changed");
		}
		JSONObject capture = MangaLibWebsiteSessionData.capture(rawResult, sessionOrigin,
				guard.owner, System.currentTimeMillis());
		String token = capture.getString("access");
		String identity = MangaLibAccountData.account(MangaLibHttp.request(
				context, "GET", "/auth/me", null, token));
		SessionStore.Session session = storeVerified(context, guard, capture, identity);
		if (session == null) throw new IOException("source_sign_in_required");
		return session;
	}

	/**
	 * Rejected on the main thread, because this method blocks on a latch while its WebView work is
	 * posted to the main looper.
	 */
	static SessionStore.Session renew(Context context, SessionStore.Session expected)
			throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("source_session_refresh_requires_worker");
		}
		Context app = context.getApplicationContext();
		// An empty ticket means only the snapshot and the expected account are checked.
		Guard guard = new Guard(app, "", expected.account);
		if (!MangaLibAccount.current(app, expected)) throw new IOException("source_account_changed");
		String sessionOrigin = new JSONObject(expected.token).getString("origin");
		// A random id for this probe run is passed into the script.
		String request = UUID.randomUUID().toString();
		if (!captureOrigin(app, sessionOrigin)) throw new IOException("source_sign_in_required");
		Handler handler = new Handler(Looper.getMainLooper());
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> failure = new AtomicReference<>();
		AtomicReference<String> result = new AtomicReference<>();
		AtomicReference<WebView> holder = new AtomicReference<>();
		// getAndSet lets only the first caller destroy the WebView. A null holder also tells later
		// polls and callbacks to stop.
		Runnable close = () -> {
			WebView open = holder.getAndSet(null);
			if (open != null) {
				open.stopLoading();
				open.destroy();
			}
		};
		// All WebView work happens on the main looper; this thread only waits on done.
		handler.post(() -> {
			if (!guard.current(app)) {
				failure.set(new IOException("source_account_changed"));
				done.countDown();
				return;
			}
			WebView open = new WebView(app);
			holder.set(open);
			configure(open, true);
			// Polls every 500 ms for at most 50 attempts, about 25 s, which fits inside the 30 s
			// wait. Each exit records a failure or a result, releases the latch and closes the
			// WebView.
			Runnable poll = new Runnable() {
				int attempts;
				@Override public void run() {
					// Stops when another path has already finished or the WebView has been closed.
					if (done.getCount() == 0 || holder.get() != open) return;
					if (!guard.current(app) || ++attempts > 50) {
						failure.set(!guard.current(app)
								? new IOException("source_account_changed")
								: new SocketTimeoutException("source_session_refresh_timeout"));
						done.countDown();
						close.run();
						return;
					}
					String url = open.getUrl();
					if (!captureOrigin(app, url)) {
						handler.postDelayed(this, 500);
						return;
					}
					try {
						// A page on a different site host than the stored session's origin counts
						// as an account change and is not probed.
						if (!sessionOrigin.equals(MangaLibWebsiteSessionData.origin(url))) {
							failure.set(new IOException("source_account_changed"));
							done.countDown();
							close.run();
							return;
						}
						MangaLibWebsiteSession.probe(app, open, sessionOrigin, true, request, value -> {
							if (holder.get() != open || done.getCount() == 0) return;
							try {
								JSONObject reply = new JSONObject(value);
								String state = reply.optString("state");
								if ("ready".equals(state)) {
									JSONObject capture = MangaLibWebsiteSessionData.capture(value, sessionOrigin,
											guard.owner, System.currentTimeMillis());
									// A ready token is kept only if it stays valid for more than
									// another minute. Otherwise polling continues so the page has
									// time to refresh it.
									if (capture.optLong("expiresAt")
											> System.currentTimeMillis() + 60_000) {
										result.set(value);
										done.countDown();
										close.run();
										return;
									}
								} else if ("refresh_failed".equals(state)
										|| "invalid".equals(state)) {
									failure.set(new IOException("refresh_failed".equals(state)
											? "source_sign_in_required" : "invalid_source_session"));
									done.countDown();
									close.run();
									return;
								}
							} catch (Exception ignored) {
							}
							// Unparsable replies and other states lead to another poll.
							handler.postDelayed(this, 500);
						});
					} catch (Exception error) {
						failure.set(error);
						done.countDown();
						close.run();
					}
				}
			};
			open.setWebViewClient(new WebViewClient() {
				@Override public boolean shouldOverrideUrlLoading(
						WebView view, WebResourceRequest request) {
					// Main-frame navigations outside the allowed set are cancelled. Subresource
					// requests are never blocked here.
					return request.isForMainFrame()
							&& !navigation(app, request.getUrl().toString());
				}
				@Override public void onReceivedError(WebView view, WebResourceRequest request,
						WebResourceError error) {
					// Only main-frame load errors abort; failed subresources are ignored.
					if (request.isForMainFrame()) {
						failure.set(new IOException("source_session_network_failed"));
						done.countDown();
						close.run();
					}
				}
				@Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
						WebResourceResponse response) {
					if (request.isForMainFrame()) {
						String retry = response.getResponseHeaders() == null ? null
								: response.getResponseHeaders().get("Retry-After");
						// Carries the HTTP status and any Retry-After value in the same failure
						// type used for API errors.
						failure.set(new MangaLibHttp.Failure(response.getStatusCode(), retry));
						done.countDown();
						close.run();
					}
				}
				@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
					failure.set(new IOException("source_session_renderer_failed"));
					done.countDown();
					close.run();
					return true;
				}
				@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// The TLS error is always refused, never proceeded past, and it ends the
					// renewal.
					handler.cancel();
					failure.set(new IOException("source_session_tls_failed"));
					done.countDown();
					close.run();
				}
			});
			// The first poll runs 500 ms after loading the stored origin's /ru/ page.
			open.loadUrl(sessionOrigin + "/ru/");
			handler.postDelayed(poll, 500);
		});
		try {
			// A timeout, a recorded failure or a missing result all end in an exception. The
			// finally block posts close so the WebView is destroyed on the main thread even after
			// a timeout.
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new SocketTimeoutException("source_session_refresh_timeout");
			}
			if (failure.get() != null) throw failure.get();
			if (result.get() == null) throw new SocketTimeoutException("source_session_refresh_timeout");
		} finally {
			handler.post(close);
		}
		// Runs on this worker thread, where complete's network call may block.
		return complete(app, guard, result.get(), sessionOrigin);
	}

	private MangaLibWebsiteSession() {}
}
