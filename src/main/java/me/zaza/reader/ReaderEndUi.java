/*
 * Shows the end-of-reading dialog for the active session. show does nothing if the session is no
 * longer active or a dialog is already showing. Otherwise it saves the position, records history
 * only when the session is confirmed at its end, and cancels any pending continuation before
 * building the dialog. activity.readerEndDialog holds the current dialog, and the dismiss listener
 * clears it only if it still refers to this dialog.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class ReaderEndUi {
    private ReaderEndUi() {}

    static void show(MainActivity activity, ReaderSession session) {
        if (!new HubReaderContinuation(activity).isActive(session)) {
            return;
        }
        if (activity.readerEndDialog != null && activity.readerEndDialog.isShowing()) {
            return;
        }
        JSONObject chapter = activity.activeChapter;
        // Chooses the check mark or ellipsis, the headline and body text, and whether reading
        // history is recorded.
        boolean boundaryConfirmed = session.atEnd();
        String workId = activity.workOf(chapter);
        // Uses the library's title for the work, then the chapter's workTitle, and otherwise an
        // empty title that hides the book line.
        String title = activity.library.workItem(workId).optString(
                "title",
                chapter.optString("workTitle", "")
        );

        activity.savePosition();
        if (boundaryConfirmed) {
            ReadingHistory.record(activity, chapter, activity.readerSurface.progress(), false);
        }
        // Stops any next-chapter poll so it cannot open a chapter behind the dialog.
        activity.continuation.cancel();

        // Runs after the save and history steps, so progress is still kept when the activity is
        // finishing.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // Any dialog still held here is not showing, since a showing one returned earlier, so it
        // is dismissed and replaced.
        if (activity.readerEndDialog != null) {
            activity.readerEndDialog.dismiss();
        }

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.readerEndDialog = dialog;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        EndScroll scroll = new EndScroll(activity);
        // The height cap is the screen height minus 80 dp, but never below 160 dp; on a screen 700
        // dp high the content scrolls beyond 620 dp.
        scroll.maximumHeight = Math.max(dp(activity, 160), metrics.heightPixels - dp(activity, 80));
        scroll.setFillViewport(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        content.setBackground(HubTheme.shape(activity, 0xff19232b, 24, false));
        scroll.addView(content);

        TextView mark = text(activity, boundaryConfirmed ? "✓" : "…", 30, 0xff9cdecb);
        mark.setGravity(Gravity.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.setBackground(HubTheme.shape(activity, 0xff243e3a, 28, false));
        content.addView(mark, new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 56)));

        if (!title.trim().isEmpty()) {
            TextView book = text(activity, "", 13, 0xffa2b2bc);
            Localization.literalText(book, title);
            book.setMaxLines(2);
            book.setEllipsize(TextUtils.TruncateAt.END);
            add(content, book, 16);
        }
        TextView headline = text(
                activity,
                boundaryConfirmed ? "Доступные главы закончились" : "Следующих глав пока нет",
                22,
                0xffedf2f2
        );
        headline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        add(content, headline, title.trim().isEmpty() ? 16 : 8);
        add(
                content,
                text(
                        activity,
                        boundaryConfirmed
                        ? "Вы дошли до конца списка глав. Продолжите чтение, когда появятся новые."
                        : "В текущем списке нет следующей главы. Вы можете проверить обновления в карточке произведения.",
                        15,
                        0xffa2b2bc
                ),
                12
        );
        add(content, text(activity, "Прогресс сохранён", 13, 0xff9cdecb), 12);

        Button open = button(activity, "Открыть произведение", true);
        open.setOnClickListener(view -> {
            dialog.dismiss();
            // Makes back navigation from the work details return to the library home.
            activity.library.workBack = activity.library::home;
            if (!workId.isEmpty()) {
                activity.library.details(workId);
            }
        });
        // The button is hidden when the chapter has no work id, so its click handler's empty check
        // is a second guard.
        open.setVisibility(workId.isEmpty() ? View.GONE : View.VISIBLE);
        add(content, open, 24);
        Button library = button(activity, "В библиотеку", false);
        HubTheme.touchBackground(library, 0xff243e3a, 14);
        library.setOnClickListener(view -> {
            dialog.dismiss();
            activity.library.home();
        });
        add(content, library, 10);

        dialog.setContentView(scroll);
        dialog.setOnDismissListener(ignored -> {
            // A newer dialog may already have replaced this one, so the field is cleared only if
            // it still holds this dialog.
            if (activity.readerEndDialog == dialog) {
                activity.readerEndDialog = null;
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        SkazkaAccountAccess.track(dialog.getWindow(), activity);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the screen width minus 32 dp, clamped to 240–400 dp; a screen 360 dp
            // wide gives 328 dp.
            window.setLayout(
                    Math.min(
                            dp(activity, 400),
                            Math.max(dp(activity, 240), metrics.widthPixels - dp(activity, 32))
                    ),
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .48f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Localization and theming are applied to the whole finished view tree after every child
        // has been added.
        Localization.install(scroll);
        HubTheme.applyTree(scroll);
    }

    private static int dp(MainActivity activity, int value) {
        return HubTheme.dp(activity, value);
    }

    private static TextView text(MainActivity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(Localization.text(activity, value));
        view.setTextSize(size);
        // Adds 3 dp of extra line spacing on top of the font's normal spacing.
        view.setLineSpacing(dp(activity, 3), 1f);
        HubTheme.text(view, color);
        return view;
    }

    private static Button button(MainActivity activity, String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(Localization.text(activity, text));
        HubTheme.button(button, primary);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    private static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The top gap is given in dp and converted with the parent's context, so spacing scales
        // with display density.
        params.topMargin = HubTheme.dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    // Caps the dialog content height so it scrolls instead of overflowing the screen
    private static final class EndScroll extends ScrollView {
        int maximumHeight = Integer.MAX_VALUE;

        EndScroll(MainActivity activity) {
            super(activity);
            setClipToPadding(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent's height spec is replaced, so the scroll view wraps its content up to
            // maximumHeight, whatever height the dialog window offers.
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST)
            );
        }
    }
}
