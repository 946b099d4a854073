/*
 * One HTTP GET to run through HttpTransferClient: the address, extra request headers, the byte
 * limit of the whole file, how many redirects may be followed, the connect and read timeouts, the
 * lower-case Content-Type prefix the response must have ("" accepts any) and whether an existing
 * target file is continued with a range request.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable transfer request. */
public final class HttpTransferRequest {
    private final URI uri;
    private final Map<String, String> headers;
    private final long maxBytes;
    private final int maxRedirects;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final String mimePrefix;
    private final boolean resume;

    public HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
            int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix, boolean resume) {
        this.uri = uri;
        this.headers = headers == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.maxBytes = maxBytes;
        this.maxRedirects = maxRedirects;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.mimePrefix = mimePrefix == null ? "" : mimePrefix;
        this.resume = resume;
    }

    public URI uri() { return uri; }
    public Map<String, String> headers() { return headers; }
    public long maxBytes() { return maxBytes; }
    public int maxRedirects() { return maxRedirects; }
    public int connectTimeoutMillis() { return connectTimeoutMillis; }
    public int readTimeoutMillis() { return readTimeoutMillis; }
    public String mimePrefix() { return mimePrefix; }
    public boolean resume() { return resume; }
}
