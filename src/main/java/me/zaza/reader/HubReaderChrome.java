/*
 * Builds the reader's header and footer over the Hub screen and keeps them in step with the
 * activity's reader state. The constructor creates every view, then leaves both bars hidden until
 * show() runs for an active chapter. show() fills the titles, hides the activity's own top bar,
 * page header and bar, refreshes controls through update(), and applies the saved fullscreen
 * preference, which toggle() flips and persists. update(), statusChanged() and move() read
 * activity.activeChapter and activity.readerSurface on every call, so they depend on the reader
 * having been opened; ready() gates the actions that need a settled surface.
 */
package me.zaza.reader;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Reader header and footer controls shown over the Hub screen. */
final class HubReaderChrome {
  final MainActivity activity;
  final LibraryUi ui;
  final LinearLayout header;
  final LinearLayout footer;
  final Button back;
  final Button bookmark;
  final Button chapters;
  final Button more;
  final Button settings;
  final Button previous;
  final Button next;
  final TextView title;
  final TextView chapter;
  final TextView notice;
  final ProgressBar progress;
  /**
   * Set only by show() and cleared only by hide(); fullscreen() checks it so a saved "hidden =
   * false" preference can never reveal the bars while the reader is inactive.
   */
  boolean active;

  HubReaderChrome(MainActivity activity) {
    this.activity = activity;
    ui = activity.library;
    header = new LinearLayout(activity);
    header.setTag("hub:reader-header");
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinimumHeight(ui.dp(56));
    header.setPadding(ui.dp(4), ui.dp(4), ui.dp(10), ui.dp(4));
    HubTheme.background(header, 0xff10171c);
    back = icon("Назад", "reader-exit", "hub:reader-back", activity::onBackPressed);
    header.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    LinearLayout titleColumn = new LinearLayout(activity);
    titleColumn.setOrientation(LinearLayout.VERTICAL);
    titleColumn.setPadding(ui.dp(8), 0, ui.dp(8), 0);
    // Zero width with weight 1 gives the title column all the space left between the two 48dp icon
    // buttons.
    header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
    title = ui.text("", 16, 0xffedf2f2);
    title.setTypeface(null, Typeface.BOLD);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setAccessibilityHeading(true);
    titleColumn.addView(title);
    chapter = ui.text("", 12, 0xffa2b2bc);
    chapter.setMaxLines(2);
    chapter.setEllipsize(TextUtils.TruncateAt.END);
    titleColumn.addView(chapter);
    // Starts gone and is shown only by statusChanged(); the polite live region lets screen readers
    // announce new warnings without interrupting current speech.
    notice = ui.text("", 12, 0x01000003);
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.setVisibility(View.GONE);
    titleColumn.addView(notice);
    bookmark = icon("Закладка", "bookmark", "hub:reader-bookmark", () -> ReaderMarks.toggle(activity));
    header.addView(bookmark, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));

