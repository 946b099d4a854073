/*
 * Queues the unread chapters of every work picked in the library's selection mode ("Скачать
 * непрочитанные" on the selection bar). start reads the selected works one per main-looper turn,
 * so the library stays responsive, and takes each work's chapters from LibraryUi.unreadDownloads,
 * the same rule the single-work action uses. While a run is in progress busy reports true, and
 * the selection bar shows its preparing state with its buttons disabled. The batch is queued once
 * every work has been read, and only while the activity lives and the reader identity is the one
 * the run started with; the selection then ends and the download queue opens.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;

final class HubLibraryBulkDownloads {
    /**
     * Library screens with a run in progress. Only the main thread reads or changes it.
     */
    static final Set<LibraryUi> RUNNING = Collections.newSetFromMap(new WeakHashMap<>());

    private HubLibraryBulkDownloads() {}

    static boolean busy(LibraryUi ui) {
        return RUNNING.contains(ui);
    }

    static void start(LibraryUi ui) {
        if (busy(ui) || !ui.currentWorkSelection() || ui.selectedWorks.isEmpty()) return;
        // The selected urls are copied, so changes to the selection during the run do not alter
        // the batch that was asked for.
        List<String> works = new ArrayList<>(ui.selectedWorks);
        String owner = ReaderStateWrites.identity(ui.a);
        RUNNING.add(ui);
        ui.updateSelectionBar();
        step(ui, works, 0, owner, new JSONArray());
    }

    static void step(LibraryUi ui, List<String> works, int index, String owner, JSONArray batch) {
        ui.a.handler.post(() -> {
            // A destroyed activity or another account drops the run without queuing anything.
            if (ui.a.isDestroyed() || !owner.equals(ReaderStateWrites.identity(ui.a))) {
                RUNNING.remove(ui);
                return;
            }
            if (index < works.size()) {
                JSONArray chapters = ui.unreadDownloads(works.get(index));
                for (int position = 0; position < chapters.length(); position++)
                    batch.put(chapters.opt(position));
                step(ui, works, index + 1, owner, batch);
                return;
            }
            RUNNING.remove(ui);
            if (batch.length() == 0) {
                ui.a.toast("Нет непрочитанных глав вне загрузок и очереди");
                ui.updateSelectionBar();
                return;
            }
            if (ui.currentWorkSelection()) ui.finishWorkSelection();
            ui.a.enqueue(batch);
            ui.queue();
        });
    }
}
