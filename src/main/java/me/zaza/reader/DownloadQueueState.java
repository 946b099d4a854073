/*
 * Static helpers that change download-queue task records, which are kept as JSON objects in
 * LocalState under keys such as queue: and autoqueue:. Every mutator takes LocalState.LOCK. Most
 * wrap one record in a single-key LocalStateQueueStore opened through QueueRepository, so that
 * QueuePolicy decides the next DownloadState. Side fields such as error, errorKind and the quota
 * markers are written with store.patch before repository.put or applyAll stores the new state.
 * Failure paths move active tasks to retry or error, recovery paths put stalled, timed-out or
 * interrupted tasks back to waiting, applyCommand routes user commands with pause handled on its
 * own, and the progress writers only act while a task is running.
 */
package me.zaza.reader;

import com.talnotia.skazka.download.DownloadCommand;
import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.DownloadTask;
import com.talnotia.skazka.download.QueuePolicy;
import com.talnotia.skazka.download.QueueRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadQueueState {
    private DownloadQueueState() {
    }

    /**
     * Moves a task to targetState and records message as its error. It returns false when the
     * record has no url, is cancelled, is paused while the target is not paused, or is not found
     * by the repository, and true after a write. Target names that LocalStateQueueStore.state does
     * not map to a DownloadState go to special, which writes the raw string.
     */
    static boolean transition(LocalState state, String queueKey, String targetState, String message) {
        // special synchronizes on the same monitor, but Java monitors are reentrant, so the nested
        // call cannot deadlock.
        synchronized (LocalState.LOCK) {
            try {
                JSONObject task = state.get(queueKey);
                if (!task.has("url")) {
                    return false;
                }
                String current = task.optString("state");
                DownloadState next = LocalStateQueueStore.state(targetState);
                if (next == null) {
                    return special(state, queueKey, targetState, message);
                }
                // Отменённую задачу не трогаем, а приостановленную можно только снова поставить на паузу.
                if ("cancelled".equals(current) || ("paused".equals(current) && next != DownloadState.PAUSED)) {
                    return false;
                }
                LocalStateQueueStore store =
                        new LocalStateQueueStore(state, Collections.singleton(queueKey));
                QueueRepository repository = QueueRepository.open(store);
                DownloadTask queued = repository.get(queueKey).orElse(null);
                if (queued == null) return false;
                long now = System.currentTimeMillis();
                // Only a RETRY target keeps the queued retryAt; every other target stores 0, which
                // drops any scheduled retry.
                long retryAt = next == DownloadState.RETRY ? queued.retryAt() : 0L;
                // The error text is patched into the raw record before put stores the new state; a
                // null message is stored as an empty string.
                store.patch(queueKey, value -> value.put("error", message == null ? "" : message));
                repository.put(queued.withState(next, queued.retries(), retryAt, now));
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /** Проверяет, требует ли сбой постоянного действия с источником. */
    static boolean needsSourceAction(Exception error, String url) {
        // Any non-empty kind from DownloadFailurePolicy.terminalKind counts as a permanent source
        // problem.
        return !DownloadFailurePolicy.terminalKind(error, url).isEmpty();
    }

    /** Выполняет постоянные действия с источником над уже поставленной в очередь задачей. */
    static boolean sourceAction(LocalState state, String queueKey, Exception error, String url) {
        // Non-terminal failures return false without touching state. Otherwise the result is true
        // even when transition refused the change, so true means only that the failure was
        // classified as terminal.
        if (!needsSourceAction(error, url)) return false;
        synchronized (LocalState.LOCK) {
            // Pending mirror recovery for the key is cleared before the error transition.
            SourceMirrorRecovery.clearPending(state, queueKey);
            if (transition(state, queueKey, "error", error.getMessage())) {
                JSONObject task = state.get(queueKey);
                try {
                    // errorKind and the recovery marker are added only when transition succeeded,
                    // on the record re-read after transition stored it.
                    state.put(queueKey, task
                            .put("errorKind", DownloadFailurePolicy.terminalKind(error, url))
                            .put("sourceChapterLocatorRecovery20261121", 1));
                } catch (JSONException e) {
                    // Unlike most helpers here, a JSON failure escapes as an unchecked
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
            return true;
        }
    }

    /** Снимает паузу по квоте, только если она поставлена этим владельцем. */
    static boolean resumeQuotaPaused(LocalState state, String queueKey, String reason, String owner) {
        synchronized (LocalState.LOCK) {
            JSONObject task = state.get(queueKey);
            // Resuming needs all of the following: the caller is the current owner reported by
            // HubCommunityClient, the task is paused, its quotaReason equals reason, and
            // quotaPauseOwner is either empty or equal to owner. An empty quotaPauseOwner
            // therefore lets any current owner resume.
            if (!owner.equals(HubCommunityClient.owner(state.context))
                    || !"paused".equals(task.optString("state"))
                    || !task.has("quotaReason")
                    || !reason.equals(task.optString("quotaReason"))
                    || (!task.optString("quotaPauseOwner").isEmpty()
                    && !owner.equals(task.optString("quotaPauseOwner")))) {
                return false;
            }
            // applyCommand takes the same lock again, which is reentrant. The quota markers are
            // removed only if it reports this key as changed, so a refused resume leaves them for
            // a later attempt.
            if (!applyCommand(state, Collections.singleton(queueKey), "resume")
                    .contains(queueKey)) {
                return false;
            }
            // The record is re-read so that the quota fields are removed from the record as
            // applyCommand left it.
            task = state.get(queueKey);
            task.remove("quotaReason");
            task.remove("quotaRetryAt");
            task.remove("quotaPauseOwner");
            state.put(queueKey, task);
        return true;
        }
    }

    /** Считает сбой загрузки и возвращает новое состояние задачи. */
    static DownloadState afterFailure(LocalState state, String queueKey, String message) {
        // Same as the four-argument form, with no lower bound on the retry time.
        return afterFailure(state, queueKey, message, 0L);
    }

    /** Считает сбой загрузки и возвращает новое состояние задачи; retry не раньше minRetryAt. */
    static DownloadState afterFailure(
            LocalState state,
            String queueKey,
            String message,
            long minRetryAt) {
        // Returns null when the task is missing or anything throws. Tasks that QueuePolicy does
        // not consider active are left alone and their current state is returned.
        synchronized (LocalState.LOCK) {
            try {
                LocalStateQueueStore store =
                        new LocalStateQueueStore(state, Collections.singleton(queueKey));
                QueueRepository queueRepository = QueueRepository.open(store);
                DownloadTask task = queueRepository.get(queueKey).orElse(null);
                if (task == null) return null;
                if (!QueuePolicy.isActive(task.state())) {
                    return task.state();
                }
                long now = System.currentTimeMillis();
                // QueuePolicy.afterFailure receives the task, the constant 3 and the current time,
                // and picks the next state, retry count and retry time.
                DownloadTask afterFailure = QueuePolicy.afterFailure(
                        task,
                        3,
                        now);
                // A retry can only be pushed later. If the policy chose retryAt 10000 and
                // minRetryAt is 30000, the task is rewritten to retry at 30000 with the same retry
                // count. A smaller minRetryAt, such as the 0 from the short overload, changes
                // nothing.
                if (afterFailure.state() == DownloadState.RETRY && minRetryAt > afterFailure.retryAt()) {
                    afterFailure = afterFailure.withState(
                            DownloadState.RETRY,
                            afterFailure.retries(),
                            minRetryAt,
                            now);
                }
                // Every counted failure stores the error text and sets both recovery marker flags
                // to 1.
                store.patch(queueKey, value -> value
                        .put("error", message == null ? "" : message)
                        .put("downloadRecovery20261121", 1)
                        .put("sourceChapterLocatorRecovery20261121", 1));
                queueRepository.put(afterFailure);
                return afterFailure.state();
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /** Переводит активную задачу в ошибку недоступной главы. */
    static DownloadState afterUnavailable(LocalState state, String queueKey) throws IOException {
        // An empty message makes the long form store the default chapter-unavailable text.
        return afterUnavailable(state, queueKey, "");
    }

    /**
     * Unlike afterFailure, exceptions propagate here. The task goes straight to ERROR without
     * asking the retry policy, keeping its retry count and clearing retryAt.
     */
    static DownloadState afterUnavailable(LocalState state, String queueKey, String message)
            throws IOException {
        synchronized (LocalState.LOCK) {
            LocalStateQueueStore store =
                    new LocalStateQueueStore(state, Collections.singleton(queueKey));
            QueueRepository queueRepository = QueueRepository.open(store);
            DownloadTask task = queueRepository.get(queueKey).orElse(null);
            // A missing task gives null; an inactive task is left as it is and its state is
            // returned.
            if (task == null || !QueuePolicy.isActive(task.state())) {
                return task == null ? null : task.state();
            }
            long now = System.currentTimeMillis();
            DownloadTask afterFailure = task.withState(DownloadState.ERROR, task.retries(), 0L, now);
            store.patch(queueKey, value -> {
                // availabilityRetries is dropped and errorKind is set to chapter_unavailable;
                // applyCommand removes errorKind again on retry or resume.
                value.remove("availabilityRetries");
                value.put("sourceChapterLocatorRecovery20261121", 1)
                        .put("errorKind", "chapter_unavailable")
                        .put("error", message == null || message.isEmpty()
                                ? "Глава недоступна на источнике. Откройте её на сайте."
                                : message);
            });
            queueRepository.put(afterFailure);
            return afterFailure.state();
        }
    }

    /** Восстанавливает задачи с временными сбоями; возвращает true, если что-то изменилось. */
    static boolean recoverTransientFailures(
            LocalState state,
            Predicate<JSONObject> transientFailure,
            long now) {
        // The one-element array lets the lambda report a change. Each record is first tested
        // without the lock as a cheap filter, then re-read and re-tested under the lock, because
        // another thread may have changed it after forEach supplied it. A record is stored only
        // when DownloadFailurePolicy.recover reports that it changed.
        boolean[] changed = new boolean[1];
        for (String prefix : new String[] { "queue:", "autoqueue:" }) {
            state.forEach(prefix, (key, task) -> {
                if (!transientFailure.test(task)) return;
                synchronized (LocalState.LOCK) {
                    JSONObject current = state.get(key);
                    try {
                        if (transientFailure.test(current)
                                && DownloadFailurePolicy.recover(current, now)) {
                            state.put(key, current);
                            changed[0] = true;
                        }
                    } catch (JSONException e) {
                        // JSON errors escape as an IllegalStateException tagged download_recovery
                        // and stop the scan.
                        throw new IllegalStateException("download_recovery", e);
                    }
                }
            });
        }
        return changed[0];
    }


    /** Возвращает в ожидание задачи, приостановленные системой из-за долгой загрузки. */
    static void recoverSystemTimeouts(LocalState state) {
        // Only queue: keys are scanned here, not autoqueue: keys. Each key is locked separately,
        // so the record is read again under the lock before the checks.
        for (String queueKey : state.entries("queue:").keySet()) {
            synchronized (LocalState.LOCK) {
                JSONObject task = state.get(queueKey);
                // A task qualifies only when it is paused, has no quotaReason and carries exactly
                // the error text recorded when the system stopped a long download. Quota pauses
                // stay paused.
                if (!"paused".equals(task.optString("state"))
                        || task.has("quotaReason")
                        || !"Android приостановил длительную загрузку".equals(task.optString("error"))) continue;
                try {
                    // Qualifying tasks go back to waiting with the error cleared and retryAt
                    // removed, so they are eligible at once.
                    task.put("state", "waiting")
                            .put("error", "")
                            .put("updatedAt", System.currentTimeMillis());
                    task.remove("retryAt");
                    state.put(queueKey, task);
                } catch (JSONException e) {
                    throw new IllegalStateException("queue_timeout_recovery", e);
                }
            }
        }
    }

    /** Возвращает в ожидание прерванные выполняющиеся и проверяемые задачи. */
    static void recoverInterrupted(LocalState state, String completedQueueKey) {
        // A null completedQueueKey scans every queue: and autoqueue: record; otherwise the key
        // itself is passed to forEach as the prefix.
        for (String prefix : completedQueueKey == null
                ? new String[] {"queue:", "autoqueue:"} : new String[] {completedQueueKey}) {
            state.forEach(prefix, (key, task) -> {
                // The raw state string is only a quick filter. The repository-parsed state is
                // checked again under the lock before the task is set to waiting, with its retries
                // kept, retryAt 0 and the error cleared.
                if (!"running".equals(task.optString("state"))
                        && !"verifying".equals(task.optString("state"))) return;
                synchronized (LocalState.LOCK) {
                    try {
                        LocalStateQueueStore store =
                                new LocalStateQueueStore(state, Collections.singleton(key));
                        QueueRepository repository = QueueRepository.open(store);
                        DownloadTask stored = repository.get(key).orElse(null);
                        if (stored == null
                                || (stored.state() != DownloadState.RUNNING
                                && stored.state() != DownloadState.VERIFYING)) return;
                        store.patch(key, value -> value.put("error", ""));
                        repository.put(stored.withState(
                                DownloadState.WAITING,
                                stored.retries(),
                                0L,
                                System.currentTimeMillis()));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /** Сохраняет байтовый прогресс выполняющейся задачи. */
    static void bytes(LocalState state, String queueKey, long bytesDone, long bytesTotal) {
        // Writes only while the task is running, so late progress from a paused or cancelled
        // download is dropped. bytesTotal never shrinks: with 5000 stored and 0 reported, 5000
        // stays, while the progress text shows 1200 / ? because it uses the reported total.
        synchronized (LocalState.LOCK) {
            try {
                JSONObject task = state.get(queueKey);
                if (!"running".equals(task.optString("state"))) {
                    return;
                }
                state.put(queueKey, task
                        .put("bytesDone", bytesDone)
                        .put("bytesTotal", Math.max(bytesTotal, task.optLong("bytesTotal")))
                        .put("progress", bytesDone + " / " + (bytesTotal > 0 ? bytesTotal : "?")));
            } catch (Exception ignored) {
            }
        }
    }

    /** Сохраняет постраничный прогресс выполняющейся задачи. */
    static void pages(LocalState state, String queueKey, int pagesDone, int pagesTotal) {
        // Uses the same running-only rule. The progress text becomes pagesDone / pagesTotal, for
        // example 3 / 12, and replaces any byte progress text.
        synchronized (LocalState.LOCK) {
            try {
                JSONObject task = state.get(queueKey);
                if (!"running".equals(task.optString("state"))) {
                    return;
                }
                state.put(queueKey,task.put("progress", pagesDone + " / " + pagesTotal)
                        .put("pagesDone", pagesDone)
                        .put("pagesTotal", pagesTotal));
            } catch (Exception ignored) {
            }
        }
    }

    /** Запоминает сведения о сохранённом содержимом задачи. */
    static void rememberContent(LocalState state, String queueKey, JSONObject content) {
        // Null content and records without url are ignored. contentId comes from the content's id,
        // and bytesTotal takes the content's bytes, falling back to the stored bytesTotal when the
        // content has none.
        if (content == null) {
            return;
        }
        synchronized (LocalState.LOCK) {
            try {
                JSONObject task = state.get(queueKey);
                if (!task.has("url")) {
                    return;
                }
                state.put(queueKey, task
                        .put("contentId", content.optString("id"))
                        .put("bytesTotal", content.optLong("bytes", task.optLong("bytesTotal"))));
            } catch (Exception ignored) {
            }
        }
    }

    /** Ставит на паузу все незавершённые задачи и возвращает их ключи. */
    private static Set<String> pauseCommand(
            LocalState state,
            Collection<String> queueKeys) throws Exception {
        // Called only from applyCommand, which already holds the lock. It loads every task the
        // store covers for queueKeys, and terminal tasks are kept in the list unchanged.
        LocalStateQueueStore store =
                new LocalStateQueueStore(state, queueKeys);
        List<DownloadTask> next = new ArrayList<>();
        Set<String> stopped = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        for (DownloadTask task : store.load()) {
            if (!QueuePolicy.isTerminal(task.state())) {
                // Tasks that are already paused or in error are forced to PAUSED with retries
                // reset to 0 and no retryAt; others go through QueuePolicy.apply with PAUSE.
                task = task.state() == DownloadState.PAUSED
                        || task.state() == DownloadState.ERROR
                        ? task.withState(DownloadState.PAUSED, 0, 0L, now)
                        : QueuePolicy.apply(task, DownloadCommand.PAUSE, now);
                String taskKey = task.id();
                stopped.add(taskKey);
                // A manual pause clears the error and every quota marker, so a later
                // resumeQuotaPaused for the task returns false.
                store.patch(taskKey, value -> {
                    value.put("error", "");
                    value.remove("quotaReason");
                    value.remove("quotaRetryAt");
                    value.remove("quotaPauseOwner");
                    value.remove("quotaAccessDeniedOwner");
                });
            }
            next.add(task);
        }
        // The whole list, untouched terminal tasks included, is written back with replace, and
        // only when at least one task was paused.
        if (!stopped.isEmpty())
            store.replace(next);
        return stopped;
    }

    /** Применяет команду к задачам и возвращает ключи, которые она изменила. */
    static Set<String> applyCommand(
            LocalState state,
            Collection<String> queueKeys,
            String rawCommand) {
        synchronized (LocalState.LOCK) {
            try {
                // rawCommand is trimmed and upper-cased, so " resume " maps to RESUME. An unknown
                // name throws inside the try and yields an empty set, as does any other failure.
                DownloadCommand command =
                        DownloadCommand.valueOf(
                                rawCommand.trim().toUpperCase(Locale.ROOT));
                if (command == DownloadCommand.PAUSE)
                    return pauseCommand(state, queueKeys);
                LocalStateQueueStore store =
                        new LocalStateQueueStore(state, queueKeys);
                QueueRepository repository = QueueRepository.open(store);
                long now = System.currentTimeMillis();
                List<String> repositoryKeys = new ArrayList<>();
                // A null key collection changes nothing. Each key is dry-run through
                // QueuePolicy.apply and the result is discarded, so keys whose transition the
                // policy rejects by throwing are skipped, as are missing and DONE tasks.
                if (queueKeys != null) {
                    for (String queueKey : queueKeys) {
                        DownloadTask current = repository.get(queueKey).orElse(null);
                        if (current == null
                                || current.state() == DownloadState.DONE) continue;
                        try {
                            QueuePolicy.apply(current, command, now);
                            repositoryKeys.add(queueKey);
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (repositoryKeys.isEmpty())
                    return Collections.emptySet();
                for (String queueKey : repositoryKeys) {
                    // Side fields are patched for the accepted keys before applyAll stores the new
                    // states. The error is always cleared; retry and resume also clear
                    // availabilityRetries, errorKind and quotaAccessDeniedOwner; cancel stamps
                    // cancelledAt with the same now used for the transition.
                    store.patch(queueKey, value -> {
                        value.put("error", "");
                        if (command == DownloadCommand.RETRY
                                || command == DownloadCommand.RESUME) {
                            value.remove("availabilityRetries");
                            value.remove("errorKind");
                            value.remove("quotaAccessDeniedOwner");
                        }
                        if (command == DownloadCommand.CANCEL)
                            value.put("cancelledAt", now);
                    });
                }
                repository.applyAll(repositoryKeys, command, now);
                // The returned set keeps the caller's key order.
                return new LinkedHashSet<>(repositoryKeys);
            } catch (Exception ignored) {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Handles target names outside DownloadState by writing the string straight into state,
     * without QueuePolicy. Records without url, and cancelled or paused records, are refused, and
     * retryAt survives only when the target is retry.
     */
    static boolean special(
            LocalState state,
            String queueKey,
            String targetState,
            String message) {
        synchronized (LocalState.LOCK) {
            try {
                JSONObject task = state.get(queueKey);
                if (!task.has("url")
                        || "cancelled".equals(task.optString("state"))
                        || "paused".equals(task.optString("state"))) {
                    return false;
                }
                task.put("state", targetState)
                        .put("error", message == null ? "" : message)
                        .put("updatedAt", System.currentTimeMillis());
                if (!"retry".equals(targetState)) {
                    task.remove("retryAt");
                }
                state.put(queueKey, task);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
