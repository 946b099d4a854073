/*
 * Merges an incoming library work record with its previously stored version into a versioned work
 * model held under workModel: source metadata, manual overrides, per-field provenance, source
 * bindings and editions. enrich is the main path. It shallow-copies the incoming record and layers
 * changed fields onto the prior model's sourceMetadata. It then lays overrides on top to form the
 * effective metadata and writes normalized values back onto the top-level record. Ids are
 * name-based UUIDs, so rerunning with the same source and url reproduces the same work and edition
 * ids. manualOverrides turns an edit into override entries, verifyPreserved stops a migration from
 * altering user-owned fields, and type and genreIds read classification from records with or
 * without a model.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubWorkModel {
/**
 * Written as the model schema and as adapterVersion on newly created source bindings.
 */
static final int VERSION = 1;
/**
 * Metadata fields that overrides may replace and whose provenance is tracked; other keys in
 * metadataOverrides are kept but never reach the effective metadata.
 */
static final String[] FIELDS = {"title", "alternativeTitles", "description", "cover", "kind", "genres",
"tags", "authors", "language", "publicationStatus"};

/**
 * Builds a name-based (type 3) UUID from kind and key joined by a bar, so identical inputs always
 * give the same id and different kinds keep equal keys apart.
 */
static String id(String kind, String key) {
return UUID.nameUUIDFromBytes((kind + "|" + key).getBytes(StandardCharsets.UTF_8)).toString();
}

static JSONObject copy(JSONObject source) throws Exception {
// Deep copy by serializing and reparsing, so nested objects are not shared; a null source yields
// an empty object.
return source == null ? new JSONObject() : new JSONObject(source.toString());
}

/**
 * Copies only top-level keys; nested objects and arrays are the same instances as in source.
 */
static JSONObject shallow(JSONObject source) throws Exception {
JSONObject clone = new JSONObject();
if (source != null) {
for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
String key = keys.next();
clone.put(key, source.get(key));
}
}
return clone;
}

/**
 * Starts from the overrides already on previous and adds each listed field present in incoming
 * whose value differs from stored; existing overrides and fields absent from incoming are never
 * removed. Both sides are wrapped as {value: ...} with null mapped to JSONObject.NULL, so
 * canonical serialization compares missing, null and structured values alike. For kind the stored
 * side is the normalized type from type(stored).
 */
static JSONObject manualOverrides(JSONObject previous, JSONObject stored, JSONObject incoming) throws Exception {
JSONObject overrides = copy(previous.optJSONObject("metadataOverrides"));
for (String field : FIELDS) {
if (!incoming.has(field)) continue;
Object current = field.equals("kind") ? type(stored) : stored.opt(field);
Object edited = incoming.opt(field);
if (!SkazkaCloudData.canonical(new JSONObject().put("value", current == null ? JSONObject.NULL : current))
.equals(SkazkaCloudData.canonical(new JSONObject().put("value", edited == null ? JSONObject.NULL : edited)))) {
overrides.put(field, edited);
}
}
return overrides;
}

static String external(String url) {
try {
return URI.create(url).getPath().replaceFirst("^/", "");
} catch (Exception ignored) {
return url;
}
}

