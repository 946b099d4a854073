/*
 * Feeds AccountAccess from the app's session source and transport, and applies the screen_capture
 * permission to windows. Lifecycle and network callbacks funnel into synchronize on the main
 * thread. synchronize reconciles the session, reapplies FLAG_SECURE, starts at most one background
 * fetch at a time and reschedules itself while an activity is visible. Fetch results return to the
 * main thread through accept or failed, which resynchronize the session first and mirror each
 * outcome into the optional PolicyStore.
 */
package com.talnotia.skazka.access.android;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import com.talnotia.skazka.access.AccessPolicy;
import com.talnotia.skazka.access.AccountAccess;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountAccessController implements Application.ActivityLifecycleCallbacks {
    @FunctionalInterface public interface SessionSource { AccountAccess.Session current(); }
    public interface PolicyStore {
        AccessPolicy restore(AccountAccess.Session expected);
        void accepted(AccountAccess.Session expected, AccessPolicy policy);
        void clear();
    }
    public static final class Denied extends Exception {
        public Denied(String message) { super(message); }
        public Denied(String message, Throwable cause) { super(message, cause); }
    }
    /** Отказ в доступе сообщается исключением Denied, а не возвратом null. */
    @FunctionalInterface
    public interface Transport { AccessPolicy fetch(AccountAccess.Session session) throws Exception; }

    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes cannot
     * stretch policy lifetimes.
     */
    private final AccountAccess access = new AccountAccess(SystemClock::elapsedRealtime);
    private final SessionSource sessions;
    private final Transport transport;
    private final PolicyStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Maps each tracked window to whether FLAG_SECURE was already set when it was first seen; weak
     * keys let discarded windows drop out.
     */
    private final WeakHashMap<Window,Boolean> windows = new WeakHashMap<>();
    private final WeakHashMap<Window,WeakReference<Activity>> owners = new WeakHashMap<>();
    /**
     * Holds activities between started and stopped, with weak keys so that an activity never
     * stopped can still be collected.
     */
    private final Set<Activity> visible =
        Collections.newSetFromMap(new WeakHashMap<Activity,Boolean>());
    private final Runnable tick = () -> synchronize();

    /**
     * These are touched only on the main thread; refreshOnNetwork forces one fetch after coming
     * online, even with nothing visible.
     */
    private boolean online, fetching, refreshOnNetwork;
    private long nextRefresh;

    public AccountAccessController(Application application, SessionSource sessions,
                                   Transport transport) {
        this(application, sessions, transport, null);
    }

    public AccountAccessController(Application application, SessionSource sessions,
                                   Transport transport, PolicyStore store) {
        // Must run on the main thread, because the callbacks, the handler and the unsynchronized
        // fields all assume it.
        if (Looper.myLooper() != Looper.getMainLooper() || sessions == null || transport == null) {
            throw new IllegalArgumentException("main_thread_and_auth_required");
        }
        this.sessions = sessions;
        this.transport = transport;
        this.store = store;
        application.registerActivityLifecycleCallbacks(this);
        ConnectivityManager cm = application.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            void changed() {
                main.post(() -> {
                    android.net.NetworkCapabilities capabilities =
                        cm.getNetworkCapabilities(cm.getActiveNetwork());
                    // Online means the active network is validated; a change from offline to
                    // online clears the backoff and forces a refresh.
                    boolean nextOnline = capabilities != null &&
                        capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    if (nextOnline && !online) { nextRefresh = 0; refreshOnNetwork = true; }
                    online = nextOnline; synchronize();
                });
            }
            @Override public void onAvailable(Network n) { changed(); }
            @Override public void onLost(Network n) { changed(); }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { changed(); }
        };
        cm.registerDefaultNetworkCallback(callback);
    }

    public synchronized boolean synchronizeSession() {
        AccountAccess.Session next = null;
        // A failing session source is treated as signed out, which also clears the store.
        try { next = sessions.current(); } catch (RuntimeException runtimeFailure) {}
        boolean changed = access.session(next);
        if (changed && store != null) {
            if (next == null) store.clear();
            else {
                // Сохранённая политика принимается только для той же сессии, иначе хранилище очищается.
                AccountAccess.Request request = access.request();
                // If the new session has already expired, request is null, accept refuses the
                // restored policy and the store is cleared.
                AccessPolicy restored = store.restore(next);
                if (restored != null && !access.accept(request, restored)) store.clear();
            }
        }
        return changed;
    }

    /** Через контроллер, чтобы синхронно совпасть с внутренней sequence ledger. */
    public synchronized boolean accept(AccountAccess.Request request, AccessPolicy policy) {
        // Syncing first makes a request issued before a session switch non-current, so a late
        // answer for the old account is refused and not stored.
        synchronizeSession();
        if (!access.accept(request, policy)) return false;
        if (store != null) store.accepted(request.session(), policy);
        return true;
    }

    public synchronized void failed(AccountAccess.Request request, boolean denied) {
        synchronizeSession();
        if (denied) {
            // The store is cleared only when the denial actually applied to the current session.
            if (access.deny(request) && store != null) store.clear();
        } else access.unavailable(request);
    }

    public AccountAccess access() { return access; }

    /** Вызывается при смене сессии; следующий refresh выполняется без задержки. */
    public void sessionChanged() {
        // Off the main thread the call is reposted to it, since synchronize relies on main-thread
        // state.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::sessionChanged); return; }
        nextRefresh = 0; synchronize();
    }

    /** Вызывается при смене политики. */
    public void policyChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::policyChanged); return; }
        synchronize();
    }

    /** lifecycle callbacks уже вызываются на главном потоке. */
    public void track(Window window) { track(window, null); }
    public void track(Window window, Activity owner) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("main_thread_required");
        }
        if (window == null) return;
        // The pre-existing flag is recorded only once, so a flag the SDK adds later is not
        // mistaken for the app's own.
        if (!windows.containsKey(window)) {
            // Не снимаем FLAG_SECURE, которым занимается само приложение: только собственный
            // временный защитный флаг SDK снимается при разрешении.
            windows.put(window, (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        }
        if (owner != null) owners.put(window, new WeakReference<>(owner));
        apply(window);
    }

    private void apply(Window window) {
        Activity activity = owners.containsKey(window) ? owners.get(window).get() : null;
        // Capture is allowed only when the window's owner is known and visible and the policy
        // grants screen_capture; a window tracked without an owner stays secure.
        boolean screenCaptureAllowed = activity != null && visible.contains(activity) &&
            access.allowed("screen_capture");
        if (Boolean.TRUE.equals(windows.get(window)) || !screenCaptureAllowed) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void synchronize() {
        main.removeCallbacks(tick);
        AccountAccess.Session current = null;
        try { current = sessions.current(); } catch (RuntimeException runtimeFailure) {}
        // A session change makes the next fetch immediate.
        if (synchronizeSession()) nextRefresh = 0;
        for (Window window : windows.keySet()) apply(window);
        long now = SystemClock.elapsedRealtime();
        // With nothing visible and no network-triggered refresh, no fetch starts and no tick is
        // posted, so polling pauses until the next callback.
        if (visible.isEmpty() && !refreshOnNetwork) return;
        if (online && current != null && !fetching && now >= nextRefresh) {
            AccountAccess.Request request = access.request();
            if (request != null) {
                // Fetches are spaced 30,000 ms apart, even when they fail.
                fetching = true; refreshOnNetwork = false; nextRefresh = now + 30_000;
                io.execute(() -> {
                    AccessPolicy next = null;
                    boolean denied = false;
                    // Only Denied counts as a refusal; any other exception, or a null return,
                    // counts as temporary unavailability.
                    try { next = transport.fetch(request.session()); }
                    catch (Denied authorizationFailure) { denied = true; }
                    catch (Exception transientFailure) {}
                    AccessPolicy loaded = next; boolean refused = denied;
                    main.post(() -> {
                        fetching = false;
                        try { sessions.current(); } catch (RuntimeException runtimeFailure) {}
                        if (synchronizeSession()) nextRefresh = 0;
                        // Outcomes are applied on the main thread, and accept and failed recheck
                        // that the request is still current.
                        if (loaded == null) failed(request, refused);
                        else accept(request, loaded);
                        synchronize();
                    });
                });
            }
        }
        long wait = access.nextChangeAt() - SystemClock.elapsedRealtime();
        if (!visible.isEmpty()) {
            // Ticks come at most every 1,000 ms: if the next change is 400 ms away the delay is
            // 400 ms, and with no policy nextChangeAt is 0, so the delay is 1,000 ms.
            main.postDelayed(tick, wait > 0 ? Math.min(1_000, wait) : 1_000);
        }
    }

    /**
     * Tracking starts once creation has finished, before the window is shown, so a FLAG_SECURE set
     * in onCreate is recorded as the app's own and the window is secure from the start unless
     * capture is allowed.
     */
    @Override public void onActivityPreCreated(Activity a, Bundle b) { owners.put(a.getWindow(), new WeakReference<>(a)); }
    @Override public void onActivityCreated(Activity a, Bundle b) { owners.put(a.getWindow(), new WeakReference<>(a)); }
    @Override public void onActivityPostCreated(Activity a, Bundle b) { track(a.getWindow(), a); }
    @Override public void onActivityStarted(Activity a) {
        visible.add(a); track(a.getWindow(), a); synchronize();
    }
    @Override public void onActivityResumed(Activity a) {
        visible.add(a); track(a.getWindow(), a); synchronize();
    }
    @Override public void onActivityPaused(Activity a) { synchronize(); }
    /**
     * Once its activity leaves the visible set, its window becomes secure on the following apply.
     */
    @Override public void onActivityStopped(Activity a) { visible.remove(a); synchronize(); }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {
        // Destroyed windows are dropped from both maps before the final resync.
        visible.remove(a); windows.remove(a.getWindow()); owners.remove(a.getWindow()); synchronize();
    }
}
