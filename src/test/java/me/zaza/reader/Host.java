/*
 * The host's part of running the app under Robolectric, shared by the start command and the job
 * tests, done as a device does: start the activity an intent resolves to with the host's stand-ins
 * (TestKeyStore, TestDocumentsProvider; DirectorySyncShadow is registered for every test in
 * robolectric.properties) and a device's free memory, follow an activity the app starts until it
 * finishes, run the main looper and the services the app starts, run its scheduled jobs when the
 * system may, recreate the activity on a new application locale or after the system ended the
 * app, answer pickers, find and tap or long-press the view that shows a text in the topmost
 * window, type into its field, press the keyboard's action key, press back, and read the texts that
 * the windows show.
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LocaleManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    private Host() {}

    /** The HubLauncher alias's MAIN intent, as a launcher sends it. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("me.zaza.reader", "me.zaza.reader.HubLauncher");
    }

    /** The controllers of the activity in front and of those below it, the app the stand-ins serve, its services and jobs. */
    private static ActivityController<? extends Activity> controller;
    private static final Deque<ActivityController<? extends Activity>> BELOW = new ArrayDeque<>();
    private static Application hosted;
    private static LocaleList locales;
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static final Map<JobInfo, Long> JOBS = new IdentityHashMap<>();
    private static int starts;

    static Activity start(Intent intent) throws Exception {
        install();
        controller = Robolectric.buildActivity(Class.forName(activity(intent)).asSubclass(Activity.class), intent).setup();
        idle();
        return controller.get();
    }

    /** The class name of the activity the intent resolves to, null if none. */
    private static String activity(Intent intent) {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) return null;
        ActivityInfo info = resolved.activityInfo;
        return info.targetActivity != null ? info.targetActivity : info.name;
    }

    /**
     * Starts the activity an intent of the app (or a browser's link) resolves to, as the device does:
     * the front activity gets it as a new intent when it is of that class (MainActivity is
     * singleTask); else the started one runs until it finishes (at most 10 s) or stays in front. A
     * finished one is destroyed, the previous one is in front again, and an activity it started in
     * turn is followed. Returns the activity in front.
     */
    static Activity follow(Activity front, Intent intent) throws Exception {
        String name = activity(intent);
        if (name == null) return front;
        if (name.equals(front.getClass().getName())) {
            Instrumentation instrumentation = ReflectionHelpers.getField(front, "mInstrumentation");
            instrumentation.callActivityOnPause(front);
            instrumentation.callActivityOnNewIntent(front, intent);
            instrumentation.callActivityOnResume(front);
            idle();
            return front;
        }
        BELOW.push(controller);
        Activity started = start(intent);
        if (!within(10_000, started::isFinishing)) {
            focus(started);
            return started;
        }
        finished();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return front;
        return follow(front, next);
    }

    /** Puts the stand-ins in place once per app, as the device has them before the app starts. */
    private static void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == hosted) return;
        hosted = app;
        SERVICES.clear();
        JOBS.clear();
        BELOW.clear();
        TestKeyStore.install();
        TestDocumentsProvider.install();
        // A device with room to spare: Robolectric's memory info reports no available memory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        memory.totalMem = 4L << 30;
        memory.threshold = 256L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        locales = app.getSystemService(LocaleManager.class).getApplicationLocales();
    }

    /** Runs the main looper and the services the app starts or stops meanwhile, until none is left. */
    static void idle() {
        do shadowOf(Looper.getMainLooper()).idle();
        while (services());
    }

    /**
     * Creates a started service unless it runs and hands it the intent, as the system does; destroys
     * a service that was stopped or stopped itself. True if one was started.
     */
    private static boolean services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stop; (stop = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = SERVICES.remove(stop.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        SERVICES.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf() || shadowOf(service.get()).getStopSelfId() == starts;
            if (stopped) service.destroy();
            return stopped;
        });
        Intent intent = app.getNextStartedService();
        if (intent == null) return false;
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = SERVICES.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
            SERVICES.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++starts);
        return true;
    }

    /**
     * Lets ms pass, as on a device: the main looper's clock and the app's own threads (real time)
     * move together, and each scheduled job runs once its delay has passed since it was scheduled, a
     * periodic one at the start of its flex window (interval less flex) and then once per interval;
     * its job service's onStartJob gets the job's parameters.
     */
    static void pass(long ms) throws InterruptedException {
        long begin = SystemClock.uptimeMillis(), end = begin + ms, start = System.nanoTime();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        while (true) {
            Thread.sleep(Math.max(0, SystemClock.uptimeMillis() - begin - (System.nanoTime() - start) / 1_000_000));
            long now = SystemClock.uptimeMillis();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                long due = JOBS.computeIfAbsent(job, seen -> now + (seen.isPeriodic()
                        ? seen.getIntervalMillis() - seen.getFlexMillis() : seen.getMinLatencyMillis()));
                if (now < due) continue;
                if (job.isPeriodic()) JOBS.put(job, now + job.getIntervalMillis());
                else scheduler.cancel(job.getId());
                System.out.println("(job " + job.getId() + " runs: " + job.getService().getShortClassName() + ")");
                try {
                    JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                            .asSubclass(JobService.class)).create().get();
                    service.onStartJob(parameters(job));
                } catch (ClassNotFoundException missing) {
                    System.out.println("(no class " + job.getService().getClassName() + ")");
                }
            }
            idle();
            if (now >= end) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - now)));
        }
    }

    /** The parameters the system hands a job service for the scheduled job. */
    static JobParameters parameters(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
    }

    /**
     * After a step, as a device does: a finished activity gives way to the one below it, a new
     * application locale that the app set recreates the activity (locale is no configuration change
     * it handles), and each window is laid out and drawn, which runs pre-draw hooks. Returns the
     * activity in front.
     */
    static Activity settle() {
        idle();
        if (controller.get().isFinishing() && !BELOW.isEmpty()) finished();
        LocaleList now = RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class).getApplicationLocales();
        if (!now.equals(locales)) {
            locales = now;
            Configuration configuration = new Configuration(controller.get().getResources().getConfiguration());
            configuration.setLocales(now.isEmpty() ? LocaleList.getDefault() : now);
            controller.configurationChange(configuration);
            if (controller.get().getWindow().getDecorView().getViewRootImpl() == null) controller.visible();
            idle();
        }
        for (View root : windows()) {
            root.getViewTreeObserver().dispatchOnPreDraw();
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        idle();
        return controller.get();
    }

    /**
     * Destroys the activity with its saved state and starts it again from that state, as after the
     * system ended the app in the background and the user came back to it.
     */
    static Activity restart() {
        Bundle saved = new Bundle();
        Intent intent = controller.get().getIntent();
        controller.pause().stop().saveInstanceState(saved).destroy();
        for (View root : windows()) WindowManagerGlobal.getInstance().removeView(root, true);
        controller = Robolectric.buildActivity(controller.get().getClass(), intent).setup(saved);
        idle();
        return controller.get();
    }

    /** Destroys the finished activity in front; the one below it is in front again. */
    private static void finished() {
        controller.pause().stop().destroy();
        controller = BELOW.pop();
        idle();
    }

    /**
     * Answers the picker the activity opened: a folder picker with the folder's tree in the
     * documents provider and the read, write and persistable grants, as the system picker does; a
     * file picker with the file.
     */
    static void pick(Activity activity, File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        Intent answer = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())
                ? new Intent().setData(TestDocumentsProvider.tree(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                : new Intent().setData(Uri.fromFile(file));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /** Makes the activity's window visible and focused, as the window manager does for the window in front. */
    static void focus(Activity activity) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
        idle();
    }

    /**
     * Taps the view showing text, or its nearest clickable parent, in the topmost window that has
     * one; a disabled view takes no tap, as on a device, and that is said. A field is shown by its
     * text, its hint or the label just before it; a tap focuses it (then clicks it if focused).
     */
    static void tap(String text) {
        press(text, false);
    }

    /** Long-presses the view showing text, or its nearest long-clickable parent, as tap does. */
    static void hold(String text) {
        press(text, true);
    }

    private static void press(String text, boolean hold) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view == null) continue;
            View next = view.getParent() instanceof ViewGroup parent ? parent.getChildAt(parent.indexOfChild(view) + 1) : null;
            if (!view.isClickable() && next instanceof EditText && next.isShown()) view = next;
            while (!(hold ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View)
                view = (View) view.getParent();
            if (!view.isEnabled()) System.out.println("(" + text + " is disabled: nothing happens)");
            else if (hold) view.performLongClick();
            else if (!(view instanceof EditText && !view.isFocused() && view.requestFocus())) view.performClick();
            idle();
            return;
        }
        throw new IllegalStateException("no view shows " + text + " in " + texts());
    }

    /**
     * Types text into the focused field of the topmost window (the one tapped last), or into its
     * first shown field, which first gets the focus and the click.
     */
    static void type(String text) {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        View focus = root.findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : field(root);
        if (field == null) throw new IllegalStateException("no field in the topmost window: " + texts());
        if (field != focus) {
            field.requestFocus();
            field.performClick();
        }
        field.getText().insert(field.getSelectionEnd() < 0 ? field.length() : field.getSelectionEnd(), text);
        idle();
    }

    private static EditText field(View view) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && view.isEnabled()) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Presses back in the topmost window: a dialog or popup gets the key and closes, else the activity. */
    static void back() {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        if (root == controller.get().getWindow().getDecorView()) controller.get().onBackPressed();
        else {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        idle();
    }

    /**
     * Presses the keyboard's action key (search, done...) for the focused field of the topmost
     * window: the field gets its IME action, as from the keyboard.
     */
    static void enter() {
        List<View> windows = windows();
        View focus = windows.get(windows.size() - 1).findFocus();
        if (!(focus instanceof EditText field)) throw new IllegalStateException("no focused field: " + texts());
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idle();
    }

    /**
     * Taps the list row showing text (a popup menu item or a dialog's list item), as tap does for
     * views; a row that is in no list (as a sheet's choice row) is tapped as tap does.
     */
    static void tapItem(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View row = find(windows.get(i), text);
            if (row == null) continue;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            if (!(row.getParent() instanceof AdapterView)) {
                tap(text);
                return;
            }
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            idle();
            return;
        }
        throw new IllegalStateException("no row shows " + text + " in " + texts());
    }

    /**
     * Runs the main looper until texts() holds text exactly (a field's text as "[field] TEXT"), as
     * work on the app's own threads posts it; at most 10 s.
     */
    static void waitFor(String text) throws InterruptedException {
        until("no view shows " + text, () -> texts().contains(text));
    }

    /** Runs the main looper until the condition holds, as work on the app's own threads posts it; at most 10 s. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        if (!within(10_000, condition)) throw new AssertionError(what + " in " + texts());
    }

    /** Runs the main looper until the condition holds, as work on the app's own threads posts it; false after ms. */
    static boolean within(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
            idle();
        }
        return true;
    }

    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) if (view.isShown()) shown.add(view);
        return shown;
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof EditText && ((EditText) view).length() == 0 && text.contentEquals(String.valueOf(((EditText) view).getHint()))) return view;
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
