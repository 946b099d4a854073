/*
 * Validates and freezes one source's declaration: stable IDs, a numeric adapter version, localized
 * names, languages, permitted hosts, capabilities and a per-field storage rule. The constructor
 * throws on any bad input, so every built instance already meets these rules. Later, storage tells
 * how a metadata field may be kept, and pageUrl and observationUrl check adapter-supplied links
 * against the declared hosts for SourcePackage and SourceResponses.
 */
package com.talnotia.skazka.source;

import com.talnotia.skazka.source.registry.HostPolicy;

import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SourceDescriptor {
    public static final int CONTRACT_VERSION = 1;

    public enum Storage { PERMANENT, CACHE_ONLY, DO_NOT_COLLECT }

    public final String packageId, sourceId, providerId, adapterVersion; public final int contractVersion; public final long packageRevision; public final Map<String, String> names; public final Set<String> languages, allowedHosts; public final Set<SourceCapability> capabilities; public final Map<SourceMetadata.Field, Storage> fieldStorage;
    public SourceDescriptor(String packageId, String providerId, String sourceId, String adapterVersion, long packageRevision, int contractVersion, Map<String, String> names, Set<String> languages, Set<String> allowedHosts, Set<SourceCapability> capabilities, Map<SourceMetadata.Field, Storage> fieldStorage) {
        this.packageId=SourceIdentity.stableId(packageId); this.providerId=SourceIdentity.stableId(providerId); this.sourceId=SourceIdentity.stableId(sourceId); this.adapterVersion=numericVersion(adapterVersion);
        // Only the current contract version is accepted, and the revision must lie between 1 and
        // 9_007_199_254_740_991 inclusive.
        if(contractVersion!=CONTRACT_VERSION || packageRevision<1 || packageRevision>9_007_199_254_740_991L) throw new IllegalArgumentException("Unsupported contract or revision"); this.contractVersion=contractVersion; this.packageRevision=packageRevision;
        // Keys must match the language-tag pattern and each name is capped at 256 UTF-8 bytes, so
        // ru and en plus up to 14 other tags is the widest map accepted.
        if(names==null || names.size()>16 || !names.containsKey("ru") || !names.containsKey("en")) throw new IllegalArgumentException("RU/EN names required"); var n=new LinkedHashMap<String,String>(); names.forEach((k,v)->{language(k); n.put(k, SourceMetadata.text(v,256));}); this.names=Collections.unmodifiableMap(n);
        if(languages==null || languages.isEmpty() || languages.size()>64) throw new IllegalArgumentException("Languages required"); LinkedHashSet<String> l=new LinkedHashSet<>(); languages.forEach(x->l.add(language(x))); this.languages=Collections.unmodifiableSet(l);
        // Hosts are not folded to lowercase, so "Example.org" is rejected outright; each host must
        // also pass HostPolicy.safePublicHost.
        if(allowedHosts==null || allowedHosts.isEmpty() || allowedHosts.size()>64) throw new IllegalArgumentException("Allowed hosts required"); LinkedHashSet<String> h=new LinkedHashSet<>(); for(String host:allowedHosts){ if(host==null || !host.equals(host.toLowerCase(Locale.ROOT)) || !HostPolicy.safePublicHost(host)) throw new IllegalArgumentException("Invalid public host"); h.add(host);} this.allowedHosts=Collections.unmodifiableSet(h);
        // Copying into an EnumSet cuts the link to the caller's set, so later edits to it do not
        // reach this descriptor.
        Objects.requireNonNull(capabilities); var c=EnumSet.noneOf(SourceCapability.class); c.addAll(capabilities); this.capabilities=Collections.unmodifiableSet(c);
        // Null keys or values in fieldStorage throw NullPointerException, and fields left out are
        // read as DO_NOT_COLLECT by storage.
        var f=new EnumMap<SourceMetadata.Field,Storage>(SourceMetadata.Field.class); Objects.requireNonNull(fieldStorage).forEach((k,v)->f.put(Objects.requireNonNull(k),Objects.requireNonNull(v))); this.fieldStorage=Collections.unmodifiableMap(f);
    }
    public Storage storage(SourceMetadata.Field field){return fieldStorage.getOrDefault(field, Storage.DO_NOT_COLLECT);}
    /**
     * Null or over-4096-character input is rejected first, then the host returned by
     * HostPolicy.httpsHost must be declared and a fragment is refused; URI.create also throws on
     * malformed syntax.
     */
    public URI pageUrl(String value){ if(value==null || value.length()>4096) throw new IllegalArgumentException("URL too large"); URI u=URI.create(value); String h=HostPolicy.httpsHost(value); if(!allowedHosts.contains(h) || u.getRawFragment()!=null) throw new IllegalArgumentException("URL outside declared source hosts"); return u; }
    public URI observationUrl(String value){URI u=pageUrl(value); if(u.getRawQuery()!=null) throw new IllegalArgumentException("Observation URL must not contain query parameters"); return u;}
    /**
     * Each of the three parts is 0 or up to nine digits without a leading zero, so "1.20.3" passes
     * while "01.2.3" and "1.2" fail.
     */
    public static String numericVersion(String v){if(v==null||!v.matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})")) throw new IllegalArgumentException("Numeric version required"); return v;}
    /**
     * A 2–3 letter lowercase primary subtag plus up to three alphanumeric subtags of 2–8
     * characters, so "pt-BR" passes and "EN" fails.
     */
    public static String language(String v){if(v==null||!v.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")) throw new IllegalArgumentException("Invalid language tag"); return v;}
}
