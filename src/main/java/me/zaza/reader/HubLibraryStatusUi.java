/*
 * Shows a compact notice when the device is offline or, when enabled, while sync is running, and
 * hides it otherwise. observe listens only while the view is attached and shown, its window is
 * visible and focused, and the activity is alive. It subscribes to SyncStatus presentation changes
 * and default-network callbacks, and stop undoes both; the lifecycle overrides call them as
 * conditions change. Each change goes through scheduleRefresh, which posts one coalesced refresh
 * to the activity handler. render then recomputes the notice and touches views only when its state
 * differs.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubLibraryStatusUi extends LinearLayout {
  /**
   * Last known validated-network state; a true-to-true or false-to-false report is ignored in
   * network.
   */
  boolean online;
  boolean networkRegistered;
  /**
   * Only the network from onAvailable is tracked; capability and loss events for any other network
   * are ignored.
   */
  Network currentNetwork;
  volatile boolean observing;
  /**
   * Shown state: "" for hidden, "offline" or "sync". It starts empty to match the notice starting
   * GONE.
   */
  String displayed = "";
  final LibraryUi ui;
  final MainActivity activity;
  final boolean includeSync;
  final LinearLayout notice;
  final ImageView icon;
  final TextView title;
  final TextView copy;
  final ConnectivityManager connectivity;
  final ConnectivityManager.NetworkCallback networkCallback;
  /**
   * One shared instance, so removePresentationListener can find the listener that
   * addPresentationListener added.
   */
  final Runnable changed = this::scheduleRefresh;
  /**
   * Checked again when it runs, because the view may have stopped observing or lost focus since it
   * was posted.
   */
  final Runnable refresh = () -> {
    if (!observing || !isAttachedToWindow() || getWindowVisibility() != VISIBLE || !hasWindowFocus()) {
      return;
    }
    render();
  };

  /**
   * includeStickyOutboxLifecycle enables the sync notice; a null openSyncSection leaves the notice
   * without a click action.
   */
  HubLibraryStatusUi(LibraryUi library, boolean includeStickyOutboxLifecycle, Runnable openSyncSection) {
    super(library.activity);
    ui = library;
    activity = library.activity;
    includeSync = includeStickyOutboxLifecycle;
    setOrientation(LinearLayout.VERTICAL);
    setPadding(library.dp(16), 0, library.dp(16), 0);
    setTag("hub:library-status");

    notice = new LinearLayout(activity);
    notice.setTag("hub:library-status:card");
    notice.setGravity(Gravity.TOP);
    notice.setMinimumHeight(library.dp(48));
    notice.setPadding(library.dp(12), library.dp(10), library.dp(12), library.dp(10));
    notice.setBackground(library.surface(-14401990, 12));
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.setVisibility(GONE);
    LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    noticeParams.topMargin = library.dp(8);
    // Bottom margin is 8dp when the font scale is above 1.5 and 4dp otherwise.
    noticeParams.bottomMargin =
        library.dp(activity.getResources().getConfiguration().fontScale > 1.5f ? 8 : 4);
    addView(notice, noticeParams);

    icon = new ImageView(activity);
    icon.setImageDrawable(new HubTheme.Icon(activity, "network", -1182990));
    icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    notice.addView(icon, new LinearLayout.LayoutParams(HubTheme.dp(activity, 18),
        HubTheme.dp(activity, 18)));
    LinearLayout labels = new LinearLayout(activity);
    labels.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    labelParams.setMarginStart(library.dp(8));
    notice.addView(labels, labelParams);
    title = library.text("", 14, -1182990);
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
    HubTheme.lineBox(title, 1.38f);
    title.setTag("hub:library-status:title");
    labels.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    copy = library.text("", 14, -1182990);
    HubTheme.lineBox(copy, 1.38f);
    copy.setTag("hub:library-status:copy");
    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    copyParams.topMargin = library.dp(2);
    labels.addView(copy, copyParams);
    if (openSyncSection != null) {
      notice.setOnClickListener(v -> {
        // Taps on a detached or hidden notice, or after the activity is destroyed, are dropped.
        if (!isAttachedToWindow() || !notice.isShown() || activity.isDestroyed()) return;
        openSyncSection.run();
      });
    }
    connectivity = activity.getSystemService(ConnectivityManager.class);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        currentNetwork = network;
      }

      @Override
      public void onCapabilitiesChanged(
          Network network, NetworkCapabilities capabilities) {
        if (!network.equals(currentNetwork)) return;
        // Only a validated network counts as online; an unvalidated one reports offline.
        network(capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED));
      }

      @Override
      public void onLost(Network network) {
        if (!network.equals(currentNetwork)) return;
        currentNetwork = null;
        network(false);
      }
    };
  }

  HubLibraryStatusUi(LibraryUi library) {
    // The default strip includes sync, and tapping it starts library.sync with reopenLibrary as
    // the callback.
    this(library, true, () -> library.sync(library::reopenLibrary));
  }

  /**
   * Variant for the cached pane: no sync notice, no click action, no outer padding, no top margin,
   * and a 12dp bottom margin, or 16dp above 1.5 font scale.
   */
  static HubLibraryStatusUi cachedPane(LibraryUi library) {
    HubLibraryStatusUi status = new HubLibraryStatusUi(library, false, null);
    status.setPadding(0, 0, 0, 0);
    LayoutParams params = (LayoutParams) status.notice.getLayoutParams();
    params.topMargin = 0;
    params.bottomMargin = library.dp(
        library.activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
    status.notice.setLayoutParams(params);
    return status;
  }

  void network(boolean value) {
    if (online == value) return;
    online = value;
    scheduleRefresh();
  }

  /**
   * Removing before posting collapses several changes before the handler runs into a single
   * render.
   */
  void scheduleRefresh() {
    if (!observing) return;
    activity.handler.removeCallbacks(refresh);
    activity.handler.post(refresh);
  }

  void render() {
    // Offline takes priority: with online false and sync running, the value is still "offline".
    String value = !online
        ? "offline"
        : includeSync && SyncEngine.RUNNING.get() ? "sync" : "";
    // An unchanged state keeps the existing text and icon, so the live region does not announce
    // the same notice again.
    if (value.equals(displayed)) return;
    displayed = value;
    notice.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    if (value.isEmpty()) return;
    boolean offline = value.equals("offline");
    title.setText(Localization.text(activity, offline
        ? "\u0411\u0435\u0437 \u0441\u0435\u0442\u0438"
        : "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f\u2026"));
    copy.setText(Localization.text(activity, offline
        ? "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u0434\u0430\u043d\u043d\u044b\u0435, \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435."
        : ""));
    copy.setVisibility(offline ? VISIBLE : GONE);
    icon.setImageDrawable(new HubTheme.Icon(activity,
        offline ? "network" : "retry", -1182990));
  }

  void observe() {
    boolean eligible = isAttachedToWindow()
        && isShown()
        && getWindowVisibility() == VISIBLE
        && hasWindowFocus()
        && !activity.isDestroyed();
    // Failing any condition tears down observation, even if it never started.
    if (!eligible) {
      stop();
      return;
    }
    if (observing) return;
    observing = true;
    // Seeding from SyncStatus gives render a value before any network callback arrives.
    online = SyncStatus.online(activity);
    SyncStatus.addPresentationListener(changed);
    if (connectivity != null) {
      try {
        // Callbacks are delivered on the activity handler, so currentNetwork and online change on
        // that handler's thread.
        connectivity.registerDefaultNetworkCallback(networkCallback, activity.handler);
        networkRegistered = true;
      } catch (RuntimeException ignored) {
        networkRegistered = false;
      }
    }
    render();
  }

  void stop() {
    observing = false;
    SyncStatus.removePresentationListener(changed);
    activity.handler.removeCallbacks(refresh);
    if (networkRegistered && connectivity != null) {
      try {
        connectivity.unregisterNetworkCallback(networkCallback);
      } catch (IllegalArgumentException ignored) {
      }
    }
    networkRegistered = false;
    currentNetwork = null;
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // ui is still null while the superclass constructor runs, so callbacks arriving then skip
    // observe before it reads unset fields.
    if (ui != null) observe();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    observe();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Listeners and the pending refresh are removed before the view leaves its window.
    stop();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (ui != null) observe();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    observe();
  }
}
