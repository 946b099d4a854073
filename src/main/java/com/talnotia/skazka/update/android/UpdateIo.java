/*
 * The reading side the coordinator lends an adapter for one operation. read fetches at most
 * maxBytes from a URI under the transport rules of the given purpose. check throws once the
 * operation has been cancelled, so an adapter can stop between steps.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;
import java.net.URI;

public interface UpdateIo {
    byte[] read(URI uri, UpdateAdapter.Purpose purpose, int maxBytes) throws IOException;
    void check() throws IOException;
}
