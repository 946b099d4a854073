package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentCacheClient {
    static final long MAX_BYTES = 1024L * 1024L * 1024L;
    static final int JOB_ID = 5458755;
    static final String PREFS = "content-cache-outbox-v1";
    private final Context context;

    private final SkazkaAccountStore account;

    ContentCacheClient(Context context) {
        this.context = context.getApplicationContext();
        account = new SkazkaAccountStore(this.context);
    }

    static String sourceId(String url) {
        GroupleSources.Site site = GroupleSources.forUrl(url);
        if (site == null) throw new IllegalArgumentException("Неподдерживаемый источник кэша");
        return site.id;
    }

    static String chapterKey(String url) throws Exception { return UrlPolicy.chapterUrl(url); }
    static String workKey(String url) { return SyncPolicy.work(url); }
    static String localWorkTitle(Context context, String chapterUrl) {
        try {
            return new LocalState(context)
                    .get("work:" + workKey(chapterUrl)).optString("title", "");
        } catch (Exception e) { return ""; }
    }

    static JSONObject requestMeta(Context context, JSONObject source) throws Exception {
        String url = UrlPolicy.chapterUrl(source.getString("url"));
        String workTitle = source.optString("workTitle", "");
        if (workTitle.trim().isEmpty()) workTitle = localWorkTitle(context, url);
        JSONObject metadata = new JSONObject()
                .put("sourceId", sourceId(url))
                .put("sourceWorkKey", workKey(url))
                .put("workTitle", workTitle)
                .put("chapterKey", chapterKey(url))
                .put("chapterTitle", source.optString("title", "Глава"))
                .put("sourceUrl", url);
        JSONArray pages = source.optJSONArray("pages");
        if (pages != null && pages.length() > 0) metadata.put("pageCount", pages.length());
        return metadata;
    }

    private static String metaHeader(JSONObject metadata) {
        return Base64.encodeToString(
                metadata.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String safe(String value, int maximum) {
        if (value == null) return "";
        String normalized = value.replaceAll("[\\r\\n\\u0000-\\u001f]", " ").trim();
        return normalized.length() > maximum ? normalized.substring(0, maximum) : normalized;
    }

    private HttpURLConnection open(String route, String method) throws Exception {
        String base = account.sessionBase();
        String token = account.token();
        if (!account.isSignedIn() || base.isEmpty() || token.isEmpty()) {
            throw new IOException("Skazka account unavailable");
        }
        URL trusted = new URL(base);
        if (!"https".equalsIgnoreCase(trusted.getProtocol()) || trusted.getUserInfo() != null) {
            throw new IOException("Invalid Skazka endpoint");
        }
        URL endpoint = new URL(base.replaceAll("/+$", "") + route);
        if (!endpoint.getHost().equalsIgnoreCase(trusted.getHost())
                || !endpoint.getProtocol().equalsIgnoreCase(trusted.getProtocol())) {
            throw new IOException("Invalid Skazka route");
        }
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(180_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json, application/vnd.skazkahub.chapter");
        connection.setRequestProperty("User-Agent",
                "Skazka-Hub/" + safe(InstalledVersion.name(context), 72) + " Android");
        return connection;
    }

    private static byte[] readLimited(InputStream input, int maximum) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             InputStream stream = input) {
            byte[] buffer = new byte[8192];
            int total = 0, read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > maximum) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static JSONObject json(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        JSONObject response = new JSONObject(new String(
                readLimited(stream, 256 * 1024), StandardCharsets.UTF_8));
        if (status < 200 || status >= 300) throw new IOException(response.optString("error", "HTTP " + status));
        return response;
    }

    private static String query(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    JSONObject resolve(JSONObject chapter) throws Exception {
        String url = UrlPolicy.chapterUrl(chapter.getString("url"));
        return resolveKey(sourceId(url), chapterKey(url));
    }

    private JSONObject resolveKey(String sourceId, String chapterKey) throws Exception {
        checkTransfer();
        HttpURLConnection connection = open("/api/content-cache/resolve?sourceId="
                + query(sourceId) + "&chapterKey=" + query(chapterKey), "GET");
        try (DownloadNetwork.Transfer transfer = DownloadNetwork.track(context, connection)) {
            checkTransfer();
            return json(connection);
        }
    }

    private void checkTransfer() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cached download cancelled");
        }
        DownloadNetwork.require(context);
    }

    JSONObject tryRestore(ChapterStore store, JSONObject chapter, ChapterStore.Progress progress) {
        if (Thread.currentThread().isInterrupted() || !account.isSignedIn()) return null;
        File download = null;
        try {
            checkTransfer();
            JSONObject resolved = resolve(chapter);
            if (!resolved.optBoolean("available") || resolved.optBoolean("stale")) return null;
            JSONObject version = resolved.optJSONObject("version");
            if (version == null) return null;
            String versionId = version.getString("id");
            String sha256 = version.getString("sha256");
            long size = version.getLong("sizeBytes");
            if (!sha256.matches("[a-f0-9]{64}") || size < 1 || size > MAX_BYTES) return null;
            checkTransfer();
            File parent = new File(context.getCacheDir(), "content-cache");
            parent.mkdirs();
            download = File.createTempFile("chapter-", ".gch", parent);
            HttpURLConnection connection = open("/api/content-cache/blob/" + query(versionId), "GET");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0;
            try (DownloadNetwork.Transfer transfer = DownloadNetwork.track(context, connection)) {
                checkTransfer();
                if (connection.getResponseCode() != 200) return null;
                String headerSha = connection.getHeaderField("X-Content-Sha256");
                if (headerSha == null || !headerSha.equalsIgnoreCase(sha256)) {
                    throw new IOException("Content hash header mismatch");
                }
                try (InputStream input = connection.getInputStream();
                        OutputStream output = new BufferedOutputStream(new FileOutputStream(download), 131_072)) {
                    byte[] buffer = new byte[131_072];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkTransfer();
                        written += read;
                        if (written > size || written > MAX_BYTES) {
                            throw new IOException("Cached chapter too large");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
            }
            checkTransfer();
            if (written != size || !hex(digest.digest()).equals(sha256)) {
                throw new IOException("Cached chapter checksum mismatch");
            }
            return ChapterCacheBundle.install(context, store, chapter, download, progress);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (download != null) download.delete();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    boolean upload(JSONObject chapter) throws Exception {
        if (!account.isSignedIn()) return false;
        String chapterId = chapter.getString("id");
        File folder = new ChapterStore(context).folder(chapterId);
        if (!new File(folder, "chapter.json").isFile()) return true;
        File parent = new File(context.getCacheDir(), "content-cache-outgoing");
        parent.mkdirs();
        File bundle = File.createTempFile("upload-", ".gch", parent);
        try {
            ChapterCacheBundle.Result result = ChapterCacheBundle.create(
                    context, chapter, folder, bundle);
            JSONObject metadata = requestMeta(context, chapter);
            HttpURLConnection connection = open("/api/content-cache/ingest", "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/vnd.skazkahub.chapter; version=1");
            connection.setRequestProperty("X-Content-Sha256", result.sha256);
            connection.setRequestProperty("X-Content-Metadata-B64", metaHeader(metadata));
            connection.setFixedLengthStreamingMode(result.sizeBytes);
            try (OutputStream output = new BufferedOutputStream(connection.getOutputStream(), 131_072);
                 InputStream input = new BufferedInputStream(new FileInputStream(bundle), 131_072)) {
                byte[] buffer = new byte[131_072];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            JSONObject response = json(connection);
            connection.disconnect();
            return response.optBoolean("ok");
        } finally {
            bundle.delete();
        }
    }

    static void enqueueUpload(Context context, JSONObject chapter) {
        try {
            String id = chapter.optString("id");
            if (id.isEmpty()) return;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("pending:" + id, chapter.toString()).apply();
            schedule(context);
        } catch (Exception ignored) { }
    }

    static List<JSONObject> pending(Context context, int limit) {
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!entry.getKey().startsWith("pending:") || !(entry.getValue() instanceof String)) continue;
            try {
                result.add(new JSONObject((String) entry.getValue()));
                if (result.size() >= limit) break;
            } catch (Exception ignored) { }
        }
        return result;
    }

    static void completed(Context context, String chapterId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("pending:" + chapterId).apply();
    }

    static boolean hasPending(Context context) {
        for (String key : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().keySet()) {
            if (key.startsWith("pending:")) return true;
        }
        return false;
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, ContentCacheUploadJob.class))
                .setPersisted(true)
                .setMinimumLatency(3_000)
                .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        builder.setRequiredNetworkType(AppSettings.prefs(context)
                .getBoolean("downloadWifiOnly", false)
                ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
        scheduler.schedule(builder.build());
    }
}
