/*
 * Builds modal dialogs shaped as bottom sheets. panel creates a full-screen transparent dialog
 * holding a tappable backdrop container and a rounded sheet with a heading, a close button and a
 * scrolling content column. It then passes the dialog and that column to a caller callback before
 * showing it. choices and singleChoice are built on panel and fill the column with rows that
 * dismiss the sheet and then report the tap. Layout and insets listeners keep a drawn shadow on
 * the sheet's top edge and pad the container to keep the sheet above the keyboard.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

/** Dense modal bottom sheets. */
final class HubSheet {
  private HubSheet() {}

  static Dialog choices(MainActivity activity, String title, String[] labels, Runnable[] actions) {
    // Labels and actions are paired by index, so mismatched lengths are rejected before any dialog
    // is built.
    if (labels.length != actions.length) throw new IllegalArgumentException("Choice labels/actions differ");
    return panel(activity, title, (sheet, content) -> {
      HubRowGroup group = HubRowGroup.dense(activity.library, content);
      for (int index = 0; index < labels.length; index++) {
        // Each lambda needs its own effectively final copy of the index, because the loop variable
        // keeps changing.
        int actionIndex = index;
        HubRowGroup.navigation(activity.library, group, labels[index], "", () -> {
          sheet.dismiss();
          actions[actionIndex].run();
        }, true);
      }
    });
  }

  static Dialog singleChoice(MainActivity activity, String title,
      String[] labels, int selected, IntConsumer onSelected) {
    return panel(activity, title, (sheet, content) -> {
      content.setTag("hub:sheet:single-choice");
      LibraryUi ui = activity.library;
      HubRowGroup group = HubRowGroup.dense(ui, content);
      for (int index = 0; index < labels.length; index++) {
        // A row starts checked only when its index equals selected, so a selected of -1 or past
        // the end checks nothing. The row's own toggle callback is empty; the click listener below
        // reports the choice.
        HubChoiceRow row = new HubChoiceRow(ui, group,
            labels[index], "", true, false, index == selected, checked -> {});
        Localization.literalText(row.title, labels[index]);
        int selectedIndex = index;
        row.setOnClickListener(view -> {
          sheet.dismiss();
          // The callback gets the position, not the label; tapping the third row passes 2.
          onSelected.accept(selectedIndex);
        });
      }
      // The cancel chip is added after the rows at full width, so it always ends the list.
      Button cancel = ui.chip("Отмена", sheet::dismiss);
      HubTheme.button(cancel, false);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = ui.dp(10);
      content.addView(cancel, params);
    });
  }

