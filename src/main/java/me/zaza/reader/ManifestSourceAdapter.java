/*
 * Exposes a SourceManifest as a SourceAdapter whose id comes from the manifest and whose
 * capability set is fixed at construction. The manifest-only constructor grants every listed
 * capability. The package constructor copies capabilities by constant name from the first source
 * of the package descriptor. The set is wrapped unmodifiable, so callers cannot alter it.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

final class ManifestSourceAdapter implements SourceAdapter {
	private final SourceManifest manifest;
	private final Set<SourceCapability> capabilities;

	ManifestSourceAdapter(SourceManifest manifest) {
		// A null manifest is rejected here, so id() and manifest() never return from a missing
		// manifest.
		if (manifest == null) throw new IllegalArgumentException("Source Manifest обязателен");
		this.manifest = manifest;
		capabilities = Collections.unmodifiableSet(EnumSet.of(
			SourceCapability.SEARCH, SourceCapability.CATALOG,
			SourceCapability.METADATA, SourceCapability.CHAPTER_LIST,
			SourceCapability.CHAPTER_CONTENT, SourceCapability.AUTH,
			SourceCapability.BOOKMARK_SYNC, SourceCapability.PROGRESS_SYNC,
			SourceCapability.COVERS));
	}

	ManifestSourceAdapter(SourcePackageDefinition definition) {
		manifest = definition.manifest;
		EnumSet<SourceCapability> values = EnumSet.noneOf(SourceCapability.class);
		// Only the first descriptor source is read. Each constant is mapped by name, so valueOf
		// throws if a name has no local counterpart.
		for (com.talnotia.skazka.source.SourceCapability value :
			definition.descriptor.sources.get(0).capabilities) {
			values.add(SourceCapability.valueOf(value.name()));
		}
		capabilities = Collections.unmodifiableSet(values);
	}

	@Override public String id() { return manifest.id; }
	@Override public SourceManifest manifest() { return manifest; }
	@Override public Set<SourceCapability> capabilities() { return capabilities; }
}
