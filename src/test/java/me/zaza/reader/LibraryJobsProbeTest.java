package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class LibraryJobsProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        LocalState db = new LocalState(c);
        for (String[] w : new String[][]{{"naruto", "Naruto"}, {"bleach", "Bleach"}}) {
            String url = "https://a.zazaza.me/" + w[0];
            JSONArray ch = new JSONArray();
            for (int i = 1; i <= 3; i++) ch.put(new JSONObject().put("url", url + "/vol1/" + i).put("title", "Chapter " + i));
            db.catalog(new JSONObject().put("url", url).put("title", w[1]).put("chapters", ch));
            db.member(url);
        }
        ContentStore store = new ContentStore(c);
        for (int i = 1; i <= 2; i++) {
            StringBuilder t = new StringBuilder();
            for (int p = 1; p <= 300; p++) t.append("Paragraph ").append(p).append(" of chapter ").append(i).append(".\n\n");
            store.saveText(new JSONObject().put("url", "https://a.zazaza.me/naruto/vol1/" + i).put("title", "Chapter " + i)
                .put("work", "https://a.zazaza.me/naruto").put("workTitle", "Naruto").put("contentKind", "TEXT").put("text", t.toString()));
        }
        System.out.println(store.summaries());
        if (Boolean.getBoolean("probe.history")) {
            JSONObject ch2 = store.summaries().get(0);
            ReadingHistory.record(c, ch2, ContentProgress.text(ch2.getString("id"), 554, 1109, false), false);
        }
        Activity a = Host.start(Host.launcher());
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        System.out.println(Host.texts());
        Host.tap("Пропустить");
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.idle();
        Object root = a.getWindow().getDecorView().getViewRootImpl();
        System.out.println("appVisible " + org.robolectric.util.ReflectionHelpers.getField(root, "mAppVisible") + " first " + org.robolectric.util.ReflectionHelpers.getField(root, "mFirst") + " viewVis " + org.robolectric.util.ReflectionHelpers.getField(root, "mViewVisibility") + " stopped " + org.robolectric.util.ReflectionHelpers.getField(root, "mStopped"));
        System.out.println("focus " + a.hasWindowFocus() + " vis " + a.getWindow().getDecorView().getWindowVisibility() + " content " + ((MainActivity) a).content.getWindowVisibility() + " decorvis " + a.getWindow().getDecorView().getVisibility());
        System.out.println(Host.texts());
        for (String in : System.getProperty("probe.inputs", "").split("\\|")) {
            if (in.isEmpty()) continue;
            System.out.println("> " + in);
            if (in.equals("back")) a.onBackPressed();
            else if (in.equals("move")) { MainActivity m = (MainActivity) a; System.out.println("w=" + m.readerSurface.view().getWidth() + " h=" + m.readerSurface.view().getHeight()); for (int k = 0; k < 1; k++) { m.readerSurface.moveViewport(1); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); } shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); System.out.println("snap " + m.readerSurface.snapshot().toJson()); }
            else Host.tap(in);
            for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
            System.out.println(Host.texts());
            HubReadingHistoryUi h = ((MainActivity) a).library.readingHistory;
            if (h != null) System.out.println("hist loading=" + h.loading + " failed=" + h.failed + " dirty=" + h.dirty + " snap=" + h.snapshot + " owns=" + h.owns() + " elig=" + h.eligible() + " att=" + h.page.isAttachedToWindow() + " shown=" + h.page.isShown() + " vis=" + h.page.getWindowVisibility());
        }
    }
}
