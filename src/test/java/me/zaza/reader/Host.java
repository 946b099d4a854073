/*
 * The host's part of running the app under Robolectric, shared by the start command and the job
 * tests: start the activity an intent resolves to, run the main looper, find and tap the view that
 * shows a text in the topmost window, and read the texts that the windows show.
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    private Host() {}

    /** The HubLauncher alias's MAIN intent, as a launcher sends it. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("me.zaza.reader", "me.zaza.reader.HubLauncher");
    }

    static Activity start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the activity's window visible and focused, as the window manager does for the window in front. */
    static void focus(Activity activity) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
        idle();
    }

    /** Taps the view showing text, or its nearest clickable parent, in the topmost window that has one. */
    static void tap(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view == null) continue;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            idle();
            return;
        }
        throw new IllegalStateException("no view shows " + text + " in " + texts());
    }

    /** Taps the list row showing text (a popup menu item or a dialog's list item), as tap does for views. */
    static void tapItem(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View row = find(windows.get(i), text);
            if (row == null) continue;
            while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            idle();
            return;
        }
        throw new IllegalStateException("no row shows " + text + " in " + texts());
    }

    /** Runs the main looper until a shown view has exactly text, as work on the app's own threads posts it; at most 5 s. */
    static void waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!texts().contains(text)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no view shows " + text + " in " + texts());
            Thread.sleep(5);
            idle();
        }
    }

    static List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        for (View view : views) if (view.isShown()) shown.add(view);
        return shown;
    }

    static View find(View view, String text) {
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

    /** The texts the shown windows show, bottom window first; fields are marked "[field] ". */
    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) texts(root, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add((view instanceof EditText ? "[field] " : "") + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
