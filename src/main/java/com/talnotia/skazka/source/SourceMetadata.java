/*
 * Holds adapter-reported metadata as bounded values: field claims, work snapshots and chapter
 * rows, with their text checked by text at the bottom. Construction throws on any oversize or
 * malformed part, so each instance handed to SourceResponses or SourceObservationWire already
 * meets these limits.
 */
package com.talnotia.skazka.source;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SourceMetadata {
    private SourceMetadata(){}
    public enum Field { TITLE, ALTERNATIVE_TITLE, DESCRIPTION, COVER_URL, TYPE, AUTHOR, ARTIST, TRANSLATOR, PUBLISHER, GENRE, TAG, LANGUAGE, PUBLICATION_STATUS, RELEASE_DATE, CHAPTER_COUNT, ISBN, ISSN, CHAPTER_LIST }

    /**
     * A claim needs 1 to 64 values, each capped at 16384 UTF-8 bytes for DESCRIPTION or 1024
     * otherwise, with a total cap of 32768; three 16000-byte descriptions (48000 bytes) therefore
     * fail. Chapter lists are refused here.
     */
    public static final class Claim { public final Field field; public final String language; public final List<String> values; public Claim(Field f,String l,List<String> v){field=Objects.requireNonNull(f); if(f==Field.CHAPTER_LIST) throw new IllegalArgumentException("Use chapter-list observations"); language=SourceDescriptor.language(l); if(v==null||v.isEmpty()||v.size()>64) throw new IllegalArgumentException("Unknown fields are omitted; empty values are not deletion"); var out=new ArrayList<String>(); int b=0; for(var s:v){out.add(text(s,f==Field.DESCRIPTION?16384:1024)); b+=s.getBytes(StandardCharsets.UTF_8).length;} if(b>32768) throw new IllegalArgumentException("Metadata field too large"); values=Collections.unmodifiableList(out);} }
    /**
     * List.copyOf freezes claims and publications and rejects null elements, and every publication
     * must reference this same work by key.
     */
    public static final class Work { public final SourceIdentity.Work ref; public final URI pageUrl; public final long observedAt; public final List<Claim> claims; public final List<SourceIdentity.Publication> publications; public Work(SourceIdentity.Work ref,URI pageUrl,long observedAt,List<Claim> claims,List<SourceIdentity.Publication> publications){this.ref=Objects.requireNonNull(ref); this.pageUrl=Objects.requireNonNull(pageUrl); if(observedAt<1 || observedAt>9_007_199_254_740_991L) throw new IllegalArgumentException("Invalid observation time"); if(claims==null||claims.size()>64||publications==null||publications.size()>256) throw new IllegalArgumentException("Work snapshot too large"); this.observedAt=observedAt; this.claims=List.copyOf(claims); this.publications=List.copyOf(publications); for(var p:this.publications) if(!ref.equals(p.work)) throw new IllegalArgumentException("Publication belongs to another work");} }
    public static final class Chapter { public final SourceIdentity.Chapter ref; public final URI pageUrl; public final String title, displayNumber; public Chapter(SourceIdentity.Chapter ref,URI u,String title,String displayNumber){this.ref=Objects.requireNonNull(ref); pageUrl=Objects.requireNonNull(u); this.title=text(title,1024); this.displayNumber=text(displayNumber,64);} }
    /**
     * Rejects null, text that is blank after trimming, text over max UTF-8 bytes, or any control
     * character other than newline and tab; since max counts bytes, 400 Cyrillic letters (800
     * bytes) fit under 1024.
     */
    static String text(String s,int max){if(s==null||s.trim().isEmpty()||s.getBytes(StandardCharsets.UTF_8).length>max||s.codePoints().anyMatch(c->Character.isISOControl(c)&&c!='\n'&&c!='\t')) throw new IllegalArgumentException("Invalid bounded metadata text"); return s;}
}
