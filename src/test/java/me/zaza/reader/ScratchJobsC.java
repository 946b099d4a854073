package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchJobsC {
    void dump(String step) {
        System.out.println("=== " + step + " toast=" + ShadowToast.getTextOfLatestToast());
        for (String t : Host.texts()) System.out.println("  " + t);
    }

    @Test
    public void explore() throws Exception {
        MainActivity a = (MainActivity) Host.start(Host.launcher());
        Host.tap("Пропустить");
        JSONObject book = ArchiveImport.importUri(a, Uri.fromFile(new File("/tmp/jobsC/book.cbz")), "book.cbz");
        System.out.println("book " + book);
        JSONObject text = new ContentStore(a).saveText(new JSONObject().put("sourceId", "ranobe").put("url", "https://ranobe.example/w/ch1")
            .put("id", "ch1").put("title", "Text one").put("work", "https://ranobe.example/w").put("workTitle", "Novel")
            .put("contentKind", "TEXT").put("text", "First paragraph.\n\nSecond paragraph.\n\nThird."));
        System.out.println("text " + text);
        Host.tap("Downloads");
        dump("downloads");
        Host.tap("Скачанные");
        dump("saved");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dump("saved2");
    }
}
