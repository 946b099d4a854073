/*
 * Parses, filters and re-serializes a public release history. Each accepted entry becomes a
 * Release with version, code, publish time, two changelogs, artifact hash and up to ten
 * screenshots bound to that artifact. parse validates the envelope, drops malformed or oversized
 * entries, sorts newest first and deduplicates. cached writes the kept releases back in the same
 * shape, so parsing the cached string again accepts them.
 */
package me.zaza.reader;

import com.talnotia.skazka.update.ReleaseNotes;
import com.talnotia.skazka.update.android.UpdateAdapter;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateHistory {
    static final String ENDPOINT = "https://releases.example/api/releases";
    static final int MAX_BYTES = 2 * 1024 * 1024;
    static final int MAX_RELEASES = 1000;

    static List<UpdateAdapter.Media> media(JSONObject item, String version, String artifactSha) {
        // Without a valid artifact hash, no screenshots are kept, because they could not be bound
        // to anything.
        if (!artifactSha.matches("[a-f0-9]{64}")) return List.of();
        JSONArray values = item.optJSONArray("screenshots");
        if (values == null) return List.of();
        List<UpdateAdapter.Media> result = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (int index = 0; index < values.length()
                && result.size() < 10; index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            String url = value.optString("url");
            String sha = value.optString("sha256");
            String bound = value.optString("artifactSha256");
            String locale = value.optString("locale", "");
            if (!artifactSha.equals(bound) || !sha.matches("[a-f0-9]{64}")
                    || !UpdateNotes.screenshotUrl(url, version) || urls.contains(url)) continue;
            try {
                // A URL that URI.create rejects is skipped and is not marked as seen.
                result.add(new UpdateAdapter.Media(URI.create(url), sha, artifactSha, locale));
                urls.add(url);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(result);
    }

    static JSONArray mediaJson(List<UpdateAdapter.Media> source) throws Exception {
        JSONArray result = new JSONArray();
        for (UpdateAdapter.Media value : source) {
            result.put(new JSONObject()
                    .put("url", value.uri().toString())
                    .put("sha256", value.sha256())
                    .put("artifactSha256", value.artifactSha256())
                    .put("locale", value.locale()));
        }
        return result;
    }

    static List<Release> parse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // Due to operator precedence, the envelope is rejected when audience is not "public" or
        // when "configured" is present and false; an absent "configured" is accepted.
        if (!"public".equals(object.optString("audience"))
                || object.has("configured") && !object.optBoolean("configured")) {
            throw new IOException("Invalid public release history");
        }
        // A missing "releases" array throws, failing the whole parse rather than returning an
        // empty list.
        JSONArray values = object.getJSONArray("releases");
        List<Release> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null || !"skazka-hub".equals(item.optString("appId"))
                    || !"public".equals(item.optString("channel"))) continue;
            String version = item.optString("versionName");
            long code = item.optLong("versionCode", 0);
            // The version name must start with a digit and be at most 64 characters; a missing
            // code defaults to 0, and negative codes are dropped.
            if (!version.matches("[0-9][0-9A-Za-z._-]{0,63}") || code < 0) continue;
            long published = 0;
            try {
                published = OffsetDateTime.parse(item.optString("publishedAt"))
                        .toInstant().toEpochMilli();
            } catch (RuntimeException ignored) {
                // Missing or malformed dates create an undated public entry, not a hidden release.
            }
            JSONObject changelog = item.optJSONObject("changelog");
            String ru = changelog == null ? "" : changelog.optString("ru");
            String en = changelog == null ? "" : changelog.optString("en");
            // An entry with an over-long changelog is dropped rather than truncated.
            if (ru.length() > 32000
                    || en.length() > 32000) continue;
            String artifact = item.optString("sha256");
            // An invalid artifact hash becomes an empty string; the release is still listed but
            // gets no screenshots.
            String validArtifact = artifact.matches("[a-f0-9]{64}") ? artifact : "";
            result.add(new Release(version, code, published, ru, en,
                    validArtifact, media(item, version, validArtifact)));
        }
        // Sorts by version code descending, then by publish time descending among equal codes.
        result.sort(Comparator.comparingLong((Release value) -> value.code).reversed()
                .thenComparing(Comparator.comparingLong((Release value) -> value.publishedAt).reversed()));
        // Keep only the first (newest) entry per version code and per version name.
        List<Release> unique = new ArrayList<>();
        Set<Long> codes = new HashSet<>();
        Set<String> versions = new HashSet<>();
        for (Release value : result) {
            // Code 0 is never used as a duplicate key, so such entries are deduplicated only by
            // name; for example, a later entry with code 5 is skipped after an earlier code 5
            // regardless of its name.
            if (value.code > 0 && codes.contains(value.code) || versions.contains(value.version)) continue;
            if (value.code > 0) codes.add(value.code);
            versions.add(value.version);
            unique.add(value);
            // Stops once MAX_RELEASES unique entries are kept, discarding the older remainder.
            if (unique.size() == MAX_RELEASES) break;
        }
        return List.copyOf(unique);
    }

    static String cached(List<Release> releases) throws Exception {
        JSONArray values = new JSONArray();
        for (Release release : releases) {
            values.put(new JSONObject()
                    .put("appId", "skazka-hub")
                    .put("channel", "public")
                    .put("versionName", release.version)
                    .put("versionCode", release.code)
                    .put("publishedAt", release.publishedAt > 0
                            ? Instant.ofEpochMilli(release.publishedAt).toString() : "")
                    .put("sha256", release.artifactSha256)
                    .put("screenshots", mediaJson(release.media))
                    .put("changelog", new JSONObject()
                            .put("ru", release.ru)
                            .put("en", release.en)));
        }
        return new JSONObject()
                .put("audience", "public")
                .put("releases", values)
                .toString();
    }

    /**
     * An immutable snapshot of one accepted release; the media list is copied, so later changes to
     * the source list do not affect it.
     */
    static final class Release {
        final String version;
        final long code;
        final long publishedAt;
        final String ru;
        final String en;
        final String artifactSha256;
        final List<UpdateAdapter.Media> media;

        Release(String version, long code, long publishedAt, String ru, String en,
                String artifactSha256, List<UpdateAdapter.Media> media) {
            this.version = version;
            this.code = code;
            this.publishedAt = publishedAt;
            this.ru = ru;
            this.en = en;
            this.artifactSha256 = artifactSha256;
            this.media = List.copyOf(media);
        }

        String notes(boolean english) {
            return ReleaseNotes.text(ru, en, english);
        }
    }
}
