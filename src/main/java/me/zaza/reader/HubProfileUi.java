/*
 * Builds the profile area of the reader: a profile card with favorite works, a profile editor, an
 * avatar grid, appearance and intro-screen settings, saved appearance sets and sync-conflict
 * choices. Each screen is drawn by replacing the whole page through ui.screen, and buttons
 * re-enter these methods to redraw. Edits collect in profileDraft and appearanceDraft, which start
 * from the stored values plus the revision read at that moment, and reach the store only through
 * save when the user applies them. Picking a file writes the whole draft state to activity
 * preferences first; the static result rebuilds a fresh instance from it and passes the file to
 * importFile. Decoding, cropping and trimming run on HubAppearanceAssets.EXEC and post back to
 * activity.handler, where valid drops results once the screen generation or account owner has
 * changed.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the in-progress drafts for the account that was current when it was constructed; after an
 * account switch a new instance is needed, which is why watch and result build new ones instead of
 * reusing this one.
 */
final class HubProfileUi {
    /**
     * Request code passed to startActivityForResult in pick, so the activity can tell this file
     * pick apart from its other results.
     */
    static final int PICK = 7421;

    final MainActivity activity;

    final LibraryUi ui;

    /**
     * Created per instance, so store.owner is fixed at construction; watch, valid, result and
     * loadImage compare it with HubAppearanceStore.owner(activity) to notice an account change.
     */
    final HubAppearanceStore store;

    /**
     * Runs when leaving the main profile screen; it is also handed to any replacement instance
     * that watch creates.
     */
    final Runnable back;

    /**
     * Name of the last screen drawn. pick saves it into the pick state, and restore reads it to
     * reopen the right screen after a file pick or import.
     */
    String page = "profile";

    /**
     * Null whenever no profile edit is in progress; save and pick then fall back to the stored
     * profile instead of a draft.
     */
    JSONObject profileDraft;

    /**
     * The "profileRevision" value read when the draft was started; save passes it to
     * store.saveDraft together with the draft.
     */
    long profileDraftRevision;

    /**
     * Null outside the appearance and intro screens; appearance and intro create it lazily from
     * the stored appearance.
     */
    JSONObject appearanceDraft;

    long appearanceDraftRevision;

    /**
     * Null means the sync switch was not touched, so saveDraft gets null for that argument;
     * otherwise it holds the switch position until the appearance is saved.
     */
    Boolean syncDraft;

    /**
     * Preview views recreated by every wallpaperPreview call and read by updateWallpaperPreview
     * and loadImage; they always refer to the preview drawn most recently.
     */
    FrameLayout wallpaperBox;

    ImageView wallpaperImage;

    View wallpaperShade;

    HubProfileUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
        this.store = new HubAppearanceStore(activity);
    }

    /**
     * Draws the main profile screen from stored data. The local LinearLayout page shadows the
     * field of the same name, which is set first to record the current screen.
     */
    void show() {
        page = "profile";
        // Dropping both drafts means leaving an editor without applying discards its changes, and
        // the next edit or appearance call starts over from stored values.
        profileDraft = null;
        appearanceDraft = null;
        LinearLayout page = ui.screen(
                "Профиль",
                ""
        );
        ui.setBack(back);
        activity.setAppearanceScreen("profile");
        card(page, store.profile());
        ui.navigationRow(page, "Изменить профиль", "Аватар, обложка, ник и любимые произведения", this::edit);
        ui.navigationRow(page, "Оформление профиля", "Обои, цвета и заставка приложения", this::appearance);
        // Both rows show a different subtitle depending on whether SkazkaFeatureUi.member reports
        // a signed-in member.
        ui.navigationRow(page, "Аккаунт Skazka", SkazkaFeatureUi.member(activity)
                ? "Библиотека, закладки и устройства" : "Гостевой режим · войти или создать аккаунт",
                () -> new SkazkaAccountUi(activity, this::show).show());
        ui.navigationRow(page, "Статистика чтения", SkazkaFeatureUi.member(activity)
                ? "Время, виды произведений и жанры" : "Время и главы · подробная статистика с аккаунтом",
                () -> new ReadingStatisticsUi(activity).show());
        favorites(page, store.profile());
        // Guests get neither the sync status line nor the polling started by watch, nor conflict
        // choices.
        if (!store.owner.equals("guest")) {
            TextView status = ui.text(HubAppearanceSync.available()
                    ? store.prefs.getString("syncStatus", "Оформление сохранено на устройстве")
                    : "Оформление сохранено на устройстве", 13, -6114628);
            page.addView(status);
            if (HubAppearanceSync.available()) {
                ui.action(page, "Синхронизировать сейчас", () -> HubAppearanceSync.kick(activity));
                // Starts one sync pass each time the screen opens; the button above only repeats
                // the same call on demand.
                HubAppearanceSync.kick(activity);
            }
            // Passes the raw stored profile string as a snapshot so watch can tell when another
            // writer, such as a sync pass, has replaced it.
            watch(status, activity.openGeneration, store.prefs.getString("profile", ""));
            conflicts(page);
        }
        activity.applyAppearance();
    }

    /**
     * Polls every 2 seconds while this screen is current. The loop ends once the activity is
     * destroyed or activity.openGeneration differs from the token taken when the screen was drawn,
     * so old screens stop polling by themselves.
     */
    void watch(TextView status, long token, String profileRaw) {
        activity.handler.postDelayed(() -> {
            if (!activity.isDestroyed() && token == activity.openGeneration) {
                // The store is bound to the owner it was created for, so after an account switch a
                // new instance with a new store is drawn instead of this one.
                if (!store.owner.equals(HubAppearanceStore.owner(activity))) {
                    new HubProfileUi(activity, back).show();
                } else if (!profileRaw.equals(store.prefs.getString("profile", ""))) {
                    show();
                } else {
                    status.setText(Localization.text(activity, HubAppearanceSync.available()
                            ? store.prefs.getString("syncStatus", "Оформление сохранено на устройстве")
                            : "Оформление сохранено на устройстве"));
                    activity.applyAppearance();
                    // Reschedules only on the unchanged path, so at most one loop stays alive per
                    // drawn screen.
                    watch(status, token, profileRaw);
                }
            }
        }, 2_000L);
    }

    /**
     * Builds the 168dp profile header: a banner image filling the card, a dark scrim, and a row
     * with a 100dp avatar and the name and bio. Used for both the stored profile and the live
     * draft preview.
     */
    void card(LinearLayout page, JSONObject profile) {
        FrameLayout card = new FrameLayout(activity);
        card.setTag("hub:profile-card");
        HubTheme.touchBackground(card, 0xFF243E3A, 22);
        page.addView(card, new LinearLayout.LayoutParams(-1, ui.dp(168)));
        ImageView banner = new ImageView(activity);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(banner, new FrameLayout.LayoutParams(-1, -1));
        // The banner is decoded in the background by loadImage, so the card first appears without
        // it and the image arrives later.
        loadImage(banner, profile.optJSONObject("banner"));
        View scrim = new View(activity);
        // Alpha 0x99 is 153 of 255, about 60% black over the banner, which keeps the light text
        // readable on any image.
        scrim.setBackgroundColor(0x99000000);
        card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        card.addView(row, new FrameLayout.LayoutParams(-1, -1));
        HubProfileAvatar avatar = new HubProfileAvatar(activity);
        avatar.setTag("hub:profile-avatar");
        // "none" is used when the profile has no frame key, matching the default of the frame
        // choice in edit.
        avatar.frame = profile.optString("frame", "none");
        avatar.load(store, profile.optJSONObject("avatar"));
        row.addView(avatar, new LinearLayout.LayoutParams(ui.dp(100), ui.dp(100)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(16), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        String nickname = profile.optString("nickname");
        // An empty or missing nickname falls back to store.name().
        TextView name = ui.text(nickname.isEmpty() ? store.name() : nickname, 21, 0xFFF5F4FF);
        Localization.literalText(name, name.getText().toString());
        name.setTypeface(null, Typeface.BOLD);
        text.addView(name);
        String bio = profile.optString("bio");
        // Profiles with no bio get no empty line under the name.
        if (!bio.isEmpty()) {
            TextView bioView = ui.text(bio, 14, 0xFFE3DFF3);
            bioView.setMaxLines(3);
            Localization.literalText(bioView, bio);
            text.addView(bioView);
        }
    }

    /**
     * Draws the profile editor on top of profileDraft. Every change writes into the draft, and
     * choices that change the preview call edit again to redraw with it.
     */
    void edit() {
        page = "edit";
        // The draft is only created when absent, so returning from avatars, chooseFavorites, crop
        // or an import keeps the edits made so far and the revision taken at the start.
        if (profileDraft == null) {
            profileDraft = store.profile();
            profileDraftRevision = store.prefs.getLong("profileRevision", 0L);
        }
        LinearLayout page = ui.screen(
                "Изменить профиль",
                "Предпросмотр. Изменения применяются после сохранения."
        );
        // Backing out discards the draft; nothing reaches the store until the apply button runs.
        ui.setBack(() -> {
            profileDraft = null;
            show();
        });
        activity.setAppearanceScreen("profile");
        card(page, profileDraft);
        // Field lengths are capped at 40 for the nickname and 160 for the bio; the nickname field
        // is single-line.
        field(page, "Ник", profileDraft.optString("nickname"), 40, v -> put(profileDraft, "nickname", v), true);
        field(page, "О себе", profileDraft.optString("bio"), 160, v -> put(profileDraft, "bio", v), false);
        ui.navigationRow(page, "Аватар", "Своя картинка или 10 аватаров Skazka", this::avatars);
        ui.navigationRow(page, "Обложка профиля", "Загрузить изображение", () -> pick("banner", "image/*"));
        // The remove button only appears when a banner is set; removing it redraws so the button
        // and preview disappear together.
        if (profileDraft.has("banner"))
            ui.action(page, "Убрать обложку", () -> {
                profileDraft.remove("banner");
                edit();
            });
        choice(
                page, "Рамка аватара", new String[] {
                        "Без рамки",
                        "Цветная",
                        "Звёзды",
                        "Золотая"
                }, new String[] {
                        "none",
                        "violet",
                        "stars",
                        "gold"
                }, profileDraft.optString("frame", "none"), v -> {
                    put(profileDraft, "frame", v);
                    edit();
                }
        );
        ui.navigationRow(
                page, "Любимые произведения", "До 6 произведений на полке профиля",
                this::chooseFavorites
        );
        // save runs before profileDraft is cleared because save reads profileDraft to decide which
        // revision to send.
        ui.primary(page, "Применить", () -> {
            save("profile", profileDraft);
            profileDraft = null;
            show();
        });
        // Resets to the default fox preset with no frame, clearing nickname, bio, banner and
        // favorites, but keeps profileDraftRevision, so the reset draft is still saved against the
        // revision read when editing began.
        ui.action(page, "Сбросить", () -> {
            profileDraft = new JSONObject();
            put(profileDraft, "avatar", new JSONObject());
            put(profileDraft.optJSONObject("avatar"), "preset", "fox");
            put(profileDraft, "frame", "none");
            edit();
        });
    }

    /**
     * Adds a labelled EditText whose every change is cleaned and limited by
     * HubAppearanceStore.clean before reaching the edit callback. The tag built from the title
     * gives each field a distinct tag.
     */
    void field(LinearLayout page, String title, String value, int limit, StringEdit edit, boolean single) {
        ui.label(page, title, 14, -6114628);
        EditText input = new EditText(activity);
        input.setText(value);
        input.setSingleLine(single);
        // LengthFilter stops typing past the limit; clean repeats the limit on the value actually
        // passed to the draft.
        input.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(limit)
        });
        input.setTag("hub:profile-field:" + title);
        HubTheme.input(input);
        page.addView(input, new LinearLayout.LayoutParams(-1, -2));
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable value) {}

            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Fires on every keystroke, so the draft always holds the current text even though
                // the card preview above is only redrawn on the next edit call.
                edit.change(HubAppearanceStore.clean(value.toString(), limit));
            }
        });
    }

    /**
     * Shows every HubAppearanceStore.AVATARS preset in a grid, with an upload button at the top.
     * Choosing one writes it into profileDraft and returns to the editor.
     */
    void avatars() {
        page = "avatars";
        LinearLayout page = ui.screen("Аватар", "Выберите аватар Skazka или загрузите свой");
        ui.setBack(this::edit);
        activity.setAppearanceScreen("profile");
        ui.primary(page, "Загрузить изображение", () -> pick("avatar", "image/*"));
        // Narrow screens under 400dp get 3 columns, others 4.
        int columns = activity.getResources().getConfiguration().screenWidthDp < 400 ? 3 : 4;
        // Rows advance by the column count; with 10 presets and 4 columns this gives rows starting
        // at 0, 4 and 8.
        for (int start = 0; start < HubAppearanceStore.AVATARS.length; start += columns) {
            LinearLayout row = new LinearLayout(activity);
            page.addView(row, new LinearLayout.LayoutParams(-1, -2));
            for (int column = 0; column < columns; column++) {
                int index = start + column;
                LinearLayout cell = new LinearLayout(activity);
                cell.setGravity(Gravity.CENTER);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8));
                row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
                // Cells past the last preset are still added empty so the last row keeps equal
                // column widths; in the example above, indexes 10 and 11 become blank cells.
                if (index >= HubAppearanceStore.AVATARS.length) continue;
                String preset = HubAppearanceStore.AVATARS[index];
                HubProfileAvatar avatar = new HubProfileAvatar(activity);
                avatar.frame = "none";
                avatar.setTag("hub:avatar:" + preset);
                // The same value object that drew the preview is later stored in the draft on tap,
                // so the chosen avatar is exactly {"preset": name}.
                JSONObject value = new JSONObject();
                put(value, "preset", preset);
                avatar.load(store, value);
                cell.addView(avatar, new LinearLayout.LayoutParams(ui.dp(76), ui.dp(76)));
                TextView name = ui.text(Localization.text(activity, HubAppearanceStore.AVATAR_NAMES[index]), 12,
                        -1182990);
                name.setGravity(Gravity.CENTER);
                cell.addView(name);
                // Focusable with a content description taken from the visible name so the cell can
                // be reached and announced without touch.
                cell.setFocusable(true);
                cell.setContentDescription(name.getText());
                cell.setOnClickListener(view -> {
                    put(profileDraft, "avatar", value);
                    edit();
                });
            }
        }
    }

    /**
     * Draws the appearance editor over appearanceDraft, including a live wallpaper preview. Choice
     * items redraw the screen, while sliders only write the draft and refresh the preview.
     */
    void appearance() {
        page = "appearance";
        // Created lazily so that returning from intro, sets or an import keeps the edits made so
        // far.
        if (appearanceDraft == null) {
            appearanceDraft = store.appearance();
            appearanceDraftRevision = store.prefs.getLong("appearanceRevision", 0L);
        }
        LinearLayout page = ui.screen(
                "Оформление профиля",
                "Предпросмотр. Изменения применяются после сохранения."
        );
        // Back drops both the appearance draft and the unsaved sync switch value.
        ui.setBack(() -> {
            appearanceDraft = null;
            syncDraft = null;
            show();
        });
        activity.setAppearanceScreen("profile");
        wallpaperPreview(page);
        ui.primary(page, "Загрузить обои", () -> pick("wallpaper", "image/*"));
        // The remove button only appears while the draft holds a wallpaper; removing redraws the
        // screen so the preview empties too.
        if (appearanceDraft.has("wallpaper"))
            ui.action(page, "Убрать обои", () -> {
                appearanceDraft.remove("wallpaper");
                appearance();
            });
        choice(
                page, "Где показывать обои", new String[] {
                        "Библиотека",
                        "Профиль",
                        "Основной интерфейс"
                }, new String[] {
                        "library",
                        "profile",
                        "all"
                },
                appearanceDraft.optString("wallpaperTarget", "library"), value -> {
                    put(appearanceDraft, "wallpaperTarget", value);
                    appearance();
                }
        );
        // Ranges are 10 to 90 for dim, 0 to 24 for blur and 0 to 100 for each position; missing
        // keys default to 65, 0 and 50.
        slider(
                page, "Затемнение / осветление", 10, 90,
                appearanceDraft.optInt("wallpaperDim", 65), value -> put(appearanceDraft, "wallpaperDim", value)
        );
        slider(
                page, "Размытие", 0, 24, appearanceDraft.optInt("wallpaperBlur", 0),
                value -> put(appearanceDraft, "wallpaperBlur", value)
        );
        slider(
                page, "Положение по горизонтали", 0, 100,
                appearanceDraft.optInt("wallpaperX", 50), value -> put(appearanceDraft, "wallpaperX", value)
        );
        slider(
                page, "Положение по вертикали", 0, 100, appearanceDraft.optInt("wallpaperY", 50),
                value -> put(appearanceDraft, "wallpaperY", value)
        );
        choice(
                page, "Акцентный цвет", new String[] {
                        "Skazka",
                        "Фиолетовый",
                        "Синий",
                        "Золотой",
                        "Из обоев"
                }, new String[] {
                        "skazka",
                        "violet",
                        "blue",
                        "gold",
                        "wallpaper"
                },
                appearanceDraft.optString("accent", "skazka"), value -> {
                    put(appearanceDraft, "accent", value);
                    appearance();
                }
        );
        // A draft without themeMode shows the mode HubTheme.mode currently reports.
        choice(
                page, "Тема", new String[] {
                        "Как на устройстве",
                        "Светлая",
                        "Тёмная",
                        "OLED · чёрный фон"
                }, new String[] {
                        "system",
                        "light",
                        "dark",
                        "oled"
                },
                appearanceDraft.optString("themeMode", HubTheme.mode(activity)), value -> {
                    put(appearanceDraft, "themeMode", value);
                    appearance();
                }
        );
        ui.navigationRow(
                page, "Заставка приложения", "Стандартная анимация, своё видео или GIF / WebP",
                this::intro
        );
        ui.navigationRow(
                page, "Наборы оформления", "Сохранить и переключать оформление", this::sets
        );
        if (HubAppearanceSync.available()) {
            Switch sync = new Switch(activity);
            sync.setText(Localization.text(activity, "Синхронизировать оформление"));
            // Shows the pending switch position if the user already toggled it, otherwise the
            // stored sync setting.
            sync.setChecked(syncDraft == null ? store.syncAppearance() : syncDraft);
            HubTheme.text(sync, -1182990);
            page.addView(sync);
            // Non-members see the switch but cannot change it.
            sync.setEnabled(SkazkaFeatureUi.member(activity));
            sync.setOnCheckedChangeListener((button, checked) -> syncDraft = checked);
            ui.label(
                    page, "Аватар и профиль сохраняются в аккаунте. Обои и заставка могут оставаться только на этом устройстве.",
                    13, -6114628
            );
        } else
            ui.label(
                    page, "Профиль, обои и заставка сохраняются на этом устройстве.", 13,
                    -6114628
            );
        // Saves, then selects the chosen theme mode with the dynamic-colour preference from
        // AppSettings, clears the draft and returns to the main profile screen.
        ui.primary(page, "Применить", () -> {
            save("appearance", appearanceDraft);
            String mode = appearanceDraft.optString("themeMode", HubTheme.mode(activity));
            HubTheme.select(
                    activity, mode, AppSettings.prefs(activity)
                            .getBoolean("themeDynamicColor", false)
            );
            appearanceDraft = null;
            activity.applyAppearance();
            show();
        });
        // An empty draft makes every opt call above fall back to its default, so the screen shows
        // dim 65, no blur, centred wallpaper, the skazka accent and the current theme mode.
        ui.action(page, "Сбросить", () -> {
            appearanceDraft = new JSONObject();
            appearance();
        });
        // Conflict choices appear here as well as on the main screen.
        conflicts(page);
    }

    /**
     * Builds a 190dp preview box with three layers: the wallpaper image, a shade view for dim, and
     * a centred hint text.
     */
    void wallpaperPreview(LinearLayout page) {
        wallpaperBox = new FrameLayout(activity);
        wallpaperBox.setTag("hub:wallpaper-preview");
        HubTheme.background(wallpaperBox, 0xFF243E3A);
        page.addView(wallpaperBox, new LinearLayout.LayoutParams(-1, ui.dp(190)));
        wallpaperImage = new ImageView(activity);
        // MATRIX scale type lets updateWallpaperPreview place the image itself from the X and Y
        // settings.
        wallpaperImage.setScaleType(ImageView.ScaleType.MATRIX);
        wallpaperBox.addView(wallpaperImage, new FrameLayout.LayoutParams(-1, -1));
        loadImage(wallpaperImage, appearanceDraft.optJSONObject("wallpaper"));
        wallpaperShade = new View(activity);
        wallpaperBox.addView(wallpaperShade, new FrameLayout.LayoutParams(-1, -1));
        TextView hint = ui.text(Localization.text(activity, "Предпросмотр обоев"), 16, -1182990);
        hint.setGravity(Gravity.CENTER);
        wallpaperBox.addView(hint, new FrameLayout.LayoutParams(-1, -1));
        // Recomputes placement whenever the image view is laid out or resized, since the matrix
        // depends on its width and height.
        wallpaperImage.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateWallpaperPreview()
        );
        // A delayed second update covers the case where layout has already happened before the
        // decoded bitmap arrives.
        wallpaperImage.postDelayed(this::updateWallpaperPreview, 250L);
    }

    /**
     * Applies the draft settings to the preview: a crop-and-position matrix, a blur render effect
     * and a translucent shade. It returns early when the preview or draft is gone.
     */
    void updateWallpaperPreview() {
        if (wallpaperImage == null || appearanceDraft == null) return;
        Drawable drawable = wallpaperImage.getDrawable();
        // The matrix is only set once a drawable with a real size is present and the view has been
        // laid out; blur and shade are applied either way.
        if (drawable != null && wallpaperImage.getWidth() > 0 && drawable.getIntrinsicWidth() > 0) {
            // Takes the larger of the two ratios so the image covers the box. For a 1000x190 view
            // and a 2000x1000 image, scale is max(0.5, 0.19) = 0.5, giving a 1000x500 image.
            float scale = Math.max(
                    wallpaperImage.getWidth() / (float) drawable.getIntrinsicWidth(),
                    wallpaperImage.getHeight() / (float) drawable.getIntrinsicHeight()
            );
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Shifts by a share of the overflow, which is zero or negative. In the example above,
            // the vertical overflow is 190 - 500 = -310; Y=50 moves it up 155 pixels, Y=0 shows
            // the top edge and Y=100 the bottom edge.
            matrix.postTranslate(
                    (wallpaperImage.getWidth() - drawable.getIntrinsicWidth() * scale)
                            * appearanceDraft.optInt("wallpaperX", 50) / 100f,
                    (wallpaperImage.getHeight() - drawable.getIntrinsicHeight() * scale)
                            * appearanceDraft.optInt("wallpaperY", 50) / 100f
            );
            wallpaperImage.setImageMatrix(matrix);
        }
        int blur = appearanceDraft.optInt("wallpaperBlur", 0);
        // Blur 0 clears the render effect instead of applying a zero-radius blur; other values use
        // the slider number for both radii.
        wallpaperImage.setRenderEffect(
                blur == 0 ? null : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP)
        );
        int base = HubTheme.color(0xFF10171C);
        // Keeps the base colour's RGB and replaces its alpha with the dim percentage scaled to
        // 0-255: dim 65 gives 65*255/100 = 165.
        wallpaperShade.setBackgroundColor(
                base & 0xFFFFFF | (appearanceDraft.optInt("wallpaperDim", 65) * 255 / 100) << 24
        );
    }

    /**
     * Slider without a finishing action.
     */
    void slider(LinearLayout page, String title, int min, int max, int value, IntEdit edit) {
        slider(page, title, min, max, value, edit, null);
    }

    /**
     * Adds a labelled SeekBar that maps its 0-based progress onto min..max. The edit callback
     * fires on every user move, and done runs when the finger lifts.
     */
    void slider(LinearLayout page, String title, int min, int max, int value, IntEdit edit, Runnable done) {
        TextView label = ui.text(Localization.text(activity, title) + ": " + value, 14, -6114628);
        page.addView(label);
        SeekBar seek = new SeekBar(activity);
        // SeekBar progress always starts at 0, so the range is shifted: with min 10 and max 90,
        // progress runs 0..80 and progress 55 means 65.
        seek.setMax(max - min);
        // Clamps the starting value into range; a stored value of 200 on a 0..100 slider shows at
        // the right end but keeps its value until the user moves it.
        seek.setProgress(Math.max(0, Math.min(max - min, value - min)));
        seek.setContentDescription(Localization.text(activity, title));
        page.addView(seek, new LinearLayout.LayoutParams(-1, ui.dp(44)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves write back, so the setProgress call above does not fire the edit
                // callback.
                if (fromUser) {
                    edit.change(min + progress);
                    label.setText(Localization.text(activity, title) + ": " + (min + progress));
                    // Every slider refreshes the wallpaper preview; updateWallpaperPreview returns
                    // early when there is no preview or no appearance draft.
                    updateWallpaperPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            // Callers such as the intro duration sliders redraw the screen here so a value
            // adjusted by the other slider is shown.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (done != null) done.run();
            }
        });
    }

    /**
     * Adds a button showing the title and current label; tapping opens a single-choice dialog, and
     * picking an item dismisses it and passes the matching value to edit.
     */
    void choice(
            LinearLayout page, String title, String[] labels, String[] values, String current,
            StringEdit edit
    ) {
        // A current value not found in values selects index 0, so the first label is shown; if
        // values held duplicates, the last match would win.
        int selected = 0;
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(current)) selected = i;
        final int index = selected;
        ui.action(page, Localization.text(activity, title) + ": " + Localization.text(activity, labels[index]), () -> {
            String[] translated = new String[labels.length];
            for (int i = 0; i < labels.length; i++)
                translated[i] = Localization.text(activity, labels[i]);
            new AlertDialog.Builder(activity).setTitle(Localization.text(activity, title)).setSingleChoiceItems(
                    translated, index, (dialog, which) -> {
                        // The dialog closes before edit runs, since most callbacks redraw the
                        // whole screen.
                        dialog.dismiss();
                        edit.change(values[which]);
                    }
            ).setNegativeButton(Localization.text(activity, "Отмена"), null).show();
        });
    }

    /**
     * Draws the intro settings on appearanceDraft, with the show and completion rules kept in a
     * nested introPolicy object. Every choice and slider release calls intro again to redraw.
     */
    void intro() {
        page = "intro";
        if (appearanceDraft == null) {
            appearanceDraft = store.appearance();
            appearanceDraftRevision = store.prefs.getLong("appearanceRevision", 0L);
        }
        // The policy object is stored in the draft by reference, so later put(policy, ...) calls
        // change the draft directly without storing it again.
        JSONObject policy = HubAppearanceStore.introSettings(appearanceDraft);
        put(appearanceDraft, "introPolicy", policy);
        LinearLayout page = ui.screen(
                "Заставка приложения",
                "Выберите заставку и правила её показа. Изменения применяются после сохранения."
        );
        ui.setBack(this::appearance);
        choice(
                page, "Анимация запуска", new String[] {
                        "Готовое видео Skazka",
                        "Звёзды",
                        "Знак Skazka",
                        "Своя анимация",
                        "Выключена"
                }, new String[] {
                        "book",
                        "stars",
                        "logo",
                        "custom",
                        "off"
                },
                appearanceDraft.optString("intro", "book"), v -> {
                    put(appearanceDraft, "intro", v);
                    // Choosing anything except custom drops the imported animation, so a custom
                    // asset only survives while custom is selected.
                    if (!v.equals("custom")) appearanceDraft.remove("introAsset");
                    intro();
                }
        );
        choice(
                page, "Когда показывать заставку", new String[] {
                        "При каждом запуске",
                        "После смены заставки",
                        "Не показывать"
                }, new String[] {
                        "every_launch",
                        "on_change",
                        "never"
                },
                policy.optString("show", "every_launch"), value -> {
                    put(policy, "show", value);
                    intro();
                }
        );
        choice(
                page, "Когда завершать заставку", new String[] {
                        "Когда библиотека готова",
                        "После окончания ролика"
                }, new String[] {
                        "library_ready",
                        "media_end"
                },
                policy.optString("completion", "library_ready"), value -> {
                    put(policy, "completion", value);
                    intro();
                }
        );
        // The minimum runs 0 to 30000 ms and defaults to 1200; the maximum runs 1000 to 30000 ms
        // and defaults to 10000.
        slider(
                page, "Минимальное время показа, мс", 0, 30_000, policy.optInt("minMs", 1_200), value -> {
                    put(policy, "minMs", value);
                    // Keeps max at least min: raising min to 15000 while max is 10000 also sets
                    // max to 15000. Math.max keeps max at 1000 or more, its own slider floor.
                    if (value > policy.optInt("maxMs", 10_000)) put(policy, "maxMs", Math.max(1_000, value));
                }, this::intro
        );
        slider(
                page, "Максимальное время показа, мс", 1_000, 30_000, policy.optInt("maxMs", 10_000),
                value -> {
                    put(policy, "maxMs", value);
                    // Lowering max below min pulls min down with it: max 2000 with min 5000 makes
                    // min 2000.
                    if (value < policy.optInt("minMs", 1_200)) put(policy, "minMs", value);
                }, this::intro
        );
        Switch reload = new Switch(activity);
        reload.setText(Localization.text(activity, "Повторять, пока библиотека загружается"));
        reload.setChecked(policy.optBoolean("loopWhileLoading", true));
        HubTheme.text(reload, -1182990);
        page.addView(reload);
        // Looping while loading only applies to the library_ready completion, so the switch is
        // disabled for media_end, though its stored value is kept.
        reload.setEnabled(policy.optString("completion", "library_ready").equals("library_ready"));
        reload.setOnCheckedChangeListener((button, checked) -> put(policy, "loopWhileLoading", checked));
        // Both buttons import under the intro role; importFile tries the file as video first and
        // as an animation second, whichever picker was used.
        ui.action(page, "Загрузить видео MP4", () -> pick("intro", "video/*"));
        ui.action(page, "Загрузить GIF или WebP", () -> pick("intro", "image/*"));
        ui.label(
                page,
                "До 10 секунд, 720p и 30 кадров/с. Видео: MP4 H.264. Файл сохраняется в приложении и работает без сети.",
                13, -6114628
        );
        choice(
                page, "Заполнение экрана", new String[] {
                        "Заполнить экран",
                        "Показать целиком"
                }, new String[] {
                        "cover",
                        "contain"
                },
                appearanceDraft.optString("introFit", "cover"), v -> {
                    put(appearanceDraft, "introFit", v);
                    intro();
                }
        );
        Switch sound = new Switch(activity);
        sound.setText(Localization.text(activity, "Звук заставки"));
        sound.setChecked(appearanceDraft.optBoolean("introSound", false));
        HubTheme.text(sound, -1182990);
        page.addView(sound);
        sound.setOnCheckedChangeListener((button, checked) -> put(appearanceDraft, "introSound", checked));
        // Previews a copy of the draft as it stands, so settings not yet saved are included.
        ui.action(page, "Предпросмотр заставки", () -> HubStartup.preview(activity, HubAppearanceStore.copy(appearanceDraft)));
        // Returns to the appearance screen without saving; the draft, including policy edits, is
        // only stored by its apply button.
        ui.primary(page, "Готово", this::appearance);
        ui.label(
                page,
                "При отключённых системных анимациях заставка пропускается. Возврат в читалку и открытие главы из уведомления происходят сразу.",
                13, -6114628
        );
    }

    /**
     * Lists up to the saved appearance sets for this store and offers saving the current one.
     * Applying a set saves its profile and appearance straight to the store instead of just
     * filling the draft.
     */
    void sets() {
        page = "sets";
        LinearLayout page = ui.screen("Наборы оформления", "До 8 сохранённых наборов для этого профиля");
        ui.setBack(this::appearance);
        ui.primary(page, "Сохранить текущее оформление", () -> {
            EditText name = new EditText(activity);
            name.setSingleLine(true);
            name.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(40)
            });
            new AlertDialog.Builder(activity).setTitle(Localization.text(activity, "Название набора")).setView(name).setPositiveButton(
                    Localization.text(activity, "Сохранить"),
                    (dialog, which) -> {
                        try {
                            // Stores the saved profile, not profileDraft, together with a copy of
                            // the current appearance draft and its theme mode; appearanceDraft is
                            // non-null here because sets is only reached from appearance.
                            store.saveSet(
                                    name.getText().toString(), store.profile(),
                                    HubAppearanceStore.copy(appearanceDraft),
                                    appearanceDraft.optString("themeMode", HubTheme.mode(activity))
                            );
                            // Redraws so the new set appears; any failure in saveSet, including
                            // one thrown for the name, only shows a toast.
                            sets();
                        } catch (Exception e) {
                            activity.toast("Не удалось сохранить набор");
                        }
                    }
            ).setNegativeButton(Localization.text(activity, "Отмена"), null).show();
        });
        JSONArray saved = store.sets();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item == null) continue;
            // The list index is captured for removeSet, so removal goes by position in the array
            // read when the screen was drawn.
            final int position = i;
            ui.literalNavigationRow(
                    page, item.optString("name", "Skazka"),
                    "Применить или удалить набор",
                    () -> new AlertDialog.Builder(activity).setTitle(item.optString("name")).setItems(
                            new String[] {
                                    Localization.text(activity, "Применить"),
                                    Localization.text(activity, "Удалить")
                            }, (dialog, which) -> {
                                if (which == 0) {
                                    // A set without a profile leaves the stored profile untouched;
                                    // only its appearance is applied then.
                                    JSONObject set = item.optJSONObject("profile");
                                    if (set != null) save("profile", set);
                                    // The set's appearance becomes the new draft with the set's
                                    // theme mode, or the current mode if none was saved; a missing
                                    // appearance yields an empty draft with all defaults.
                                    appearanceDraft = HubAppearanceStore.copy(
                                            item.optJSONObject("appearance") == null ? new JSONObject()
                                                    : item.optJSONObject("appearance")
                                    );
                                    put(
                                            appearanceDraft, "themeMode",
                                            item.optString("themeMode", HubTheme.mode(activity))
                                    );
                                    save("appearance", appearanceDraft);
                                    HubTheme.select(
                                            activity, appearanceDraft.optString("themeMode"),
                                            AppSettings.prefs(activity)
                                                    .getBoolean("themeDynamicColor", false)
                                    );
                                    // appearance reuses the draft just saved instead of reloading
                                    // it, because appearanceDraft stays non-null.
                                    appearance();
                                } else {
                                    store.removeSet(position);
                                    sets();
                                }
                            }
                    ).show()
            );
        }
    }

    /**
     * Lists cached library works with a URL as checkboxes sorted by title ignoring case, and
     * writes the checked URLs into profileDraft as favoriteWorks.
     */
    void chooseFavorites() {
        LinearLayout page = ui.screen(
                "Любимые произведения",
                "Выберите до 6 произведений из библиотеки"
        );
        ui.setBack(this::edit);
        List<JSONObject> works = ui.cachedWorks();
        works.sort(
                Comparator.comparing(
                        (JSONObject item) -> item.optString("title"),
                        String.CASE_INSENSITIVE_ORDER
                )
        );
        // A LinkedHashSet keeps the order in which works were chosen, which becomes the order on
        // the profile shelf.
        Set<String> selected = new LinkedHashSet<>();
        JSONArray array = profileDraft.optJSONArray("favoriteWorks");
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                selected.add(array.optString(i));
        for (JSONObject work : works) {
            String url = work.optString("url");
            // Works without a URL cannot be stored as favorites and are left out.
            if (url.isEmpty()) continue;
            CheckBox check = new CheckBox(activity);
            check.setText(work.optString("title", "Произведение"));
            Localization.literalText(check, check.getText().toString());
            check.setChecked(selected.contains(url));
            HubTheme.text(check, -1182990);
            page.addView(check);
            check.setOnCheckedChangeListener((button, checked) -> {
                // A seventh tick is undone at once; setChecked(false) fires this listener again
                // with checked false, which removes nothing and rewrites the same array.
                if (checked && selected.size() >= 6 && !selected.contains(url)) {
                    check.setChecked(false);
                    activity.toast("Можно выбрать до 6 произведений");
                    return;
                }
                if (checked) selected.add(url);
                else selected.remove(url);
                // The whole array is rewritten on every change so the draft always matches the
                // set.
                put(profileDraft, "favoriteWorks", new JSONArray(selected));
            });
        }
        ui.primary(page, "Готово", this::edit);
    }

    /**
     * Shows up to 6 favorite works from the given profile, using titles from ui.workCache when
     * present and the raw URL otherwise; nothing is added when the list is absent or empty.
     */
    void favorites(LinearLayout page, JSONObject profile) {
        JSONArray works = profile.optJSONArray("favoriteWorks");
        if (works == null || works.length() == 0) return;
        ui.label(page, "Любимые произведения", 18, -1182990);
        for (int i = 0; i < Math.min(6, works.length()); i++) {
            String url = works.optString(i);
            // Cache keys are prefixed with "work:", so a URL maps to the key "work:" followed by
            // the URL.
            JSONObject cached = ui.workCache.get("work:" + url);
            String title = cached == null ? url : cached.optString("title", url);
            ui.literalNavigationRow(
                    page, title, "Открыть карточку",
                    () -> {
                        // Sets the details screen's back action to this profile screen before
                        // opening it.
                        ui.workBack = this::show;
                        ui.details(url);
                    }
            );
        }
    }

    /**
     * For each of profile and appearance that has a "<role>Conflict" preference entry, shows a
     * warning with two buttons, keeping this device's version or taking the account's. Nothing is
     * shown when sync is unavailable.
     */
    void conflicts(LinearLayout page) {
        if (!HubAppearanceSync.available()) return;
        String[] roles = {
                "profile",
                "appearance"
        };
        for (String role : roles) {
            if (!store.prefs.contains(role + "Conflict")) continue;
            ui.label(
                    page, role.equals("profile") ? "Профиль изменён на другом устройстве" : "Оформление изменено на другом устройстве",
                    14, 0xFFFFCF8C
            );
            ui.action(
                    page, role.equals("profile") ? "Использовать профиль этого устройства"
                            : "Использовать оформление этого устройства",
                    () -> {
                        // true keeps this device's data and false takes the account's; the screen
                        // is redrawn either way so the warning goes away once resolved.
                        HubAppearanceSync.resolve(activity, role, true);
                        show();
                    }
            );
            ui.action(
                    page, role.equals("profile") ? "Получить профиль из аккаунта" : "Получить оформление из аккаунта",
                    () -> {
                        HubAppearanceSync.resolve(activity, role, false);
                        show();
                    }
            );
        }
    }

    /**
     * Writes one role to the store through saveDraft, then reapplies appearance. Any failure only
     * shows a toast, and the caller continues as if it had saved.
     */
    void save(String role, JSONObject object) {
        try {
            // Profile revision comes from the draft when one exists, else from the stored value,
            // as when a set is applied outside the editor; appearance always uses
            // appearanceDraftRevision.
            long revision = role.equals("profile")
                    ? profileDraft == null
                            ? store.prefs.getLong("profileRevision", 0L)
                            : profileDraftRevision
                    : appearanceDraftRevision;
            store.saveDraft(
                    role, object, revision, role.equals("appearance") ? syncDraft : null
            );
            // The sync choice is spent by this save, so a later save without touching the switch
            // sends null again.
            if (role.equals("appearance")) syncDraft = null;
            activity.applyAppearance();
        } catch (Exception e) {
            activity.toast("Не удалось сохранить оформление");
        }
    }

    /**
     * Snapshots owner, role, screen, revisions, sync choice and both drafts into preferences, then
     * opens the system document picker for the given MIME type.
     */
    void pick(String role, String type) {
        try {
            // A missing profile draft is saved as null so result leaves it unstarted; a missing
            // appearance draft is replaced by the stored values, while the revisions keep whatever
            // this instance holds.
            JSONObject state = new JSONObject().put("owner", store.owner).put("role", role).put(
                    "page", page
            ).put("profileRevision", profileDraftRevision).put(
                    "appearanceRevision", appearanceDraftRevision
            ).put("syncDraft", syncDraft == null ? JSONObject.NULL : syncDraft).put(
                    "profileDraft", profileDraft == null ? JSONObject.NULL : profileDraft
            ).put(
                    "appearanceDraft",
                    appearanceDraft == null ? store.appearance() : appearanceDraft
            );
            // commit writes synchronously, so the state is on disk before the picker starts and a
            // new instance in result can read it.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("appearancePick", state.toString())
             .commit();
            // OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
            // opened as streams.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(
                    Intent.CATEGORY_OPENABLE
            ).setType(type);
            activity.startActivityForResult(intent, PICK);
        } catch (Exception e) {
            activity.toast("Не удалось открыть выбор файла");
        }
    }

    /**
     * Handles the picker result: reads and deletes the saved pick state, rebuilds a fresh instance
     * from it, and either reopens the previous screen or imports the chosen file.
     */
    static void result(MainActivity activity, int code, Intent data) {
        String encoded = activity.getPreferences(Context.MODE_PRIVATE)
                                 .getString("appearancePick", "");
        // The state is removed before use so it is consumed once; a second call, or one with no
        // pending pick, finds an empty string and returns.
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("appearancePick").apply();
        if (encoded.isEmpty()) return;
        try {
            JSONObject state = new JSONObject(encoded);
            // The rebuilt screens lead back to activity.library::more, not to the back action of
            // the instance that started the pick.
            HubProfileUi ui = new HubProfileUi(activity, activity.library::more);
            // A file picked under one account is refused after switching accounts, since the
            // drafts belong to the old owner.
            if (!ui.store.owner.equals(state.optString("owner"))) {
                activity.toast("Аккаунт изменился. Выберите файл повторно.");
                return;
            }
            ui.profileDraftRevision = state.optLong(
                    "profileRevision", ui.store.prefs.getLong("profileRevision", 0L)
            );
            ui.appearanceDraftRevision = state.optLong(
                    "appearanceRevision", ui.store.prefs.getLong("appearanceRevision", 0L)
            );
            // JSON null in the state restores syncDraft as null, meaning the switch was untouched.
            ui.syncDraft = state.isNull("syncDraft") ? null : state.optBoolean("syncDraft");
            ui.profileDraft = state.optJSONObject("profileDraft");
            ui.appearanceDraft = state.optJSONObject("appearanceDraft");
            ui.page = state.optString("page");
            // A cancelled pick, or one without a URI, just reopens the screen the user left, with
            // drafts intact.
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
                ui.restore();
                return;
            }
            ui.importFile(data.getData(), state.optString("role"));
        } catch (Exception e) {
            activity.toast("Не удалось открыть файл");
        }
    }

    /**
     * Reopens the screen named by page; any other value, including edit and avatars, opens the
     * profile editor.
     */
    void restore() {
        if (page.equals("appearance")) appearance();
        else if (page.equals("intro")) intro();
        else edit();
    }

    /**
     * Copies the picked file into the store directory in the background, then turns it into an
     * asset for its role, or hands it to the crop or trim screen. Each result is posted to the
     * main thread and dropped unless valid still holds for the generation taken here.
     */
    void importFile(Uri source, String role) {
        ui.screen("Импорт оформления", "Подготавливаем файл…");
        ui.setBack(this::restore);
        // Taken before the background work, so any screen change during the import makes valid
        // refuse the result.
        long token = activity.openGeneration;
        HubAppearanceAssets.EXEC.execute(() -> {
            File input = null;
            try {
                // Intro files may be up to 128 MiB and images up to 32 MiB; the cap is passed to
                // HubAppearanceAssets.copy.
                input = HubAppearanceAssets.copy(
                        activity, source, store.directory(),
                        role.equals("intro") ? 128 * 1024 * 1024L : 32 * 1024 * 1024L
                );
                if (!role.equals("intro")) {
                    // Avatars are decoded with a size argument of 1536 and banners or wallpapers
                    // with 1440.
                    Bitmap image = HubAppearanceAssets.image(
                            input, role.equals("avatar") ? 1536 : 1440
                    );
                    // The crop screen takes the bitmap; if the screen is no longer valid the
                    // bitmap is recycled here instead.
                    if (role.equals("avatar")) activity.handler.post(() -> {
                        if (valid(token)) crop(image);
                        else image.recycle();
                    });
                    else {
                        JSONObject asset = HubAppearanceAssets.image(
                                store, image
                        );
                        // Takes the colour of the centre pixel as the wallpaper accent: a 1440x900
                        // image gives pixel (720, 450).
                        int accent = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
                        image.recycle();
                        // Banners go into profileDraft and wallpapers into appearanceDraft, under
                        // a key equal to the role name.
                        activity.handler.post(() -> {
                            if (!valid(token)) return;
                            if (role.equals("wallpaper"))
                                put(appearanceDraft, "wallpaperAccent", accent);
                            put(
                                    role.equals("banner") ? profileDraft : appearanceDraft,
                                    role, asset
                            );
                            restore();
                        });
                    }
                    return;
                }
                try {
                    // Intro files are tried as video first; an unsupported video throws so the
                    // animation path below gets a chance.
                    HubAppearanceAssets.VideoInfo info = HubAppearanceAssets.videoInfo(
                            input
                    );
                    if (!info.supported)
                        throw new IOException("Выберите MP4 H.264 до 720p и 30 кадров/с");
                    File video = input;
                    activity.handler.post(() -> {
                        if (valid(token)) trim(video, info);
                        else video.delete();
                    });
                    // The trim screen now owns the file and deletes it itself.
                    input = null;
                } catch (Exception videoError) {
                    // If the file is not usable video, it is tried as a GIF or WebP animation and
                    // stored as the custom intro.
                    try {
                        JSONObject asset = HubAppearanceAssets.animated(
                                store, input
                        );
                        activity.handler.post(() -> {
                            if (valid(token)) {
                                put(appearanceDraft, "introAsset", asset);
                                put(appearanceDraft, "intro", "custom");
                                intro();
                            }
                        });
                    } catch (Exception animationError) {
                        // If both attempts fail, the video error's message is preferred, falling
                        // back to the animation error's; the outer catch shows it.
                        throw new IOException(
                                videoError.getMessage() == null ? animationError.getMessage()
                                        : videoError.getMessage()
                        );
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage();
                activity.handler.post(() -> {
                    if (valid(token)) {
                        activity.toast(message == null ? "Не удалось импортировать файл" : message);
                        restore();
                    }
                });
            } finally {
                // Deletes the copied file on every path except the handoff to trim, where input
                // was set to null.
                if (input != null) input.delete();
            }
        });
    }

    /**
     * True only while the activity is alive and not finishing, the screen generation still equals
     * the token, and the account owner is the one this store belongs to.
     */
    boolean valid(long token) {
        return !activity.isDestroyed() && !activity.isFinishing() && token == activity.openGeneration &&
                store.owner.equals(HubAppearanceStore.owner(activity));
    }

    /**
     * Shows the avatar crop view with rotate and done buttons; done encodes the cropped bitmap in
     * the background and stores it as the draft avatar.
     */
    void crop(Bitmap image) {
        LinearLayout page = ui.screen("Обрезка аватара", "Перетащите изображение и измените масштаб двумя пальцами");
        // Backing out returns to the editor without changing the avatar.
        ui.setBack(this::edit);
        HubCropView crop = new HubCropView(activity, image);
        crop.setTag("hub:avatar-crop");
        page.addView(crop, new LinearLayout.LayoutParams(-1, ui.dp(320)));
        ui.action(page, "Повернуть", crop::rotate);
        ui.primary(page, "Готово", () -> {
            // Taken on the main thread before the work moves to the background, with a new
            // generation token for this step.
            Bitmap cropped = crop.cropped();
            long token = activity.openGeneration;
            HubAppearanceAssets.EXEC.execute(() -> {
                try {
                    JSONObject asset = HubAppearanceAssets.image(
                            store, cropped
                    );
                    activity.handler.post(() -> {
                        if (!valid(token)) return;
                        put(profileDraft, "avatar", asset);
                        edit();
                    });
                } catch (Exception e) {
                    // Failure shows a toast even if the screen has changed, since no token check
                    // is made here.
                    activity.handler.post(() -> activity.toast("Не удалось сохранить аватар"));
                } finally {
                    // The cropped bitmap is recycled after encoding, whether it succeeded or not.
                    cropped.recycle();
                }
            });
        });
    }

    /**
     * Lets the user choose a start and a length of at most 10 seconds from the imported video,
     * then encodes that clip in the background as the custom intro. This screen owns input and
     * deletes it on back and after saving.
     */
    void trim(File input, HubAppearanceAssets.VideoInfo info) {
        LinearLayout page = ui.screen("Фрагмент заставки", "Выберите начало и длительность до 10 секунд");
        ui.setBack(() -> {
            input.delete();
            intro();
        });
        VideoView preview = new VideoView(activity);
        preview.setVideoPath(input.getAbsolutePath());
        page.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(190)));
        preview.setOnPreparedListener(player -> {
            // The preview is muted and starts at the beginning once prepared.
            player.setVolume(0, 0);
            preview.seekTo(0);
        });
        // One-element holders: range[0] is the start and range[1] the length in ms, written from
        // the slider callbacks.
        long[] range = {
                0,
                Math.min(10_000L, info.duration)
        };
        // Start may go up to 250 ms before the end, is kept non-negative and is capped to int
        // range for the SeekBar.
        slider(
                page, "Начало, мс", 0, (int) Math.min(Integer.MAX_VALUE, Math.max(0, info.duration - 250L)),
                0, value -> {
                    range[0] = value;
                    preview.seekTo(value);
                }
        );
        // Length runs from 250 ms to the shorter of 10 s and the video; a video under 250 ms gives
        // a slider fixed at 250.
        slider(
                page, "Длительность, мс", 250, (int) Math.max(
                        250L, Math.min(
                                10_000L, info.duration
                        )
                ), (int) range[1], value -> range[1] = value
        );
        ui.primary(page, "Сохранить фрагмент", () -> {
            preview.stopPlayback();
            ui.screen("Импорт оформления", "Подготавливаем фрагмент…");
            ui.setBack(this::intro);
            long token = activity.openGeneration;
            HubAppearanceAssets.EXEC.execute(() -> {
                try {
                    // Length is cut to what remains after the start: duration 8000, start 7000 and
                    // length 8000 give a 1000 ms clip.
                    JSONObject asset = HubAppearanceAssets.video(
                            store, input, range[0], Math.min(range[1], info.duration - range[0]), true
                    );
                    activity.handler.post(() -> {
                        if (valid(token)) {
                            put(appearanceDraft, "introAsset", asset);
                            put(appearanceDraft, "intro", "custom");
                            intro();
                        }
                    });
                } catch (Exception e) {
                    String message = e.getMessage();
                    activity.handler.post(() -> {
                        if (valid(token)) {
                            activity.toast(message == null ? "Не удалось сохранить видео" : message);
                            intro();
                        }
                    });
                } finally {
                    // The source copy is deleted after encoding whether it succeeded or failed.
                    input.delete();
                }
            });
        });
    }

    /**
     * Decodes an asset with a size argument of 720 in the background and shows it in the given
     * view. Nothing happens when the store resolves no file for the asset.
     */
    void loadImage(ImageView image, JSONObject asset) {
        File file = store.asset(asset);
        if (file == null) return;
        HubAppearanceAssets.EXEC.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = HubAppearanceAssets.image(file, 720);
            } catch (Exception ignored) {}
            // A failed decode leaves the view without a bitmap instead of showing an error.
            Bitmap preview = bitmap;
            activity.handler.post(() -> {
                // Skips the update after the activity is destroyed or the account changed; it does
                // not check the screen generation.
                if (!activity.isDestroyed() && store.owner.equals(HubAppearanceStore.owner(activity))) {
                    image.setImageBitmap(preview);
                    // The wallpaper needs its matrix recomputed now that the drawable size is
                    // known.
                    if (image == wallpaperImage) updateWallpaperPreview();
                }
            });
        });
    }

    /**
     * Puts a key into a JSONObject without a checked exception; a null target is silently skipped,
     * so edits made while no draft exists are dropped.
     */
    static void put(JSONObject value, String key, Object item) {
        if (value == null) return;
        try {
            value.put(key, item);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Callback for choices and text fields, given the new string value.
     */
    interface StringEdit {
        void change(String value);
    }

    /**
     * Callback for sliders, given the value already shifted back into the slider's min..max range.
     */
    interface IntEdit {
        void change(int value);
    }
}
