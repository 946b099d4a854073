/*
 * Validates identifier strings and builds nested Work, Publication and Chapter references whose
 * equality and hashing both run on one length-prefixed key string.
 */
package com.talnotia.skazka.source;

import java.util.Objects;
import java.util.UUID;

public final class SourceIdentity {
    private SourceIdentity(){}
    public static String stableId(String v){ if(v==null || !v.matches("[a-z0-9][a-z0-9._-]{0,95}")) throw new IllegalArgumentException("Invalid stable ID"); return v; }
    /**
     * Only the exact 36-character form that UUID.toString produces passes, so uppercase hex is
     * rejected; malformed text fails inside UUID.fromString with IllegalArgumentException.
     */
    public static String catalogId(String v){ if(v==null || v.length()!=36 || !UUID.fromString(v).toString().equals(v)) throw new IllegalArgumentException("Invalid catalog UUID"); return v; }
    /**
     * Opaque IDs must be 1 to 256 chars and contain no surrounding whitespace, no control
     * characters and no "://".
     */
    static String opaqueId(String v){ if(v==null || v.isEmpty() || v.length()>256 || !v.equals(v.trim()) || v.contains("://") || v.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid opaque source ID"); return v; }
    /**
     * Length prefixes keep the joined form unambiguous: ("work","a:b","c") gives work:3:a:b:1:c
     * while ("work","a","b:c") gives work:1:a:3:b:c.
     */
    static String key(String kind,String... values){var b=new StringBuilder(kind); for(var v:values) b.append(':').append(v.length()).append(':').append(v); return b.toString();}

    /**
     * Two refs built from equal IDs are equal, and Publication and Chapter keys repeat every
     * ancestor ID, so equal IDs under different works stay distinct.
     */
    public static final class Work { public final String sourceId, externalId; public Work(String sourceId,String externalId){this.sourceId=stableId(sourceId); this.externalId=opaqueId(externalId);} public String key(){return SourceIdentity.key("work",sourceId,externalId);} @Override public boolean equals(Object o){return o instanceof Work w&&key().equals(w.key());} @Override public int hashCode(){return key().hashCode();} }
    public static final class Publication { public final Work work; public final String externalId; public Publication(Work work,String externalId){this.work=Objects.requireNonNull(work); this.externalId=opaqueId(externalId);} public String key(){return SourceIdentity.key("publication",work.sourceId,work.externalId,externalId);} @Override public boolean equals(Object o){return o instanceof Publication p&&key().equals(p.key());} @Override public int hashCode(){return key().hashCode();} }
    public static final class Chapter { public final Publication publication; public final String externalId; public Chapter(Publication publication,String externalId){this.publication=Objects.requireNonNull(publication); this.externalId=opaqueId(externalId);} public String key(){return SourceIdentity.key("chapter",publication.work.sourceId,publication.work.externalId,publication.externalId,externalId);} @Override public boolean equals(Object o){return o instanceof Chapter c&&key().equals(c.key());} @Override public int hashCode(){return key().hashCode();} }
}
