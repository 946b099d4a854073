/*
 * Groups up to 64 source descriptors under one package ID and revision and declares the inclusive
 * range of host contract versions it supports.
 */
package com.talnotia.skazka.source;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SourcePackage {
    public static final int SCHEMA_VERSION=1;
    public final String packageId, version; public final long revision; public final int minimumContract,maximumContract; public final List<SourceDescriptor> sources;
    /**
     * Each source must carry this package's ID and revision, a contract version inside min..max,
     * and a sourceId not seen earlier in the list; one mismatch rejects the whole package.
     */
    public SourcePackage(String packageId,String version,long revision,int min,int max,List<SourceDescriptor> sources){this.packageId=SourceIdentity.stableId(packageId); this.version=SourceDescriptor.numericVersion(version); if(revision<1||revision>9_007_199_254_740_991L||min<1||max<min||max>1024||sources==null||sources.isEmpty()||sources.size()>64) throw new IllegalArgumentException("Invalid package"); this.revision=revision; minimumContract=min; maximumContract=max; Set<String> ids=new HashSet<>(); for(var s:sources) if(!packageId.equals(s.packageId) || revision!=s.packageRevision || s.contractVersion<min || s.contractVersion>max || !ids.add(s.sourceId)) throw new IllegalArgumentException("Invalid package source"); this.sources=List.copyOf(sources);}
    /**
     * Both ends are inclusive: with min 1 and max 3, hosts 1 and 3 match and host 4 does not.
     */
    public boolean compatibleWith(int hostContract){return hostContract>=minimumContract && hostContract<=maximumContract;}
}
