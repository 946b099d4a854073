/*
 * Groups library rows, keyed by download url, that are one work from different sources, and merges
 * their metadata. Index joins rows with union-find when two rows link to each other with matching
 * variants or share a preferred-work key, then picks the smallest url as each group's canonical
 * key. commonMetadata merges list fields, fills blank scalar fields and votes on a publication
 * status across the group. project keeps one chosen row per group with the merged metadata, and
 * metadata applies a group's shared fields to a single row.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryWorkGroups {
    /**
     * List fields merged across a group unless the row's metadataOverrides sets them.
     */
    static final String[] SHARED_LISTS = {
            "genres", "tags", "authors", "writers", "artists", "creators",
            "publishers", "translators", "formats", "alternativeTitles"};

    /**
     * Only acts when the overview has both workModel and genres: workModel is replaced by a copy
     * whose metadata.genreIds is derived from the genres. The overview passed in is changed in
     * place and also returned.
     */
    static JSONObject normalizedProjection(JSONObject overview) throws Exception {
        JSONObject model = overview.optJSONObject("workModel");
        if (model == null || !overview.has("genres")) {
            return overview;
        }
        JSONObject projection = HubWorkModel.shallow(model);
        JSONObject metadata = HubWorkModel.shallow(model.optJSONObject("metadata"));
        metadata.put("genreIds", HubTaxonomy.genreIds(
                HubTaxonomy.strings(overview.opt("genres"))));
        projection.put("metadata", metadata);
        overview.put("workModel", projection);
        return overview;
    }

    /**
     * Works on HubWorkModel.shallow of the prototype. Lists are unioned in group order,
     * de-duplicated by folded form with the first spelling kept, so "Fantasy" then "fantasy" keep
     * "Fantasy" if they fold alike. Blank scalars take the first non-blank member value. Any
     * exception returns the prototype itself.
     */
    static JSONObject commonMetadata(JSONObject prototype, Collection<JSONObject> group) {
        try {
            JSONObject result = HubWorkModel.shallow(prototype);
            JSONObject overrides = prototype.optJSONObject("metadataOverrides");
            for (String field : SHARED_LISTS) {
                // A field the prototype overrides keeps the prototype's own value.
                if (overrides != null && overrides.has(field)) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (JSONObject item : group) {
                    JSONArray array = HubTaxonomy.strings(item.opt(field));
                    for (int index = 0; index < array.length(); ++index) {
                        String value = array.optString(index).trim();
                        if (!value.isEmpty()) {
                            values.putIfAbsent(HubTaxonomy.folded(value), value);
                        }
                    }
                }
                if (!values.isEmpty()) {
                    result.put(field, new JSONArray(values.values()));
                }
            }
            // These scalars are filled only when the prototype's value is blank and not
            // overridden.
            for (String field : new String[] {"description", "releaseDate", "ageRating"}) {
                if (result.optString(field).trim().isEmpty()
                        && (overrides == null || !overrides.has(field))) {
                    for (JSONObject item : group) {
                        if (!item.optString(field).trim().isEmpty()) {
                            result.put(field, item.optString(field));
                            break;
                        }
                    }
                }
            }
            // One status set per source site; several rows from one source add to the same set,
            // and rows whose url yields no source are left out.
            Map<String, Set<String>> sourceStatuses = new LinkedHashMap<>();
            for (JSONObject item : group) {
                String source = SourceLinkData.source(item.optString("url"));
                if (source.isEmpty()) {
                    continue;
                }
                JSONObject model = item.optJSONObject("workModel");
                JSONObject metadata = model == null
                        ? null : model.optJSONObject("sourceMetadata");
                // Raw status comes from workModel.sourceMetadata when present, then
                // librarySourcePublicationStatus, then "unknown" when the row overrides
                // publicationStatus, and only then the row's own publicationStatus.
                String raw = metadata != null
                        ? metadata.optString("publicationStatus")
                        : item.has("librarySourcePublicationStatus")
                                ? item.optString("librarySourcePublicationStatus")
                                : item.optJSONObject("metadataOverrides") != null
                                && item.optJSONObject("metadataOverrides")
                                .has("publicationStatus")
                                ? "unknown" : item.optString("publicationStatus");
                String status = HubTaxonomy.publication(raw,
                        metadata != null
                                && metadata.optBoolean("publicationComplete"));
                sourceStatuses.computeIfAbsent(source, ignored -> new HashSet<>())
                        .add(status);
            }
            // A status shared by a strict majority of at least three sources becomes the common one.
            if (sourceStatuses.size() >= 3) {
                Map<String, Integer> votes = new HashMap<>();
                for (Set<String> statuses : sourceStatuses.values()) {
                    // Only a source reporting exactly one status other than "unknown" votes, but
                    // every source counts in the total. With 4 sources, 3 votes pass (6 > 4) while
                    // 2 do not (4 > 4 fails).
                    if (statuses.size() == 1 && !statuses.contains("unknown")) {
                        String status = statuses.iterator().next();
                        votes.put(status, votes.getOrDefault(status, 0) + 1);
                    }
                }
                for (Map.Entry<String, Integer> vote : votes.entrySet()) {
                    if (vote.getValue() * 2 > sourceStatuses.size()) {
                        result.put("publicationStatus", vote.getKey())
                                .put("commonPublicationStatus", new JSONObject()
                                        .put("value", vote.getKey())
                                        .put("votes", vote.getValue())
                                        .put("sources", sourceStatuses.size()));
                        break;
                    }
                }
            }
            // The merged result's workModel is refreshed so genreIds match the merged genres.
            return normalizedProjection(result);
        } catch (Exception failure) {
            return prototype;
        }
    }

    /**
     * True when the url is the row's own or one of the librarySourceUrls that project adds to
     * merged rows.
     */
    static boolean contains(JSONObject item, String downloadUrl) {
        if (downloadUrl.equals(item.optString("url"))) {
            return true;
        }
        JSONArray downloads = item.optJSONArray("librarySourceUrls");
        if (downloads == null) {
            return false;
        }
        for (int index = 0; index < downloads.length(); ++index) {
            if (downloadUrl.equals(downloads.optString(index))) {
                return true;
            }
        }
        return false;
    }

    static final class Index {
        /**
         * Number of groups, each lone row counting as one.
         */
        int count;
        /**
         * Rows kept by the index in input order; a repeated url keeps the later row.
         */
        final Map<String, JSONObject> rows = new LinkedHashMap<>();
        /**
         * Each url maps to its group's sorted, unmodifiable member list.
         */
        final Map<String, List<String>> members = new HashMap<>();
        /**
         * Each url maps to its group's canonical url.
         */
        final Map<String, String> keys = new HashMap<>();
        /**
         * Merged metadata keyed by canonical url, stored only for groups with more than one
         * member.
         */
        final Map<String, JSONObject> sharedMetadata = new HashMap<>();

        Index(Collection<JSONObject> source, String userId) {
            this(source, userId, Collections.emptyMap());
        }

        Index(Collection<JSONObject> source, String userId,
              Map<String, String> preferredWorks) {
            for (JSONObject row : source) {
                String url = row.optString("url");
                // Rows with no url or marked hiddenFromLibrary are left out of every group.
                if (!url.isEmpty() && !row.optBoolean("hiddenFromLibrary")) {
                    rows.put(url, row);
                }
            }
            Map<String, String> parent = new HashMap<>();
            for (String url : rows.keySet()) {
                parent.put(url, url);
            }
            Map<String, JSONArray> links = new HashMap<>();
            for (Map.Entry<String, JSONObject> entry : rows.entrySet()) {
                JSONObject row = entry.getValue();
                // Links count only when owned by the guest default or by the current user and
                // SourceLinkData.valid accepts them.
                String owner = row.optString("sourceLinksOwner", "guest");
                JSONArray linked = row.optJSONArray("sourceLinks");
                if ((owner.equals("guest") || owner.equals(userId))
                        && linked != null
                        && SourceLinkData.valid(entry.getKey(), linked)) {
                    links.put(entry.getKey(), linked);
                }
            }
            // A link joins two rows only if it is returned: when A links to B with variants x to
            // y, B must link to A with y to x. The first matching back link is enough, hence the
            // break.
            for (Map.Entry<String, JSONArray> entry : links.entrySet()) {
                for (int index = 0; index < entry.getValue().length(); ++index) {
                    JSONObject link = entry.getValue().optJSONObject(index);
                    String other = link.optString("work");
                    JSONArray reverse = links.get(other);
                    if (reverse == null) {
                        continue;
                    }
                    for (int reverseIndex = 0;
                            reverseIndex < reverse.length(); ++reverseIndex) {
                        JSONObject back = reverse.optJSONObject(reverseIndex);
                        if (entry.getKey().equals(back.optString("work"))
                                && link.optString("sourceVariant")
                                .equals(back.optString("targetVariant"))
                                && link.optString("targetVariant")
                                .equals(back.optString("sourceVariant"))) {
                            String left = root(parent, entry.getKey());
                            String right = root(parent, other);
                            if (!left.equals(right)) {
                                parent.put(left, right);
                            }
                            break;
                        }
                    }
                }
            }
            // Rows mapped to the same preferred-work key are joined to the first url seen with
            // that key.
            Map<String, String> intrinsic = new HashMap<>();
            for (String url : rows.keySet()) {
                String key = preferredWorks.get(url);
                if (key == null) {
                    continue;
                }
                String first = intrinsic.putIfAbsent(key, url);
                if (first != null) {
                    String left = root(parent, first);
                    String right = root(parent, url);
                    if (!left.equals(right)) {
                        parent.put(left, right);
                    }
                }
            }
            Map<String, List<String>> groups = new LinkedHashMap<>();
            for (String url : rows.keySet()) {
                groups.computeIfAbsent(root(parent, url),
                        ignored -> new ArrayList<>()).add(url);
            }
            count = groups.size();
            // Sorting makes the canonical key the lexicographically smallest url, independent of
            // input order.
            for (List<String> group : groups.values()) {
                Collections.sort(group);
                List<String> view = Collections.unmodifiableList(group);
                String canonical = group.get(0);
                for (String url : group) {
                    members.put(url, view);
                    keys.put(url, canonical);
                }
                if (group.size() > 1) {
                    List<JSONObject> objects = new ArrayList<>();
                    for (String url : group) {
                        objects.add(rows.get(url));
                    }
                    // The canonical row is the prototype without its overrides, so every shared
                    // list is merged across the group; metadata applies each row's own overrides.
                    JSONObject prototype = objects.get(0);
                    try {
                        prototype = HubWorkModel.shallow(prototype);
                        prototype.remove("metadataOverrides");
                    } catch (Exception failure) {
                        prototype = objects.get(0);
                    }
                    sharedMetadata.put(canonical,
                            commonMetadata(prototype, objects));
                }
            }
        }

        // Union-find lookup with path compression.
        static String root(Map<String, String> parent, String value) {
            // Precondition: value must be a key in parent, or the lookup fails. The second loop
            // points every node on the path straight at the root.
            String root = value;
            while (!parent.get(root).equals(root)) {
                root = parent.get(root);
            }
            while (!value.equals(root)) {
                String next = parent.get(value);
                parent.put(value, root);
                value = next;
            }
            return root;
        }

        /**
         * A url the index does not know is its own key.
         */
        String key(String downloadUrl) {
            return keys.getOrDefault(downloadUrl, downloadUrl);
        }

        /**
         * A url the index does not know forms a group of itself.
         */
        List<String> urls(String downloadUrl) {
            return members.getOrDefault(downloadUrl, Collections.singletonList(downloadUrl));
        }

        /**
         * Union of all group members in first-seen order, without duplicates.
         */
        Set<String> expand(Collection<String> downloadUrls) {
            Set<String> result = new LinkedHashSet<>();
            for (String url : downloadUrls) {
                result.addAll(urls(url));
            }
            return result;
        }

        /**
         * Keeps one row per group, chosen by prefer; output order follows each group's first
         * appearance in source, since replacing a LinkedHashMap entry keeps its slot. Multi-member
         * groups are merged with the chosen row as prototype, using the index's rows for the other
         * members, and get librarySourceUrls; if that fails the chosen row is used as is.
         */
        List<JSONObject> project(Collection<JSONObject> source,
                                 Map<String, Long> lastOpenedByUrl,
                                 Map<String, String> coverByUrl,
                                 Map<String, String> libraryPrimaryByWork) {
            Map<String, JSONObject> projected = new LinkedHashMap<>();
            for (JSONObject row : source) {
                String key = key(row.optString("url"));
                JSONObject existing = projected.get(key);
                if (existing == null
                        || prefer(row, existing,
                        libraryPrimaryByWork.getOrDefault(key, ""),
                        lastOpenedByUrl, coverByUrl)) {
                    projected.put(key, row);
                }
            }
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject row : projected.values()) {
                List<String> urls = urls(row.optString("url"));
                if (urls.size() == 1) {
                    result.add(row);
                    continue;
                }
                try {
                    List<JSONObject> group = new ArrayList<>();
                    for (String url : urls) {
                        group.add(rows.get(url));
                    }
                    JSONObject merged = commonMetadata(row, group);
                    merged.put("librarySourceUrls", new JSONArray(urls));
                    result.add(merged);
                } catch (Exception failure) {
                    result.add(row);
                }
            }
            return result;
        }

        /**
         * Returns the row unchanged unless its group has shared metadata. Otherwise shared lists
         * replace the row's lists except where it overrides them, and a voted status is copied in.
         */
        JSONObject metadata(JSONObject row) {
            JSONObject shared = sharedMetadata.get(key(row.optString("url")));
            if (shared == null) {
                return row;
            }
            try {
                JSONObject result = HubWorkModel.shallow(row);
                JSONObject overrides = row.optJSONObject("metadataOverrides");
                for (String field : SHARED_LISTS) {
                    if (shared.has(field)
                            && (overrides == null || !overrides.has(field))) {
                        result.put(field, shared.get(field));
                    }
                }
                JSONObject status = shared.optJSONObject("commonPublicationStatus");
                if (status != null) {
                    result.put("publicationStatus", status.optString("value"))
                            .put("commonPublicationStatus", status);
                }
                return normalizedProjection(result);
            } catch (Exception failure) {
                return row;
            }
        }

        /**
         * Tie-breaks in order: the library's primary url for the work, a later last-opened time
         * (missing counts as 0), having a non-empty cover, then the smaller url. Example: neither
         * primary, both opened at 0, only the candidate has a cover, so the candidate wins.
         */
        boolean prefer(JSONObject candidate,
                       JSONObject current,
                       String primaryUrl,
                       Map<String, Long> lastOpenedByUrl,
                       Map<String, String> coverByUrl) {
            String candidateUrl = candidate.optString("url");
            String currentUrl = current.optString("url");
            boolean candidatePrimary = candidateUrl.equals(primaryUrl);
            boolean currentPrimary = currentUrl.equals(primaryUrl);
            if (candidatePrimary != currentPrimary) {
                return candidatePrimary;
            }
            long candidateOpened = lastOpenedByUrl.getOrDefault(candidateUrl, 0L);
            long currentOpened = lastOpenedByUrl.getOrDefault(currentUrl, 0L);
            if (candidateOpened != currentOpened) {
                return candidateOpened > currentOpened;
            }
            boolean candidateCover = !coverByUrl.getOrDefault(candidateUrl, "").isEmpty();
            boolean currentCover = !coverByUrl.getOrDefault(currentUrl, "").isEmpty();
            if (candidateCover != currentCover) {
                return candidateCover;
            }
            return candidateUrl.compareTo(currentUrl) < 0;
        }
    }

    private LibraryWorkGroups() {
    }
}
