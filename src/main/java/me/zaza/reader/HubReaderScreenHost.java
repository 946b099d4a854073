/*
 * Adapts MainActivity to the two roles ReaderSettingsSheet needs: a Host that reports reader state
 * and runs reader actions, and a Ui that builds themed views. The sheet can then read the active
 * chapter and surface, store preferences and lay out controls without reaching into the activity
 * itself. Every query reads the activity's fields at the moment it is called, so answers follow
 * whatever chapter, surface or dialog is current. Actions pass on to the activity, its library
 * helper, ReaderMarks, SettingsUi and the theme and localization helpers.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class HubReaderScreenHost implements ReaderSettingsSheet.Host, ReaderSettingsSheet.Ui {
    /**
     * The only state this host keeps, so it never holds its own copy of the chapter, surface or
     * dialog.
     */
    private final MainActivity mainActivity;

    HubReaderScreenHost(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public Activity activity() {
        return mainActivity;
    }

    @Override
    public ReaderHost readerHost() {
        return HubReaderHost.INSTANCE;
    }

    /**
     * Returns this same object, so the Host and Ui roles share one activity reference.
     */
    @Override
    public ReaderSettingsSheet.Ui ui() {
        return this;
    }

    @Override
    public JSONObject chapter() {
        return mainActivity.activeChapter;
    }

    @Override
    public ReaderSurface surface() {
        return mainActivity.readerSurface;
    }

    @Override
    public Dialog dialog() {
        return mainActivity.quickReaderDialog;
    }

    /**
     * Writes through to the activity's field, so the sheet and the activity always see the same
     * dialog slot.
     */
    @Override
    public void dialog(Dialog dialog) {
        mainActivity.quickReaderDialog = dialog;
    }

    @Override
    public void savePosition() {
        mainActivity.savePosition();
    }

    @Override
    public void putPreference(JSONObject object, String key, boolean value) {
        ReaderPreferences.put(mainActivity, object, key, value);
    }

    /**
     * Constant true for this host; numbers are then stored through ReaderPreferences.putNumber
     * below.
     */
    @Override
    public boolean numericPreferences() {
        return true;
    }

    @Override
    public void putNumber(JSONObject object, String key, int value) {
        ReaderPreferences.putNumber(mainActivity, object, key, value);
    }

    @Override
    public boolean canAutoReading() {
        // The surface field may be null, and the check short-circuits before supportsAutoReading
        // is called on it.
        return mainActivity.readerSurface != null
                && mainActivity.readerSurface.supportsAutoReading();
    }

    @Override
    public void autoReading() {
        new AutoReadingUi(mainActivity).show();
    }

    @Override
    public boolean canMark() {
        // Marks are offered only when a surface exists and ContentEngine reports that its kind is
        // not a media-core kind.
        return mainActivity.readerSurface != null
                && !ContentEngine.usesMediaCore(mainActivity.readerSurface.kind());
    }

    @Override
    public void mark() {
        ReaderMarks.toggle(mainActivity);
    }

    @Override
    public void bookmarks() {
        ReaderMarks.show(mainActivity);
    }

    @Override
    public boolean canReturn() {
        // Both the chapter and the surface must be present; the navigation check gets the chapter
        // id, or an empty string when the id is missing, plus the surface kind.
        return mainActivity.activeChapter != null
                && mainActivity.readerSurface != null
                && mainActivity.readerNavigation.available(
                        mainActivity.activeChapter.optString("id"),
                        mainActivity.readerSurface.kind());
    }

    @Override
    public void returnPosition() {
        mainActivity.returnReaderPosition();
    }

    @Override
    public void navigation() {
        mainActivity.readerControls();
    }

    @Override
    public void chapters(JSONObject item) {
        mainActivity.library.chapters(mainActivity.workOf(item));
    }

    @Override
    public void settings(JSONObject item) {
        // The lambda captures item, so leaving reading settings reopens that same item offline.
        new SettingsUi(mainActivity, () -> mainActivity.openOffline(item)).reading();
    }

    @Override
    public void support() {
        SupportLinks.open(mainActivity, "support", "reader", "manual-report", "");
    }

    @Override
    public int dp(int value) {
        return mainActivity.library.dp(value);
    }

    @Override
    public TextView text(String value, int size, ReaderHost.ColorRole role) {
        // The sheet's ColorRole is mapped to the hub theme role before the library helper builds
        // the view.
        return mainActivity.library.text(value, size, HubReaderHost.themeRole(role));
    }

    @Override
    public void label(LinearLayout layout, String value, int size, ReaderHost.ColorRole role) {
        mainActivity.library.label(layout, value, size, HubReaderHost.themeRole(role));
    }

    @Override
    public Button chip(String value, Runnable action) {
        return mainActivity.library.chip(value, action);
    }

    @Override
    public Button action(LinearLayout layout, String label, Runnable action) {
        return mainActivity.library.action(layout, label, action);
    }

    @Override
    public void background(View view, int radius) {
        HubTheme.touchBackground(view, -15129813, radius);
    }

    @Override
    public void install(View view) {
        // The theme is applied to the whole view tree first, then localization is installed on the
        // same view.
        HubTheme.applyTree(view);
        Localization.install(view);
    }
}
