/*
 * The page header that LibraryUi.screen puts above every page, and that the cover gallery reuses
 * for its own viewer: a back button, the page title, the profile avatar and a "more" button. A
 * root page, one without a back action, shows the avatar in place of the back button; the avatar
 * opens the profile hub. The more button opens the app's overflow menu (MainActivity.menu) until
 * the screen gives it its own actions through action(). Back goes through the activity's back
 * chain, so it runs whatever LibraryUi.setBack stored.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubPageHeader extends LinearLayout {
    final LibraryUi ui;
    final Button back;
    final HubProfileAvatar profile;
    final TextView title;
    final Button more;

    HubPageHeader(LibraryUi ui, String value) {
        super(ui.a);
        this.ui = ui;
        setTag("hub:page-header");
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(ui.dp(56));
        setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        HubTheme.background(this, 0xff10171c);
        back = icon("Назад", "previous", "hub:page-back", ui.a::onBackPressed);
        addView(back, new LayoutParams(ui.dp(48), ui.dp(48)));
        profile = new HubProfileAvatar(ui.a);
        profile.setTag("hub:page-profile");
        profile.setFocusable(true);
        profile.setOnClickListener(view -> ui.more());
        LayoutParams avatar = new LayoutParams(ui.dp(36), ui.dp(36));
        avatar.setMargins(ui.dp(8), 0, ui.dp(4), 0);
        addView(profile, avatar);
        title = ui.text(Localization.text(ui.a, value), 18, 0xffedf2f2);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        // Zero width with weight 1 gives the title everything between the start controls and the
        // more button.
        addView(title, new LayoutParams(0, -2, 1));
        more = icon("Меню", "more", "hub:page-more", ui.a::menu);
        addView(more, new LayoutParams(ui.dp(48), ui.dp(48)));
        setRoot(false);
    }

    /**
     * Icon buttons have no text, so the description is their only accessible name.
     */
    Button icon(String description, String icon, String tag, Runnable action) {
        Button button = ui.chip("", action);
        HubTheme.textButton(button);
        button.setTag(tag);
        button.setContentDescription(Localization.text(ui.a, description));
        button.setMinWidth(ui.dp(48));
        button.setCompoundDrawablesWithIntrinsicBounds(
                new HubTheme.Icon(ui.a, icon, 0xffedf2f2), null, null, null);
        button.setPadding(ui.dp(13), 0, ui.dp(13), 0);
        return button;
    }

    /**
     * Hands the more button to the current screen: its tap runs the screen's actions instead of
     * the overflow menu, and the label becomes its accessible name.
     */
    void action(String label, Runnable action) {
        more.setContentDescription(Localization.text(ui.a, label));
        more.setOnClickListener(view -> action.run());
    }

    void setRoot(boolean root) {
        back.setVisibility(root ? View.GONE : View.VISIBLE);
        profile.setVisibility(root ? View.VISIBLE : View.GONE);
        title.setPadding(ui.dp(root ? 8 : 4), 0, ui.dp(8), 0);
    }
}
