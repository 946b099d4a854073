/*
 * Turns observations and source packages into plain nested maps and lists for serialization,
 * tagged with fixed kind and format strings and schemaVersion 1. Both observation encoders start
 * from header, add a subject and their payload, and return unmodifiable views.
 */
package com.talnotia.skazka.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SourceObservationWire {
    private SourceObservationWire(){}
    /**
     * LinkedHashMap keeps these keys in insertion order, so every observation begins with the same
     * header sequence.
     */
    private static Map<String,Object> header(String kind,String id,String packageId,String providerId,String sourceId,String adapter,long revision,long at,String url){var m=new LinkedHashMap<String,Object>(); m.put("schemaVersion",1); m.put("kind",kind); m.put("observationId",id); m.put("packageId",packageId); m.put("providerId",providerId); m.put("sourceId",sourceId); m.put("adapterVersion",adapter); m.put("packageRevision",revision); m.put("observedAt",at); m.put("sourceUrl",url); return m;}
    /**
     * Map.of throws NullPointerException on null, so a null external ID or claim value here fails
     * the encoding.
     */
    public static Map<String,Object> encode(MetadataObservation o){var m=header("work_metadata",o.observationId,o.packageId,o.providerId,o.work.sourceId,o.adapterVersion,o.packageRevision,o.observedAt,o.sourceUrl.toString()); m.put("subject",Map.of("externalWorkId",o.work.externalId)); var cs=new ArrayList<Map<String,Object>>(); for(var c:o.claims) cs.add(Map.of("field",c.field.name(),"language",c.language,"values",c.values)); m.put("claims",List.copyOf(cs)); return Collections.unmodifiableMap(m);}
    /**
     * Each chapter carries its page URL as text, and coverage is the page's enum name, PARTIAL or
     * COMPLETE.
     */
    public static Map<String,Object> encode(ChapterListObservation o){var m=header("chapter_list",o.observationId,o.packageId,o.providerId,o.publication.work.sourceId,o.adapterVersion,o.packageRevision,o.observedAt,o.sourceUrl.toString()); m.put("subject",Map.of("externalWorkId",o.publication.work.externalId,"externalPublicationId",o.publication.externalId)); m.put("coverage",o.chapters.coverage.name()); var cs=new ArrayList<Map<String,Object>>(); for(var c:o.chapters.items) cs.add(Map.of("externalChapterId",c.ref.externalId,"title",c.title,"displayNumber",c.displayNumber,"sourceUrl",c.pageUrl.toString())); m.put("chapters",List.copyOf(cs)); return Collections.unmodifiableMap(m);}
    /**
     * Languages, hosts and capability names are sorted so the output does not depend on set order,
     * while the top-level and per-source maps come from Map.of, whose iteration order is
     * unspecified.
     */
    public static Map<String,Object> encode(SourcePackage pack){var sources=new ArrayList<Map<String,Object>>(); for(var s:pack.sources){var r=new LinkedHashMap<String,String>(); s.fieldStorage.forEach((f,v)->r.put(f.name(),v.name())); sources.add(Map.of("sourceId",s.sourceId,"providerId",s.providerId,"adapterVersion",s.adapterVersion,"contractVersion",s.contractVersion,"names",s.names,"languages",s.languages.stream().sorted().toList(),"allowedHosts",s.allowedHosts.stream().sorted().toList(),"capabilities",s.capabilities.stream().map(Enum::name).sorted().toList(),"fieldStorage",Collections.unmodifiableMap(r)));} return Map.of("format","skazka-source-package","schemaVersion",1,"packageId",pack.packageId,"version",pack.version,"revision",pack.revision,"minimumContract",pack.minimumContract,"maximumContract",pack.maximumContract,"sources",List.copyOf(sources));}
}
