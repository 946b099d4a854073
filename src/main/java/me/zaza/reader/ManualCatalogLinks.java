/*
 * Queues requests asking the hub catalog to confirm that two work URLs belong together, and sends
 * them in the background. Requests are stored per account in LocalState under prefix(accountId).
 * confirmed snapshots both link proofs and the request under LocalState.LOCK, then calls kick.
 * kick runs run on one daemon thread and re-kicks every 30 seconds while run reports active rows.
 * run checks each proof again before and after the network call and saves catalog entries on
 * acceptance. status turns the stored state into a localized label.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.SourceDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualCatalogLinks {
	static final String ACCESS = "linked_bookmarks";
	static final String DEVELOPER_ACCESS = "developer_catalog_links";
	/**
	 * One thread serializes every pass, including the retries scheduled from inside a pass.
	 */
	private static final ScheduledExecutorService EXEC =
		Executors.newSingleThreadScheduledExecutor(work -> {
			Thread result = new Thread(work, "manual-catalog-links");
			result.setDaemon(true);
			return result;
		});
	/**
	 * Holds database paths that have a pass pending or running, guarded by its own monitor.
	 */
	private static final Set<String> QUEUED = new HashSet<>();

	private ManualCatalogLinks() {}

	/**
	 * The trailing colon keeps forEach on this prefix limited to one account's rows. The pair id
	 * is appended after it.
	 */
	static String prefix(String accountId) {
		return "catalog-link-confirmation:" + accountId + ":";
	}

	/**
	 * Builds one observation for a work row, taking title and kind from workModel.sourceMetadata
	 * when present, else from the row itself. Returns null when the URL's source has no hub
	 * descriptor.
	 */
	static JSONObject metadata(Context context, JSONObject manual) throws Exception {
		SourceDescriptor provider = HubCatalogContributions.descriptor(
			SourceLinkData.source(manual.optString("url")));
		if (provider == null) return null;
		JSONObject link = manual.optJSONObject("workModel");
		JSONObject source = link == null ? null : link.optJSONObject("sourceMetadata");
		JSONObject edits = manual.optJSONObject("metadataOverrides");
		// An edited title with no source metadata yields no observation, so a user edit is not
		// reported as the source's title.
		if (source == null && edits != null && edits.has("title")) return null;
		JSONObject metadata = new JSONObject()
			.put("url", manual.optString("url"));
		for (String field : new String[] {"title", "kind"}) {
			Object value = source == null ? manual.opt(field) : source.opt(field);
			if (value != null) metadata.put(field, value);
		}
		for (String field : new String[] {"sourceExternalId", "syncMeta"}) {
			if (manual.has(field)) metadata.put(field, manual.get(field));
		}
		return HubContributionMetadata.wire(provider, metadata, System.currentTimeMillis());
	}

	static void confirmed(Context context, String first, String second) throws Exception {
		String account = new SkazkaAccountStore(context).userId();
		// No signed-in account or no linked_bookmarks access means nothing is queued.
		if (account.isEmpty() || !SkazkaAccountAccess.allowed(context, ACCESS)) return;
		LocalState state = new LocalState(context);
		synchronized (LocalState.LOCK) {
			JSONObject wire = LinkedBookmarks.pair(context, state, first, second,
				state.get("work:" + first).optString("category"));
			if (wire == null || !LinkedBookmarks.proofCurrent(context, state, wire)) return;
			String key = prefix(account) + LinkedBookmarkData.id(first, second);
			JSONObject previous = state.get(key);
			// Skips re-queueing when both stored proofs match the current ones and the row is not
			// cancelled. Repeated confirms are therefore ignored, while a cancelled pair can be
			// queued again.
			if (LinkedBookmarkData.sameProof(previous.optJSONObject("firstLink"),
				wire.optJSONObject("firstLink")) && LinkedBookmarkData.sameProof(
				previous.optJSONObject("secondLink"), wire.optJSONObject("secondLink")) &&
				!previous.optString("state").equals("cancelled")) return;
			// Sides without metadata are left out, so observations can hold zero, one or two
			// entries.
			JSONArray metadata = new JSONArray();
			for (String url : new String[] {first, second}) {
				JSONObject value = metadata(context, state.get("work:" + url));
				if (value != null) metadata.put(value);
			}
			JSONObject request = new JSONObject()
				.put("protocol", 1).put("leftUrl", first).put("rightUrl", second)
				.put("requestId", UUID.randomUUID().toString())
				.put("observations", metadata);
			// A new object replaces the row, dropping any old retryAt, approved or error fields.
			state.put(key, new JSONObject().put("request", request)
				.put("firstLink", wire.getJSONObject("firstLink"))
				.put("secondLink", wire.getJSONObject("secondLink"))
				.put("state", "queued"));
		}
		// Called after the lock is released, so scheduling never happens while LocalState.LOCK is
		// held.
		kick(context);
	}

	static void kick(Context context) {
		Context app = context.getApplicationContext();
		// Keyed by database path, so at most one pass is pending per state database.
		String key = app.getDatabasePath("reader-state-v2.db").getAbsolutePath();
		synchronized (QUEUED) {
			if (!QUEUED.add(key)) return;
		}
		EXEC.schedule(() -> {
			boolean retry;
			try {
				// When run throws, a retry follows only while the account is still signed in.
				retry = run(app);
			} catch (Exception failed) {
				retry = new SkazkaAccountStore(app).isSignedIn();
			} finally {
				// The key is released before the retry is scheduled, so the retry's kick can add
				// it again.
				synchronized (QUEUED) { QUEUED.remove(key); }
			}
			if (retry) EXEC.schedule(() -> kick(app), 30, TimeUnit.SECONDS);
		}, 1, TimeUnit.SECONDS);
	}

	static boolean run(Context context) throws Exception {
		SkazkaAccountStore account = new SkazkaAccountStore(context);
		String accountId = account.userId();
		String scheduled = SkazkaAccountAccess.binding(context);
		String base = account.sessionBase();
		String token = account.token();
		// Missing credentials or an untrusted session base return false, which stops retries.
		if (accountId.isEmpty() || token.isEmpty() ||
			!SkazkaAuthClient.trustedBases(context).contains(base)) return false;
		LocalState state = new LocalState(context);
		List<String> workIds = new ArrayList<>();
		// Only queued, waiting_catalog and pending_moderation rows are processed. Other states are
		// left alone.
		state.forEach(prefix(accountId), (id, row) -> {
			String confirmation = row.optString("state");
			if (confirmation.equals("queued") || confirmation.equals("waiting_catalog")
				|| confirmation.equals("pending_moderation")) workIds.add(id);
		});
		if (workIds.isEmpty()) return false;
		// Offline or a failed refresh returns true, so kick tries again in 30 seconds.
		if (!SyncStatus.online(context) ||
			!SkazkaAccountAccess.refreshForWork(context))
			return true;
		if (!SkazkaAccountAccess.allowed(context, ACCESS)) return false;
		int attempted = 0;
		for (String id : workIds) {
			// At most four rows are handled per pass. The pass also stops when the access binding
			// or the signed-in user changes.
			if (attempted++ >= 4 || !SkazkaAccountAccess.current(context, scheduled) ||
				!accountId.equals(new SkazkaAccountStore(context).userId())) break;
			JSONObject row = state.get(id);
			JSONObject request = row.optJSONObject("request");
			// retryAt limits each row to one post per 30 seconds.
			if (request == null || row.optLong("retryAt") > System.currentTimeMillis())
				continue;
			String firstUrl = request.optString("leftUrl");
			String secondUrl = request.optString("rightUrl");
			JSONObject current = LinkedBookmarks.pair(context, state, firstUrl, secondUrl,
				state.get("work:" + firstUrl).optString("category"));
			// A pair whose proofs changed since queueing is cancelled and never sent.
			if (current == null || !LinkedBookmarks.proofCurrent(context, state, current) ||
				!LinkedBookmarkData.sameProof(row.optJSONObject("firstLink"),
					current.optJSONObject("firstLink")) ||
				!LinkedBookmarkData.sameProof(row.optJSONObject("secondLink"),
					current.optJSONObject("secondLink"))) {
				row.put("state", "cancelled"); state.put(id, row); continue;
			}
			try {
				JSONObject response = SkazkaAuthClient.cloudRequest(base + "/api/hub/catalog/confirm",
					request, token);
				String code = response.optString("state");
				// A response counts only if it is ok, uses protocol 1, echoes the requestId,
				// carries a boolean approved flag and has a known state. Anything else becomes an
				// IOException and is handled as a retry.
				if (response.optBoolean("ok") && response.optInt("protocol") == 1 &&
					request.optString("requestId").equals(response.optString("requestId")) &&
					response.opt("approved") instanceof Boolean &&
					Arrays.asList("accepted", "waiting_catalog", "pending_moderation",
						"blocked").contains(code)) {
					// The link is checked again after the network wait, since it may have changed
					// meanwhile.
					if (!SkazkaAccountAccess.current(context, scheduled)) return false;
					current = LinkedBookmarks.pair(context, state, firstUrl, secondUrl,
						state.get("work:" + firstUrl).optString("category"));
					if (current == null || !LinkedBookmarks.proofCurrent(context, state, current) ||
						!LinkedBookmarkData.sameProof(row.optJSONObject("firstLink"),
							current.optJSONObject("firstLink")) ||
						!LinkedBookmarkData.sameProof(row.optJSONObject("secondLink"),
							current.optJSONObject("secondLink"))) {
						row.put("state", "cancelled"); state.put(id, row); continue;
					}
					JSONArray catalogs = response.optJSONArray("catalogs");
					Map<String, JSONObject> protections = new LinkedHashMap<>();
					if (code.equals("accepted")) {
						// Acceptance needs exactly two catalogs. Each must match one of the two
						// URLs, appear once, be found and bind its own URL. Every entry is
						// validated before any is saved, so a bad second entry saves nothing.
						if (catalogs == null || catalogs.length() != 2)
							throw new IOException("catalog_confirmation_incomplete");
						for (int i = 0; i < catalogs.length(); i++) {
							JSONObject wire = catalogs.getJSONObject(i);
							String url = wire.getString("url");
							JSONObject validated = GlobalWorkCatalog.validate(wire);
							JSONArray catalogBindings = validated.optJSONArray("bindings");
							boolean requestedLink = false;
							if (catalogBindings != null) {
								for (int link = 0; link < catalogBindings.length(); link++)
									requestedLink |= url.equals(catalogBindings.optJSONObject(link)
										.optString("url"));
							}
							if ((!url.equals(firstUrl) && !url.equals(secondUrl)) ||
								protections.containsKey(url) || !validated.optBoolean("found") ||
								!requestedLink)
								throw new IOException("catalog_confirmation_foreign");
							protections.put(url, validated);
						}
						if (!SkazkaAccountAccess.current(context, scheduled)) return false;
						for (Map.Entry<String, JSONObject> entry : protections.entrySet())
							GlobalWorkCatalog.save(context, entry.getKey(), entry.getValue());
					}
					// The row takes the server's state. retryAt is set 30 seconds ahead, so
					// waiting rows are polled again later.
					row.put("approved", response.getBoolean("approved")).put("state", code)
						.put("retryAt", System.currentTimeMillis() + 30000L)
						.put("error", response.optString("error"));
					state.put(id, row);
				} else {
					throw new IOException("catalog_confirmation_invalid");
				}
			} catch (Exception failed) {
				// An account change ends the pass without touching the row.
				if (!SkazkaAccountAccess.current(context, scheduled)) return false;
				// HTTP 409 marks the row blocked, which is no longer processed. Other failures
				// keep the state and retry after 30 seconds.
				if (failed instanceof SkazkaAuthClient.CloudHttpException &&
					((SkazkaAuthClient.CloudHttpException) failed).status == 409)
					row.put("state", "blocked").put("error", "catalog_confirmation_conflict");
				else
					row.put("retryAt", System.currentTimeMillis() + 30000L);
				state.put(id, row);
			}
		}
		// Returns true if any row is still active, including rows skipped this pass, which keeps
		// kick retrying.
		boolean[] active = {false};
		state.forEach(prefix(accountId), (ignored, row) -> {
			String confirmation = row.optString("state");
			active[0] |= Arrays.asList("queued", "waiting_catalog", "pending_moderation")
				.contains(confirmation);
		});
		return active[0];
	}

	/**
	 * Reads the current account's row for the pair. A missing or unknown state maps to an empty
	 * string.
	 */
	static String status(Context context, String first, String second) {
		JSONObject state = new LocalState(context).get(prefix(new SkazkaAccountStore(context).userId()) +
			LinkedBookmarkData.id(first, second));
		String value = state.optString("state");
		return Localization.text(context,
			value.equals("accepted") ? "Общий каталог: связь доступна всем" :
			value.equals("waiting_catalog") ? state.optBoolean("approved") ?
				"Общий каталог: связь подтверждена, загружаются сведения" :
				"Общий каталог: загружаются сведения для модерации" :
			value.equals("pending_moderation") ? "Общий каталог: связь на модерации" :
			value.equals("queued") ? "Общий каталог: связь ожидает отправки" :
			value.equals("blocked") ? "Общий каталог: требуется проверка конфликта" :
			value.equals("private") ? "Связь сохранена для этого аккаунта" : "");
	}
}
