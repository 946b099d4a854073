/*
 * Holds one chapter's content as a list of blocks whose kinds must fit the declared format. Blocks
 * are made only through the factories. Text blocks carry bounded text and no locator, while asset
 * blocks carry a checked HTTPS locator, a MIME type, an optional digest and empty text. The
 * constructor then checks the list as a whole, so text size, block count and id uniqueness hold
 * for every instance.
 */
package com.talnotia.skazka.source;

import com.talnotia.skazka.source.registry.HostPolicy;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class SourceContent {
    public enum Format { IMAGE_PAGES, TEXT_BLOCKS, MIXED_BLOCKS, FILE }
    public enum Kind { IMAGE, TEXT, FILE }

    public static final class Block {
        public final Kind kind;
        public final String externalId;
        public final String text;
        public final URI locator;
        public final String mimeType;
        public final String sha256;
        public final long expiresAt;
        public final long expectedBytes;

        private Block(Kind kind, String externalId, String text, String mimeType, String sha256,
                      URI locator, long expiresAt, long expectedBytes) {
            this.kind = Objects.requireNonNull(kind);
            this.externalId = SourceIdentity.opaqueId(externalId);
            this.text = text;
            this.mimeType = mimeType;
            this.sha256 = sha256;
            this.locator = locator;
            this.expiresAt = expiresAt;
            this.expectedBytes = expectedBytes;
        }

        public static Block text(String externalId, String text) {
            // The text goes through SourceMetadata.text with a 512 KiB limit; the other fields are
            // fixed defaults.
            return new Block(Kind.TEXT, externalId, SourceMetadata.text(text, 512 * 1024),
                    "text/plain", "", null, 0L, 0L);
        }

        public static Block asset(Kind kind, String externalId, URI locator, String mimeType,
                                  long expiresAt, long expectedBytes, String sha256) {
            // The locator must be HTTPS, at most 4096 characters, on a host that HostPolicy
            // accepts, with no user info or fragment. expectedBytes runs from 0 to 1 GiB, the MIME
            // type is lowercase type/subtype, and sha256 is either empty or 64 lowercase hex
            // digits.
            if (kind == null || kind == Kind.TEXT || locator == null || locator.toString().length() > 4_096
                    || !HostPolicy.safePublicHost(HostPolicy.httpsHost(locator.toString()))
                    || !"https".equals(locator.getScheme()) || locator.getHost() == null
                    || locator.getRawUserInfo() != null || locator.getRawFragment() != null
                    || expiresAt < 0L || expectedBytes < 0L || expectedBytes > 1024L * 1024L * 1024L
                    || mimeType == null || !mimeType.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")
                    || sha256 == null || (!sha256.isEmpty() && !sha256.matches("[a-f0-9]{64}"))) {
                throw new IllegalArgumentException("Invalid asset locator");
            }
            // FILE assets accept any valid MIME type; only IMAGE assets are restricted.
            if (kind == Kind.IMAGE && !mimeType.startsWith("image/")) {
                throw new IllegalArgumentException("Image MIME type required");
            }
            // Because asset text is empty, asset blocks add nothing to the content's text byte
            // total.
            return new Block(kind, externalId, "", mimeType, sha256, locator, expiresAt, expectedBytes);
        }
    }

    public final SourceIdentity.Chapter chapter;
    public final Format format;
    public final List<Block> blocks;

    public SourceContent(SourceIdentity.Chapter chapter, Format format, List<Block> blocks) {
        this.chapter = Objects.requireNonNull(chapter);
        this.format = Objects.requireNonNull(format);
        // A list must hold between 1 and 10,000 blocks; a null or empty list throws.
        if (blocks == null || blocks.isEmpty() || blocks.size() > 10_000) {
            throw new IllegalArgumentException("Invalid content blocks");
        }
        int textBytes = 0;
        Set<String> ids = new HashSet<>();
        for (Block block : blocks) {
            if (!ids.add(block.externalId)) {
                throw new IllegalArgumentException("Duplicate content block ID");
            }
            // The text size is a running UTF-8 total over all blocks, capped at 2 MiB (2097152
            // bytes).
            textBytes += block.text.getBytes(StandardCharsets.UTF_8).length;
            // IMAGE_PAGES, TEXT_BLOCKS and FILE each accept only their own kind; MIXED_BLOCKS
            // takes images and text but no files.
            boolean formatMatches = !(format == Format.IMAGE_PAGES && block.kind != Kind.IMAGE)
                    && !(format == Format.TEXT_BLOCKS && block.kind != Kind.TEXT)
                    && !(format == Format.FILE && block.kind != Kind.FILE)
                    && !(format == Format.MIXED_BLOCKS && block.kind == Kind.FILE);
            if (!formatMatches || textBytes > 2 * 1024 * 1024) {
                throw new IllegalArgumentException("Content format mismatch or size limit");
            }
        }
        // FILE content must hold exactly one FILE block. For example, two file blocks pass the
        // loop but throw here.
        if (format == Format.FILE && blocks.size() != 1) {
            throw new IllegalArgumentException("File content requires one asset");
        }
        this.blocks = List.copyOf(blocks);
    }
}
