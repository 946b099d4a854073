/*
 * The browser's part for the start command's `browse` input and the tests: takes the last https page
 * that the app opened (a VIEW or custom-tab intent, SkazkaWebSurface), fetches it through the JVM's
 * HTTPS (the stand-ins' proxy after Stubs.start()), follows its redirects, and hands a final
 * skazkahub:// location back to the app as a VIEW intent resolved through the manifest, as a browser
 * does; Host.follow runs the activity that link opens. A final https page is kept in `page` (its
 * text) and `url`.
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;

final class Browser {
    private Browser() {}

    /** The last page the browser showed (its text) and its address. */
    static String page = "", url = "";

    /** Browses the app's last opened https page; returns the activity in front afterwards. */
    static Activity browse(Activity activity) throws Exception {
        // The app may open the page after work on its own threads (e.g. the sign-in's discovery): at most 5 s.
        Host.within(5000, () -> https(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()));
        Intent opened;
        do {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (opened == null) throw new IllegalStateException("the app opened no https page");
        } while (!https(opened));
        String location = opened.getData().toString();
        for (int hop = 0; hop < 10 && location.startsWith("https:"); hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) Browser");
            int status = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            if (status / 100 == 3 && next != null) {
                location = next.startsWith("skazkahub:") ? next : new URL(new URL(location), next).toString();
                continue;
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            url = location;
            System.out.println("browser: " + status + " " + location);
            return activity;
        }
        if (!location.startsWith("skazkahub:")) {
            System.out.println("browser: stops at " + location);
            return activity;
        }
        System.out.println("browser: hands back " + location);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Host.follow(activity, view);
    }

    private static boolean https(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && "https".equals(intent.getData().getScheme());
    }
}
