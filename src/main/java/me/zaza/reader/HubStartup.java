/*
 * Shows a full-screen intro layer over a host FrameLayout, either on a qualifying cold launch or
 * inside a dialog for preview. start builds the layer with a drawn BookMotion fallback, optionally
 * a video or decoded image, and a skip button, then arms a timeout. Video callbacks, ready() from
 * the library, the timeout and the skip button all lead into finishWhenReady or close. Each
 * asynchronous callback first checks closed and that layer and video are still the instances it
 * captured, so callbacks left over from an earlier start do nothing.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

import org.json.JSONObject;

/** Startup intro shown on cold launches and in the appearance preview. */
final class HubStartup {
  /**
   * Preference key holding the settings token of the last intro shown, used by the on_change show
   * mode.
   */
  static final String SEEN_KEY = "introSeen";

  final MainActivity activity;
  FrameLayout layer;
  VideoView video;
  AnimatedImageDrawable animated;
  Runnable afterClose;
  HubIntroPolicy policy = HubIntroPolicy.defaults();
  boolean preview;
  /**
   * Starts true so the close() at the top of the first start finds wasOpen false and does not run
   * afterClose.
   */
  boolean closed = true;
  boolean libraryReady;
  boolean usingVideo;
  boolean mediaComplete;
  boolean videoFrameReady;
  long began;
  long deadline;
  /**
   * Uptime of the first rendered video frame, or 0; when set, the minimum display time is measured
   * from it instead of from began.
   */
  long renderedAt;
  /**
   * Kept as fields so the same Runnable instances can later be removed from the handler.
   */
  final Runnable timeout = this::close;
  final Runnable finishReady = this::finishWhenReady;

  HubStartup(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns false when the animator duration scale is 0, and start then shows no intro.
   */
  static boolean motion(Context context) {
    try {
      return Settings.Global.getFloat(
              context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    } catch (Exception ignored) {
      // Assume animations are enabled when the setting can't be read.
      return true;
    }
  }

  /**
   * Accepts only a plain launcher start: no saved state, no data URI, an action that is null or
   * MAIN, and no extras except the two referrer keys. An intent carrying any other extra returns
   * false.
   */
  boolean eligible(Bundle saved, Intent intent) {
    // Rotation and process restoration must not replay a launch presentation.
    if (saved != null || intent == null || intent.getData() != null) return false;
    String action = intent.getAction();
    if (action != null && !Intent.ACTION_MAIN.equals(action)) return false;
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        if (!Intent.EXTRA_REFERRER.equals(key) && !Intent.EXTRA_REFERRER_NAME.equals(key)) {
          return false;
        }
      }
    }
    return true;
  }

  void onLaunch(FrameLayout host, Bundle saved, Intent intent) {
    if (!eligible(saved, intent)) return;
    HubAppearanceStore store = new HubAppearanceStore(activity);
    JSONObject appearance = store.appearance();
    HubIntroPolicy introPolicy = HubAppearanceStore.introPolicy(appearance);
    if (!introPolicy.enabled()) return;
    JSONObject ref = appearance.optJSONObject("introAsset");
    // Joins every setting that changes the presentation, so changing any one of them, for example
    // minimumMs from 1500 to 2000, gives a new token and on_change shows the intro again.
    String token =
        HubAppearanceStore.hash(
            appearance.optString("intro", "book")
                + "|"
                + introPolicy.show
                + "|"
                + introPolicy.completion
                + "|"
                + introPolicy.minimumMs
                + "|"
                + introPolicy.maximumMs
                + "|"
                + introPolicy.loopWhileLoading
                + "|"
                + (ref == null ? "" : ref.optString("sha256"))
                + "|"
                + appearance.optString("introFit", "cover")
                + "|"
                + appearance.optBoolean("introSound"));
    // Any other show mode skips this check and shows on every eligible launch.
    if (introPolicy.show.equals("on_change") && token.equals(store.prefs.getString(SEEN_KEY, ""))) {
      return;
    }
    start(host, false, appearance);
    // Record the intro as seen only when it actually started.
    if (!closed) store.prefs.edit().putString(SEEN_KEY, token).apply();
  }

  void start(FrameLayout host, boolean preview) {
    start(host, preview, new HubAppearanceStore(activity).appearance());
  }

