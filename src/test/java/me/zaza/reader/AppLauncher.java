/*
 * The start command: Robolectric hosts the app as a launcher would, and this class does the host's
 * part only (with Host). It starts the activity that the intent resolves to (the HubLauncher
 * alias's MAIN intent, or -Dlaunch.intent=URI such as a deep link), lets the main looper run, then
 * plays the host inputs of -Dlaunch.inputs, separated by '|':
 *   tap:TEXT    taps the view showing TEXT (the topmost window first)
 *   item:TEXT   taps the list row showing TEXT (a popup menu or dialog list)
 *   type:TEXT   types TEXT into the focused field
 *   pick:PATH   answers the pending file or folder picker with that path
 *   back        presses back
 *   wait:MS     lets MS milliseconds pass, on the main looper and in real time
 *   browse      does the browser's part for the last https page the app opened (Browser)
 * After the start and after each input it prints the visible texts and saves target/launch-N.png.
 * With -Dlaunch.stubs=true the app runs against the stand-in servers of stubs/ (Stubs).
 *   mvn -q test -Dtest=AppLauncher -Dlaunch.inputs='tap:Каталог|back'
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private Activity activity;
    private int step;

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("launch.stubs")) Stubs.start();
        String uri = System.getProperty("launch.intent", "");
        activity = Host.start(uri.isEmpty() ? Host.launcher() : Intent.parseUri(uri, 0).setPackage("me.zaza.reader"));
        Host.focus(activity);
        settle();
        for (String input : System.getProperty("launch.inputs", "").split("\\|")) {
            if (input.isEmpty()) continue;
            String verb = input.contains(":") ? input.substring(0, input.indexOf(':')) : input;
            String arg = input.substring(Math.min(input.length(), verb.length() + 1));
            System.out.println("> " + input);
            if (verb.equals("tap")) Host.tap(arg);
            else if (verb.equals("item")) Host.tapItem(arg);
            else if (verb.equals("type")) ((EditText) activity.getCurrentFocus()).append(arg);
            else if (verb.equals("pick")) pick(arg);
            else if (verb.equals("back")) activity.onBackPressed();
            else if (verb.equals("browse")) activity = Browser.browse(activity);
            else if (verb.equals("wait")) for (long ms = 0; ms < Long.parseLong(arg); ms += 10) {
                Thread.sleep(10); // the app's threads and the stand-ins run in real time meanwhile
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            else throw new IllegalArgumentException("unknown input " + input);
            settle();
        }
    }

    /** Runs the looper, follows an activity the app started inside itself, then shows the screen. */
    private void settle() throws Exception {
        Host.idle();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals("me.zaza.reader")
                && !next.getComponent().getClassName().equals(activity.getClass().getName())) {
            shadowOf(activity).getNextStartedActivity();
            activity = Host.start(next);
            Host.focus(activity);
            settle();
            return;
        }
        for (String text : Host.texts()) System.out.println(text);
        save(Host.windows());
    }

    private void pick(String path) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path))));
    }

    /** Draws the windows over one another, each centred, into target/launch-N.png. */
    private void save(List<View> windows) throws Exception {
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        for (View root : windows) {
            if (root == base) continue;
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/launch-" + step++ + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + activity.getClass().getSimpleName() + ", screenshot " + file);
    }
}
