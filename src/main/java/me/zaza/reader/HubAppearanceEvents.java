/*
 * Lets screens hear about changes to the signed-in user's appearance data and about account
 * session switches, always on the main thread. register creates a Subscription that remembers the
 * owner and token current at that moment and listens to the "grouple-account" preferences.
 * publish, called after a store write, posts to every live subscription whose remembered owner and
 * token still match. Each Subscription merges repeated signals through its queued flags, and close
 * stops further delivery.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

final class HubAppearanceEvents {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds only weak references, so a caller must keep its Subscription reachable or it can be
     * collected and stop receiving. Collected or closed entries are pruned on every register and
     * publish.
     */
    private static final ArrayList<WeakReference<Subscription>> WATCHERS = new ArrayList<>();

    static Subscription register(Context context, Runnable listener) {
        Subscription subscription = new Subscription(context, listener);
        synchronized (WATCHERS) {
            Iterator<WeakReference<Subscription>> iterator = WATCHERS.iterator();
            while (iterator.hasNext()) {
                Subscription value = iterator.next().get();
                if (value == null || value.closed) iterator.remove();
            }
            WATCHERS.add(new WeakReference<>(subscription));
        }
        return subscription;
    }

    static void publish(Context context, String owner) {
        // A publish from a store built for an account that is no longer current is dropped before
        // any subscription is touched.
        if (!owner.equals(HubAppearanceStore.owner(context))) return;
        synchronized (WATCHERS) {
            for (Iterator<WeakReference<Subscription>> iterator = WATCHERS.iterator(); iterator.hasNext(); ) {
                Subscription subscription = iterator.next().get();
                if (subscription == null || subscription.closed) {
                    iterator.remove();
                } else if (owner.equals(subscription.owner) && subscription.matches(context)) {
                    subscription.post();
                }
            }
        }
    }

    static final class Subscription implements AutoCloseable {
        private final Context app;
        private final String token;
        private final String owner;
        private final SharedPreferences sessions;
        private final SharedPreferences.OnSharedPreferenceChangeListener sessionChanges = (store, key) -> sessionChanged(store, key);
        private final Runnable deliverSessionChange = this::deliverSessionChange;
        private final Runnable deliver = this::deliver;
        private Runnable listener;
        private boolean queued;
        private boolean sessionQueued;
        private volatile boolean closed;

        Subscription(Context context, Runnable listener) {
            app = context.getApplicationContext();
            token = new SkazkaAccountStore(app).token();
            owner = HubAppearanceStore.owner(app);
            this.listener = listener;
            sessions = app.getSharedPreferences("grouple-account", Context.MODE_PRIVATE);
            sessions.registerOnSharedPreferenceChangeListener(sessionChanges);
            // owner and token were read just above, so this fires only when the account changed
            // between those reads. Queuing a session change then still lets the listener hear
            // about it.
            if (!matches(app)) sessionChanged(sessions, "userId");
        }

        boolean matches(Context context) {
            return !closed
                    && owner.equals(HubAppearanceStore.owner(context))
                    && token.equals(new SkazkaAccountStore(context).token());
        }

        /**
         * The queued flag turns a burst of publishes into one main-thread delivery, until deliver
         * runs and clears it.
         */
        synchronized void post() {
            if (!closed && !queued) {
                queued = true;
                MAIN.post(deliver);
            }
        }

        private void deliver() {
            Runnable callback;
            synchronized (this) {
                queued = false;
                // Clearing queued before the callback runs lets a publish that arrives during the
                // callback schedule a new delivery. The listener is read under the lock so that a
                // concurrent close wins.
                callback = closed ? null : listener;
            }
            if (callback != null && matches(app)) callback.run();
        }

        private synchronized void sessionChanged(SharedPreferences preferences, String key) {
            // Only these three session keys count; other writes to the account preferences are
            // ignored.
            if (!closed && !sessionQueued && ("userId".equals(key) ||
                    "sessionToken".equals(key) || "sessionBase".equals(key))) {
                sessionQueued = true;
                MAIN.post(deliverSessionChange);
            }
        }

        private void deliverSessionChange() {
            Runnable callback;
            synchronized (this) {
                sessionQueued = false;
                callback = closed ? null : listener;
            }
            // Only notify once the session no longer matches the one this subscription was created for.
            if (callback != null && !matches(app) && !closed) callback.run();
        }

        @Override
        public synchronized void close() {
            // Pending deliveries are removed and the listener is cleared, and both deliver methods
            // check for a null callback, so no callback runs after close.
            closed = true;
            listener = null;
            sessions.unregisterOnSharedPreferenceChangeListener(sessionChanges);
            MAIN.removeCallbacks(deliver);
            MAIN.removeCallbacks(deliverSessionChange);
        }
    }
}
