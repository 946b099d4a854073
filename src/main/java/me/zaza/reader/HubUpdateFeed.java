/*
 * Turns the hub feed JSON into the updater's Selection and checks it against the package, node and
 * channel assignment. It also provides helpers the adapter relies on: comparing two Selections,
 * converting public release history, hashing the raw feed, trimming the feed for storage, and
 * copying a Selection with new access or media.
 */
package me.zaza.reader;

import com.talnotia.skazka.update.ReleaseNotes;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter.Access;
import com.talnotia.skazka.update.android.UpdateAdapter.Evidence;
import com.talnotia.skazka.update.android.UpdateAdapter.History;
import com.talnotia.skazka.update.android.UpdateAdapter.Identity;
import com.talnotia.skazka.update.android.UpdateAdapter.InstallMode;
import com.talnotia.skazka.update.android.UpdateAdapter.Media;
import com.talnotia.skazka.update.android.UpdateAdapter.Notes;
import com.talnotia.skazka.update.android.UpdateAdapter.Selection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class HubUpdateFeed {
    /**
     * One hour; evidence from parse expires at now plus this.
     */
    static final long VALID_MS = 60 * 60 * 1000L;
    private HubUpdateFeed() { }

    /**
     * Non-managed packages are always treated as stable with an empty binding id. Managed packages
     * must name a known channel and a non-empty node id equal to the feed's nodeId. Otherwise an
     * IOException is thrown.
     */
    static Selection parse(String raw, String packageName,
                           String nodeId, long now) throws Exception {
        JSONObject envelope = new JSONObject(raw);
        UpdatePolicy policy = new UpdatePolicy(envelope, packageName);
        boolean managed = "com.talnotia.skazkahub".equals(packageName);
        String channel = managed ? assignedChannel(envelope.opt("channel"))
                : "stable";
        if (!Set.of("stable", "preview", "private-test").contains(channel)) {
            throw new IOException("Invalid managed channel");
        }
        if (managed && (nodeId.isEmpty()
                || !nodeId.equals(envelope.optString("nodeId")))) {
            throw new IOException("Wrong update node");
        }
        if (managed && (channel.equals("stable")
                ? UpdatePolicy.managedApk(policy.url)
                : !UpdatePolicy.managedArtifact(policy.url, channel))) {
            throw new IOException("Artifact differs from assigned channel");
        }
        // Absent flags count as allowed. Either flag present and false revokes, e.g.
        // {"available":true,"allowed":false} gives REVOKED.
        Access access = envelope.has("available")
                && !envelope.optBoolean("available")
                || envelope.has("allowed")
                && !envelope.optBoolean("allowed")
                ? Access.REVOKED : Access.ALLOWED;
        UpdateManifest manifest = manifest(policy, packageName);
        // Hashes the exact received bytes, so any change in the feed text changes the evidence
        // digest.
        String feedSha = digest(raw.getBytes(StandardCharsets.UTF_8));
        // rolloutAllowed defaults to true. The published time falls back to releasedAt, then to
        // "". addExact throws on overflow instead of wrapping the expiry.
        return new Selection(new Identity("skazka-hub",
                packageName, policy.name, policy.code, policy.sha), channel,
                access, envelope.optBoolean("rolloutAllowed", true),
                InstallMode.SYSTEM_INSTALLER, manifest, "v" + policy.name,
                new Notes(ReleaseNotes.localizedMarkdown(policy.notes, false),
                        ReleaseNotes.localizedMarkdown(policy.notes, true)),
                envelope.optString("publishedAt", envelope.optString("releasedAt", "")),
                List.of(), new Evidence(
                managed ? "hub-node-feed-v1" : "hub-legacy-feed-v1", feedSha,
                policy.code, now, Math.addExact(now, VALID_MS),
                managed ? nodeId : ""));
    }

    /**
     * Null, non-strings and unknown names all map to "unknown", which parse then rejects.
     */
    static String assignedChannel(Object value) {
        return value instanceof String && Set.of("stable", "preview",
                "private-test").contains(value) ? (String) value : "unknown";
    }

    static UpdateManifest manifest(UpdatePolicy p, String packageName) {
        return new UpdateManifest(1, packageName, p.code, p.name, p.minSdk,
                p.size, p.sha, p.url, p.notes);
    }

    /**
     * The two arguments are not interchangeable: only current's access and rollout flag are
     * checked. Identity, channel, mode, manifest and binding id must match exactly.
     */
    static boolean same(Selection approved, Selection current) {
        return approved.identity().equals(current.identity())
                && approved.channel().equals(current.channel())
                && approved.mode() == current.mode()
                && approved.nativeManifest().equals(current.nativeManifest())
                && approved.evidence().bindingId().equals(
                        current.evidence().bindingId())
                && current.access() == Access.ALLOWED
                && current.rolloutAllowed();
    }

    /**
     * A zero publishedAt becomes "", otherwise an ISO-8601 instant. The returned list cannot be
     * modified.
     */
    static List<History> history(String raw) throws Exception {
        List<History> releases = new ArrayList<>();
        for (UpdateHistory.Release release : UpdateHistory.parse(raw)) {
            releases.add(new History(release.version, release.code,
                    release.artifactSha256, new Notes(release.ru, release.en),
                    release.publishedAt == 0 ? ""
                            : Instant.ofEpochMilli(release.publishedAt)
                            .toString(), release.media));
        }
        return List.copyOf(releases);
    }

    /**
     * Lower-case hex, 64 characters. The 0xff mask keeps negative bytes at two digits, e.g. -1
     * gives "ff".
     */
    static String digest(byte[] raw) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw);
        StringBuilder out = new StringBuilder();
        for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x",
                value & 0xff));
        return out.toString();
    }

    /**
     * Keeps only the listed keys that are present; every other field of the feed is dropped before
     * storage.
     */
    static String cached(String raw) throws Exception {
        JSONObject source = new JSONObject(raw);
        JSONObject out = new JSONObject();
        for (String key : List.of("schema", "packageName", "versionCode",
                "versionName", "minSdk", "size", "sha256", "apkUrl", "notes",
                "channel", "nodeId", "available", "allowed", "rolloutAllowed",
                "publishedAt", "releasedAt")) {
            if (source.has(key)) out.put(key, source.get(key));
        }
        return out.toString();
    }

    /**
     * Same Selection with access set to RESTORE_PENDING, which HubUpdateFeed.same never accepts as
     * current.
     */
    static Selection pending(Selection selection) {
        return new Selection(selection.identity(), selection.channel(),
                Access.RESTORE_PENDING, selection.rolloutAllowed(),
                selection.mode(), selection.nativeManifest(),
                selection.assetTag(), selection.notes(),
                selection.publishedAt(), selection.media(), selection.evidence());
    }

    /**
     * Same Selection with only its media replaced.
     */
    static Selection withMedia(Selection selection, List<Media> media) {
        return new Selection(selection.identity(), selection.channel(),
                selection.access(), selection.rolloutAllowed(),
                selection.mode(), selection.nativeManifest(),
                selection.assetTag(), selection.notes(), selection.publishedAt(),
                media, selection.evidence());
    }
}
