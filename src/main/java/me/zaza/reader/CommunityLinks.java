/*
 * Supplies the community channel and feedback links and opens them. load reads candidate links
 * from the current RuntimePack, but only when one exists and its signedCommunityLinks feature is
 * on, and keeps only links that pass the telegram URL check. open runs that lookup on one
 * background thread and adds an encoded app version to the feedback link. It then opens the link,
 * or shows a toast, on the UI thread.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CommunityLinks {
    static final String CHANNEL = "telegramChannel";
    static final String FEEDBACK = "telegramFeedback";
    /**
     * A single shared background thread, so lookups from repeated taps run one after another.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Always returns an object with schema 1. Link keys are added only when the pack supplies a
     * non-empty value that telegram accepts.
     */
    static JSONObject load(Context context) {
        JSONObject links = new JSONObject();
        try { links.put("schema", 1); } catch (Exception ignored) {}
        RuntimePack pack = RuntimePackManager.get(context);
        if (pack == null || !pack.feature("signedCommunityLinks", true)) return links;
        for (String key : new String[]{CHANNEL, FEEDBACK}) {
            String value = pack.communityLink(key);
            if (!value.isEmpty() && telegram(value)) {
                try { links.put(key, value); } catch (Exception ignored) {}
            }
        }
        return links;
    }

    static boolean telegram(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null ||
                uri.getPort() != -1 || uri.getFragment() != null) {
                return false;
            }
            String host = uri.getHost();
            if (host == null || !host.equalsIgnoreCase("t.me") && !host.equalsIgnoreCase("telegram.me")) {
                return false;
            }
            String path = uri.getRawPath();
            return path != null && path.length() > 1 && !path.contains("/../");
        } catch (Exception error) { return false; }
    }

    /**
     * Adds start=v_ followed by the Base64URL of the version, which is trimmed and cut to 36
     * characters. Returns base unchanged when the version is empty or equals the fixed unavailable
     * text.
     */
    static String withFeedbackVersion(Context context, String base) {
        String version = InstalledVersion.name(context).trim();
        if (version.isEmpty() || "версия недоступна".equals(version)) return base;
        String safe = version.length() > 36 ? version.substring(0, 36) : version;
        String encoded = Base64.encodeToString(
            safe.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP |
                Base64.NO_PADDING
        );
        // Base64URL для полезной нагрузки /start использует только A-Z, a-z, 0-9, '-' и '_'.
        if (encoded.isEmpty()) return base;
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("start", "v_" + encoded)
            .build().toString();
    }

    static void open(MainActivity activity, String key) {
        // The lookup reads the runtime pack, so it runs on IO, and the result goes back through
        // runOnUiThread.
        IO.execute(() -> {
            String link = "";
            String raw = null;
            try {
                raw = load(activity).optString(key, "").trim();
            } catch (Exception ignored) {}
            if (raw != null) {
                try {
                    if (telegram(raw)) link = FEEDBACK.equals(key) ? withFeedbackVersion(activity, raw) : raw;
                } catch (Exception error) {
                    // Without the version parameter the plain link is still usable.
                    link = raw;
                }
            }
            String finalLink = link;
            activity.runOnUiThread(() -> {
                // The activity may have been destroyed while the background lookup ran.
                if (activity.isDestroyed()) return;
                if (finalLink.isEmpty()) {
                    activity.toast("Ссылка Telegram пока не опубликована");
                } else {
                    try { SkazkaWebSurface.openHttps(activity, finalLink); }
                    catch (RuntimeException error) { activity.toast("Не удалось открыть Telegram"); }
                }
            });
        });
    }

    private CommunityLinks() {}
}
