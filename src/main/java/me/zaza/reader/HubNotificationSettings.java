/*
 * Builds the notification settings screens: an overview page with common toggles, bottom sheets
 * for quiet hours and the chapter digest, a detailed filter page, and a picker for choosing or
 * muting works. Every choice is written straight into the shared SharedPreferences. Screens carry
 * no view state: moving between them means calling show, advanced or select again, and each call
 * rebuilds its page through SettingsUi and resets the back action. Writes that affect chapter
 * alerts are followed by HubChapterAlerts.request or changed. The picker reads library works on
 * HubChapterAlerts.IO and posts them back to the main thread.
 */
package me.zaza.reader;

import static android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS;
import static android.provider.Settings.EXTRA_APP_PACKAGE;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the references copied from SettingsUi, so every screen reads preferences fresh each
 * time it is built.
 */
final class HubNotificationSettings {
    final SettingsUi settings; final MainActivity activity; final LibraryUi ui; final SharedPreferences prefs;

    HubNotificationSettings(SettingsUi settings) { this.settings = settings; activity = settings.activity; ui = settings.ui; prefs = settings.prefs; }
    String text(String value) { return Localization.text(activity, value); }
    /**
     * Translates a copy, so the constant label arrays passed in by choice stay untranslated and
     * can be translated again each time a dialog opens.
     */
    String[] texts(String[] values) { String[] result = values.clone();
        for (int index = 0; index < result.length; index++) result[index] = text(result[index]);
        return result; }

    /**
     * The permission card is added only while HubChapterAlerts.permitted reports false, so it
     * disappears the next time the page is rebuilt after access is granted.
     */
    void show() {
        LinearLayout overview = settings.page("Уведомления", "");
        overview.setTag("hub:notification-settings"); ui.setBack(settings.sectionBack); settings.canonicalBody(overview);
        if (!HubChapterAlerts.permitted(activity)) {
            HubRowGroup notice = HubRowGroup.card(ui, overview, "hub:notification-permission");
            TextView warning = ui.text(text("Уведомления ограничены Android"), 14, -12404);
            warning.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
            HubTheme.lineBox(warning, 1.38f); notice.addView(warning);
            TextView guidance = ui.text(text("Откройте настройки приложения, чтобы проверить доступ."), 14, -6114628);
            HubTheme.lineBox(guidance, 1.38f); notice.addView(guidance);
            HubRowGroup.navigation(ui, notice, "Разрешить уведомления", "", () -> {
                // If the runtime POST_NOTIFICATIONS permission is missing, it is requested with
                // request code 5; if it is already granted, asking again would change nothing, so
                // the system notification page is opened instead.
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
                else androidSettings();
            }, false, "bell");
        }
        HubWorkCardUi.sectionHeading(ui, overview, "Главы и загрузки");
        HubRowGroup common = HubRowGroup.card(ui, overview, "hub:notification-options");
        // Arguments are title, subtitle, preference key, default and view tag. The defaults (true,
        // false, true) match the ones advanced uses for the same keys, so both pages show the same
        // state while a key is still unset.
        settings.canonicalToggle(common, "Новые главы", "", "notifyNewChapters", true, "hub:notify-new");
        settings.canonicalToggle(common, "Готовность загрузок", "", "downloadSound", false, "hub:notify-download");
        settings.canonicalToggle(common, "Звук", "", "notificationSound", true, "hub:notify-sound");
        HubWorkCardUi.sectionHeading(ui, overview, "Расписание"); HubRowGroup schedule = HubRowGroup.options(ui, overview);
        destination(schedule, "Тихие часы", "Период тишины", this::quiet, "clock", "hub:notify-quiet");
        destination(schedule, "Сводка глав", "Действующий режим сводки", this::digest, null, "hub:notify-digest");
        destination(schedule, "Каналы Android", "Открыть системные настройки", this::androidSettings,
                "bell", "hub:notify-channels");
    }

    /**
     * Judging by quiet, navigation returns the row's value TextView. The tag is therefore put on
     * that view's grandparent, so the whole row carries the lookup key rather than just its text.
     */
    void destination(HubRowGroup group, String title, String value, Runnable action, String icon, String key) {
        View row = HubRowGroup.navigation(ui, group, title, value, action, false, icon);
        ((View) row.getParent().getParent()).setTag(key);
    }

