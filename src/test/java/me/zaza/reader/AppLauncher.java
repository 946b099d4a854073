/*
 * The start command: Robolectric hosts the app as a launcher would, and this class does the host's
 * part only (with Host, which also does it for the job tests). It starts the activity that the
 * intent resolves to (the HubLauncher alias's MAIN intent, or -Dlaunch.intent=URI such as a deep
 * link), lets the main looper run, then plays the host inputs of -Dlaunch.inputs, separated by '|':
 *   tap:TEXT    taps the view showing TEXT (the topmost window first); a disabled one takes no tap;
 *               a field (by its text, hint or the label before it) gets the focus
 *   hold:TEXT   long-presses the view showing TEXT
 *   item:TEXT   taps the list row showing TEXT (a popup menu or dialog list), else as tap: does
 *   type:TEXT   types TEXT into the focused field of the topmost window, else into its first field
 *   enter       presses the keyboard's action key (search, done) for the focused field
 *   pick:PATH   answers the pending file picker with that file, a folder picker with that folder
 *   back        presses back in the topmost window (it closes an open dialog)
 *   wait:MS     lets MS milliseconds pass; scheduled jobs run once their delay has passed, a
 *               periodic one at the start of its flex window, then once per interval
 *   browse      does the browser's part for the last https page the app opened (Browser)
 *   restart     the system ends the app in the background; it comes back with its saved state
 * As a device does, the system reports free memory, the services that the app starts run, a new
 * application locale recreates the activity, and after each step the windows are laid out and
 * drawn. After the start and after each input it prints a new toast ("toast: ..."), the visible
 * texts, and saves target/launch-N.png.
 * With -Dlaunch.stubs=true the app runs against the stand-in servers of stubs/ (Stubs), with
 * -Dstubs.port=P against those already running on port P.
 *   mvn -q test -Dtest=AppLauncher -Dlaunch.inputs='tap:Catalog|back'
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private Activity activity;
    private int step, toasts;

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("launch.stubs") || Integer.getInteger("stubs.port") != null) Stubs.start();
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
            else if (verb.equals("hold")) Host.hold(arg);
            else if (verb.equals("item")) Host.tapItem(arg);
            else if (verb.equals("type")) Host.type(arg);
            else if (verb.equals("enter")) Host.enter();
            else if (verb.equals("pick")) Host.pick(activity, new File(arg));
            else if (verb.equals("back")) Host.back();
            else if (verb.equals("wait")) Host.pass(Long.parseLong(arg));
            else if (verb.equals("browse")) activity = Browser.browse(activity);
            else if (verb.equals("restart")) Host.focus(Host.restart());
            else throw new IllegalArgumentException("unknown input " + input);
            settle();
        }
    }

    /** Runs the host's part of a step, follows an activity the app started inside itself, then shows the screen. */
    private void settle() throws Exception {
        Activity front = Host.settle();
        if (front != activity) Host.focus(activity = front);
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals("me.zaza.reader")
                && !next.getComponent().getClassName().equals(activity.getClass().getName())) {
            shadowOf(activity).getNextStartedActivity();
            activity = Host.follow(activity, next);
            settle();
            return;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String text : Host.texts()) System.out.println(text);
        save(Host.windows());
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