  void start(FrameLayout host, boolean preview, JSONObject appearance) {
    // Tears down any earlier intro first; the new layer instance makes listeners captured by the
    // old one ignore their callbacks.
    close();
    String kind = appearance.optString("intro", "book");
    policy = HubAppearanceStore.introPolicy(appearance);
    // When this returns early, closed stays true, which preview() checks in order to dismiss its
    // dialog.
    if ("off".equals(kind) || !motion(activity) || (!preview && !policy.enabled())) return;
    this.preview = preview;
    closed = false;
    // The library may already be ready before the intro starts, in which case ready() is never
    // needed.
    libraryReady = activity.library != null && activity.library.worksReady;
    usingVideo = false;
    mediaComplete = false;
    videoFrameReady = false;
    renderedAt = 0L;
    began = SystemClock.uptimeMillis();
    deadline = began + (preview ? 10_000L : policy.maximumMs);

    layer = new FrameLayout(activity);
    layer.setTag("hub:startup");
    layer.setClickable(true);
    HubTheme.background(layer, 0xFF10171C);
    host.addView(layer, new FrameLayout.LayoutParams(-1, -1));
    // BookMotion is added first; video frames are inserted under it, and decoded images are
    // inserted above it.
    stock(kind);
    JSONObject assetRef = appearance.optJSONObject("introAsset");
    File custom = new HubAppearanceStore(activity).asset(assetRef);
    // A stored custom asset takes priority; otherwise only the book kind plays the bundled video,
    // and other kinds show BookMotion alone.
    if (custom != null) {
      custom(custom, appearance);
    } else if ("book".equals(kind)) {
      movie(
          Uri.parse(
              "android.resource://" + activity.getPackageName() + "/raw/skazka_intro"),
          appearance,
          true);
    }

    // Added after the visual children so the button sits on top and stays tappable.
    Button skip = new Button(activity);
    skip.setText(Localization.text(activity, "Пропустить"));
    skip.setAllCaps(false);
    skip.setTag("hub:startup-skip");
    HubTheme.button(skip, false);
    skip.setOnClickListener(ignored -> close());
    FrameLayout.LayoutParams skipParams =
        new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
    skipParams.setMargins(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
    layer.addView(skip, skipParams);

    // Preview length: book is 10 s, no asset is 1.6 s, otherwise the asset's durationMs capped at
    // 10 s; 25000 gives 10000, and 500 is raised to 1600 on the next line.
    long previewDuration = 10_000L;
    if (preview) {
      JSONObject ref = appearance.optJSONObject("introAsset");
      previewDuration =
          "book".equals(kind) ? 10_000L : ref == null ? 1_600L : Math.min(10_000L, ref.optLong("durationMs", 10_000L));
    }
    long maximum = preview ? Math.max(1_600L, previewDuration) : policy.maximumMs;
    // Closes the intro at the maximum time whether or not the library or the media are ready.
    activity.handler.postDelayed(timeout, maximum);
    // May close at once when the library is already ready, no video is used and the policy allows
    // it.
    finishWhenReady();
  }

  void stock(String kind) {
    layer.addView(new BookMotion(activity, kind), new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * universal marks the bundled video, which is always muted and always fitted inside the frame
   * instead of cropped.
   */
  void movie(Uri uri, JSONObject appearance, boolean universal) {
    usingVideo = true;
    // Captured so that listeners can tell whether this layer is still the current one.
    FrameLayout local = layer;
    FrameLayout frame = new FrameLayout(activity);
    frame.setClipChildren(true);
    // Index 0 puts the video under BookMotion, which stays visible until the first frame is
    // rendered.
    local.addView(frame, 0, new FrameLayout.LayoutParams(-1, -1));
    video = new VideoView(activity);
    VideoView view = video;
    view.setTag("hub:startup-video");
    frame.addView(view, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    // First-frame readiness is tracked separately from preparation.
    view.setOnInfoListener(
        (player, what, extra) -> {
          if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) return false;
          if (closed || layer != local || video != view) return false;
          videoFrameReady = true;
          renderedAt = SystemClock.uptimeMillis();
          // Hide the fallback animation once a real frame is rendered; returning
          // false leaves the default handling in place.
          for (int child = 0; child < local.getChildCount(); child++) {
            if (local.getChildAt(child) instanceof BookMotion) {
              local.getChildAt(child).setVisibility(View.GONE);
            }
          }
          finishWhenReady();
          return false;
        });
    view.setOnPreparedListener(
        player -> {
          if (closed || layer != local || video != view) return;
          float volume = universal || !appearance.optBoolean("introSound") ? 0f : 1f;
          player.setVolume(volume, volume);
          // Previews never loop, so they can end through the completion listener.
          player.setLooping(!preview && policy.loop());
          // A startup VideoView receives its concrete size only after layout.
          view.post(
              () -> {
                if (closed || layer != local || video != view) return;
                // Math.max(1, ...) avoids dividing by zero before the video height is known.
                float aspect = player.getVideoWidth() / (float) Math.max(1, player.getVideoHeight());
                int availableWidth = frame.getWidth();
                int availableHeight = frame.getHeight();
                if (availableWidth < 1 || availableHeight < 1) {
                  // Without a laid-out box the video can't be sized; fall back to the motion book.
                  releaseMedia();
                  finishWhenReady();
                  return;
                }
                boolean cover = !universal && "cover".equals(appearance.optString("introFit", "cover"));
                // With a 1080x1920 frame and a 1920x1080 video (aspect 1.778), cover gives width
                // max(1080, 3413) = 3413 and height 1920, cropped by the clipping frame; fit gives
                // width 1080 and height 608.
                int width =
                    cover
                        ? Math.max(availableWidth, Math.round(availableHeight * aspect))
                        : Math.min(availableWidth, Math.round(availableHeight * aspect));
                int height = Math.round(width / aspect);
                view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                view.start();
              });
        });
    // Returning true marks the error as handled, so VideoView shows no error dialog; releaseMedia
    // brings back the BookMotion fallback.
    view.setOnErrorListener(
        (player, what, extra) -> {
          if (layer == local && video == view) {
            releaseMedia();
            finishWhenReady();
          }
          return true;
        });
    // Outside preview, releaseMedia clears usingVideo, so finishWhenReady no longer waits for
    // video frames.
    view.setOnCompletionListener(
        player -> {
          if (closed || layer != local || video != view) return;
          mediaComplete = true;
          if (preview) close();
          else {
            releaseMedia();
            finishWhenReady();
          }
        });
    // Starts preparation; playback begins only in the prepared listener once the view is sized.
    view.setVideoURI(uri);
  }

  void custom(File file, JSONObject appearance) {
    // Only .mp4 files are treated as video; any other file is decoded as an image and never sets
    // usingVideo.
    if (file.getName().endsWith(".mp4")) {
      movie(Uri.fromFile(file), appearance, false);
      return;
    }
    FrameLayout local = layer;
    // Decode off the main thread; on failure no image is shown.
    HubAppearanceSync.EXEC.execute(
        () -> {
          Drawable drawable = null;
          try {
            drawable =
                ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(file),
                    (decoder, info, source) -> {
                      int width = info.getSize().getWidth();
                      int height = info.getSize().getHeight();
                      // Caps the longest side at 720 px and never upscales; a 2000x1000 image gets
                      // scale 0.36 and decodes to 720x360.
                      float scale = Math.min(1f, 720f / Math.max(width, height));
                      decoder.setTargetSize(
                          Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                    });
          } catch (Exception ignored) {
            drawable = null;
          }
          Drawable decoded = drawable;
          activity.handler.post(
              () -> {
                // Drops the result if the intro closed or restarted during decoding, or if
                // decoding failed.
                if (closed || layer != local || decoded == null) return;
                ImageView image = new ImageView(activity);
                image.setImageDrawable(decoded);
                image.setScaleType(
                    "cover".equals(appearance.optString("introFit", "cover"))
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
                // Inserting below the last child keeps the skip button on top; Math.max(0, ...)
                // guards an empty layer.
                layer.addView(
                    image,
                    Math.max(0, layer.getChildCount() - 1),
                    new FrameLayout.LayoutParams(-1, -1));
                if (decoded instanceof AnimatedImageDrawable) {
                  animated = (AnimatedImageDrawable) decoded;
                  animated.start();
                }
              });
        });
  }

  /**
   * Called when the library finishes loading; until then the intro can end only by the timeout,
   * skip, or leaving the screen.
   */
  void ready() {
    libraryReady = true;
    finishWhenReady();
  }

  void finishWhenReady() {
    // Previews never finish here; they end by the timeout, video completion or skip.
    if (closed || preview || !libraryReady) return;
    // Video waits for its first frame and, under media_end, for completion; a released video no
    // longer blocks here because usingVideo is then false.
    if (usingVideo && (!videoFrameReady || (policy.completion.equals("media_end") && !mediaComplete))) return;
    long now = SystemClock.uptimeMillis();
    long base = renderedAt > 0L ? renderedAt : began;
    long elapsed = now - base;
    // With minimumMs 1500 and 200 ms passed since the first frame, this is 1300, and a recheck is
    // posted 1300 ms later if the policy refuses now.
    long minimumDelay = policy.minimumMs - elapsed;
    // Removing first keeps at most one recheck pending.
    activity.handler.removeCallbacks(finishReady);
    if (policy.mayFinish(libraryReady, usingVideo, videoFrameReady, mediaComplete, elapsed)) {
      close();
    } else if (minimumDelay > 0L) {
      activity.handler.postDelayed(finishReady, minimumDelay);
    }
  }

  /** Closes the intro when the app leaves the library screen. */
  void screenChanged() {
    // Leaving the library screen ends a launch intro early; a preview is left alone.
    if (!preview && !closed && !activity.appearanceScreen.equals("library")) close();
  }

  void releaseMedia() {
    if (video != null) {
      VideoView old = video;
      // Cleared before stopPlayback so every listener's video != view check ignores callbacks from
      // the stopped view.
      video = null;
      old.stopPlayback();
      if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
    }
    if (animated != null) {
      animated.stop();
      animated = null;
    }
    usingVideo = false;
    // Show the motion book again as the fallback.
    if (layer != null) {
      for (int child = 0; child < layer.getChildCount(); child++) {
        if (layer.getChildAt(child) instanceof BookMotion) {
          layer.getChildAt(child).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  void close() {
    // afterClose runs only on the open-to-closed change, so in preview the dismiss listener
    // calling close() again does not run it a second time.
    boolean wasOpen = !closed;
    closed = true;
    activity.handler.removeCallbacks(timeout);
    activity.handler.removeCallbacks(finishReady);
    releaseMedia();
    if (layer != null && layer.getParent() instanceof ViewGroup) {
      ((ViewGroup) layer.getParent()).removeView(layer);
    }
    layer = null;
    if (wasOpen && afterClose != null) afterClose.run();
  }

  /**
   * Hosts an intro preview in a full-screen dialog; closing the intro dismisses the dialog and
   * dismissing the dialog closes the intro.
   */
  static void preview(MainActivity activity, JSONObject appearance) {
    Dialog dialog = new Dialog(activity);
    FrameLayout host = new FrameLayout(activity);
    dialog.setContentView(host);
    HubStartup startup = new HubStartup(activity);
    startup.afterClose = dialog::dismiss;
    dialog.setOnDismissListener(ignored -> startup.close());
    dialog.show();
    dialog.getWindow().setLayout(-1, -1);
    startup.start(host, true, appearance);
    // start returns without opening when the intro kind is off or animations are disabled.
    if (startup.closed) dialog.dismiss();
  }

  /**
   * A self-animating fallback that redraws about every 50 ms from uptime since construction,
   * drawing two rounded pages, six orbiting dots and caption text.
   */
  static final class BookMotion extends View {
    final String kind;
    final long began = SystemClock.uptimeMillis();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    BookMotion(Context context, String kind) {
      super(context);
      this.kind = kind;
      setContentDescription("Skazka Hub");
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawColor(0xFF10171C);
      float t = (SystemClock.uptimeMillis() - began) / 1000f;
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f - 24f;
      float s = getResources().getDisplayMetrics().density;
      paint.setColor(0xFF9CDECB);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3f * s);
      // Page width swings 3 dp around 72 dp, with a period of π seconds.
      float open = 72f * s + (float) Math.sin(t * 2f) * 3f * s;
      RectF left = new RectF(cx - open, cy - 54f * s, cx, cy + 54f * s);
      RectF right = new RectF(cx, cy - 54f * s, cx + open, cy + 54f * s);
      canvas.drawRoundRect(left, 12f * s, 12f * s, paint);
      canvas.drawRoundRect(right, 12f * s, 12f * s, paint);
      paint.setStyle(Paint.Style.FILL);
      for (int i = 0; i < 6; i++) {
        // Six dots spaced 60° apart rotate at 0.7 rad/s; the stars kind uses a wider orbit and
        // larger dots.
        double angle = t * 0.7 + i * Math.PI / 3;
        float r = ("stars".equals(kind) ? 112f : 95f) * s;
        // Alpha pulses between 100 and 210, with each dot offset in phase.
        paint.setAlpha((int) (100 + 110 * (0.5 + Math.sin(t * 2f + i) * 0.5)));
        canvas.drawCircle(
            cx + (float) Math.cos(angle) * r,
            cy + (float) Math.sin(angle) * r,
            ("stars".equals(kind) ? 4f : 2f) * s,
            paint);
      }
      paint.setAlpha(255);
      paint.setColor(0xFFEDF2F2);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(25f * s);
      canvas.drawText("Skazka Hub", cx, cy + 100f * s, paint);
      paint.setTextSize(13f * s);
      paint.setColor(0xFFA2B2BC);
      canvas.drawText(
          Localization.text(getContext(), "Подготавливаем библиотеку…"), cx, cy + 128f * s, paint);
      // Schedules the next frame; the view keeps animating until it is hidden or removed.
      postInvalidateDelayed(50);
    }
  }
}
