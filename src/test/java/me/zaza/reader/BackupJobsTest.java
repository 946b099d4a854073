/*
 * Drives the real app through Host under Robolectric. It seeds one library work in LocalState,
 * creates a Recovery Key on the Backups screen, and saves a protected copy to a file picked in the
 * test. It then deletes the work record and restores that copy. The saved file must start with the
 * SKB1 magic, must not hold the title as plain bytes, and must bring the work back as a library
 * member.
 */
package me.zaza.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A protected .skb copy saved to a chosen file brings the library back after it was lost. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * Kept as a field so each Host.pick call answers the picker of the activity that was launched.
     */
    Activity activity;

    @Test
    public void protectedCopySavedToAFileRestoresTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalState state = new LocalState(app);
        String url = "https://a.zazaza.me/naruto";
        state.catalog(new JSONObject().put("url", url).put("title", "Naruto").put("chapters", new JSONArray()));
        state.member(url);
        activity = Host.start(Host.launcher());
        // The taps use the Russian UI labels: skip the first screen, open the menu, then the
        // Backups item.
        Host.tap("Пропустить");
        Host.tap("Меню");
        Host.tapItem("Backups");
        // A protected copy needs a Recovery Key first, so one is created and its dialog is closed
        // before saving.
        Host.tap("Создать Recovery Key");
        Host.waitFor("Новый Recovery Key");
        Host.tap("Закрыть");

        File copy = new File(app.getFilesDir(), "SkazkaHub.skb");
        Host.tap("Сохранить стандартную защищённую копию (.skb)");
        // Host.pick answers the file picker with the given file, so the copy lands at a path the
        // test can read.
        Host.pick(activity, copy);
        Host.waitFor("Готово · Защищённая копия сохранена и проверена");
        byte[] saved = Files.readAllBytes(copy.toPath());
        assertArrayEquals("SKB1".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(saved, 4));
        // ISO-8859-1 maps each byte to one char, so this search looks at the raw file bytes for
        // the title.
        assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("Naruto"));

        // Removing the work record stands for the library entry being lost before the restore.
        state.remove("work:" + url);
        Host.tap("Восстановить стандартную защищённую копию (.skb)");
        Host.pick(activity, copy);
        Host.waitFor("Восстановить копию?");
        Host.tap("Восстановить");
        // The restore must report exactly one added entry, the work removed above.
        Host.waitFor("Готово · Добавлено записей: 1");
        assertTrue(state.get("work:" + url).optBoolean("libraryMember"));
    }

    /** The result banner is process-wide state; cleared so it does not take room on later tests' screens. */
    @After
    public void dismissResult() {
        BackupOperation.dismiss();
    }
}