    footer = new LinearLayout(activity);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setTag("hub:reader-footer");
    HubTheme.background(footer, 0xff10171c);
    footer.setPadding(0, 0, 0, 0);
    View divider = new View(activity);
    HubTheme.background(divider, 0x01000005);
    footer.addView(divider, new LinearLayout.LayoutParams(-1, ui.dp(1)));
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    // A maximum of 1000 gives tenths of a percent: update() scales the fraction by 1000, so a
    // fraction of 0.4567 becomes 457.
    progress.setMax(1000);
    // Hidden from accessibility because the page-count view carries the same progress as its text
    // and content description.
    progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    progress.setProgressTintList(ColorStateList.valueOf(HubTheme.color(0x01000004)));
    progress.setProgressBackgroundTintList(
        ColorStateList.valueOf(HubTheme.color(0xff243e3a)));
    footer.addView(progress, new LinearLayout.LayoutParams(-1, ui.dp(3)));
    // Font scales above 1.5 switch both the page-count row and the action row to a stacked layout.
    boolean bigFont =
        activity.getResources().getConfiguration().fontScale > 1.5f;
    LinearLayout buttons = new LinearLayout(activity);
    buttons.setGravity(Gravity.CENTER_VERTICAL);
    buttons.setBaselineAligned(false);
    buttons.setPadding(ui.dp(7), ui.dp(3), ui.dp(7), ui.dp(3));
    previous =
        button(
            "Назад",
            "Предыдущая страница",
            "hub:reader-prev",
            () -> move(-1));
    next = button("Далее", "Следующая страница", "hub:reader-next", () -> move(1));
    decorate(previous, "previous", false);
    decorate(next, "next", false);
    // The page-count view belongs to the activity, and update() and move() write its text through
    // the activity; here it is only styled and placed in the footer.
    TextView middle = activity.readerPageCount;
    middle.setMaxWidth(bigFont ? ui.dp(128) : Integer.MAX_VALUE);
    middle.setIncludeFontPadding(false);
    middle.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
    middle.setTextSize(14f);
    middle.setGravity(Gravity.CENTER);
    middle.setMinimumHeight(ui.dp(48));
    middle.setFocusable(true);
    middle.setClickable(true);
    middle.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
    HubTheme.text(middle, 0xffedf2f2);
    HubTheme.touchBackground(middle, 0xff243e3a, 12);
    middle.setOnClickListener(
        v -> {
          // Taps before the reader is ready are ignored, so the marks list never opens over a
          // surface that is still restoring.
          if (ready()) ReaderMarks.show(activity);
        });
    // With large fonts the counter sits on its own centred row and previous/next share the row
    // below at equal weight; otherwise one row holds previous, the counter taking the remaining
    // width, and next.
    if (bigFont) {
      LinearLayout.LayoutParams pages =
          new LinearLayout.LayoutParams(-2, -2);
      pages.gravity = Gravity.CENTER_HORIZONTAL;
      footer.addView(middle, pages);
      footer.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
      buttons.addView(previous, new LinearLayout.LayoutParams(0, -2, 1));
      buttons.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
    } else {
      footer.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout.LayoutParams before =
          new LinearLayout.LayoutParams(-2, -2);
      before.setMarginEnd(ui.dp(4));
      buttons.addView(previous, before);
      LinearLayout.LayoutParams middleParams =
          new LinearLayout.LayoutParams(0, -2, 1);
      middleParams.setMarginEnd(ui.dp(4));
      buttons.addView(middle, middleParams);
      buttons.addView(next, new LinearLayout.LayoutParams(-2, -2));
    }
    HubActionRow actions = new HubActionRow(activity);
    LinearLayout.LayoutParams actionParams =
        new LinearLayout.LayoutParams(-2, -2);
    actionParams.gravity = Gravity.CENTER_HORIZONTAL;
    actions.setPadding(ui.dp(7), ui.dp(3), ui.dp(7), ui.dp(3));
    footer.addView(actions, actionParams);
    chapters = button("Главы", "Главы", "hub:reader-chapters",
        activity::showChapterList);
    settings =
        button(
            "Настройки",
            "Настройки чтения",
            "hub:reader-settings",
            this::showSettings);
    // Built but kept GONE; its action, like the settings long-press, triggers
    // activity.contextAction.
    more = icon("Действия текущего экрана", "more", "hub:reader-more", () -> activity.contextAction.performClick());
    // In large-font mode the icons go above the labels so the chapters and settings buttons stay
    // narrow.
    decorate(chapters, "chapters", bigFont);
    decorate(settings, "controls", bigFont);
    actions.addView(chapters, new ViewGroup.LayoutParams(-2, -2));
    actions.addView(settings, new ViewGroup.LayoutParams(-2, -2));
    more.setVisibility(View.GONE);
    settings.setOnLongClickListener(v -> { activity.contextAction.performClick(); return true; });
    // Advertises the long-press as a named accessibility action, with the label chosen by the
    // effective language, so screen-reader users can reach the extra actions.
    settings.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        String label = "en".equals(Localization.effectiveLanguage(activity)) ? "All reader actions" : "Все действия читалки";
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, label));
      }
    });
    // The chrome stays invisible until show() is called.
    hide();
  }

  /**
   * Captures the chapter, reader identity, origin tab and work-card position before opening
   * settings. The callback may run much later, so it returns if the activity is finishing or
   * another reader state now holds a different identity. It returns without opening settings when
   * no chapter is active.
   */
  void showSettings() {
    JSONObject chapter = activity.activeChapter;
    if (chapter == null) return;
    String identity = ReaderStateWrites.identity(activity);
    String origin = activity.readerOriginTab;
    String workUrl = activity.readerWorkUrl;
    String workSection = activity.readerWorkSection;
    int workOffset = activity.readerWorkOffset;
    activity.autoReading.pause();
    new SettingsUi(activity, () -> {
      if (activity.isDestroyed() || activity.isFinishing() ||
          !identity.equals(ReaderStateWrites.identity(activity))) return;
      // When the chapter is still stored, it is reopened so new settings take effect, and the
      // captured work-card fields are written back so the later return path is the one in effect
      // before settings opened.
      if (activity.contentStore.find(chapter.optString("id")) != null) {
        activity.openOffline(chapter, origin);
        if (activity.activeChapter != null &&
            chapter.optString("id").equals(activity.activeChapter.optString("id"))) {
          activity.readerWorkUrl = workUrl;
          activity.readerWorkSection = workSection;
          activity.readerWorkOffset = workOffset;
          return;
        }
      }
      // Otherwise the reader falls back to where it was entered from: the library, the download
      // queue, the saved work-card section when a work URL was kept, or else the chapter list of
      // the chapter's work.
      if ("library".equals(origin)) activity.library.reopenLibrary();
      else if ("downloads".equals(origin)) activity.library.queue();
      else if (!workUrl.isEmpty())
        activity.library.showWorkCardSection(workUrl, workSection, workOffset);
      else activity.library.chapters(activity.workOf(chapter));
    }).reading();
  }

  /**
   * actionBar places the icon above the text; otherwise the icon goes at the start beside the
   * text.
   */
  void decorate(Button button, String icon, boolean actionBar) {
    HubTheme.Icon drawable =
        new HubTheme.Icon(activity, icon, 0xffedf2f2);
    button.setCompoundDrawablePadding(ui.dp(6));
    if (actionBar) button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    else button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
  }

  /**
   * The tag serves as a stable identifier for the view, and the content description is localized
   * separately from the visible label. The minimum width keeps even an empty-label button at 48dp.
   */
  Button button(String text, String description, String tag, Runnable action) {
    Button button = ui.chip(text, action);
    Localization.formattedText(button, "{label}", "label", Localization.uiLabel(text));
    HubTheme.textButton(button);
    HubTheme.text(button, 0xffedf2f2);
    button.setTextSize(14f);
    button.setTag(tag);
    button.setContentDescription(Localization.text(activity, description));
    button.setMinWidth(ui.dp(48));
    button.setPadding(ui.dp(7), ui.dp(8), ui.dp(7), ui.dp(8));
    return button;
  }

  /**
   * Icon buttons have empty text, so the description is their only accessible name; the 48dp size
   * comes from the caller's layout params.
   */
  Button icon(String description, String icon, String tag, Runnable action) {
    Button button = button("", description, tag, action);
    button.setCompoundDrawablesWithIntrinsicBounds(
        new HubTheme.Icon(activity, icon, 0xffedf2f2), null, null, null);
    button.setPadding(ui.dp(13), 0, ui.dp(13), 0);
    return button;
  }

  boolean visible() {
    return active;
  }

  /**
   * All five conditions must hold: a chapter and surface exist, and neither the activity nor the
   * surface is restoring.
   */
  boolean ready() {
    return activity.activeChapter != null
        && activity.readerSurface != null
        && !activity.restoring
        && activity.readerSurface.isReady()
        && !activity.readerSurface.isRestoring();
  }

  void show() {
    if (activity.activeChapter == null) return;
    String work = activity.workOf(activity.activeChapter);
    // The title comes from the saved work state, then from the chapter's workTitle, and if both
    // are empty from the chapter's own title.
    String savedWorkTitle =
        new LocalState(activity)
            .get("work:" + work)
            .optString("title", activity.activeChapter.optString("workTitle"));
    if (savedWorkTitle.isEmpty()) savedWorkTitle = activity.activeChapter.optString("title");
    Localization.literalText(title, savedWorkTitle);
    chapter.setText(
        Localization.text(activity, LibraryUi.chapterDisplayTitle(activity.activeChapter)));
    notice.setVisibility(View.GONE);
    boolean media = false;
    if (activity.readerSurface != null) {
      media = ContentEngine.usesMediaCore(activity.readerSurface.kind());
    }
    // Bookmarks are hidden for media-core content kinds.
    bookmark.setVisibility(media ? View.GONE : View.VISIBLE);
    active = true;
    header.setVisibility(View.VISIBLE);
    footer.setVisibility(View.VISIBLE);
    activity.topBar.setVisibility(View.GONE);
    activity.pageHeaderHost.setVisibility(View.GONE);
    activity.bar.setVisibility(View.GONE);
    update();
    // Applied last, so the bars made visible just above are hidden again at once when the saved
    // preference (default false) says so.
    fullscreen(AppSettings.prefs(activity).getBoolean("readerChromeHidden", false));
  }

  void hide() {
    active = false;
    header.setVisibility(View.GONE);
    footer.setVisibility(View.GONE);
  }

  void fullscreen(boolean hidden) {
    header.setVisibility(!hidden && active ? View.VISIBLE : View.GONE);
    footer.setVisibility(hidden || !active ? View.GONE : View.VISIBLE);
  }

  /**
   * The new hidden state is the header's current visibility, so a visible header becomes hidden
   * and that choice is stored. Calls while inactive are ignored.
   */
  void toggle() {
    if (!active) return;
    boolean hidden = header.getVisibility() == View.VISIBLE;
    AppSettings.prefs(activity)
        .edit()
        .putBoolean("readerChromeHidden", hidden)
        .apply();
    fullscreen(hidden);
  }

  void statusChanged(CharSequence value) {
    if (!visible() || value == null) return;
    String text = value.toString();
    boolean media = activity.readerSurface != null && ContentEngine.usesMediaCore(activity.readerSurface.kind());
    // For media content, a viewing status (raw or localized prefix) is shown as a second line
    // under the chapter title rather than as a notice.
    if (media && (text.startsWith("Просмотр · ") || text.startsWith(Localization.text(activity, "Просмотр · ")))) {
      chapter.setText(Localization.text(activity, LibraryUi.chapterDisplayTitle(activity.activeChapter)) + "\n" + text);
      notice.setVisibility(View.GONE);
      return;
    }
    // A status counts as a warning unless it is empty, equals the chapter title, or starts with an
    // offline prefix. The text is stored either way, but only warnings are made visible.
    boolean warning = !text.isEmpty()
        && !text.equals(Localization.text(activity, LibraryUi.chapterDisplayTitle(activity.activeChapter)))
        && !text.startsWith("Офлайн ·") && !text.startsWith("Offline ·");
    notice.setText(text);
    notice.setVisibility(warning ? View.VISIBLE : View.GONE);
  }

  void update() {
    // Without a chapter or surface, the previous control state is left unchanged.
    if (activity.activeChapter == null || activity.readerSurface == null) return;
    ContentProgress progress = activity.readerSurface.progress();
    boolean ready = ready();
    boolean media = ContentEngine.usesMediaCore(progress.kind);
    previous.setVisibility(media ? View.GONE : View.VISIBLE);
    next.setVisibility(media ? View.GONE : View.VISIBLE);
    // Previous needs the reader to be ready and not at the very start: a position above zero, or
    // an offline reader past its first wide part or page fraction. Next needs only readiness.
    previous.setEnabled(
        ready
            && (progress.position > 0
                || activity.offline != null
                    && (activity.offline.widePart > 0
                        || activity.offline.pageFraction() > 0)));
    next.setEnabled(ready);
    previous.setAlpha(previous.isEnabled() ? 1f : 0.56f);
    next.setAlpha(ready ? 1f : 0.56f);
    bookmark.setEnabled(ready);
    activity.readerPageCount.setEnabled(ready && !media);
    // The counter is never clickable for media, and it is enabled only when the reader is ready as
    // well.
    activity.readerPageCount.setClickable(!media);
    this.progress.setProgress(
        (int) Math.round(progress.fraction() * 1000.0));
    // Image content leaves the counter text and visibility as they were.
    if (progress.kind != ContentKind.IMAGE) {
      if (progress.unit == ContentProgress.Unit.MEDIA_TIME_MS) {
        Localization.formattedText(
            activity.readerPageCount,
            "{current} / {total}",
            "current", clock(progress.position),
            "total", progress.total > 0
                ? clock(progress.total) : "—");
      } else {
        // The percent is capped at 100; a fraction of 0.996 rounds to 100. With no known total, a
        // fixed saved-position label is shown instead.
        if (progress.total > 0) {
          Localization.formattedText(
              activity.readerPageCount,
              "Прочитано: {percent}%",
              "percent",
              Math.min(100L, Math.round(progress.fraction() * 100.0)));
        } else {
          Localization.formattedText(
              activity.readerPageCount,
              "Позиция сохранена");
        }
      }
      // Mirrors the visible text, since the progress bar is hidden from accessibility.
      activity.readerPageCount.setContentDescription(activity.readerPageCount.getText());
      activity.readerPageCount.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Converts milliseconds to m:ss without wrapping into hours; for example 3725000 ms is 3725 s
   * and becomes "62:05". Negative input clamps to "0:00", and Locale.ROOT keeps the digits ASCII.
   */
  String clock(long value) {
    long seconds = Math.max(0, value / 1000);
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Does nothing unless the reader is ready and the content is not media. Bumping
   * autoReadingRequest and pausing auto reading stops any pending automatic step. The surface's
   * motion is stopped before the viewport moves, and the position is saved and the counter
   * refreshed afterwards.
   */
  void move(int direction) {
    if (!ready() || ContentEngine.usesMediaCore(activity.readerSurface.kind())) return;
    activity.autoReadingRequest += 1;
    activity.autoReading.pause();
    activity.readerTouched = true;
    activity.observedPage = -1;
    activity.readerSurface.stopMotion();
    activity.readerSurface.moveViewport(direction);
    activity.requestPositionSave();
    activity.updateReaderPageCount();
  }
}
