/*
 * Decodes artwork from bytes or a file into a Bitmap in two passes: first only the bounds, then
 * the pixels, at a power-of-two sample size picked by options. Previews decode at 16 bits per
 * pixel with an edge of at most 768. Originals decode at 32 bits per pixel with an edge of at most
 * 4096 and an estimated size within 32 MiB. validated then rejects a failed decode or an original
 * that still came out too large.
 */
package me.zaza.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

final class HubArtworkDecoder {
    static final int FULL_EDGE = 4096;
    /**
     * 32 MiB; a 4096 by 2048 original at 4 bytes per pixel is exactly this size.
     */
    static final int FULL_BITMAP_LIMIT = 32 * 1024 * 1024;

    static Bitmap decode(byte[] bytes) throws IOException {
        return decode(bytes, false);
    }

    static Bitmap decode(byte[] bytes, boolean original) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return validated(BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                options(bounds, original)), original);
    }

    static Bitmap decode(File file, boolean original) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return validated(BitmapFactory.decodeFile(file.getPath(), options(bounds, original)), original);
    }

    private static BitmapFactory.Options options(BitmapFactory.Options bounds,
                                                 boolean original) throws IOException {
        // A bounds pass that could not read the image leaves the sizes below 1, so unreadable data
        // fails here with image_bounds before any pixels are decoded.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                bounds.outWidth > 8192 || bounds.outHeight > 8192) {
            throw new IOException("image_bounds");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = original ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        // Double the sample size until the decoded edge (and, for originals, the memory) fits.
        while (true) {
            // Rounds up so the estimate is never smaller than the sampled size. Example original
            // of 5000 by 3000: at 1 the edge exceeds 4096; at 2 it is 2500 by 1500, which needs
            // 15,000,000 bytes, under the limit, so 2 is used. The same image as a preview ends at
            // 8, which gives 625 by 375.
            long width = (bounds.outWidth + options.inSampleSize - 1) / options.inSampleSize;
            long height = (bounds.outHeight + options.inSampleSize - 1) / options.inSampleSize;
            long limit = original ? FULL_EDGE : 768;
            if (Math.max(width, height) <= limit &&
                    (!original || width * height * 4L <= FULL_BITMAP_LIMIT)) return options;
            options.inSampleSize *= 2;
        }
    }

    private static Bitmap validated(Bitmap bitmap, boolean original) throws IOException {
        if (bitmap == null) throw new IOException("image_decode");
        // The real allocation is checked too, since the decoder may not shrink exactly as
        // estimated; the bitmap is recycled before the exception so its memory is freed at once.
        if (original && bitmap.getAllocationByteCount() > FULL_BITMAP_LIMIT) {
            bitmap.recycle();
            throw new IOException("image_memory");
        }
        // Without a density, drawing does not rescale the bitmap for the screen density.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        return bitmap;
    }
}
