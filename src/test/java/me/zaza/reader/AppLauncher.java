/*
 * The start command: Robolectric hosts the app as a launcher would, and this class does the host's
 * part only. It starts the activity that the intent resolves to (the HubLauncher alias's MAIN
 * intent, or -Dlaunch.intent=URI such as a deep link), lets the main looper run, then plays the
 * host inputs of -Dlaunch.inputs, separated by '|':
 *   tap:TEXT    taps the view showing TEXT (the topmost window first)
 *   type:TEXT   types TEXT into the focused field
 *   pick:PATH   answers the pending file or folder picker with that path
 *   back        presses back
 *   wait:MS     lets MS milliseconds of the main looper pass
 * After the start and after each input it prints the visible texts and saves target/launch-N.png.
 *   mvn -q test -Dtest=AppLauncher -Dlaunch.inputs='tap:Каталог|back'
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private Activity activity;
    private int step;

    @Test
    public void launch() throws Exception {
        String uri = System.getProperty("launch.intent", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName("me.zaza.reader", "me.zaza.reader.HubLauncher")
                : Intent.parseUri(uri, 0).setPackage("me.zaza.reader");
        start(intent);
        for (String input : System.getProperty("launch.inputs", "").split("\\|")) {
            if (input.isEmpty()) continue;
            String verb = input.contains(":") ? input.substring(0, input.indexOf(':')) : input;
            String arg = input.substring(Math.min(input.length(), verb.length() + 1));
            System.out.println("> " + input);
            if (verb.equals("tap")) tap(arg);
            else if (verb.equals("type")) ((EditText) activity.getCurrentFocus()).append(arg);
            else if (verb.equals("pick")) pick(arg);
            else if (verb.equals("back")) activity.onBackPressed();
            else if (verb.equals("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
            else throw new IllegalArgumentException("unknown input " + input);
            settle();
        }
    }

    private void start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        settle();
    }

    /** Runs the looper, follows an activity the app started inside itself, then shows the screen. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals("me.zaza.reader")
                && !(next.getComponent().getClassName().equals(activity.getClass().getName()))) {
            shadowOf(activity).getNextStartedActivity();
            start(next);
            return;
        }
        List<View> windows = windows();
        for (View root : windows) texts(root);
        save(windows);
    }

    private void tap(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view == null) continue;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            return;
        }
        throw new IllegalStateException("no view shows " + text);
    }

    private void pick(String path) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path))));
    }

    private static List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        for (View view : views) if (view.isShown()) shown.add(view);
        return shown;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof EditText ? "[field] " : "") + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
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
