/*
 * Downloads the signed runtime-pack envelope from HOSTKEY_PRIMARY, then CLOUDFLARE_FALLBACK, then
 * VERCEL_FALLBACK, trying the third only when SkazkaBackendPolicy.mayUseVercel allows it. fetch
 * sets the order and reports how the third endpoint went back to SkazkaBackendPolicy.
 * fetchEndpoint follows redirects by hand and checks every hop with validateUrl. It then passes
 * the size-limited body from readLimited to RuntimePackTrust.verifyRemote. When every tried
 * endpoint fails, the single IOException thrown carries the earlier failures as suppressed
 * exceptions.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.runtime.HttpsEndpointPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

/** Fetches the signed Runtime Pack from the primary host, then the Cloudflare and (if allowed) Vercel fallbacks. */
final class RuntimePackClient {
    static final String HOSTKEY_PRIMARY = "https://hub-primary.example/api/runtime-pack";
    static final String CLOUDFLARE_FALLBACK = "https://discovery-one.example/api/runtime-pack";
    static final String VERCEL_FALLBACK = "https://edge-fallback.example/api/runtime-pack";
    private RuntimePackClient() {}

    /**
     * Exposes the verified pack directly, and provider is the label fetch gives to the endpoint
     * that answered.
     */
    static final class Result {
        final RuntimePackTrust.Verified verified;
        final RuntimePack pack; final String provider;
        Result(RuntimePackTrust.Verified verified, String provider) {
            this.verified = verified;
            this.pack = verified.pack;
            this.provider = provider;
        }
    }

    /**
     * Thrown for any status that is neither 200 nor 3xx. It carries the code and the raw
     * Retry-After header, which is null when absent, so fetch can pass both on.
     */
    static final class HttpFailure extends IOException {
        final int code;
        final String retryAfter;
        HttpFailure(int code, String retryAfter) {
            super("Runtime Pack HTTP " + code);
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * An endpoint is tried only after the one before it threw. A verification failure counts the
     * same as a network error, so a bad signature on the primary still moves on to the next
     * endpoint.
     */
    static Result fetch(Context context) throws IOException {
        try {
            return new Result(fetchEndpoint(context, HOSTKEY_PRIMARY, false), "hostkey-primary");
        } catch (IOException primary) {
            try {
                return new Result(fetchEndpoint(context, CLOUDFLARE_FALLBACK, false), "cloudflare-fallback");
            } catch (IOException cloudflare) {
                // When the third endpoint is not permitted, the thrown exception carries only the
                // first two causes.
                if (!SkazkaBackendPolicy.mayUseVercel(context)) {
                    IOException refused = new IOException("HOSTKEY и Cloudflare недоступны; Vercel fallback отключён");
                    refused.addSuppressed(primary); refused.addSuppressed(cloudflare); throw refused;
                }
                try {
                    Result result = new Result(fetchEndpoint(context, VERCEL_FALLBACK, true), "vercel-fallback");
                    // Success is marked only after the Result is built, and fetchEndpoint returns
                    // only verified envelopes.
                    SkazkaBackendPolicy.markVercelSuccess(context); return result;
                } catch (HttpFailure vercel) {
                    SkazkaBackendPolicy.markVercelHttpFailure(context, vercel.code, vercel.retryAfter);
                    IOException refused = new IOException("HOSTKEY и Cloudflare недоступны; Vercel fallback временно недоступен");
                    refused.addSuppressed(primary); refused.addSuppressed(cloudflare); refused.addSuppressed(vercel); throw refused;
                } catch (IOException vercel) {
                    SkazkaBackendPolicy.markVercelTransportFailure(context);
                    IOException refused = new IOException("HOSTKEY и Cloudflare недоступны; Vercel fallback временно недоступен");
                    refused.addSuppressed(primary); refused.addSuppressed(cloudflare); refused.addSuppressed(vercel); throw refused;
                }
            }
        }
    }

    /**
     * The loop sends at most four requests: the original and three redirects. A redirect on the
     * fourth request ends the loop with the error below. expiryEndpoint becomes validateUrl's
     * allowFastFallback, so only the VERCEL_FALLBACK call admits that host, also after redirects.
     */
    private static RuntimePackTrust.Verified fetchEndpoint(Context context, String endpoint, boolean expiryEndpoint) throws IOException {
        for (int redirect = 0; redirect < 4; redirect++) {
            // Runs at the top of every pass, so each redirect target is checked before a
            // connection to it is opened.
            validateUrl(endpoint, expiryEndpoint);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            try {
                // Automatic redirects are turned off so the loop sees each 3xx and can vet its
                // Location itself.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(7000); connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("X-Grouple-Client", "skazka-hub");
                connection.setRequestProperty("User-Agent", "SkazkaHub/" + InstalledVersion.name(context) + " Android");
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) throw new IOException("Runtime Pack вернул некорректное перенаправление");
                    // A relative Location resolves against the current URL. For example,
                    // "/v2/pack" from HOSTKEY_PRIMARY keeps that host and takes the new path.
                    try { endpoint = URI.create(endpoint).resolve(location).toString(); }
                    catch (IllegalArgumentException e) { throw new IOException("Некорректный URL Runtime Pack", e); }
                    continue;
                }
                if (code != 200) throw new HttpFailure(code, connection.getHeaderField("Retry-After"));
                // getContentLengthLong gives -1 when no length is sent, and -1 passes this check.
                // A declared 0, or anything above MAX_ENVELOPE_BYTES, is refused before reading.
                long announced = connection.getContentLengthLong();
                if (announced == 0 || announced > RuntimePackTrust.MAX_ENVELOPE_BYTES)
                    throw new IOException("Некорректный размер ответа Runtime Pack");
                byte[] envelope = readLimited(connection.getInputStream());
                long currentVersion;
                // A failure to read the installed version code is wrapped as an IOException, so
                // fetch falls through to the next endpoint.
                try { currentVersion = InstalledVersion.code(context); }
                catch (Exception versionError) { throw new IOException("Не удалось определить версию приложения", versionError); }
                return RuntimePackTrust.verifyRemote(envelope, currentVersion);
            } finally { connection.disconnect(); }
        }
        throw new IOException("Слишком много перенаправлений Runtime Pack");
    }

