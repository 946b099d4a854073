/*
 * Reduces a work model to its schema, id, source bindings and the type, genreIds and
 * publicationStatus metadata keys.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubWorkProjection {
/**
 * Missing metadata yields an empty metadata object, and missing bindings are omitted rather than
 * written empty.
 */
static JSONObject compact(JSONObject work) throws Exception {
JSONObject result = new JSONObject()
.put("schema", work.optInt("schema"))
.put("id", work.optString("id"));
JSONObject metadata = work.optJSONObject("metadata");
JSONObject compactMetadata = new JSONObject();
if (metadata != null) {
for (String key : new String[] {"type", "genreIds", "publicationStatus"}) {
if (metadata.has(key)) compactMetadata.put(key, metadata.get(key));
}
}
result.put("metadata", compactMetadata);
JSONArray bindings = work.optJSONArray("sourceBindings");
if (bindings != null) result.put("sourceBindings", bindings);
return result;
}

}
