/*
 * Keeps image delivery counters per source and profile in memory, with every public method
 * synchronized. add folds one request outcome into a row keyed "source:profile", snapshot returns
 * copies, and drain hands over the live rows and leaves the window empty.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory image telemetry accumulator with snapshots and drains.
 * It contains only saturating counters keyed by a fixed set of sources and profiles.
 */
public final class MediaDeliveryWindow {
  /**
   * A null source or one outside this set is counted under "other".
   */
  private static final Set<String> SOURCES = Set.of("zazaza", "readmanga", "mangalib", "remanga", "other");
  private static final String[] FIELDS = {"requests", "errors", "fallbacks", "hit", "miss", "bypass", "unknownCache", "original", "derivative", "direct", "bytes", "durationMs", "overload", "dns", "unavailable", "access", "decode", "network", "cancel", "backoff", "other"};
  public static final class Row {
    public final String source; public final String profile; public final Map<String,Long> values = new LinkedHashMap<>();
    /**
     * Each row starts with every field at 0 in FIELDS order, so the lookup in add never returns
     * null.
     */
    Row(String source, String profile) { this.source = source; this.profile = profile; for (String f : FIELDS) values.put(f, 0L); }
    /**
     * Adds saturate: if n is larger than the room left below Long.MAX_VALUE, the counter stays at
     * the maximum instead of wrapping negative.
     */
    void add(String key, long n) { long old = values.get(key); values.put(key, n > Long.MAX_VALUE - old ? Long.MAX_VALUE : old + n); }
  }
  private final Map<String, Row> rows = new LinkedHashMap<>();
  /**
   * Maps "PREVIEW" to itself, "HQ" and "HQ_ON_ZOOM" to "HQ_ON_ZOOM", and anything else, null
   * included, to "READER".
   */
  public static String profile(String raw) { return "PREVIEW".equals(raw) ? "PREVIEW" : "HQ".equals(raw) || "HQ_ON_ZOOM".equals(raw) ? "HQ_ON_ZOOM" : "READER"; }
  public synchronized void add(String source, String profile, String cache, String action, String route, String reason, long bytes, long duration, boolean success) {
    String s = source != null && SOURCES.contains(source) ? source : "other";
    if (reason == null) reason = "";
    String p = profile(profile);
    Row row = rows.computeIfAbsent(s + ":" + p, __ -> new Row(s, p));
    row.add("requests", 1); row.add("durationMs", Math.max(0, duration));
    if ("direct".equals(route) || "gateway-fallback".equals(route)) row.add("fallbacks", 1);
    // Reason counters count failed requests too, and unknown reasons go to "other".
    if (!reason.isEmpty()) {
      String key = Set.of("overload", "dns", "unavailable", "access", "decode", "network", "cancel", "backoff").contains(reason) ? reason : "other";
      row.add(key, 1);
    }
    // A failure adds to errors and returns, so bytes, cache, action and direct are counted only on
    // success.
    if (!success) { row.add("errors", 1); return; }
    row.add("bytes", Math.max(0, bytes));
    // Cache labels match without regard to case; null or unrecognised labels count as
    // unknownCache.
    row.add("HIT".equalsIgnoreCase(cache) || "cache_hit".equalsIgnoreCase(cache) ? "hit" : "MISS".equalsIgnoreCase(cache) ? "miss" : "BYPASS".equalsIgnoreCase(cache) ? "bypass" : "unknownCache", 1);
    row.add("DERIVATIVE".equals(action) ? "derivative" : "original", 1);
    if ("direct".equals(route)) row.add("direct", 1);
  }
  public synchronized List<Row> snapshot() { List<Row> out = new ArrayList<>(); for (Row r : rows.values()) { Row c = new Row(r.source, r.profile); c.values.putAll(r.values); out.add(c); } return out; }
  /**
   * Returns the live rows and clears the map, so the caller owns those rows and later adds start
   * new ones.
   */
  public synchronized List<Row> drain() { List<Row> out = new ArrayList<>(rows.values()); rows.clear(); return out; }
}
