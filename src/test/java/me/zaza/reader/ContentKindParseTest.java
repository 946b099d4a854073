package me.zaza.reader;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** Stored kind names decide how a page is drawn, whatever their case; other words do not. */
public class ContentKindParseTest {
    @Test
    public void storedNamesInAnyCaseChooseTheRenderer() throws Exception {
        assertEquals(ContentEngine.Renderer.MIXED,
                ContentEngine.rendererFor(new JSONObject().put("contentKind", " mixed ")));
        assertEquals(ContentEngine.Renderer.MEDIA,
                ContentEngine.rendererFor(new JSONObject().put("contentType", "Audio")));
        assertEquals(ContentEngine.Renderer.IMAGE,
                ContentEngine.rendererFor(new JSONObject().put("contentKind", "IMAGE")));
        // A word that names no kind is no explicit kind: the page's own evidence decides.
        assertEquals(ContentEngine.Renderer.TEXT, ContentEngine.rendererFor(
                new JSONObject().put("contentKind", "novel").put("text", "Глава")));
        assertEquals(ContentEngine.Renderer.UNSUPPORTED,
                ContentEngine.rendererFor(new JSONObject().put("contentKind", "image/png")));
    }

    @Test
    public void parseGivesUnknownForAnythingElse() {
        assertEquals(ContentKind.VIDEO, ContentKind.parse("video"));
        assertEquals(ContentKind.UNKNOWN, ContentKind.parse(null));
        assertEquals(ContentKind.UNKNOWN, ContentKind.parse(""));
        assertEquals(ContentKind.UNKNOWN, ContentKind.parse("manga"));
    }
}
