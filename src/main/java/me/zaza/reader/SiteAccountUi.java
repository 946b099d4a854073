/*
 * Builds the screens for a connected site account: a list of synced works with their status, a
 * detail screen per work with conflict choices and a site folder picker, and a screen that links
 * site folders to library categories. Every screen first passes the feature gate and checks that
 * the source adapter is still connected under the partition captured at construction, and
 * otherwise hands control back to its caller. Screens read associations and folder metadata from
 * LocalState, send changes through SiteAccountSync or SiteFolderMapping, and then redraw. The
 * `shown` counter pages the main list and survives redraws of the same instance.
 */
package me.zaza.reader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteAccountUi {
    final MainActivity activity;
    final LibraryUi ui;
    final String source;
    final Runnable back;
    /**
     * Captured once at construction; the screens and actions compare it with the current
     * partition, so an instance built for an earlier account stops acting instead of touching the
     * new one.
     */
    final String partition;
    /**
     * Number of list rows to render; grows by 50 for each "show more" tap and is never reset
     * within an instance.
     */
    int shown = 50;

    SiteAccountUi(MainActivity activity, String source, Runnable back) {
        this.activity = activity;
        ui = activity.library;
        this.source = source;
        this.back = back;
        partition = SiteAccountSync.partition(activity, source);
    }

    void show() {
        // Rendering stops when the feature gate refuses; the back action and this method are
        // handed to the gate.
        if (!SkazkaFeatureUi.require(activity, "Синхронизация закладок", back, this::show)) return;
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        // A missing adapter, a disconnected account or a partition different from the captured one
        // all leave through `back`, so rows from another account are never drawn here.
        if (adapter == null
                || !adapter.connected(activity)
                || !partition.equals(adapter.partition(activity))) {
            back.run();
            return;
        }
        LinearLayout root = ui.screen("Синхронизация закладок", adapter.status(activity));
        ui.setBack(back);
        // Registers this::show with the current feature state, so the screen can be redrawn
        // through it.
        SkazkaFeatureUi.watch(activity, "Синхронизация закладок",
                SkazkaFeatureUi.state(activity, "Синхронизация закладок"), this::show);
        ui.label(root, "Аккаунт сайта подключён отдельно от Skazka. "
                + "Точная позиция остаётся у выбранного перевода.", 14, 0xffa2b2bc);
        ui.action(root, "Проверить и синхронизировать", () -> {
            SiteAccountSync.kick(activity, true);
            activity.toast("Проверка поставлена в очередь");
        });
        ui.navigationRow(root, "Списки и статусы",
                "Настроить соответствия с библиотекой", this::mappings);
        String accountPartition = adapter.partition(activity);
        LocalState state = new LocalState(activity);
        // Associations are found by the key prefix of the adapter's current partition, which the
        // check above has just matched to the captured one.
        List<JSONObject> rows = state.all(SiteAccountSync.prefix(accountPartition));
        // Conflicts sort first (right is compared to left, so true comes before false), then by
        // work id ascending; e.g. {b, conflict}, {a}, {c} become b, a, c.
        rows.sort((left, right) -> {
            int result = Boolean.compare(right.optBoolean("conflict"),
                    left.optBoolean("conflict"));
            return result == 0 ? left.optString("work").compareTo(
                    right.optString("work")) : result;
        });
        int count = 0;
        for (JSONObject association : rows) {
            // The post-increment lets exactly `shown` rows through: with 50, rows 0 to 49 render
            // and the 51st breaks.
            if (count++ >= shown) break;
            String workId = association.optString("work");
            // Falls back to the raw work id when no stored work record has a title.
            String title = state.get("work:" + workId).optString("title", workId);
            JSONObject remote = association.optJSONObject("remote");
            String retryState = SiteAccountRetryPolicy.visibleError(association);
            // Status is chosen in priority order: conflict, then a visible error other than
            // "pending", then a pending value awaiting the site, then verified when neither dirty
            // flag is set, else queued; e.g. no conflict, retry state "pending", no pendingValue
            // and dirtyPosition true gives the queued text.
            String status = association.optBoolean("conflict")
                    ? "Требует выбора"
                    : !retryState.isEmpty() && !"pending".equals(retryState)
                    ? SiteAccountSync.errorSummary(retryState)
                    : association.has("pendingValue")
                    ? "Ожидает подтверждения сайта"
                    : !association.optBoolean("dirtyPosition")
                    && !association.optBoolean("dirtyFolder")
                    ? "Проверено" : "В очереди";
            // A second line with the site position is added only when the remote record has a
            // non-empty position; precision defaults to "page".
            ui.navigationRow(root, title, status + (remote == null
                    || remote.optString("position").isEmpty() ? "" : "\n"
                    + position(remote, association.optString(
                    "remotePrecision", "page"))), () -> work(workId));
        }
        // With 120 rows the button appears at 50 and 100 shown and disappears once `shown` reaches
        // 150; each tap rebuilds the whole screen.
        if (rows.size() > shown) {
            ui.action(root, "Показать ещё", () -> {
                shown += 50;
                show();
            });
        }
        if (rows.isEmpty()) {
            ui.label(root, "Списки появятся после проверки аккаунта.",
                    14, 0xffa2b2bc);
        }
    }

    /**
     * Only the partition is rechecked here; connection state is not, so this screen can still open
     * for a disconnected account with the same partition.
     */
    void work(String workId) {
        if (!partition.equals(SiteAccountSync.partition(activity, source))) {
            back.run();
            return;
        }
        LocalState state = new LocalState(activity);
        JSONObject association = SiteAccountSync.state(activity, source, workId);
        LinearLayout root = ui.screen(state.get("work:" + workId).optString(
                "title", "Произведение"), "");
        // Back from the detail screen returns to the account list, not to the original caller.
        ui.setBack(this::show);
        JSONObject local = association.optJSONObject("local");
        JSONObject remote = association.optJSONObject("remote");
        // Device and site positions are shown only for adapters reporting a private API; folder
        // lines below are shown for all.
        if (SourceAccounts.get(source).privateApi()) {
            ui.label(root, "На устройстве: " + position(local), 14, 0xffedf2f2);
            ui.label(root, "На сайте: " + position(remote,
                    association.optString("remotePrecision", "page")), 14, 0xffedf2f2);
        }
        folderLine(root, "Список на устройстве: ", local);
        folderLine(root, "Список на сайте: ", remote);
        if (association.optBoolean("conflict")) {
            ui.label(root, SourceAccounts.get(source).privateApi()
                    ? "Данные изменились на устройстве и сайте. Выберите вариант списков и прогресса."
                    : "Списки изменились на устройстве и сайте. Выберите вариант.",
                    14, 0xffa2b2bc);
            // Both buttons pass the association as it was when this screen was drawn, so choose
            // can send its revision and remote snapshot.
            ui.action(root, "Сохранить вариант устройства", () -> choose(
                    workId, true, association));
            ui.action(root, "Принять вариант сайта", () -> choose(
                    workId, false, association));
        }
        // The folder picker is offered only when the adapter can write lists.
        if (SourceAccounts.get(source).canWriteLists()) {
            ui.action(root, "Выбрать список на сайте", () -> pickFolder(workId));
        }
        ui.navigationRow(root, "Открыть произведение",
                "Библиотека и главы", () -> ui.chapters(workId));
    }

    /**
     * Sends the revision and remote snapshot seen on screen; when resolve reports it did not apply
     * them, the user is told and the list is redrawn instead of the detail screen. Any exception
     * only shows a toast and leaves the current screen as is.
     */
    void choose(String workId, boolean keepLocal, JSONObject expected) {
        try {
            boolean applied = SiteAccountSync.resolve(activity, source, workId,
                    keepLocal, partition, expected.optLong("revision"),
                    expected.optJSONObject("remote"));
            if (!applied) {
                activity.toast("Позиция обновилась. Проверьте её ещё раз.");
                show();
                return;
            }
            work(workId);
        } catch (Exception error) {
            activity.toast("Не удалось сохранить выбор");
        }
    }

    /**
     * A null item or empty position yields the localized "no position" text; otherwise the
     * position is formatted by ChapterTitle and then localized.
     */
    String position(JSONObject item) {
        String value = item == null ? "" : item.optString("position");
        return value.isEmpty() ? Localization.text(
                activity, "Позиция отсутствует")
                : Localization.text(activity, ChapterTitle.position(value));
    }

    /**
     * With "chapter" precision and a non-empty position, a fixed "chapter saved, exact page
     * unknown" text replaces the formatted position; any other precision, or an empty position,
     * goes to the one-argument form.
     */
    String position(JSONObject item, String precision) {
        if (item != null
                && !item.optString("position").isEmpty()
                && "chapter".equals(precision)) {
            return Localization.text(
                    activity, "Глава сохранена; точная страница неизвестна");
        }
        return position(item);
    }

    void folderLine(LinearLayout root, String label, JSONObject item) {
        TextView line = new TextView(activity);
        line.setTextSize(14);
        HubTheme.text(line, 0xffedf2f2);
        line.setPadding(0, ui.dp(5), 0, ui.dp(9));
        // Only the label passes through Localization.text; the folder name is appended after it
        // and set literally, so it is not translated a second time.
        Localization.literalText(line,
                Localization.text(activity, label) + folderName(item));
        root.addView(line);
    }

    /**
     * getView is overridden so each row's text is set through Localization.literalText with the
     * prepared label instead of the adapter's default text binding.
     */
    ArrayAdapter<String> folderChoices(String[] names) {
        return new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Localization.literalText(view, names[position]);
                return view;
            }
        };
    }

    /**
     * An empty folder id gives "no list"; an id found in the cached folder metadata gives its
     * label; an id missing from that metadata, or missing metadata, gives "list unavailable".
     */
    String folderName(JSONObject item) {
        String id = item == null ? "" : item.optString("folder");
        if (id.isEmpty()) return Localization.text(activity, "Нет списка");
        JSONArray folders = folders();
        if (folders != null) {
            for (int i = 0; i < folders.length(); i++) {
                JSONObject folder = folders.optJSONObject(i);
                if (id.equals(folder.optString("id"))) return folderLabel(folder);
            }
        }
        return Localization.text(activity, "Список недоступен");
    }

    String folderLabel(JSONObject folder) {
        String name = folder.optString("name");
        // Names are localized only for the "zazaza" source and only when the folder lacks a
        // customLabel flag; every other name is shown as stored.
        return "zazaza".equals(source) && !folder.optBoolean("customLabel")
                ? Localization.text(activity, name) : name;
    }

    String[] localized(String[] values) {
        // Works on a clone so the caller's array keeps its unlocalized values, which the mapping
        // dialog later stores as categories.
        String[] localized = values.clone();
        for (int i = 0; i < localized.length; i++) {
            localized[i] = Localization.text(activity, localized[i]);
        }
        return localized;
    }

    JSONArray folders() {
        // Reads the metadata for the current partition, not the captured one; null when no folder
        // list has been stored yet.
        return new LocalState(activity).get(SiteAccountSync.metaKey(
                SiteAccountSync.partition(activity, source))).optJSONArray("folders");
    }

    void pickFolder(String workId) {
        JSONArray folders = folders();
        // A missing or empty folder list means the account has not been checked yet, so no dialog
        // opens.
        if (folders == null || folders.length() == 0) {
            activity.toast("Сначала проверьте аккаунт");
            return;
        }
        String[] labels = new String[folders.length()];
        for (int i = 0; i < folders.length(); i++) {
            labels[i] = folderLabel(folders.optJSONObject(i));
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle(Localization.text(activity, "Список на сайте"))
                .setAdapter(folderChoices(labels), (dialog, which) -> {
                    try {
                        // `which` indexes the same folders array the labels were built from, so
                        // positions line up; a folder without an id throws and ends in the toast.
                        SiteAccountSync.folder(activity, source, workId,
                                folders.getJSONObject(which).getString("id"), partition);
                        work(workId);
                    } catch (Exception error) {
                        activity.toast(
                                "Не удалось поставить изменение в очередь");
                    }
                })
                .setNegativeButton(Localization.text(activity, "Отмена"), null).show();
    }

    void mappings() {
        // Opened from the account list, back and the fallback both return to that list.
        mappings(this::show);
    }

    /**
     * `caller` is both the back target and where control goes when the gate or account checks
     * fail.
     */
    void mappings(Runnable caller) {
        if (!SkazkaFeatureUi.require(activity, "Синхронизация закладок", caller,
                () -> mappings(caller))) {
            return;
        }
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        if (adapter == null
                || !adapter.connected(activity)
                || !partition.equals(adapter.partition(activity))) {
            caller.run();
            return;
        }
        LinearLayout root = ui.screen("Списки и статусы",
                "Подтвердите соответствия для обмена статусами библиотеки");
        ui.setBack(caller);
        SkazkaFeatureUi.watch(activity, "Синхронизация закладок",
                SkazkaFeatureUi.state(activity, "Синхронизация закладок"),
                () -> mappings(caller));
        JSONArray folders = folders();
        // Without stored folders no rows are drawn, only a hint to check the account first.
        if (folders == null) {
            ui.label(root, "Сначала проверьте аккаунт",
                    14, 0xffa2b2bc);
            return;
        }
        LocalState state = new LocalState(activity);
        String key = SiteAccountSync.metaKey(SiteAccountSync.partition(activity, source));
        // A missing mapping object shows every folder as not linked.
        JSONObject mappings = state.get(key).optJSONObject("folderMappings");
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.optJSONObject(i);
            String folderId = folder.optString("id");
            ui.literalNavigationRow(root, folderLabel(folder),
                    mappings == null ? "Не связано" : mappings.optString(
                            folderId, "Не связано"), () -> {
                // Options are the library categories plus a final "do not link" entry; with 4
                // categories the dialog has 5 items and index 4 unlinks.
                String[] local = new String[LibraryUi.CATEGORIES.length + 1];
                System.arraycopy(LibraryUi.CATEGORIES, 0, local, 0,
                        LibraryUi.CATEGORIES.length);
                local[local.length - 1] = "Не связывать";
                // Account binding, session generation, connection revision and library generation
                // are snapshotted when the row is tapped and compared again when a choice is made.
                String expectedAccount = SkazkaAccountAccess.binding(activity);
                long expectedGeneration = adapter.sessionGeneration(activity);
                long expectedRevision = SourceConnections.revision(activity, source);
                long expectedLibrary = activity.openGeneration;
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(Localization.text(activity,
                                "Статус в библиотеке"))
                        .setItems(localized(local), (dialog, which) -> {
                            try {
                                // The checks and the write run under LocalState.LOCK, so other
                                // code synchronizing on that lock cannot change the metadata
                                // between them.
                                synchronized (LocalState.LOCK) {
                                    // Reject the choice if the screen, account or session changed while the dialog was open.
                                    if (activity.isDestroyed() || activity.isFinishing()
                                            || expectedLibrary != activity.openGeneration
                                            || !SkazkaFeatureUi.allowed(activity,
                                            "Синхронизация закладок")
                                            || !SkazkaAccountAccess.current(activity,
                                            expectedAccount)
                                            || !adapter.connected(activity)
                                            || expectedGeneration
                                            != adapter.sessionGeneration(activity)
                                            || expectedRevision
                                            != SourceConnections.revision(activity, source)
                                            || !partition.equals(SiteAccountSync.partition(
                                            activity, source))) {
                                        // Throwing sends this case to the catch below, so nothing
                                        // is written and the user only sees the failure toast.
                                        throw new IOException("source_account_changed");
                                    }
                                    // Choosing the last entry passes a null category, which
                                    // removes this folder's mapping; the unlocalized category name
                                    // is what gets stored.
                                    state.put(key, SiteFolderMapping.change(
                                            state.get(key), folderId,
                                            which == local.length - 1 ? null : local[which]));
                                }
                                // The sync side is notified only after a successful write, and the
                                // screen is rebuilt to show the new mapping.
                                LinkedBookmarks.siteReady(activity, source);
                                mappings(caller);
                            } catch (Exception error) {
                                activity.toast("Не удалось сохранить соответствие");
                            }
                        })
                        .setNegativeButton(Localization.text(activity, "Отмена"), null).show();
            });
        }
    }
}