static JSONObject enrich(JSONObject incoming, JSONObject previous) throws Exception {
// Works on a shallow copy so the puts at the end do not rewrite incoming's top-level keys.
JSONObject work = shallow(incoming);
String url = work.optString("url", previous == null ? "" : previous.optString("url"));
// Without a url from either record nothing can be identified, so the copy is returned with no
// workModel.
if (url.isEmpty()) return work;

String sourceId = work.optString("sourceId", previous == null ? "zazaza" : previous.optString("sourceId", "zazaza"));
JSONObject sourceMeta = work.optJSONObject("syncMeta");
// External id precedence: explicit sourceExternalId, then a positive syncMeta.externalId, then the
// url path.
String external = !work.optString("sourceExternalId").isEmpty() ? work.optString("sourceExternalId")
: sourceMeta != null && sourceMeta.optLong("externalId") > 0 ? String.valueOf(sourceMeta.optLong("externalId"))
: external(url);
String internal = previous == null ? work.optString("internalWorkId") : previous.optString("internalWorkId", work.optString("internalWorkId"));
// A previously assigned id wins over the incoming one so identity stays stable; anything that is
// not a lowercase hyphenated UUID is replaced by an id derived from sourceId and url.
if (!internal.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
internal = id("skazka:work:v1", sourceId + "|" + url);
}

JSONObject model = copy(previous == null ? null : previous.optJSONObject("workModel"));
JSONObject source = copy(model.optJSONObject("sourceMetadata"));
// Snapshot of source metadata before this merge, used later to decide whether a field's provenance
// timestamp moves.
JSONObject priorSource = copy(source);
// Overrides on the incoming record replace the previous set wholesale when the key is present; a
// non-object value there leaves an empty set.
JSONObject overrides = copy(work.has("metadataOverrides") ? work.optJSONObject("metadataOverrides") : previous == null ? null : previous.optJSONObject("metadataOverrides"));
for (String field : FIELDS) {
Object value = work.opt(field);
// Compares string forms with the previous top-level field, which the last enrich rewrote with
// normalized values, so a value counts as new only when it differs from what was written back;
// with no previous model every value counts.
boolean changed = previous == null || !previous.has("workModel") || !Objects.equals(String.valueOf(value), String.valueOf(previous.opt(field)));
// Null, unchanged, blank-string and empty-array values are skipped, so an empty incoming field
// never clears source metadata.
if (value == null || value == JSONObject.NULL || !changed || value instanceof String && ((String) value).trim().isEmpty() || value instanceof JSONArray && ((JSONArray) value).length() == 0) continue;
source.put(field, value);
}
// Applied after the field loop, so a changed siteStatus takes precedence over an incoming
// publicationStatus.
if (work.has("siteStatus") && (previous == null || !previous.has("workModel") || !Objects.equals(work.opt("siteStatus"), previous.opt("siteStatus")))
&& !work.optString("siteStatus").isEmpty()) {
source.put("publicationStatus", work.optString("siteStatus"));
}
if (work.has("completed") && (previous == null || !previous.has("workModel") || !Objects.equals(work.opt("completed"), previous.opt("completed")))) {
source.put("publicationComplete", work.optBoolean("completed"));
}
if (work.has("translationStatus") && (previous == null || !previous.has("workModel") || !Objects.equals(work.opt("translationStatus"), previous.opt("translationStatus")))
&& !work.optString("translationStatus").trim().isEmpty()) {
source.put("translationStatus", work.optString("translationStatus"));
}
for (String field : new String[] {"writers", "artists", "creators", "publishers", "translators", "formats"}) {
JSONArray value = work.optJSONArray(field);
// Credit lists follow the same change rule but are normalized through HubTaxonomy.strings.
if (value == null || value.length() == 0 || previous != null && previous.has("workModel")
&& Objects.equals(String.valueOf(value), String.valueOf(previous.opt(field)))) continue;
source.put(field, HubTaxonomy.strings(value));
}
for (String field : new String[] {"releaseDate", "ageRating"}) {
// Copied whenever non-blank, with no change check.
if (!work.optString(field).trim().isEmpty()) source.put(field, work.optString(field));
}
if (work.optJSONArray("coverGallery") != null && work.optJSONArray("coverGallery").length() > 0) {
source.put("coverGallery", HubCoverGalleryData.images(work));
}

JSONObject effective = copy(source);
// Effective metadata is source metadata with overrides laid over it, limited to FIELDS.
for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
String key = keys.next();
if (Arrays.asList(FIELDS).contains(key)) effective.put(key, overrides.get(key));
}

// An overridden kind is normalized directly; otherwise the source's raw kind is mapped for this
// sourceId.
String kind = overrides.has("kind") ? HubTaxonomy.type(overrides.optString("kind")) : HubSourceMetadataMap.type(sourceId, source.optString("kind"));
JSONArray genreIds = sourceGenres(sourceId, effective.opt("genres"));
JSONArray authors = HubTaxonomy.strings(effective.opt("authors"));
JSONArray tags = HubTaxonomy.strings(effective.opt("tags"));
JSONArray alternatives = HubTaxonomy.strings(effective.opt("alternativeTitles"));
String publication = effective.optString("publicationStatus");
// Source completion feeds the status only when publicationStatus is not overridden.
boolean sourceComplete = !overrides.has("publicationStatus") && source.optBoolean("publicationComplete");
String publicationStatus = HubTaxonomy.publication(publication, sourceComplete);

