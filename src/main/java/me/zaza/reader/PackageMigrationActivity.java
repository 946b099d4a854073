/*
 * Runs a one-screen move of data from an older install. On create it closes if
 * PackageMigration.canonical is false, skips ahead to MainActivity if migration is already
 * complete, and otherwise queries the older install's status URI on a background thread. The
 * result is posted back to the UI thread. If data is ready, migration starts automatically; if
 * not, the screen offers a retry and a fresh-install choice. Migration streams the bundle URI into
 * PackageMigrationArchive.restore, records the outcome through PackageMigration, and reports
 * success or failure on the UI thread.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackageMigrationActivity extends Activity {
    /**
     * A single thread means a repeated status check and a restore never overlap; tasks run in the
     * order they are queued.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private LinearLayout root; private TextView title, status; private Button primary, secondary;
    /**
     * Volatile because the failure path clears it on the worker thread while the UI thread reads
     * it.
     */
    private volatile boolean running;
    @Override public void onCreate(Bundle state) {
        // The canonical check comes before build(), so a non-canonical start never inflates any
        // views.
        super.onCreate(state); if(!PackageMigration.canonical(this)){finish();return;} build();
        if(PackageMigration.complete(this))openMain(false); else checkLegacy();
    }
    private String localize(String source){return Localization.text(this,source);}
    private void build(){
        root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER);root.setPadding(dp(28),dp(40),dp(28),dp(40));HubTheme.background(root,0xFF10171C);
        title=text("Переход в Skazka Hub",24,0xFFEDF2F2);status=text("Проверка старой установки…",16,0xFFA2B2BC);primary=button("Перенести данные");secondary=button("Новая установка");
        root.addView(title);root.addView(status);root.addView(primary);root.addView(secondary);setContentView(root);primary.setEnabled(false);secondary.setVisibility(View.GONE);
    }
    private TextView text(String s,int size,int color){TextView v=new TextView(this);v.setText(localize(s));v.setTextSize(size);HubTheme.text(v,color);v.setGravity(Gravity.CENTER);v.setPadding(0,dp(8),0,dp(18));return v;}
    /**
     * This shared listener only lasts until checkLegacy, success or failure replace the primary
     * button's listener; the secondary button keeps confirmFresh.
     */
    private Button button(String s){Button b=new Button(this);b.setText(localize(s));b.setAllCaps(false);b.setOnClickListener(v->{if(v==primary)startMigration();else confirmFresh();});return b;}
    private void checkLegacy(){worker.execute(()->{
        boolean ready=false;String message;
        // Columns are read by index: 0 ready, 1 versionName, 3 records, 4 content; versionCode at
        // index 2 is requested but never read.
        try(Cursor c=getContentResolver().query(Uri.parse("content://me.zaza.reader.migration/status"),new String[]{"ready","versionName","versionCode","records","content"},null,null,null)){
            // Ready only when a first row exists and its ready column is exactly 1. A null or
            // empty cursor gives the "no data" message, and a thrown exception gives the "not
            // found" message.
            if(c!=null&&c.moveToFirst()&&c.getInt(0)==1){ready=true;message=localize("Найдена переходная версия")+" "+c.getString(1)+".\n"+localize("Локальных записей:")+" "+c.getInt(3)+localize(" · сохранённого контента:")+" "+c.getInt(4)+".\n\n"+localize("Старая установка останется на месте до проверки переноса.");}
            else message=localize("Старая установка не предоставила данные для переноса.");
        }catch(Exception warning){message=localize("Переходная старая установка не найдена. Если это обновление, сначала установите последний legacy APK. Для нового пользователя можно начать с чистой библиотеки.");}
        // Copies into final locals for the lambda. When ready, it queues startMigration 300 ms
        // later; otherwise primary becomes a retry and the fresh-install button appears.
        boolean migrationReady=ready;String display=message;runOnUiThread(()->{if(isDestroyed())return;status.setText(display);primary.setEnabled(true);primary.setText(localize(migrationReady?"Перенести всё":"Повторить проверку"));primary.setOnClickListener(v->{if(migrationReady)startMigration();else checkLegacy();});secondary.setVisibility(migrationReady?View.GONE:View.VISIBLE);if(migrationReady)primary.postDelayed(this::startMigration,300);});
    });}
    /**
     * The running flag is set on the UI thread before queuing, so a second tap or the delayed
     * auto-start returns early.
     */
    private void startMigration(){if(running)return;running=true;primary.setEnabled(false);secondary.setVisibility(View.GONE);status.setText(localize("Переносим библиотеку, прогресс, настройки и скачанный контент…")+"\n"+localize("Не закрывайте приложение."));
        // markComplete runs only if restore returns without throwing. On any exception the message
        // is stored and running is reset here, so the retry button can start again.
        worker.execute(()->{try(InputStream in=getContentResolver().openInputStream(Uri.parse("content://me.zaza.reader.migration/bundle"))){if(in==null)throw new IllegalStateException("migration bundle unavailable");PackageMigrationArchive.Result result=PackageMigrationArchive.restore(this,in);PackageMigration.markComplete(this,result);PackageMigration.clearError(this);runOnUiThread(()->success(result));}catch(Exception error){PackageMigration.markError(this,error.getMessage());running=false;runOnUiThread(()->failure(error));}});}
    /**
     * needsStorageRegrant adds a paragraph saying external folders need permission again; the
     * counts below come straight from the result.
     */
    private void success(PackageMigrationArchive.Result result){if(isDestroyed())return;running=false;String grant=result.needsStorageRegrant?"\n\n"+localize("Выбранные ранее внешние папки требуют повторного разрешения Android. Сам скачанный контент уже перенесён во внутреннее хранилище и не потерян."):"";
        status.setText(localize("Перенос завершён.")+"\n"+localize("Записей:")+" "+result.records+" · IMAGE: "+result.imageChapters+" · TEXT: "+result.textChapters+" · MIXED: "+result.mixedChapters+"."+grant+"\n\n"+localize("Старое приложение пока не удаляйте до быстрой проверки новой библиотеки."));
        primary.setText(localize("Открыть Skazka Hub"));primary.setEnabled(true);primary.setOnClickListener(v->openMain(true));}
    private void failure(Exception error){
        // The raw exception message is shown only when it is non-null and the effective language
        // is not "en"; otherwise a generic retry line appears.
        if(isDestroyed())return;status.setText(localize("Перенос не завершён. Старая установка и её данные не изменены.")+"\n\n"+(((error.getMessage()==null)||"en".equals(Localization.effectiveLanguage(this)))?localize("Повторите попытку."):error.getMessage()));
        primary.setText(localize("Повторить перенос"));primary.setEnabled(true);primary.setOnClickListener(v->startMigration());secondary.setVisibility(View.GONE);
    }
    /**
     * commit() writes synchronously before openMain, so the next onCreate sees complete and goes
     * straight to MainActivity.
     */
    private void confirmFresh(){new AlertDialog.Builder(this).setTitle(localize("Начать без старых данных?")).setMessage(localize("Используйте это только для действительно новой установки. Старая библиотека автоматически не удаляется.")).setPositiveButton(localize("Новая установка"),(d,w)->{PackageMigration.prefs(this).edit().putBoolean("complete",true).putBoolean("freshInstall",true).putLong("completedAt",System.currentTimeMillis()).commit();openMain(false);}).setNegativeButton(localize("Отмена"),null).show();}
    /**
     * Clears the back stack and finishes, so Back never returns here; the extra is added only
     * after a real migration.
     */
    private void openMain(boolean migrated){Intent intent=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);if(migrated)intent.putExtra("packageMigrationComplete",true);startActivity(intent);finish();}
    /**
     * Rounds to the nearest pixel: with density 2.625, dp(28) is 73.5 + 0.5, which gives 74.
     */
    private int dp(int value){return(int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * shutdownNow interrupts queued or running work; UI callbacks also check isDestroyed before
     * touching views.
     */
    @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
