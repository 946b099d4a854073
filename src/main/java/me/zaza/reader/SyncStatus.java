/*
 * Tracks and reports the sync state of the signed-in account. A running sync publishes its
 * progress through the static volatile fields, and each finished or verified attempt is stamped
 * into the "sync-status" preferences together with the current session generation. summary() later
 * merges those stamps, the per-item "sync:<account>:" records, the last run counters and network
 * state into one status text. Errors are first reduced to short reason keys by failure() or
 * error(), state() ranks those keys against the other conditions to pick one status name, and
 * help() turns a key into advice. Listeners are only told to redraw when presentationChanged() is
 * called explicitly after a change.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SyncStatus {
    /**
     * A copy-on-write list lets presentationChanged() iterate a snapshot while listeners add or
     * remove themselves, even from inside run(), without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Runnable> PRESENTATION_LISTENERS =
            new CopyOnWriteArrayList<>();
    /**
     * Each field is volatile, so readers see the latest single value, but start() writes the four
     * one after another, not as one atomic group.
     */
    static volatile String activeAccount = "";
    static volatile int done;
    static volatile int total;
    static volatile String phase = "";

    static void addPresentationListener(Runnable listener) {
        // addIfAbsent makes a second registration of the same Runnable a no-op, so it runs once
        // per notification; removal matches by equals, so the same instance must be passed.
        PRESENTATION_LISTENERS.addIfAbsent(listener);
    }

    static void removePresentationListener(Runnable listener) {
        PRESENTATION_LISTENERS.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread, in registration order.
     */
    static void presentationChanged() {
        for (Runnable listener : PRESENTATION_LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                // Ошибка одного слушателя не мешает оповестить остальных.
            }
        }
    }

    /**
     * Resets progress for a new run: done restarts at zero and total takes the count passed in.
     * summary() shows "done of total" unless phase is "import".
     */
    static void start(String account, int pendingCount) {
        activeAccount = account;
        done = 0;
        total = pendingCount;
        phase = "positions";
    }

    static void finished(Context context, String account, boolean success) {
        finished(context, account, success, "");
    }

    /**
     * Stamps the attempt time, outcome, reason key and session generation under keys suffixed with
     * the account; an empty account writes nothing. The generation lets reason() ignore a reason
     * written under an earlier session.
     */
    static void finished(Context context, String account, boolean success, String failureKind) {
        if (account.isEmpty()) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("sync-status", Context.MODE_PRIVATE)
                .edit()
                .putLong("attempt:" + account, System.currentTimeMillis())
                .putBoolean("ok:" + account, success)
                .putString("reason:" + account, failureKind)
                .putLong("generation:" + account, new SessionStore(context).generation());
        // The success time is written only on success, so a later failure leaves the last
        // successful time in place for summary().
        if (success) editor.putLong("success:" + account, System.currentTimeMillis());
        // apply() commits in memory at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Records only the verification time and the generation; the attempt and outcome entries are
     * left as they were, and the reason is kept only if it belongs to the current session.
     */
    static void verified(Context context, String account) {
        if (account.isEmpty()) return;
        context.getSharedPreferences("sync-status", Context.MODE_PRIVATE).edit()
                .putLong("verified:" + account, System.currentTimeMillis())
                .putString("reason:" + account, reason(context, account))
                .putLong("generation:" + account, new SessionStore(context).generation()).apply();
    }

    /**
     * Checks run in order and the first match wins. For example, a 202 with an HTML body gives
     * "response" before the plain 202 "pending" test, and any other status such as 500 gives
     * "server".
     */
    static String failure(Throwable error) {
        if (error instanceof SyncTransaction.DifferentContent) return "content";
        if (error instanceof SyncTransaction.Unconfirmed) return "unconfirmed";
        if (error instanceof BookmarkApi.Failure) {
            BookmarkApi.Failure failure = (BookmarkApi.Failure) error;
            if (failure.status == 401) return "auth";
            if (failure.status == 403) return "access";
            if (failure.status == 429) return "rate";
            if (failure.status == 202 && failure.html) return "response";
            if (failure.status == 202) return "pending";
            return "server";
        }
        // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
        // before the "interrupted" check or timeouts would be reported as interrupted.
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof UnknownHostException
                || error instanceof ConnectException
                || error instanceof NoRouteToHostException) return "network";
        if (error instanceof InterruptedIOException || error instanceof InterruptedException) return "interrupted";
        // These two exact messages are the only ones mapped to "metadata"; any other message falls
        // through to "verify".
        if ("Откройте произведение для обновления данных синхронизации".equals(error.getMessage())
                || "Обновите данные скачанной главы".equals(error.getMessage())) return "metadata";
        return "verify";
    }

    /**
     * Keys without a case, including "verify", get the generic default text.
     */
    static String help(String reason) {
        switch (reason) {
            case "auth": return "Срок входа истёк. Обновите вход в аккаунт; прогресс сохранён на телефоне.";
            case "access": return "Сайт ограничил доступ. Откройте сайт и проверьте, требуется ли подтверждение входа.";
            case "rate": return "Сайт просит делать запросы реже. Повторите позже.";
            case "timeout": return "Сайт не ответил вовремя. Прогресс сохранён; можно повторить попытку.";
            case "network": return "Не удалось подключиться к сайту. Проверьте соединение и повторите попытку.";
            case "interrupted": return "Проверка прервана. Сохранённый прогресс остаётся на телефоне.";
            case "metadata": return "Нужно обновить сведения произведения или главы. Откройте произведение и нужную главу при доступной сети.";
            case "content": return "Состав страниц по ссылкам различается. Обе позиции сохранены; выберите нужное издание.";
            case "response": return "Сервис вернул веб-страницу вместо данных закладки. Обновите вход и повторите проверку; прогресс сохранён на телефоне.";
            case "unconfirmed": return "Ожидает синхронизации. Прогресс сохранён на телефоне; приложение само проверит запись и повторит отправку.";
            case "pending": return "Сайт ещё не подтвердил обмен. Прогресс сохранён на телефоне; повтор будет выполнен позже.";
            case "server": return "Сервис закладок временно недоступен. Повторите позже.";
            default: return "Не удалось завершить проверку позиции. Прогресс сохранён; проверка будет повторена.";
        }
    }

    /**
     * Reduces a stored item to a reason key. Waiting states count as no error, so they are never
     * reported as failures. A missing key reads as an empty string.
     */
    static String error(JSONObject state) {
        String kind = state.optString("errorKind");
        if (kind.equals("unconfirmed") || kind.equals("pending")) return "";
        // An item with only an error message is classed as "auth" when the message mentions
        // renewing the login, otherwise as "verify".
        if (kind.isEmpty() && !state.optString("error").isEmpty()) kind = state.optString("error").contains("обновить вход")
                ? "auth" : "verify";
        return kind;
    }

    /**
     * Returns the stored reason only while its generation matches the current session. A missing
     * entry reads as -1, so a generation stored as 5 and a current one of 6 yield an empty reason.
     */
    static String reason(Context context, String account) {
        SharedPreferences preferences = context.getSharedPreferences("sync-status", Context.MODE_PRIVATE);
        long stored = preferences.getLong("generation:" + account, -1);
        return stored == new SessionStore(context).generation()
                ? preferences.getString("reason:" + account, "") : "";
    }

    /**
     * Conditions are ranked and the first match wins. Offline with a "timeout" failure gives
     * "offline", but an "auth" failure outranks being offline. failure must be non-null because
     * equals is called on it.
     */
    static String state(boolean loggedIn, boolean running, int conflicts, boolean online,
                         boolean automatic, String failure, int failures, int pending,
                         boolean attempted, boolean importIncomplete) {
        if (!loggedIn) return "login";
        if (running) return "running";
        if (conflicts > 0) return "conflict";
        if ("auth".equals(failure)) return "auth";
        if (!online) return "offline";
        if (!automatic) return "paused";
        // A waiting reason with no failing items is shown as pending rather than as an error.
        if ((failure.equals("unconfirmed") || failure.equals("pending")) && failures == 0) return "pending";
        if (!failure.isEmpty() || failures > 0) return "error";
        if (pending > 0) return "pending";
        if (importIncomplete) return "import";
        return attempted ? "synced" : "unchecked";
    }

    static String summary(Context context) {
        String account = new SessionStore(context).account();
        if (account.isEmpty()) return "Синхронизация · войдите в аккаунт\nБиблиотека и скачанные главы доступны без входа.";
        LocalState state = new LocalState(context);
        // The counters hold, in order, dirty items ready to send, items needing a choice, items
        // with an error, items awaiting confirmation and items awaiting a content check.
        // Single-element arrays are used because the lambda cannot assign captured locals.
        int[] counters = new int[5];
        long[] nextRetry = {Long.MAX_VALUE};
        String[] storedError = {reason(context, account)};
        // The same rule as error(): waiting reasons are not failures.
        if (storedError[0].equals("unconfirmed") || storedError[0].equals("pending")) storedError[0] = "";
        state.forEach("sync:" + account + ":", (key, item) -> {
            boolean resolvingChoice = SyncPlan.contentCheckPending(item);
            boolean choiceRequired = SyncPlan.requiresChoice(item);
            boolean unconfirmed = SyncPlan.confirmationPending(item);
            if (resolvingChoice) counters[4]++;
            // A dirty item counts as ready to send only when it is in none of the other states, so
            // no item appears in two of the summary lines.
            if (item.optBoolean("dirty") && !choiceRequired && !unconfirmed && !resolvingChoice) counters[0]++;
            if (unconfirmed) {
                counters[3]++;
                // Keeps the earliest retry time that is still in the future; past retry times are
                // ignored.
                if (item.optLong("retryAt") > System.currentTimeMillis()) nextRetry[0] = Math.min(nextRetry[0], item.optLong("retryAt"));
            }
            if (choiceRequired) counters[1]++;
            String error = error(item);
            if (!error.isEmpty()) {
                counters[2]++;
                // The first item error found is kept, but "auth" overrides it, because state()
                // ranks auth above most other states.
                if (storedError[0].isEmpty() || error.equals("auth")) storedError[0] = error;
            }
        });
        int pending = counters[0];
        int conflicts = counters[1];
        int failures = counters[2];
        int confirmations = counters[3];
        String error = storedError[0];
        JSONObject importMarker = state.get("import:" + account);
        String importError = error(importMarker);
        // An import error replaces the current one when none is set yet or when it is "auth".
        if (error.isEmpty() || importError.equals("auth")) error = importError;
        SharedPreferences statuses = context.getSharedPreferences("sync-status", Context.MODE_PRIVATE);
        long success = statuses.getLong("success:" + account, 0);
        JSONObject run = SyncRun.read(context, account);
        // Checks left from the last run. For example, a total of 10 with 7 done adds 3 to the
        // actionable count below.
        int checkPending = SyncRun.total(run) - SyncRun.done(run);
        // A run for a different account does not count as running here, so this account's state is
        // judged on its own data.
        boolean running = SyncEngine.RUNNING.get() && account.equals(activeAccount);
        boolean online = online(context);
        boolean automatic = AppSettings.background(context);
        // For example, 2 dirty items, 1 awaiting confirmation, 0 awaiting a link check and 3
        // remaining checks give 6, which can only lead to "pending" when no higher-ranked
        // condition applies.
        int actionable = pending + confirmations + counters[4] + checkPending;
        String failure = error;
        // loggedIn is true because an empty account returned earlier. "Attempted" means a success
        // time exists, and import counts as incomplete until the marker has complete set to true.
        String stateName = state(true, running, conflicts, online, automatic, failure, failures, actionable,
                success > 0, !importMarker.optBoolean("complete"));
        String heading;
        String description;
        switch (stateName) {
            case "running":
                heading = "Синхронизация выполняется";
                description = phase.equals("import")
                        ? "Импорт закладок с сайта"
                        : "Проверено произведений: " + done + " из " + total;
                break;
            case "conflict":
                heading = "Нужно выбрать позицию · " + conflicts;
                description = "Позиции телефона и сайта сохранены. Откройте синхронизацию и выберите нужную.";
                break;
            case "auth":
                heading = "Нужно обновить вход";
                description = help("auth");
                break;
            case "offline":
                heading = "Ожидание интернета";
                description = AppSettings.background(context)
                        ? "Проверка продолжится при доступной сети; Android может отложить её."
                        : "После подключения выполните ручную проверку или включите автоматическую.";
                break;
            case "paused":
                heading = "Автоматическая синхронизация выключена";
                description = failure.isEmpty() ? "Можно выполнить проверку вручную." : "Можно выполнить проверку вручную.\n" + help(failure);
                break;
            case "error":
                heading = "Не удалось завершить синхронизацию";
                description = help(failure);
                break;
            case "pending":
                // The heading follows the same priority as the description: link checks, then
                // unsent progress, then confirmations, then the remaining check count.
                heading = counters[4] > 0 ? "Ожидает проверки ссылок"
                        : pending > 0 ? "Ожидает отправки"
                        : confirmations > 0 ? "Ожидает подтверждения сайта" : "Ожидает продолжения проверки";
                if (counters[4] > 0) description = "Приложение проверит состав страниц по обеим ссылкам. Выбирать позицию не требуется.";
                else if (confirmations > 0) description = "Приложение само проверит запись и повторит отправку. Ничего подтверждать не нужно.";
                else if (pending > 0) description = "Новый прогресс сохранён на телефоне.";
                else description = "Осталось проверить произведений: " + checkPending;
                break;
            case "import":
                heading = "Импорт закладок ещё не завершён";
                description = "Следующая проверка продолжит импорт.";
                break;
            case "synced":
                heading = "Синхронизировано";
                description = "";
                break;
            default:
                heading = "Ожидает первой проверки";
                description = "Нажмите «Синхронизировать сейчас».";
        }
        // The count and time lines are appended whatever the state, so under "error" the pending
        // counts and last times are still shown.
        return "Синхронизация · " + heading + (description.isEmpty() ? "" : "\n" + description)
                + (pending > 0 ? "\nОжидают отправки: " + pending : "")
                + (counters[4] > 0 ? "\nОжидают проверки ссылок: " + counters[4] : "")
                + (confirmations > 0 ? "\nОжидают подтверждения сайта: " + confirmations : "")
                + (confirmations > 0 && nextRetry[0] != Long.MAX_VALUE
                        ? "\nСледующая сверка — не раньше: " + date(nextRetry[0]) : "")
                + (statuses.getLong("verified:" + account, 0) > 0
                        ? "\nПоследняя сверка с сайтом: " + date(statuses.getLong("verified:" + account, 0))
                        : "")
                + (success > 0 ? "\nПоследняя полностью завершённая синхронизация: " + date(success) : "");
    }

    /**
     * Uses the default locale and time zone in the short date and time style.
     */
    static String date(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * Turns a bookmark link into readable text. Otherwise-unhandled links are parsed for
     * /vol<volume>/<chapter>, video links take the text after "/series", and a "page=N" fragment
     * adds a position. Any exception, such as a digit string too long for parseLong, yields the
     * "not recognised" text.
     */
    static String position(String link) {
        if (MangaLibUrls.chapterUrl(link)) return ChapterTitle.position(link);
        if (link.isEmpty()) return "Закладка отсутствует";
        try {
            Uri uri = Uri.parse(link);
            String path = uri.getPath();
            // The find() call is only evaluated when the site is not video, in the conditional
            // below.
            Matcher chapter = Pattern.compile("/vol([^/]+)/([^/]+)").matcher(path == null ? "" : path);
            GroupleSources.Site site = GroupleSources.forUrl(link);
            boolean video = site != null && site.kind == ContentKind.VIDEO;
            boolean text = site != null && site.kind == ContentKind.TEXT;
            String heading = video ? "Серия " + path.substring(path.lastIndexOf("/series") + 7)
                    : chapter.find() ? "Том " + chapter.group(1) + ", глава " + chapter.group(2)
                    : "Глава не определена";
            String fragment = uri.getFragment();
            // Text sites treat N as a paragraph, with 0 meaning the chapter start. Other sites
            // treat N as zero-based, so "#page=4" becomes page 5.
            if (!video && fragment != null && fragment.matches("page=[0-9]+")) {
                long position = Long.parseLong(fragment.substring(5));
                heading += text ? position == 0 ? ", начало главы" : ", абзац " + position
                        : ", страница " + (position + 1);
            }
            return heading;
        } catch (Exception ignored) {
            return "Позиция не распознана";
        }
    }

    /**
     * Requires a validated active network, meaning the system confirmed internet access, not
     * merely a connection; a missing manager or missing capabilities give false.
     */
    static boolean online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
