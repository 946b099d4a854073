/*
 * Builds title rows for a detail screen: the given text view takes the remaining width and a
 * square copy button sits after it. Pressing the button puts the title on the clipboard as plain
 * text and shows a toast either way; any runtime failure, including a missing clipboard service,
 * is reported to the user instead of being thrown.
 */
package me.zaza.reader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubTitleCopy {
    /**
     * The chip is created with an empty label and shows only the icon, so the content description
     * carries both the action and the title for screen readers.
     */
    static Button button(LibraryUi ui, String label, boolean alternative, String tag) {
        String action = Localization.text(ui.activity, alternative
            ? "Копировать дополнительное название" : "Копировать название");
        Button button = ui.chip("", () -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) ui.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    // Throwing here sends the missing-service case into the same failure toast as
                    // other clipboard errors.
                    throw new IllegalStateException("clipboard_unavailable");
                }
                clipboard.setPrimaryClip(ClipData.newPlainText(
                    Localization.text(ui.activity, "Название произведения"), label));
                ui.activity.toast("Название скопировано");
            } catch (RuntimeException clipboardFailure) {
                ui.activity.toast("Не удалось скопировать название");
            }
        });
        HubTheme.textButton(button);
        HubTheme.touchBackground(button, 0xff10171c, 12);
        // Both minimum widths are cleared so the button can shrink to the 48dp square that add
        // gives it.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablePadding(0);
        HubTheme.Icon icon = new HubTheme.Icon(ui.activity, "copy", 0xffa2b2bc);
        icon.setBounds(0, 0, ui.dp(24), ui.dp(24));
        button.setCompoundDrawables(icon, null, null, null);
        button.setContentDescription(action + ": " + label);
        button.setTooltipText(action);
        button.setTag(tag);
        return button;
    }

    static void add(LibraryUi ui, LinearLayout parent, TextView text, String value, boolean alternative, String tag) {
        LinearLayout row = new LinearLayout(ui.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        // Baseline alignment is off so the button stays at the top when the title wraps onto
        // several lines.
        row.setBaselineAligned(false);
        parent.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text take all the space the button does not use.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        buttonParams.setMarginStart(ui.dp(4));
        row.addView(button(ui, value, alternative, tag), buttonParams);
    }

    private HubTitleCopy() { }
}
