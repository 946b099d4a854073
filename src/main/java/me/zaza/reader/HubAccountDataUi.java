/*
 * Runs the account screen: exporting the user's cloud data to a file they pick, and deleting the
 * account. Both actions first pass through verify, which needs a fresh Telegram sign-in to the
 * same identity; completeVerification then runs the waiting action. Export streams paged server
 * reads of one snapshot into an NDJSON file on a background executor. Deletion saves its request
 * before sending it, and clears the saved copy once a matching receipt or a final HTTP error
 * arrives. The static maps hold per-activity state between the activity callbacks and these
 * instances.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account data export and deletion UI. A deletion request is stored offline
 *  before it is sent, so an unanswered request can be checked again. */
final class HubAccountDataUi {
    /**
     * Request code passed to startActivityForResult for the document picker.
     */
    static final int EXPORT = 7143;
    /**
     * Export awaiting the picker's result, keyed by activity; weak keys let entries go once an
     * activity is collected, and detach clears them earlier.
     */
    static final Map<MainActivity, ExportRequest> pending =
            new WeakHashMap<MainActivity, ExportRequest>();
    /**
     * At most one verification per activity; a newer verify call replaces the entry, so callbacks
     * holding an older Verification see it is no longer current and do nothing.
     */
    static final Map<MainActivity, Verification> verifying =
            new WeakHashMap<MainActivity, Verification>();
    final MainActivity activity;
    final LibraryUi ui;
    final HubCommunityUi community;
    final Runnable back;
    /**
     * Identity captured by the last show(); the one-argument overloads act on it rather than on
     * whoever is signed in now.
     */
    String screenIdentity = "";

    /**
     * Snapshot of a pending re-authentication: the session before sign-in, the action to run
     * afterwards, and the activity generation at creation.
     */
    static final class Verification {
        final HubAccountDataUi ui;
        final SkazkaAuthClient.Session session;
        final Runnable next;
        final long generation;
        final long until;
        Verification(HubAccountDataUi u, SkazkaAuthClient.Session s, Runnable n) {
            ui = u; session = s; next = n; generation = u.activity.openGeneration;
            // Deadline on the monotonic clock: 600 000 ms, so a verification lapses ten minutes
            // after it starts.
            until = SystemClock.elapsedRealtime() + 600_000L;
        }
        /**
         * Valid only while the activity is alive, still on the same openGeneration, and before the
         * deadline; a missed tick of any one of these voids it.
         */
        boolean active() {
            return !ui.activity.isDestroyed() && !ui.activity.isFinishing()
                    && generation == ui.activity.openGeneration
                    && SystemClock.elapsedRealtime() <= until;
        }
    }

    HubAccountDataUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        // Each instance builds its own HubCommunityUi, used for translations, request bodies, page
        // loading and error text.
        this.community = new HubCommunityUi(activity);
        this.back = back;
    }


    String tr(String russian, String english) { return community.tr(russian, english); }

    /**
     * Picks the screen: a retry screen if a saved deletion exists for the signed-in owner, or else
     * the normal account page.
     */
    void show() {
        // A null session means no cloud sign-in, so the identity comes from ReaderStateWrites and
        // no saved deletion is looked up.
        SkazkaAuthClient.Session current = SkazkaAuthClient.session(activity, null);
        String identity = current == null ? ReaderStateWrites.identity(activity)
                : current.identity;
        screenIdentity = identity;
        JSONObject pending = current == null ? null
                : HubOfflineStore.get(activity, current.owner, "account-data", "deletion");
        if (pending != null) {
            // Drops the offlineSavedAt key from the loaded copy so it is not sent with the retried
            // request.
            pending.remove("offlineSavedAt");
            LinearLayout page = ui.screen(tr("Проверка удаления", "Check account deletion"),
                    tr("Ответ предыдущей операции не получен. Повтор проверит тот же запрос.",
                            "The previous response was not received. Retry checks the same request."));
            ui.setBack(back);
            // Retrying resends the saved object with its original operationId, rather than
            // building a new request.
            ui.primary(page, tr("Проверить результат", "Check result"),
                    () -> sendDeletion(pending, identity));
            return;
        }
        // Loads account_data first; the callback gets the response as account, which confirmDelete
        // later reads for owned clubs.
        community.page(tr("Аккаунт и данные", "Account and data"), HubCommunityClient.query("account_data"), back, (page, account) -> {
            ui.label(page, tr("Выгрузка содержит ваши облачные данные и полученные сообщения. Токены источников и данные других аккаунтов в неё не входят.",
                    "Export contains your cloud data and received messages. Source tokens and other accounts' private data are excluded."), 15, 0xFFA2B2BC);
            ui.primary(page, tr("Выгрузить свои данные", "Export my data"),
                    () -> verify(identity, () -> chooseExport(identity)));
            ui.action(page, tr("Политика хранения", "Retention policy"), () -> community.safeLink(
                    new SkazkaAccountStore(activity).sessionBase() + "/hub-privacy.html"));
            ui.action(page, tr("Удалить аккаунт Skazka", "Delete Skazka account"),
                    () -> verify(identity, () -> confirmDelete(account, identity)));
            ui.label(page, tr("Удаление отключит облачный обмен и профиль. Аккаунты сайтов и локальные главы сохранятся.",
                    "Deletion disables cloud exchange and your profile. Site accounts and local chapters remain."), 14, 0xFFA2B2BC);
        });
    }

    /**
     * Uses the identity from the last show(); if that account is no longer signed in, verify only
     * shows the account-changed toast.
     */
    void verify(Runnable next) { verify(screenIdentity, next); }

    /**
     * Starts re-authentication: shows a confirm screen, registers a Verification and polls to
     * expire it. The next action runs only from completeVerification.
     */
    void verify(String identity, Runnable next) {
        SkazkaAuthClient.Session current = SkazkaAuthClient.session(activity, identity);
        // The target account is gone, so nothing is registered and no screen is shown.
        if (current == null) { accountChanged(); return; }
        LinearLayout page = ui.screen(
                tr("Подтвердите личность", "Confirm your identity"),
                tr("Войдите заново в тот же аккаунт перед операцией с данными.",
                        "Sign in again to the same account before changing account data."));
        ui.setBack(this::show);
        Verification verification = new Verification(this, current, next);
        // Replaces any earlier verification for this activity; that makes older button presses and
        // polls inert.
        verifying.put(activity, verification);
        // Capability discovery does network work, so it runs on CatalogUi.EXEC; sign-in has to
        // start back on the UI thread.
        ui.primary(page, tr("Подтвердить через Telegram", "Verify with Telegram"), () -> CatalogUi.EXEC.execute(() -> {
            try {
                SkazkaAuthClient.Capabilities capabilities = SkazkaAuthClient.discover(activity);
                activity.runOnUiThread(() -> {
                    // By the time discovery returns, the user may have pressed the button again,
                    // left, or switched accounts; sign-in starts only if this exact verification
                    // is still the registered one.
                    if (verifying.get(activity) == verification && verification.active()
                            && SkazkaAuthClient.current(activity, identity)) {
                        SkazkaAuthClient.begin(activity, capabilities, "telegram");
                    }
                });
            } catch (Exception e) {
                // A discovery failure shows a toast only while this verification is live and the
                // account unchanged.
                activity.runOnUiThread(() -> { if (verification.active()
                        && SkazkaAuthClient.current(activity, identity)) activity.toast(
                        tr("Вход сейчас недоступен", "Sign-in unavailable")); });
            }
        }));
        // Polls every 500 ms. It stops when another verification replaces this one, and removes
        // the entry once it expires or the account changes. Nothing else clears an expired entry
        // before the next sign-in result.
        activity.handler.postDelayed(new Runnable() { @Override public void run() {
            if (verifying.get(activity) != verification) return;
            if (!verification.active() || !SkazkaAuthClient.current(activity, identity))
                verifying.remove(activity);
            else activity.handler.postDelayed(this, 500L);
        } }, 500L);
    }

    /**
     * Takes the pending verification off the map and runs its action once. It returns false if
     * there was none, if it had lapsed, or if no new sign-in happened.
     */
    static boolean completeVerification(MainActivity activity) {
        Verification verification = verifying.remove(activity);
        if (verification == null || !verification.active()) return false;
        SkazkaAuthClient.Session current = SkazkaAuthClient.session(activity,
                verification.session.identity);
        // The same identity must be signed in again with a different token from the one at verify
        // time. An unchanged token means no fresh sign-in took place, so the action is refused.
        if (current == null || current.token.equals(verification.session.token)) return false;
        verification.next.run();
        return true;
    }

    /**
     * Clears both per-activity maps so a leaving activity's pending export or verification cannot
     * fire later.
     */
    static void detach(MainActivity activity) {
        pending.remove(activity);
        verifying.remove(activity);
    }

    void accountChanged() {
        activity.toast(tr("Аккаунт изменился", "Account changed"));
    }

    /**
     * True while the signed-in account still matches the session's identity.
     */
    boolean current(SkazkaAuthClient.Session target) {
        return SkazkaAuthClient.current(activity, target.identity);
    }

    /**
     * The stricter check used before touching views: the activity is alive, the generation is
     * unchanged, and the account matches.
     */
    boolean current(SkazkaAuthClient.Session target, long generation) {
        return !activity.isDestroyed() && !activity.isFinishing()
                && generation == activity.openGeneration && current(target);
    }

    /**
     * Turns an account switch into an IOException so background work stops at the next checkpoint.
     */
    void check(SkazkaAuthClient.Session target) throws IOException {
        if (!current(target)) throw new IOException("account_changed");
    }

    void chooseExport() { chooseExport(screenIdentity); }

    /**
     * Opens the system document creator; the chosen Uri comes back through result().
     */
    void chooseExport(String identity) {
        if (SkazkaAuthClient.session(activity, identity) == null) {
            accountChanged();
            return;
        }
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        request.setType("application/x-ndjson");
        request.addCategory(Intent.CATEGORY_OPENABLE);
        // Suggested name uses today's date in the default time zone, e.g.
        // Skazka-account-2024-05-01.jsonl.
        request.putExtra(Intent.EXTRA_TITLE, "Skazka-account-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".jsonl");
        // Registered before launching so result() can find it. It is removed again if the picker
        // can't start, so no stale request remains.
        pending.put(activity, new ExportRequest(this, identity));
        try { activity.startActivityForResult(request, EXPORT); }
        catch (Exception e) {
            pending.remove(activity);
            activity.toast(tr("Выбор файла недоступен", "File chooser unavailable"));
        }
    }

    /**
     * Consumes the pending request whatever the outcome, so a cancelled picker leaves nothing
     * behind. It exports only on RESULT_OK with a Uri.
     */
    static void result(MainActivity activity, int code, Intent data) {
        ExportRequest request = pending.remove(activity);
        if (request != null && code == Activity.RESULT_OK && data != null
                && data.getData() != null) request.ui.exportTo(data.getData(), request.identity);
    }

    void exportTo(Uri target) { exportTo(target, screenIdentity); }

    /**
     * Writes one NDJSON file: a header line, one {dataset, record} line per item, and a {complete,
     * records} trailer. A file without the trailer is partial.
     */
    void exportTo(Uri target, String identity) {
        SkazkaAuthClient.Session session = SkazkaAuthClient.session(activity, identity);
        if (session == null) {
            accountChanged();
            return;
        }
        // Base and token are captured now. The background work keeps using them even if the stored
        // session changes, but each check() aborts once the account differs.
        String cloudBase = session.base, token = session.token;
        LinearLayout page = ui.screen(tr("Выгрузка данных", "Exporting data"),
                tr("Можно уйти с экрана. Завершение будет сообщено после записи файла.",
                        "You may leave this screen. Completion is reported after the file is written."));
        ui.setBack(this::show);
        TextView progress = ui.text(tr("Чтение аккаунта…", "Reading account…"), 15, 0xFF9CDECB);
        page.addView(progress);
        // Generation at start; progress and the final text update the view only if the screen has
        // not been reopened since.
        long generation = activity.openGeneration;
        HubCommunityClient.IO.execute(() -> {
            Exception failed = null;
            try {
                check(session);
                // Mode "wt" truncates any existing content, so an earlier longer file leaves no
                // tail.
                try (OutputStream stream = activity.getContentResolver().openOutputStream(target, "wt");
                     Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                    // The session base must be in SkazkaAuthClient.trustedBases, or the export
                    // stops with untrusted_base before any request.
                    if (!SkazkaAuthClient.trustedBases(activity).contains(cloudBase))
                        throw new IOException("untrusted_base");
                    // The POST creates a server snapshot; its snapshotId pins every later read, so
                    // all pages come from one consistent state.
                    JSONObject snapshotRequest = community.body("account_data", "export");
                    snapshotRequest.put("operationId", UUID.randomUUID().toString());
                    check(session);
                    JSONObject snapshot = SkazkaAuthClient.cloudRequest(
                            cloudBase + "/api/hub/community", snapshotRequest, token);
                    check(session);
                    final String snapshotId = snapshot.getString("snapshotId");
                    // The first read of the account dataset also returns the dataset list and
                    // exportedAt for the header.
                    JSONObject first = SkazkaAuthClient.cloudRead(cloudBase
                            + "/api/hub/community?kind=export&dataset=account&snapshotId="
                            + snapshotId, token);
                    check(session);
                    JSONArray datasets = first.getJSONArray("datasets");
                    long records = 0;
                    // Header goes first, so even a failed export identifies its snapshot.
                    writer.write(new JSONObject().put("format", "skazka-account-export-v1")
                            .put("exportedAt", first.get("exportedAt"))
                            .put("snapshotId", snapshotId).toString() + "\n");
                    for (int d = 0; d < datasets.length(); d++) {
                        String dataset = datasets.getString(d);
                        // Pages start at offset 0 and follow nextOffset until it is null. Example:
                        // nextOffset 50, then 100, then null gives reads at 0, 50 and 100.
                        for (int offset = 0;;) {
                            check(session);
                            // The first page of the first dataset is the response that listed the datasets.
                            JSONObject chunk = d == 0 && offset == 0 ? first :
                                    SkazkaAuthClient.cloudRead(cloudBase
                                    + "/api/hub/community?kind=export&dataset=" + dataset
                                    + "&offset=" + offset + "&snapshotId=" + snapshotId, token);
                            check(session);
                            JSONArray items = chunk.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                writer.write(new JSONObject().put("dataset", dataset)
                                        .put("record", items.get(i)).toString() + "\n");
                                records++;
                                // Each visual_assets record is followed straight away by its
                                // binary pages, written as visual_asset_data lines and counted in
                                // records.
                                if (dataset.equals("visual_assets")) {
                                    String assetId = items.getJSONObject(i).getString("asset_id");
                                    // Loops until nextOffset is null, which maps to -1. Each page
                                    // writes only items[0] of the response.
                                    for (int bytesOffset = 0; bytesOffset >= 0;) {
                                        check(session);
                                        JSONObject assetPage = SkazkaAuthClient.cloudRead(cloudBase
                                                + "/api/hub/community?kind=export&dataset=visual_asset_data&snapshotId="
                                                + snapshotId + "&assetId=" + assetId
                                                + "&offset=" + bytesOffset, token);
                                        check(session);
                                        writer.write(new JSONObject().put("dataset", "visual_asset_data")
                                                .put("record", assetPage.getJSONArray("items").getJSONObject(0))
                                                .toString() + "\n");
                                        records++;
                                        bytesOffset = assetPage.isNull("nextOffset") ? -1
                                                : assetPage.getInt("nextOffset");
                                    }
                                }
                            }
                            // Progress counts datasets whose current page is done. A multi-page
                            // dataset shows the same d+1 after each page.
                            final int dataIndex = d + 1;
                            activity.runOnUiThread(() -> { if (current(session, generation))
                                progress.setText(tr("Разделов обработано: ",
                                        "Datasets processed: ") + dataIndex + "/" + datasets.length()); });
                            // A null nextOffset ends this dataset; otherwise the next read starts
                            // at the server-given offset.
                            offset = chunk.isNull("nextOffset") ? -1 : chunk.getInt("nextOffset");
                            if (offset < 0) break;
                        }
                    }
                    check(session);
                    // Example trailer: two account records and one asset with two data pages give
                    // records 5 (2 + 1 asset record + 2 data lines).
                    writer.write(new JSONObject().put("complete", true)
                            .put("records", records).toString() + "\n");
                    writer.flush();
                }
            } catch (Exception e) { failed = e; }
            // Any failure, including account_changed or a JSON key missing, goes into one variable
            // that the UI reports.
            final Exception finalFailure = failed;
            activity.runOnUiThread(() -> {
                // No toast after a switch to another account, since the result belongs to the old
                // one. Leaving the screen still gets a toast.
                if (activity.isDestroyed() || activity.isFinishing()
                        || !current(session)) return;
                activity.toast(finalFailure == null
                        ? tr("Выгрузка сохранена", "Export saved")
                        : tr("Выгрузка не завершена. Файл может быть неполным.",
                        "Export failed. The file may be incomplete."));
                // The progress view is updated only if this screen is still the current one (same
                // generation).
                if (current(session, generation)) progress.setText(finalFailure == null
                        ? tr("Готово", "Complete") : community.failure(finalFailure, false));
            });
        });
    }

    void confirmDelete(JSONObject account) {
        confirmDelete(account, screenIdentity);
    }

    /**
     * Builds the confirmation screen; owned clubs from the account response must be passed on or
     * closed first.
     */
    void confirmDelete(JSONObject account, String identity) {
        if (SkazkaAuthClient.session(activity, identity) == null) {
            accountChanged();
            return;
        }
        LinearLayout page = ui.screen(tr("Удаление аккаунта", "Account deletion"),
                tr("Это удалит профиль и личные облачные данные. Общие подтверждённые сведения каталога сохранятся.",
                        "This removes your profile and private cloud data. Confirmed shared catalog facts remain."));
        ui.setBack(this::show);
        // A missing or empty ownedClubs array hides both the club rows and the close checkbox.
        final JSONArray clubs = account.optJSONArray("ownedClubs");
        boolean hasClubs = clubs != null && clubs.length() > 0;
        if (hasClubs) {
            ui.label(page, tr("Сначала передайте клубы новому владельцу либо выберите их закрытие:",
                    "Transfer your clubs to new owners first, or choose to close them:"), 15, 0xFFA2B2BC);
            for (int i = 0; i < clubs.length(); i++) {
                final JSONObject club = clubs.optJSONObject(i);
                ui.literalNavigationRow(page, club.optString("name"),
                        tr("Передать владение", "Transfer ownership"),
                        () -> community.club(club.optString("id")));
            }
        }
        final CheckBox close = new CheckBox(activity);
        close.setText(tr("Закрыть оставшиеся мои клубы", "Close my remaining clubs"));
        HubTheme.text(close, 0xFFEDF2F2);
        // Without clubs the checkbox is never added and stays unchecked, so closeOwnedClubs is
        // sent as false.
        if (hasClubs) page.addView(close);
        ui.label(page, tr("Локальные файлы и аккаунты сайтов останутся. Доставленные копии и чужие скриншоты отозвать невозможно. Контекст жалоб и аудит хранятся до 90 дней; обезличенный журнал и общие факты сохраняются.",
                "Local files and site accounts remain. Delivered copies and screenshots cannot be recalled. Report context and audit are retained for up to 90 days; anonymous journal entries and shared facts remain."), 14, 0xFFA2B2BC);
        ui.primary(page, tr("Удалить аккаунт", "Delete account"), () -> {
            // Checked again on tap, since the account may have changed while the screen was open.
            if (!SkazkaAuthClient.current(activity, identity)) {
                accountChanged();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Удалить аккаунт окончательно?", "Permanently delete account?"))
                    .setPositiveButton(tr("Удалить", "Delete"),
                            (dialog, which) -> delete(close.isChecked(), identity))
                    .setNegativeButton(tr("Отмена", "Cancel"), null).show();
        });
    }

    void delete(boolean closeClubs) {
        delete(closeClubs, screenIdentity);
    }

    /**
     * Builds the deletion request, saves it offline, then sends it. If saving fails nothing is
     * sent, so a lost response can always be found again by show().
     */
    void delete(boolean closeClubs, String identity) {
        SkazkaAuthClient.Session session = SkazkaAuthClient.session(activity, identity);
        if (session == null) {
            accountChanged();
            return;
        }
        // A new operationId per deletion lets the receipt and removeDeletion tie responses to this
        // exact request.
        JSONObject request = community.body("account_data", "delete");
        HubCommunityUi.put(request, "operationId", UUID.randomUUID().toString());
        HubCommunityUi.put(request, "confirm", "DELETE_SKAZKA_ACCOUNT");
        HubCommunityUi.put(request, "closeOwnedClubs", closeClubs);
        // The request is saved under the session owner, the same key show() reads to offer the
        // retry screen.
        try { HubOfflineStore.put(activity, session.owner, "account-data", "deletion", request, 1); }
        catch (Exception e) { activity.toast(tr("Не удалось сохранить операцию",
                "Unable to save operation")); return; }
        sendDeletion(request, session);
    }

    void sendDeletion(JSONObject request) { sendDeletion(request, screenIdentity); }

    /**
     * Path used by the retry screen: the saved request is resent under the session that is current
     * for the identity.
     */
    void sendDeletion(JSONObject request, String identity) {
        SkazkaAuthClient.Session session = SkazkaAuthClient.session(activity, identity);
        if (session == null) {
            accountChanged();
            return;
        }
        sendDeletion(request, session);
    }

    /**
     * Deletes the saved request only if its operationId matches. Holding HubOfflineStore.LOCK
     * keeps a newer saved request from being removed between the read and the remove.
     */
    void removeDeletion(SkazkaAuthClient.Session session, JSONObject request) {
        synchronized (HubOfflineStore.LOCK) {
            try {
                JSONObject current = HubOfflineStore.get(activity, session.owner,
                        "account-data", "deletion");
                if (current != null && request.optString("operationId")
                        .equals(current.optString("operationId")))
                    HubOfflineStore.remove(activity, session.owner, "account-data", "deletion");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sends the deletion on the IO executor. On a valid receipt it clears the saved copy and logs
     * out; on failure it reports the error and reloads the account screen.
     */
    void sendDeletion(JSONObject request, SkazkaAuthClient.Session session) {
        String cloudBase = session.base, token = session.token;
        // Captured so UI steps after logout can tell whether the activity was reopened meanwhile.
        long generation = activity.openGeneration;
        activity.toast(tr("Удаление аккаунта…", "Deleting account…"));
        HubCommunityClient.IO.execute(() -> {
            Exception failed = null;
            try {
                check(session);
                // The same base check as export, done before the token is sent.
                if (!SkazkaAuthClient.trustedBases(activity).contains(cloudBase))
                    throw new IOException("untrusted_base");
                JSONObject response = SkazkaAuthClient.cloudRequest(cloudBase + "/api/hub/community",
                        request, token);
                // A reply counts only if deleted is true and it echoes our operationId; anything
                // else keeps the saved request for a later retry.
                if (!response.optBoolean("deleted")
                        || !request.optString("operationId")
                        .equals(response.optString("operationId")))
                    throw new IOException("invalid_deletion_receipt");
                removeDeletion(session, request);
            } catch (Exception e) { failed = e;
            // These statuses are final answers, so the stored request is dropped.
            if (e instanceof SkazkaAuthClient.CloudHttpException) {
                int status = ((SkazkaAuthClient.CloudHttpException) e).status;
                if (status == 400 || status == 403 || status == 409)
                    removeDeletion(session, request);
            } }
            final Exception finalFailure = failed;
            activity.runOnUiThread(() -> {
                // Errors are shown only while the same account and generation are current; show()
                // then shows the retry screen if the request is still saved.
                if (finalFailure != null && (activity.isDestroyed() || activity.isFinishing())) return;
                if (finalFailure != null) { if (current(session, generation)) {
                    activity.toast(community.failure(finalFailure, false)); show(); }
                    return; }
                // Success clears the local session. The closing toast and back navigation are
                // skipped if the activity was reopened first.
                SkazkaAuthClient.logout(activity, session, () -> {
                    if (activity.openGeneration != generation) return;
                    activity.toast(tr("Аккаунт удалён. Локальные файлы сохранены.",
                            "Account deleted. Local files preserved."));
                    back.run();
                });
            });
        });
    }

    /**
     * Carries the screen instance and the identity across the picker round trip, because result()
     * is static.
     */
    static final class ExportRequest {
        final HubAccountDataUi ui;
        final String identity;
        ExportRequest(HubAccountDataUi u, String i) { ui = u; identity = i; }
    }
}
