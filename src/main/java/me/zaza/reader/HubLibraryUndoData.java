/*
 * Records and reverts library-membership edits on a JSON item. capture compares before and
 * expected field by field across FIELDS, using canonical forms, and keeps only fields that differ,
 * with JSONObject.NULL marking an absent field. restore applies an undo only if every recorded
 * field still holds its expected value. It then writes back the previous values, or removes fields
 * that were absent before. On any mismatch it returns false and changes nothing.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubLibraryUndoData {
  static final String[] FIELDS = {
      "category", "libraryMember", "hiddenFromLibrary", "userCategories", "readThrough"
  };

  private HubLibraryUndoData() {}

  static String value(JSONObject item, String field) {
    Object value = item.opt(field);
    // "<missing>" keeps an absent field distinct from any present value when two items are
    // compared.
    return value == null ? "<missing>" : SkazkaCloudData.canonical(value);
  }

  static JSONObject capture(JSONObject before, JSONObject expected) throws JSONException {
    JSONArray changed = new JSONArray();
    JSONObject previous = new JSONObject();
    JSONObject revision = new JSONObject();
    for (String field : FIELDS) {
      if (value(expected, field).equals(value(before, field))) continue;
      changed.put(field);
      // An absent field is stored as NULL. For example, if before lacks hiddenFromLibrary and
      // expected has it, before records NULL for that field.
      previous.put(field, before.has(field) ? before.get(field) : JSONObject.NULL);
      revision.put(field, expected.has(field) ? expected.get(field) : JSONObject.NULL);
    }
    return new JSONObject()
        .put("fields", changed)
        .put("before", previous)
        .put("expected", revision);
  }

  static boolean restore(JSONObject item, JSONObject undo) throws JSONException {
    JSONArray fields = undo.optJSONArray("fields");
    JSONObject previous = undo.optJSONObject("before");
    JSONObject expected = undo.optJSONObject("expected");
    // A malformed undo record is refused before any field is read.
    if (fields == null || previous == null || expected == null) return false;
    // Every field is checked before any write, so a later mismatch cannot leave a partly restored
    // item.
    for (int index = 0; index < fields.length(); index += 1) {
      String field = fields.getString(index);
      // NULL means the field was absent after the edit, so it must still be absent for the undo to
      // apply.
      if (expected.opt(field) == JSONObject.NULL) {
        if (item.has(field)) return false;
      } else if (!value(item, field).equals(value(expected, field))) {
        return false;
      }
    }
    for (int index = 0; index < fields.length(); index += 1) {
      String field = fields.getString(index);
      Object value = previous.opt(field);
      // A NULL previous value means the field did not exist before the edit, so it is removed
      // rather than set.
      if (value == JSONObject.NULL) {
        item.remove(field);
      } else {
        item.put(field, value);
      }
    }
    return true;
  }
}
