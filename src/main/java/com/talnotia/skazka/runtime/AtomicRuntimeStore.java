/*
 * Keeps one verified blob on disk in a directory of its own and decides which copy is active: the
 * stored one or the builtin one shipped with the app. Every copy is read through a Revision
 * reader, which verifies it and gives its revision, so a stored file that no longer verifies is
 * ignored. install refuses a candidate older than the active copy and writes a newer one to a
 * synced temporary file that is then moved over the active file atomically, so a crash leaves
 * either the old or the new file and never a partial one.
 */
package com.talnotia.skazka.runtime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public final class AtomicRuntimeStore {
    /** Verifies the bytes and returns their revision; any exception marks them unusable. */
    @FunctionalInterface
    public interface Revision { long of(byte[] bytes) throws Exception; }

    public record Snapshot(byte[] bytes, long revision) {}

    private final Path directory;
    private final int maxBytes;

    /** Touches no file; the directory is created by the first install. */
    public AtomicRuntimeStore(Path directory, int maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    /**
     * The stored copy wins when it verifies and its revision is at least the builtin one; a
     * builtin of revision 5 beats a stored revision 4 that an older app version left behind. A
     * builtin that does not verify throws. With a null builtin and no usable stored copy the
     * result is null.
     */
    public synchronized Snapshot load(byte[] builtin, Revision reader) throws Exception {
        Snapshot stored = stored(reader);
        if (builtin == null) return stored;
        long builtinRevision = reader.of(builtin);
        return stored != null && stored.revision() >= builtinRevision ? stored
                : new Snapshot(builtin.clone(), builtinRevision);
    }

    /**
     * Returns true when the candidate was written, false when it is older than the active copy or
     * already stored byte for byte. A candidate that does not verify or exceeds maxBytes throws.
     */
    public synchronized boolean install(byte[] builtin, byte[] candidate, Revision reader) throws Exception {
        if (candidate == null || candidate.length < 1 || candidate.length > maxBytes)
            throw new IOException("Runtime data size out of range");
        long revision = reader.of(candidate);
        Snapshot active = load(builtin, reader);
        if (active != null && revision < active.revision()) return false;
        Snapshot stored = stored(reader);
        if (stored != null && Arrays.equals(stored.bytes(), candidate)) return false;
        Files.createDirectories(directory);
        Path temporary = directory.resolve("active.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
            output.write(candidate);
            output.getFD().sync();
        }
        Files.move(temporary, directory.resolve("active"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
    }

    private Snapshot stored(Revision reader) {
        Path file = directory.resolve("active");
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > maxBytes) return null;
            byte[] bytes = Files.readAllBytes(file);
            return new Snapshot(bytes, reader.of(bytes));
        } catch (Exception unusable) {
            return null;
        }
    }
}
