/*
 * Turns catalog result rows into display groups that merge the same work found on several enabled
 * sources. Rows are filtered into two insertion-ordered maps keyed by work URL: catalog holds only
 * the rows themselves, while urls keeps growing as saved source links lead to related works.
 * Cached global catalog decisions then bind URLs to a canonical work id. LibraryWorkGroups.Index
 * groups the catalog rows using every known item plus those bindings. Groups with more than one
 * item carry them in catalogSourceItems, which sources turns into a label.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogWorkGroups {
  static JSONArray project(Context context, JSONArray rows) {
    Map<String, JSONObject> catalog = new LinkedHashMap<>();
    Map<String, JSONObject> urls = new LinkedHashMap<>();
    LocalState state = new LocalState(context);
    String owner = SourceWorkLinks.owner(context);
    // Null rows give an empty array, but the local state and owner have already been read by this
    // point.
    if (rows == null) return new JSONArray();
    for (int row = 0; row < rows.length(); row++) {
      JSONObject item = rows.optJSONObject(row);
      if (item == null) continue;
      String workUrl = item.optString("url");
      SourceCatalog.Provider provider = SourceCatalog.forItem(item);
      // A row is dropped when its URL is not a work URL, no provider matches it, or that provider
      // is disabled.
      if (!SourceLinkData.work(workUrl) || provider == null || !SourceConnections.enabled(context, provider.id())) {
        continue;
      }
      // The copy leaves the caller's row untouched. With putIfAbsent the first row for a repeated
      // URL wins, and both maps share one object, so edits made through urls also show in catalog.
      JSONObject candidate = copy(item);
      candidate.remove("hiddenFromLibrary");
      catalog.putIfAbsent(workUrl, candidate);
      urls.putIfAbsent(workUrl, candidate);
    }
    // Breadth-first walk in which the queue grows while it is read. The bound catalog.size() + 128
    // stops the walk after roughly 128 entries beyond the starting rows.
    List<String> queue = new ArrayList<>(urls.keySet());
    for (int index = 0; index < queue.size() && index < catalog.size() + 128; index++) {
      String url = queue.get(index);
      JSONObject saved = state.get("work:" + url);
      JSONObject item = urls.get(url);
      JSONArray links = SourceWorkLinks.links(context, saved);
      try {
        // Saved links are applied only when they validate for this URL and were stored by a guest
        // or by the current owner; the item then records the current owner.
        if (saved.has("sourceLinks") && SourceLinkData.valid(url, saved.optJSONArray("sourceLinks"))
            && ("guest".equals(saved.optString("sourceLinksOwner", "guest"))
            || owner.equals(saved.optString("sourceLinksOwner", "guest")))) {
          item.put("sourceLinks", links).put("sourceLinksOwner", owner);
        }
        for (int linkIndex = 0; linkIndex < links.length(); linkIndex++) {
          String linkedUrl = links.optJSONObject(linkIndex).optString("work");
          // URLs already known are skipped, which removes duplicates and stops link cycles.
          if (urls.containsKey(linkedUrl)) continue;
          SourceCatalog.Provider provider = SourceCatalog.forUrl(linkedUrl);
          JSONObject linked = state.get("work:" + linkedUrl);
          // A linked work is added only when its provider is enabled and its saved state holds
          // exactly that URL.
          if (provider == null || !SourceConnections.enabled(context, provider.id())
                  || !linkedUrl.equals(linked.optString("url"))) continue;
          JSONObject compact = SourceWorkMatch.compact(linked);
          compact.remove("hiddenFromLibrary");
          urls.put(linkedUrl, compact);
          queue.add(linkedUrl);
        }
      } catch (JSONException ignored) {}
    }
    Map<String, String> bindings = new HashMap<>();
    List<JSONObject> decisions = new ArrayList<>();
    for (String url : urls.keySet()) {
      try {
        JSONObject entry = GlobalWorkCatalog.cached(context, url);
        JSONObject decision = GlobalWorkCatalog.validate(entry);
        JSONArray catalogBindings = decision.optJSONArray("bindings");
        boolean current = false;
        if (catalogBindings != null) {
          for (int i = 0; i < catalogBindings.length(); i++) {
            // A decision counts only when its own binding list names this URL.
            current |= url.equals(catalogBindings.optJSONObject(i).optString("url"));
          }
        }
        if (current && decision.optBoolean("found")) {
          decision.put("checkedAt", entry.optLong("checkedAt"));
          decisions.add(decision);
        }
      } catch (JSONException ignored) {}
    }
    // Ascending checkedAt lets newer decisions overwrite older ones in bindings. Example: a URL
    // bound to id A checked at 100 and to id B at 200 ends up bound to B.
    decisions.sort(Comparator.comparingLong(item -> item.optLong("checkedAt")));
    for (JSONObject decision : decisions) {
      JSONArray catalogBindings = decision.optJSONArray("bindings");
      // catalogBindings is never null here, because only decisions with a matching binding were
      // kept.
      for (int index = 0; index < catalogBindings.length(); index++) {
        String url = catalogBindings.optJSONObject(index).optString("url");
        JSONObject item = urls.get(url);
        // An item whose sourceLinks is present but empty gets no binding; items without the field
        // are still bound.
        if (item != null && (!item.has("sourceLinks") || item.optJSONArray("sourceLinks").length() > 0)) {
          bindings.put(url, decision.optString("canonicalWorkId"));
        }
      }
    }
    LibraryWorkGroups.Index index = new LibraryWorkGroups.Index(urls.values(), owner, bindings);
    JSONArray projected = new JSONArray();
    for (JSONObject group : index.project(catalog.values(), Collections.emptyMap(),
        Collections.emptyMap(), Collections.emptyMap())) {
      try {
        JSONArray grouped = new JSONArray();
        // Gathers the full items behind the group's URLs; single-item groups are left as the index
        // produced them.
        for (String url : index.urls(group.optString("url"))) {
          grouped.put(urls.get(url));
        }
        JSONObject display = copy(group);
        if (grouped.length() > 1) {
          display.put("catalogSourceItems", grouped);
          display.remove("librarySourceUrls");
        }
        projected.put(display);
      } catch (JSONException error) {
        // If building the display copy fails, the plain group is kept so no group is lost.
        projected.put(group);
      }
    }
    return projected;
  }

  /**
   * Joins distinct source titles in first-seen order with a middle dot. Returns an empty string
   * when catalogSourceItems is absent, which project only sets when two or more items merged.
   */
  static String sources(JSONObject group) {
    JSONArray items = group.optJSONArray("catalogSourceItems");
    if (items == null) return "";
    List<String> sources = new ArrayList<>();
    for (int index = 0; index < items.length(); index++) {
      String source = SourceCatalog.title(items.optJSONObject(index));
      if (!sources.contains(source)) sources.add(source);
    }
    return String.join(" · ", sources);
  }

  /**
   * Any failure yields an empty object, so a row that cannot be copied continues with no fields.
   */
  static JSONObject copy(JSONObject item) {
    try {
      return HubWorkModel.shallow(item);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  private CatalogWorkGroups() {}
}
