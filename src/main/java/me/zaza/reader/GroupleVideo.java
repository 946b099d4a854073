/*
 * Turns a video episode page into a JSON description, then into playable stream URLs. episode
 * parses the page HTML once. It records sync metadata from a bookmark-progress tag and the iframe
 * player URLs found in the SUB_URLS script object. resolve later takes that JSON and fetches each
 * player page through get. It hands the body to streams, which pulls out direct video URLs
 * according to the player host. Every fetched URL must pass providerUrl and every returned URL
 * must pass streamUrl; both require https on the default port with no user info or fragment.
 */
package me.zaza.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupleVideo {
    /**
     * Result of resolving one player; referer is the player page URL the stream came from, while
     * quality and provider are display labels set by streams.
     */
    static final class Stream {
        final String url;
        final String referer;
        final String quality;
        final String provider;
        Stream(String url, String referer, String quality, String provider) {
            this.url = url;
            this.referer = referer;
            this.quality = quality;
            this.provider = provider;
        }
    }
    static JSONObject episode(String html, String url) throws Exception {
        GroupleSources.Site source = GroupleSources.forUrl(url);
        // Only pages that the source manifest treats as chapter URLs of a video source are
        // accepted, so anything else fails before the HTML is parsed.
        if (source == null || source.kind != ContentKind.VIDEO || !source.manifest().chapterUrl(url)) {
            throw new IOException("Нужна ссылка на видео");
        }
        JSONObject out = new JSONObject()
                .put("url", UrlPolicy.chapterUrl(url))
                .put("work", SyncPolicy.work(url))
                .put("sourceId", source.id)
                .put("contentKind", ContentKind.VIDEO.name());
        // Takes the first app-bookmark-progress tag whose site-id matches this source. Missing
        // numbers default to 0 and type defaults to MANGA. A non-numeric attribute throws
        // NumberFormatException out of episode.
        Matcher tags = ZazaSource.TAG.matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            if (!tag.startsWith("<app-bookmark-progress")) continue;
            Map<String, String> attrs = ZazaSource.attrs(tag);
            if (!source.siteId.equals(attrs.get("site-id"))) continue;
            out.put("syncMeta", new JSONObject()
                    .put("externalId", Long.parseLong(attrs.getOrDefault("external-id", "0")))
                    .put("siteId", source.siteId)
                    .put("type", attrs.getOrDefault("type", "MANGA"))
                    .put("vol", Double.parseDouble(attrs.getOrDefault("vol", "0")))
                    .put("num", Double.parseDouble(attrs.getOrDefault("num", "0"))));
            break;
        }
        // DOTALL lets the object span lines, and the non-greedy match ends at the first closing
        // brace followed by a semicolon.
        Matcher subUrls = Pattern.compile("window\\.SUB_URLS\\s*=\\s*(\\{.*?\\});", Pattern.DOTALL).matcher(html);
        JSONArray players = new JSONArray();
        if (subUrls.find()) {
            JSONObject studios = new JSONObject(subUrls.group(1));
            Iterator<String> keys = studios.keys();
            while (keys.hasNext()) {
                // Each value is an HTML fragment; only its first iframe is used, a
                // protocol-relative src gets https, and iframes on hosts outside providerUrl are
                // dropped.
                String studio = studios.optString(keys.next());
                Matcher iframes = Pattern.compile("(?is)<iframe\\b[^>]*>").matcher(studio);
                if (!iframes.find()) continue;
                String playerUrl = ZazaSource.attrs(iframes.group()).getOrDefault("src", "");
                if (playerUrl.startsWith("//")) playerUrl = "https:" + playerUrl;
                if (!providerUrl(playerUrl)) continue;
                players.put(new JSONObject().put("url", playerUrl).put("provider", URI.create(playerUrl).getHost()));
            }
        }
        // players is always present, and is empty when there is no SUB_URLS object or no accepted
        // iframe.
        out.put("players", players);
        return out;
    }

    /**
     * Tries players in order and returns the streams of the first player that yields any. An
     * IOException or JSONException on one player just moves on to the next, so an empty list means
     * every player failed or produced nothing.
     */
    static List<Stream> resolve(JSONObject episode) throws Exception {
        List<Stream> out = new ArrayList<>();
        JSONArray players = episode.optJSONArray("players");
        if (players == null) return out;
        List<String> ordered = new ArrayList<>();
        for (int i = 0; i < players.length(); i++) {
            ordered.add(players.getJSONObject(i).optString("url"));
        }
        // Mail.ru players are tried first
        ordered.sort(Comparator.comparingInt(value -> value.startsWith("https://my.mail.ru/") ? 0 : 1));
        for (String playerUrl : ordered) {
            // This check sits outside the try, so it escapes the catch below. An
            // InterruptedIOException thrown inside get is swallowed, but the interrupt flag stays
            // set and this line then throws on the next pass.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            try {
                String response = get(playerUrl);
                // The my.mail.ru player page only points at its metadata, so the metadataUrl
                // inside it is fetched as a second request and must stay on the same host.
                if (URI.create(playerUrl).getHost().equals("my.mail.ru")) {
                    String metadata = secure(jsonString(response, "metadataUrl"));
                    if (!providerUrl(metadata) || !URI.create(metadata).getHost().equals("my.mail.ru")) continue;
                    response = get(metadata);
                }
                out.addAll(streams(response, playerUrl));
                if (!out.isEmpty()) break;
            } catch (IOException | JSONException ignored) {}
        }
        return out;
    }

    /**
     * Picks a parser by player host. Each branch pulls candidate URLs from that host's response
     * format and passes them to add, which silently drops anything outside the allowed CDN
     * domains.
     */
    static List<Stream> streams(String response, String playerUrl) throws Exception {
        List<Stream> out = new ArrayList<>();
        String host = URI.create(playerUrl).getHost();
        if (host.equals("my.mail.ru")) {
            JSONObject metadata = new JSONObject(response);
            // Private videos yield an empty list, so resolve moves on to the next player.
            if (metadata.optBoolean("isPrivate")) return out;
            JSONArray videos = metadata.optJSONArray("videos");
            if (videos != null) for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.optJSONObject(i);
                if (video != null) add(out, video.optString("url"), playerUrl, video.optString("key"), "Mail");
            }
        } else if (host.equals("ok.ru")) {
            // The response is HTML, and every tag with data-options is tried. metadata inside
            // flashvars is itself a JSON string and is parsed a second time; bad JSON in one tag
            // only skips that tag.
            Matcher tags = ZazaSource.TAG.matcher(response);
            while (tags.find()) {
                String rawOptions = ZazaSource.attrs(tags.group()).get("data-options");
                if (rawOptions == null) continue;
                try {
                    JSONObject options = new JSONObject(rawOptions).optJSONObject("flashvars");
                    if (options == null) continue;
                    JSONObject metadata = new JSONObject(options.optString("metadata", "{}"));
                    JSONArray videos = metadata.optJSONArray("videos");
                    if (videos == null) continue;
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject video = videos.optJSONObject(i);
                        if (video != null) add(out, video.optString("url"), playerUrl, video.optString("name"), "OK");
                    }
                } catch (Exception ignored) {}
            }
        } else if (host.equals("iv.sibnet.ru")) {
            // Captures the first src in a player.src([{src: ...}]) call; the value may be relative
            // and is resolved against the player URL.
            Matcher source = Pattern.compile("player\\.src\\s*\\(\\s*\\[\\s*\\{\\s*src\\s*:\\s*[\"']([^\"']+)[\"']").matcher(response);
            if (source.find()) add(out, ZazaSource.resolve(playerUrl, source.group(1)), playerUrl, "MP4", "Sibnet");
        } else {
            // Array order sets list order, so 720p comes first and 1080p last.
            for (String quality : new String[]{"720", "480", "360", "240", "1080"}) {
                add(out, jsonString(response, "url" + quality), playerUrl, quality + "p", "VK");
            }
            // HLS is used only when no quality-specific URL was accepted.
            if (out.isEmpty()) add(out, jsonString(response, "hls"), playerUrl, "HLS", "VK");
        }
        return out;
    }
    /**
     * Upgrades to https before validating, so a plain http URL on an allowed domain is kept as its
     * https form.
     */
    static void add(List<Stream> out, String rawUrl, String referer, String quality, String provider) {
        String url = secure(rawUrl);
        if (streamUrl(url)) out.add(new Stream(url, referer, quality, provider));
    }
    static String jsonString(String value, String key) {
        Matcher match = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"(?:\\\\.|[^\"\\\\])*\")").matcher(value);
        if (!match.find()) return "";
        try { return new JSONArray("[" + match.group(1) + "]").getString(0); }
        catch (Exception ignored) { return ""; }
    }
    static String secure(String url) {
        if (url.startsWith("//")) return "https:" + url;
        return url.startsWith("http://") ? "https://" + url.substring(7) : url;
    }
    static boolean providerUrl(String url) {
        if (!https(url)) return false;
        String host = URI.create(url).getHost();
        return host.equals("my.mail.ru") || host.equals("ok.ru") || host.equals("vkvideo.ru")
                || host.equals("vk.com") || host.equals("iv.sibnet.ru");
    }
    static boolean streamUrl(String url) {
        if (!https(url)) return false;
        String host = URI.create(url).getHost();
        for (String domain : new String[]{"mail.ru", "mycdn.me", "okcdn.ru", "vkuser.net",
                "vkuseraudio.net", "userapi.com", "vkvideo.ru", "vkvideo.net", "sibnet.ru"}) {
            if (under(host, domain)) return true;
        }
        return false;
    }
    /**
     * The required dot blocks look-alike hosts: for mail.ru, cdn.mail.ru passes but notmail.ru
     * does not.
     */
    static boolean under(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
    /**
     * Malformed input makes URI.create throw, and a relative URL has a null scheme that throws on
     * equals; both reach the catch and give false.
     */
    static boolean https(String url) {
        try {
            URI uri = URI.create(url);
            return uri.getScheme().equals("https") && uri.getHost() != null && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Follows redirects by hand, at most four requests in all, and checks every hop with
     * providerUrl so a redirect cannot leave the allowed player hosts. If the fourth response is
     * still a redirect, the loop ends in the final IOException.
     */
    static String get(String url) throws IOException {
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!providerUrl(url)) throw new IOException("Неподдерживаемый плеер");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Sends the requested URL's own origin as Referer.
                connection.setRequestProperty("Referer", GroupleSources.origin(url) + "/");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    url = ZazaSource.resolve(url, connection.getHeaderField("Location"));
                    continue;
                }
                if (status != 200) throw new IOException("Плеер недоступен");
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        // Checked before writing, so the buffered body never exceeds 4 MiB.
                        if (output.size() + count > 4 * 1024 * 1024)
                            throw new IOException("Ответ плеера слишком большой");
                        output.write(buffer, 0, count);
                    }
                    // The body is always decoded as UTF-8, whatever the response headers say.
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                // Runs on every exit, including the continue after a redirect, so each hop's
                // connection is released.
                connection.disconnect();
            }
        }
        throw new IOException("Слишком много перенаправлений плеера");
    }
    private GroupleVideo() {}
}
