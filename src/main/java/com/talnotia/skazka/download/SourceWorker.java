/*
 * What the worker registry needs to know about a download worker: the source it serves and the
 * route it runs, as the route's name.
 */
package com.talnotia.skazka.download;

/** A download worker for one source and route. */
public interface SourceWorker {
    String sourceId();

    String route();
}
