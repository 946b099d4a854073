/*
 * Starts a local HttpServer on a free loopback port and sends downloads to it through
 * HttpTransferClient. The server answers 503 with Retry-After for /busy, 404 for /gone and a 302
 * to /page for /moved; /page gets a 200 HTML answer and other paths a 200 PNG answer with a 2
 * 000-byte body. Each refused transfer is caught as a DownloadException. The test checks its
 * category, status or message and the reason MediaFailure derives from it. The client's rejection
 * callback appends to a shared list, which the test compares and clears between phases.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Refused transfers carry the category and status the media failure reasons are built from. */
public class DownloadFailureCategoriesTest {
    /**
     * Filled by the client's rejection callback as "status retryAfter", for example "503 7" for
     * /busy.
     */
    private final List<String> rejections = new ArrayList<>();
    private HttpServer server;
    private Path target;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; refused() reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /busy, /gone and /moved get 503, 404 and 302; every other path, /page and
            // /image included, gets 200.
            int status = path.equals("/busy") ? 503 : path.equals("/gone") ? 404
                    : path.equals("/moved") ? 302 : 200;
            if (status == 503) exchange.getResponseHeaders().set("Retry-After", "7");
            if (status == 302) exchange.getResponseHeaders().set("Location", "/page");
            // Only /page is served as text/html; the request accepts image/, so a /page answer is
            // a type mismatch.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "image/png");
            // A length of -1 sends no body for the non-200 answers, while 200 answers announce
            // exactly 2 000 bytes.
            exchange.sendResponseHeaders(status, status == 200 ? 2_000 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) out.write(new byte[2_000]);
            }
        });
        server.start();
        // Each test gets a fresh temp file as the download target, deleted again in stop.
        target = Files.createTempFile("page", ".fetch");
    }

    @After
    public void stop() throws IOException {
        server.stop(0);
        Files.deleteIfExists(target);
    }

    @Test
    public void refusalsAreCategorisedForTheReader() throws Exception {
        // One redirect allowed and a 10 000-byte cap, so only the 503 status decides this refusal.
        DownloadException busy = refused("/busy", 1, 10_000);
        assertEquals(DownloadErrorCategory.HTTP_RETRYABLE, busy.category());
        assertEquals(503, busy.httpStatus());
        assertEquals(Collections.singletonList("503 7"), rejections);
        assertEquals("overload", MediaFailure.reason(new MediaFailure("transfer", busy)));

        DownloadException gone = refused("/gone", 1, 10_000);
        assertEquals(DownloadErrorCategory.HTTP_FATAL, gone.category());
        assertEquals("Unexpected HTTP status 404", gone.getMessage());
        assertEquals("unavailable", MediaFailure.reason(new MediaFailure("transfer", gone)));

        // /page answers 200 with text/html, so the described reason ends with the status 200.
        assertEquals("reader.transfer.content_type_mismatch.200", MediaFailure.describe("READER",
                new MediaFailure("transfer", refused("/page", 1, 10_000))));
        // The 2 000-byte body is over the 1 000-byte cap, so this refusal is SIZE_LIMIT.
        assertEquals(DownloadErrorCategory.SIZE_LIMIT, refused("/image", 1, 1_000).category());
        // With zero redirects allowed, the 302 answer itself fails the transfer.
        assertEquals("Too many redirects", refused("/moved", 0, 10_000).getMessage());
        // The redirect target is checked against the policy like the first address.
        assertEquals(DownloadErrorCategory.URI_REJECTED, refused("/moved", 1, 10_000).category());
        // Cleared so the last check can show that a cancelled download records no rejection.
        rejections.clear();

        // Interrupting the test thread before the download makes the client cancel, and
        // Thread.interrupted then checks the flag and clears it.
        Thread.currentThread().interrupt();
        DownloadException cancelled = refused("/image", 1, 10_000);
        assertTrue(Thread.interrupted());
        assertEquals(DownloadErrorCategory.CANCELLED, cancelled.category());
        assertTrue(MediaFailure.cancelled(new MediaFailure("transfer", cancelled)));
        // The reader's reason agrees, once the interrupt flag is cleared.
        assertEquals("cancel", MediaFailure.reason(new MediaFailure("transfer", cancelled)));
        assertEquals(Collections.emptyList(), rejections);
    }

    private DownloadException refused(String path, int redirects, long maxBytes) throws IOException {
        // The URI policy refuses /page only when the request began at /moved, so a followed
        // redirect is rejected while a direct /page request passes.
        HttpTransferClient client = new HttpTransferClient(
                uri -> !uri.getPath().equals("/page") || !path.equals("/moved"),
                () -> { },
                (uri, status, retryAfter) -> rejections.add(status + " " + retryAfter),
                total -> { },
                uri -> Collections.emptyMap(),
                new HttpTransferClient.ConnectionLifecycle() {
                    @Override public void beforeOpen(URI uri) { }
                    @Override public void opened(URI uri, HttpURLConnection connection) { }
                    @Override public void closed(URI uri, HttpURLConnection connection) { }
                });
        try {
            // The image/ argument is what makes the text/html answer from /page a content-type
            // mismatch.
            client.download(new HttpTransferRequest(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path),
                    Collections.emptyMap(), maxBytes, redirects, 5_000, 5_000, "image/", false), target);
        } catch (DownloadException expected) {
            return expected;
        }
        // Every path sent here must be refused, so reaching this line fails the test and names the
        // path.
        fail(path);
        return null;
    }
}
