/*
 * Builds one downloaded chapter folder and one library record by hand, seals them in an encrypted
 * full backup with a fresh key, removes both and restores them. A restore with a different key
 * must throw and bring nothing back. The right key must bring back the chapter's page bytes and
 * the record, and count them in the result. A second restore, with everything already present,
 * must count the chapter as kept and leave the changed page file as it is.
 */
package me.zaza.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A full protected copy brings back missing downloaded chapters and library records. */
@RunWith(RobolectricTestRunner.class)
public class FullBackupArchiveTest {
    private static final String WORK = "https://a.zazaza.me/some_title";

    @Test
    public void restoresMissingChaptersAndRecordsOnlyWithItsKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = WORK + "/vol1/1";
        // The chapter folder's location derives from its URL through ChapterStore.id.
        String id = ChapterStore.id(url);
        ChapterStore store = new ChapterStore(context);
        File folder = store.folder(id);
        assertTrue(folder.mkdirs());
        byte[] page = "page-bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "0000.img").toPath(), page);
        // chapter.json is written directly, describing the single 10×20 page file 0000.img.
        Files.write(new File(folder, "chapter.json").toPath(), new JSONObject().put("id", id).put("url", url)
                .put("title", "Глава 1").put("savedAt", 1L).put("pages", new JSONArray()
                        .put(new JSONObject().put("name", "0000.img").put("width", 10).put("height", 20)))
                .toString().getBytes(StandardCharsets.UTF_8));
        LocalState state = new LocalState(context);
        state.put("work:" + WORK, new JSONObject().put("url", WORK).put("title", "Some title")
                .put("libraryMember", true));

        String key = BackupCrypto.generateKey();
        File plain = FullBackupArchive.create(context);
        File sealed = BackupCrypto.encryptFile(context.getCacheDir(), plain, key);
        // The plain archive is deleted, so only the sealed copy can supply the data to restore.
        assertTrue(plain.delete());
        ChapterStore.remove(folder);
        state.remove("work:" + WORK);

        // A freshly generated key differs from the sealing key, so decrypting fails with
        // IOException.
        assertThrows(IOException.class,
                () -> FullBackupArchive.restoreEncrypted(context, sealed, BackupCrypto.generateKey()));
        // The failed attempt must not have restored the chapter.
        assertNull(store.find(id));

        FullBackupArchive.Result result = FullBackupArchive.restoreEncrypted(context, sealed, key);
        assertEquals(1, result.imageChapters);
        assertNotNull(store.find(id));
        // The page comes back byte for byte.
        assertArrayEquals(page, Files.readAllBytes(new File(folder, "0000.img").toPath()));
        assertEquals("Some title", state.get("work:" + WORK).optString("title"));
        assertTrue(result.summary().startsWith("Добавлено записей: " + result.records + " · глав: 1"));

        // A second restore finds everything present and overwrites nothing.
        Files.write(new File(folder, "0000.img").toPath(), "newer".getBytes(StandardCharsets.UTF_8));
        FullBackupArchive.Result again = FullBackupArchive.restoreEncrypted(context, sealed, key);
        assertEquals(0, again.imageChapters);
        assertEquals(1, again.kept);
        // The newer bytes survive, so the present chapter was not overwritten.
        assertEquals("newer", new String(Files.readAllBytes(new File(folder, "0000.img").toPath()), StandardCharsets.UTF_8));
    }
}
