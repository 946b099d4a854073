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
        Activity a = Host.start(Host.launcher());
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        System.out.println(Host.texts());
        Host.tap("Пропустить");
        System.out.println(Host.texts());
        for (String in : System.getProperty("probe.inputs", "").split("\\|")) {
            if (in.isEmpty()) continue;
            System.out.println("> " + in);
            Host.tap(in);
            for (int i = 0; i < 20; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
            System.out.println(Host.texts());
        }
    }
}
