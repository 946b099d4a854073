/*
 * Runs an in-app WebView login for the mangalib source and, once the page reports a signed-in
 * state, saves the session through MangaLibWebsiteSession.complete on a background thread.
 * onCreate checks the intent's ticket with a Guard and builds the screen, then startPage loads the
 * login path on the current mirror. Every main-frame navigation must pass
 * MangaLibWebsiteSession.navigation, and all failures go through loadError. beginLoading,
 * checkContent and loadError share loading, failed and pageGeneration, so callbacks from an older
 * load are ignored. Popups stack above the main view, and only the main view with no popup open
 * can enable the connect button.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MangaLibSessionActivity extends Activity {
    /**
     * Replaced by the intent extra in onCreate, then passed to the Guard, to probe and to cancel.
     */
    private String ticket="";
    /**
     * Checked before each load, navigation, popup and capture; when current returns false the
     * activity finishes instead of continuing.
     */
    private MangaLibWebsiteSession.Guard guard;
    /**
     * A stack whose last entry is the visible view; onCreateWindow keeps it at two entries or
     * fewer.
     */
    final List<WebView> popups=new ArrayList<>();
    /**
     * A single thread, so saves run one at a time off the main thread; onDestroy shuts it down.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Posted by beginLoading and removed when content is ready or an error is shown.
     */
    private final Runnable timeout=()->loadError("TIMEOUT");
    /**
     * pageGeneration rises on every beginLoading and loadError, and a content check stops once the
     * value it captured no longer matches. siteContentReady stays true after the first successful
     * page, and from then on loadError no longer switches mirrors.
     */
    private boolean loading,failed,siteContentReady;private long pageGeneration;private int originIndex;
    TextView message,address;
    LinearLayout root;
    ProgressBar progress;FrameLayout browser;Button connect,retry,backToSite;WebView web;

    @Override public void onCreate(Bundle state){
        HubTheme.initialize(this);
        HubTheme.prepare(this);
        super.onCreate(state);
        try{
            // A null or empty extra, or a guard that is not current, finishes the activity before
            // any view exists; the return skips all later setup.
            ticket=getIntent().getStringExtra("ticket");
            if(ticket==null||ticket.isEmpty())throw new IllegalStateException();
            guard=new MangaLibWebsiteSession.Guard(this,ticket,"");
            if(!guard.current(this))throw new IllegalStateException();
        }catch(Exception e){finish();return;}
        root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        HubTheme.background(root,0xff10171c);
        // The insets include the IME, so the keyboard shrinks the layout instead of covering the
        // page.
        root.setOnApplyWindowInsetsListener((v,i)->{var p=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());v.setPadding(p.left,p.top,p.right,p.bottom);return i;});
        message=new TextView(this);message.setTextSize(14);message.setPadding(dp(16),dp(12),dp(16),dp(12));
        HubTheme.text(message,0xffedf2f2);
        root.addView(message,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout addressRow=new LinearLayout(this);addressRow.setGravity(Gravity.CENTER_VERTICAL);addressRow.setPadding(dp(16),0,dp(16),dp(8));
        address=new TextView(this);address.setTextSize(12);HubTheme.text(address,0xffa2b2bc);addressRow.addView(address,new LinearLayout.LayoutParams(0,-2,1));
        Button origin=new Button(this);origin.setText(Localization.text(this,"\u0414\u0440\u0443\u0433\u043e\u0439 \u0430\u0434\u0440\u0435\u0441 \u0441\u0430\u0439\u0442\u0430"));HubTheme.button(origin,false);origin.setTextSize(12);
        // Cycles through the known site mirrors and reloads the login page
        origin.setOnClickListener(v->{SourcePackageDefinition p=SourcePackageManager.current("mangalib");if(p!=null&&p.ota!=null&&p.ota.websites.size()>1){originIndex=(originIndex+1)%p.ota.websites.size();siteContentReady=false;startPage();}});
        addressRow.addView(origin,new LinearLayout.LayoutParams(-2,-2));
        backToSite=new Button(this);backToSite.setText(Localization.text(this,"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a MangaLib"));HubTheme.button(backToSite,false);backToSite.setTextSize(12);
        // Closes the topmost popup. The button is shown only while popups exist, as set by
        // updateAddress.
        backToSite.setOnClickListener(v->closePopup(visibleWeb()));
        addressRow.addView(backToSite,new LinearLayout.LayoutParams(-2,-2));backToSite.setVisibility(View.GONE);
        root.addView(addressRow,new LinearLayout.LayoutParams(-1,-2));
        // Stays indeterminate until onProgressChanged supplies a real value.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);progress.setIndeterminate(true);HubTheme.applyTree(progress);root.addView(progress,new LinearLayout.LayoutParams(-1,dp(3)));
        retry=new Button(this);retry.setText(Localization.text(this,"\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443"));HubTheme.button(retry,false);retry.setOnClickListener(w->startPage());
        var retryParams=new LinearLayout.LayoutParams(-1,-2);retryParams.setMargins(dp(16),dp(4),dp(16),dp(8));root.addView(retry,retryParams);retry.setVisibility(View.GONE);
        browser=new FrameLayout(this);root.addView(browser,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout actions=new LinearLayout(this);actions.setPadding(dp(12),dp(8),dp(12),dp(8));
        Button cancel=new Button(this);cancel.setText(Localization.text(this,"\u041e\u0442\u043c\u0435\u043d\u0430"));HubTheme.button(cancel,false);cancel.setGravity(Gravity.CENTER);cancel.setOnClickListener(v->finish());
        var cancelParams=new LinearLayout.LayoutParams(0,-2,1);cancelParams.setMarginEnd(dp(8));actions.addView(cancel,cancelParams);
        // Starts disabled; it is enabled only by checkContent and by the failure paths in capture.
        connect=new Button(this);connect.setText(Localization.text(this,"\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442"));HubTheme.button(connect,true);connect.setGravity(Gravity.CENTER);connectEnabled(false);
        connect.setOnClickListener(v->capture());actions.addView(connect,new LinearLayout.LayoutParams(0,-2,2));root.addView(actions,new LinearLayout.LayoutParams(-1,-2));
        setContentView(root);
        HubTheme.window(this);
        root.requestApplyInsets();
        createBrowser();
        startPage();
    }

    private void connectEnabled(boolean value){connect.setEnabled(value);connect.setAlpha(value?1:0.45f);}    private int dp(int v){return HubTheme.dp(this,v);}
    protected void configureBrowser(WebView view){MangaLibWebsiteSession.configureInteractive(view,true);}
    /**
     * Math.min clamps an index that is past the end of the list: index 3 with two mirrors loads
     * mirror 1. A missing package or ota uses the fixed fallback address instead.
     */
    protected void loadInitialPage(WebView view){SourcePackageDefinition p=SourcePackageManager.current("mangalib");view.loadUrl(p!=null&&p.ota!=null?p.ota.websites.get(Math.min(originIndex,p.ota.websites.size()-1))+p.ota.loginPath:"https://mangalib.me/ru/");}
    /**
     * Overridable hooks; the timeout runnable is scheduled with this value on every beginLoading.
     */
    protected long loadTimeoutMillis(){return 30_000;}
    /**
     * Can return null after a renderer crash has destroyed the main view and no popup remains.
     */
    WebView visibleWeb(){return popups.isEmpty()?web:popups.get(popups.size()-1);}
    /**
     * A new popup first reports about:blank before its real target, which the navigation check
     * would otherwise reject.
     */
    private boolean initialPopupBlank(WebView view,String url){return popups.contains(view)&&"about:blank".equals(url);}
    /**
     * For allowed URLs only the scheme and host are shown; any other URL shows a fixed label
     * instead.
     */
    private void updateAddress(){WebView current=visibleWeb();String value=current==null?"":current.getUrl(),show=Localization.text(this,"\u041e\u043a\u043d\u043e \u0432\u0445\u043e\u0434\u0430 MangaLib");if(MangaLibWebsiteSession.navigation(this,value)){String host=Uri.parse(value).getHost();if(host!=null)show="https://"+host;}address.setText(show);backToSite.setVisibility(popups.isEmpty()?View.GONE:View.VISIBLE);}
    private void createBrowser(){web=new WebView(this);installBrowser(web);browser.addView(web,new FrameLayout.LayoutParams(-1,-1));}
    private void installBrowser(WebView view){configureBrowser(view);
        view.setWebViewClient(new WebViewClient(){
            // Subframe loads pass untouched; a rejected main-frame URL is stopped and reported as
            // NAVIGATION.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return false;if(!guard.current(MangaLibSessionActivity.this)){finish();return true;}String url=r.getUrl().toString();if(MangaLibWebsiteSession.navigation(MangaLibSessionActivity.this,url)||initialPopupBlank(v,url))return false;v.stopLoading();loadError("NAVIGATION");return true;}
            // The check is repeated here because loads started by loadUrl do not go through
            // shouldOverrideUrlLoading.
            @Override public void onPageStarted(WebView v,String url,Bitmap icon){if(!guard.current(MangaLibSessionActivity.this)){v.stopLoading();finish();return;}
                if(!MangaLibWebsiteSession.navigation(MangaLibSessionActivity.this,url)&&!initialPopupBlank(v,url)){v.stopLoading();loadError("NAVIGATION");return;}
                // Only the visible view resets the loading state, so a load in a hidden view does
                // not change the UI.
                if(v==visibleWeb()){beginLoading();updateAddress();}}
            // Flushing writes the session cookies to storage before the content check; pages from
            // hidden views, failed loads or finished loads are ignored.
            @Override public void onPageFinished(WebView v,String url){if(v!=visibleWeb()||failed||!loading)return;CookieManager.getInstance().flush();updateAddress();checkContent(v,pageGeneration);}
            // Only main-frame errors in the visible view fail the load; errors in subresources are
            // ignored. A code such as -2 becomes WEB_-2.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError error){if(v==visibleWeb()&&r.isForMainFrame())loadError("WEB_"+error.getErrorCode());}
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse response){if(v==visibleWeb()&&r.isForMainFrame())loadError("HTTP_"+response.getStatusCode());}
            // The handler is always cancelled, so certificate errors never proceed; the error is
            // shown only when the failing URL is the page's own.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler handler,SslError error){handler.cancel();if(v==visibleWeb()&&error.getUrl().equals(v.getUrl()))loadError("TLS");}
            // Every view is destroyed and web becomes null, and startPage later rebuilds it
            // through createBrowser. Returning true keeps the app process alive.
            @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail detail){clearPopups();if(web!=null){WebView dead=web;web=null;browser.removeView(dead);dead.destroy();}loadError("RENDERER");return true;}
        });
        view.setWebChromeClient(new WebChromeClient(){
            // At 100 the bar goes back to indeterminate, because checkContent is still waiting for
            // the page's content.
            @Override public void onProgressChanged(WebView v,int value){if(v==visibleWeb()&&loading){progress.setIndeterminate(value>=100);progress.setProgress(value);}}
            // Only user-initiated popups from the visible page are allowed, at most two deep
            @Override public boolean onCreateWindow(WebView parent,boolean dialog,boolean gesture,Message result){if(!gesture||parent!=visibleWeb()||popups.size()>=2||!guard.current(MangaLibSessionActivity.this))return false;WebView popup=new WebView(MangaLibSessionActivity.this);popups.add(popup);installBrowser(popup);browser.addView(popup,new FrameLayout.LayoutParams(-1,-1));beginLoading();updateAddress();((WebView.WebViewTransport)result.obj).setWebView(popup);result.sendToTarget();return true;}
            // Routed through closePopup, which ignores views that are not in the stack.
            @Override public void onCloseWindow(WebView closed){closePopup(closed);}
        });
    }
    /**
     * Closing a popup also destroys every popup above it: with [A,B], closing A removes B and then
     * A. Only when the top popup was closed does the view below restart loading, and it is checked
     * at once under the new generation from beginLoading.
     */
    private void closePopup(WebView closed){if(closed==null||!popups.contains(closed))return;int index=popups.indexOf(closed);boolean wasVisible=index==popups.size()-1;for(int i=popups.size()-1;i>=index;i--){WebView popup=popups.remove(i);browser.removeView(popup);popup.stopLoading();popup.destroy();}if(wasVisible&&!isDestroyed()&&!isFinishing()){beginLoading();updateAddress();WebView next=visibleWeb();if(next!=null)checkContent(next,pageGeneration);}}
    /**
     * The popup list is copied before iterating. startPage stops the old load before beginLoading,
     * so the new generation applies to the fresh request.
     */
    private void clearPopups(){for(WebView popup:new ArrayList<>(popups)){browser.removeView(popup);popup.stopLoading();popup.destroy();}popups.clear();}    private void startPage(){if(!guard.current(this)){finish();return;}clearPopups();if(web==null)createBrowser();web.stopLoading();beginLoading();updateAddress();loadInitialPage(web);}

    /**
     * Each call restarts the timeout from zero, so a popup or a mirror switch gets the full delay.
     */
    private void beginLoading(){pageGeneration++;loading=true;failed=false;connectEnabled(false);retry.setVisibility(View.GONE);progress.setVisibility(View.VISIBLE);progress.setIndeterminate(true);message.setText(Localization.text(this,"\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442\u0441\u044f \u0441\u0430\u0439\u0442 MangaLib\u2026"));main.removeCallbacks(timeout);main.postDelayed(timeout,loadTimeoutMillis());}
    // Polls the page until its body has visible text or interactive elements
    private void checkContent(WebView target,long generation){if(target!=visibleWeb()||generation!=pageGeneration||!loading||failed||isDestroyed())return;target.evaluateJavascript("(function(){var b=document.body;return !!b&&(b.innerText.trim().length>0||!!b.querySelector('input,button,iframe,img,svg,canvas,video'));})()",value->{if(target!=visibleWeb()||generation!=pageGeneration||!loading||failed||isDestroyed())return;if("true".equals(value)){loading=false;siteContentReady=true;main.removeCallbacks(timeout);progress.setVisibility(View.GONE);message.setText(Localization.text(this,"\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 MangaLib \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u00bb"));connectEnabled(target==web&&popups.isEmpty()&&guard.current(this)&&MangaLibWebsiteSession.captureOrigin(this,target.getUrl()));}else main.postDelayed(()->checkContent(target,generation),500);});}

    // Before any content has loaded, falls back to the next mirror unless the error is a navigation or TLS failure
    private void loadError(String code){if(isDestroyed()||isFinishing()||failed)return;SourcePackageDefinition package_=SourcePackageManager.current("mangalib");
        // With three mirrors at index 0, an HTTP_503 before any content moves to index 1 and
        // reloads. At index 2 there is no next mirror, so the error is shown. Raising
        // pageGeneration cancels pending content checks.
        if(!siteContentReady&&popups.isEmpty()&&package_!=null&&package_.ota!=null&&originIndex+1<package_.ota.websites.size()&&!"NAVIGATION".equals(code)&&!"TLS".equals(code)){originIndex++;startPage();return;}loading=false;failed=true;pageGeneration++;main.removeCallbacks(timeout);if(visibleWeb()!=null)visibleWeb().stopLoading();progress.setVisibility(View.GONE);connectEnabled(false);retry.setVisibility(View.VISIBLE);
        String text="TIMEOUT".equals(code)?"\u0421\u0430\u0439\u0442 MangaLib \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f \u0437\u0430 30 \u0441\u0435\u043a\u0443\u043d\u0434. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443.":
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u0430\u0439\u0442 MangaLib. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443.";
        if("NAVIGATION".equals(code))text="\u0421\u0430\u0439\u0442 \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u043b \u043f\u0435\u0440\u0435\u0445\u043e\u0434 \u0437\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u044b \u0440\u0430\u0437\u0440\u0435\u0448\u0451\u043d\u043d\u044b\u0445 \u0430\u0434\u0440\u0435\u0441\u043e\u0432 MangaLib.";
        // Only codes matching the pattern are reported, such as WEB_-2 or HTTP_503; any other code
        // is only shown in the message.
        message.setText(Localization.text(this,text)+" ("+code+")");if(code.matches("(TIMEOUT|NAVIGATION|TLS|RENDERER|WEB_-?[0-9]{1,3}|HTTP_[0-9]{3})"))SkazkaReporter.sourceEvent(this,"mangalib","website_login."+code,"error",null);}

    /**
     * Keeps the view and URL seen when the button was pressed, and ignores the probe result if the
     * view was replaced or the URL changed. A state other than "ready", or JSON that cannot be
     * parsed, re-enables the button. Otherwise complete runs on the worker thread and the result
     * is posted back to the main thread. On failure the button is enabled again only if the same
     * page is still showing and allowed.
     */
    private void capture(){if(web==null||visibleWeb()!=web||failed||loading||!guard.current(this))return;WebView connected=web;String current=web.getUrl();if(!MangaLibWebsiteSession.captureOrigin(this,current))return;connectEnabled(false);try{String origin=MangaLibWebsiteSessionData.origin(current);MangaLibWebsiteSession.probe(this,web,origin,false,ticket,json->{if(isDestroyed()||isFinishing()||web!=connected||!current.equals(web.getUrl())||!guard.current(this))return;try{if(!"ready".equals(new JSONObject(json).optString("state"))){message.setText(Localization.text(this,"\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 MangaLib."));connectEnabled(true);return;}}catch(Exception e){connectEnabled(true);return;}worker.execute(()->{boolean ok;try{MangaLibWebsiteSession.complete(this,guard,json,origin);ok=true;SiteAccountSync.kick(this,true);}catch(Exception ignored){ok=false;}boolean saved=ok;main.post(()->{if(isDestroyed()||isFinishing())return;if(saved){Toast.makeText(this,Localization.text(this,"\u0410\u043a\u043a\u0430\u0443\u043d\u0442 MangaLib \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d"),Toast.LENGTH_LONG).show();finish();}else{message.setText(Localization.text(this,"\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 MangaLib. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443."));connectEnabled(web==connected&&!failed&&!loading&&guard.current(this)&&MangaLibWebsiteSession.captureOrigin(this,web.getUrl()));}});});});}catch(Exception e){connectEnabled(guard.current(this)&&!loading&&!failed);}}

    /**
     * Theme and insets are reapplied when the configuration changes; root is null only if onCreate
     * finished early.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);HubTheme.initialize(this);HubTheme.prepare(this);if(root!=null){HubTheme.applyTree(root);HubTheme.window(this);root.requestApplyInsets();}}
    /**
     * Goes back in the visible view's history first, then closes the top popup, and only then
     * leaves the activity.
     */
    @Override public void onBackPressed(){WebView current=visibleWeb();if(current!=null&&current.canGoBack())current.goBack();else if(!popups.isEmpty())closePopup(current);else super.onBackPressed();}
    /**
     * cancel runs only when the activity is finishing, not on recreation. Removing all callbacks
     * stops both the timeout and the pending content polls before the views are destroyed.
     */
    @Override protected void onDestroy(){if(isFinishing())MangaLibWebsiteSession.cancel(this,ticket);main.removeCallbacksAndMessages(null);worker.shutdownNow();clearPopups();if(web!=null){browser.removeView(web);web.stopLoading();web.destroy();web=null;}super.onDestroy();}
}
