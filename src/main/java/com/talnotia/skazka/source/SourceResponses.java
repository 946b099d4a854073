/*
 * Checks that an adapter's reply belongs to the requested source and item, and that every URL in
 * it passes the descriptor's pageUrl host check. Each method either returns its input unchanged or
 * throws IllegalArgumentException.
 */
package com.talnotia.skazka.source;

import java.util.HashSet;
import java.util.Set;

public final class SourceResponses {
    private SourceResponses(){}
    /**
     * A null requested skips the exact-reference match and checks only the source ID, and
     * COVER_URL claim values get the same host check as the page URL.
     */
    public static SourceMetadata.Work work(SourceDescriptor source,SourceIdentity.Work requested,SourceMetadata.Work value){if(!source.sourceId.equals(value.ref.sourceId) || requested!=null&&!requested.equals(value.ref)) throw new IllegalArgumentException("Work response binding mismatch"); source.pageUrl(value.pageUrl.toString()); for(var c:value.claims) if(c.field==SourceMetadata.Field.COVER_URL) for(var u:c.values) source.pageUrl(u); return value;}
    /**
     * Duplicates are found by key, so two works in one page with equal source and external IDs
     * fail.
     */
    public static SourceResult.Page<SourceMetadata.Work> works(SourceDescriptor s,SourceResult.Page<SourceMetadata.Work> page){Set<String> k=new HashSet<>(); for(var w:page.items){work(s,null,w); if(!k.add(w.ref.key())) throw new IllegalArgumentException("Duplicate work in page");} return page;}
    public static SourceResult.Page<SourceMetadata.Chapter> chapters(SourceDescriptor source,SourceIdentity.Publication requested,SourceResult.Page<SourceMetadata.Chapter> page){if(!source.sourceId.equals(requested.work.sourceId)) throw new IllegalArgumentException("Publication source mismatch"); Set<String> k=new HashSet<>(); for(var c:page.items){if(!requested.equals(c.ref.publication)||!k.add(c.ref.key())) throw new IllegalArgumentException("Chapter response binding mismatch or duplicate"); source.pageUrl(c.pageUrl.toString());} return page;}
    /**
     * Only blocks that have a locator are host-checked.
     */
    public static SourceContent content(SourceDescriptor source,SourceIdentity.Chapter requested,SourceContent value){if(!source.sourceId.equals(requested.publication.work.sourceId) || !requested.equals(value.chapter)) throw new IllegalArgumentException("Content response binding mismatch"); for(var b:value.blocks) if(b.locator!=null) source.pageUrl(b.locator.toString()); return value;}
}
