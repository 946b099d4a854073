/*
 * Reads a whole stream into memory, for the WebView scripts in assets and for local files. The
 * stream is left open; callers close it.
 */
package me.zaza.reader;

import java.io.IOException;
import java.io.InputStream;

final class Streams {
    private Streams() {
    }

    static byte[] read(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
