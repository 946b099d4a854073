/*
 * Builds the reader's navigation dialogs for the chapter and surface captured at construction: for
 * image content, a thumbnail grid of pages; otherwise, or on request, a list of bookmarks where
 * each opens a card to jump, edit the note or delete. Bookmarks live in the host's JSON array, and
 * every edit rebuilds that array and hands it back through Host.marks. Each entry point and button
 * callback rechecks active(), so a dialog left open after the chapter or surface changes or
 * closes, or the activity finishes, does nothing. Every shown dialog is registered with the host
 * through track and unregistered on dismiss.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderNavigationSheet {
  /**
   * Everything the sheet needs from the reader screen; thumbnail is called from a worker thread,
   * never from the UI thread.
   */
  public interface Host {
    Activity activity();

    ReaderHost readerHost();

    ReaderSettingsSheet.Ui ui();

    JSONObject chapter();

    ReaderSurface surface();

    JSONArray marks();

    void marks(JSONArray marks);

    Bitmap thumbnail(int page);

    void jump(ReaderState state);

    void toast(String message);

    /**
     * With these defaults the host keeps no dialog, so track's dismiss check finds nothing to
     * clear.
     */
    default Dialog dialog() {
      return null;
    }

    default void dialog(Dialog dialog) {}
  }

  private final Host host;
  private final JSONObject chapter;
  private final ReaderSurface source;

  /**
   * Chapter and surface are snapshotted here, and active compares them by reference with whatever
   * the host holds later.
   */
  public ReaderNavigationSheet(Host host) {
    this.host = Objects.requireNonNull(host, "host");
    chapter = host.chapter();
    source = host.surface();
  }

  /**
   * False once the host has moved to another chapter or surface object, the surface is closed, or
   * the activity is finishing or destroyed.
   */
  private boolean active() {
    return chapter != null
        && source != null
        && host.chapter() == chapter
        && host.surface() == source
        && !source.isClosed()
        && !host.activity().isDestroyed()
        && !host.activity().isFinishing();
  }

  private String text(String value) {
    return host.readerHost().text(host.activity(), value);
  }

  /**
   * On dismiss the host's dialog is cleared only if it is still this one, so a newer dialog opened
   * from this one's callback, such as a bookmark card opened from the list, stays registered.
   */
  private void track(Dialog dialog, Runnable onDismiss) {
    host.dialog(dialog);
    dialog.setOnDismissListener(ignored -> {
      onDismiss.run();
      if (host.dialog() == dialog) {
        host.dialog(null);
      }
    });
  }

  /**
   * A mark counts only with a state object that belongs to this chapter id and surface kind and a
   * position before the total; a total of zero or less means unknown length and any position
   * passes, while total 20 accepts positions 0 to 19.
   */
  private boolean valid(JSONObject mark) {
    if (mark == null || mark.optJSONObject("state") == null) {
      return false;
    }
    ReaderState state = ReaderState.fromJson(mark.optJSONObject("state"));
    return state.belongsTo(chapter.optString("id"), source.kind())
        && (state.progress.total <= 0 || state.progress.position < state.progress.total);
  }

  /**
   * Image pages are stored zero-based and shown one-based, so position 4 reads as page 5; other
   * units show the raw position, and a non-blank note follows a dot separator.
   */
  private String label(JSONObject mark) {
    ContentProgress progress = ReaderState.fromJson(mark.optJSONObject("state")).progress;
    String head =
        text(progress.unit == ContentProgress.Unit.IMAGE_PAGE ? "Страница " : "Позиция ")
            + (progress.position + (progress.unit == ContentProgress.Unit.IMAGE_PAGE ? 1 : 0));
    String note = mark.optString("note").trim();
    return note.isEmpty() ? head : head + " · " + note;
  }

  /**
   * Nothing is shown while the surface is not ready or is restoring.
   */
  public void show() {
    if (!active() || !source.isReady() || source.isRestoring()) {
      return;
    }
    JSONArray pages = chapter.optJSONArray("pages");
    // Non-image content, or a chapter without pages, goes straight to the bookmark list.
    if (source.kind() != ContentKind.IMAGE || pages == null || pages.length() == 0) {
      showMarks();
      return;
    }
    Activity activity = host.activity();
    ReaderSettingsSheet.Ui ui = host.ui();
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(text("Страницы"))
            .setNegativeButton(text("Закрыть"), null)
            .create();
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
    ui.background(layout, 16);
    // Dismissing the grid first runs its cleanup, which stops the thumbnail worker, before the
    // list opens.
    ui.action(layout, "Закладки", () -> {
      dialog.dismiss();
      showMarks();
    });
    GridView grid = new GridView(activity);
    // Columns are screen width over 110 dp cells, clamped to 2..5; 1080 px at 3 px per dp gives
    // 1080 / 330 = 3 columns.
    grid.setNumColumns(Math.max(2, Math.min(5, activity.getResources().getDisplayMetrics().widthPixels / ui.dp(110))));
    grid.setVerticalSpacing(ui.dp(8));
    grid.setHorizontalSpacing(ui.dp(8));
    // Grid height is the smaller of 440 dp and 60% of the screen height.
    layout.addView(
        grid,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.min(
                ui.dp(440), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6f))));
    dialog.setView(layout);
    // The cache is sized in bitmap allocation bytes up to 4 MiB, so scrolled-away thumbnails are
    // evicted and reloaded when they come back.
    LruCache<Integer, Bitmap> cache = new LruCache<>(4 * 1024 * 1024) {
      @Override
      protected int sizeOf(Integer key, Bitmap value) {
        return value.getAllocationByteCount();
      }
    };
    // loading blocks a second request for a page already queued, and failed stops retrying pages
    // whose thumbnail came back null until the grid is reopened; both are only touched on the UI
    // thread.
    Set<Integer> loading = new HashSet<>();
    Set<Integer> failed = new HashSet<>();
    // Bookmark positions, used as page indices to star captions.
    Set<Integer> marked = new HashSet<>();
    JSONArray marks = host.marks();
    for (int index = 0; index < marks.length(); index++) {
      if (valid(marks.optJSONObject(index))) {
        marked.add(
            (int)
                ReaderState.fromJson(marks.optJSONObject(index).optJSONObject("state"))
                    .progress
                    .position);
      }
    }
    // Set on dismiss and read by the worker thread, hence atomic.
    var closed = new AtomicBoolean();
    // One thread with a queue of 12: when fast scrolling overfills it, execute throws
    // RejectedExecutionException and that page just waits for a later getView.
    var worker =
        new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(12));
    grid.setAdapter(
        new BaseAdapter() {
          @Override
          public int getCount() {
            return pages.length();
          }

          @Override
          public Object getItem(int page) {
            return page;
          }

          @Override
          public long getItemId(int page) {
            return page;
          }

          @Override
          public View getView(int page, View convert, ViewGroup parent) {
            LinearLayout row =
                convert instanceof LinearLayout
                    ? (LinearLayout) convert
                    : new LinearLayout(activity);
            // A fresh row has no children; a recycled row already holds the thumbnail at index 0
            // and the caption at index 1.
            if (row.getChildCount() == 0) {
              row.setOrientation(LinearLayout.VERTICAL);
              row.setGravity(Gravity.CENTER);
              ImageView thumb = new ImageView(activity);
              thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
              row.addView(thumb, new LinearLayout.LayoutParams(-1, ui.dp(120)));
              TextView caption = ui.text("", 14, ReaderHost.ColorRole.TEXT);
              caption.setGravity(Gravity.CENTER);
              row.addView(caption);
            }
            ImageView thumb = (ImageView) row.getChildAt(0);
            TextView caption = (TextView) row.getChildAt(1);
            String description = text("Страница ") + (page + 1) + (marked.contains(page) ? " ★" : "");
            caption.setText(description);
            row.setContentDescription(description);
            // Setting the cached bitmap, or null, first clears any image left from the row's
            // previous page.
            thumb.setImageBitmap(cache.get(page));
            // loading.add is false for a page already in flight, so at most one load per page is
            // queued.
            if (cache.get(page) == null && !failed.contains(page) && loading.add(page)) {
              try {
                worker.execute(() -> {
                  // Skips the load if the dialog closed while the task sat in the queue.
                  Bitmap result = closed.get() ? null : host.thumbnail(page);
                  activity.runOnUiThread(() -> {
                    loading.remove(page);
                    // A result arriving after dismissal or deactivation is recycled instead of
                    // going into a cache that dismiss has already emptied.
                    if (closed.get() || !active()) {
                      if (result != null) {
                        result.recycle();
                      }
                      return;
                    }
                    if (result == null) {
                      failed.add(page);
                    } else {
                      cache.put(page, result);
                    }
                    // Redraws the grid so the new thumbnail appears; a failed page keeps an empty
                    // image.
                    notifyDataSetChanged();
                  });
                });
              } catch (RejectedExecutionException e) {
                // Clearing the loading mark lets a later getView retry the page.
                loading.remove(page);
              }
            }
            return row;
          }
        });
    // A tap jumps to that page, with pages.length() as the total and no visual state.
    grid.setOnItemClickListener((adapter, view, page, id) -> {
      dialog.dismiss();
      if (active()) {
        host.jump(
            new ReaderState(
                ContentProgress.image(chapter.optString("id"), page, pages.length(), false),
                null));
      }
    });
    // Dismiss stops the worker, interrupting any running load, and drops the cached bitmaps.
    track(dialog, () -> {
      closed.set(true);
      worker.shutdownNow();
      cache.evictAll();
    });
    dialog.show();
    ui.install(layout);
    // Scrolls so the current page sits about three cells below the first shown; index 10 selects
    // 7, and indices below 3 select 0.
    grid.setSelection(Math.max(0, (int) source.progress().position - 3));
  }

  /**
   * Lists valid marks sorted by position, or shows a toast instead of an empty dialog when there
   * are none.
   */
  public void showMarks() {
    if (!active()) {
      return;
    }
    ArrayList<JSONObject> list = new ArrayList<>();
    JSONArray marks = host.marks();
    for (int index = 0; index < marks.length(); index++) {
      if (valid(marks.optJSONObject(index))) {
        list.add(marks.optJSONObject(index));
      }
    }
    list.sort(
        Comparator.comparingLong(
            mark -> ReaderState.fromJson(mark.optJSONObject("state")).progress.position));
    if (list.isEmpty()) {
      host.toast("Закладок пока нет. Добавьте закладку из меню чтения.");
      return;
    }
    String[] labels = list.stream().map(this::label).toArray(String[]::new);
    // Each row opens a card with Jump/Note/Delete actions.
    AlertDialog dialog =
        new AlertDialog.Builder(host.activity())
            .setTitle(text("Закладки"))
            .setItems(labels, (ignored, index) -> details(list.get(index)))
            .setNegativeButton(text("Закрыть"), null)
            .create();
    track(dialog, () -> {});
    dialog.show();
  }

  /**
   * Every button path rechecks that the mark is still in the host's array, since the array may
   * have changed while the card was open.
   */
  private void details(JSONObject mark) {
    if (!active() || !contains(mark)) {
      return;
    }
    AlertDialog dialog =
        new AlertDialog.Builder(host.activity())
            .setTitle(label(mark))
            .setPositiveButton(
                text("Перейти"),
                (ignored, which) -> {
                  if (active() && contains(mark)) {
                    host.jump(ReaderState.fromJson(mark.optJSONObject("state")));
                  }
                })
            .setNeutralButton(text("Подпись"), (ignored, which) -> edit(mark))
            .setNegativeButton(text("Удалить закладку"), (ignored, which) -> update(mark, null))
            .create();
    track(dialog, () -> {});
    dialog.show();
  }

  /**
   * Marks are matched by creation time plus serialized state, not by reference, so a mark held by
   * an open dialog still finds its entry after the array is rebuilt; two marks with equal values
   * both match.
   */
  private boolean same(JSONObject mark, JSONObject other) {
    return mark != null
        && other != null
        && mark.optLong("created") == other.optLong("created")
        && mark.optJSONObject("state").toString().equals(other.optJSONObject("state").toString());
  }

  private boolean contains(JSONObject mark) {
    JSONArray marks = host.marks();
    for (int index = 0; index < marks.length(); index++) {
      if (valid(marks.optJSONObject(index)) && same(marks.optJSONObject(index), mark)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The note is capped at 160 characters and saved into a copy re-parsed from the mark's JSON
   * text, so the original keeps matching its array entry through same while update swaps it.
   */
  private void edit(JSONObject mark) {
    if (!active() || !contains(mark)) {
      return;
    }
    EditText input = new EditText(host.activity());
    input.setText(mark.optString("note"));
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(160)});
    input.setHint(text("Подпись к закладке"));
    AlertDialog dialog =
        new AlertDialog.Builder(host.activity())
            .setTitle(text("Подпись к закладке"))
            .setView(input)
            .setPositiveButton(
                text("Сохранить"),
                (ignored, which) -> {
                  try {
                    JSONObject copy = new JSONObject(mark.toString());
                    copy.put("note", input.getText().toString().trim());
                    update(mark, copy);
                  } catch (JSONException error) {
                    host.toast("Не удалось сохранить закладку");
                  }
                })
            .setNegativeButton(text("Отмена"), null)
            .create();
    track(dialog, () -> {});
    dialog.show();
  }

  /**
   * Builds a new array from entries that pass valid: matches are replaced, or dropped when
   * replacement is null, and entries that fail valid, including any for another chapter or kind,
   * are not carried over.
   */
  private void update(JSONObject mark, JSONObject replacement) {
    if (!active() || !contains(mark)) {
      return;
    }
    JSONArray marks = host.marks();
    JSONArray kept = new JSONArray();
    for (int index = 0; index < marks.length(); index++) {
      JSONObject item = marks.optJSONObject(index);
      if (!valid(item)) {
        continue;
      }
      if (!same(item, mark)) {
        kept.put(item);
      } else if (replacement != null) {
        kept.put(replacement);
      }
    }
    // A RuntimeException while storing the array becomes a failure toast instead of escaping the
    // click handler.
    try {
      host.marks(kept);
      host.toast(replacement == null ? "Закладка удалена" : "Подпись сохранена");
    } catch (RuntimeException error) {
      host.toast("Не удалось сохранить закладку");
    }
  }

}
