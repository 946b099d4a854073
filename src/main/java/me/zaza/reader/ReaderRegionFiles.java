/*
 * Hands out BitmapRegionDecoder instances for page images, falling back to a PNG copy in a private
 * cache directory when the platform decoder cannot open the source directly or the source is
 * HEIF/HEIC. open and openFallback both check the cached conversion first, then inspect bounds,
 * then convert through convert (down-sampled RGB_565) or convertGif, which write page.pending and
 * rename it to page.png only on success. The last conversion is remembered by signature and
 * convertedAllowance, and the last inspected header by inspectedSignature and inspectedBounds. All
 * instances share activeDirectories, so a constructor only sweeps directories with no open owner;
 * close must be called to release the directory.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class ReaderRegionFiles implements AutoCloseable {

    /**
     * Absolute paths of directories owned by open instances; every access locks the set, so the
     * constructor sweep and close never overlap.
     */
    static final Set<String> activeDirectories = new HashSet<>();
    final File directory, converted;
    final long pixelBudget;
    /**
     * An empty signature means no usable conversion; it is cleared before each conversion, so a
     * failed one is never matched later.
     */
    String signature = "", inspectedSignature = "";
    BitmapFactory.Options inspectedBounds;
    int convertedAllowance;
    /**
     * Largest bitmap allocation or GIF peak seen by any conversion on this instance; close does
     * not reset it.
     */
    int peakConversionBytes;

    ReaderRegionFiles(Context context) {
        // The pixel budget is a sixteenth of the heap limit, kept between 65,536 and 12,000,000
        // pixels; with a 256 MiB heap, 268,435,456 / 16 = 16,777,216 is capped to 12,000,000.
        this(context, Math.max(64L * 1024L, Math.min(12_000_000L,
                Runtime.getRuntime().maxMemory() / 16L)));
    }

    ReaderRegionFiles(Context context, long pixelBudget) {
        this.pixelBudget = Math.max(1L, pixelBudget);
        directory = new File(context.getCacheDir(), "reader-regions-" + UUID.randomUUID());
        converted = new File(directory, "page.png");
        synchronized (activeDirectories) {
            // Remove cache directories left behind by instances that are no longer open.
            File[] abandoned = context.getCacheDir().listFiles(candidate ->
                    candidate.isDirectory() && candidate.getName().startsWith("reader-regions-"));
            if (abandoned != null)
                for (File dir : abandoned) {
                    // Skips registered directories; any other directory with the prefix has no
                    // open owner in this process.
                    if (activeDirectories.contains(dir.getAbsolutePath())) continue;
                    new File(dir, "page.png").delete();
                    new File(dir, "page.pending").delete();
                    new File(dir, "page.raster").delete();
                    // Only the three known file names are removed, so the directory delete
                    // silently fails if anything else remains in it.
                    dir.delete();
                }
            activeDirectories.add(directory.getAbsolutePath());
        }
    }

    /**
     * Cache key for conversions and bounds; a changed length or modification time of the same
     * path, or a different quarterTurns, yields a new key and forces fresh work.
     */
    String identity(File source, int quarterTurns) {
        return source.getAbsolutePath() + "|" + source.length()
                + "|" + source.lastModified() + "|" + quarterTurns;
    }

    BitmapFactory.Options bounds(File source, String identity) {
        // Reuses the last header read when the key matches, so repeated opens of one page read the
        // header once.
        if (identity.equals(inspectedSignature) && inspectedBounds != null)
            return inspectedBounds;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are filled and no
        // pixels are allocated; unusable values are rejected later by fallback.
        BitmapFactory.decodeFile(source.getPath(), options);
        inspectedSignature = identity;
        inspectedBounds = options;
        return options;
    }

    BitmapRegionDecoder open(File source, int quarterTurns) throws IOException {
        return open(source, quarterTurns, defaultAllowance());
    }

    int defaultAllowance() {
        // The allowance is in bytes at four bytes per pixel; budgets above Integer.MAX_VALUE / 4
        // saturate instead of overflowing the int.
        return pixelBudget > Integer.MAX_VALUE / 4L
                ? Integer.MAX_VALUE
                : (int) (pixelBudget * 4L);
    }

    int allowance(int limit) {
        // Clamps a caller's byte limit into 4..defaultAllowance; the floor of 4 keeps
        // sampleForBytes from rejecting it as empty.
        return Math.max(4, Math.min(defaultAllowance(), limit));
    }

    BitmapRegionDecoder open(File source, int quarterTurns,
            int maxBytes) throws IOException {
        String identity = identity(source, quarterTurns);
        int limit = allowance(maxBytes);
        // A cached PNG is reused only if it has the same key and was made with at least the
        // requested bytes; one made under a smaller allowance may be coarser, so it is redone.
        if (identity.equals(signature) && convertedAllowance >= limit && converted.isFile())
            return BitmapRegionDecoder.newInstance(converted.getPath());
        BitmapFactory.Options bounds = bounds(source, identity);
        if ("image/heif".equals(bounds.outMimeType)
                || "image/heic".equals(bounds.outMimeType))
            return fallback(source, identity, bounds, limit);
        try {
            return BitmapRegionDecoder.newInstance(source.getPath());
        } catch (IOException ignored) {
            return fallback(source, identity, bounds, limit);
        }
    }

    BitmapRegionDecoder openFallback(File source, int quarterTurns) throws IOException {
        return openFallback(source, quarterTurns, defaultAllowance());
    }

    BitmapRegionDecoder openFallback(File source, int quarterTurns,
            int maxBytes) throws IOException {
        String identity = identity(source, quarterTurns);
        int limit = allowance(maxBytes);
        if (identity.equals(signature) && convertedAllowance >= limit && converted.isFile())
            return BitmapRegionDecoder.newInstance(converted.getPath());
        return fallback(source, identity, bounds(source, identity), limit);
    }

    BitmapRegionDecoder fallback(File source, String identity, BitmapFactory.Options bounds, int maxBytes) throws IOException {
        String mime = bounds.outMimeType;
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || mime == null
                || !mime.startsWith("image/"))
            throw new IOException("Reader image format unavailable");
        // Cleared first so that if conversion throws, the existing page.png can no longer be
        // reused under the old key.
        signature = "";
        convertedAllowance = 0;
        boolean gif = "image/gif".equals(mime);
        if (gif)
            convertGif(source, bounds.outWidth, bounds.outHeight, maxBytes);
        else convert(source, bounds.outWidth, bounds.outHeight, maxBytes);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(converted.getPath());
        signature = identity;
        // GIF results are marked with Integer.MAX_VALUE, so any later limit for the same key
        // reuses them; other results record the byte limit they were made under.
        convertedAllowance = gif ? Integer.MAX_VALUE : maxBytes;
        return decoder;
    }

    void convertGif(File source, int width, int height, int allowance)
            throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Reader conversion cache unavailable");
        File pending = new File(directory, "page.pending");
        File raster = new File(directory, "page.raster");
        try {
            int peak = GifFirstFrame.convert(
                    source, pending, raster, width, height, allowance);
            peakConversionBytes = Math.max(peakConversionBytes, peak);
            // The output becomes page.png only after GifFirstFrame.convert returns, so a failed
            // conversion never leaves a partial page.png.
            if (!pending.renameTo(converted))
                throw new IOException("Reader image conversion commit failed");
        } finally {
            pending.delete();
            raster.delete();
        }
    }

    void convert(File source, int width, int height) throws IOException {
        convert(source, width, height, defaultAllowance());
    }

    void convert(File source, int width, int height, int allowance) throws IOException {
        allowance = allowance(allowance);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Reader conversion cache unavailable");
        File pending = new File(directory, "page.pending");
        // Picks the smallest power-of-two sample whose four-bytes-per-pixel size fits; 4000x3000
        // with 12,000,000 bytes fails at sample 1 (48,000,000) and fits at 2 (2000*1500*4 =
        // 12,000,000).
        int sample = ReaderResourcePolicy.sampleForBytes(
                width, height, allowance);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel, so the real allocation is about half the four-byte
            // estimate used to pick the sample.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            } catch (OutOfMemoryError tooLarge) {
                // One retry at double the sample after an OutOfMemoryError, capped at 1 << 30; a
                // second OutOfMemoryError propagates.
                options.inSampleSize = sample < (1 << 30) ? sample * 2 : sample;
                bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            }
            if (bitmap == null)
                throw new IOException("Reader image conversion failed");
            peakConversionBytes = Math.max(peakConversionBytes,
                    bitmap.getAllocationByteCount());
            // Checked after decoding against the real allocation; an oversized bitmap is rejected
            // rather than written.
            if (bitmap.getAllocationByteCount() > allowance)
                throw new IOException("Reader conversion bitmap allowance exceeded");
            try (FileOutputStream out = new FileOutputStream(pending)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("Reader image conversion failed");
            }
            // The rename makes the finished PNG appear whole; if compression or the rename fails,
            // finally deletes the pending file.
            if (!pending.renameTo(converted))
                throw new IOException("Reader image conversion commit failed");
        } finally {
            if (bitmap != null) bitmap.recycle();
            pending.delete();
        }
    }

    @Override
    public void close() {
        synchronized (activeDirectories) {
            // Unregistered first, so a later constructor sweep may remove this directory if the
            // deletes below leave it behind.
            activeDirectories.remove(directory.getAbsolutePath());
        }
        signature = "";
        convertedAllowance = 0;
        inspectedSignature = "";
        inspectedBounds = null;
        converted.delete();
        new File(directory, "page.pending").delete();
        new File(directory, "page.raster").delete();
        directory.delete();
    }
}
