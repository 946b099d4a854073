/*
 * Builds a rounded notice card: a small decorative icon on the left and, beside it, a bold heading
 * above a message line, all in one tint over the given background colour. message() later replaces
 * both texts without rebuilding the view.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class HubNoticeUi extends LinearLayout {
    final TextView title;
    final TextView copy;
    HubNoticeUi(LibraryUi ui, String heading, String message, String iconName, int color, int background) {
        super(ui.a); setTag("hub:notice"); setGravity(Gravity.TOP); setMinimumHeight(HubTheme.dp(ui.a, 48));
        setPadding(HubTheme.dp(ui.a, 12), HubTheme.dp(ui.a, 10), HubTheme.dp(ui.a, 12), HubTheme.dp(ui.a, 10));
        setBackground(HubTheme.shape(ui.a, background, 12, false));
        // The icon only repeats what the text says, so it is hidden from accessibility services.
        ImageView icon = new ImageView(ui.a); icon.setImageDrawable(new HubTheme.Icon(ui.a, iconName, color)); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(icon, new LayoutParams(HubTheme.dp(ui.a, 18), HubTheme.dp(ui.a, 18)));
        // Weight 1 with zero width lets the text column take all space left after the 18dp icon
        // and the 8dp gap.
        LinearLayout copies = new LinearLayout(ui.a); copies.setOrientation(VERTICAL); LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        copyParams.setMarginStart(HubTheme.dp(ui.a, 8)); addView(copies, copyParams);
        title = ui.text(heading, 14, color); title.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        title.setIncludeFontPadding(false); HubTheme.lineBox(title, 1.38f); copies.addView(title, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        this.copy = ui.text(message, 14, color); copy.setIncludeFontPadding(false); HubTheme.lineBox(copy, 1.38f);
        LayoutParams copyLine = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); copyLine.topMargin = HubTheme.dp(ui.a, 2);
        copies.addView(copy, copyLine);
    }

    /**
     * value goes to the bold heading and details to the line below it.
     */
    void message(String value, String details) { title.setText(value); copy.setText(details); }
}
