/*
 * Builds the profile editor's appearance page and the bottom sheets that open from it, using the
 * editor's appearance draft and its save. Theme choices are saved as soon as they are tapped. The
 * accent and icon sheets edit a copy of the draft, and commit it only when Done is pressed and the
 * save succeeds, after which the page is rebuilt.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class HubPolkaAppearanceUi {
    final HubProfileUi editor;
    final MainActivity a;
    final LibraryUi ui;

    HubPolkaAppearanceUi(HubProfileUi editor) {
        this.editor = editor;
        a = editor.a;
        ui = editor.ui;
    }

    void show() {
        // Sets the editor's page state first and clears any sync draft, so its other code knows
        // which page is open.
        editor.page = "appearance-options";
        editor.syncDraft = null;
        editor.beginAppearance();
        LinearLayout content = ui.screen("Оформление", "");
        TextView title = a.root.findViewWithTag("hub:page-title");
        if (title != null) Localization.keyText(title, "hubui.polka.appearance.title");
        // Going back drops both drafts, so unsaved edits are discarded before the stored return
        // action runs.
        ui.setBack(() -> {
            editor.appearanceDraft = null;
            editor.syncDraft = null;
            editor.appearanceReturn.run();
        });
        a.setAppearanceScreen("profile");
        // Larger font scales get wider spacing: 16 above a scale of 1.5, otherwise 12.
        int gap = a.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12;
        HubWorkCardUi.gaps(content, gap);

        HubWorkCardUi.sectionHeading(ui, content, "Тема");
        HubRowGroup themes = HubRowGroup.options(ui, content);
        themes.setTag("hub:appearance-themes");
        // modeKeys and modeTitles are parallel arrays, and index j in the checkmark loop relies on
        // modes being added in the same order.
        String[] modeKeys = {"system", "light", "dark", "oled"};
        String[] modeTitles = {"Как в системе", "Светлая", "Тёмная", "OLED"};
        List<HubChoiceRow> modes = new ArrayList<>();
        String currentTheme = editor.store.appearance().optString("themeMode", "system");
        for (int i = 0; i < modeKeys.length; i++) {
            final String value = modeKeys[i];
            HubChoiceRow row = new HubChoiceRow(ui, themes, modeTitles[i],
                    value.equals("oled") ? "Предпросмотр чёрной темы" : "",
                    true, false, value.equals(currentTheme), selected -> {
                        if (!selected) return;
                        HubProfileUi.put(editor.appearanceDraft, "themeMode", value);
                        editor.save("appearance", editor.appearanceDraft);
                        // Checkmarks follow the theme that was read back after saving, not the one
                        // tapped, so a save that does not store the value leaves the stored choice
                        // checked.
                        String saved = editor.store.appearance().optString("themeMode", "system");
                        for (int j = 0; j < modes.size(); j++) {
                            modes.get(j).setChecked(modeKeys[j].equals(saved));
                        }
                    });
            row.setTag("hub:appearance-theme:" + value);
            modes.add(row);
        }

        HubWorkCardUi.sectionHeading(ui, content, "Оформление профиля");
        HubRowGroup visual = HubRowGroup.options(ui, content);
        visual.setTag("hub:appearance-assets");
        destination(visual, "Динамический акцент", "Цветовая роль из настроек",
                this::dynamic, "hub:appearance-dynamic");
        destination(visual, "Обои и заставка", "Выбор доступных ресурсов",
                editor::advancedAppearance, "hub:appearance-wallpaper");
        destination(visual, "Иконка приложения", "Доступные варианты",
                this::icon, "hub:appearance-icon");
    }

    void destination(HubRowGroup group, String title, String summary,
                     Runnable action, String tag) {
        // The row registered for tagging is taken as the grandparent of the view that navigation
        // returns.
        View row = (View) HubRowGroup.navigation(ui, group, title, summary, action, false)
                .getParent().getParent();
        row.setTag(tag);
    }

    /**
     * The sheets edit a copy, so their changes never reach the editor's draft unless complete
     * runs.
     */
    JSONObject begin() {
        editor.beginAppearance();
        return HubAppearanceStore.copy(editor.appearanceDraft);
    }

    /**
     * The draft is replaced before saving, so it keeps the edits even if the save fails. The
     * dialog is dismissed and the page rebuilt only when save returns true; otherwise the sheet
     * stays open.
     */
    void complete(Dialog dialog, JSONObject appearance) {
        editor.appearanceDraft = appearance;
        if (editor.save("appearance", appearance)) {
            dialog.dismiss();
            show();
        }
    }

    void done(Dialog dialog, LinearLayout sheet, JSONObject appearance) {
        Button done = ui.chip("Готово", () -> complete(dialog, appearance));
        HubTheme.button(done, true);
        sheet.addView(done, new LinearLayout.LayoutParams(-1, -2));
    }

    void dynamic() {
        JSONObject appearance = begin();
        HubSheet.panel(a, Localization.text(a, "Динамический акцент"), (dialog, sheet) -> {
            HubWorkCardUi.gaps(sheet, 12);
            HubRowGroup options = HubRowGroup.card(ui, sheet, "hub:appearance-dynamic-options");
            new HubChoiceRow(ui, options, "Цвета обоев",
                    "Использовать системный акцент. Выключите, чтобы вернуть цвета Skazka.",
                    false, true, appearance.optBoolean("themeDynamicColor", false),
                    selected -> HubProfileUi.put(appearance, "themeDynamicColor", selected));
            HubWorkCardUi.sectionHeading(ui, sheet, "Акцентный цвет");
            HubRowGroup accents = HubRowGroup.options(ui, sheet);
            String[] keys = {"skazka", "violet", "blue", "gold", "wallpaper"};
            String[] labels = {"Skazka", "Фиолетовый", "Синий", "Золотой", "Из обоев"};
            List<HubChoiceRow> rows = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                final String value = keys[i];
                // With no stored accent, "skazka" starts checked. Choosing a row checks it by key
                // and unchecks the others, so they act as a single choice.
                HubChoiceRow row = new HubChoiceRow(ui, accents, labels[i], "", true, false,
                        value.equals(appearance.optString("accent", "skazka")), selected -> {
                    if (!selected) return;
                    HubProfileUi.put(appearance, "accent", value);
                    for (int j = 0; j < rows.size(); j++) {
                        rows.get(j).setChecked(keys[j].equals(value));
                    }
                });
                rows.add(row);
            }
            done(dialog, sheet, appearance);
        });
    }

    void icon() {
        JSONObject appearance = begin();
        HubSheet.panel(a, Localization.text(a, "Иконка приложения"), (dialog, sheet) -> {
            HubWorkCardUi.gaps(sheet, 12);
            HubRowGroup icons = HubRowGroup.options(ui, sheet);
            String[] keys = {"hub", "classic"};
            String[] labels = {"Skazka Hub · новая", "Классическая · старая"};
            List<HubChoiceRow> rows = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                final String value = keys[i];
                HubChoiceRow row = new HubChoiceRow(ui, icons, labels[i], "", true, false,
                        value.equals(appearance.optString("launcherIcon", "hub")),
                        selected -> {
                            if (!selected) return;
                            HubProfileUi.put(appearance, "launcherIcon", value);
                            for (int j = 0; j < rows.size(); j++) {
                                rows.get(j).setChecked(keys[j].equals(value));
                            }
                        });
                row.setTag("hub:appearance-icon-choice:" + value);
                rows.add(row);
            }
            TextView note = ui.text(Localization.text(a,
                    "Значок на главном экране и в списке приложений. "
                            + "Лаунчеру может понадобиться несколько секунд для обновления."),
                    12, 0xffa2b2bc);
            HubTheme.lineBox(note, 1.38f);
            sheet.addView(note);
            done(dialog, sheet, appearance);
        });
    }
}