    /**
     * Edits stay local to the sheet until Готово is pressed; closing the sheet any other way
     * leaves the stored quiet-hours values unchanged.
     */
    void quiet() { HubSheet.panel(activity, text("Тихие часы"), (sheet, body) -> {
        // Stored minutes are wrapped into 0..1439 with floorMod, e.g. 1500 becomes 60 (01:00) and
        // -60 becomes 1380 (23:00). Defaults are 23:00 and 07:00. The values are kept in arrays so
        // the picker lambdas can change them.
        HubWorkCardUi.gaps(body, 12); int[] minutes = {
                Math.floorMod(prefs.getInt("quietStart", 23 * 60), 24 * 60),
                Math.floorMod(prefs.getInt("quietEnd", 7 * 60), 24 * 60)};
        boolean[] enabled = {prefs.getBoolean("quietHours", false)};
        HubRowGroup toggleGroup = HubRowGroup.card(ui, body, "hub:quiet-options");
        new HubChoiceRow(ui, toggleGroup, "Тихие часы", "В выбранное время уведомления появляются без звука.",
                false, true, enabled[0], value -> enabled[0] = value);
        HubRowGroup times = HubRowGroup.options(ui, body);
        String[] labels = {"Начало", "Окончание"};
        for (int index = 0; index < 2; index++) {
            // target freezes the loop index for the lambdas. value is a one-element array because
            // the picker callback has to reach the TextView that navigation is still in the middle
            // of returning.
            int target = index; TextView[] value = new TextView[1];
            value[0] = HubRowGroup.navigation(ui, times, labels[index], HubNotifications.time(minutes[index]), () ->
                    new TimePickerDialog(activity, (picker, hour, minute) -> {
                        // A pick of 22:30 is stored as 1350. Reopening the picker then starts at
                        // 1350 / 60 = 22 and 1350 % 60 = 30, in 24-hour mode.
                        minutes[target] = hour * 60 + minute;
                        Localization.literalText(value[0], HubNotifications.time(minutes[target]));
                    }, minutes[target] / 60, minutes[target] % 60, true).show(), false, "clock");
            Localization.literalText(value[0], HubNotifications.time(minutes[index]));
        }
        Button done = ui.chip("Готово", () -> {
            // All three quiet-hours values are saved in one apply. HubChapterAlerts.request then
            // runs, so alerts act on the new window.
            prefs.edit().putBoolean("quietHours", enabled[0]).putInt("quietStart", minutes[0])
                    .putInt("quietEnd", minutes[1]).apply(); HubChapterAlerts.request(activity);
            sheet.dismiss();
        }); HubTheme.button(done, true);
        body.addView(done, new LinearLayout.LayoutParams(-1, -2));
    }); }

