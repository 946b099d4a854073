/*
 * Converts the first frame of a GIF file into an RGBA PNG the size of the GIF's logical screen,
 * while keeping memory to about one frame row plus fixed tables. convert parses the header and
 * extension blocks, then decode reads LZW codes through Codes and hands palette indices to Raster,
 * which writes each finished row into a scratch file. writePng reads those rows back, maps them
 * through the palette and streams them through Png as IHDR, IDAT and IEND chunks. The scratch file
 * is deleted however convert exits. Every long loop checks the thread's interrupt flag, so a
 * cancelled conversion stops with InterruptedIOException.
 */
package me.zaza.reader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class GifFirstFrame {
    private static final long MAX_PIXELS = 60_000_000L, MAX_SOURCE_BYTES = 128L * 1024 * 1024;
    private GifFirstFrame() {}

    /**
     * Memory estimate for a conversion: the frame row buffer (at most width bytes) plus a fixed
     * amount. convert refuses the file when this exceeds the caller's allowance and returns it on
     * success.
     */
    static int workingBytes(int width) { return width + 768 * 1024; }

    /**
     * cachedW and cachedH must equal the GIF's logical screen size, so the caller must already
     * know it. Any malformed, oversized or mismatched input ends in IOException rather than a
     * partial PNG.
     */
    static int convert(File gif, File png, File raster, int cachedW, int cachedH, int allowance)
            throws IOException {
        if (gif.length() > MAX_SOURCE_BYTES) throw new IOException("Reader GIF source too large");
        try (InputStream in = new BufferedInputStream(new FileInputStream(gif), 32 * 1024)) {
            byte[] head = new byte[6]; readFully(in, head);
            String sig = new String(head, StandardCharsets.US_ASCII);
            if (!"GIF87a".equals(sig) && !"GIF89a".equals(sig)) throw new IOException("Reader GIF header invalid");
            int w = word(in), h = word(in);
            // The product is taken as a long because two 16-bit sizes such as 65535 × 65535
            // overflow an int.
            if (w < 1 || h < 1 || (long) w * h > MAX_PIXELS || w != cachedW || h != cachedH)
                throw new IOException("Reader GIF dimensions invalid");
            if (workingBytes(w) > allowance) throw new IOException("Reader GIF working allowance exceeded");
            // The first byte holds the palette flags; the next two (background index and aspect
            // byte) are read only to step past them.
            int packed = octet(in); octet(in); octet(in);
            // The low three bits give the palette size as 2 << n: n = 7 gives 256 entries, and n =
            // 0 gives 2.
            int[] globalPalette = (packed & 0x80) != 0 ? palette(in, 2 << (packed & 7)) : null;
            int transparent = -1, type;
            // Extension blocks (0x21) are consumed until another block type appears. Only a
            // graphic control block (0xF9) is parsed, and a later one replaces the transparency
            // set by an earlier one.
            while (true) {
                interrupted();
                if ((type = octet(in)) != 0x21) break;
                int label = octet(in);
                if (label == 0xF9) {
                    // A graphic control block must hold exactly 4 bytes: flags, a 16-bit delay
                    // that is skipped, and the transparent index, followed by a zero terminator.
                    if (octet(in) != 4) throw new IOException("Reader GIF control invalid");
                    int flags = octet(in); word(in); int index = octet(in);
                    transparent = (flags & 1) != 0 ? index : -1;
                    if (octet(in) != 0) throw new IOException("Reader GIF control terminator invalid");
                } else skipBlocks(in);
            }
            // Only an image descriptor (0x2C) may follow the extensions; any other byte means
            // there is no frame to convert.
            if (type != 0x2C) throw new IOException("Reader GIF first frame missing");
            int left = word(in), top = word(in), fw = word(in), fh = word(in), fp = octet(in);
            // The frame must lie inside the screen. Each value is at most 65535, so the int sums
            // cannot overflow.
            if (fw < 1 || fh < 1 || left + fw > w || top + fh > h)
                throw new IOException("Reader GIF frame dimensions invalid");
            int[] localPalette = (fp & 0x80) != 0 ? palette(in, 2 << (fp & 7)) : globalPalette;
            // A transparent index past the palette is refused, while -1 (no transparency) always
            // passes.
            if (localPalette == null || transparent >= localPalette.length)
                throw new IOException("Reader GIF palette invalid");
            byte[] line = new byte[fw];
            try (RandomAccessFile canvas = new RandomAccessFile(raster, "rw")) {
                // The scratch file holds one byte per frame pixel, row-major, fh × fw bytes in
                // all.
                canvas.setLength((long) fh * fw);
                Raster out = new Raster(canvas, line, fh, (fp & 0x40) != 0, localPalette.length);
                decode(in, out);
                // Raster already refuses surplus pixels, so this check catches image data that
                // ended before every pixel was filled.
                if (out.count != (long) fh * fw) throw new IOException("Reader GIF pixel count invalid");
                writePng(png, canvas, line, w, h, left, top, fh, localPalette,
                        transparent, 0);
            }
            return workingBytes(w);
        } finally { raster.delete(); }
    }

    private static int octet(InputStream in) throws IOException {
        // read returns -1 at end of stream; turning that into an exception makes every parse step
        // fail at once on a short file.
        int value = in.read(); if (value < 0) throw new IOException("Reader GIF truncated"); return value;
    }

    /**
     * Little-endian: the bytes 0x40, 0x01 give 0x0140 = 320.
     */
    private static int word(InputStream in) throws IOException { return octet(in) | octet(in) << 8; }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        for (int offset = 0; offset < buffer.length; ) {
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 1) throw new IOException("Reader GIF truncated");
            offset += read;
        }
    }

    private static int[] palette(InputStream in, int size) throws IOException {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++)
            colors[i] = 0xFF000000 | octet(in) << 16 | octet(in) << 8 | octet(in);
        return colors;
    }

    /**
     * Data sub-blocks are a length byte followed by that many bytes; a zero length ends the chain.
     */
    private static void skipBlocks(InputStream in) throws IOException {
        for (int size; (size = octet(in)) != 0; ) {
            interrupted(); for (int i = 0; i < size; i++) octet(in);
        }
    }

    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Reader GIF conversion cancelled");
    }

    private static void decode(InputStream source, Raster out) throws IOException {
        // With a minimum size of 8, clear is 256, end is 257, the first new table code is 258 and
        // codes start at 9 bits.
        int minimum = octet(source);
        if (minimum < 2 || minimum > 8) throw new IOException("Reader GIF LZW size invalid");
        final int clear = 1 << minimum, end = clear + 1;
        int codeSize = minimum + 1, next = end + 1, count = 0, previous = -1, first = 0;
        short[] prefix = new short[4096]; byte[] suffix = new byte[4096], stack = new byte[4096];
        Codes codes = new Codes(source);
        while (true) {
            // The interrupt flag is checked once every 1024 codes to keep the check cheap.
            if ((count++ & 1023) == 0) interrupted();
            int pending = codes.read(codeSize);
            // A clear code resets the code width and the table position but reuses the arrays;
            // previous = -1 makes the next code a plain literal.
            if (pending == clear) { codeSize = minimum + 1; next = end + 1; previous = -1; continue; }
            // The rest of the image data is drained up to its terminator, so the stream is left
            // just past the frame.
            if (pending == end) { codes.finish(); return; }
            int code = pending, top = 0;
            // The first code after the start or a clear must be a literal, and it adds no table
            // entry.
            if (previous < 0) {
                if (code >= clear) throw new IOException("Reader GIF LZW first code invalid");
                out.put(code); first = previous = code; continue;
            }
            // A code not yet in the table stands for the previous string plus its own first byte.
            if (code == next) { stack[top++] = (byte) first; code = previous; }
            else if (code > next) throw new IOException("Reader GIF LZW code invalid");
            // Walks the chain from code back to a literal, pushing suffix bytes so the stack holds
            // the string in reverse. The top limit keeps a chain that loops from running past the
            // 4096-byte stack.
            while (code >= clear) {
                if (code >= next || top >= 4095) throw new IOException("Reader GIF LZW dictionary invalid");
                stack[top++] = suffix[code]; code = prefix[code] & 0xFFFF;
            }
            // first becomes the string's leading byte. It is used both for the new table entry and
            // for the next not-yet-defined code.
            stack[top++] = (byte) code; first = code;
            while (top > 0) out.put(stack[--top] & 0xFF);
            // Once 4096 entries exist, the table stops growing and codes stay 12 bits wide until a
            // clear code.
            if (next < 4096) {
                prefix[next] = (short) previous; suffix[next] = (byte) first; next++;
                // With minimum size 8, next reaching 512 widens codes from 9 to 10 bits.
                if (next == 1 << codeSize && codeSize < 12) codeSize++;
            }
            // The code as read, not the literal reached by the walk, becomes the prefix of the
            // next entry.
            previous = pending;
        }
    }

    /**
     * Every screen row is written. Rows inside the frame are read back from the scratch file at
     * offset (y − top) × fw, and all other pixels take background.
     */
    private static void writePng(File target, RandomAccessFile canvas, byte[] line,
            int w, int h, int left, int top, int fh, int[] palette,
            int transparent, int background) throws IOException {
        try (Png png = new Png(target, w, h)) {
            // scan is handed to the deflater whenever the next pixel's 4 bytes would not fit, so a
            // row may span several feed calls; the single deflate stream joins them.
            int filled = 0; byte[] scan = new byte[8192];
            for (int y = 0; y < h; y++) {
                interrupted(); boolean row = y >= top && y < top + fh;
                if (row) { canvas.seek((long) (y - top) * line.length); canvas.readFully(line); }
                // Each PNG scanline starts with filter type 0; pixels outside the frame take the background.
                scan[filled++] = 0;
                for (int x = 0; x < w; x++) {
                    int color; boolean cell = row && x >= left && x - left < line.length;
                    int index = cell ? line[x - left] & 0xFF : -1;
                    // A background or transparent pixel becomes 0, which is fully transparent
                    // black.
                    if (!cell) color = background;
                    else if (index == transparent) color = 0;
                    else color = palette[index];
                    if (filled + 4 > scan.length) { png.feed(scan, filled); filled = 0; }
                    // Palette colours are ARGB ints and are written in PNG order R, G, B, A.
                    scan[filled++] = (byte) (color >> 16); scan[filled++] = (byte) (color >> 8);
                    scan[filled++] = (byte) color; scan[filled++] = (byte) (color >>> 24);
                }
                png.feed(scan, filled); filled = 0;
            }
            png.finish();
        }
    }

    /**
     * Receives decoded palette indices, fills one row buffer and writes each full row at its own
     * offset in the scratch file, following the interlace order when that flag is set.
     */
    private static final class Raster {
        final RandomAccessFile file; final byte[] row; final int height, paletteSize;
        final boolean interlaced; long count; int x, y, pass;
        private static final int[] START = {0, 4, 2, 1}, STEP = {8, 8, 4, 2};
        Raster(RandomAccessFile file, byte[] row, int height, boolean interlaced, int paletteSize) {
            this.file = file; this.row = row; this.height = height;
            this.interlaced = interlaced; this.paletteSize = paletteSize;
        }
        void put(int value) throws IOException {
            // Refuses indices past the palette and any pixel beyond fh × fw.
            if (value >= paletteSize || count >= (long) row.length * height)
                throw new IOException("Reader GIF pixel invalid");
            row[x++] = (byte) value; count++;
            if (x != row.length) return;
            interrupted();
            file.seek((long) y * row.length); file.write(row); x = 0;
            // For an interlaced height of 5, rows go 0 (pass 0), then 8 is past the end so pass 1
            // starts at 4, pass 2 at 2, and pass 3 at 1 and then 3. After the last pass y simply
            // runs past the height.
            if (!interlaced) y++;
            else {
                // Interlaced rows arrive in four passes with their own start rows and steps.
                y += STEP[pass];
                while (y >= height && pass < 3) y = START[++pass];
            }
        }
    }

    /**
     * Unpacks variable-width codes, least significant bit first, from the data sub-blocks. bits
     * holds unused bits, width counts them, and rest is the number of bytes left in the current
     * sub-block.
     */
    private static final class Codes {
        final InputStream in; int bits, width, rest; boolean ended;
        Codes(InputStream in) { this.in = in; }
        int read(int codeSize) throws IOException {
            while (width < codeSize) {
                int part = data(); if (part < 0) throw new IOException("Reader GIF LZW truncated");
                bits |= part << width; width += 8;
            }
            // If codeSize is 9 and 16 bits are buffered, the low 9 bits form the code and 7 bits
            // stay buffered.
            int value = bits & ((1 << codeSize) - 1); bits >>>= codeSize; width -= codeSize;
            return value;
        }
        int data() throws IOException {
            // Once the zero-length terminator has been read, data keeps returning -1 without
            // touching the stream.
            if (ended) return -1; if (rest == 0) { rest = octet(in); if (rest == 0) { ended = true; return -1; } }
            rest--; return octet(in);
        }
        /**
         * Skips any remaining sub-blocks up to and including the terminator.
         */
        void finish() throws IOException { while (data() >= 0) interrupted(); }
    }

    /**
     * Writes PNG chunks directly to the target file. The constructor and close together make sure
     * the Deflater is ended on every path, including a failed open or a failed header write.
     */
    private static final class Png implements AutoCloseable {
        final BufferedOutputStream out; final Deflater deflater = new Deflater();
        final byte[] buffer = new byte[32 * 1024]; final CRC32 crc = new CRC32();
        Png(File target, int w, int h) throws IOException {
            try { out = new BufferedOutputStream(new FileOutputStream(target), 16 * 1024); }
            catch (IOException failure) { deflater.end(); throw failure; }
            try {
                out.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
                byte[] ihdr = new byte[13]; integer(ihdr, 0, w); integer(ihdr, 4, h);
                // IHDR uses 8-bit depth and colour type 6 (RGBA). The zero bytes that remain
                // select default compression, no filter method and no interlace.
                ihdr[8] = 8; ihdr[9] = 6; chunk("IHDR", ihdr, 13);
            } catch (IOException failure) { close(); throw failure; }
        }
        /**
         * Compresses until the deflater has taken all of this input, writing out whatever output
         * it produces along the way.
         */
        void feed(byte[] scan, int length) throws IOException {
            deflater.setInput(scan, 0, length);
            while (!deflater.needsInput()) drain();
        }
        void drain() throws IOException {
            interrupted(); int size = deflater.deflate(buffer);
            // Every non-empty piece of deflate output becomes its own IDAT chunk.
            if (size > 0) chunk("IDAT", buffer, size);
        }
        void finish() throws IOException {
            // Flushes the rest of the compressed stream before the empty IEND chunk.
            deflater.finish(); while (!deflater.finished()) drain(); chunk("IEND", new byte[0], 0);
        }
        void chunk(String name, byte[] data, int length) throws IOException {
            byte[] type = name.getBytes(StandardCharsets.US_ASCII);
            writeInt(length); out.write(type); out.write(data, 0, length);
            // The CRC covers the type and data but not the length field, as PNG requires.
            crc.reset(); crc.update(type); crc.update(data, 0, length); writeInt((int) crc.getValue());
        }
        void writeInt(int value) throws IOException {
            out.write(value >>> 24); out.write(value >>> 16); out.write(value >>> 8); out.write(value);
        }
        static void integer(byte[] target, int offset, int value) {
            target[offset] = (byte) (value >>> 24); target[offset + 1] = (byte) (value >>> 16);
            target[offset + 2] = (byte) (value >>> 8); target[offset + 3] = (byte) value;
        }
        @Override public void close() throws IOException {
            // The deflater is ended even when closing the file fails.
            try { out.close(); } finally { deflater.end(); }
        }
    }
}
