/*
 * Holds the active id-to-adapter map as an unmodifiable snapshot published through a volatile
 * field. Readers iterate without locking, while synchronized writers build a new map and swap it
 * in. A rebuild always starts from a ManifestSourceAdapter for the primary manifest and re-adds
 * the code-owned adapters last. Because of that order, code-owned adapters replace any adapter
 * with the same id.
 */
package me.zaza.reader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable adapter registry. */
final class SourceAdapters {
    private static volatile SourceManifest manifest = SourceManifest.builtin();
    private static final LinkedHashMap<String, SourceAdapter> codeOwned = new LinkedHashMap<>();
    /**
     * Declared after manifest and codeOwned because build reads both, so this field order is
     * required during class initialisation.
     */
    private static volatile Map<String, SourceAdapter> active = build(manifest);

    private SourceAdapters() { }

    static SourceAdapter require(String id) {
        SourceAdapter adapter = active.get(id);
        if (adapter == null) throw new IllegalStateException("Источник не зарегистрирован: " + id);
        return adapter;
    }
    static SourceAdapter current() { return require("zazaza"); }
    static Map<String, SourceAdapter> all() { return active; }
    static SourceManifest policy(String id) {
        SourceAdapter adapter = active == null ? null : active.get(id);
        return adapter == null ? null : adapter.manifest();
    }
    /**
     * The first manifest that matches in map order wins, so the primary adapter is tried before
     * later ones.
     */
    static SourceManifest forUrl(String url) {
        for (SourceAdapter adapter : all().values())
            if (adapter.manifest() != null && adapter.manifest().siteUrl(url)) return adapter.manifest();
        return null;
    }
    static SourceManifest forImage(String url) {
        for (SourceAdapter adapter : all().values())
            if (adapter.manifest() != null && adapter.manifest().imageUrl(url)) return adapter.manifest();
        return null;
    }

    /** Adds a package's adapter; code-owned adapters keep precedence. */
    static synchronized void applyPackage(SourcePackageDefinition definition) {
        // A zazaza package replaces the primary manifest, but active is copied rather than
        // rebuilt, so earlier package adapters stay.
        if ("zazaza".equals(definition.manifest.id)) manifest = definition.manifest;
        LinkedHashMap<String, SourceAdapter> next = new LinkedHashMap<>(active);
        SourceAdapter adapter = new ManifestSourceAdapter(definition);
        next.put(adapter.id(), adapter);
        for (SourceAdapter owned : codeOwned.values()) next.put(owned.id(), owned);
        active = Collections.unmodifiableMap(next);
    }

    static synchronized void apply(SourceManifest value) {
        manifest = value == null ? SourceManifest.builtin() : value;
        // A full rebuild drops every adapter that applyPackage added.
        active = build(manifest);
    }

    static synchronized void installCodeOwned(SourceAdapter adapter) {
        if (adapter == null || adapter.id() == null || adapter.id().trim().isEmpty())
            throw new IllegalArgumentException("Source adapter id обязателен");
        // The zazaza id is reserved for the manifest adapter and cannot be taken by a module.
        if ("zazaza".equals(adapter.id()))
            throw new IllegalArgumentException("Встроенный manifest adapter нельзя заменить модулем");
        codeOwned.put(adapter.id(), adapter); active = build(manifest);
    }

    static synchronized void reset() { manifest = SourceManifest.builtin(); codeOwned.clear(); active = build(manifest); }
    private static Map<String, SourceAdapter> build(SourceManifest value) {
        LinkedHashMap<String, SourceAdapter> list = new LinkedHashMap<>();
        SourceAdapter primary = new ManifestSourceAdapter(value);
        list.put(primary.id(), primary);
        for (SourceAdapter adapter : codeOwned.values()) list.put(adapter.id(), adapter);
        return Collections.unmodifiableMap(list);
    }
}
