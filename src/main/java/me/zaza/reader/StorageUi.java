/*
 * Lets the user choose the folder for new chapters, import a chapter archive and pack downloaded
 * chapters into CBZ files, using system document pickers whose results come back through result
 * and imported. Each picker flow stores its return callback on the activity before launching and
 * clears it when the result arrives. Slow work runs on one shared single-thread executor, and
 * results are posted back through the activity's handler. A generation number read before the work
 * is compared afterwards, so navigation happens only if the user has not opened something else in
 * the meantime.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Storage settings, archive import, download packing, and SAF activity results. */
final class StorageUi {
    /**
     * Request codes for startActivityForResult: the activity must route PICK results to result and
     * IMPORT results to imported.
     */
    static final int PICK = 701, IMPORT = 702;
    /**
     * A single thread, so folder checks, imports and packing queue behind one another and never
     * run at the same time.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Flags that stop a second pack or import from starting while one is queued or running.
     */
    static final AtomicBoolean PACKING = new AtomicBoolean();
    static final AtomicBoolean IMPORTING = new AtomicBoolean();

    /**
     * With no explicit callback, the user returns to the storage settings screen after choosing.
     */
    static void choose(MainActivity a) {
        choose(a, () -> new SettingsUi(a).storage());
    }

    static void choose(MainActivity a, Runnable back) {
        new AlertDialog.Builder(a).setTitle("Папка для новых глав")
                .setItems(new String[]{"Внутренняя память приложения", "Выбрать папку телефона или SD-карты"}, (d, w) -> {
                    // Item 0 selects internal memory by deleting the stored folder URI and its
                    // name, then returns at once. Any other item opens the system folder picker.
                    if (w == 0) {
                        AppSettings.prefs(a).edit().remove("downloadTree").remove("downloadTreeName").apply();
                        back.run();
                    } else try {
                        // Stored before launching, so result can send the user back to where the
                        // choice started.
                        a.storageReturn = back;
                        // Asks for read, write and persistable access so the grant can be kept
                        // across restarts by takePersistableUriPermission.
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), PICK);
                    } catch (Exception e) {
                        a.toast("Системный выбор папки недоступен");
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    static void result(MainActivity a, int code, Intent data) {
        // The callback is taken and cleared first, so it is used up even when the picker was
        // cancelled or the result is rejected.
        Runnable back = a.storageReturn; a.storageReturn = null;
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        // Both read and write grants must be present. With only one of them, nothing is saved and
        // the previous folder stays.
        if ((data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            a.toast("Не удалось сохранить доступ к папке"); return;
        }
        try { a.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch (Exception e) { a.toast("Не удалось сохранить доступ к папке"); return; }
        // Captured now. If openGeneration has changed by the time the check finishes, the error
        // toast still shows but navigation is skipped.
        long generation = a.openGeneration;
        a.toast("Проверка папки…");
        EXEC.execute(() -> {
            String folderName = "Выбранная папка"; Uri probe = null; String error = "";
            // Write and read back a temporary file before remembering the folder.
            try {
                Uri tree = ChapterStorage.directory(u.toString());
                probe = DocumentsContract.createDocument(a.getContentResolver(), tree,
                        "application/octet-stream", "zaza-check-" + UUID.randomUUID());
                if (probe == null) throw new Exception();
                // One byte, 7, is written and must read back as 7. A provider that creates files
                // but cannot write or read them fails the check.
                try (OutputStream out = ChapterStorage.uriOut(a, probe)) { out.write(7); }
                try (InputStream in = ChapterStorage.uriIn(a, probe.toString())) {
                    if (in.read() != 7) throw new Exception();
                }
                try (Cursor c = a.getContentResolver().query(tree,
                        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                    // If the query returns no row, the default folder name is kept.
                    if (c != null && c.moveToFirst()) folderName = c.getString(0);
                }
                // A failed delete also counts as failure. In that case probe is still non-null, so
                // the finally block tries the delete again.
                if (!DocumentsContract.deleteDocument(a.getContentResolver(), probe)) throw new Exception();
                // Cleared so the finally block does not delete the file a second time.
                probe = null;
                // Reached only after every step has succeeded, so the previous folder survives any
                // failure. commit writes synchronously before the UI callback is posted.
                AppSettings.prefs(a).edit().putString("downloadTree", u.toString())
                        .putString("downloadTreeName", folderName).commit();
            } catch (Exception e) {
                error = "Не удалось записать файл в эту папку. Прежняя папка сохранена.";
            } finally {
                if (probe != null) try { DocumentsContract.deleteDocument(a.getContentResolver(), probe); } catch (Exception ignored) {}
            }
            String finalError = error;
            // Skips all UI work if the activity has been destroyed while the check ran.
            a.handler.post(() -> { if (a.isDestroyed()) return;
                if (!finalError.isEmpty()) a.toast(finalError);
                if (a.openGeneration == generation) {
                    if (back != null) back.run(); else new SettingsUi(a).storage();
                }
            });
        });
    }

    /**
     * By default, a finished or cancelled import returns to the library home.
     */
    static void importArchive(MainActivity a) { importArchive(a, a.library::home); }
    static void importArchive(MainActivity a, Runnable back) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip","application/x-cbz","application/vnd.comicbook+zip","application/octet-stream"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If the picker cannot be launched, the callback is cleared so a later result cannot run
        // it.
        try { a.archiveReturn = back; a.startActivityForResult(i, IMPORT); }
        catch (Exception e) { a.archiveReturn = null; a.toast("Системный выбор архива недоступен"); }
    }

    static void imported(MainActivity a, int code, Intent data) {
        Runnable back = a.archiveReturn; a.archiveReturn = null;
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // Once this flag is set, it is cleared only in the worker's finally block, so every path
        // past this point must reach EXEC.execute.
        if (!IMPORTING.compareAndSet(false, true)) {
            a.toast("Импорт уже выполняется"); return;
        }
        Uri uri = data.getData();
        String name = ""; boolean grantedHere = true;
        // If the display-name query fails or returns no row, name stays empty.
        try (Cursor meta = a.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (meta != null && meta.moveToFirst()) name = meta.getString(0);
        } catch (Exception ignored) {}
        // getString can return null, so the name is normalised to an empty string. A file Uri has
        // no provider to ask, so its name is the file's own.
        if (name == null) name = "";
        if (name.isEmpty() && "file".equals(uri.getScheme())) name = new java.io.File(uri.getPath()).getName();
        // If the persistable grant cannot be taken, the import still runs on the picker's
        // temporary grant. grantedHere is then false, so the worker does not release a grant it
        // never took.
        try { a.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) { grantedHere = false; }
        long generation = a.openGeneration;
        String finalName = name;
        boolean ownGrant = grantedHere;
        a.toast("Импорт архива начался");
        EXEC.execute(() -> {
            JSONObject book = null; String error = "";
            try { book = ArchiveImport.importUri(a, uri, finalName); }
            catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : "Не удалось импортировать архив"; }
            finally {
                // The persistable grant is held only for the duration of the import and released
                // once the archive has been read.
                if (ownGrant) try { a.getContentResolver().releasePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
                // Cleared before the result is posted, so a new import can start as soon as this
                // one ends, whether it succeeded or failed.
                IMPORTING.set(false);
            }
            JSONObject importedBook = book; String finalError = error;
            a.handler.post(() -> finishImport(a, generation, back, importedBook, finalError));
        });
    }

    static void finishImport(MainActivity a, long generation, Runnable back, JSONObject book, String error) {
        // Drops the result silently if the activity is gone or closing.
        if (a.isDestroyed() || a.isFinishing()) return;
        if (book != null) { a.toast("Архив добавлен в библиотеку");
            // The success toast always shows, but the book details open only if the generation
            // still matches. The back callback becomes the details screen's return target and
            // defaults to the library home.
            if (a.openGeneration == generation) { a.library.workBack = back != null ? back : a.library::home;
                a.library.details(book.optString("work")); } }
        else a.toast(error);
    }

    static void pack(MainActivity a) {
        // A quick check before showing the dialog. The compareAndSet on confirm is what actually
        // prevents two runs.
        if (PACKING.get()) { a.toast("Упаковка уже выполняется"); return; }
        String tree = AppSettings.prefs(a).getString("downloadTree", "");
        // Packing needs a chosen external folder. An empty setting means internal memory, so
        // packing is refused.
        if (tree.isEmpty()) { a.toast("Сначала выберите папку телефона или SD-карты"); return; }
        new AlertDialog.Builder(a).setTitle("Упаковать скачанные главы?")
                .setMessage("CBZ будут сохранены в выбранную папку. После проверки архива исходные изображения удаляются, прогресс чтения сохраняется. Нужен запас места для временного архива.")
                .setPositiveButton("Упаковать", (d, x) -> {
                    if (!PACKING.compareAndSet(false, true)) return;
                    // Read again at confirm time, because the folder setting may have changed
                    // while the dialog was open.
                    String treeUri = AppSettings.prefs(a).getString("downloadTree", "");
                    a.toast("Упаковка началась");
                    EXEC.execute(() -> {
                        int ok = 0, failed = 0;
                        // Each book is packed on its own, and a failure is counted without
                        // stopping the loop. For example, five books with one failure give a
                        // message reporting 4 packed and 1 failed.
                        for (JSONObject b : a.store.list()) {
                            try { a.store.pack(b.getString("id"), treeUri); ok++; }
                            catch (Exception e) { failed++; }
                        }
                        // Cleared before the summary is posted, so a new pack can start while the
                        // dialog is still showing.
                        PACKING.set(false);
                        String message = "Упаковано: " + ok + (failed > 0
                                ? ". Не удалось: " + failed + ". Исходные главы сохранены." : "");
                        a.handler.post(() -> { if (!a.isDestroyed())
                                new AlertDialog.Builder(a).setTitle("Упаковка завершена")
                                        .setMessage(message).setPositiveButton("Понятно", null).show();
                        });
                    });
                }).setNegativeButton("Отмена", null).show();
    }
}
