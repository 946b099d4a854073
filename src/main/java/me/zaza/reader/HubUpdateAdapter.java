/*
 * Supplies the update coordinator with this app's update choice. refresh reads the signed feed
 * through the given UpdateIo, parses it into a Selection, tries to add public release history and
 * screenshots, binds the result locally and stores a trimmed copy in the "app-updates"
 * preferences. restore rebuilds a pending Selection from that stored copy without any network
 * read. The bound Selection and an epoch counter are shared by the preference listener,
 * checkCurrent, assertCurrent and every transport object, so a change of channel or node
 * assignment drops the binding and makes open transport gates fail.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdateHttpException;
import com.talnotia.skazka.update.android.UpdateIo;
import com.talnotia.skazka.update.android.UpdateTransportAccess;
import com.talnotia.skazka.update.android.UpdateTransportException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubUpdateAdapter implements UpdateAdapter {
    private final Context context;
    /**
     * Selection from the last refresh or restore; null after invalidateLocal, which makes
     * checkCurrent throw until the next bind.
     */
    private volatile Selection localBinding;
    /**
     * Bumped on every bind and invalidation. Transports capture it when created and stop working
     * once it moves, so downloads started under an old binding cannot continue.
     */
    private volatile long bindingEpoch;
    /**
     * Guarded by the synchronized observeAssignments, so the listener is registered at most once
     * per adapter.
     */
    private boolean observing;
    // Drops the local binding when the stored channel or node assignment changes.
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener
            assignmentChanged = (values, key) -> {
        // A null key is treated as a possible change to both values, so it still reaches the
        // comparison below.
        if (key != null && !"channel".equals(key) && !"nodeId".equals(key)) return;
        Map<String, ?> all = values.getAll();
        // Refreshes the shared channel from the raw stored value. Anything unrecognised becomes
        // "unknown", which never equals a bound channel and so forces invalidation.
        HubUpdates.prepareChannelValue(all.get("channel"));
        String node = all.get("nodeId") instanceof String ?
                (String) all.get("nodeId") : "";
        Selection existing = localBinding;
        // Invalidates only when a binding exists and its channel or its evidence bindingId no
        // longer matches what is stored.
        if (existing != null && (
                !existing.channel().equals(HubUpdates.channel)
                        || !existing.evidence().bindingId().equals(node)
        )) invalidateLocal();
    };

    /**
     * Keeps the application context so the adapter never holds on to an Activity.
     */
    HubUpdateAdapter(Context context) { this.context = context.getApplicationContext(); }

    private synchronized void observeAssignments() {
        if (observing) return;
        // The field is registered, not a fresh lambda, so the adapter keeps a strong reference;
        // the preferences store holds listeners only weakly.
        prefs().registerOnSharedPreferenceChangeListener(assignmentChanged);
        observing = true;
    }

    /**
     * Publishing the selection and bumping the epoch share the lock with invalidateLocal, so a
     * bind and an invalidation never interleave.
     */
    private synchronized void bind(Selection selection) {
        localBinding = selection;
        bindingEpoch++;
    }

    private synchronized void invalidateLocal() {
        localBinding = null;
        bindingEpoch++;
        UpdateCoordinator.get(context).invalidate();
    }

    /**
     * Passes only if a binding exists and HubUpdateFeed.same accepts it. same requires the bound
     * value to be ALLOWED, so a binding from restore (RESTORE_PENDING) always fails here until a
     * refresh replaces it.
     */
    @Override public void checkCurrent(Selection selection) throws IOException {
        Selection current = localBinding;
        if (current == null || !HubUpdateFeed.same(selection, current))
            throw new IOException("Hub local assignment changed");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Retries only transient reads, transport errors marked retryable, and HTTP 502, 503 or 504.
     * The last check needs the whole message to match, so extra text around the status stops a
     * retry.
     */
    private static boolean retryable(Exception e) {
        if (e instanceof IOException && SkazkaAuthClient
                .transientRead((IOException) e)) return true;
        if (e instanceof UpdateTransportException) {
            return ((UpdateTransportException) e).retryable();
        }
        if (e instanceof UpdateHttpException) {
            int status = ((UpdateHttpException) e).status();
            return status == 502 || status == 503 || status == 504;
        }
        String text = e.getMessage();
        return text != null && text.matches(
                "Unexpected HTTP status (502|503|504)");
    }

    private static String mediaJson(Selection selection) throws Exception {
        return UpdateHistory.mediaJson(selection.media()).toString();
    }

    /**
     * Wraps the stored screenshot array under "screenshots" so UpdateHistory.media reads it like a
     * feed, keeping only entries for this versionName and sha256. Any parse failure gives an empty
     * media list instead of failing restore.
     */
    private Selection restoreMedia(Selection selection) {
        try {
            JSONObject cached = new JSONObject().put(
                    "screenshots",
                    new JSONArray(prefs().getString("manifestMedia", "[]")));
            return HubUpdateFeed.withMedia(selection, UpdateHistory.media(cached,
                    selection.identity().versionName(),
                    selection.identity().sha256()));
        } catch (Exception error) {
            return HubUpdateFeed.withMedia(selection, List.of());
        }
    }

    /**
     * Takes media from the signed feed first. The public history is consulted only for stable
     * selections whose feed has no media.
     */
    private Selection media(
            Selection selection,
            String feed,
            List<History> history
    ) throws Exception {
            List<Media> media = UpdateHistory.media(new JSONObject(feed),
                    selection.identity().versionName(),
                    selection.identity().sha256());
            // Stable releases without feed media fall back to the matching public release.
            if (media.isEmpty() && selection.channel().equals("stable")) {
                // A release matches only when name, code and artifact hash are all equal; the
                // first match wins.
                for (History release : history) {
                    if (release.versionName().equals(
                            selection.identity().versionName())
                            && release.versionCode() == selection.identity()
                            .versionCode()
                            && release.artifactSha256().equals(
                                    selection.identity().sha256())) {
                        media = release.media();
                        break;
                    }
                }
            }
        return HubUpdateFeed.withMedia(selection, media);
    }

    private String node() {
        return NodeIdentityCore.nodeRef(context);
    }

    /**
     * Works only for the managed package. Each candidate URL gets up to two reads of at most 64
     * KiB. The second read happens only for retryable errors, after io.check(), which can abort
     * the loop. For example, if the first candidate answers 503 twice, the next candidate is
     * tried; if every candidate fails, the last error is thrown.
     */
    private String readFeed(UpdateIo io) throws Exception {
        if (!"com.talnotia.skazkahub".equals(context.getPackageName())) {
            throw new IOException("The published legacy package bridge is immutable");
        }
        Exception last = null;
        for (String url : UpdatePolicy.feedCandidates(context.getPackageName())) {
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    byte[] raw = io.read(URI.create(url), Purpose.METADATA, 64 * 1024);
                    return new String(raw, StandardCharsets.UTF_8);
                } catch (Exception error) {
                    last = error;
                    if (attempt == 1 || !retryable(last)) break;
                    io.check();
                }
            }
        }
        // last stays null only when there are no candidate URLs.
        throw last == null ? new IOException("Hub update feed unavailable") : last;
    }

    private Selection selected(
            String raw,
            long now
    ) throws Exception {
        return HubUpdateFeed.parse(raw, context.getPackageName(), node(), now);
    }

    /**
     * The validity window of the Selection starts at now. Public history is optional: if it fails,
     * the cached history is kept. The Selection is bound before the channel and nodeId are
     * written, so the listener compares the new values with this Selection and not the previous
     * one.
     */
    @Override public Snapshot refresh(UpdateIo io) throws Exception {
        HubUpdates.prepareChannel(context);
        observeAssignments();
        String raw = readFeed(io);
        long now = System.currentTimeMillis();
        Selection signed = selected(raw, now);
        io.check();
        List<History> releases = cachedHistory();
        String public_ = null;
        try {
            byte[] bytes = io.read(
                    URI.create("https://updates.example/api/releases"),
                    Purpose.METADATA, 2 * 1024 * 1024);
            public_ = UpdateHistory.cached(UpdateHistory.parse(
                    new String(bytes, StandardCharsets.UTF_8)));
            releases = HubUpdateFeed.history(public_);
        } catch (Exception ignored) { io.check(); }
        Selection selected = media(signed, raw, releases);
        HubUpdates.refreshDetails(context);
        bind(selected);
        android.content.SharedPreferences.Editor editor = prefs().edit();
        if (public_ != null) editor.putString("publicHistory", public_)
                .putLong("publicHistoryAt", now);
        // Stores the trimmed feed from HubUpdateFeed.cached, the chosen media and the assignment,
        // and clears any earlier error.
        editor.putString("manifest", HubUpdateFeed.cached(raw))
                .putString("manifestMedia", mediaJson(selected))
                .putLong("checkedAt", now).putLong("attemptAt", now)
                .putString("channel", selected.channel())
                .putString("nodeId", node())
                .putLong("managedPolicyCode", InstalledVersion.code(context))
                .putString("error", "").apply();
        // Runs again so the shared channel reflects the value just stored, not the one read before
        // the feed arrived.
        HubUpdates.prepareChannel(context);
        return new Snapshot(selected, releases);
    }

    /**
     * Returns null when no manifest or no positive check time is stored. The UpdatePolicy is built
     * only so its constructor can reject the stored feed; the instance is discarded. Parsing with
     * validatedAt dates the evidence window from the last check, and the result is marked
     * RESTORE_PENDING.
     */
    @Override public Snapshot restore(UpdateIo io) throws Exception {
        io.check();
        HubUpdates.prepareChannel(context);
        String signed = prefs().getString("manifest", "");
        if (signed.isEmpty()) return null;
        long validatedAt = prefs().getLong("checkedAt", 0L);
        if (validatedAt <= 0) return null;
        new UpdatePolicy(new JSONObject(signed), context.getPackageName());
        observeAssignments();
        HubUpdates.refreshDetails(context);
        Selection selected = HubUpdateFeed.pending(restoreMedia(
                selected(signed, validatedAt)));
        bind(selected);
        return new Snapshot(selected, cachedHistory());
    }

    /**
     * A missing entry parses as "{}"; any failure gives an empty list.
     */
    private List<History> cachedHistory() {
        try {
            return HubUpdateFeed.history(prefs().getString("publicHistory", "{}"));
        } catch (Exception error) { return List.of(); }
    }

    /**
     * Reuses the saved APK only when the recorded version code equals the selection's and the file
     * exists. The hash is not compared here.
     */
    @Override public Path retainedDownload(Selection selection) {
        File file = new File(context.getFilesDir(), "updates/update.apk");
        return prefs().getLong("downloaded", 0) ==
                selection.identity().versionCode() && file.isFile()
                ? file.toPath() : null;
    }

    /**
     * Re-reads and re-parses the feed at the current time. On mismatch it invalidates, which nulls
     * the binding and bumps the epoch so open transports fail, then throws.
     */
    @Override public void assertCurrent(Selection approved, UpdateIo io) throws Exception {
        String raw = readFeed(io);
        Selection current = selected(raw, System.currentTimeMillis());
        if (!HubUpdateFeed.same(approved, current)) {
            invalidateLocal();
            throw new IOException("Hub update assignment changed; refresh required");
        }
        io.check();
    }

    @Override public UpdateTransportAccess transportAccess(Purpose purpose)
            throws Exception {
        // Captured once; the gate and authorize compare it with the live epoch.
        long epoch = bindingEpoch;
        PackageInfo installed = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        // Only metadata and APK transfers get credentials; image transfers get none.
        boolean credentials = purpose == Purpose.METADATA ||
                purpose == Purpose.APK;
        return new UpdateTransportAccess() {
            private volatile boolean closed;

            // Images defer to UpdateNotes.screenshotUrl. Metadata is limited to the public
            // releases endpoint and the feed candidates. APKs may use any URL
            // UpdatePolicy.transfer accepts except the hub update endpoint itself.
            @Override public HttpTransferClient.UriPolicy uriPolicy() {
            return uri -> {
                String url = uri.toString();
                if (purpose == Purpose.IMAGE) {
                    return UpdateNotes.screenshotUrl(uri);
                }
                if (purpose == Purpose.METADATA) {
                    return url.equals(
                            "https://updates.example/api/releases") ||
                            Arrays.asList(UpdatePolicy.feedCandidates(
                                    context.getPackageName())).contains(url);
                }
                return purpose == Purpose.APK &&
                        UpdatePolicy.transfer(url) && !url.equals(
                        "https://updates.example/api/update/skazka-hub");
            };
            }

            @Override public Set<URI> credentialOrigins() {
                return credentials ? Set.of(URI.create(
                        "https://updates.example")) : Set.of();
            }

            @Override public com.talnotia.skazka.download
                    .HttpTransferClient.HeaderProvider headers() {
                // identity encoding asks for uncompressed response bodies.
                return uri -> Map.of(
                        "User-Agent", "SkazkaHub-Updater",
                        "Accept-Encoding", "identity");
            }

            @Override
            public com.talnotia.skazka.download.HttpTransferClient.Gate gate() {
                // Fails every further transfer step once closed or once the binding has changed
                // since creation.
                return () -> {
                    if (closed || epoch != bindingEpoch) {
                        throw new IOException("Hub node binding changed");
                    }
                };
            }

            @Override public void authorize(URI uri, HttpURLConnection connection)
            {
                // Silently adds no headers when stale; the gate reports the failure.
                if (closed || epoch != bindingEpoch) return;
                // Identifying headers go only from the managed package, for credentialed purposes,
                // on routes UpdatePolicy.managedCredentialRoute accepts for this purpose.
                if (!credentials || !"com.talnotia.skazkahub"
                        .equals(context.getPackageName()) ||
                        !UpdatePolicy.managedCredentialRoute(uri.toString(),
                                purpose == Purpose.METADATA)) return;
                connection.setRequestProperty(
                        "X-Skazka-Package", context.getPackageName());
                connection.setRequestProperty("X-Skazka-App-Version",
                        installed.versionName == null ? "-" : installed.versionName);
                connection.setRequestProperty("X-Skazka-App-Code",
                        String.valueOf(installed.getLongVersionCode()));
                connection.setRequestProperty("X-Skazka-Android-Api",
                        String.valueOf(Build.VERSION.SDK_INT));
                connection.setRequestProperty("X-Skazka-Node-Core",
                        String.valueOf(NodeIdentityCore.coreVersion()));
                NodeIdentityCore.authorizeConnection(context, connection);
            }

            // After close, the gate always throws and authorize adds nothing.
            @Override public void close() { closed = true; }
        };
    }
}
