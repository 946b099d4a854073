/*
 * Decides whether a queued contribution item still matches the given source descriptor. It checks
 * package, source and provider ids, the revision range, the adapter version form, the source URL
 * and every claim; any missing key, wrong type or malformed URL becomes false through the catch.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceDescriptor;
import com.talnotia.skazka.source.SourceMetadata;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubContributionQueuePolicy {
  private HubContributionQueuePolicy() {}

  static boolean eligible(SourceDescriptor descriptor, JSONObject item) {
    if (descriptor == null || item == null) return false;
    try {
      long revision = item.getLong("packageRevision");
      // The revision must lie between 1 and the descriptor's packageRevision, so items from a
      // newer package are refused; adapterVersion needs three dot-separated numbers such as 1.4.0.
      if (revision < 1 || revision > descriptor.packageRevision
          || !descriptor.packageId.equals(item.getString("packageId"))
          || !descriptor.sourceId.equals(item.getString("sourceId"))
          || !descriptor.providerId.equals(item.getString("providerId"))
          || !item.getString("adapterVersion").matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
        return false;
      URI uri = URI.create(item.getString("sourceUrl"));
      if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null
          || uri.getRawFragment() != null || uri.getUserInfo() != null
          || uri.getPort() != -1 || !descriptor.allowedHosts.contains(uri.getHost()))
        return false;
      JSONArray claims = item.getJSONArray("claims");
      // An empty claims array is refused; each claim must be TITLE or TYPE with PERMANENT storage
      // in this descriptor.
      if (claims.length() == 0) return false;
      for (int index = 0; index < claims.length(); index++) {
        String field = claims.getJSONObject(index).getString("field");
        if (!("TITLE".equals(field) || "TYPE".equals(field))
            || descriptor.storage(SourceMetadata.Field.valueOf(field))
                != SourceDescriptor.Storage.PERMANENT)
          return false;
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
