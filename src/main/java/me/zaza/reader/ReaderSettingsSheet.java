/*
 * Builds and shows a bottom-anchored reading-options dialog for the current chapter, and sends
 * every choice back through Host so preference storage, navigation and support stay outside this
 * class. show() reads the chapter and surface from Host once, builds the view tree, and captures
 * both objects in every listener. apply() and the tap-profile handler compare those captured
 * objects with Host's current ones, so a control left over from an earlier chapter or surface does
 * nothing. Host holds the open Dialog: show() registers it before building, and the dismiss
 * listener clears it only while it is still the registered one.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Reader settings popup owner.
 *
 * <p>The popup emits user choices through Host; image-only options are shown only for image surfaces.
 */
public final class ReaderSettingsSheet {
    /**
     * Widget and styling factory from the caller; show() builds every themed view through it and
     * calls install(root) last, after the window size is set.
     */
    public interface Ui {
        void install(View root);
        TextView text(String text, int sp, ReaderHost.ColorRole role);
        void label(LinearLayout parent, String text, int sp, ReaderHost.ColorRole role);
        Button action(LinearLayout parent, String text, Runnable handler);
        Button chip(String text, Runnable handler);
        void background(View view, int dp);
        int dp(int value);
    }

    /**
     * Reader state and actions behind the sheet. Optional actions are offered only when the
     * matching can* method returns true, and bookmarks() falls back to navigation(). putNumber
     * throws by default, so a host that returns true from numericPreferences must also override
     * putNumber, or tapping a tap-zone profile throws.
     */
    public interface Host {
        Activity activity();
        JSONObject chapter();
        ReaderSurface surface();
        Dialog dialog();
        Ui ui();

        void dialog(Dialog dialog);
        void savePosition();
        void putPreference(JSONObject chapter, String key, boolean value);
        default void putNumber(JSONObject chapter, String key, int value) {
            throw new UnsupportedOperationException("Numeric preferences");
        }
        void navigation();
        void settings(JSONObject chapter);
        void chapters(JSONObject chapter);
        default boolean canAutoReading() { return false; }
        default void autoReading() {}
        default boolean canMark() { return false; }
        default void mark() {}
        default boolean canReturn() { return false; }
        default void returnPosition() {}
        default void bookmarks() { navigation(); }
        void support();
        default boolean numericPreferences() { return false; }
        ReaderHost readerHost();
    }

    private final Host host;

    public ReaderSettingsSheet(Host host) {
        // Fails at construction rather than on the first show().
        this.host = Objects.requireNonNull(host, "host");
    }