// Title falls back to the url and a blank language becomes unknown; the credits, dates, gallery
// and translation status added below come from source metadata only, because overrides cover
// FIELDS alone.
JSONObject metadata = new JSONObject()
.put("title", effective.optString("title", url))
.put("alternativeTitles", alternatives)
.put("description", effective.optString("description"))
.put("cover", effective.optString("cover"))
.put("type", kind)
.put("genreIds", HubTaxonomy.genreIds(genreIds))
.put("genres", HubTaxonomy.genreLabels(genreIds)).put("tags", tags).put("authors", authors)
.put("language", effective.optString("language").trim().isEmpty() ? "unknown" : effective.optString("language"))
.put("publicationStatus", publicationStatus);
for (String field : new String[] {"writers", "artists", "creators", "publishers", "translators", "formats"}) {
if (source.has(field)) metadata.put(field, HubTaxonomy.strings(source.opt(field)));
}
for (String field : new String[] {"releaseDate", "ageRating"}) {
if (source.has(field)) metadata.put(field, source.optString(field));
}
if (source.has("coverGallery")) metadata.put("coverGallery", HubCoverGalleryData.images(source));
if (source.has("translationStatus")) {
metadata.put("translationStatus", HubTaxonomy.publication(source.optString("translationStatus"), false));
}

JSONArray bindings = copyBindings(model.optJSONArray("sourceBindings"), sourceId, external, url);
JSONObject retained = work.optJSONObject("sourcePackage");
// copyBindings always leaves a binding for this sourceId and externalId, so a retained
// sourcePackage always attaches to it as a deep copy.
if (retained != null) {
for (int index = 0; index < bindings.length(); index += 1) {
JSONObject binding = bindings.getJSONObject(index);
if (sourceId.equals(binding.optString("sourceId")) && external.equals(binding.optString("externalId"))) {
binding.put("package", copy(retained));
}
}
}
JSONArray editions = editions(internal, sourceId, work.optJSONArray("chapters"), model.optJSONArray("editions"));
JSONObject provenance = copy(model.optJSONObject("provenance"));
for (String field : FIELDS) {
if (!source.has(field)) continue;
JSONObject fieldProvenance = copy(provenance.optJSONObject(field));
// Timestamp and sourceId move only on the first record or when the field's source value changed in
// this merge, with updatedAt defaulting to now; the manual flag is refreshed every time, and
// manualUpdatedAt is 0 when the field is not overridden.
if (!fieldProvenance.has("updatedAt") || !Objects.equals(String.valueOf(source.opt(field)), String.valueOf(priorSource.opt(field)))) {
fieldProvenance.put("sourceId", sourceId).put("updatedAt", work.optLong("updatedAt", System.currentTimeMillis()));
}
fieldProvenance.put("manual", overrides.has(field)).put("manualUpdatedAt", overrides.has(field) ? work.optLong("metadataManualAt", fieldProvenance.optLong("manualUpdatedAt")) : 0L);
provenance.put(field, fieldProvenance);
}
model.put("schema", VERSION).put("id", internal).put("sourceBindings", bindings).put("editions", editions)
.put("metadata", metadata).put("sourceMetadata", source).put("provenance", provenance)
.put("updatedAt", work.optLong("updatedAt", previous == null ? 0 : previous.optLong("updatedAt")));
// Normalized values go back to the top level so the plain fields mirror the model: kind becomes a
// label and genres the mapped labels.
work.put("internalWorkId", internal).put("workModel", model).put("metadataOverrides", overrides)
.put("kind", HubTaxonomy.typeLabel(kind, false)).put("genres", metadata.getJSONArray("genres"))
.put("authors", authors).put("publicationStatus", publicationStatus);
for (String field : new String[] {"title", "description", "cover", "tags", "alternativeTitles",
"language", "translationStatus", "writers", "artists", "creators", "publishers", "translators",
"formats", "releaseDate", "ageRating", "coverGallery"}) {
if (metadata.has(field)) work.put(field, metadata.get(field));
}
return work;
}

static JSONArray copyBindings(JSONArray previous, String sourceId, String external, String url) throws Exception {
// Works on a deep copy; every binding matching sourceId and externalId gets the current url, and a
// new binding is appended only when none matched.
JSONArray bindings = previous == null ? new JSONArray() : new JSONArray(previous.toString());
boolean seen = false;
for (int index = 0; index < bindings.length(); index += 1) {
JSONObject binding = bindings.getJSONObject(index);
if (sourceId.equals(binding.optString("sourceId")) && external.equals(binding.optString("externalId"))) {
binding.put("url", url);
seen = true;
}
}
if (!seen) {
bindings.put(new JSONObject().put("sourceId", sourceId).put("externalId", external).put("url", url).put("adapterVersion", VERSION));
}
return bindings;
}

