/*
 * Builds a screen where the user picks a localization key, sees its current text in the chosen
 * language, types a replacement and an optional comment, and sends it for moderation through
 * LocalizationClient. show() rebuilds the whole screen from nothing, and it runs again after a
 * language change and after a successful submit, which resets every field. The chosen key lives in
 * a one-element array shared by the dropdown listener and the submit handler. Suggestion ids sent
 * earlier are listed at the bottom, and tapping one checks its status.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

final class LocalizationSuggestionUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Either "ru" or "en", starting from the app's effective language; kept in the field so that a
     * rebuild by show() keeps the user's choice.
     */
    String locale;

    LocalizationSuggestionUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        ui = activity.library;
        this.back = back;
        locale = Localization.effectiveLanguage(activity);
    }

    void show() {
        LinearLayout root = ui.screen("Исправление перевода", "Предложение попадёт на модерацию и не заменит официальный текст автоматически.");
        ui.setBack(back);
        // Any locale other than "ru" is shown as English and preselects index 1; in the dialog,
        // index 0 maps back to "ru" and every other index to "en".
        ui.action(root, "Язык: " + ("ru".equals(locale) ? "Русский" : "English"), () -> new AlertDialog.Builder(activity)
                .setTitle("Язык предложения")
                .setSingleChoiceItems(new String[] { "Русский", "English" }, "ru".equals(locale) ? 0 : 1,
                        (dialog, index) -> {
                            locale = index == 0 ? "ru" : "en";
                            dialog.dismiss();
                            // Rebuilding re-reads every value in the new locale and drops any text
                            // already typed.
                            show();
                        })
                .setNegativeButton("Отмена", null)
                .show());

        // Each dropdown item reads "key — value", for example "menu.open — Open". With a threshold
        // of 1 the filter matches against the whole item, so typing part of either the key or the
        // text finds it.
        List<String> keys = Localization.suggestionKeys(activity);
        String[] items = new String[keys.size()];
        for (int index = 0; index < keys.size(); index++) {
            String key = keys.get(index);
            items[index] = key + " — " + Localization.valueForKey(activity, key, locale);
        }
        AutoCompleteTextView search = new AutoCompleteTextView(activity);
        search.setSingleLine(true);
        search.setThreshold(1);
        search.setHint("Начните вводить ключ или текст");
        search.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, items));
        root.addView(search);
        EditText current = new EditText(activity);
        current.setHint("Текущий текст");
        current.setMinLines(2);
        // Selectable but without a key listener, so the current text can be copied yet not edited.
        current.setFocusable(false);
        current.setTextIsSelectable(true);
        current.setKeyListener(null);
        root.addView(current);
        EditText suggestion = new EditText(activity);
        suggestion.setHint("Предложенный вариант");
        suggestion.setMinLines(2);
        suggestion.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(suggestion);
        EditText comment = new EditText(activity);
        comment.setHint("Комментарий — необязательно");
        comment.setMinLines(2);
        comment.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(comment);

        // An array so the lambdas can write to it; the empty string means nothing has been picked
        // from the dropdown since the search text last changed.
        String[] selectedKey = new String[] { "" };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectedKey[0] = "";
            }
        });
        search.setOnItemClickListener((parent, view, position, id) -> {
            String item = String.valueOf(parent.getItemAtPosition(position));
            int marker = item.indexOf(" — ");
            // Cuts at the first " — " to recover the key, so "menu.open — Open" gives "menu.open".
            selectedKey[0] = marker >= 0 ? item.substring(0, marker) : item;
            current.setText(Localization.valueForKey(activity, selectedKey[0], locale));
            suggestion.setText("");
            suggestion.requestFocus();
        });

        // Starts with a no-op action and the handler is set right after, because the handler needs
        // a reference to the button itself.
        Button submit = ui.action(root, "Отправить на модерацию", () -> {});
        submit.setOnClickListener(view -> {
            String key = selectedKey[0];
            // With no dropdown pick, the typed text goes through the same split and is trimmed. It
            // is accepted only if it equals a known key exactly, and the current text is then
            // filled in so the submission carries the value shown.
            if (key.isEmpty()) {
                String typed = search.getText().toString();
                int marker = typed.indexOf(" — ");
                key = (marker >= 0 ? typed.substring(0, marker) : typed).trim();
                if (!keys.contains(key)) {
                    activity.toast("Выберите строку из списка");
                    return;
                }
                current.setText(Localization.valueForKey(activity, key, locale));
            }
            String text = suggestion.getText().toString().trim();
            if (text.isEmpty()) {
                activity.toast("Введите предложенный вариант");
                return;
            }
            // Disabled while the request runs so it cannot be sent twice; the callback enables it
            // again whatever the outcome.
            submit.setEnabled(false);
            LocalizationClient.submitSuggestion(activity, key, locale, current.getText().toString(), text,
                    comment.getText().toString(), (ok, message) -> {
                        submit.setEnabled(true);
                        activity.toast(message);
                        if (ok) {
                            // On success the rebuilt screen clears the inputs and refreshes the
                            // list of ids below.
                            show();
                        }
                    });
        });
        ui.label(root, "После принятия исправление попадёт в общий словарь и сможет распространиться без пересборки APK.",
                13, 0xffa2b2bc);

        // This section appears only when there are earlier suggestions; each entry's status result
        // is shown as a toast.
        List<String> ids = LocalizationClient.suggestionIds(activity);
        if (!ids.isEmpty()) {
            ui.label(root, "Мои последние предложения", 18, 0xffedf2f2);
            for (String id : ids) {
                ui.action(root, id + "  ›", () -> LocalizationClient.checkStatus(activity, id, (ok, message) -> activity.toast(message)));
            }
        }
    }
}