    public void show() {
        Activity activity = host.activity();
        JSONObject chapter = host.chapter();
        // Builds nothing without a chapter or surface, or while the registered dialog is still
        // showing, so repeated taps never stack two sheets; a registered dialog that was already
        // dismissed does not block. && binds tighter than ||, so the isShowing check only runs
        // when a dialog exists.
        if (chapter == null || host.surface() == null || host.dialog() != null && host.dialog().isShowing()) return;
        // Image-specific options are only offered for image surfaces.
        ReaderSurface surface = host.surface().kind() == ContentKind.IMAGE ? host.surface() : null;
        Ui ui = host.ui();
        Dialog dialog = new Dialog(activity);
        // Registered before the window is built, so Host sees this dialog as current for the whole
        // time it is open.
        host.dialog(dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(20));
        ui.background(root, 22);
        scroll.addView(root);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top);
        TextView heading = ui.text("Чтение", 21, ReaderHost.ColorRole.TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        top.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The chip only dismisses; saving the position happens in the dismiss listener.
        top.addView(ui.chip("Готово", dialog::dismiss), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(48)));
        ui.label(root, chapter.optString("title", "Глава"), 14, ReaderHost.ColorRole.MUTED);
        if (host.canAutoReading()) ui.action(root, "Автолистание", () -> { dialog.dismiss(); host.autoReading(); });
        if (surface != null) {
            ui.label(root, "Режим для этого произведения", 14, ReaderHost.ColorRole.MUTED);
            RadioGroup page = new RadioGroup(activity);
            root.addView(page);
            RadioButton paged = new RadioButton(activity);
            paged.setId(View.generateViewId());
            paged.setText(host.readerHost().text(activity, "Манга · по страницам"));
            paged.setMinHeight(ui.dp(48));
            page.addView(paged);
            RadioButton flow = new RadioButton(activity);
            flow.setId(View.generateViewId());
            flow.setText(host.readerHost().text(activity, "Вебтун · непрерывная лента"));
            flow.setMinHeight(ui.dp(48));
            page.addView(flow);
            // pagedReader defaults to false, so with nothing stored the continuous option is
            // checked. The check runs before the listener is attached, so it writes no preference.
            page.check(host.readerHost().flag(activity, chapter, "pagedReader", false) ? paged.getId() : flow.getId());
            Switch rtl = toggle(root, "Справа налево", "readerRtl", host.readerHost().flag(activity, chapter, "readerRtl", false), chapter, surface);
            Switch fit = toggle(root, "Вписывать страницу целиком", "readerFitScreen", host.readerHost().flag(activity, chapter, "readerFitScreen", false), chapter, surface);
            // Right-to-left, fit-to-screen and half-spread reading only work in paged mode, while
            // page gaps only work in continuous mode; the listener below repeats this split.
            rtl.setEnabled(host.readerHost().flag(activity, chapter, "pagedReader", false));
            fit.setEnabled(host.readerHost().flag(activity, chapter, "pagedReader", false));
            Switch spread = toggle(root, "Читать развороты по половинам", "readerSplitWide", host.readerHost().flag(activity, chapter, "readerSplitWide", false), chapter, surface);
            Switch pageGap = toggle(root, "Промежутки между страницами", "readerPageGaps", host.readerHost().flag(activity, chapter, "readerPageGaps", false), chapter, surface);
            spread.setEnabled(host.readerHost().flag(activity, chapter, "pagedReader", false));
            pageGap.setEnabled(!host.readerHost().flag(activity, chapter, "pagedReader", false));
            ui.label(root, "Развороты разделяются в портретной ориентации. Номер исходной страницы сохраняется.", 13, ReaderHost.ColorRole.MUTED);
            // Enablement follows the new choice even when apply() returns early for a stale
            // chapter or surface.
            page.setOnCheckedChangeListener((ignored, id) -> {
                boolean pagedMode = id == paged.getId();
                apply(chapter, surface, "pagedReader", pagedMode);
                rtl.setEnabled(pagedMode);
                fit.setEnabled(pagedMode);
                spread.setEnabled(pagedMode);
                pageGap.setEnabled(!pagedMode);
            });
            toggle(root, "Обрезать 2% по краям", "readerCropEdges", host.readerHost().flag(activity, chapter, "readerCropEdges", false), chapter, surface);
            ui.label(root, "Позиция и масштаб сохраняются при смене режима", 13, ReaderHost.ColorRole.MUTED);
            // HQ on zoom is the only switch here that defaults to on.
            toggle(root, "HQ при увеличении", "readerHqOnZoom", host.readerHost().flag(activity, chapter, "readerHqOnZoom", true), chapter, surface);
            if (host.numericPreferences()) {
                ui.label(root, "Зоны касания", 14, ReaderHost.ColorRole.MUTED);
                String[] tapLabels = {"Только меню по центру", "Края: назад и вперёд", "Управление правой рукой", "Управление левой рукой"};
                RadioGroup tapGroup = new RadioGroup(activity);
                root.addView(tapGroup);
                // readerTapProfile defaults to 0, the first label; a stored value outside 0..3
                // leaves no profile checked.
                int currentTapProfile = host.readerHost().number(activity, chapter, "readerTapProfile", 0);
                for (int tapIndex = 0; tapIndex < tapLabels.length; tapIndex++) {
                    RadioButton profile = new RadioButton(activity);
                    profile.setId(View.generateViewId());
                    profile.setText(host.readerHost().text(activity, tapLabels[tapIndex]));
                    profile.setMinHeight(ui.dp(48));
                    tapGroup.addView(profile);
                    // Checked before the click listener is attached. Because this is a click
                    // listener and not a checked-change listener, the programmatic check writes
                    // nothing.
                    if (tapIndex == currentTapProfile) tapGroup.check(profile.getId());
                    // A per-iteration copy of the loop index, because the lambda can only capture
                    // an effectively final variable.
                    int selectedProfile = tapIndex;
                    profile.setOnClickListener(ignored -> {
                        // The same staleness guard as apply(), but the position is saved only
                        // once, before the write.
                        if (host.chapter() != chapter || host.surface() != surface) return;
                        host.savePosition();
                        host.putNumber(chapter, "readerTapProfile", selectedProfile);
                        surface.applyReadingPreferences();
                    });
                }
                ui.label(root, "Настройки открываются касанием или долгим нажатием в средней трети страницы по ширине и высоте. В режиме одной руки верхний угол листает назад, нижняя часть края — вперёд.", 13, ReaderHost.ColorRole.MUTED);
            }
            toggle(root, "Инвертировать кнопки громкости", "readerVolumeInvert", host.readerHost().flag(activity, chapter, "readerVolumeInvert", false), chapter, surface);
            TextView resourceStatus = ui.text(surface.resourceStatus(), 13, ReaderHost.ColorRole.MUTED);
            root.addView(resourceStatus);
            // Keeps the status text live while the sheet is open. The first text goes through
            // ui.text, and later updates go through readerHost().text. The dismiss listener
            // removes this listener while this sheet is still the registered one.
            surface.resourceStatusListener(() -> { if (host.chapter() == chapter && host.surface() == surface) resourceStatus.setText(host.readerHost().text(activity, surface.resourceStatus())); });
            // The retry starts before the sheet closes.
            ui.action(root, "Повторить загрузку страницы", () -> { surface.retryCurrentPage(); dialog.dismiss(); });
        }
        if (host.canReturn()) ui.action(root, "Вернуться к прежнему месту", () -> { dialog.dismiss(); host.returnPosition(); });
        if (host.canMark()) ui.action(root, "Добавить или убрать закладку", () -> { dialog.dismiss(); host.mark(); });
        ui.action(root, "Миниатюры и закладки", () -> { dialog.dismiss(); host.bookmarks(); });
        ui.action(root, "Страницы и главы", () -> { dialog.dismiss(); host.navigation(); });
        ui.action(root, "Все главы", () -> { dialog.dismiss(); host.chapters(chapter); });
        // Surfaces that are not images get a link to the full settings screen instead of the
        // inline controls above.
        if (surface == null) ui.action(root, "Настройки чтения", () -> { dialog.dismiss(); host.settings(chapter); });
        // Unlike the other actions, support does not dismiss the sheet.
        ui.action(root, "Поддержка / сообщить о проблеме", host::support);
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(ignored -> {
            if (surface != null && host.dialog() == dialog) surface.resourceStatusListener(null);
            // A newer sheet may already be registered, so Host is cleared only if it still points
            // at this dialog.
            if (host.dialog() == dialog) host.dialog(null);
            // The position is saved only if the reader still shows the chapter this sheet was
            // opened for.
            if (host.chapter() == chapter) host.savePosition();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(android.view.Gravity.BOTTOM);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is capped at dp(600) and height at the smaller of dp(620) and 82% of the
            // screen. For example, if dp(620) returns 1860 on a screen 2000 px tall, 0.82 × 2000 =
            // 1640, so the height is 1640.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels, ui.dp(600)),
                    Math.min(ui.dp(620), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82f)));
        }
        // Runs after show() and the window layout, so the Ui sees a root that is already attached.
        ui.install(root);
    }

    /**
     * Adds a switch bound to one boolean preference and returns it so the caller can change its
     * enabled state. The initial state is set before the listener is attached, so building the
     * sheet writes nothing.
     */
    Switch toggle(LinearLayout parent, String label, String key, boolean initial, JSONObject chapter, ReaderSurface surface) {
        Activity activity = host.activity();
        Switch value = new Switch(activity);
        value.setText(host.readerHost().text(activity, label));
        value.setTextSize(16);
        value.setMinHeight(host.ui().dp(52));
        value.setChecked(initial);
        parent.addView(value);
        value.setOnCheckedChangeListener((ignored, checked) -> apply(chapter, surface, key, checked));
        return value;
    }

    /**
     * Applies a preference only while the chapter and surface are still current, saving the position around it.
     */
    void apply(JSONObject chapter, ReaderSurface surface, String key, boolean value) {
        // Reference identity, not equals(), decides whether the sheet is stale. The position is
        // saved both before the write and after the surface reapplies the preferences, so it is
        // stored for the layout on either side of the change.
        if (host.chapter() != chapter || host.surface() != surface) return;
        host.savePosition();
        host.putPreference(chapter, key, value);
        surface.applyReadingPreferences();
        host.savePosition();
    }
}
