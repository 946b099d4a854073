/*
 * The Hub theme every screen draws with. Screens name colours from the dark design palette
 * (background 0xFF10171C, surface 0xFF19232B, accent container 0xFF243E3A, border 0xFF2C3B45, text
 * 0xFFEDF2F2, muted 0xFFA2B2BC, accent 0xFF9CDECB, warning 0xFFFFCF8C) or by role values
 * 0x010000NN (1 content on accent, 2 success, 3 error, 4 progress, 5 divider, 6 sheet scrim,
 * 8 error container); color resolves either for the current mode. initialize reads the theme mode
 * ("system", "light", "dark" or "oled") and the accent from the settings; any other colour is
 * returned unchanged. Drawables made here resolve their colours when drawn, and the text styles
 * are kept on the view under R.id.theme_binding, so applyTree can restyle a built tree after the
 * mode changes.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class HubTheme {
    private static final int BACKGROUND = 0xFF10171C, SURFACE = 0xFF19232B, CONTAINER = 0xFF243E3A,
            BORDER = 0xFF2C3B45, TEXT = 0xFFEDF2F2, MUTED = 0xFFA2B2BC, ACCENT = 0xFF9CDECB,
            WARNING = 0xFFFFCF8C;
    private static final int ON_ACCENT = 0x01000001, ERROR = 0x01000003, DIVIDER = 0x01000005;
    /**
     * The design palette is the dark theme; LIGHT and OLED hold the same entries for those modes.
     * The accent and its container come from the chosen accent instead.
     */
    private static final int[] DESIGN = {BACKGROUND, SURFACE, CONTAINER, BORDER, TEXT, MUTED,
            ACCENT, WARNING};
    private static final int[] LIGHT = {0xFFF4F6F7, 0xFFFFFFFF, 0xFFD3EEE6, 0xFFD2DBDF,
            0xFF141C21, 0xFF56656E, 0xFF1E6B5B, 0xFF8A5200};
    private static final int[] OLED = {0xFF000000, 0xFF0A0E11, 0xFF243E3A, 0xFF25323A,
            0xFFEDF2F2, 0xFFA2B2BC, 0xFF9CDECB, 0xFFFFCF8C};
    /**
     * Per accent: dark accent, dark container, light accent, light container.
     */
    private static final String[] ACCENT_NAMES = {"skazka", "violet", "blue", "gold"};
    private static final int[][] ACCENTS = {
            {0xFF9CDECB, 0xFF243E3A, 0xFF1E6B5B, 0xFFD3EEE6},
            {0xFFC8B6FF, 0xFF332B4D, 0xFF6A4FC2, 0xFFE8E0FF},
            {0xFF9CC7FF, 0xFF1F3550, 0xFF1F5FAD, 0xFFD9E7FB},
            {0xFFF2CF7A, 0xFF3D331C, 0xFF7D5F00, 0xFFF6E7C1}};
    /**
     * Pressed-state overlay of every touch background, visible on light and dark fills alike.
     */
    private static final int RIPPLE = 0x33808080;

    /**
     * Dark is true in the dark and OLED modes; the design palette is dark, so it is also the state
     * before initialize runs.
     */
    static boolean dark = true, oled;
    private static int accent = ACCENTS[0][0], accentContainer = ACCENTS[0][1];
    /**
     * Bumped by initialize; drawables made here compare it with the value they last resolved.
     */
    private static int generation;

    private HubTheme() {
    }

    /**
     * The stored theme mode, "system" when none was chosen.
     */
    static String mode(Context context) {
        return AppSettings.prefs(context).getString("themeMode", "system");
    }

    /**
     * "system" and unknown modes follow the configuration's night flag. The accent is the system
     * accent (taken from the device wallpaper) when dynamic colour is on or the "wallpaper" accent
     * is chosen, else the named accent; an unknown name gives Skazka.
     */
    static void initialize(Context context) {
        String mode = mode(context);
        boolean night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        oled = mode.equals("oled");
        dark = oled || mode.equals("dark") || !mode.equals("light") && night;
        String name = new HubAppearanceStore(context).appearance().optString("accent", "skazka");
        boolean system = AppSettings.prefs(context).getBoolean("themeDynamicColor", false)
                || name.equals("wallpaper");
        if (system) {
            accent = context.getColor(dark ? android.R.color.system_accent1_200
                    : android.R.color.system_accent1_600);
            accentContainer = context.getColor(dark ? android.R.color.system_accent1_800
                    : android.R.color.system_accent1_100);
        } else {
            int[] chosen = ACCENTS[0];
            for (int i = 0; i < ACCENT_NAMES.length; i++)
                if (ACCENT_NAMES[i].equals(name)) chosen = ACCENTS[i];
            accent = chosen[dark ? 0 : 2];
            accentContainer = chosen[dark ? 1 : 3];
        }
        generation++;
    }

    /**
     * Sets the activity theme of the current mode; called before super.onCreate so the window
     * starts in it.
     */
    static void prepare(Activity activity) {
        activity.setTheme(oled ? R.style.SkazkaThemeOled
                : dark ? R.style.SkazkaThemeDark : R.style.SkazkaThemeLight);
    }

    /**
     * Hands the stored mode to the system as the app's night mode, which the system keeps across
     * launches (the splash screen and configuration follow it): light is never night, dark and
     * OLED always are, system follows the device.
     */
    static void persistNightMode(Context context) {
        UiModeManager manager = context.getSystemService(UiModeManager.class);
        String mode = mode(context);
        manager.setApplicationNightMode(mode.equals("light") ? UiModeManager.MODE_NIGHT_NO
                : mode.equals("dark") || mode.equals("oled") ? UiModeManager.MODE_NIGHT_YES
                : UiModeManager.MODE_NIGHT_AUTO);
    }

    /**
     * Stores the mode and the dynamic-colour choice, hands the mode to the system and reloads the
     * theme state.
     */
    static void select(Context context, String mode, boolean dynamic) {
        AppSettings.prefs(context).edit().putString("themeMode", mode)
                .putBoolean("themeDynamicColor", dynamic).apply();
        persistNightMode(context);
        initialize(context);
    }

    /**
     * Window background and system bars in the theme colours, with dark bar icons on light
     * themes.
     */
    static void window(Activity activity) {
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(color(BACKGROUND)));
        window.setStatusBarColor(color(BACKGROUND));
        window.setNavigationBarColor(color(SURFACE));
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(dark ? 0 : light, light);
    }

    static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A design colour or role value in the current mode. Example: 0xFF10171C stays itself in the
     * dark mode, becomes 0xFFF4F6F7 in the light mode and 0xFF000000 in OLED.
     */
    static int color(int value) {
        if (value >>> 24 == 1) return role(value & 0xFFFFFF);
        for (int i = 0; i < DESIGN.length; i++) {
            if (DESIGN[i] != value) continue;
            if (value == ACCENT) return accent;
            if (value == CONTAINER) return accentContainer;
            return (oled ? OLED : dark ? DESIGN : LIGHT)[i];
        }
        return value;
    }

    private static int role(int role) {
        switch (role) {
            case 1: return ThemeContrast.foreground(accent);
            case 2: return dark ? 0xFF8BD9A0 : 0xFF1D7A3E;
            case 3: return dark ? 0xFFFFB4AB : 0xFFB3261E;
            case 4: return accent;
            case 5: return oled ? 0xFF1B252C : dark ? 0xFF24313A : 0xFFE2E8EB;
            case 6: return dark ? 0x99000000 : 0x66000000;
            case 8: return dark ? 0xFF3A2326 : 0xFFFBE4E2;
            default: return color(TEXT);
        }
    }

    /**
     * Runs apply now and keeps it on the view under aspect, replacing an earlier one, so
     * applyTree can run it again.
     */
    @SuppressWarnings("unchecked")
    private static void bind(View view, String aspect, Runnable apply) {
        Object tag = view.getTag(R.id.theme_binding);
        Map<String, Runnable> binding = tag instanceof Map ? (Map<String, Runnable>) tag
                : new LinkedHashMap<>();
        binding.put(aspect, apply);
        view.setTag(R.id.theme_binding, binding);
        apply.run();
    }

    @SuppressWarnings("unchecked")
    private static void unbind(View view, String aspect) {
        Object tag = view.getTag(R.id.theme_binding);
        if (tag instanceof Map) ((Map<String, Runnable>) tag).remove(aspect);
    }

    /**
     * Restyles a tree after the mode changed: reruns each view's kept styles, tints progress bars
     * and switches with the accent, and redraws every view so drawables resolve again.
     */
    @SuppressWarnings("unchecked")
    static void applyTree(View view) {
        if (view == null) return;
        Object tag = view.getTag(R.id.theme_binding);
        if (tag instanceof Map) for (Runnable apply : ((Map<String, Runnable>) tag).values()) apply.run();
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            bar.setProgressTintList(ColorStateList.valueOf(accent));
            bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(color(DIVIDER)));
            if (view instanceof AbsSeekBar) ((AbsSeekBar) view).setThumbTintList(ColorStateList.valueOf(accent));
        }
        if (view instanceof Switch) {
            int[][] states = {{android.R.attr.state_checked}, {}};
            ((Switch) view).setThumbTintList(new ColorStateList(states,
                    new int[] {accent, color(MUTED)}));
            ((Switch) view).setTrackTintList(new ColorStateList(states,
                    new int[] {accentContainer, color(BORDER)}));
        }
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyTree(group.getChildAt(i));
        }
    }

    static void text(TextView view, int color) {
        bind(view, "text", () -> view.setTextColor(color(color)));
    }

    static void link(TextView view, int color) {
        bind(view, "link", () -> view.setLinkTextColor(color(color)));
    }

    static void background(View view, int color) {
        bind(view, "background", () -> view.setBackgroundColor(color(color)));
    }

    /**
     * Changes the fill of the view's background, keeping its shape.
     */
    static void tint(View view, int color) {
        bind(view, "tint", () -> view.setBackgroundTintList(ColorStateList.valueOf(color(color))));
    }

    /**
     * A fill with rounded corners (radius in dp) and, when outlined, a 1dp border.
     */
    static GradientDrawable shape(Context context, int fill, int radius, boolean outlined) {
        Surface shape = new Surface(fill, outlined ? dp(context, 1) : 0);
        shape.setCornerRadius(dp(context, radius));
        shape.resolve();
        return shape;
    }

    /**
     * A rounded fill that shows a ripple when touched.
     */
    static void touchBackground(View view, int fill, int radius) {
        Context context = view.getContext();
        fill(view, touch(shape(context, fill, radius, false)));
    }

    static Drawable groupedRowBackground(Context context, boolean first, boolean last) {
        return groupedRowBackground(context, SURFACE, first, last);
    }

    /**
     * A row of a grouped card: only the group's first row rounds its top corners and only the last
     * its bottom corners, 16dp like the card.
     */
    static Drawable groupedRowBackground(Context context, int fill, boolean first, boolean last) {
        GradientDrawable shape = shape(context, fill, 0, false);
        float top = first ? dp(context, 16) : 0, bottom = last ? dp(context, 16) : 0;
        shape.setCornerRadii(new float[] {top, top, top, top, bottom, bottom, bottom, bottom});
        return touch(shape);
    }

    private static Drawable touch(GradientDrawable shape) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadii(radii(shape));
        return new RippleDrawable(ColorStateList.valueOf(RIPPLE), shape, mask);
    }

    private static float[] radii(GradientDrawable shape) {
        float[] radii = shape.getCornerRadii();
        if (radii != null) return radii;
        float r = shape.getCornerRadius();
        return new float[] {r, r, r, r, r, r, r, r};
    }

    /**
     * Sets a background of the theme and drops an earlier tint, which would recolour it.
     */
    private static void fill(View view, Drawable background) {
        unbind(view, "tint");
        if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
        view.setBackground(background);
    }

    private static void buttonBase(TextView button, int minHeight) {
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setMinHeight(dp(button.getContext(), minHeight));
        button.setMinimumHeight(dp(button.getContext(), minHeight));
    }

    /**
     * Primary buttons are filled with the accent; the others are outlined surface buttons.
     */
    static void button(TextView button, boolean primary) {
        Context context = button.getContext();
        buttonBase(button, 44);
        button.setTypeface(Typeface.create(Typeface.DEFAULT, primary ? 700 : 600, false));
        fill(button, touch(shape(context, primary ? ACCENT : SURFACE, 12, !primary)));
        text(button, primary ? ON_ACCENT : TEXT);
    }

    /**
     * A selected button sits on the accent container in the accent colour; otherwise it is a
     * plain button.
     */
    static void selectedButton(TextView button, boolean selected) {
        if (!selected) { button(button, false); return; }
        buttonBase(button, 44);
        button.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        fill(button, touch(shape(button.getContext(), CONTAINER, 12, false)));
        text(button, ACCENT);
    }

    /**
     * A 16dp rounded chip: selected on the accent container, otherwise outlined and muted.
     */
    static void filterChip(TextView button, boolean selected) {
        buttonBase(button, 36);
        button.setSelected(selected);
        fill(button, touch(shape(button.getContext(), selected ? CONTAINER : 0, 16, !selected)));
        text(button, selected ? ACCENT : MUTED);
    }

    /**
     * A button for an action that removes or cancels something: filled with the error colour.
     */
    static void dangerButton(TextView button) {
        buttonBase(button, 44);
        button.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        fill(button, touch(shape(button.getContext(), ERROR, 12, false)));
        bind(button, "text", () -> button.setTextColor(ThemeContrast.foreground(color(ERROR))));
    }

    /**
     * A borderless button in the accent colour with a 48dp touch height.
     */
    static void textButton(TextView button) {
        buttonBase(button, 48);
        fill(button, touch(shape(button.getContext(), 0, 12, false)));
        text(button, ACCENT);
    }

    /**
     * A bottom bar or rail destination: the tab's icon above the label on the bar and before it
     * on the rail; the active tab sits on the accent container in the accent colour.
     */
    static void nav(TextView item, String tag, boolean active, boolean rail) {
        Context context = item.getContext();
        int tone = active ? ACCENT : MUTED;
        Icon icon = new Icon(context, navIcon(tag), tone);
        item.setAllCaps(false);
        item.setStateListAnimator(null);
        item.setCompoundDrawablePadding(dp(context, rail ? 10 : 4));
        if (rail) item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        else item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
        item.setGravity(rail ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER);
        item.setTypeface(Typeface.create(Typeface.DEFAULT, active ? 700 : 500, false));
        fill(item, touch(shape(context, active ? CONTAINER : 0, 16, false)));
        text(item, tone);
    }

    private static String navIcon(String tag) {
        switch (tag) {
            case "library": return "library";
            case "updates": return "new";
            case "catalog": return "search";
            case "downloads": return "download";
            case "community": return "people";
            default: return "more";
        }
    }

    /**
     * A text field on an outlined surface, 12dp rounded, with a muted hint.
     */
    static void input(EditText input) {
        field(input, 12);
    }

    /**
     * A fully rounded search field with the search icon before the text.
     */
    static void search(EditText input) {
        field(input, 24);
        Context context = input.getContext();
        input.setCompoundDrawablePadding(dp(context, 8));
        input.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new Icon(context, "search", MUTED), null, null, null);
    }

    private static void field(EditText input, int radius) {
        Context context = input.getContext();
        fill(input, shape(context, SURFACE, radius, true));
        input.setMinHeight(dp(context, 48));
        input.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        text(input, TEXT);
        bind(input, "hint", () -> input.setHintTextColor(color(MUTED)));
    }

    /**
     * Text size that grows in proportion to the font scale, without the system's damping of
     * large sizes. Example: 14 at font scale 2 is drawn as 28sp.
     */
    @SuppressWarnings("unchecked")
    static void linearTextSize(TextView view, float size) {
        bind(view, "size", () -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size
                * view.getResources().getDisplayMetrics().density
                * view.getResources().getConfiguration().fontScale));
        Object tag = view.getTag(R.id.theme_binding);
        Runnable line = ((Map<String, Runnable>) tag).get("line");
        if (line != null) line.run();
    }

    /**
     * Line height as a multiple of the text size. Example: 14px text with 1.5 gives 21px lines.
     */
    static void lineBox(TextView view, float multiple) {
        bind(view, "line", () -> view.setLineHeight(Math.round(view.getTextSize() * multiple)));
    }

    /**
     * A two-line list row: a 15 title and a 12 muted caption 2dp below it, both without font
     * padding, in a 48dp high column padded 6dp above and below.
     */
    static void rowTypography(TextView title, TextView caption, View column) {
        Context context = title.getContext();
        title.setIncludeFontPadding(false);
        caption.setIncludeFontPadding(false);
        linearTextSize(title, 15);
        lineBox(title, 1.24f);
        linearTextSize(caption, 12);
        lineBox(caption, 1.38f);
        caption.setPadding(caption.getPaddingLeft(), dp(context, 2), caption.getPaddingRight(),
                caption.getPaddingBottom());
        column.setPadding(column.getPaddingLeft(), dp(context, 6), column.getPaddingRight(),
                dp(context, 6));
        column.setMinimumHeight(dp(context, 48));
    }

    private static int drawable(String name) {
        switch (name) {
            case "back": case "reader-exit": return R.drawable.hub_polka_back;
            case "bell": return R.drawable.hub_polka_bell;
            case "bookmark": return R.drawable.hub_polka_bookmark;
            case "chapters": return R.drawable.hub_polka_chapters;
            case "check": return R.drawable.hub_polka_check;
            case "clock": return R.drawable.hub_polka_clock;
            case "close": return R.drawable.hub_polka_close;
            case "controls": return R.drawable.hub_polka_controls;
            case "copy": return R.drawable.hub_work_copy;
            case "cover": return R.drawable.hub_polka_cover;
            case "download": case "downloads": return R.drawable.hub_polka_download;
            case "filter": return R.drawable.hub_polka_filter;
            case "folder": return R.drawable.hub_polka_folder;
            case "grid": return R.drawable.hub_polka_grid;
            case "info": return R.drawable.hub_polka_info;
            case "library": return R.drawable.hub_polka_library;
            case "link": return R.drawable.hub_polka_link;
            case "list": return R.drawable.hub_polka_list;
            case "lock": return R.drawable.hub_polka_lock;
            case "menu": return R.drawable.hub_polka_menu;
            case "more": return R.drawable.hub_polka_more;
            case "network": return R.drawable.hub_polka_network;
            case "new": return R.drawable.hub_polka_new;
            case "next": return R.drawable.hub_polka_next;
            case "paused": return R.drawable.hub_polka_paused;
            case "people": return R.drawable.hub_polka_people;
            case "play": return R.drawable.hub_polka_play;
            case "prev": case "previous": return R.drawable.hub_polka_prev;
            case "retry": return R.drawable.hub_polka_retry;
            case "search": return R.drawable.hub_polka_search;
            case "send": return R.drawable.hub_polka_send;
            case "trash": return R.drawable.hub_polka_trash;
            case "user": return R.drawable.hub_polka_user;
            case "warning": return R.drawable.hub_polka_warning;
            default: return 0;
        }
    }

    /**
     * A GradientDrawable whose fill and border are theme colours, resolved again when drawn after
     * the mode changed.
     */
    private static final class Surface extends GradientDrawable {
        final int fill, border;
        int resolved = -1;

        Surface(int fill, int border) {
            this.fill = fill;
            this.border = border;
        }

        void resolve() {
            resolved = generation;
            setColor(color(fill));
            if (border > 0) setStroke(border, color(BORDER));
        }

        @Override public void draw(Canvas canvas) {
            if (resolved != generation) resolve();
            super.draw(canvas);
        }

        /**
         * A LayerDrawable (such as the ripple around it) copies its layers through their constant
         * state when mutated; the copy stays a Surface so it keeps following the mode.
         */
        @Override public ConstantState getConstantState() {
            ConstantState state = super.getConstantState();
            float[] radii = getCornerRadii();
            float radius = getCornerRadius();
            return new ConstantState() {
                @Override public Drawable newDrawable() {
                    Surface copy = new Surface(fill, border);
                    if (radii != null) copy.setCornerRadii(radii); else copy.setCornerRadius(radius);
                    copy.resolve();
                    return copy;
                }

                @Override public int getChangingConfigurations() {
                    return state.getChangingConfigurations();
                }
            };
        }
    }

    /**
     * One of the app's named icons (the hub_polka_* drawables), 21dp, drawn in a theme colour
     * resolved at draw time. An unknown name draws nothing.
     */
    static final class Icon extends Drawable {
        final Drawable shape;
        final int color, size;
        int tinted;

        Icon(Context context, String name, int color) {
            int id = drawable(name);
            shape = id == 0 ? null : context.getDrawable(id).mutate();
            this.color = color;
            size = dp(context, 21);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        @Override public void draw(Canvas canvas) {
            if (shape == null) return;
            int value = HubTheme.color(color);
            if (value != tinted) { tinted = value; shape.setTint(value); }
            shape.setBounds(getBounds());
            shape.draw(canvas);
        }

        @Override public void setAlpha(int alpha) { if (shape != null) shape.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { if (shape != null) shape.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
