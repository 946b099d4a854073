/*
 * Plain JVM tests, with no runner, of how sources classify and normalise URLs and turn search
 * answers and page HTML into work records. They cover the built-in source from
 * SourceRuntime.current, a manifest parsed from package rules, a family site from GroupleSources
 * and a declarative manifest built from SourceOtaRules. The last checks send SourceHtml and
 * SourceJsonProgram through text whose lower-cased form is longer than the original.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** How a source's manifest classifies its URLs and reads its search answers. */
public class SourceManifestRulesTest {
    /**
     * Work URL on the built-in source's host; the chapters, mirrors and search results in these
     * tests are built from it.
     */
    private static final String WORK = "https://a.zazaza.me/some_title";

    @Test
    public void readerLinksResolveToTheirWorkChapterAndOrder() {
        // A chapter with a volume segment, a chapter number, a query and a fragment, so every
        // normaliser has something to strip or keep.
        String chapter = WORK + "/vol2/10/?d=tok#page=3";
        // SyncPolicy.work cuts back to the work both from a chapter and from the work with a
        // trailing slash.
        assertEquals(WORK, SyncPolicy.work(chapter));
        assertEquals(WORK, SyncPolicy.work(WORK + "/"));
        // Trailing slashes and the query stay; only the fragment goes.
        assertEquals(WORK + "/vol2/10/?d=tok", UrlPolicy.chapterUrl(chapter));
        // From "/vol2/10" the point reads volume 2 and chapter 10; its key is the path alone,
        // without host, query or fragment.
        ReadOrder.Point point = ReadOrder.point(chapter);
        assertEquals("/some_title/vol2/10", point.key);
        assertEquals(WORK, point.work);
        // compareTo is used instead of equals so a difference in BigDecimal scale, such as 2
        // against 2.0, does not fail the check.
        assertEquals(0, new BigDecimal(2).compareTo(point.volume));
        assertEquals(0, new BigDecimal(10).compareTo(point.number));
        // Volume decides first: volume 1 chapter 10 comes before volume 2 chapter 1.
        assertTrue(ReadOrder.before(WORK + "/vol1/10", WORK + "/vol2/1"));

        SourceManifest manifest = SourceRuntime.current();
        assertTrue(manifest.workUrl(WORK));
        assertFalse(manifest.chapterUrl(WORK));
        // Site sections are not works, and a volume segment needs its prefix.
        assertFalse(manifest.workUrl("https://a.zazaza.me/internal"));
        assertFalse(manifest.chapterUrl(WORK + "/2/10"));
        // A work URL has no chapter part, so chapterUrl throws instead of returning it unchanged.
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.chapterUrl(WORK));
        // A host that is neither the source nor a registry mirror belongs to no source.
        assertNull(SourceAdapters.forUrl("https://mirror.example.org/some_title"));
        assertThrows(IllegalArgumentException.class,
                () -> SyncPolicy.work("https://mirror.example.org/some_title"));
    }

    @Test
    public void searchAnswersBecomeWorksOfTheSource() throws Exception {
        // The query is percent-encoded as UTF-8 with its space written as "+"; only the start of
        // the URL is compared.
        assertTrue(ZazaSource.searchUrl("ван пис").startsWith(
                "https://a.zazaza.me/search/suggestion?query=%D0%B2%D0%B0%D0%BD+"));
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("link", "/some_title").put("value", "Title")
                        .put("id", 42).put("kind", "manga").put("thumbnail", "/uploads/c.jpg"))
                .put(new JSONObject().put("link", "/internal/auth").put("value", "Login"))
                .put(new JSONObject().put("link", "/some_title/").put("value", "Again"))
                .put(new JSONObject().put("link", "/other").put("value", ""));
        JSONArray found = ZazaSource.search(new JSONObject().put("suggestions", rows).toString());
        // Only the first row survives: the others point to a site section, repeat the same work
        // with a trailing slash, or have an empty title.
        assertEquals(1, found.length());
        JSONObject work = found.getJSONObject(0);
        assertEquals(WORK, work.getString("url"));
        assertEquals("Title", work.getString("title"));
        // Relative link and thumbnail are resolved against the source's host; syncMeta carries the
        // row's id, this source's siteId "1" and the kind upper-cased.
        assertEquals("https://a.zazaza.me/uploads/c.jpg", work.getString("cover"));
        assertEquals(42, work.getJSONObject("syncMeta").getLong("externalId"));
        assertEquals("1", work.getJSONObject("syncMeta").getString("siteId"));
        assertEquals("MANGA", work.getJSONObject("syncMeta").getString("type"));
    }

    @Test
    public void pageTextAndLinksAreReadAsWritten() throws Exception {
        JSONObject work = ZazaSource.work("<h1>Title</h1><meta name=\"description\" content=\"About "
                + "&lt;br&gt; tags\"><div id=\"chapters-list\"></div>", WORK);
        // The meta content is unescaped once, so "&lt;br&gt;" ends up as the literal text "<br>"
        // and not as a tag.
        assertEquals("About <br> tags", work.getString("description"));
        // Lowercased, "İ" takes two characters; the script still ends where the page ends it.
        JSONArray rows = SourceHtml.select("<p>" + "İ".repeat(10) + "</p><script>x</script><p class=a>ok</p>",
                new JSONObject().put("tag", "p").put("class", "a"));
        // Only the paragraph with class a, after the script, matches; the first paragraph has no
        // class.
        assertEquals(1, rows.length());
        assertEquals("ok", rows.getJSONObject(0).getString("text"));
        // A resolve whose value holds a space is refused with Failure instead of producing a URL.
        assertThrows(SourceJsonProgram.Failure.class, () -> new SourceJsonProgram(new JSONObject()
                .put("op", "resolve").put("base", WORK + "/").put("value", "vol1 2"))
                .evaluate(new JSONObject()));
    }

    @Test
    public void packageRulesOverrideTheBuiltInOnesAndNeedAnHttpsOrigin() throws Exception {
        // Only canonicalBase, chapterSegments and connectTimeoutMs are given; id stays "zazaza"
        // and readTimeoutMs keeps 30000.
        SourceManifest manifest = SourceManifest.parse(new JSONObject()
                .put("canonicalBase", "https://b.zazaza.me/").put("chapterSegments", 2)
                .put("connectTimeoutMs", 5000));
        assertEquals("zazaza", manifest.id);
        // The trailing slash of the given base is dropped.
        assertEquals("https://b.zazaza.me", manifest.canonicalBase);
        assertEquals(5000, manifest.connectTimeoutMs);
        assertEquals(30000, manifest.readTimeoutMs);
        // With chapterSegments set to 2, "/show/series3" is a chapter of the work "/show", a shape
        // the built-in rules do not accept.
        assertTrue(manifest.chapterUrl("https://b.zazaza.me/show/series3"));
        assertEquals("https://b.zazaza.me/show", manifest.canonicalWork("https://b.zazaza.me/show/series3"));
        // Plain http, a path after the host and user info before it each make parse throw.
        for (String base : new String[]{"http://a.zazaza.me", "https://a.zazaza.me/path",
                "https://user@a.zazaza.me"}) {
            assertThrows(base, Exception.class,
                    () -> SourceManifest.parse(new JSONObject().put("canonicalBase", base)));
        }
    }

    @Test
    public void familySitesKeepTheirOwnOriginAndShape() {
        // A family site keeps its own host: its chapter shape works on its own origin but not on
        // the built-in source's host, for either manifest.
        SourceManifest video = GroupleSources.byId("doramatv").manifest();
        assertTrue(video.chapterUrl("https://m.doramatv.one/show/series12"));
        assertEquals("https://m.doramatv.one/show", SyncPolicy.work("https://m.doramatv.one/show/series12"));
        assertFalse(video.chapterUrl("https://a.zazaza.me/show/series12"));
        assertFalse(SourceRuntime.current().chapterUrl("https://a.zazaza.me/show/series12"));
        assertEquals("1", SourceRuntime.current().searchSiteIdValue);
        // Each site carries its own search site id: "1" for the built-in source, "5" for this one.
        assertEquals("5", video.searchSiteIdValue);
    }

    @Test
    public void otaRulesDecideEveryUrlQuestion() throws Exception {
        // The declarative manifest gets its origins, image hosts and path templates with {slug},
        // {volume} and {chapter} from the rules; the set names both hosts.
        SourceManifest manifest = SourceManifest.declarative("novels", new SourceOtaRules(
                new JSONObject().put("schema", 1)
                        .put("websiteOrigins", new JSONArray().put("https://novels.example.org"))
                        .put("imageHosts", new JSONArray().put("img.example.org"))
                        .put("contentKind", "TEXT").put("workPath", "/book/{slug}")
                        .put("chapterPath", "/book/{slug}/{volume}/{chapter}"),
                new HashSet<>(Arrays.asList("novels.example.org", "img.example.org")), false));
        String chapter = "https://novels.example.org/book/abc/2/15?x=1#f";
        assertTrue(manifest.workUrl("https://novels.example.org/book/abc"));
        assertTrue(manifest.chapterUrl(chapter));
        // canonicalChapter drops only the fragment, and canonicalWork keeps the path up to {slug}.
        assertEquals("https://novels.example.org/book/abc/2/15?x=1", manifest.canonicalChapter(chapter));
        assertEquals("https://novels.example.org/book/abc", manifest.canonicalWork(chapter));
        assertTrue(manifest.imageUrl("https://img.example.org/p.jpg"));
        // Only the listed image host counts for images, not the website origin.
        assertFalse(manifest.imageUrl("https://novels.example.org/p.jpg"));
        ReadOrder.Point point = manifest.readingPoint(chapter);
        assertEquals(0, new BigDecimal(15).compareTo(point.number));
        // Volume 2 and chapter 15 are read from the {volume} and {chapter} slots of the template.
        assertEquals(0, new BigDecimal(2).compareTo(point.volume));
        // The translation is the record's branch, else the chapter's query, else "default".
        assertEquals("7", manifest.publicationIdentity(chapter, new JSONObject().put("translationBranch", "7")));
        assertEquals("x=1", manifest.publicationIdentity(chapter, new JSONObject()));
        assertEquals("default", manifest.publicationIdentity(
                "https://novels.example.org/book/abc/2/15", new JSONObject()));
    }

    @Test
    public void htmlRulesFindTheElementAfterAScriptInTurkishText() throws Exception {
        // Each "İ" lower-cases to two characters; the scan must still resume after the script.
        Object rows = new com.talnotia.skazka.source.runtime.SourceJsonProgram(new JSONObject()
                .put("op", "htmlSelect").put("selector", new JSONObject().put("tag", "div").put("class", "t"))
                .put("value", new JSONObject().put("op", "get").put("path", new JSONArray().put("html"))))
                .evaluate(new JSONObject().put("html", "<p>İSTANBUL İZMİR İNEGÖL İSPARTA İĞDIR İZNİK İDİL</p>"
                        + "<script>x()</script><div class=\"t\">Bölüm 1</div>"));
        // The same scan through an htmlSelect program that reads the page from the input's "html"
        // key; the div after the script must still be found.
        assertEquals("Bölüm 1", ((JSONArray) rows).getJSONObject(0).getString("text"));
    }
}
