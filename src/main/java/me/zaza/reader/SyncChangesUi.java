/*
 * Shows a paged list of confirmed sync changes fetched from the account's session server. show()
 * rebuilds the screen and captures the account binding, cursor and openGeneration. It then loads
 * up to 40 changes on CatalogUi.EXEC and posts the result back to the handler, where render() adds
 * one action per change plus paging actions. cursor and the previous stack hold the paging state.
 * A self-rescheduling watcher and current() make stale results, clicks and dialogs do nothing once
 * the activity is gone, reopened or switched to another account.
 */
package me.zaza.reader;

import android.widget.LinearLayout;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncChangesUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Cursors of the pages before the current one, newest last; render() keeps at most 50, so
     * backward paging goes at most 50 pages.
     */
    final ArrayDeque<String> previous = new ArrayDeque<>();
    /**
     * Account binding and openGeneration as of the last show(); change clicks compare against
     * these.
     */
    String binding;
    long generation;

    /**
     * An empty cursor means the newest page, and no cursor parameter is sent.
     */
    String cursor = "";
    boolean loading;
    /**
     * Currently open details dialog, dismissed on re-show or when the watcher finds the screen
     * stale.
     */
    android.app.AlertDialog details;

    SyncChangesUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
    }

    void show() {
        // Nothing is built while require returns false; this::show is passed so the screen can be
        // rebuilt later.
        if (!SkazkaFeatureUi.require(activity, "Обмен между устройствами", back, this::show)) return;
        if (details != null) { details.dismiss(); details = null; }
        SkazkaFeatureUi.watch(activity, "Обмен между устройствами", SkazkaFeatureUi.state(activity, "Обмен между устройствами"), this::show);
        LinearLayout list = ui.screen(
                "История изменений синхронизации",
                "Подтверждённые изменения библиотеки и чтения между устройствами.");
        ui.setBack(back);
        binding = SkazkaAccountAccess.binding(activity);
        generation = activity.openGeneration;
        loading = true;
        ui.label(list, "Загрузка истории…", 14, 0xffa2b2bc);
        // Copies the values of this request into locals, so the callbacks keep them even after a
        // later show() or paging click changes the fields.
        String accountBinding = binding, requestCursor = cursor;
        long screenGeneration = generation;
        SkazkaAccountStore account = new SkazkaAccountStore(activity);
        String sessionBase = account.sessionBase(), token = account.token();
        // Runs every 350 ms and reschedules itself while the screen generation stays current. It
        // stops silently once the activity is destroyed or reopened. If the account binding
        // changes, it clears the list and runs back.
        activity.handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (activity.isDestroyed() || screenGeneration != activity.openGeneration) {
                    if (details != null) details.dismiss();
                    return;
                }
                if (!SkazkaAccountAccess.current(activity, accountBinding)) {
                    if (details != null) details.dismiss();
                    list.removeAllViews();
                    back.run();
                    return;
                }
                activity.handler.postDelayed(this, 350L);
            }
        }, 350L);
        CatalogUi.EXEC.execute(() -> {
            try {
                // Checked again on the worker before the token is sent; an account switch or a
                // sessionBase missing from trustedBases ends in the generic error branch.
                if (!SkazkaAccountAccess.current(activity, accountBinding) || !SkazkaAuthClient.trustedBases(activity).contains(sessionBase)) {
                    throw new IOException("account_changed");
                }
                JSONObject history = SkazkaAuthClient.cloudRead(
                        sessionBase + "/api/hub/sync-history?limit=40"
                                + (requestCursor.isEmpty() ? "" : "&cursor=" + URLEncoder.encode(requestCursor, "UTF-8")),
                        token);
                // Only protocol 1 with an items array is accepted; anything else shows the generic
                // error.
                if (history.optInt("protocol") != 1 || history.optJSONArray("items") == null) {
                    throw new IOException("invalid_history");
                }
                LocalState state = new LocalState(activity);
                JSONArray items = history.optJSONArray("items");
                // Adds a localTitle from the local library index so render() can name works whose
                // change lacks a title. A key "library:abc" gives work "abc", since substring(8)
                // drops the prefix; otherwise data.work is used. An account switch mid-loop
                // returns without any UI update.
                for (int i = 0; i < items.length(); i++) {
                    if (!SkazkaAccountAccess.current(activity, accountBinding)) return;
                    JSONObject change = items.optJSONObject(i);
                    if (change == null) continue;
                    JSONObject source = change.optJSONObject("after");
                    if (source == null) source = change.optJSONObject("before");
                    JSONObject data = source == null ? null : source.optJSONObject("data");
                    String key = change.optString("key");
                    String libraryWork = key.startsWith("library:") ? key.substring(8) : data == null ? "" : data.optString("work");
                    if (!libraryWork.isEmpty()) change.put("localTitle", state.libraryIndex("work:" + libraryWork).optString("title"));
                }
                activity.handler.post(() -> {
                    if (!current(screenGeneration, accountBinding)) return;
                    loading = false;
                    list.removeAllViews();
                    render(list, history);
                });
            } catch (Exception error) {
                // A 401 gets the session-ended message and any other failure the generic one;
                // "Повторить" re-runs show() with the same cursor.
                activity.handler.post(() -> {
                    if (!current(screenGeneration, accountBinding)) return;
                    loading = false;
                    list.removeAllViews();
                    ui.label(list, error instanceof SkazkaAuthClient.CloudHttpException
                            && ((SkazkaAuthClient.CloudHttpException) error).status == 401
                            ? "Сессия завершена. Войдите в аккаунт снова."
                            : "История сейчас недоступна. Сохранённые данные остаются на устройстве.",
                            14, 0xffffcf8c);
                    ui.action(list, "Повторить", this::show);
                });
            }
        });
    }

    boolean current(long screenGeneration, String accountBinding) {
        return !activity.isDestroyed() && screenGeneration == activity.openGeneration
                && SkazkaAccountAccess.current(activity, accountBinding);
    }

    void render(LinearLayout list, JSONObject history) {
        // Refresh returns to the newest page and forgets the backward stack.
        ui.action(list, "Обновить", () -> { cursor = ""; previous.clear(); show(); });
        JSONArray items = history.optJSONArray("items");
        if (items.length() == 0) ui.label(list, "Подтверждённых изменений пока нет.", 14, 0xffa2b2bc);
        for (int i = 0; i < items.length(); i++) {
            JSONObject change = items.optJSONObject(i);
            if (change == null) continue;
            JSONObject source = change.optJSONObject("after");
            if (source == null) source = change.optJSONObject("before");
            JSONObject data = source == null ? null : source.optJSONObject("data");
            String key = change.optString("key");
            String title = data == null ? "" : data.optString("title");
            String workId = key.startsWith("library:") ? key.substring(8)
                    : data == null ? "" : data.optString("work");
            // Title fallback order: data.title, then the annotated localTitle, then a caption
            // chosen by key prefix.
            if (title.isEmpty()) title = change.optString("localTitle");
            if (title.isEmpty()) title = key.startsWith("progress:") ? "Прогресс чтения"
                    : key.startsWith("metadata:") ? "Данные произведения"
                    : key.startsWith("bookmark:") ? "Закладка" : "Данные аккаунта";
            // Replaces 'T' with a space and turns fractional seconds plus "Z" into " UTC"; a
            // timestamp without fractional seconds keeps its trailing "Z".
            String when = change.optString("recordedAt").replace('T', ' ').replaceFirst("\\.\\d+Z$", " UTC");
            // A separate copy is needed because title is reassigned above and the lambda needs an
            // effectively final value.
            String dialogTitle = title;
            ui.action(list, Localization.text(activity, SyncChangePresentation.operation(change))
                    + " · " + title + "\n" + when, () -> {
                if (!current(generation, binding)) return;
                details = new android.app.AlertDialog.Builder(activity)
                        .setTitle(dialogTitle)
                        .setMessage(SyncChangePresentation.details(change, text -> Localization.text(activity, text)))
                        .setPositiveButton("Закрыть", null).show();
            });
        }
        // The text "null", which is what a JSON null cursor reads as, is treated like an empty
        // cursor, so no older-page action appears.
        String next = history.optString("nextCursor", "");
        if (!next.isEmpty() && !next.equals("null")) ui.action(list, "Ранее", () -> {
            // When 50 cursors are stored, the oldest is dropped before the current one is pushed.
            if (previous.size() == 50) previous.removeFirst();
            previous.addLast(cursor);
            cursor = next;
            show();
        });
        // Pops the most recently pushed cursor, returning one page newer.
        if (!previous.isEmpty()) ui.action(list, "К более новым", () -> { cursor = previous.removeLast(); show(); });
    }

}
