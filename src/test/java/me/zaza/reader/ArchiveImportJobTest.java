/*
 * Drives archive import two ways under Robolectric with native graphics, so PNG pages decode to
 * real widths: through the app's screens via Host, tapping from the launcher activity into storage
 * settings and answering the document picker with a test file, and directly through
 * ArchiveImport.importUri. Each archive is built in a temporary folder from entry names paired
 * with PNG widths or text. The second test also covers a repeat import of the same bytes, which
 * returns the first chapter and clears the work's hidden flag in LocalState.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A CBZ picked from the storage settings becomes one local image chapter and a library work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveImportJobTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importedArchiveOpensAsALibraryWork() throws Exception {
        // p10 is 8 px wide and p2 is 4 px, so page widths reveal the order; ComicInfo supplies the
        // series and the number 5.
        File cbz = archive("Vol 1.cbz", "p10.png", 8, "p2.png", 4,
                "ComicInfo.xml", "<ComicInfo><Series>Test Series</Series><Number>5</Number></ComicInfo>");
        // The taps follow the app's visible texts, partly in Russian, from the launcher screen to
        // the import action.
        MainActivity a = (MainActivity) Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.tap("Меню");
        Host.tapItem("Settings");
        Host.tap("Storage and CBZ");
        Host.tap("Импортировать CBZ или ZIP");
        // The import action must start ACTION_OPEN_DOCUMENT for a result; Host.pick then answers
        // that pending request with the archive.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        Host.pick(a, cbz);

        // Waits until the series title is on screen, meaning the import has finished.
        Host.waitFor("Test Series");
        assertEquals("Архив добавлен в библиотеку", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts().contains("В библиотеке · Читаю"));
        // The store holds only this chapter, since each Robolectric test starts with fresh app
        // data.
        JSONObject chapter = a.store.list().get(0);
        assertEquals("Глава 5", chapter.getString("title"));
        // Pages follow the natural order of their names: p2 before p10.
        JSONArray pages = chapter.getJSONArray("pages");
        // Widths 4 then 8 show p2 sorts before p10, where plain string order would put p10 first.
        assertEquals(4, pages.getJSONObject(0).getInt("width"));
        assertEquals(8, pages.getJSONObject(1).getInt("width"));
        // The chapter's work field keys the work record in LocalState as "work:" plus that id.
        JSONObject work = new LocalState(a).get("work:" + chapter.getString("work"));
        assertTrue(work.getBoolean("libraryMember"));
        assertEquals("Test Series", work.getString("title"));
    }

    @Test
    public void unsafeArchivesAreRefusedAndTheSameBytesAreStoredOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChapterStore store = new ChapterStore(context);
        // Each row is a display name, its single entry name and the expected message: a wrong
        // extension, a path that climbs out, and an entry that is not an image.
        String[][] refused = {
                {"book.pdf", "p1.png", "Выберите CBZ или ZIP"},
                {"book.cbz", "../p1.png", "Недопустимый путь в архиве"},
                {"book.zip", "notes.txt", "Неизвестный файл в архиве"}};
        for (String[] example : refused) {
            // The file on disk gets a suffix, so the name whose extension is checked is the one
            // passed to importUri.
            File file = archive(example[0] + "-" + example[1].length(), example[1], 4);
            try {
                ArchiveImport.importUri(context, Uri.fromFile(file), example[0]);
                fail(example[1]);
            } catch (Exception expected) {
                assertEquals(example[2], expected.getMessage());
            }
        }
        // No refused archive leaves a chapter behind.
        assertTrue(store.list().isEmpty());

        File book = archive("same.cbz", "p1.png", 4);
        JSONObject first = ArchiveImport.importUri(context, Uri.fromFile(book), "same.cbz");
        LocalState state = new LocalState(context);
        String key = "work:" + first.getString("work");
        // Marks the work hidden by setting hiddenFromLibrary on its stored record.
        state.put(key, state.get(key).put("hiddenFromLibrary", true));
        // Importing the same bytes again returns the stored chapter and shows the work again.
        JSONObject again = ArchiveImport.importUri(context, Uri.fromFile(book), "copy.cbz");
        // Same bytes under a different display name give the same chapter id and no second
        // chapter, so identity follows content, not name.
        assertEquals(first.getString("id"), again.getString("id"));
        assertEquals(1, store.list().size());
        assertNull(state.get(key).opt("hiddenFromLibrary"));
    }

    /** Writes a zip named name; pairs of (entry, PNG width) or (entry, text). */
    private File archive(String name, Object... entries) throws Exception {
        // newFile throws if the name already exists in the folder, so each call needs a distinct
        // name.
        File file = folder.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // entries must have an even length; an odd count would read past its end.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // An Integer becomes a PNG of that width and height 6; any other value must be a
                // String, written as UTF-8 text.
                if (entries[i + 1] instanceof Integer) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    Bitmap.createBitmap((Integer) entries[i + 1], 6, Bitmap.Config.ARGB_8888)
                            .compress(Bitmap.CompressFormat.PNG, 100, png);
                    zip.write(png.toByteArray());
                } else zip.write(((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
