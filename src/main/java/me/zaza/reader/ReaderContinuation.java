/*
 * Moves the reader to the next chapter, either opening a local copy at once or queueing a download
 * and polling until it arrives. request finds the next chapter through Host and ignores a repeat
 * request for the same session and URL; otherwise it cancels any earlier poll before starting a
 * new one. Poll runs every 700 ms through host.schedule. It opens the chapter only if it is still
 * the current poll and the session's next chapter is still the same URL. cancel clears the shared
 * poll, pending and target fields that Poll compares against.
 */
package me.zaza.reader;

import java.util.Objects;

import org.json.JSONObject;

public final class ReaderContinuation {
    public interface Host {
        boolean isActive(ReaderSession session);
        boolean automaticEnabled();
        JSONObject next(ReaderSession session);
        JSONObject local(String chapterUrl);
        JSONObject queue(String chapterUrl);
        void enqueue(JSONObject chapter);
        void open(JSONObject chapter);
        default void unavailable(ReaderSession session) {
            status("Следующей главы нет в сохранённом списке. Обновите список глав.");
        }
        void status(String text);
        boolean online();
        boolean downloadAllowed();
        default boolean downloadable(JSONObject chapter) { return true; }
        void schedule(Runnable action, long delayMillis);
        void unschedule(Runnable action);
        long uptimeMillis();
    }

    private final Host host;
    ReaderSession pending;
    boolean automatic;
    String target = "";
    long deadline;
    private Poll poll;

    public ReaderContinuation(Host host) { this.host = Objects.requireNonNull(host, "host"); }

    /**
     * An automatic request also needs automatic mode enabled, no user interaction in progress and
     * the session at its end; a manual request needs only an active, open session.
     */
    boolean valid(ReaderSession session, boolean requireAutomatic) {
        return session != null && host.isActive(session) && !session.isClosed()
                && (!requireAutomatic || host.automaticEnabled() && !session.isInteracting() && session.atEnd());
    }

    public void request(ReaderSession session, boolean fromAutomatic) {
        if (!valid(session, fromAutomatic)) return;
        JSONObject next = host.next(session);
        if (next == null || next.optString("url").trim().isEmpty()) {
            cancel();
            host.unavailable(session);
            return;
        }
        String nextUrl = next.optString("url");
        // On a repeat request, automatic stays true only if both requests were automatic, so a
        // manual request drops the automatic-only checks for the running poll.
        if (pending == session && target.equals(nextUrl)) {
            automatic = automatic && fromAutomatic;
            return;
        }
        cancel();
        JSONObject local = host.local(nextUrl);
        if (local != null) {
            // Opens only if the session still qualifies and still names this URL as its next
            // chapter.
            if (validTarget(session, fromAutomatic, nextUrl)) host.open(local);
            return;
        }
        if (!host.downloadable(next)) {
            host.status("Для этого типа контента загрузчик источника ещё не подключён");
            return;
        }
        if (!host.online()) { host.status("Следующая глава не скачана · нужен интернет"); return; }
        if (!host.downloadAllowed()) { host.status("Следующая глава не скачана · ожидание Wi-Fi"); return; }
        pending = session;
        automatic = fromAutomatic;
        target = nextUrl;
        // Polling gives up 180 seconds after the request, measured on the host's uptime clock.
        deadline = host.uptimeMillis() + 180_000L;
        poll = new Poll(session, nextUrl);
        host.enqueue(next);
        host.status("Скачивается следующая глава…");
        // The first poll is scheduled only after the chapter has been enqueued and all the shared
        // fields are set, so its guards match.
        host.schedule(poll, 700);
    }

    private boolean validTarget(ReaderSession session, boolean requireAutomatic, String url) {
        if (!valid(session, requireAutomatic)) return false;
        JSONObject next = host.next(session);
        return next != null && url.equals(next.optString("url"));
    }

    /**
     * poll is cleared before unscheduling, so a Poll already running fails its poll == this check.
     */
    public void cancel() {
        Poll current = poll;
        poll = null;
        pending = null;
        target = "";
        if (current != null) host.unschedule(current);
    }

    private final class Poll implements Runnable {
        final ReaderSession source;
        final String url;

        Poll(ReaderSession source, String url) {
            this.source = source;
            this.url = url;
        }

        @Override
        public void run() {
            // Drops a stale poll that has been replaced or cancelled, or whose session or URL no
            // longer matches the shared state.
            if (poll != this || pending != source || !url.equals(target)) return;
            if (!validTarget(source, automatic, url)) { cancel(); return; }
            JSONObject ready = host.local(url);
            if (ready != null) {
                // Checked again after host.local, so the chapter opens only if this poll is still
                // current and the session still points at this URL.
                if (poll != this) return;
                if (!validTarget(source, automatic, url)) { cancel(); return; }
                // State is cleared before opening, so nothing still counts as pending while
                // host.open runs.
                cancel();
                host.open(ready);
                return;
            }
            JSONObject download = host.queue(url);
            if (download == null) download = new JSONObject();
            String state = download.optString("state");
            // A missing queue entry reads as an empty state and keeps polling; a finished download
            // that still has no local copy counts as a failure.
            if (state.equals("error") || state.equals("paused") || state.equals("done")) {
                cancel();
                host.status("Следующая глава не загружена · проверьте очередь загрузок");
                return;
            }
            if (host.uptimeMillis() > deadline) {
                cancel();
                host.status("Загрузка продолжается в очереди. Повторите переход, когда глава будет готова.");
                return;
            }
            String pendingText = !host.online() ? "Загрузка следующей главы · ожидание интернета"
                    : !host.downloadAllowed() ? "Загрузка следующей главы · ожидание Wi-Fi"
                    : "Скачивается следующая глава… " + download.optString("progress");
            host.status(pendingText);
            // The same Poll instance is scheduled again, so the poll == this guard stays true
            // until cancel.
            host.schedule(this, 700);
        }
    }
}
