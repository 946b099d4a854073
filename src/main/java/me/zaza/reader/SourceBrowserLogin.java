/*
 * Shows a dialog with an embedded WebView where the user signs in to a declarative source's site.
 * It then reads a credential from the page, either from localStorage through a script or from
 * cookies, and hands it to verification and storage on a background executor. An Attempt is built
 * before any UI exists. It records the owner, revision, session generation and owner epoch, and
 * puts a random ticket into the shared ACTIVE map under LOCK. Every later step rechecks current(),
 * so a newer attempt for the same source, a dismissed dialog, a finished activity or a changed
 * source state quietly ends the flow. begin and retry gate the positive button against double
 * taps.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslError;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SourceBrowserLogin {
    private static final Object LOCK = new Object();
    private static final Map<String, String> ACTIVE = new HashMap<>();
    static void open(MainActivity activity, SourcePackageDefinition pack) {
        // Without account settings there is nothing to sign in to, so only a message is shown and
        // no Attempt is registered.
        if (pack == null || pack.ota==null||pack.ota.account==null) {activity.toast(Localization.text(activity, "Аккаунт не подключён")); return;}
        // The liveness check holds the activity weakly, so the Attempt, which outlives this call
        // in background callbacks, does not keep a finished activity reachable.
        WeakReference<MainActivity> owner = new WeakReference<>(activity);
        Attempt attempt;
        try{attempt = new Attempt(activity, pack, () -> { MainActivity current = owner.get();
            return current != null && !current.isDestroyed() && !current.isFinishing();});} catch(Exception e){activity.toast(Localization.text(activity, HubSourceFailure.from(e, HubSourceFailure.Stage.AUTH).getMessage()));
            return;}
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        TextView status=new TextView(activity); status.setText(Localization.text(activity, "Войдите на сайте и нажмите «Подключить аккаунт»"));
        // The WebView takes two thirds of the screen height but never less than 400 px; a 1920 px
        // tall screen gives 1280.
        root.addView(status); WebView web=new WebView(activity);root.addView(web,new LinearLayout.LayoutParams(-1,Math.max(400,activity.getResources().getDisplayMetrics().heightPixels*2/3)));
        // Scripts and DOM storage are needed for the site's login and for the localStorage read;
        // file and content access stay off and mixed content is refused.
        web.getSettings().setJavaScriptEnabled(true);web.getSettings().setDomStorageEnabled(true);web.getSettings().setAllowFileAccess(false);web.getSettings().setAllowContentAccess(false);web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if ("browser-cookie-bearer".equals(pack.ota.account.optString("mode"))) {CookieManager jar=CookieManager.getInstance();jar.setAcceptThirdPartyCookies(web,false);}
        web.setWebViewClient(new WebViewClient(){
            // Every request is filtered, subresources included. A URL is loaded only while the
            // attempt is current and it is an allowed navigation, an allowed image, or on the
            // apiBase origin. Anything else, including a rule that throws, gets an empty text
            // response instead.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url=request.getUrl().toString();
                try{ if(attempt.current()&&(pack.ota.navigation(url)||pack.ota.image(url)||SourceOtaRules.origin(url).equals(SourceOtaRules.origin(pack.apiBase)))) return null;} catch(Exception ignored){}
                return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the page moves only to URLs the pack
                // allows, and stops moving at all once the attempt is stale.
                return !attempt.current()||!pack.ota.navigation(request.getUrl().toString());
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The certificate error is never passed over; the load is canceled and the status
                // line reports it.
                handler.cancel(); status.setText(Localization.text(activity, "Не удалось проверить защищённое соединение сайта"));
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(new DeclarativeSourceProvider(pack).name()).setView(root)
            .setNegativeButton(Localization.text(activity, "Отмена"),null)
            .setPositiveButton(Localization.text(activity, "Подключить аккаунт"),null).create();
        // Any dismissal withdraws the ticket, so late callbacks see a stale attempt, and the
        // WebView is released.
        dialog.setOnDismissListener(ignored -> { attempt.cancel(); web.stopLoading(); web.destroy(); });
        // The click handler is replaced after show because a button set through the builder closes
        // the dialog on every click, which would end the flow on a failed try.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!attempt.begin()) return;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);String origin=pack.ota.account.optString("origin");String token;
            // The credential is read only while the page sits on the configured origin; a null or
            // unparsable getUrl() also lands in retry.
            try{if(!origin.equals(SourceOtaRules.origin(web.getUrl())))throw new IllegalStateException();}catch(Exception e){retry(activity,attempt,dialog,status,"Вернитесь на сайт источника после входа");return;}
            if("browser-storage".equals(pack.ota.account.optString("mode"))){
                // Reads the value at tokenPath from the site's localStorage entry, JSON-encoded.
                String script="(function(){if(location.origin!=="+JSONObject.quote(origin)+")return null;try{var data=JSON.parse(localStorage.getItem("+JSONObject.quote(pack.ota.account.optString("storageKey"))+"));return JSON.stringify("+pack.ota.account.optJSONArray("tokenPath").toString()+".reduce(function(v,k){return v&&v[k]},data));}catch(e){return null;}})()";
                // evaluateJavascript delivers the script's return value as JSON, and the script
                // already returns JSON.stringify of the value. A string token therefore arrives
                // encoded twice: the first nextValue gives the inner JSON text, and the second
                // must give a String. A null, number or object at tokenPath fails and asks the
                // user to sign in first.
                web.evaluateJavascript(script,result->{ if(!dialog.isShowing()||!attempt.current()) return; try{Object value=new JSONTokener(result).nextValue();value=value instanceof String?new JSONTokener((String)value).nextValue():null;if(!(value instanceof String))throw new IllegalStateException();connect(activity,attempt,dialog,status,(String)value);}catch(Exception e){retry(activity,attempt,dialog,status,"Сначала войдите на сайте источника");}});return;}
            // Otherwise the whole cookie header for the origin is the credential. In
            // browser-cookie-bearer mode a single named cookie is picked out of it instead. With
            // no cookies an empty string is passed on to verification.
            try{token=CookieManager.getInstance().getCookie(origin+"/");if("browser-cookie-bearer".equals(pack.ota.account.optString("mode")))token=SourceBrowserCredential.cookieBearer(token,pack.ota.account.getString("cookieName"));connect(activity,attempt,dialog,status,token==null?"":token);}
            catch(Exception e){retry(activity,attempt,dialog,status,"Сначала войдите на сайте источника");}
        }));
        // The window exists only after show. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard
        // reach the page's inputs, and FLAG_SECURE is copied from the activity so the dialog
        // matches its protection.
        dialog.show(); Window window=dialog.getWindow(); if(window!=null){window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);if((activity.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_SECURE)!=0)window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);SkazkaAccountAccess.track(window,activity); }
        // Loading starts last, after the client is installed, so the first request already passes
        // through the filters above.
        web.loadUrl(pack.ota.account.optString("origin")+pack.ota.loginPath);
    }
    /**
     * The button comes back only if the dialog and activity are alive and retry() reports the
     * attempt still current; a stale attempt leaves it disabled, so the user can only cancel.
     */
    private static void retry(MainActivity activity,Attempt attempt,AlertDialog dialog,TextView status,String message){if(!dialog.isShowing()||activity.isDestroyed()||activity.isFinishing())return;if(attempt.retry()){status.setText(Localization.text(activity,message));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}}
    private static void connect(MainActivity activity,Attempt attempt,AlertDialog dialog,TextView status,String credential){
        if(!attempt.current())return;status.setText(Localization.text(activity,"Проверка аккаунта…"));
        // Verification runs off the UI thread. On the way back, success closes the dialog only if
        // accepted() still holds. A failure shows the mapped message and re-enables the button
        // under the same retry rule.
        SiteAccountSync.EXEC.execute(()->{try{attempt.connect(credential);activity.runOnUiThread(()->{if(!dialog.isShowing()||!attempt.accepted())return;dialog.dismiss();activity.toast(Localization.text(activity,"Аккаунт подключён"));SiteAccountSync.kick(activity,true);});}catch(Exception e){activity.runOnUiThread(()->{if(!dialog.isShowing()||activity.isDestroyed()||activity.isFinishing())return;status.setText(Localization.text(activity,HubSourceFailure.from(e,HubSourceFailure.Stage.AUTH).getMessage()));if(attempt.retry())dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);});}});
    }
    private SourceBrowserLogin(){}

    /**
     * running, canceled and completed are read and written only under LOCK, shared with every
     * other attempt.
     */
    static final class Attempt {
        final Context context;
        final SourcePackageDefinition pack;
        final BooleanSupplier alive;
        final String owner;
        final long revision;
        final long generation;
        final long ownerEpoch;
        final String key;
        final String ticket;
        private boolean running, canceled, completed;
        private SessionStore.Session saved;

        Attempt(Context context, SourcePackageDefinition pack, BooleanSupplier alive) throws Exception {
            this.context = context.getApplicationContext();
            this.pack = pack;
            this.alive = alive;
            // Only the first source of the descriptor is used; an empty list throws, which open()
            // reports as an auth failure.
            String sourceId = pack.descriptor.sources.get(0).sourceId;
            SourceConnections.require(this.context, sourceId);
            owner = SourceWorkLinks.owner(this.context);
            revision = SourceConnections.revision(this.context, sourceId);
            generation = new SessionStore(this.context).generation(DeclarativeSourceAccount.slot(pack));
            ownerEpoch = DeclarativeSourceAccount.ownerEpoch(this.context);
            // The key joins the database path and the source id. A later Attempt for the same
            // source overwrites the entry, which makes every earlier one stale.
            key = this.context.getDatabasePath("reader-state-v2.db").getAbsolutePath() + "|" + sourceId;
            ticket = UUID.randomUUID().toString();
            synchronized (LOCK) {ACTIVE.put(key, ticket);}
        }

        private boolean scopeCurrent() {
            String sourceId = pack.descriptor.sources.get(0).sourceId;
            SourcePackageDefinition active = SourcePackageManager.current(sourceId);
            // Every value recorded in the constructor must still equal its live value, and the
            // activity must be alive and the thread not interrupted.
            return alive.getAsBoolean()&&!Thread.currentThread().isInterrupted()&&owner.equals(SourceWorkLinks.owner(context))&&ownerEpoch==DeclarativeSourceAccount.ownerEpoch(context)&&active!=null&&pack.sha256.equals(active.sha256)&&revision==SourceConnections.revision(context, sourceId)&&SourceConnections.enabled(context, sourceId);
        }

        boolean current() {
            synchronized (LOCK) {
                // The ticket check lets only the newest attempt go on; the generation check
                // rejects it once the session slot changed after construction.
                return !canceled&&!completed&&ticket.equals(ACTIVE.get(key))&&scopeCurrent()&&generation==new SessionStore(context).generation(DeclarativeSourceAccount.slot(pack));
            }
        }

        boolean begin() {
            synchronized (LOCK) {
                // current() locks LOCK again here, which is allowed because Java monitors are
                // reentrant.
                if (running||!current()) return false;
                running = true;
                return true;
            }
        }

        boolean retry() {
            // running is cleared even when stale; the result says whether another try may start.
            synchronized (LOCK) {running = false;return current();}
        }

        void cancel() {
            synchronized (LOCK) {
                canceled = true;
                // The entry is removed only if it still holds this ticket, so closing an old
                // dialog does not evict a newer attempt.
                if (ticket.equals(ACTIVE.get(key))) ACTIVE.remove(key);
            }
        }

        void connect(String credential) throws Exception {
            // verify runs without the lock, so current() is checked before it and again under LOCK
            // before storing.
            if (!current()) throw new IOException("source_account_changed");
            String account = DeclarativeSourceAccount.verify(context, pack, credential, owner, revision);
            synchronized (LOCK) {
                if (!current()) throw new IOException("source_account_changed");
                saved = DeclarativeSourceAccount.storeVerified(context, pack, credential, account, owner, revision, generation, ownerEpoch);
                completed = true;
                running = false;
                // Removing the key makes current() false from now on, so no second connect can
                // start.
                ACTIVE.remove(key);
            }
        }

        boolean accepted() {
            // Success counts only while no newer attempt has registered, the scope is unchanged
            // and the stored session is still the current one.
            synchronized (LOCK) {return completed&&!ACTIVE.containsKey(key)&&scopeCurrent()&&new SessionStore(context).current(saved);}
        }
    }
}
