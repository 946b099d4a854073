/*
 * Shows a cover card on a work page and a full-screen viewer for the same merged image list. The
 * list holds the work's own covers followed by those of the group members stored in the database.
 * The card keeps its own selected index, which flings change and a tap opens in the Viewer dialog.
 * The Viewer reads images and selected from the gallery that opened it and tracks the card now on
 * the page in activeCard. When the page rebuilds, the new gallery registers itself in
 * ui.workCardGallery and hands itself to an open viewer through cardReplaced. State carries the
 * selection across that rebuild through ui.workCardCover.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per card build, and a newer instance may take over an open viewer. The
 * viewer's own position stays in the instance that opened it, while the card's display follows
 * activeCard.
 */
final class HubCoverGallery {
    /** Full-screen viewer for the gallery's images. */
    final class Viewer extends Dialog {
        final MainActivity activity = HubCoverGallery.this.ui.activity;
        final LinearLayout page = dialogPage();
        final LinearLayout statusRow = new LinearLayout(HubCoverGallery.this.ui.activity);
        final FrameLayout frame = new FrameLayout(HubCoverGallery.this.ui.activity);
        final ImageView missing = new ImageView(HubCoverGallery.this.ui.activity);
        final TextView position = HubCoverGallery.this.ui.text("", 12, 0xffa2b2bc);
        final TextView status = HubCoverGallery.this.ui.text("", 13, 0xffa2b2bc);
        final Button retry;
        final Button previous;
        final Button next;
        /**
         * Any change in this preference file posts guard, so the viewer closes once the stored
         * identity no longer matches the owner.
         */
        final SharedPreferences account =
                activity.getSharedPreferences("grouple-account", Activity.MODE_PRIVATE);
        /**
         * The dismiss listener removes pending posts of this runnable, so a check queued before
         * closing never runs after it.
         */
        final Runnable guard = () -> {
            if (!valid()) {
                dismiss();
            }
        };
        final SharedPreferences.OnSharedPreferenceChangeListener ownerChanged =
                (prefs, key) -> activity.handler.post(guard);
        /**
         * This starts as the opening gallery. cardReplaced swaps it for a newer card, and the
         * attachment listener moves with it.
         */
        HubCoverGallery activeCard = HubCoverGallery.this;
        HubArtworkZoom image;
        /**
         * Only the dismiss listener sets this. Late callbacks and cardReplaced test it so they do
         * nothing after closing.
         */
        boolean closed;
        /**
         * Detaching the tracked card preview posts a validity check. The check fails while the
         * preview stays detached, which closes the viewer.
         */
        final View.OnAttachStateChangeListener cardAttachment =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {}

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        activity.handler.post(guard);
                    }
                };

        Viewer() {
            super(HubCoverGallery.this.ui.activity, android.R.style.Theme_Material_NoActionBar);
            page.setTag("hub:cover-gallery-viewer");
            HubPageHeader header = new HubPageHeader(HubCoverGallery.this.ui,
                    Localization.text(activity, "Обложки"));
            header.back.setTag("hub:cover-gallery-back");
            header.back.setOnClickListener(view -> dismiss());
            page.addView(header, new LinearLayout.LayoutParams(-1, -2));
            page.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));

            missing.setImageDrawable(new HubTheme.Icon(activity, "cover", 0xffa2b2bc));
            missing.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            missing.setTag("hub:cover-gallery-placeholder");
            frame.addView(missing, new FrameLayout.LayoutParams(HubCoverGallery.this.ui.dp(32),
                    HubCoverGallery.this.ui.dp(32), Gravity.CENTER));
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            statusRow.setPadding(HubCoverGallery.this.ui.dp(16), HubCoverGallery.this.ui.dp(4),
                    HubCoverGallery.this.ui.dp(16), HubCoverGallery.this.ui.dp(4));
            status.setTag("hub:cover-gallery-status");
            status.setMaxLines(2);
            status.setEllipsize(TextUtils.TruncateAt.END);
            statusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
            // Retry passes false, so render keeps the existing zoom view and only rebinds the
            // current entry.
            retry = HubCoverGallery.this.ui.chip("Повторить", () -> render(false));
            retry.setTag("hub:cover-gallery-retry");
            HubTheme.textButton(retry);
            statusRow.addView(retry, new LinearLayout.LayoutParams(-2, -2));
            page.addView(statusRow, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.setPadding(HubCoverGallery.this.ui.dp(8), HubCoverGallery.this.ui.dp(4),
                    HubCoverGallery.this.ui.dp(8), HubCoverGallery.this.ui.dp(8));
            // Both arrows go through select, which clamps at the list ends. The buttons are also
            // disabled at the ends by render.
            previous = HubCoverGallery.this.direction("prev", "Предыдущее изображение",
                    () -> select(-1));
            next = HubCoverGallery.this.direction("next", "Следующее изображение", () -> select(1));
            previous.setTag("hub:cover-gallery-previous");
            next.setTag("hub:cover-gallery-next");
            footer.addView(previous, new LinearLayout.LayoutParams(HubCoverGallery.this.ui.dp(48),
                    HubCoverGallery.this.ui.dp(48)));
            position.setTag("hub:cover-gallery-viewer-position");
            position.setGravity(Gravity.CENTER);
            position.setMaxLines(2);
            position.setEllipsize(TextUtils.TruncateAt.END);
            footer.addView(position, new LinearLayout.LayoutParams(0, -2, 1));
            footer.addView(next, new LinearLayout.LayoutParams(HubCoverGallery.this.ui.dp(48),
                    HubCoverGallery.this.ui.dp(48)));
            page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
            // With zero or one image there is nothing to step to, so the arrows take no space.
            previous.setVisibility(HubCoverGallery.this.images.length() > 1 ? View.VISIBLE : View.GONE);
            next.setVisibility(HubCoverGallery.this.images.length() > 1 ? View.VISIBLE : View.GONE);

            setContentView(page);
            Window window = getWindow();
            // The secure flag is copied only when the activity window has it, so the viewer is
            // never less protected than the page behind it.
            if ((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            SkazkaAccountAccess.track(window, activity);
            // Each registration here is undone in the dismiss listener. cardReplaced moves the
            // attachment listener, so removal targets activeCard as it is at dismissal.
            activeCard.preview.addOnAttachStateChangeListener(cardAttachment);
            account.registerOnSharedPreferenceChangeListener(ownerChanged);
            setOnDismissListener(dialog -> {
                closed = true;
                activity.handler.removeCallbacks(guard);
                account.unregisterOnSharedPreferenceChangeListener(ownerChanged);
                activeCard.preview.removeOnAttachStateChangeListener(cardAttachment);
                // The identity check keeps a newer viewer already stored by show from being
                // cleared by this one's late dismissal.
                if (activity.coverGalleryDialog == this) {
                    activity.coverGalleryDialog = null;
                }
                if (image != null) {
                    // Clearing the callback stops a pending image load from calling status() on
                    // views that are being torn down.
                    image.changed = null;
                }
                frame.removeAllViews();
                page.removeAllViews();
            });
        }

        /**
         * This returns null when selected is outside the list, which always happens for an empty
         * list.
         */
        JSONObject entry() {
            return HubCoverGallery.this.images.optJSONObject(HubCoverGallery.this.selected);
        }

        /**
         * Two entries match when url, preview and the effective work URL agree. A missing workUrl
         * falls back to this gallery's work URL on both sides. For example, an entry without
         * workUrl equals one whose workUrl is that same URL.
         */
        boolean sameEntry(JSONObject left, JSONObject right) {
            return left != null
                    && right != null
                    && left.optString("url").equals(right.optString("url"))
                    && left.optString("preview").equals(right.optString("preview"))
                    && left.optString("workUrl", HubCoverGallery.this.work.optString("url"))
                    .equals(right.optString("workUrl", HubCoverGallery.this.work.optString("url")));
        }

        /**
         * This finds the viewer's current entry in another gallery's list. If both lists are
         * empty, the result is 0. If only this one is empty, it is -1, and so is a case where no
         * entry matches. For example, selected entry A sitting at position 3 of onto gives 3.
         */
        int index(HubCoverGallery onto) {
            if (HubCoverGallery.this.images.length() == 0) {
                return onto.images.length() == 0 ? 0 : -1;
            }
            for (int index = 0; index < onto.images.length(); index++) {
                if (sameEntry(entry(), onto.images.optJSONObject(index))) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Every condition must hold. The dialog must be open and registered, the identity
         * unchanged, and owner and work equal to the active card's. That card must still be the
         * page's registered gallery and attached. The current entry must exist in its list.
         */
        boolean valid() {
            return !closed
                    && !activity.isDestroyed()
                    && !activity.isFinishing()
                    && activity.coverGalleryDialog == this
                    && HubCoverGallery.this.owner.equals(ReaderStateWrites.identity(activity))
                    && HubCoverGallery.this.owner.equals(activeCard.owner)
                    && HubCoverGallery.this.work.optString("url").equals(
                    activeCard.work.optString("url"))
                    && HubCoverGallery.this.ui.workCardGallery != null
                    && HubCoverGallery.this.ui.workCardGallery.get() == activeCard
                    && activeCard.preview.isAttachedToWindow()
                    && index(activeCard) >= 0;
        }

        /**
         * A new card's constructor calls this. The card is adopted only when owner, work URL and
         * the current entry all carry over; otherwise the viewer closes. The check is posted, so
         * attachment is tested after the new card has been added to the page.
         */
        void cardReplaced(HubCoverGallery card) {
            if (closed) {
                return;
            }
            int match = index(card);
            if (!HubCoverGallery.this.owner.equals(card.owner)
                    || !HubCoverGallery.this.work.optString("url").equals(
                    card.work.optString("url"))
                    || match < 0) {
                dismiss();
                return;
            }
            activeCard.preview.removeOnAttachStateChangeListener(cardAttachment);
            activeCard = card;
            activeCard.preview.addOnAttachStateChangeListener(cardAttachment);
            if (activeCard.selected != match) {
                activeCard.selected = match;
                activeCard.render();
            }
            activity.handler.post(guard);
        }

        /**
         * This points the card at the viewer's entry. The card re-renders only when its index
         * differs or its preview binding is not a current, non-full binding of that entry's
         * preview URL. Otherwise only its labels update. A null value counts as loaded, which
         * covers empty lists.
         */
        void syncCard() {
            int match = index(activeCard);
            if (match < 0) {
                dismiss();
                return;
            }
            JSONObject value = activeCard.images.optJSONObject(match);
            HubCoverImages.Binding binding = HubCoverImages.bindings.get(activeCard.preview);
            boolean loaded = value == null
                    || (binding != null
                    && !binding.full
                    && binding.work.equals(
                    value.optString("workUrl", activeCard.work.optString("url")))
                    && binding.url.equals(value.optString("preview"))
                    && binding.current(activeCard.preview));
            if (activeCard.selected == match && loaded) {
                activeCard.updateLabels();
            } else {
                activeCard.selected = match;
                activeCard.render();
            }
        }

        /**
         * The target is clamped to the list. With 3 images, selected 2 and delta +1, the target is
         * min(2, 3) = 2, so nothing happens. On an empty list the clamp yields 0.
         */
        void select(int delta) {
            if (!valid()) {
                dismiss();
                return;
            }
            int target = Math.max(0, Math.min(HubCoverGallery.this.images.length() - 1,
                    HubCoverGallery.this.selected + delta));
            if (target != HubCoverGallery.this.selected) {
                HubCoverGallery.this.selected = target;
                syncCard();
                render(true);
            }
        }

        /**
         * Steps run in this order: validate, sync the card, update controls and text, replace the
         * zoom view if asked, bind the original image, and refresh the status row.
         */
        void render(boolean resetZoom) {
            if (!valid()) {
                dismiss();
                return;
            }
            syncCard();
            previous.setEnabled(HubCoverGallery.this.selected > 0);
            next.setEnabled(HubCoverGallery.this.selected < HubCoverGallery.this.images.length() - 1);
            // The label reads like "2 / 5 · source". With no images, only the source title is
            // shown, taken from the work itself.
            position.setText(HubCoverGallery.this.images.length() == 0
                    ? HubCoverGallery.this.source(HubCoverGallery.this.selected)
                    : (HubCoverGallery.this.selected + 1) + " / "
                    + HubCoverGallery.this.images.length() + " · "
                    + HubCoverGallery.this.source(HubCoverGallery.this.selected));
            // A reset builds a fresh zoom view, dropping any zoom. The old view's callback is
            // cleared first, so it cannot update status after removal.
            if (resetZoom || image == null) {
                if (image != null) {
                    image.changed = null;
                    frame.removeView(image);
                }
                image = new HubArtworkZoom(activity,
                        () -> select(-1),
                        () -> select(1));
                image.setTag("hub:cover-gallery-viewer-image");
                // The callback compares against the view it was made for, so a replaced view's
                // late change is ignored.
                final HubArtworkZoom bound = image;
                image.changed = () -> {
                    if (image == bound && !closed) {
                        status();
                    }
                };
                // Index 0 places the image beneath the placeholder, and status() hides the
                // placeholder once a bitmap is shown.
                frame.addView(image, 0, new FrameLayout.LayoutParams(-1, -1));
            }
            image.setContentDescription(Localization.text(activity, "Обложка: ")
                    + HubCoverGallery.this.work.optString("title")
                    + " · " + (HubCoverGallery.this.selected + 1));
            JSONObject selected = entry();
            if (selected != null) {
                String work = selected.optString("workUrl",
                        HubCoverGallery.this.work.optString("url"));
                String key = selected.optString("url");
                String preview = selected.optString("preview");
                // Weak references keep a pending load from holding the dialog or view. The
                // currency check returns false once either is gone.
                WeakReference<Viewer> dialog = new WeakReference<>(this);
                WeakReference<HubArtworkZoom> host = new WeakReference<>(image);
                HubCoverImages.bindOriginal(activity, image, work, key, preview,
                        HubCoverImages.preview(activeCard.preview),
                        () -> {
                            Viewer viewer = dialog.get();
                            return viewer != null
                                    && viewer.bindingCurrent(host.get(), work, key, preview);
                        });
            }
            status();
        }

        /**
         * The image loader calls this to test whether its result still applies. It must match the
         * selected entry, a still-valid viewer and the same zoom view. A stale answer also posts
         * guard, so an invalid viewer closes.
         */
        boolean bindingCurrent(HubArtworkZoom host, String work, String key,
                String preview) {
            JSONObject selected = entry();
            boolean current = selected != null
                    && selected.optString("url").equals(key)
                    && selected.optString("preview").equals(preview)
                    && selected.optString("workUrl",
                    HubCoverGallery.this.work.optString("url")).equals(work)
                    && valid()
                    && image == host;
            if (!current && !closed) {
                activity.handler.post(guard);
            }
            return current;
        }

        /**
         * The placeholder shows until a bitmap drawable is displayed, and retry appears only after
         * a failed binding. The status row hides only when there are images, the load has not
         * failed and a full binding has loaded.
         */
        void status() {
            boolean render = image != null && image.getDrawable() instanceof BitmapDrawable;
            HubCoverImages.Binding binding = image == null ? null : HubCoverImages.bindings.get(image);
            boolean failed = binding != null && binding.failed;
            boolean loaded = binding != null && binding.full && binding.loaded;
            missing.setVisibility(render ? View.GONE : View.VISIBLE);
            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }
            retry.setVisibility(failed ? View.VISIBLE : View.GONE);
            statusRow.setVisibility(HubCoverGallery.this.images.length() != 0 && !failed && loaded
                    ? View.GONE : View.VISIBLE);
            status.setText(Localization.text(activity, HubCoverGallery.this.images.length() == 0
                    ? "У издания нет обложки"
                    : failed ? "Сбой загрузки обложки" : "Загружаем обложку…"));
        }
    }

    /**
     * This carries the card's selection and preview across a rebuild of the work page. snapshot
     * builds it only for a non-empty list, so the selected entry exists. The constructor discards
     * it if the work, owner or cover differs.
     */
    static final class State {
        final String work;
        final String cover;
        final String owner;
        final String selected;
        final HubCoverImages.Preview preview;

        State(HubCoverGallery gallery) {
            work = gallery.work.optString("url");
            cover = CatalogCoverPolicy.url(gallery.work);
            owner = gallery.owner;
            selected = gallery.images.optJSONObject(gallery.selected).optString("url");
            preview = HubCoverImages.preview(gallery.preview);
        }
    }

    final LibraryUi ui;
    final JSONObject work;
    final JSONArray images;
    final FrameLayout card;
    final ImageView preview;
    final TextView count;
    /**
     * Source titles are cached per source work URL, so each source is resolved once per card.
     */
    final Map<String, String> sourceTitles = new HashMap<>();
    /**
     * This is kept between 0 and length − 1 by the clamps in move, show and the viewer's select.
     * It is 0 for an empty list.
     */
    int selected;
    /**
     * The identity is captured at build time. show, snapshot and the viewer refuse to act once the
     * current identity differs.
     */
    final String owner;

    HubCoverGallery(LibraryUi ui, JSONObject work) {
        this.ui = ui;
        this.work = work;
        owner = ReaderStateWrites.identity(ui.activity);
        JSONArray collection = combined(ui, work);
        images = collection;
        // The carried state is consumed once and cleared, so it can only apply to the next card
        // built.
        State carry = ui.workCardCover;
        ui.workCardCover = null;
        // Register this card as the work page's current gallery.
        ui.workCardGallery = new WeakReference<>(this);
        if (carry != null && (!carry.work.equals(work.optString("url"))
                || !carry.owner.equals(owner)
                || !carry.cover.equals(CatalogCoverPolicy.url(work)))) {
            carry = null;
        }
        // The selection is restored by image URL, not by index, because the merged list may change
        // order between builds. If the URL is gone, selected stays 0.
        if (carry != null) {
            for (int index = 0; index < collection.length(); index++) {
                if (carry.selected.equals(
                        collection.optJSONObject(index).optString("url"))) {
                    selected = index;
                    break;
                }
            }
        }
        card = new FrameLayout(ui.activity);
        card.setTag("hub:cover-gallery");
        card.setBackground(ui.surface(0xff243e3a, 12));
        card.setClipToOutline(true);
        preview = new ImageView(ui.activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setTag("hub:cover-gallery-image");
        card.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        count = ui.text("", 12, 0xffedf2f2);
        count.setTag("hub:cover-gallery-position");
        count.setGravity(Gravity.CENTER);
        count.setBackground(ui.surface(0xff19232b, 6));
        card.addView(count, new FrameLayout.LayoutParams(-1, ui.dp(22), Gravity.BOTTOM));

        // onDown returns true so the detector keeps receiving the gesture. A left fling (up.x <
        // down.x) moves forward and a right fling moves back.
        GestureDetector gestureDetector = new GestureDetector(ui.activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        show(selected);
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent down, MotionEvent up,
                            float vx, float vy) {
                        if (horizontal(ui, down, up)) {
                            move(up.getX() < down.getX() ? 1 : -1);
                            return true;
                        }
                        return false;
                    }
                });
        preview.setOnClickListener(view -> show(selected));
        // This holds the ACTION_DOWN position, so later moves can be measured from the start of
        // the gesture.
        float[] down = new float[2];
        preview.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getX();
                down[1] = event.getY();
            }
            gestureDetector.onTouchEvent(event);
            // A mostly horizontal drag over a multi-image list stops the parent from stealing the
            // touch, so the fling reaches the detector. Up or cancel releases it.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && images.length() > 1
                    && Math.abs(event.getX() - down[0]) > Math.abs(event.getY() - down[1]) * 1.5f) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Every touch is consumed; taps and flings are handled by the detector.
            return true;
        });
        // A carried preview is passed to the first bind. Later renders pass null.
        render(carry != null ? carry.preview : null);
        // An open viewer either adopts this card or closes, depending on cardReplaced's checks.
        if (ui.activity.coverGalleryDialog instanceof Viewer) {
            ((Viewer) ui.activity.coverGalleryDialog).cardReplaced(this);
        }
    }

    /**
     * A snapshot is taken only from a visible, non-empty card under the current identity.
     * Otherwise nothing is carried over.
     */
    State snapshot() {
        return preview.isAttachedToWindow()
                && images.length() > 0
                && owner.equals(ReaderStateWrites.identity(ui.activity))
                ? new State(this)
                : null;
    }

    /**
     * The work comes first, then every other group member found in the database. Members whose
     * stored entry has no url are skipped. Merging and ordering are left to HubCoverGalleryData.
     */
    static JSONArray combined(LibraryUi ui, JSONObject work) {
        List<JSONObject> magnets = new ArrayList<>();
        magnets.add(work);
        for (String memberUrl : ui.libraryGroups.urls(work.optString("url"))) {
            if (!memberUrl.equals(work.optString("url"))) {
                JSONObject member = ui.db.get("work:" + memberUrl);
                if (member.has("url")) {
                    magnets.add(member);
                }
            }
        }
        return HubCoverGalleryData.merged(magnets);
    }

    /**
     * The horizontal distance must exceed 35dp and 1.5 times the vertical distance. At 3 px per
     * dp, dx = 120 and dy = 60 pass, since 120 > 105 and 120 > 90.
     */
    static boolean horizontal(LibraryUi ui, MotionEvent down, MotionEvent up) {
        return down != null
                && up != null
                && Math.abs(up.getX() - down.getX()) > ui.dp(35)
                && Math.abs(up.getX() - down.getX())
                > Math.abs(up.getY() - down.getY()) * 1.5f;
    }

    /**
     * At either end the clamp returns the same index, so no re-render happens.
     */
    void move(int delta) {
        int value = Math.max(0, Math.min(images.length() - 1, selected + delta));
        if (value != selected) {
            selected = value;
            render();
        }
    }

    void render() {
        render(null);
    }

    /**
     * The position badge only appears for two or more images. The accessibility description always
     * includes the index and total.
     */
    void updateLabels() {
        count.setText(images.length() > 1 ? selected + 1 + " / " + images.length() : "");
        count.setVisibility(images.length() > 1 ? View.VISIBLE : View.GONE);
        preview.setContentDescription(Localization.text(ui.activity, "Обложка: ")
                + work.optString("title") + " · " + (selected + 1) + " / " + images.length());
    }

    /**
     * With images, the selected entry's preview is bound, using the work URL when the entry has no
     * workUrl. With none, the work's own cover loader is used instead.
     */
    void render(HubCoverImages.Preview carry) {
        updateLabels();
        if (images.length() > 0) {
            HubCoverImages.bind(ui.activity, preview,
                    images.optJSONObject(selected).optString("workUrl", work.optString("url")),
                    images.optJSONObject(selected).optString("preview"), false, carry);
        } else {
            CoverLoader.load(ui.activity, preview, work);
        }
    }

    /**
     * Padding follows the system bar insets, because present turns off decor fitting and content
     * would otherwise draw under the bars.
     */
    LinearLayout dialogPage() {
        LinearLayout page = new LinearLayout(ui.activity);
        page.setOrientation(LinearLayout.VERTICAL);
        HubTheme.background(page, 0xff10171c);
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        return page;
    }

    /**
     * The window is sized and styled after show(). Both light-bar bits are in the mask, so a dark
     * theme clears them and a light theme sets them.
     */
    void present(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(-1, -1);
        window.setDecorFitsSystemWindows(false);
        window.setBackgroundDrawable(new ColorDrawable(HubTheme.color(0xff10171c)));
        window.setStatusBarColor(HubTheme.color(0xff10171c));
        window.setNavigationBarColor(HubTheme.color(0xff10171c));
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int theme = HubTheme.dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            controller.setSystemBarsAppearance(theme,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }

    /**
     * The glyph becomes the button's icon and the localized name its accessibility description,
     * since the button has no text.
     */
    Button direction(String glyph, String name, Runnable action) {
        Button button = ui.chip("", action);
        HubTheme.textButton(button);
        button.setContentDescription(Localization.text(ui.activity, name));
        button.setCompoundDrawablesWithIntrinsicBounds(
                new HubTheme.Icon(ui.activity, glyph, 0xffedf2f2), null, null, null);
        button.setPadding(ui.dp(13), 0, ui.dp(13), 0);
        return button;
    }

    /**
     * An index outside the list falls back to the work's own source title. A JSONException in
     * building the lookup object falls back the same way.
     */
    String source(int index) {
        JSONObject value = images.optJSONObject(index);
        if (value == null) {
            return SourceCatalog.title(work);
        }
        String source = value.optString("workUrl", work.optString("url"));
        return sourceTitles.computeIfAbsent(source, key -> {
            JSONObject field = new JSONObject();
            try {
                field.put("url", key).put("sourceId", value.optString("sourceId"));
            } catch (JSONException ignored) {
                return SourceCatalog.title(work);
            }
            return SourceCatalog.title(field);
        });
    }

    /**
     * Nothing opens for a changed identity, a closing activity or a detached card. The new viewer
     * is stored before present and render, because valid() requires coverGalleryDialog to be that
     * viewer. Any earlier viewer is dismissed first.
     */
    void show(final int start) {
        final MainActivity activity = ui.activity;
        if (!owner.equals(ReaderStateWrites.identity(activity))
                || activity.isDestroyed()
                || activity.isFinishing()
                || !preview.isAttachedToWindow()) {
            return;
        }
        selected = Math.max(0, Math.min(images.length() - 1, start));
        if (activity.coverGalleryDialog != null) {
            activity.coverGalleryDialog.dismiss();
        }
        Viewer gallery = new Viewer();
        activity.coverGalleryDialog = gallery;
        present(gallery);
        gallery.render(true);
    }
}
