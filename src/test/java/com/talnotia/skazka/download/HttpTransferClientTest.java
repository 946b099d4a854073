/*
 * Runs a loopback HTTP server with three paths that differ only in how they answer a "bytes=N-"
 * Range request. Each request's path and Range header is logged in ranges. One client downloads
 * into a temp file four times. The first download starts from no file. The second continues a
 * 40,000-byte partial file by range. The third hits a server that ignores the range, and the
 * fourth hits one that names a different start. The test checks the returned byte count, the file
 * contents, the progress totals, and the error category raised when the range is wrong.
 */
package com.talnotia.skazka.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A body arrives whole, or its rest is fetched by range after the bytes already on disk. */
public class HttpTransferClientTest {
    /**
     * The body is filled with i × 31 so that a wrong offset shows up as different bytes.
     */
    private final byte[] body = new byte[100_000];
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, which request() later reads from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /ranged honours "bytes=N-", /plain ignores ranges, /shifted answers with the wrong range.
        for (String path : new String[] { "/ranged", "/plain", "/shifted" }) {
            server.createContext(path, exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(path + " " + range);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // substring(6, length − 1) strips "bytes=" and the trailing "-", so "bytes=40000-"
                // gives 40000. /plain always starts at 0 whatever was asked.
                int from = range == null || path.equals("/plain") ? 0
                        : Integer.parseInt(range.substring(6, range.length() - 1));
                if (from > 0) {
                    // /shifted names first byte from + 1 but still sends the body from offset
                    // from, so its Content-Range does not continue the file.
                    int first = path.equals("/shifted") ? from + 1 : from;
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + first + "-" + (body.length - 1) + "/" + body.length);
                }
                // A ranged reply sends 100,000 − 40,000 = 60,000 bytes with status 206. Otherwise
                // the whole body goes out with status 200.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, body.length - from);
                }
            });
        }
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void bodyIsTransferredWholeOrContinuedByRange() throws Exception {
        Path target = Files.createTempFile("transfer", ".fetch");
        // Only the fresh path is kept, so the first download starts with no file on disk.
        Files.delete(target);
        List<Long> progress = new ArrayList<>();
        HttpTransferClient client = client(progress);

        assertEquals(body.length, client.download(request("/ranged"), target).bytes());
        assertArrayEquals(body, Files.readAllBytes(target));

        // A partial file is continued from its length and the reported total counts its bytes.
        Files.write(target, Arrays.copyOf(body, 40_000));
        progress.clear();
        assertEquals(body.length, client.download(request("/ranged"), target).bytes());
        assertArrayEquals(body, Files.readAllBytes(target));
        // The Range start is taken from the partial file's length.
        assertEquals("/ranged bytes=40000-", ranges.get(ranges.size() - 1));
        // The last progress value equals the full 100,000, and the first is already above 40,000.
        // Progress therefore counts the bytes that were on disk before the request.
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));
        assertTrue(progress.get(0) > 40_000);

        // A server that ignores the range sends everything with 200: the file starts over.
        Files.write(target, Arrays.copyOf(body, 40_000));
        assertEquals(body.length, client.download(request("/plain"), target).bytes());
        assertArrayEquals(body, Files.readAllBytes(target));

        // A range that does not continue the file drops the partial file.
        Files.write(target, Arrays.copyOf(body, 40_000));
        try {
            client.download(request("/shifted"), target);
            fail();
        } catch (DownloadException expected) {
            // The failure must be reported as RANGE_INVALID, not as a generic error.
            assertEquals(DownloadErrorCategory.RANGE_INVALID, expected.category());
        }
        assertFalse(Files.exists(target));
    }

    private HttpTransferRequest request(String path) {
        return new HttpTransferRequest(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path),
                Collections.emptyMap(), 1_000_000, 2, 5_000, 5_000, "image/", true);
    }

    private static HttpTransferClient client(List<Long> progress) {
        // progress::add records every total the client reports. The URI check returns true for any
        // URI, and the other hooks and lifecycle callbacks do nothing.
        return new HttpTransferClient(uri -> true, () -> { }, (uri, status, retryAfter) -> { },
                progress::add, uri -> Collections.emptyMap(), new HttpTransferClient.ConnectionLifecycle() {
                    @Override public void beforeOpen(URI uri) { }
                    @Override public void opened(URI uri, java.net.HttpURLConnection connection) { }
                    @Override public void closed(URI uri, java.net.HttpURLConnection connection) { }
                });
    }
}
