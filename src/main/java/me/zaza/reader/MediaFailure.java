/*
 * Classifies media load failures into short diagnostic strings. MediaFailure wraps a cause with a
 * stage label. describe walks the cause chain to build a "surface.stage.kind.status" code. reason
 * maps that code onto a coarse category, and cancelled decides whether a failure came from
 * interruption or cancellation rather than a real error.
 */
package me.zaza.reader;

import com.talnotia.skazka.download.DownloadException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;

final class MediaFailure extends IOException {
    final String stage;

    MediaFailure(String stage, Throwable cause) {
        super("media_" + stage, cause);
        this.stage = stage;
    }

    /**
     * The thread's interrupt flag is checked first; after that, at most six links of the cause
     * chain are inspected. SocketTimeoutException is a subclass of InterruptedIOException, so it
     * is excluded to keep timeouts counted as failures rather than cancellations.
     */
    static boolean cancelled(Throwable error) {
        if (Thread.currentThread().isInterrupted()) return true;
        for (int i = 0; error != null && i < 6; i++, error = error.getCause()) {
            if (error instanceof InterruptedException) return true;
            if (error instanceof InterruptedIOException &&
                    !(error instanceof java.net.SocketTimeoutException)) return true;
            if (error instanceof DownloadException &&
                    ((DownloadException) error).category().name().equals("CANCELLED")) return true;
        }
        return false;
    }

    /**
     * Matches on the described code, so a 503 under stage "open" gives "reader.open.<kind>.503",
     * which maps to "overload". Anything unmatched falls back to "network", or to "cancel" when
     * cancelled reports the failure as an interruption or cancellation.
     */
    static String reason(Throwable error) {
        String code = describe("READER", error);
        if (code.contains(".dns.")) return "dns";
        if (code.endsWith(".429") || code.endsWith(".503")) return "overload";
        if (code.endsWith(".404") || code.endsWith(".410")) return "unavailable";
        if (code.endsWith(".401") || code.endsWith(".403") || code.contains(".policy.")) {
            return "access";
        }
        if (code.contains(".verify.")) return "decode";
        if (code.contains(".dns.")) return "dns";
        if (code.contains(".backoff.")) return "backoff";
        return cancelled(error) ? "cancel" : "network";
    }

    static String describe(String source, Throwable error) {
        String surface = "HQ".equals(source) || "HQ_ON_ZOOM".equals(source) ? "hq"
                : "PREVIEW".equals(source) ? "preview"
                : "READER".equals(source) ? "reader" : "variant";
        String stage = "unknown";
        // Only the outermost MediaFailure supplies the stage, and the chain walk starts at its
        // cause.
        if (error instanceof MediaFailure) {
            stage = ((MediaFailure) error).stage;
            error = error.getCause();
        }
        String kind = "io";
        int status = 0;
        // The first recognised link within four levels decides kind, and a DownloadException also
        // supplies the HTTP status.
        for (int i = 0; error != null && i < 4; i++, error = error.getCause()) {
            if (error instanceof DownloadException) {
                DownloadException download = (DownloadException) error;
                kind = download.category().name().toLowerCase(Locale.ROOT);
                status = download.httpStatus();
                break;
            }
            if (error instanceof java.net.SocketTimeoutException) {
                kind = "timeout";
                break;
            }
            if (error instanceof java.net.UnknownHostException) {
                kind = "dns";
                break;
            }
            if (error instanceof javax.net.ssl.SSLException) {
                kind = "tls";
                break;
            }
        }
        // The stage labels policy and backoff override whatever the chain produced, so reason can
        // detect them.
        if ("policy".equals(stage)) kind = "policy";
        if ("backoff".equals(stage)) kind = "backoff";
        // Status is clamped to 0..599, so an absent status shows as 0.
        return surface + "." + stage + "." + kind + "." +
                Math.max(0, Math.min(599, status));
    }
}