    /**
     * The summary toggle writes immediately. The interval rows act as one radio group that also
     * saves as soon as a row is picked.
     */
    void digest() { HubSheet.panel(activity, text("Сводка глав"), (sheet, body) -> {
        HubWorkCardUi.gaps(body, 12); HubRowGroup summary = HubRowGroup.card(ui, body, "hub:digest-options");
        settings.canonicalToggle(summary, "Одна сводка", "Одно уведомление с общим числом глав и произведений. "
                        + "Выключите для отдельных карточек — не больше пяти плюс сводка.",
                "notificationSummary", true, "hub:notify-summary");
        HubWorkCardUi.sectionHeading(ui, body, "Звуковой сигнал"); HubRowGroup signal = HubRowGroup.options(ui, body);
        int[] values = {0, 15, 30, 60}; String[] labels = {"При каждом обновлении",
                "Не чаще раза в 15 минут", "Не чаще раза в 30 минут", "Не чаще раза в час"};
        List<HubChoiceRow> rows = new ArrayList<>();
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            // A row starts checked only when the stored interval (default 30) equals its value; a
            // stored value outside 0/15/30/60 leaves every row unchecked.
            rows.add(new HubChoiceRow(ui, signal, labels[index], "", true, false,
                    prefs.getInt("notificationIntervalMinutes", 30) == value, checked -> {
                        // Only a transition to checked writes. The loop then sets each row by
                        // comparing its value with the chosen one, so exactly one row is left
                        // checked, e.g. picking 15 checks only the second row.
                        if (!checked) return;
                        prefs.edit().putInt("notificationIntervalMinutes", value).apply();
                        for (int row = 0; row < rows.size(); row++)
                            rows.get(row).setChecked(values[row] == value);
                    }));
        }
        HubRowGroup advanced = HubRowGroup.options(ui, body);
        // The sheet is dismissed before the page is rebuilt, so the sheet does not stay over the
        // filters page.
        destination(advanced, "Фильтры уведомлений", "Произведения, исключения и готовность офлайн", () -> {
            sheet.dismiss(); advanced();
        }, null, "hub:notification-extra");
        Button done = ui.chip("Готово", sheet::dismiss); HubTheme.button(done, true);
        body.addView(done, new LinearLayout.LayoutParams(-1, -2));
    }); }

    /**
     * Full-page form of the same preferences plus the work filters; back always returns to the
     * overview.
     */
    void advanced() {
        LinearLayout body = settings.page("Уведомления",
                "Выберите, какие обновления действительно нужны"); body.setTag("hub:notification-settings");
        ui.setBack(this::show);
        settings.toggle(body, "Новые главы", "Фильтры ниже влияют на уведомления. "
                + "Все обновления по-прежнему доступны во вкладке «Новое».", "notifyNewChapters", true);
        if (!HubChapterAlerts.permitted(activity)) { ui.label(body,
                "Android сейчас блокирует уведомления приложения.", 14, -6114628);
            ui.action(body, "Разрешить уведомления", () -> {
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
                else androidSettings(); }); }

        settings.section(body, "О каких произведениях");
        // The default "offline" must match the default in HubChapterAlerts' reading of this key
        // for the label here to reflect what alerts actually use.
        String mode = prefs.getString("notificationWorks", "offline");
        choice(body, "Произведения", "notificationWorks",
                new String[]{"offline", "reading", "selected", "all"},
                new String[]{"Только со скачанными главами", "Только «Читаю» и «Смотрю»",
                        "Выбранные произведения", "Вся библиотека"}, mode);
        ui.label(body, "По умолчанию — произведения, у которых хотя бы одна глава "
                + "доступна офлайн на этом устройстве. Очередь загрузок не учитывается.", 14, -6114628);
        // The counts come from parsing the stored list with HubChapterAlerts.strings; an unset key
        // parses the empty array "[]" and shows 0.
        int selectedWorks = HubChapterAlerts.strings(prefs.getString("notificationSelectedWorks", "[]")).size();
        ui.navigationRow(body, "Выбрать произведения", text("Выбрано: ") + selectedWorks,
                () -> select(false));
        int mutedWorks = HubChapterAlerts.strings(prefs.getString("notificationMutedWorks", "[]")).size();
        ui.navigationRow(body, "Исключённые произведения", text("Без уведомлений: ") + mutedWorks,
                () -> select(true));
        settings.toggle(body, "Только скачанные новые главы", "Уведомлять после успешного скачивания "
                + "новой главы. Частичная загрузка, ошибка и ожидание в очереди не подходят.",
                "notificationDownloadedOnly", false);
        // The hint appears only when downloaded-only is on while autoNewChapters is off; both keys
        // default to false, so it is hidden on a fresh install.
        if (prefs.getBoolean("notificationDownloadedOnly", false)
                && !prefs.getBoolean("autoNewChapters", false)) {
            ui.label(body, "Автоскачивание выключено: уведомление появится после ручного скачивания новой главы.",
                    14, -6114628);
            ui.navigationRow(body, "Настроить автоскачивание", "Перейти к настройкам загрузок",
                    settings::downloads);
        }

        settings.section(body, "Как уведомлять");
        settings.toggle(body, "Одна сводка", "Одно уведомление с общим числом глав и произведений. "
                + "Выключите для отдельных карточек — не больше пяти плюс сводка.", "notificationSummary", true);
        choice(body, "Звуковой сигнал", "notificationIntervalMinutes", new int[]{0, 15, 30, 60},
                new String[]{"При каждом обновлении", "Не чаще раза в 15 минут", "Не чаще раза в 30 минут",
                        "Не чаще раза в час"}, prefs.getInt("notificationIntervalMinutes", 30));
        ui.label(body, "Новые главы добавляются в существующее уведомление сразу; "
                        + "ограничение касается повторного звука.", 14, -6114628);
        settings.toggle(body, "Звук новых глав", "Звук также зависит от канала Android и режима "
                + "«Не беспокоить».", "notificationSound", true);
        settings.toggle(body, "Тихие часы", "В выбранное время уведомления появляются без звука.",
                "quietHours", false);
        // Unlike quiet, these values are not wrapped with floorMod. With the defaults, the first
        // dialog opens at 1380 / 60 = 23 and 1380 % 60 = 0.
        int start = prefs.getInt("quietStart", 23 * 60), end = prefs.getInt("quietEnd", 7 * 60);
        // Pick the start first, then the end, and save both together.
        ui.action(body, text("Тихие часы: ") + HubNotifications.time(start) + " — "
                + HubNotifications.time(end), () -> new TimePickerDialog(activity,
                (startPicker, startHour, startMinute) -> {
                    int selectedStart = startHour * 60 + startMinute;
                    new TimePickerDialog(activity, (endPicker, endHour, endMinute) -> {
                        prefs.edit().putInt("quietStart", selectedStart)
                                .putInt("quietEnd", endHour * 60 + endMinute).apply();
                        HubChapterAlerts.request(activity);
                        // After both times are saved, control returns to the overview page rather
                        // than rebuilding this one.
                        show();
                    }, end / 60, end % 60, true).show();
                }, start / 60, start % 60, true).show());

        settings.section(body, "Загрузки");
        settings.toggle(body, "Уведомлять об окончании", "Звуковое уведомление после успешного "
                + "завершения очереди. Звук также зависит от настроек Android и режима «Не беспокоить».",
                "downloadSound", false);
        ui.action(body, "Настройки уведомлений Android", this::androidSettings);
        // Theming is applied only after every row has been added, so applyTree reaches all of
        // them.
        ui.setBack(this::show); HubTheme.applyTree(body);
    }

    void androidSettings() {
        activity.startActivity(new Intent(ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /**
     * The initial index is the last value equal to current, or 0 when none matches. For example,
     * "selected" gives index 2, and an unknown stored string shows the first label. Picking a
     * value saves it, notifies HubChapterAlerts and rebuilds the page so the button label shows
     * the new choice.
     */
    void choice(LinearLayout body, String label, String key, String[] values, String[] labels, String current) {
        int initial = 0; for (int index = 0; index < values.length; index++) if (values[index].equals(current)) initial = index;
        int[] selected = {initial};
        ui.action(body, text(label) + ": " + text(labels[selected[0]]), () ->
                new AlertDialog.Builder(activity).setTitle(text(label)).setSingleChoiceItems(texts(labels),
                        selected[0], (dialog, index) -> {
                            prefs.edit().putString(key, values[index]).apply();
                            HubChapterAlerts.changed(activity); dialog.dismiss(); advanced();
                        }).setNegativeButton(text("Отмена"), null).show())
                .setTag("hub:notification-choice:" + key);
    }

    /**
     * Integer counterpart of the string version, with the same fallback to index 0. Picking writes
     * the preference and rebuilds the page without calling HubChapterAlerts.changed.
     */
    void choice(LinearLayout body, String label, String key, int[] values, String[] labels, int current) {
        int initial = 0; for (int index = 0; index < values.length; index++) if (values[index] == current) initial = index;
        int[] selected = {initial};
        ui.action(body, text(label) + ": " + text(labels[selected[0]]), () ->
                new AlertDialog.Builder(activity).setTitle(text(label)).setSingleChoiceItems(texts(labels),
                        selected[0], (dialog, index) -> {
                            prefs.edit().putInt(key, values[index]).apply(); dialog.dismiss(); advanced();
                        }).setNegativeButton(text("Отмена"), null).show())
                .setTag("hub:notification-choice:" + key);
    }

    /**
     * Edits go into an in-memory draft set. The stored list changes only when Применить is
     * pressed; Отмена and back both discard the draft.
     */
    void select(boolean muted) {
        String key = muted ? "notificationMutedWorks" : "notificationSelectedWorks"; LinearLayout body = settings.page(muted ? "Исключённые произведения" : "Выбранные произведения", "Нажмите на произведение, чтобы изменить выбор"); body.setTag("hub:notification-work-picker"); ui.setBack(this::show);
        // With no tablet detail pane, the page is moved out of its parent and made to fill
        // activity.content. It must be removed first because a view can have only one parent.
        boolean fullScreen = settings.tabletDetail == null;
        if (fullScreen) { ((ViewGroup) body.getParent()).removeView(body); activity.content.removeAllViews();
            activity.content.addView(body, new ViewGroup.LayoutParams(-1, -1)); }
        Set<String> draft = HubChapterAlerts.strings(prefs.getString(key, "[]"));
        List<JSONObject> works = new ArrayList<>(), shown = new ArrayList<>(); LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL); body.addView(top); TextView count = ui.text(
                text("Выбрано: ") + draft.size(), 14, -6496565);
        top.addView(count, new LinearLayout.LayoutParams(0, -2, 1)); EditText query = new EditText(activity);
        query.setSingleLine(true); query.setHint(text("Поиск по названию")); query.setTag("hub:notification-search");
        body.addView(query);
        ListView list = new ListView(activity);
        list.setTag("hub:notification-work-list"); list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        list.setDividerHeight(ui.dp(3));
        // In full screen, height 0 with weight 1 lets the list take the remaining space; inside a
        // detail pane it gets a fixed 280dp instead.
        body.addView(list, fullScreen ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(-1, ui.dp(280)));
        // Keep the parent from stealing the list's scroll gestures while touched.
        list.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN)
            view.getParent().requestDisallowInterceptTouchEvent(true);
            // The parent is released on up or cancel. Returning false leaves the list's own touch
            // handling intact.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)
                view.getParent().requestDisallowInterceptTouchEvent(false); return false; });
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return shown.size(); } public Object getItem(int index) { return shown.get(index); }
            public long getItemId(int index) { return shown.get(index).optString("url").hashCode(); }
            public View getView(int index, View view, ViewGroup group) {
                // Recycled rows are reused only when they are CheckBoxes, which every row built
                // here is.
                CheckBox box = view instanceof CheckBox ? (CheckBox) view : new CheckBox(activity);
                JSONObject work = shown.get(index); String url = work.optString("url");
                // The listener is cleared before setChecked, so binding a recycled box to a new
                // work does not add or remove the previous work's URL in the draft.
                box.setOnCheckedChangeListener(null); box.setMinHeight(ui.dp(56)); box.setTextSize(15);
                box.setMaxLines(2); box.setEllipsize(TextUtils.TruncateAt.END);
                HubTheme.text(box, -1182990); box.setText(work.optString("title", url));
                Localization.literalText(box, box.getText().toString());
                box.setTag("hub:notification-work:" + url);
                box.setChecked(draft.contains(url)); box.setOnCheckedChangeListener((button, checked) -> {
                    // Adding a URL already in the set or removing one not in it changes nothing,
                    // so the count always equals the draft size.
                    if (checked) draft.add(url); else draft.remove(url);
                    count.setText(text("Выбрано: ") + draft.size());
                }); return box;
            }
        };
        list.setAdapter(adapter); TextView empty = ui.text("Загружаем произведения…", 14, -6114628); body.addView(empty);
        // Matching is a case-insensitive substring test on the title using Locale.ROOT, e.g. "war"
        // keeps "War and Peace". An empty query keeps every work.
        Runnable filter = () -> { shown.clear();
            String value = query.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (JSONObject work : works) if (value.isEmpty()
                    || work.optString("title").toLowerCase(Locale.ROOT).contains(value)) shown.add(work);
            // The empty label shows only when nothing matches. Until the works arrive, it keeps
            // its loading text unless typing runs the filter first.
            adapter.notifyDataSetChanged(); empty.setText(text(shown.isEmpty() ? "Ничего не найдено" : ""));
            empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE); };
        query.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable value) {} public void beforeTextChanged(CharSequence value, int start, int length, int after) {} public void onTextChanged(CharSequence value, int start, int before, int length) { filter.run(); } });
        LinearLayout footer = new LinearLayout(activity); body.addView(footer);
        ui.primary(footer, "Применить", () -> {
            // Saving the selected list also switches the work mode to "selected"; saving the muted
            // list leaves the mode alone.
            SharedPreferences.Editor edit = prefs.edit().putString(key, HubChapterAlerts.encoded(draft));
            if (!muted) edit.putString("notificationWorks", "selected"); edit.apply();
            HubChapterAlerts.changed(activity); show(); }).setLayoutParams(new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        // Clearing empties the draft and redraws, so every visible box rebinds as unchecked.
        Button clear = ui.action(top, "Снять выбор", () -> { draft.clear();
            count.setText(text("Выбрано: ") + "0"); adapter.notifyDataSetChanged(); });
        clear.setLayoutParams(new LinearLayout.LayoutParams(-2, ui.dp(42))); clear.setTextSize(13);
        ui.action(footer, "Отмена", this::show).setLayoutParams(new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        // The open generation and account owner are captured before the background read, so the
        // post below can tell whether they changed meanwhile.
        long unchanged = activity.openGeneration; String owner = SourceWorkLinks.owner(activity); HubChapterAlerts.IO.execute(() -> {
            List<JSONObject> local = new ArrayList<>(); new LocalState(activity).forEach("work:", (saved, state) -> {
                // Works without a libraryMember flag count as members. Hidden works and URLs that
                // ZazaSource.workUrl rejects are skipped.
                if (!state.optBoolean("libraryMember", true)) return;
                if (state.optBoolean("hiddenFromLibrary") || !ZazaSource.workUrl(state.optString("url"))) return;
                // The title falls back to the URL, so every entry has something to show and to
                // sort by.
                try { local.add(new JSONObject().put("url", state.optString("url"))
                        .put("title", state.optString("title", state.optString("url")))); }
                catch (JSONException ignored) {}
            });
            // Sorted by lowercase title off the main thread, so the list appears already ordered.
            local.sort(Comparator.comparing(work -> work.optString("title").toLowerCase(Locale.ROOT)));
            // Drop the result if the activity was reopened or the account changed meanwhile.
            activity.handler.post(() -> { if (activity.isDestroyed()
                    || unchanged != activity.openGeneration || !owner.equals(SourceWorkLinks.owner(activity))) return;
                // works is only filled on the main thread, which is also where the filter and
                // adapter read it.
                works.addAll(local); filter.run(); });
        });
    }

    /**
     * Per-work mute dialog for use from other screens: option 0 follows the global settings and
     * option 1 mutes the work. back runs after a choice is made, and the neutral button opens the
     * full notification settings.
     */
    static void work(MainActivity activity, String url, Runnable back) {
        SharedPreferences prefs = AppSettings.prefs(activity);
        Set<String> muted = HubChapterAlerts.strings(prefs.getString("notificationMutedWorks", "[]"));
        String[] labels = {Localization.text(activity, "По общим настройкам"),
                Localization.text(activity, "Без уведомлений")};
        new AlertDialog.Builder(activity).setTitle(Localization.text(activity, "Уведомления произведения"))
                .setSingleChoiceItems(labels, muted.contains(url) ? 1 : 0, (dialog, selected) -> {
                    // Because muted is a set, choosing the option that is already active just
                    // rewrites the same list before alerts are requested again.
                    if (selected == 1) muted.add(url); else muted.remove(url);
                    prefs.edit().putString("notificationMutedWorks",
                            HubChapterAlerts.encoded(muted)).apply();
                    HubChapterAlerts.request(activity); dialog.dismiss(); back.run();
                }).setNeutralButton(Localization.text(activity, "Общие настройки"),
                        (dialog, which) -> new SettingsUi(activity, back).notifications())
                .setNegativeButton(Localization.text(activity, "Отмена"), null).show();
    }
}