    /**
     * Enforces MAX_ENVELOPE_BYTES on the running total even when no length was announced. For
     * example, with 390,000 bytes buffered, another 8,192-byte read would reach 398,192, which is
     * over 393,216, so it throws.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                // Checked after each read returns, so a cancelled thread stops at the next buffer.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка Runtime Pack прервана");
                if (output.size() + read > RuntimePackTrust.MAX_ENVELOPE_BYTES) throw new IOException("Подписанный Runtime Pack превышает лимит");
                output.write(buffer, 0, read);
            }
            // Catches empty bodies whose length was not announced.
            if (output.size() == 0) throw new IOException("Пустой ответ Runtime Pack");
            return output.toByteArray();
        }
    }

    /** Accepts only allow-listed hosts; the Vercel host only when that fallback is in use. */
    private static void validateUrl(String endpoint, boolean allowFastFallback) throws IOException {
        try {
            // Only the host of the normalized URL is compared. An IllegalArgumentException from
            // this step or from URI.create becomes an IOException below.
            endpoint = HttpsEndpointPolicy.normalize(endpoint, true);
            URI uri = URI.create(endpoint); String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Matching is exact, so subdomains are refused, and redirects may move between any of
            // these listed hosts.
            if (!(host.equals("hub-primary.example") || host.equals("core-alt.example")
                || host.equals("core-legacy.example")
                || host.equals("discovery-one.example")
                || host.equals("discovery-two.example")
                || (allowFastFallback && host.equals("edge-fallback.example"))))
                throw new IOException("Runtime Pack перенаправлен на недоверенный хост");
        } catch (IllegalArgumentException e) {
            throw new IOException("Некорректный URL Runtime Pack", e);
        }
    }
}
