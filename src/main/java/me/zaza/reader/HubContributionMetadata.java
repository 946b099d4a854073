/*
 * Turns a contribution candidate JSON into an encoded metadata observation for one work. The
 * identity pairs descriptor.sourceId with an external id. Title and, for some sources, type become
 * "ru" claims, and MetadataObservation.fromRead builds the observation that SourceObservationWire
 * encodes.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.MetadataObservation;
import com.talnotia.skazka.source.SourceDescriptor;
import com.talnotia.skazka.source.SourceIdentity;
import com.talnotia.skazka.source.SourceMetadata;
import com.talnotia.skazka.source.SourceObservationWire;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

final class HubContributionMetadata {
  private HubContributionMetadata() {}

  static JSONObject wire(SourceDescriptor descriptor, JSONObject candidate, long readAt)
      throws Exception {
    String url = candidate.getString("url");
    String external = candidate.optString("sourceExternalId");
    if (external.isEmpty()) {
      JSONObject syncMeta = candidate.optJSONObject("syncMeta");
      long id = syncMeta == null ? 0L : syncMeta.optLong("externalId");
      external = id > 0 ? String.valueOf(id)
          : URI.create(url).getPath().substring(1);
    }
    SourceIdentity.Work identity =
        new SourceIdentity.Work(descriptor.sourceId, external);
    List<SourceMetadata.Claim> claims = new ArrayList<>();
    // title takes precedence over workTitle; a blank value adds no claim.
    String title = candidate.optString("title", candidate.optString("workTitle")).trim();
    if (!title.isEmpty())
      claims.add(new SourceMetadata.Claim(SourceMetadata.Field.TITLE, "ru", List.of(title)));
    String type = candidate.optString("kind").trim();
    // TYPE is claimed only for mangalib and remanga, using kind as its value.
    if (("mangalib".equals(descriptor.sourceId)
            || "remanga".equals(descriptor.sourceId)) && !type.isEmpty())
      claims.add(new SourceMetadata.Claim(SourceMetadata.Field.TYPE,
          "ru", List.of(type)));
    SourceMetadata.Work metadata =
        new SourceMetadata.Work(identity, URI.create(url),
            readAt, claims, List.of());
    Optional<MetadataObservation> observation = MetadataObservation.fromRead(true,
        UUID.randomUUID().toString(), descriptor, metadata);
    // Returns null when fromRead yields no observation, so callers must handle a missing wire
    // object.
    return observation.isEmpty() ? null : new JSONObject(SourceObservationWire.encode(observation.get()));
  }
}
