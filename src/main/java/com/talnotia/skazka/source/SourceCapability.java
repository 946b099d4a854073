/*
 * Operations that a source adapter can declare in its capability set.
 */
package com.talnotia.skazka.source;

public enum SourceCapability {
    SEARCH,
    CATALOG,
    METADATA,
    CHAPTER_LIST,
    CHAPTER_CONTENT,
    AUTH,
    BOOKMARK_SYNC,
    PROGRESS_SYNC,
    COVERS
}