static JSONArray editions(String internal, String sourceId, JSONArray chapters, JSONArray previous) throws Exception {
// Previous editions keep their order and are never dropped; an entry without an id is keyed by the
// empty string.
Map<String, JSONObject> values = new LinkedHashMap<>();
if (previous != null) {
for (int index = 0; index < previous.length(); index += 1) {
JSONObject entry = previous.optJSONObject(index);
if (entry != null) values.put(entry.optString("id"), copy(entry));
}
}
Set<String> editions = new HashSet<>();
if (chapters != null) {
for (int index = 0; index < chapters.length(); index += 1) {
JSONObject chapter = chapters.optJSONObject(index);
if (chapter == null) continue;
String edition = "default";
String chapterUrl = chapter.optString("url");
if (chapterUrl.indexOf('?') >= 0) {
try {
String query = URI.create(chapterUrl).getRawQuery();
// Edition is everything after a raw query that starts with d=: ?d=fan gives fan and ?d=en&p=2
// gives en&p=2; other queries and unparsable urls stay default.
if (query != null && query.startsWith("d=")) edition = query.substring(2);
} catch (Exception ignored) {
}
}
// Each edition is handled once; ids derive from internal id, source and edition, so an existing
// entry with the same id is left untouched.
if (!editions.add(edition)) continue;
String editionId = id("skazka:edition:v1", internal + "|" + sourceId + "|" + edition);
if (!values.containsKey(editionId)) {
values.put(editionId, new JSONObject().put("id", editionId).put("sourceId", sourceId)
.put("sourceEditionId", edition).put("language", "unknown")
.put("chapterMapping", "source-chapter-identity").put("crossSourceProgressConfirmed", false));
}
}
}
// A default edition is created only when there were neither previous editions nor chapters; unlike
// chapter-derived ones it has no chapterMapping.
if (values.isEmpty()) {
String editionId = id("skazka:edition:v1", internal + "|" + sourceId + "|default");
values.put(editionId, new JSONObject().put("id", editionId).put("sourceId", sourceId)
.put("sourceEditionId", "default").put("language", "unknown").put("crossSourceProgressConfirmed", false));
}
return new JSONArray(values.values());
}

/**
 * Throws IOException migration_preservation_<field> for the first listed field that stored has and
 * incoming changed; equals is tried first, then canonical serialization of both sides wrapped as
 * {value: ...}. Fields absent from stored are skipped, so incoming may add them.
 */
static void verifyPreserved(JSONObject stored, JSONObject incoming) throws Exception {
for (String field : new String[] {"url", "category", "libraryMember", "hiddenFromLibrary", "userCategories",
"readThrough", "chapters", "chapterListComplete", "syncMeta"}) {
if (!stored.has(field)) continue;
if (Objects.equals(stored.get(field), incoming.opt(field))) continue;
if (Objects.equals(SkazkaCloudData.canonical(new JSONObject().put("value", stored.get(field))),
SkazkaCloudData.canonical(new JSONObject().put("value", incoming.opt(field))))) {
continue;
}
throw new IOException("migration_preservation_" + field);
}
}

/**
 * Maps each raw genre through the source-specific mapping to a label; the LinkedHashSet drops
 * labels already seen and keeps first-seen order.
 */
static JSONArray sourceGenres(String sourceId, Object raw) {
JSONArray values = HubTaxonomy.strings(raw);
LinkedHashSet<String> ids = new LinkedHashSet<>();
for (int index = 0; index < values.length(); index += 1) {
String value = values.optString(index);
ids.add(HubTaxonomy.genreLabel(HubSourceMetadataMap.genre(sourceId, value), value, false));
}
return new JSONArray(ids);
}

/**
 * Reads the normalized type from model metadata, defaulting to unknown when it has none; records
 * without model metadata normalize their plain kind instead.
 */
static String type(JSONObject work) {
JSONObject model = work.optJSONObject("workModel");
JSONObject metadata = model == null ? null : model.optJSONObject("metadata");
return metadata == null ? HubTaxonomy.type(work.optString("kind")) : metadata.optString("type", "unknown");
}

/**
 * Same fallback for genre ids, with an empty array when model metadata lacks them.
 */
static JSONArray genreIds(JSONObject work) {
JSONObject model = work.optJSONObject("workModel");
JSONObject metadata = model == null ? null : model.optJSONObject("metadata");
return metadata == null ? HubTaxonomy.genreIds(HubTaxonomy.strings(work.opt("genres")))
: metadata.optJSONArray("genreIds") == null ? new JSONArray() : metadata.optJSONArray("genreIds");
}

}
