/*
 * What an adapter allows for one kind of transfer: which URIs may be fetched, which origins may
 * receive its credentials, the headers to send, a gate checked before every step, and authorize,
 * which adds the adapter's identifying headers to a connection before it is opened. close
 * withdraws all of it.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.HttpTransferClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Set;

public interface UpdateTransportAccess extends AutoCloseable {
    HttpTransferClient.UriPolicy uriPolicy();
    Set<URI> credentialOrigins();
    HttpTransferClient.HeaderProvider headers();
    HttpTransferClient.Gate gate();
    void authorize(URI uri, HttpURLConnection connection);
    @Override void close();
}
