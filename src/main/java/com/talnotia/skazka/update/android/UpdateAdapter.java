/*
 * Defines the contract between the updater and a source of releases, plus the checked value types
 * passed through it. An adapter's refresh, or an overridden restore, yields a Snapshot: one
 * Selection and its History rows. Each constructor rejects malformed identities, hashes, text and
 * media. A Selection binds one Identity to a channel, an Evidence receipt and, for system
 * installs, a native manifest that must match the identity exactly. From a Selection, artifact or
 * handoff builds a closable Location, and assertCurrent and checkCurrent recheck the selection
 * before it is used.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.UpdateManifest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface UpdateAdapter {
    enum Purpose { METADATA, APK, IMAGE, EXTERNAL_HANDOFF_METADATA, EXTERNAL_HANDOFF }
    enum Access { ALLOWED, UNASSIGNED, AUTH_REQUIRED, REVOKED, RESTORE_PENDING, UNKNOWN }
    enum InstallMode { SYSTEM_INSTALLER, EXTERNAL_HANDOFF }

    /**
     * Every field is checked by pattern: appId is lowercase letters, digits and dashes up to 80
     * chars; packageId has at least two dot-separated segments, each starting with a letter;
     * versionName starts with a digit and is at most 64 chars; versionCode is at least 1; sha256
     * is exactly 64 lowercase hex digits, so uppercase hex is rejected.
     */
    record Identity(String appId, String packageId, String versionName, long versionCode, String sha256) {
        public Identity {
            if (appId == null || !appId.matches("[a-z0-9-]{1,80}") || packageId == null
                    || !packageId.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")
                    || versionName == null || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
                    || versionCode < 1 || sha256 == null || !sha256.matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException("Invalid update identity");
        }
    }

    record History(String versionName, long versionCode, String artifactSha256,
                   Notes notes, String publishedAt, List<Media> media) {
        public History(String versionName, long versionCode, String artifactSha256,
                       Notes notes, String publishedAt) {
            this(versionName, versionCode, artifactSha256, notes, publishedAt, List.of()); }
        public History {
            // Unlike Identity, versionCode 0 is accepted and artifactSha256 may be empty, because
            // && binds tighter than ||. With an empty hash, any media item fails the match below,
            // since its own artifactSha256 must be 64 hex digits, so such a row can carry no
            // media.
            if (versionName == null || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
                    || versionCode < 0 || artifactSha256 == null || !artifactSha256.isEmpty()
                    && !artifactSha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid history row");
            Objects.requireNonNull(notes);
            publishedAt = text(publishedAt, 80);
            // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
            // list or a null element.
            media = List.copyOf(media);
            if (media.size() > 10 || media.stream().anyMatch(item -> !artifactSha256.equals(item.artifactSha256())))
                throw new IllegalArgumentException("History media identity mismatch");
        }
    }

    record Notes(String ru, String en) {
        public Notes {
            ru = text(ru, 32_000);
            en = text(en, 32_000);
        }
    }

    record Media(URI uri, String sha256, String artifactSha256, String locale) {
        /**
         * The three-argument form leaves locale empty, which is accepted along with ru and en.
         */
        public Media(URI uri, String sha256, String artifactSha256) { this(uri, sha256, artifactSha256, ""); }
        public Media {
            if (locale == null || !Set.of("", "ru", "en").contains(locale))
                throw new IllegalArgumentException("Invalid update media locale");
            // artifactSha256 names the build this image belongs to, and it is the value History
            // and Selection compare against their own hash.
            if (!UpdateAdapterSecurity.allowedUri(uri, Purpose.IMAGE) || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                    || artifactSha256 == null || !artifactSha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid update media");
        }
    }

    record Selection(Identity identity, String channel, Access access, boolean rolloutAllowed,
                     InstallMode mode, UpdateManifest nativeManifest, String assetTag,
                     Notes notes, String publishedAt, List<Media> media, Evidence evidence) {
        public Selection { Objects.requireNonNull(identity); Objects.requireNonNull(access);
            Objects.requireNonNull(mode); Objects.requireNonNull(notes); Objects.requireNonNull(evidence);
            if (!Set.of("public", "stable", "preview", "private-test", "private", "test").contains(channel)
                    || assetTag == null || !assetTag.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}"))
                throw new IllegalArgumentException("Invalid update channel/tag");
            publishedAt = text(publishedAt, 80); media = List.copyOf(media);
            // At most ten items, each tied to the selected artifact; for example, an image
            // recorded under an older build's hash is rejected.
            if (media.size() > 10 || media.stream().anyMatch(item -> !identity.sha256().equals(item.artifactSha256())))
                throw new IllegalArgumentException("Media differs from selected artifact");
            // A system install needs a schema-1 native manifest that agrees with the identity on
            // package, version name, version code and hash. minSdk must be in 1..10,000 and size
            // from 1 byte up to 100L*1024*1024 = 104,857,600 bytes. URI.create throws on a
            // malformed apkUrl.
            if (mode == InstallMode.SYSTEM_INSTALLER && (nativeManifest == null || nativeManifest.schema() != 1 ||
                    !identity.packageId().equals(nativeManifest.packageName()) ||
                    !identity.versionName().equals(nativeManifest.versionName()) ||
                    identity.versionCode() != nativeManifest.versionCode() ||
                    !identity.sha256().equals(nativeManifest.sha256()) || nativeManifest.minSdk() < 1 ||
                    nativeManifest.minSdk() > 10_000 || nativeManifest.size() < 1 || nativeManifest.size() > 100L * 1024 * 1024 ||
                    !UpdateAdapterSecurity.allowedUri(URI.create(nativeManifest.apkUrl()), Purpose.APK)))
                throw new IllegalArgumentException("Native manifest differs from selected identity");
            // A handoff selection must carry no native manifest, so the default artifact method
            // refuses it.
            if (mode == InstallMode.EXTERNAL_HANDOFF && nativeManifest != null)
                throw new IllegalArgumentException("External profile cannot carry a native target");
        }
    }

    /**
     * Holds a download URI that can be withdrawn: after close, every uri() call throws, while
     * identity and expiresAt stay readable. uri() and close are synchronized on the instance, so a
     * close on one thread is seen by a reader on another.
     */
    final class Location implements AutoCloseable {
        private final Identity identity;
        private URI uri;
        private final long expiresAt;
        public Location(Identity identity, URI uri, long expiresAt) {
            this.identity = Objects.requireNonNull(identity); this.uri = Objects.requireNonNull(uri); this.expiresAt = expiresAt; }
        public Identity identity() { return identity; }
        public synchronized URI uri() { if (uri == null) throw new IllegalStateException("Location closed"); return uri; }
        public long expiresAt() { return expiresAt; }
        @Override public synchronized void close() { uri = null; }
        /** Keeps the URL out of the string form. */
        @Override public String toString() { return "UpdateLocation[redacted]"; }
    }

    record Evidence(String verifierId, String metadataSha256, long revision, long verifiedAt,
                    long expiresAt, String bindingId) {
        public Evidence {
            // expiresAt must be strictly after verifiedAt, so equal values are rejected. bindingId
            // may be empty, and it is at most 160 chars.
            if (verifierId == null || !verifierId.matches("[A-Za-z0-9_.:-]{1,120}")
                    || metadataSha256 == null || !metadataSha256.matches("[a-f0-9]{64}")
                    || revision < 0 || verifiedAt < 0 || expiresAt <= verifiedAt ||
                    bindingId == null || !bindingId.matches("[A-Za-z0-9_.:-]{0,160}"))
                throw new IllegalArgumentException("Invalid update verification receipt");
        }
    }

    record Snapshot(Selection selected, List<History> history) {
        /**
         * selected is not null-checked. history becomes an unmodifiable list capped at 1,000 rows.
         */
        public Snapshot { history = List.copyOf(history); if (history.size() > 1_000)
            throw new IllegalArgumentException("Too much history"); }
    }

    UpdateTransportAccess transportAccess(Purpose purpose) throws Exception;
    Snapshot refresh(UpdateIo io) throws Exception;
    /**
     * Returns null unless overridden, so a caller gets no restored snapshot by default.
     */
    default Snapshot restore(UpdateIo io) throws Exception { return null; }
    void assertCurrent(Selection expected, UpdateIo io) throws Exception;
    default void checkCurrent(Selection expected) throws java.io.IOException {
        // Only unbound selections on the public channel pass without a local binding guard.
        if (!expected.evidence().bindingId().isEmpty() || !expected.channel().equals("public"))
            throw new java.io.IOException("A local access binding guard is required");
    }
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour between checks unless overridden.
     */
    default long checkIntervalMillis() { return 60L * 60L * 1000L; }
    default Path retainedDownload(Selection expected) throws Exception { return null; }
    default Location artifact(Selection expected, UpdateIo io) throws Exception {
        // io.check() runs first, so if it throws, the manifest is never read.
        io.check();
        if (expected.nativeManifest() == null) throw new java.io.IOException("Native artifact unavailable");
        // The Location expires when the verification receipt does, not at any time taken from the
        // manifest.
        return new Location(expected.identity(), URI.create(expected.nativeManifest().apkUrl()), expected.evidence().expiresAt());
    }
    default Location handoff(Selection expected, UpdateIo io) throws Exception {
        throw new java.io.IOException("External profile unavailable");
    }

    /**
     * Rejects null, text longer than max chars, and control characters below 32 other than tab
     * (9), newline (10) and carriage return (13). A valid value is returned unchanged and is not
     * trimmed.
     */
    private static String text(String value, int max) {
        if (value == null || value.length() > max || value.chars().anyMatch(c -> c < 32 && c != 10 && c != 9 && c != 13))
            throw new IllegalArgumentException("Invalid update text");
        return value;
    }
}