  /**
   * The callback runs after the header and empty content column exist but before setContentView
   * and show, so it can add rows and keep the Dialog to dismiss it from their listeners. The
   * returned dialog is already showing.
   */
  static Dialog panel(MainActivity activity, String title,
      java.util.function.BiConsumer<Dialog, LinearLayout> configure) {
    LibraryUi ui = activity.library;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FrameLayout container = new FrameLayout(activity);
    HubTheme.background(container, 16777222);
    // Taps on the backdrop dismiss the dialog. The sheet is made clickable below, so taps on it
    // are consumed and never reach this listener.
    container.setOnClickListener(view -> dialog.dismiss());
    LinearLayout sheet = new LinearLayout(activity) {
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the sheet at 88% of the offered height; with 2000px available it gets AT_MOST 1760,
        // so longer content scrolls inside the ScrollView.
        int available = (int) (MeasureSpec.getSize(heightSpec) * 0.88f);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
      }
    };
    sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
    sheet.setClickable(true);
    sheet.setAccessibilityPaneTitle(title);
    GradientDrawable sheetBackground = HubTheme.shape(activity, -15129813, 0, false);
    float radius = ui.dp(20);
    // The radii are four x/y pairs starting at the top-left and going clockwise, so only the top
    // corners are rounded and the bottom sits flush.
    sheetBackground.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
    sheet.setBackground(sheetBackground);
    UpperShadow shadow = new UpperShadow(activity);
    // The shadow is added before the sheet, so it is drawn beneath it.
    container.addView(shadow, new FrameLayout.LayoutParams(-1, ui.dp(60), Gravity.BOTTOM));
    container.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    // After each sheet layout, the 60dp shadow strip's bottom margin becomes the sheet height
    // minus 8dp, which lifts it to straddle the sheet's top edge. The params are reassigned only
    // on change, so a relayout cannot start a loop.
    sheet.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
      FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) shadow.getLayoutParams();
      int bottom = b - t - ui.dp(8); if (layout.bottomMargin != bottom) { layout.bottomMargin = bottom; shadow.setLayoutParams(layout); }
    });
    LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
    sheet.addView(header, new LinearLayout.LayoutParams(-1, -2));
    TextView heading = ui.text(title, 21, -1182990); HubTheme.linearTextSize(heading, 21f); heading.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false)); HubTheme.lineBox(heading, 1.2f); heading.setAccessibilityHeading(true);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, -2, 1); headingParams.setMarginEnd(ui.dp(8)); header.addView(heading, headingParams);
    Button close = new Button(activity); HubTheme.textButton(close); close.setText(""); close.setContentDescription(Localization.text(activity, "Закрыть"));
    // Horizontal padding of half the difference between the 48dp button and the 21dp icon centres
    // the icon.
    int iconInset = (ui.dp(48) - ui.dp(21)) / 2; close.setPadding(iconInset, 0, iconInset, 0);
    close.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(activity, "close", -1182990), null, null, null);
    header.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    close.setOnClickListener(view -> dialog.dismiss());
    ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2); scrollParams.topMargin = ui.dp(10); sheet.addView(scroll, scrollParams);
    LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
    configure.accept(dialog, content);
    dialog.setContentView(container); dialog.setCanceledOnTouchOutside(true);
    Window window = dialog.getWindow();
    if (window != null) {
      // The dialog has its own window, so FLAG_SECURE is copied from the activity to keep the same
      // screenshot protection.
      if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      SkazkaAccountAccess.track(window, activity);
      // The window is transparent, undimmed and fills the screen, so the container's background
      // stands in for the window's.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setLayout(-1, -1); window.setGravity(Gravity.BOTTOM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    // Both listeners feed imePadding: this one when insets change, the layout listener when the
    // container's size or position changes.
    container.setOnApplyWindowInsetsListener((view, insets) -> {
      imePadding(container, insets);
      return insets;
    });
    container.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        imePadding(container, container.getRootWindowInsets()));
    // Requesting insets after show makes the listener run once with the window's current insets.
    dialog.show(); container.requestApplyInsets();
    return dialog;
  }

  /** Pads the container so the sheet stays above the on-screen keyboard. */
  private static void imePadding(View root, WindowInsets insets) {
    // The overlap needs a real height, so nothing is done before the first layout or without
    // insets.
    if (insets == null || root.getHeight() == 0) return;
    int bottom = 0;
    int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
    if (ime > 0) {
      int[] rootScreen = new int[2], windowScreen = new int[2];
      root.getLocationOnScreen(rootScreen);
      View windowRoot = root.getRootView(); windowRoot.getLocationOnScreen(windowScreen);
      // The padding is how far the container's bottom extends below the keyboard top, in screen
      // coordinates. With the container bottom at 2000, window top 0, height 2000 and ime 800, it
      // is 2000 - 1200 = 800. If the window has already resized, the result is at most 0 and
      // clamps to 0. With no keyboard, padding returns to 0.
      bottom = Math.max(0, rootScreen[1] + root.getHeight()
          - (windowScreen[1] + windowRoot.getHeight() - ime));
    }
    // setPadding requests a layout, which fires the layout listener, so padding is set only when
    // the value differs.
    if (root.getPaddingBottom() != bottom)
      root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottom);
  }

  /**
   * Draws a rounded surface starting 52dp down a 60dp view, so only its top 8dp and the upward
   * shadow show. The software layer lets the shadow layer apply to the shape.
   */
  private static final class UpperShadow extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF surface = new RectF();
    final float density = getResources().getDisplayMetrics().density;
    UpperShadow(MainActivity activity) {
      super(activity); setLayerType(LAYER_TYPE_SOFTWARE, null); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas); paint.setColor(HubTheme.color(-15129813));
      // The shadow radius is (blur - 0.5) / 0.57735, clamped at 0; at density 2, blur 26 gives
      // about 44.2. It is offset 8dp upward.
      float blur = 13f * density; paint.setShadowLayer(Math.max(0f, (blur - 0.5f) / 0.57735f), 0, -8f * density, 0x22000000);
      surface.set(0, 52f * density, getWidth(), 160f * density);
      canvas.drawRoundRect(surface, 20f * density, 20f * density, paint);
    }
  }
}
