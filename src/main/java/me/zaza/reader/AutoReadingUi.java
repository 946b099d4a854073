/*
 * The "Автолистание" sheet of the reader settings: it picks the auto-reading mode (a smooth
 * scroll that passes one screen height in the chosen time, or a page turn after the chosen time),
 * the speed for that mode, and starts or stops activity.autoReading. The choices are kept in the
 * app preferences readerAutoMode, readerAutoScreenSeconds and readerAutoPageSeconds (the ranges
 * match ReaderAutoScroll's clamps and the backup checks), so the next sheet opens on them. The
 * scroller only runs while the reader window has focus, so a start waits for focus to come back
 * after the sheet closes; any other reader move in between bumps autoReadingRequest and cancels
 * the pending start.
 */
package me.zaza.reader;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class AutoReadingUi {
    static final String MODE = "readerAutoMode", SCREEN = "readerAutoScreenSeconds",
            PAGE = "readerAutoPageSeconds";
    /**
     * A start gives up when focus has not returned after 20 checks of 100 ms.
     */
    static final int FOCUS_CHECKS = 20;

    final MainActivity activity;
    final LibraryUi ui;
    final SharedPreferences prefs;

    AutoReadingUi(MainActivity activity) {
        this.activity = activity;
        ui = activity.library;
        prefs = AppSettings.prefs(activity);
    }

    static int seconds(SharedPreferences prefs, int mode) {
        return mode == ReaderAutoScroll.PAGES
                ? Math.max(2, Math.min(60, prefs.getInt(PAGE, 8)))
                : Math.max(10, Math.min(120, prefs.getInt(SCREEN, 30)));
    }

    void show() {
        HubSheet.panel(activity, Localization.text(activity, "Автолистание"), (sheet, body) -> {
            HubWorkCardUi.gaps(body, 12);
            int[] mode = {prefs.getInt(MODE, ReaderAutoScroll.CONTINUOUS) == ReaderAutoScroll.PAGES
                    ? ReaderAutoScroll.PAGES : ReaderAutoScroll.CONTINUOUS};
            TextView speed = ui.text("", 15, -1182990);
            SeekBar seek = new SeekBar(activity);
            seek.setTag("hub:auto-reading-speed");
            // The bar covers the mode's whole range: 10–120 s per screen or 2–60 s per page.
            Runnable bind = () -> {
                boolean pages = mode[0] == ReaderAutoScroll.PAGES;
                seek.setMax(pages ? 58 : 110);
                seek.setProgress(seconds(prefs, mode[0]) - (pages ? 2 : 10));
            };
            Runnable label = () -> speed.setText(Localization.text(activity,
                    mode[0] == ReaderAutoScroll.PAGES ? "Страница каждые, с: " : "Экран за, с: ")
                    + (seek.getProgress() + (mode[0] == ReaderAutoScroll.PAGES ? 2 : 10)));
            HubRowGroup modes = HubRowGroup.card(ui, body, "hub:auto-reading-mode");
            HubChoiceRow[] rows = new HubChoiceRow[2];
            String[] labels = {"Плавная прокрутка", "По страницам"};
            String[] captions = {"Экран проходит за выбранное время", "Страница переворачивается через выбранное время"};
            int[] values = {ReaderAutoScroll.CONTINUOUS, ReaderAutoScroll.PAGES};
            for (int index = 0; index < 2; index++) {
                int value = values[index];
                rows[index] = new HubChoiceRow(ui, modes, labels[index], captions[index], true, false,
                        mode[0] == value, checked -> {
                            if (!checked) return;
                            mode[0] = value;
                            for (int row = 0; row < rows.length; row++) rows[row].setChecked(values[row] == value);
                            bind.run();
                            label.run();
                        });
            }
            body.addView(speed);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int value, boolean user) { label.run(); }
                public void onStartTrackingTouch(SeekBar bar) {}
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            body.addView(seek, new LinearLayout.LayoutParams(-1, ui.dp(48)));
            bind.run();
            label.run();
            Button start = ui.chip(activity.autoReading.running() ? "Перезапустить" : "Начать", () -> {
                boolean pages = mode[0] == ReaderAutoScroll.PAGES;
                int chosen = seek.getProgress() + (pages ? 2 : 10);
                prefs.edit().putInt(MODE, mode[0]).putInt(pages ? PAGE : SCREEN, chosen).apply();
                sheet.dismiss();
                start(mode[0], chosen);
            });
            start.setTag("hub:auto-reading-start");
            HubTheme.button(start, true);
            body.addView(start, new LinearLayout.LayoutParams(-1, -2));
            if (activity.autoReading.running()) {
                Button stop = ui.chip("Остановить", () -> {
                    activity.autoReadingRequest++;
                    activity.autoReading.pause();
                    sheet.dismiss();
                });
                stop.setTag("hub:auto-reading-stop");
                HubTheme.button(stop, false);
                body.addView(stop, new LinearLayout.LayoutParams(-1, -2));
            }
        });
    }

    void start(int mode, int seconds) {
        long request = ++activity.autoReadingRequest;
        waitForFocus(request, mode, seconds, FOCUS_CHECKS);
    }

    void waitForFocus(long request, int mode, int seconds, int checks) {
        activity.handler.postDelayed(() -> {
            if (activity.isDestroyed() || request != activity.autoReadingRequest) return;
            if (!activity.hasWindowFocus() && checks > 1) {
                waitForFocus(request, mode, seconds, checks - 1);
                return;
            }
            if (!activity.autoReading.start(mode, seconds))
                activity.toast("Автолистание сейчас недоступно");
        }, 100);
    }
}
