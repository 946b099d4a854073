/*
 * Drives the running app through Host as a user would, against works written straight into
 * LocalState before Host.start, and checks both what the work card shows and what the store holds
 * afterwards. Each test taps past the opening screen with "Пропустить" before it reaches the
 * library or the card. The tests cover the card's progress line, adding a work to the library with
 * a reading status and a new collection, and saving and then resetting hand-edited title and
 * genres.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The work card, its library organisation and hand-edited metadata. */
@RunWith(RobolectricTestRunner.class)
public class WorkCardJobsTest {
    static final String URL = "https://a.zazaza.me/naruto";

    /** Stores the work as the catalog refresh does; a member also as "add to library" does. */
    static LocalState seed(boolean member) throws Exception {
        // Opens the same application storage the app reads once Host.start runs, so the seed must
        // come before the start.
        LocalState db = new LocalState(RuntimeEnvironment.getApplication());
        JSONArray chapters = new JSONArray();
        // Three chapters give the "0 из 3" on the card, since nothing is put in history.
        for (int i = 1; i <= 3; i++) chapters.put(new JSONObject().put("url", URL + "/vol1/" + i).put("title", "Chapter " + i));
        db.catalog(new JSONObject().put("url", URL).put("title", "Naruto").put("description", "A ninja story.")
                .put("genres", new JSONArray().put("action")).put("chapters", chapters));
        // Without this the work exists only as a catalog record and the card shows it as outside
        // the library.
        if (member) db.member(URL);
        return db;
    }

    @Test
    public void libraryCardOpensTheWorkWithProgressAndChapters() throws Exception {
        seed(true);
        Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.waitFor("Naruto");
        Host.tap("Naruto");
        Host.waitFor("Прочитано 0 из 3 глав");
        List<String> card = Host.texts();
        assertTrue(card.toString(), card.containsAll(List.of("Naruto", "В библиотеке · Без категории", "A ninja story.", "Открыть главы")));
        Host.tap("Главы");
        Host.waitFor("Глава 3");
    }

    @Test
    public void workWithOnlyLocalReadingProgressOffersToContinue() throws Exception {
        // This work has no catalog record, only a stored work entry and one history row, so the
        // card's progress can come only from that row.
        String work = ArchiveImport.PREFIX + "a".repeat(64);
        LocalState db = new LocalState(RuntimeEnvironment.getApplication());
        db.put("work:" + work, new JSONObject().put("url", work).put("title", "Notes").put("libraryMember", true));
        db.put("history:t1", ContentProgress.text("t1", 37, 120, false).toJson()
                .put("url", work + "/chapter/1").put("work", work).put("title", "Глава").put("readAt", System.currentTimeMillis()));
        Activity a = Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.waitFor("Notes");
        Host.tap("Notes");
        // The 37 and 120 given to ContentProgress.text come to 30.8, shown on the card as 31 %.
        Host.waitFor("Текст · 31 %");
        // The primary button is found by its view tag rather than its text, so the assertion
        // checks the label itself.
        assertEquals("Продолжить", ((TextView) a.getWindow().getDecorView().findViewWithTag("hub:work-primary")).getText().toString());
    }

    @Test
    public void workIsAddedGivenAStatusAndPutInANewCollection() throws Exception {
        LocalState db = seed(false);
        MainActivity a = (MainActivity) Host.start(Host.launcher());
        Host.tap("Пропустить");
        // The card opens as the catalog opens a result (catalog.open); the work is not in the library yet.
        a.catalog.open(new JSONObject().put("url", URL).put("title", "Naruto"));
        Host.waitFor("Не в библиотеке · Без категории");
        Host.tap("Добавить в библиотеку");
        Host.waitFor("В библиотеке · Без категории");

        Host.tap("Действия с произведением ▾");
        Host.tap("Категория и списки");
        Host.tap("Статус чтения");
        Host.tapItem("Прочитано");
        Host.waitFor("В библиотеке · Прочитано");

        Host.tap("Действия с произведением ▾");
        Host.tap("Категория и списки");
        Host.tap("Новая коллекция");
        Host.type("Favs");
        Host.tap("Добавить");
        // Waits until the collection is stored, so the reads below do not run before the write.
        Host.until("no collection stored", () -> db.get("work:" + URL).optJSONArray("userCategories") != null);
        JSONObject work = db.get("work:" + URL);
        assertTrue(work.getBoolean("libraryMember"));
        assertEquals("Прочитано", work.getString("category"));
        // The status set earlier stays in "category", and the new collection is the only entry in
        // "userCategories".
        assertEquals("[\"Favs\"]", work.getJSONArray("userCategories").toString());
    }

    @Test
    public void metadataFixShowsOnTheCardAndCanBeReset() throws Exception {
        LocalState db = seed(true);
        Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.waitFor("Naruto");
        Host.tap("Naruto");
        Host.waitFor("Сведения о произведении");
        Host.tap("Сведения о произведении");
        Host.tap("Исправить метаданные");
        // The edit fields are found by the text they show when the dialog opens.
        field("Naruto").setText("Naruto Shippuden");
        field("Боевик").setText("Боевик, Драма");
        Host.tap("Сохранить исправления");
        Host.waitFor("Naruto Shippuden");
        JSONObject overrides = db.get("work:" + URL).getJSONObject("metadataOverrides");
        assertEquals("Naruto Shippuden", overrides.getString("title"));
        assertEquals("[\"Боевик\",\"Драма\"]", overrides.getJSONArray("genres").toString());
        Host.tap("Сведения о произведении");
        Host.waitFor("Есть ручные исправления");
        assertTrue(Host.texts().contains("Action, Drama"));

        Host.tap("Исправить метаданные");
        Host.tap("Вернуть сведения источника");
        Host.waitFor("Naruto");
        // The reset leaves an empty overrides object in place, and the title is back to the
        // catalog's value.
        assertEquals(0, db.get("work:" + URL).getJSONObject("metadataOverrides").length());
        assertEquals("Naruto", db.get("work:" + URL).getString("title"));
    }

    /** The field in the topmost window that shows text. */
    static EditText field(String text) {
        List<View> windows = Host.windows();
        // The last window in the list is taken as the topmost one, the dialog opened just before.
        return (EditText) Host.find(windows.get(windows.size() - 1), text);
    }
}
