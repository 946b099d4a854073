/*
 * Builds the library's placeholder panels: an empty-shelf or no-results card, a loading skeleton,
 * and an error card with a retry button. The card builders assemble a Card holding an icon badge,
 * a heading, body text and a row of equal-width action buttons, laying them out through add and
 * button. Each button captures the reader-state identity when the card is built. It ignores taps
 * once the card is hidden or detached, the activity is destroyed, or that identity has changed.
 * loading and error clear the given panel before filling it, while card returns its view for the
 * caller to place.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubLibraryStateUi {
  private HubLibraryStateUi() {}

  static LinearLayout empty(LibraryUi library) {
    return card(library, false);
  }

  static LinearLayout filtered(LibraryUi library) {
    return card(library, true);
  }

  /**
   * A non-null body replaces the default filtered text, and a non-null clearFilters replaces
   * library.resetLibraryFilters as the reset action; null keeps each default.
   */
  static LinearLayout filtered(LibraryUi library, String body, Runnable clearFilters) {
    return card(library, true, body, clearFilters);
  }

  static LinearLayout card(LibraryUi library, boolean filteredState) {
    return card(library, filteredState, null, null);
  }

  static LinearLayout card(LibraryUi library, boolean filteredState, String copy, Runnable clearFilters) {
    Card card = new Card(library);
    // The tag ends in "filtered" or "empty", so the two states can be told apart by tag.
    card.setTag("hub:library-state:" + (filteredState ? "filtered" : "empty"));
    // A polite live region lets accessibility services announce the card when it replaces the
    // list, without interrupting current speech.
    card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Snapshot of the reader-state identity, compared again on every tap so that a card built for
    // an earlier state does nothing.
    String generation = ReaderStateWrites.identity(library.activity);
    FrameLayout badge = new FrameLayout(library.activity);
    badge.setTag("hub:library-state:icon");
    badge.setBackground(library.surface(-14401990, 14));
    // The badge is decorative, so screen readers go straight to the heading and text.
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    ImageView icon = new ImageView(library.activity);
    icon.setImageDrawable(new HubTheme.Icon(
        library.activity,
        filteredState ? "search" : "library",
        -6496565));
    badge.addView(icon, new FrameLayout.LayoutParams(
        library.dp(21), library.dp(21), Gravity.CENTER));
    // The badge is a 48dp square with the 21dp icon centered inside it.
    card.addView(badge, new LinearLayout.LayoutParams(library.dp(48), library.dp(48)));

    TextView title = library.text(Localization.text(
        library.activity,
        filteredState
            ? "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e"
            : "\u041d\u0430\u0447\u043d\u0438\u0442\u0435 \u0441\u0432\u043e\u044e \u043f\u043e\u043b\u043a\u0443"),
        18,
        -1182990);
    HubTheme.linearTextSize(title, 18f);
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
    HubTheme.lineBox(title, 1.24f);
    // Marking the title as a heading lets screen-reader users jump to it with heading navigation.
    title.setAccessibilityHeading(true);
    title.setTag("hub:library-state:title");
    add(library, card, title, 10);

    // With no caller copy, the body falls back to the localized default for the chosen state.
    TextView body = library.text(
        copy == null
            ? Localization.text(
                library.activity,
                filteredState
                    ? "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0437\u0430\u043f\u0440\u043e\u0441 \u0438\u043b\u0438 \u0441\u043d\u0438\u043c\u0438\u0442\u0435 \u0444\u0438\u043b\u044c\u0442\u0440\u044b."
                    : "\u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435"
                        + " \u0438\u0437 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430 \u0438\u043b\u0438 \u043f\u043e"
                        + " \u0441\u0441\u044b\u043b\u043a\u0435. \u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0435"
                        + " \u0433\u043b\u0430\u0432\u044b \u0431\u0443\u0434\u0443\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u043e\u0444\u043b\u0430\u0439\u043d.")
            : copy,
        14,
        -6114628);
    HubTheme.linearTextSize(body, 14f);
    HubTheme.lineBox(body, 1.5f);
    body.setTag("hub:library-state:copy");
    add(library, card, body, 10);

    LinearLayout actions = new LinearLayout(library.activity);
    // Baseline alignment is off so a button with a leading icon does not shift its neighbour
    // vertically.
    actions.setBaselineAligned(false);
    actions.setTag("hub:library-state:actions");
    add(library, card, actions, 14);
    // The filtered state offers one reset button, using the caller's clearFilters when one was
    // given.
    if (filteredState) {
      button(library, card, actions, generation,
          "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0444\u0438\u043b\u044c\u0442\u0440\u044b",
          false, "", "reset",
          clearFilters == null ? library::resetLibraryFilters : clearFilters);
    } else {
      // The primary catalog button comes first; the link button is added second, so it gets the
      // 8dp start gap from button.
      button(library, card, actions, generation,
          "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u0442\u0430\u043b\u043e\u0433",
          true, "", "catalog", () -> library.activity.hubBrowse.home());
      button(library, card, actions, generation,
          "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043f\u043e \u0441\u0441\u044b\u043b\u043a\u0435",
          false, "link", "link", library::add);
    }
    return card;
  }

  /**
   * Clears the panel and shows a status line above three 64dp placeholder bars, each with a 7dp
   * top margin. The next loading or error call removes it by clearing the panel again.
   */
  static void loading(LibraryUi library, LinearLayout panel) {
    panel.removeAllViews();
    LinearLayout container = new LinearLayout(library.activity);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setTag("hub:library-state:loading");
    container.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(container, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView status = library.text(
        Localization.text(library.activity, "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0435\u2026"),
        12,
        -6114628);
    HubTheme.lineBox(status, 1.38f);
    container.addView(status, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    for (int index = 0; index < 3; index += 1) {
      View placeholder = new View(library.activity);
      placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      placeholder.setBackground(library.surface(-14401990, 12));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, library.dp(64));
      params.topMargin = library.dp(7);
      container.addView(placeholder, params);
    }
  }

  /**
   * Unlike card, this adds itself straight into the cleared panel and returns nothing. The
   * assertive live region makes the failure interrupt current speech. Its only action is a primary
   * retry button bound to the caller's Runnable, under the same identity check as the other
   * buttons.
   */
  static void error(LibraryUi library, LinearLayout panel, Runnable retry) {
    panel.removeAllViews();
    Card card = new Card(library);
    card.setTag("hub:library-state:error");
    card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
    panel.addView(card, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    FrameLayout badge = new FrameLayout(library.activity);
    badge.setBackground(library.surface(-14401990, 14));
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    ImageView icon = new ImageView(library.activity);
    icon.setImageDrawable(new HubTheme.Icon(library.activity, "warning", -6496565));
    badge.addView(icon, new FrameLayout.LayoutParams(
        library.dp(21), library.dp(21), Gravity.CENTER));
    card.addView(badge, new LinearLayout.LayoutParams(library.dp(48), library.dp(48)));

    TextView title = library.text(
        Localization.text(library.activity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c"),
        18,
        -1182990);
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
    HubTheme.lineBox(title, 1.24f);
    title.setAccessibilityHeading(true);
    add(library, card, title, 10);
    TextView body = library.text(
        Localization.text(library.activity, "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435."),
        14,
        -6114628);
    HubTheme.lineBox(body, 1.5f);
    add(library, card, body, 10);
    LinearLayout actions = new LinearLayout(library.activity);
    actions.setBaselineAligned(false);
    add(library, card, actions, 14);
    button(library, card, actions, ReaderStateWrites.identity(library.activity),
        "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", true, "", "retry", retry);
  }

  /**
   * Adds a full-width, wrap-height child with a top margin in dp; for example, topDp 14 becomes
   * library.dp(14) pixels above the action row.
   */
  static void add(LibraryUi library, LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = library.dp(topDp);
    parent.addView(child, params);
  }

  /**
   * root is the card whose visibility and attachment decide whether a tap still counts. An empty
   * icon name adds no leading drawable, and id becomes the tag suffix.
   */
  static void button(LibraryUi library, View root, LinearLayout actions, String generation,
      String label, boolean primary, String icon, String id, Runnable action) {
    Button button = library.chip(label, () -> {
      // Ignore taps on a card that is hidden, detached or built for an earlier reader state.
      if (!root.isShown()
          || !root.isAttachedToWindow()
          || library.activity.isDestroyed()
          || !generation.equals(ReaderStateWrites.identity(library.activity))) {
        return;
      }
      action.run();
    });
    HubTheme.button(button, primary);
    button.setTag("hub:library-state:" + id);
    if (!icon.isEmpty()) {
      // Only named icons, such as "link", get a leading drawable with 6dp padding before the
      // label.
      button.setCompoundDrawablePadding(library.dp(6));
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(
          new HubTheme.Icon(library.activity, icon, -1182990), null, null, null);
    }
    // Zero width with weight 1 splits the row equally, so two buttons each take half of it minus
    // the gap.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    // Only buttons after the first get an 8dp start margin, giving gaps between buttons but none
    // at the row's edge.
    if (actions.getChildCount() > 0) params.setMarginStart(library.dp(8));
    actions.addView(button, params);
  }

  /**
   * Vertical card, at least 260dp tall, on a 16dp rounded surface. In OLED mode its padding grows
   * by 1dp and onDraw strokes a one-dp border inside its edge.
   */
  static final class Card extends LinearLayout {
    final LibraryUi ui;
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF bounds = new RectF();
    /**
     * -1 matches neither 0 nor 1, so the first insets call always sets the padding.
     */
    int lastEdge = -1;

    Card(LibraryUi ui) {
      super(ui.activity);
      this.ui = ui;
      setOrientation(VERTICAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setMinimumHeight(ui.dp(260));
      setBackground(ui.surface(-15129813, 16));
      // LinearLayout skips onDraw by default; without this line the OLED border would never be
      // drawn.
      setWillNotDraw(false);
      insets();
    }

    /**
     * Padding is 18dp horizontal and 22dp vertical, or 19dp and 23dp when HubTheme.oled is set. It
     * is applied only when the mode changed, because setPadding requests a new layout.
     */
    void insets() {
      int edge = HubTheme.oled ? 1 : 0;
      if (edge == lastEdge) return;
      lastEdge = edge;
      setPadding(ui.dp(18 + edge), ui.dp(22 + edge), ui.dp(18 + edge), ui.dp(22 + edge));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Checking the mode before measuring means a theme switch updates the padding in the same
      // layout pass.
      insets();
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Catches a mode change that reaches draw without a new measure; the padding change then
      // requests a layout.
      insets();
      if (!HubTheme.oled) return;
      // Stroke width is one dp in pixels, inset by half a stroke so the line lies inside the view.
      // At density 3 that is a 3px stroke, a 1.5px inset, and a corner radius of 16dp minus 1.5px
      // to follow the background curve.
      float width = getResources().getDisplayMetrics().density;
      float inset = width / 2f;
      line.setStyle(Paint.Style.STROKE);
      line.setStrokeWidth(width);
      line.setColor(HubTheme.color(16777221));
      bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
      canvas.drawRoundRect(bounds, ui.dp(16) - inset, ui.dp(16) - inset, line);
    }
  }
}
