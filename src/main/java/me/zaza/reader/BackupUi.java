/*
 * Builds the backup settings screen and sends its buttons through the system document picker, then
 * on to background work. show() lays out the recovery-key, file, server and schedule controls and
 * rebuilds itself after each settings change. pick() saves the requested action in preferences and
 * launches a picker. result() reads that saved action back and dispatches to export, folder setup
 * or one of the restore paths. Long work always goes through run(), which hands it to
 * BackupService. Callbacks from worker threads post back to activity.handler and drop their result
 * if the activity is destroyed or openGeneration has changed.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class BackupUi {
    /**
     * Preference key holding the action that opened the current picker. pick() sends six actions
     * under only two request codes, EXPORT and IMPORT, so result() needs this to tell them apart.
     * Keeping it in preferences rather than a field means it outlives this instance.
     */
    private static final String PENDING_PICKER_ACTION = "pendingBackupPickerAction";

    final MainActivity activity;
    final Runnable back;

    BackupUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.back = back;
    }

    /**
     * Only these three values are passed to startActivityForResult as request codes. The SECURE_
     * and FULL_ constants below are only ever stored as pending actions.
     */
    static final int FOLDER = 722, IMPORT = 721, EXPORT = 720;
    private static final int SECURE_EXPORT = 723;
    private static final int SECURE_IMPORT = 724;
    private static final int FULL_EXPORT = 725;
    private static final int FULL_IMPORT = 726;

    /**
     * Rebuilds the whole screen from preferences and key state each time it is called. The
     * switches, the schedule dialog and key entry call it again so that labels and warnings match
     * the newly saved values.
     */
    void show() {
        LinearLayout root = activity.library.screen("Резервные копии", "");
        activity.library.setBack(back);
        activity.backupUi = this;
        SharedPreferences prefs = BackupJob.prefs(activity);
        BackupKeyStore keys = new BackupKeyStore(activity);
        SkazkaAccountStore skazkaAccount = new SkazkaAccountStore(activity);
        // A value of 0 means no local copy has succeeded yet.
        long last = prefs.getLong("lastSuccess", 0);
        activity.library.label(root, last == 0 ? "Локальных успешных копий пока нет" : "Последняя локальная копия: " + formatDate(last), 14, -6114628);
        String lastError = prefs.getString("error", "");
        if (!lastError.isEmpty()) activity.library.label(root, lastError, 14, -12404);
        long lastRestore = prefs.getLong("lastRestoreSuccess", 0);
        if (lastRestore > 0) activity.library.label(root, "Последнее успешное восстановление: " + formatDate(lastRestore), 14, -6114628);
        activity.library.label(root, "Стандартная копия содержит библиотеку, описания, категории, историю, прогресс, настройки, сохранённые обложки и каталог глав. Скачанные страницы в неё не дублируются.", 14, -6114628);
        activity.library.label(root, "Полная копия дополнительно содержит скачанные главы. Она может занимать сотни мегабайт или несколько гигабайт.", 14, -6114628);

        activity.library.label(root, "RECOVERY KEY", 18, -1182990);
        // The fingerprint is captured once per build. The lambda below passes creating=true when
        // it is empty, so the first tap generates a key rather than trying to show a missing one.
        String fingerprint = keys.fingerprint();
        activity.library.label(root, fingerprint.isEmpty() ? "Recovery Key ещё не создан" : "Ключ настроен · " + fingerprint, 14, fingerprint.isEmpty() ? -12404 : -6496565);
        activity.library.action(root, fingerprint.isEmpty() ? "Создать Recovery Key" : "Показать / скопировать Recovery Key", () -> showRecoveryKey(fingerprint.isEmpty()));
        activity.library.action(root, "Ввести существующий Recovery Key", this::enterRecoveryKey);
        activity.library.label(root, "Recovery Key нужен для расшифровки .skb после переустановки или на другом устройстве. Skazka и Telegram получают только зашифрованный файл и отпечаток ключа, но не сам ключ. Сохраните ключ отдельно от телефона.", 13, -6114628);
        activity.library.label(root, "ЗАЩИЩЁННЫЕ ФАЙЛЫ", 18, -1182990);
        // Saves check for a recovery key before the picker opens. Restores do not; readEncrypted
        // and readFullEncrypted check later and offer key entry instead.
        activity.library.action(root, "Сохранить стандартную защищённую копию (.skb)", () -> { if (requireRecoveryKey()) pick(SECURE_EXPORT); });
        activity.library.action(root, "Восстановить стандартную защищённую копию (.skb)", () -> pick(SECURE_IMPORT));
        activity.library.action(root, "Сохранить ПОЛНУЮ копию со скачанными главами (.skb)", () -> { if (requireRecoveryKey()) pick(FULL_EXPORT); });
        activity.library.action(root, "Восстановить ПОЛНУЮ копию (.skb)", () -> pick(FULL_IMPORT));
        activity.library.action(root, "Экспорт совместимой копии (.json)", () -> pick(EXPORT));
        activity.library.action(root, "Импорт старой/совместимой копии (.json)", () -> pick(IMPORT));

        activity.library.label(root, "HOSTKEY + TELEGRAM", 18, -1182990);
        // Counts as signed in only when the account reports signed in and also holds a non-empty
        // token. The switch listener and the server-copy button repeat this same test.
        boolean signed = skazkaAccount.isSignedIn() && !skazkaAccount.token().isEmpty();
        if (signed) {
            String user = skazkaAccount.displayName().isEmpty() ? "Пользователь Skazka" : skazkaAccount.displayName();
            activity.library.label(root, "Аккаунт: " + user, 14, -6496565);
        } else {
            activity.library.label(root, "Для серверных копий нужен аккаунт Skazka. Локальные копии работают без аккаунта.", 14, -12404);
            activity.library.action(root, "Открыть аккаунт Skazka", () ->
                    new SkazkaAccountUi(activity, this::show).show());
        }
        Switch remote = new Switch(activity);
        remote.setText("Автоматически сохранять зашифрованную копию на HOSTKEY + Telegram");
        HubTheme.text(remote, -1182990);
        remote.setChecked(prefs.getBoolean("remoteEnabled", false));
        root.addView(remote);
        // Reverting with setChecked(false) changes the switch state, so Android calls this
        // listener again with checked=false. That second pass stores false, reschedules and
        // rebuilds the screen.
        remote.setOnCheckedChangeListener((button, checked) -> {
            if (checked && (!skazkaAccount.isSignedIn() || skazkaAccount.token().isEmpty())) {
                button.setChecked(false);
                activity.toast("Сначала войдите в Skazka");
                return;
            }
            if (checked && !requireRecoveryKey()) {
                button.setChecked(false);
                return;
            }
            // The value is saved before BackupJob.schedule runs, so scheduling sees the new
            // setting. show() then redraws dependent labels such as the full-mode warning.
            prefs.edit().putBoolean("remoteEnabled", checked).apply();
            BackupJob.schedule(activity);
            show();
        });

        Switch remoteFull = new Switch(activity);
        remoteFull.setText("Серверная копия: включать скачанные главы (полная)");
        HubTheme.text(remoteFull, -1182990);
        remoteFull.setChecked(prefs.getBoolean("remoteFull", false));
        root.addView(remoteFull);
        // Unlike the switch above, enabling full mode needs only a recovery key, not a sign-in.
        remoteFull.setOnCheckedChangeListener((button, checked) -> {
            if (checked && !requireRecoveryKey()) {
                button.setChecked(false);
                return;
            }
            prefs.edit().putBoolean("remoteFull", checked).apply();
            BackupJob.schedule(activity);
            show();
        });
        if (prefs.getBoolean("remoteFull", false)) {
            activity.library.label(root, "Полный режим может быть очень большим. Загрузка зависит от свободного места на HOSTKEY и текущего серверного лимита.", 13, -12404);
        }
        long remoteLast = prefs.getLong("remoteLastSuccess", 0);
        if (remoteLast > 0) {
            activity.library.label(root, "Последняя отправка на Skazka: " + formatDate(remoteLast) + " · Telegram: " + statusName(prefs.getString("remoteLastTelegram", "")), 14, -6114628);
        }
        String remoteError = prefs.getString("remoteError", "");
        if (!remoteError.isEmpty()) activity.library.label(root, "Skazka: " + remoteError, 14, -12404);
        // The button text reflects remoteFull at the moment the screen is built. Changing the
        // switch calls show(), which rebuilds this button with the new text.
        activity.library.action(root, prefs.getBoolean("remoteFull", false) ? "Создать ПОЛНУЮ серверную копию сейчас" : "Создать стандартную серверную копию сейчас", () -> {
            if (!skazkaAccount.isSignedIn() || skazkaAccount.token().isEmpty()) {
                new SkazkaAccountUi(activity, this::show).show();
                return;
            }
            if (!requireRecoveryKey()) return;
            run(context -> {
                BackupJob.remoteSave(context);
                return "Зашифрованная копия сохранена на HOSTKEY; Telegram получит независимую копию автоматически";
            });
        });
        // Empty container added to the layout now so that loadRemote can later fill it in place
        // without rebuilding the rest of the screen.
        LinearLayout serverList = new LinearLayout(activity);
        serverList.setOrientation(LinearLayout.VERTICAL);
        root.addView(serverList);
        if (skazkaAccount.isSignedIn() && !skazkaAccount.token().isEmpty()) {
            activity.library.label(serverList, "Загрузка списка серверных копий…", 14, -6114628);
            loadRemote(serverList);
        }

        activity.library.label(root, "ЛОКАЛЬНОЕ РАСПИСАНИЕ", 18, -1182990);
        activity.library.action(root, "Папка для локальных копий", () -> pick(FOLDER));
        activity.library.label(root, prefs.getString("tree", "").isEmpty() ? "Папка не выбрана" : "Папка выбрана · плановые локальные копии стандартные .skb", 14, -6114628);
        int hours = prefs.getInt("hours", 0);
        // The stored hours value decides the label: 0 is off, 24 is daily, and any other value
        // reads as weekly.
        activity.library.action(root, "Расписание: " + (hours == 0 ? "выключено" : hours == 24 ? "ежедневно" : "еженедельно"), () ->
            new android.app.AlertDialog.Builder(activity).setTitle("Частота копирования")
                .setItems(new String[]{"Выключено", "Ежедневно", "Еженедельно"}, (dialog, which) -> {
                    // Turning scheduling on needs a destination, either a chosen folder or enabled
                    // server copies. Choosing "off" (which == 0) skips both this check and the key
                    // check.
                    boolean hasDestination = !prefs.getString("tree", "").isEmpty()
                            || prefs.getBoolean("remoteEnabled", false);
                    if (which > 0 && !hasDestination) {
                        activity.toast("Выберите папку или включите HOSTKEY");
                        return;
                    }
                    if (which > 0 && !requireRecoveryKey()) return;
                    // Maps the dialog index to hours. For example, index 2 (weekly) stores 168,
                    // which is 7 × 24.
                    prefs.edit().putInt("hours", new int[]{0,24,168}[which]).apply();
                    BackupJob.schedule(activity);
                    show();
                })
                .show());
        Switch wifi = new Switch(activity);
        wifi.setText("По расписанию — только безлимитная сеть");
        HubTheme.text(wifi, -1182990);
        wifi.setChecked(prefs.getBoolean("wifi", false));
        root.addView(wifi);
        // Only reschedules. This switch affects no other label, so the screen is not rebuilt.
        wifi.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("wifi", checked).apply();
            BackupJob.schedule(activity);
        });
        // A local save needs both a chosen folder and a recovery key. The check order means a
        // missing folder is reported first.
        activity.library.action(root, "Создать стандартную локальную копию в выбранной папке сейчас", () -> {
            if (prefs.getString("tree", "").isEmpty()) {
                activity.toast("Сначала выберите папку");
                return;
            }
            if (!requireRecoveryKey()) return;
            run(context -> {
                BackupJob.save(context);
                return "Зашифрованная локальная копия сохранена и проверена";
            });
        });
        activity.library.label(root, "LOCAL и HOSTKEY независимы. Сервер хранит несколько версий, а Telegram получает отдельные зашифрованные части. При потере серверного файла Skazka может собрать его из Telegram и проверить SHA-256 перед восстановлением.", 14, -6114628);
    }

    /**
     * Launches the system picker for one action. FOLDER opens a directory tree. Create actions use
     * ACTION_CREATE_DOCUMENT under request code EXPORT, and restore actions use
     * ACTION_OPEN_DOCUMENT under IMPORT. For example, FULL_IMPORT stores 726 as the pending action
     * and opens any file type under request code IMPORT.
     */
    void pick(int action) {
        int requestCode = FOLDER;
        try {
            Intent request;
            if (action == FOLDER) request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            else {
                boolean create = action == EXPORT || action == SECURE_EXPORT || action == FULL_EXPORT;
                requestCode = create ? EXPORT : IMPORT;
                // Stored before launching so result() can recover the exact action. FOLDER stores
                // nothing, because its request code alone identifies it.
                BackupJob.prefs(activity).edit().putInt(PENDING_PICKER_ACTION, action).apply();
                request = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                // The compatible export is written as JSON and the .skb exports as octet-stream.
                // Restores accept any type because .skb files may not carry a recognised MIME
                // type.
                request.setType(action == EXPORT ? "application/json"
                        : (action == SECURE_EXPORT || action == FULL_EXPORT
                        ? "application/octet-stream" : "*/*"));
                request.addCategory(Intent.CATEGORY_OPENABLE);
                if (action == EXPORT) request.putExtra(Intent.EXTRA_TITLE, BackupJob.filename());
                if (action == SECURE_EXPORT) request.putExtra(Intent.EXTRA_TITLE, BackupJob.encryptedFilename());
                if (action == FULL_EXPORT) request.putExtra(Intent.EXTRA_TITLE, BackupJob.fullEncryptedFilename());
            }
            // The persistable grant lets result() call takePersistableUriPermission on a chosen
            // folder so later scheduled copies can still write there.
            request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(request, requestCode);
        } catch (Exception exception) {
            // If the picker cannot start, the pending action is cleared so a later result is not
            // sent to the wrong branch.
            BackupJob.prefs(activity).edit().remove(PENDING_PICKER_ACTION).apply();
            activity.toast("Выбор файлов недоступен");
        }
    }

    /**
     * BackupService.start returns false when it refuses the work; the user then gets only a toast,
     * and the work is not queued.
     */
    void run(BackupOperation.Work work) {
        if (!BackupService.start(activity, work)) {
            activity.toast("Операция уже выполняется или не может быть запущена. Состояние показано сверху.");
        }
    }

    void exportCreated(Uri document, BackupOperation.Work work) {
        run(context -> writeCreated(context, document, work));
    }

    /**
     * The picker has already created the target document before any data is written. If the work
     * fails, this deletes that document so no empty or partial backup is left behind, then
     * rethrows the original exception. A failed delete is ignored so that it cannot replace the
     * real error.
     */
    static String writeCreated(Context context,
                               Uri document,
                               BackupOperation.Work work) throws Exception {
        try {
            return work.run(context);
        } catch (Exception exception) {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), document);
            } catch (Exception ignored) {
            }
            throw exception;
        }
    }

    void result(int request, int result, Intent data) {
        SharedPreferences prefs = BackupJob.prefs(activity);
        // If no pending action is stored, the request code stands in for it. An EXPORT (720)
        // result then falls into the JSON export branch, and an IMPORT (721) result reaches
        // readLegacy.
        int pending = prefs.getInt(PENDING_PICKER_ACTION, request);
        // Cleared before the result is checked, so a cancelled picker also leaves no stale action
        // behind.
        prefs.edit().remove(PENDING_PICKER_ACTION).apply();
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // A FOLDER request code always wins over any pending action still stored from an earlier
        // picker.
        int action = request == FOLDER ? FOLDER : pending;
        if (action == FOLDER) {
            try {
                // Keeps only the read and write grants the returned intent actually carries.
                activity.getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                run(context -> {
                    // Checks the folder by creating a real JSON file there and writing a full
                    // backup into it. The finally block deletes the probe whether or not the write
                    // succeeds. The folder is recorded in "tree" and scheduling refreshed only
                    // after the write has passed.
                    Uri probe = DocumentsContract.createDocument(context.getContentResolver(), ChapterStorage.directory(uri.toString()), "application/json", BackupJob.filename());
                    if (probe == null) throw new java.io.IOException("Папка недоступна");
                    try {
                        BackupJob.write(context, probe, BackupData.create(context));
                    } finally {
                        DocumentsContract.deleteDocument(context.getContentResolver(), probe);
                    }
                    BackupJob.prefs(context).edit().putString("tree", uri.toString()).apply();
                    BackupJob.schedule(context);
                    return "Папка проверена. Перед автоматическим копированием сохраните Recovery Key";
                });
            } catch (Exception exception) {
                activity.toast("Не удалось сохранить доступ к папке");
            }
        } else if (action == EXPORT) exportCreated(uri, context -> {
            BackupJob.export(context, uri);
            return "Совместимая копия сохранена и проверена";
        });
        else if (action == SECURE_EXPORT) {
            // Because the key is checked again here when the picker returns, the export is never
            // run without a key.
            if (!requireRecoveryKey()) return;
            exportCreated(uri, context -> {
                BackupJob.secureExport(context, uri);
                return "Защищённая копия сохранена и проверена";
            });
        }
        else if (action == FULL_EXPORT) {
            if (!requireRecoveryKey()) return;
            exportCreated(uri, context -> {
                BackupJob.fullSecureExport(context, uri);
                return "Полная защищённая копия сохранена и проверена";
            });
        }
        else if (action == SECURE_IMPORT) readEncrypted(uri);
        else if (action == FULL_IMPORT) readFullEncrypted(uri);
        else readLegacy(uri);
    }

    /**
     * Returns true when a recovery key is stored. Otherwise it opens the create dialog and returns
     * false, and the caller aborts; the user has to start the action again once the key exists.
     */
    private boolean requireRecoveryKey() {
        if (!new BackupKeyStore(activity).get().isEmpty()) return true;
        showRecoveryKey(true);
        activity.toast("Сохраните Recovery Key и повторите действие");
        return false;
    }

    /**
     * Creating or reading the key and computing its fingerprint run on BackupJob.EXEC, off the UI
     * thread. The dialog is built back on the handler, and only if the activity still exists. An
     * empty key leads to a toast instead of a dialog.
     */
    private void showRecoveryKey(boolean creating) {
        BackupJob.EXEC.execute(() -> {
            try {
                BackupKeyStore store = new BackupKeyStore(activity);
                // ensure() is used only when creating, so "show" never generates a new key by
                // accident.
                String key = creating ? store.ensure() : store.get();
                String fp = key.isEmpty() ? "" : BackupCrypto.fingerprint(key);
                activity.handler.post(() -> {
                    if (activity.isDestroyed()) return;
                    if (key.isEmpty()) { activity.toast("Recovery Key не найден"); return; }
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(creating ? "Новый Recovery Key" : "Recovery Key")
                            .setMessage(key + "\n\nОтпечаток: " + fp
                                    + "\n\nСохраните этот ключ вне телефона. Без него зашифрованные резервные копии нельзя расшифровать.")
                            .setPositiveButton("Копировать", (dialog, which) -> {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Skazka Hub Recovery Key", key));
                                activity.toast("Recovery Key скопирован");
                            })
                            .setNegativeButton("Закрыть", null)
                            .show();
                });
            } catch (Exception exception) {
                activity.handler.post(() -> activity.toast(exception.getMessage() == null ? "Не удалось создать Recovery Key" : exception.getMessage()));
            }
        });
    }

    private void enterRecoveryKey() {
        // Multi-line visible-password input with suggestions turned off, so the keyboard offers no
        // completions for the key text.
        EditText input = new EditText(activity);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Recovery Key")
                .setMessage("Введите ключ, сохранённый при создании резервных копий. Он заменит текущий локальный ключ только после проверки формата.")
                .setView(input)
                .setPositiveButton("Сохранить", (dialog, which) -> BackupJob.EXEC.execute(() -> {
                    try {
                        BackupKeyStore store = new BackupKeyStore(activity);
                        store.save(input.getText().toString());
                        String fingerprint = store.fingerprint();
                        activity.handler.post(() -> {
                            activity.toast("Recovery Key сохранён · " + fingerprint);
                            show();
                        });
                    } catch (Exception exception) {
                        activity.handler.post(() -> activity.toast(exception.getMessage() == null ? "Некорректный Recovery Key" : exception.getMessage()));
                    }
                }))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Fetches the server backup list on activity.worker and fills the container on the UI thread.
     * The generation captured here is compared on return, so a list arriving after the screen was
     * reopened or left is dropped rather than drawn into stale views.
     */
    private void loadRemote(LinearLayout container) {
        long generation = activity.openGeneration;
        activity.worker.execute(() -> {
            try {
                org.json.JSONArray list = new RemoteBackupClient(activity).list();
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    container.removeAllViews();
                    if (list.length() == 0) {
                        activity.library.label(container, "Серверных копий пока нет", 14, -6114628);
                        return;
                    }
                    // Shows at most the first 12 entries, skipping any that are not JSON objects.
                    for (int index = 0; index < Math.min(list.length(), 12); index++) {
                        JSONObject item = list.optJSONObject(index);
                        if (item == null) continue;
                        String id = item.optString("id");
                        String fp = item.optString("recoveryFingerprint");
                        String mode = item.optString("mode", "standard");
                        String date = formatIso(item.optString("createdAt"));
                        // Lists where the copy is held. With server=true and telegram "stored"
                        // this gives "HOSTKEY + Telegram". Telegram alone gives "Telegram", and
                        // neither gives an empty string, which is shown as unavailable.
                        String providers = (item.optBoolean("server") ? "HOSTKEY" : "")
                                + ("stored".equals(item.optString("telegram"))
                                ? (item.optBoolean("server") ? " + Telegram" : "Telegram") : "");
                        String description = date + " · " + size(item.optLong("sizeBytes")) + " · "
                                + modeName(mode) + " · "
                                + (providers.isEmpty() ? "копия недоступна" : providers);
                        activity.library.label(container, description, 14, -1182990);
                        String telegram = statusName(item.optString("telegram"));
                        String device = item.optString("deviceName");
                        if (!device.isEmpty()) {
                            activity.library.label(container, device + " · " + telegram, 12, -6114628);
                        }
                        // Each button keeps its own entry's id, fingerprint, mode and date, so
                        // restoring or deleting acts on exactly the row it sits under.
                        activity.library.action(container, "Восстановить эту копию", () ->
                                confirmRemoteRestore(id, fp, mode, date));
                        activity.library.action(container, "Удалить с HOSTKEY / из списка", () ->
                                confirmRemoteDelete(id, date));
                    }
                });
            } catch (Exception exception) {
                // On failure the placeholder text is replaced with the error message, under the
                // same generation check.
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    container.removeAllViews();
                    activity.library.label(container,
                            "Список серверных копий недоступен: " + (exception.getMessage() == null ? "ошибка" : exception.getMessage()),
                            14, -12404);
                });
            }
        });
    }

    /**
     * Asks for confirmation, then runs the restore as service work. The string returned by
     * RemoteBackupClient.restore becomes the result message.
     */
    private void confirmRemoteRestore(String id, String fingerprint, String mode, String date) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Восстановить серверную копию?")
                .setMessage(date + " · " + modeName(mode)
                        + "\n\nБудут добавлены отсутствующие записи. Существующие данные не удаляются. Полная копия также восстановит отсутствующие скачанные главы. Для расшифровки используется Recovery Key на этом устройстве.")
                .setPositiveButton("Восстановить", (dialog, which) ->
                        run(context -> new RemoteBackupClient(context).restore(id, fingerprint, mode)))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Deletion runs only after confirmation and goes through run() like every other server call.
     */
    private void confirmRemoteDelete(String id, String date) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Удалить серверную копию?")
                .setMessage(date + "\n\nКопия исчезнет из списка и с HOSTKEY. Уже отправленные зашифрованные Telegram-части сохранятся как аварийная независимая копия.")
                .setPositiveButton("Удалить", (dialog, which) -> run(context -> {
                    new RemoteBackupClient(context).delete(id);
                    return "Копия удалена с HOSTKEY";
                }))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Reads and parses the plain JSON backup on BackupJob.EXEC. confirmRestore then handles the UI
     * thread hop and the generation check. Any failure shows the same generic toast.
     */
    private void readLegacy(Uri uri) {
        long generation = activity.openGeneration;
        BackupJob.EXEC.execute(() -> {
            try {
                JSONObject backup;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) { backup = BackupData.parse(input); }
                confirmRestore(generation, backup);
            } catch (Exception exception) {
                activity.handler.post(() -> { if (!activity.isDestroyed()) activity.toast("Не удалось прочитать резервную копию"); });
            }
        });
    }

    /**
     * The key is read on the calling thread before any work starts. If it is missing, key entry
     * opens and the user must pick the file again afterwards.
     */
    private void readEncrypted(Uri uri) {
        String recoveryKey = new BackupKeyStore(activity).get();
        if (recoveryKey.isEmpty()) {
            activity.toast("Сначала введите Recovery Key");
            enterRecoveryKey();
            return;
        }
        long generation = activity.openGeneration;
        BackupJob.EXEC.execute(() -> {
            byte[] plain = null;
            try {
                // Decrypts the whole file into memory, then parses the JSON from those bytes.
                plain = BackupJob.decrypt(activity, uri, recoveryKey);
                JSONObject backup = BackupData.parse(new ByteArrayInputStream(plain));
                confirmRestore(generation, backup);
            } catch (Exception exception) {
                String message = exception.getMessage() == null ? "Не удалось расшифровать резервную копию" : exception.getMessage();
                activity.handler.post(() -> { if (!activity.isDestroyed()) activity.toast(message); });
            } finally {
                // Zeroes the decrypted bytes whether parsing succeeded or not. Only the parsed
                // JSONObject goes on to confirmRestore.
                if (plain != null) Arrays.fill(plain, (byte) 0);
            }
        });
    }

    /**
     * Unlike readEncrypted, nothing is decrypted before confirmation. The full restore runs
     * entirely inside the service work, and its summary() becomes the result message.
     */
    private void readFullEncrypted(Uri uri) {
        String recoveryKey = new BackupKeyStore(activity).get();
        if (recoveryKey.isEmpty()) {
            activity.toast("Сначала введите Recovery Key");
            enterRecoveryKey();
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Восстановить полную копию?")
                .setMessage("Будут добавлены отсутствующие записи и отсутствующие скачанные главы. Существующие главы и данные не перезаписываются.")
                .setPositiveButton("Восстановить", (dialog, which) -> run(context -> BackupJob.restoreFull(context, uri, recoveryKey).summary()))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Shows the record count and runs BackupData.restore only after the user confirms. The count
     * shows 0 when "records" is missing. The restore's return value is shown as the number of
     * records added.
     */
    private void confirmRestore(long generation, JSONObject backup) {
        activity.handler.post(() -> {
            if (activity.isDestroyed() || generation != activity.openGeneration) return;
            JSONObject records = backup.optJSONObject("records");
            new android.app.AlertDialog.Builder(activity).setTitle("Восстановить копию?")
                    .setMessage("Записей: " + (records == null ? 0 : records.length()) + ". Добавятся отсутствующие записи библиотеки и истории. Существующие сохранятся. Настройки чтения будут восстановлены из копии.")
                    .setPositiveButton("Восстановить", (dialog, which) -> run(context -> "Добавлено записей: " + BackupData.restore(context, backup)))
                    .setNegativeButton("Отмена", null).show();
        });
    }

    private static String formatDate(long value) {
        // Formats with the default locale's date and time style.
        return DateFormat.getDateTimeInstance().format(new Date(value));
    }

    /**
     * Accepts ISO-8601 instants such as "2000-01-01T00:00:00Z". Anything unparseable is shown as
     * the raw text, or as "Без даты" when null or empty, which is what optString gives for a
     * missing field.
     */
    private static String formatIso(String iso) {
        try {
            return formatDate(java.time.Instant.parse(iso).toEpochMilli());
        } catch (Exception exception) {
            return iso == null || iso.isEmpty() ? "Без даты" : iso;
        }
    }

    /**
     * Any value other than "full", including an empty one, is labelled as standard.
     */
    private static String modeName(String mode) {
        return "full".equals(mode) ? "полная" : "стандартная";
    }

    /**
     * Values under 1024 stay in bytes. Larger values divide by 1024 until under 1024 or until the
     * last unit is reached. Decimals drop as the value grows: 1536 gives "1.50 КиБ", 15 × 1024
     * gives "15.0 КиБ", and 150 × 1048576 gives "150 МиБ".
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes / 1024.0;
        String[] units = {"КиБ", "МиБ", "ГиБ", "ТиБ"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
        // Locale.ROOT keeps the decimal point as "." whatever the device locale is.
        return String.format(Locale.ROOT, value >= 100 ? "%.0f %s" : value >= 10 ? "%.1f %s" : "%.2f %s", value, units[unit]);
    }

    /**
     * Turns Telegram status codes into text, with "pending" and "sending" sharing one label.
     * Unknown codes are returned unchanged, and a null or empty value becomes a dash.
     */
    private static String statusName(String value) {
        if ("stored".equals(value)) return "сохранено в Telegram";
        if ("pending".equals(value) || "sending".equals(value)) return "Telegram: отправляется";
        if ("retry".equals(value)) return "Telegram: повторная попытка";
        if ("unavailable".equals(value)) return "Telegram: недоступно";
        return value == null || value.isEmpty() ? "—" : value;
    }
}
