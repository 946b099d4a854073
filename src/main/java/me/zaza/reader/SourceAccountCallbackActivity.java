/*
 * Shows a centered status text while the sign-in callback URI from the launching intent is passed
 * to MangaLibAccount.complete on the shared SiteAccountSync executor. Back on the UI thread, it
 * shows a toast for success or failure, brings MainActivity forward with the openSourceAccount
 * extra and finishes.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public final class SourceAccountCallbackActivity extends Activity {
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        TextView view = new TextView(this);
        view.setText(Localization.text(this, "Завершение входа в MangaLib…"));
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        HubTheme.text(view, 0xFFEDF2F2);
        HubTheme.background(view, 0xFF10171C);
        setContentView(view);
        Intent intent = getIntent();
        // A missing intent or data URI becomes an empty string, which is still handed to complete;
        // if complete throws, the user sees the failure message.
        String callback = intent == null || intent.getData() == null ? "" : intent.getData().toString();
        SiteAccountSync.EXEC.execute(() -> {
            String message = "Не удалось завершить вход в MangaLib. Повторите попытку.";
            // Any exception keeps the failure text, because the success message is assigned only
            // after complete returns.
            try { MangaLibAccount.complete(this, callback); message = "Аккаунт MangaLib подключён"; }
            catch (Exception ignored) { }
            final String finalMessage = message;
            runOnUiThread(() -> {
                Toast.makeText(this, Localization.text(this, finalMessage), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("openSourceAccount", "mangalib"));
                finish();
            });
        });
    }
}
