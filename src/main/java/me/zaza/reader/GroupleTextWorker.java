/*
 * Fetches and parses one book card from a text site for a fixed source id. It first checks that
 * the source is still connected and that the plan URL belongs to this same site and is a text
 * site. It then loads the page HTML with the WebView cookie for that URL and the configured user
 * agent, and parses it into a JSON card. Cancellation is checked before and after the network
 * call.
 */
package me.zaza.reader;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.InterruptedIOException;

import org.json.JSONObject;

final class GroupleTextWorker implements SourceDownloadWorker {
    final String id;

    GroupleTextWorker(String id) {
        this.id = id;
    }

    @Override
    public String sourceId() {
        return id;
    }

    @Override
    public ContentDownloadPlan.Route route() {
        return ContentDownloadPlan.Route.TEXT_SOURCE;
    }

    @Override
    public JSONObject fetch(Context context, ContentDownloadPlan plan,
                            Cancellation cancellation, Progress progress) throws Exception {
        SourceConnections.require(context, id);
        if (cancellation.cancelled()) throw new InterruptedIOException();
        GroupleSources.Site site = GroupleSources.forUrl(plan.url);
        // Rejects a URL that matches no known site, matches a different site id, or matches a site
        // that is not a text site.
        if (site == null || !site.id.equals(id) || site.kind != ContentKind.TEXT) {
            throw new IllegalArgumentException("Неверный источник книги");
        }
        String cookie = CookieManager.getInstance().getCookie(plan.url);
        String agent = AppSettings.prefs(context).getString(
                "userAgent", InstalledVersion.sourceUserAgent(context));
        String html = SourceHttp.text(plan.url, cookie, agent);
        if (cancellation.cancelled()) throw new InterruptedIOException();
        // Connection is checked again after the request, so a source switched off during the
        // download fails instead of returning a card.
        SourceConnections.require(context, id);
        JSONObject card = GroupleBook.parse(html, plan.url);
        // The page arrives as one piece, so progress jumps straight to done, with done and total
        // both equal to the HTML length.
        progress.update(html.length(), html.length());
        return card;
    }
}
