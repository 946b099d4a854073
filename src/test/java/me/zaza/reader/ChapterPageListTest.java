/*
 * Feeds ReaderSourcePages.parse a chapter page that holds an inline reader script and a bookmark
 * trigger element, using the chapter extraction rules of the current source. Checks the page
 * count, the normalised page addresses, the chapter URL and the sync id read from the bookmark.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chapter page of the built-in source becomes its page list under the manifest's rules. */
@RunWith(RobolectricTestRunner.class)
public class ChapterPageListTest {
    @Test
    public void readerScriptPagesAndBookmarkIdsAreRead() throws Exception {
        String chapter = "https://a.zazaza.me/some_title/vol2/10";
        // The first page's host is scheme-relative, the second's is plain http with a fragment on
        // its path, and the bookmark trigger carries external-id 42.
        String html = "<html><body><script>rm_h.readerInit(chapterInfo, ["
                + "['//img.example.org/','',\"a/1.jpg\",800,1200],"
                + "['http://img.example.org/','',\"a/2.jpg#top\",800,1200]], false, false, false);"
                + "</script><app-bookmark-menu-trigger external-id=\"42\" site-id=\"1\" type=\"MANGA\""
                + " vol=\"2\" num=\"10\"></app-bookmark-menu-trigger></body></html>";
        JSONObject result = ReaderSourcePages.parse(html, chapter,
                SourceRuntime.current().chapterExtractionJson());
        JSONArray pages = result.getJSONArray("pages");
        assertEquals(2, pages.length());
        // Scheme-relative and plain http page addresses are fetched over https, without fragment.
        assertEquals("https://img.example.org/a/1.jpg", pages.getJSONObject(0).getString("url"));
        assertEquals("https://img.example.org/a/2.jpg", pages.getJSONObject(1).getString("url"));
        // The result keeps the chapter address it was parsed from.
        assertEquals(chapter, result.getString("url"));
        // externalId is taken from the bookmark element's external-id attribute and read back as a
        // number.
        assertEquals(42, result.getJSONObject("syncMeta").getLong("externalId"));
    }
}
