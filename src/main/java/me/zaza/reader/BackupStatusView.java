/*
 * A banner showing the current backup state. refresh reads the shared snapshot and is registered
 * as a listener only while the view is attached, so every publish redraws it. Tapping the banner
 * opens the backup screen, and × clears a finished result.
 */
package me.zaza.reader;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class BackupStatusView extends LinearLayout {
    private final MainActivity activity; private final TextView text; private final ProgressBar progress; private final TextView dismiss;
    /**
     * Held in a field because each method reference creates a new object, and unobserve must
     * remove the exact instance that observe added.
     */
    private final Runnable observer=this::refresh;
    BackupStatusView(MainActivity activity) {
        super(activity); this.activity=activity; setOrientation(VERTICAL); setPadding(activity.dp(16), activity.dp(8), activity.dp(12), activity.dp(8));
        HubTheme.background(this, -14401990); LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        text=new TextView(activity); HubTheme.text(text, -1182990); text.setTextSize(13); text.setMaxLines(3);
        row.addView(text, new LayoutParams(0, -2, 1));
        dismiss=new TextView(activity); dismiss.setText("×"); HubTheme.text(dismiss, -6496565); dismiss.setTextSize(24);
        dismiss.setGravity(Gravity.CENTER); dismiss.setContentDescription("Скрыть результат резервного копирования");
        row.addView(dismiss, new LayoutParams(activity.dp(40), activity.dp(40))); dismiss.setOnClickListener(view -> BackupOperation.dismiss());
        addView(row);
        progress=new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        addView(progress, new LayoutParams(-1, activity.dp(4)));
        setOnClickListener(view -> new BackupUi(activity, () -> new SettingsUi(activity).show()).show());
        refresh();
    }
    @Override protected void onAttachedToWindow() {
        // Refreshes on attach to pick up changes that were published while the view was detached.
        super.onAttachedToWindow(); BackupOperation.observe(observer); refresh();
    }
    @Override protected void onDetachedFromWindow() {
        BackupOperation.unobserve(observer); super.onDetachedFromWindow();
    }
    void refresh() {
        BackupOperation.Snapshot snapshot=BackupOperation.snapshot(activity);
        // Hidden before any job and after dismiss, since both leave the state empty.
        setVisibility(snapshot.state.isEmpty()?GONE:VISIBLE);
        text.setText((snapshot.running()?"Резервная копия\n":"success".equals(snapshot.state)?"Готово · ":"")+snapshot.detail());
        progress.setVisibility(snapshot.running()?VISIBLE:GONE);
        // For example, done 30 of total 120 gives 25, and total 0 makes the bar indeterminate.
        progress.setIndeterminate(snapshot.total<=0); progress.setProgress(snapshot.percent());
        // Hidden while running because BackupOperation.dismiss ignores running jobs.
        dismiss.setVisibility(snapshot.running()?GONE:VISIBLE);
    }
}
