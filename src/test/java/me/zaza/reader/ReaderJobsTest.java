/*
 * Robolectric tests of the reader on a 360×640 dp xhdpi screen with native graphics. Each test
 * stores chapters through the app's own stores and opens them from the saved list in Downloads. It
 * then acts through the reader's controls and checks preferences, LocalState entries or the reader
 * surface. start launches the activity and can import a CBZ of solid-colour PNG pages; open finds
 * the saved row by walking the view tree. frames and vsyncs advance the main looper in 16 ms
 * steps, and only frames also draws every window; centre and draw render the reader into a bitmap
 * to sample the colour shown.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader jobs: the chapter is stored through the app's own storage
 * (ArchiveImport.importUri for a CBZ, the text and mixed stores), then opened as a user does from
 * Downloads → "Скачанные" and read through the reader chrome and its sheets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderJobsTest {
    /**
     * Set by start and used by every helper that follows, so each test must call start first.
     */
    private MainActivity activity;

    @Test
    public void imageChapterShowsItsPagesAndReopensWhereItWasLeft() throws Exception {
        // Red, green and blue pages let the page on screen be told apart by its centre colour.
        JSONObject book = start(Color.RED, Color.GREEN, Color.BLUE);
        open("book");
        assertTrue(Host.texts().contains("Стр. 1 из 3"));
        assertEquals(Color.RED, centre());
        Host.tap("Далее");
        Host.tap("Далее");
        assertTrue(Host.texts().contains("Стр. 2 из 3"));
        Host.back();
        // The page index is stored zero-based under page: plus the chapter id, so page 2 is saved
        // as 1; the -1 default would show a missing key.
        assertEquals(1, activity.getPreferences(0).getInt("page:" + book.getString("id"), -1));
        // The library's continue shelf names the page reached.
        Host.tap("Library");
        // Frames let the library lay out and draw so that waitFor can find the continue shelf's
        // saved-position label.
        frames(300);
        Host.waitFor("Позиция сохранена · стр. 2");
        open("book");
        assertTrue(Host.texts().contains("Стр. 2 из 3"));
        // Reopening lands on the green second page, which shows the saved index was used.
        assertEquals(Color.GREEN, centre());
    }

    @Test
    public void textChapterKeepsItsReadPart() throws Exception {
        start();
        // Sixty paragraphs make the text long enough that one Далее tap moves the label away from
        // 0%.
        JSONObject text = new ContentStore(activity).saveText(new JSONObject().put("sourceId", "ranobe")
                .put("id", "ch1").put("url", "https://ranobe.example/w/ch1").put("work", "https://ranobe.example/w")
                .put("workTitle", "Novel").put("title", "Text one").put("contentKind", "TEXT").put("text", story(60)));
        open("Text one");
        assertTrue(Host.texts().stream().anyMatch(shown -> shown.startsWith("Paragraph 1 of the story.")));
        assertTrue(Host.texts().contains("Прочитано: 0%"));
        Host.tap("Далее");
        frames(800);
        // The progress label is captured after 800 ms of frames, once the scroll has settled, so
        // the reopened reader must show the same string.
        String read = activity.readerPageCount.getText().toString();
        assertNotEquals("Прочитано: 0%", read);
        Host.back();
        // The saved state is parsed from activity preferences under readerState: plus the stored
        // chapter's id.
        long saved = ReaderState.fromJson(new JSONObject(activity.getPreferences(0)
                .getString("readerState:" + text.getString("id"), "{}"))).progress.position;
        assertTrue(saved > 0);
        open("Text one");
        assertEquals(read, activity.readerPageCount.getText().toString());
        // Both the label and the exact position must match, so the reader is restored to the same
        // offset and not merely the same percentage.
        assertEquals(saved, activity.readerSurface.progress().position);
    }

    @Test
    public void mixedChapterShowsTextAndImageAndKeepsBlockAndFraction() throws Exception {
        start();
        // The picture is written into the cache directory and passed to saveMixed under key 1, the
        // index of the IMAGE block among the TEXT, IMAGE, TEXT blocks.
        File page = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(page)) { out.write(png(Color.BLUE)); }
        Map<Integer, File> images = new HashMap<>();
        images.put(1, page);
        JSONObject mixed = new ContentStore(activity).saveMixed(new JSONObject().put("sourceId", "blog")
                .put("id", "m1").put("url", "https://blog.example/w/ch1").put("work", "https://blog.example/w")
                .put("workTitle", "Blog").put("title", "Mixed one").put("blocks", new JSONArray()
                        .put(new JSONObject().put("contentKind", "TEXT").put("text", story(12)))
                        .put(new JSONObject().put("contentKind", "IMAGE"))
                        .put(new JSONObject().put("contentKind", "TEXT").put("text", "The end."))), images);
        open("Mixed one");
        assertTrue(Host.texts().contains("The end."));
        Host.tap("Далее");
        NativeMixedReader reader = (NativeMixedReader) activity.readerSurface.view();
        // Frames advance until the first image entry holds a decoded bitmap; until fails with the
        // given message if it never does.
        Host.until("no image decoded", () -> {
            frames(16);
            return reader.images.get(0).bitmap != null;
        });
        Host.back();
        ReaderState saved = ReaderState.fromJson(new JSONObject(activity.getPreferences(0)
                .getString("readerState:" + mixed.getString("id"), "{}")));
        assertEquals(ContentKind.MIXED, saved.progress.kind);
        // Mixed progress can sit inside a block, so either the position or the blockFraction
        // within the block must have moved past zero.
        double fraction = saved.visual.optDouble("blockFraction");
        assertTrue(saved.progress.position > 0 || fraction > 0);
        open("Mixed one");
        ReaderState reopened = activity.readerSurface.snapshot();
        assertEquals(saved.progress.position, reopened.progress.position);
        // The fraction is a double, so it is compared within 0.01.
        assertEquals(fraction, reopened.visual.optDouble("blockFraction"), 0.01);
    }

    @Test
    public void pagedModeIsStoredForThisWorkAndTurnsWholePages() throws Exception {
        JSONObject book = start(Color.RED, Color.GREEN, Color.BLUE);
        open("book");
        readerAction("Настройки чтения");
        Host.tap("Манга · по страницам");
        Host.tap("Справа налево");
        Host.tap("Готово");
        // The live flags on activity.offline must change before the stored preferences are
        // checked.
        assertTrue(activity.offline.paged);
        assertTrue(activity.offline.rtl);
        // The choice goes into the work's LocalState record under work: plus its URL; the global
        // AppSettings key stays false.
        JSONObject preferences = new LocalState(activity).get("work:" + book.getString("work"))
                .getJSONObject("readerPreferences");
        assertTrue(preferences.getBoolean("pagedReader"));
        assertTrue(preferences.getBoolean("readerRtl"));
        assertFalse(AppSettings.prefs(activity).getBoolean("pagedReader", false));
        Host.tap("Далее");
        // In paged mode one Далее tap moves from page 1 to page 2 of 3.
        assertTrue(Host.texts().contains("Стр. 2 из 3"));
    }

    @Test
    public void autoReadingTurnsAPageEachIntervalThenEndsTheChapter() throws Exception {
        start(Color.RED, Color.GREEN, Color.BLUE);
        open("book");
        Host.focus(activity);
        readerAction("Настройки чтения");
        Host.tap("Автолистание");
        Host.tap("По страницам");
        assertTrue(Host.texts().contains("Страница каждые, с: 8"));
        // Frames now come one display interval apart, as on a device.
        ShadowChoreographer.setPaused(true);
        Host.tap("Начать");
        // At 8 s per page, 7,000 ms of vsyncs still shows page 1 while running; 2,000 ms more
        // reaches 9 s, past the first turn, so page 2 shows; 20,000 ms more covers the last turn
        // and the chapter's end, and auto-reading stops.
        vsyncs(7_000);
        assertTrue(activity.autoReading.running());
        assertTrue(Host.texts().contains("Стр. 1 из 3"));
        vsyncs(2_000);
        assertTrue(Host.texts().contains("Стр. 2 из 3"));
        vsyncs(20_000);
        assertFalse(activity.autoReading.running());
        assertTrue(Host.texts().contains("Доступные главы закончились"));
    }

    @Test
    public void bookmarksReturnNextChapterAndEndOfWork() throws Exception {
        start();
        // first keeps the first stored part, whose bookmark list is read later.
        JSONObject first = null;
        for (int number = 1; number <= 2; number++) {
            // Two parts of one work, with URLs ending /vol1/1 and /vol1/2; each text opens with a
            // Chapter n line before 25 paragraphs.
            JSONObject saved = new ContentStore(activity).saveText(new JSONObject().put("sourceId", "zazaza")
                    .put("url", "https://a.zazaza.me/test_work/vol1/" + number).put("work", "https://a.zazaza.me/test_work")
                    .put("workTitle", "Novel").put("title", "Part " + number).put("contentKind", "TEXT")
                    .put("text", "Chapter " + number + "\n\n" + story(25)));
            if (first == null) first = saved;
        }
        open("Глава 1");
        Host.tap("Далее");
        frames(800);
        long position = activity.readerSurface.progress().position;
        assertTrue(position > 0);
        readerAction("Добавить или убрать закладку");
        // The toast must report an addition, because the same action also removes a bookmark.
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast());
        // The bookmark's stored state holds the position reached before the action.
        assertEquals(position, ReaderState.fromJson(ReaderMarks.list(activity, first).getJSONObject(0)
                .getJSONObject("state")).progress.position);
        readerAction("Навигация по главе");
        Host.tap("В начало");
        frames(300);
        assertEquals(0, activity.readerSurface.progress().position);
        readerAction("Настройки чтения");
        // Returning to the earlier place restores the position held before the jump to the start.
        Host.tap("Вернуться к прежнему месту");
        frames(300);
        assertEquals(position, activity.readerSurface.progress().position);
        readerAction("Навигация по главе");
        Host.tap("Следующая глава");
        frames(300);
        assertTrue(Host.texts().contains("Глава 2"));
        assertEquals("Part 2", activity.activeChapter.getString("title"));
        // Up to 12 page turns, stopping as soon as the end-of-chapters notice appears; after that
        // the end-of-work actions must be offered.
        for (int step = 0; step < 12 && !Host.texts().contains("Доступные главы закончились"); step++) {
            Host.tap("Далее");
            frames(800);
        }
        assertTrue(Host.texts().contains("Открыть произведение"));
        assertTrue(Host.texts().contains("В библиотеку"));
    }

    @Test
    public void readingTimeAndPositionAreStoredAsASession() throws Exception {
        JSONObject book = start(Color.RED, Color.GREEN, Color.BLUE);
        open("book");
        Host.focus(activity);
        // Five seconds of main-looper time pass on page 1, so the stored duration must fall
        // between 5,000 and 5,999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.tap("Далее");
        Host.tap("Далее");
        Host.back();
        // A one-element array lets the lambda assign the value it finds.
        JSONObject[] session = {null};
        Host.until("no session stored", () -> {
            // The session may be stored after back returns, so until polls; forEach leaves the
            // last entry under ReadingStatistics.PREFIX in session[0].
            new LocalState(activity).forEach(ReadingStatistics.PREFIX, (key, value) -> session[0] = value);
            return session[0] != null;
        });
        assertEquals(book.getString("work"), session[0].getString("work"));
        assertEquals(book.getString("url"), session[0].getString("chapter"));
        assertTrue(session[0].getLong("durationMs") >= 5_000 && session[0].getLong("durationMs") < 6_000);
        assertEquals(0, session[0].getInt("firstPosition"));
        assertEquals(5_000, session[0].getInt("lastPosition"));
    }

    @Test
    public void prefetchUsesTheWholeDailyBudget() {
        Context context = RuntimeEnvironment.getApplication();
        // 30 MiB (31,457,280 bytes) is recorded and prefetch stays allowed; after the 34 MiB
        // (35,651,584 bytes) call it is refused.
        ReaderPrefetchBudget.spent(context, 30L * 1024 * 1024);
        assertTrue(ReaderPrefetchBudget.allowed(context, false));
        ReaderPrefetchBudget.spent(context, 34L * 1024 * 1024);
        assertFalse(ReaderPrefetchBudget.allowed(context, false));
    }

    /** Starts the app, skips the intro and, given page colours, imports them as the CBZ "book.cbz". */
    private JSONObject start(int... pages) throws Exception {
        activity = (MainActivity) Host.start(Host.launcher());
        Host.tap("Пропустить");
        // With no colours given, only the app starts and null is returned; the text and mixed
        // tests store their own chapters.
        if (pages.length == 0) return null;
        File archive = new File(activity.getCacheDir(), "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int index = 0; index < pages.length; index++) {
                // Entries are named p1.png, p2.png and so on, in the order the colours were
                // passed.
                zip.putNextEntry(new ZipEntry("p" + (index + 1) + ".png"));
                zip.write(png(pages[index]));
                zip.closeEntry();
            }
        }
        // The import reads the archive through a file URI under the name book.cbz; the tests use
        // the id, work and url from the JSON it returns.
        return ArchiveImport.importUri(activity, Uri.fromFile(archive), "book.cbz");
    }

    /** Opens a stored chapter from the Downloads tab's saved list, as a user does. */
    private void open(String title) throws InterruptedException {
        Host.tap("Downloads");
        Host.tap("Скачанные");
        View[] row = {null};
        // A list load that the filter change drops is made again by the page's one-second ticker, so time passes as on a device.
        for (int step = 0; step < 300 && (row[0] = savedRow(Host.windows().get(0), title)) == null; step++) Host.pass(100);
        assertNotNull("no saved row shows " + title, row[0]);
        // The click goes to the view inside the row that shows the title.
        Host.find(row[0], title).performClick();
        frames(300);
    }

    /** The saved-chapter row (DownloadsUi.SavedCard) that shows the title. */
    private static View savedRow(View view, String title) {
        // A row is recognised by a tag starting with hub:saved-chapter: plus the title somewhere
        // inside it; String.valueOf turns a null tag into "null", so untagged views fail the
        // check.
        if (String.valueOf(view.getTag()).startsWith("hub:saved-chapter:") && Host.find(view, title) != null) return view;
        // The search is depth-first and returns the first matching row in child order.
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = savedRow(((ViewGroup) view).getChildAt(index), title);
            if (found != null) return found;
        }
        return null;
    }

    /** Long-presses the reader's settings button ("All reader actions") and picks an action. */
    private void readerAction(String label) {
        Host.hold("Settings");
        Host.tap(label);
    }

    /** Lets ms of the main looper pass as a display does, drawing the windows every 16 ms. */
    private static void frames(int ms) {
        // ms is covered in 16 ms steps, rounding up: frames(300) runs 19 steps, which is 304 ms,
        // and draws every window after each step.
        for (int time = 0; time < ms; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View root : Host.windows()) draw(root);
        }
    }

    /**
     * Lets ms pass on the main looper one display interval at a time: a paused Choreographer
     * gives a frame only when the clock moves, so one long idle would give frames only when some
     * other message of the app happens to be due.
     */
    private static void vsyncs(int ms) {
        // Unlike frames, nothing is drawn here; vsyncs(7_000) runs 438 steps, which is 7,008 ms.
        for (int time = 0; time < ms; time += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The colour at the middle of the reader once its page tiles have been decoded and drawn. */
    private int centre() throws InterruptedException {
        View view = activity.readerSurface.view();
        int[] colour = {0};
        // Polls until the centre pixel is opaque and not white and the reader has no pending jobs,
        // so a blank or half-decoded page is not taken as the answer.
        Host.until("no page drawn", () -> {
            frames(16);
            Bitmap shown = draw(view);
            colour[0] = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            return colour[0] != Color.WHITE && Color.alpha(colour[0]) == 255 && activity.offline.jobs.isEmpty();
        });
        return colour[0];
    }

    private static Bitmap draw(View view) {
        // Each size is at least 1 because createBitmap rejects a zero size, which a view that has
        // not been laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static byte[] png(int colour) {
        // Makes a 400×600 page filled with one colour; PNG is lossless, so the colour read back
        // matches exactly.
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String story(int paragraphs) {
        StringBuilder text = new StringBuilder();
        // Each paragraph ends with a blank line, and paragraphs are numbered from 1.
        for (int index = 1; index <= paragraphs; index++)
            text.append("Paragraph ").append(index).append(" of the story.\n\n");
        return text.toString();
    }
}
