/*
 * Translates visible UI text between Russian and English at runtime. It looks each string up in
 * JSON catalogs, which are loaded once from assets, and applies optional per-key overrides that
 * are reread from a file in app storage. install attaches a throttled pre-draw listener to a
 * window root; each pass walks the view tree and rewrites text, hints and content descriptions
 * into the language picked through the platform locale manager, or into the system locale when
 * none is picked. Views set through literalText, formattedText or quantityText are remembered in
 * weak maps, so later passes skip them or render them again from their source instead of reading
 * text that was already translated. The same passes add or refresh a language row in a settings
 * list, which is found by tag or by heading.
 */
package me.zaza.reader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runtime UI translation between Russian and English text.

    Catalog entries carry a stable key, a Russian value and an English value.  Unknown text is left
    unchanged. */
final class Localization {
    /**
     * Language codes used as translation targets; value and the render paths pick Russian only for
     * RU, so any other target string gets English.
     */
    static final String RU = "ru";
    static final String EN = "en";
    /**
     * Base catalog. ensureLoaded reads it first, so an entry in a later catalog with the same key
     * or text replaces it in the lookup maps.
     */
    private static final String CATALOG = "i18n/catalog.json";
    private static final String LOC05_CATALOG = "i18n/catalog-loc05.json";
    /**
     * Resolved under the app's files directory, not assets, so it can change while the process
     * runs.
     */
    private static final String OVERRIDES = "i18n/overrides.json";
    /**
     * View tags that let injectLanguageRow find the language controls again on later passes, so it
     * updates them instead of adding a second row.
     */
    private static final String LANGUAGE_TAG = "skazka:i18n:language";
    private static final String LANGUAGE_TITLE_TAG = "skazka:i18n:language-title";
    private static final String LANGUAGE_SUMMARY_TAG = "skazka:i18n:language-summary";

    /**
     * Exact whole-line lookup in both directions. A line already shown in English is still found
     * when switching back to Russian, because either map can return its entry.
     */
    private static final Map<String, Entry> RU_EXACT = new HashMap<>();
    private static final Map<String, Entry> EN_EXACT = new HashMap<>();
    /**
     * Every entry by key, including keyOnly entries; used by keyText through keyValue.
     */
    private static final Map<String, Entry> BY_KEY = new HashMap<>();
    /**
     * Prefix entries, sorted longest first by ensureLoaded so that the first match is the most
     * specific.
     */
    private static final List<Entry> PREFIXES = new ArrayList<>();
    /**
     * All entries in load order, including keyOnly and prefix entries, and including duplicates
     * across catalogs.
     */
    private static final List<Entry> ALL = new ArrayList<>();
    /**
     * Per-key replacement values from the overrides file; copy stores only non-blank values.
     */
    private static final Map<String, String> RU_OVERRIDE = new HashMap<>();
    private static final Map<String, String> EN_OVERRIDE = new HashMap<>();
    /**
     * Weak keys let a detached root and its hook be collected. This works only because RootHook
     * refers to its root weakly as well.
     */
    private static final Map<View, RootHook> HOOKS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A view sits in at most one of these three maps; each setter removes it from the other two
     * before adding it.
     */
    private static final Map<TextView, Boolean> LITERAL_TEXT =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TextView, Formatted> FORMATTED_TEXT =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TextView, Quantity> QUANTITY_TEXT =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Read and written only while holding the Localization.class lock.
     */
    private static boolean loaded;
    /**
     * overrideCheck is the wall-clock time of the last file check. overrideModified is the last
     * seen modification time, or -1 if the file was absent; its initial value differs from both,
     * so the first check always loads or clears the overrides.
     */
    private static long overrideCheck, overrideModified = Long.MIN_VALUE;

    private Localization() {
    }

    /**
     * If the decor view already has a hook, only the hook's activity reference is replaced and no
     * pass is posted. Otherwise the hook is registered and a first pass is queued.
     */
    static void install(Activity activity) {
        if (activity == null || activity.getWindow() == null)
            return;
        View root = activity.getWindow().getDecorView();
        // The check and the put happen under one lock, so two concurrent calls cannot register two
        // listeners on the same root.
        synchronized (HOOKS) {
            RootHook existing = HOOKS.get(root);
            if (existing != null) {
                existing.activity(activity);
                return;
            }
            RootHook created = new RootHook(root, activity);
            HOOKS.put(root, created);
            root.getViewTreeObserver().addOnPreDrawListener(created);
        }
        // Posted to the view's queue so that the first pass runs on a later message-loop turn,
        // after the calling code has finished building its views.
        root.post(() -> {
            injectLanguageRow(activity, root);
            translateTree(root);
        });
    }

    /** Installs the pre-draw translation hook on a standalone root such as a dialog window. */
    static void install(View root) {
        if (root == null)
            return;
        synchronized (HOOKS) {
            // A hook created here has no activity, so its passes translate text but never inject a
            // language row.
            if (HOOKS.containsKey(root))
                return;
            RootHook created = new RootHook(root, null);
            HOOKS.put(root, created);
            root.getViewTreeObserver().addOnPreDrawListener(created);
        }
        root.post(() -> translateTree(root));
    }

    /**
     * A LinkageError, raised where the locale manager class cannot be resolved, is treated like an
     * empty list, meaning that the app follows the system.
     */
    private static LocaleList appLocales(Context context) {
        try {
            return Api33.locales(context);
        } catch (LinkageError ignored) {
            return LocaleList.getEmptyLocaleList();
        }
    }

    /**
     * An app-level locale wins; otherwise the first configuration locale is used. Example: no app
     * locale and system de-DE gives "en"; any failure gives RU.
     */
    static String effectiveLanguage(Context context) {
        try {
            LocaleList locales = appLocales(context);
            Locale first = !locales.isEmpty() ? locales.get(0)
                    : context.getResources().getConfiguration().getLocales().get(0);
            return RU.equals(first.getLanguage()) ? RU : EN;
        } catch (Exception ignored) {
            return RU;
        }
    }

    /**
     * Returns "" when the app follows the system; otherwise the language of the first app locale,
     * which may be neither ru nor en.
     */
    static String explicitLanguage(Context context) {
        try {
            LocaleList locales = appLocales(context);
            return locales.isEmpty() ? "" : locales.get(0).getLanguage();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only the system option is translated. The language names always stay in their own language,
     * so a user can find theirs either way.
     */
    static String languageSummary(Context context) {
        String language = explicitLanguage(context);
        if (language.isEmpty())
            return text(context, "Системный язык");
        return RU.equals(language) ? "Русский" : "English";
    }

    static void showLanguagePicker(Activity activity) {
        String current = explicitLanguage(activity);
        // Index 0 means the system language, 1 Russian and 2 English, matching the order of labels
        // below.
        int selected = current.isEmpty() ? 0 : RU.equals(current) ? 1 : 2;
        String[] labels = {
                text(activity, "Системный язык"),
                "Русский",
                "English"
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(text(activity, "Язык приложения"))
                .setSingleChoiceItems(labels, selected, (sheet, which) -> {
                    try {
                        // Choice 0 clears the app locales, so effectiveLanguage falls back to the
                        // configuration locale.
                        Api33.set(activity, which == 0 ? LocaleList.getEmptyLocaleList()
                                : LocaleList.forLanguageTags(which == 1 ? RU : EN));
                    } catch (LinkageError ignored) {
                        // Where the locale manager is unavailable nothing can be stored, so the
                        // user is told that the system language stays in use.
                        Toast.makeText(activity,
                                text(activity, "Используется системный язык"), Toast.LENGTH_SHORT).show();
                    }
                    sheet.dismiss();
                })
                .setNegativeButton(text(activity, "Отмена"), null)
                .create();
        // The dialog is a separate window, so the activity pre-draw hook cannot reach its controls.
        dialog.setOnShowListener(ignored -> {
            // The decor view exists only once the dialog is showing, so the hook is installed from
            // the show listener.
            if (dialog.getWindow() != null)
                install(dialog.getWindow().getDecorView());
        });
        dialog.show();
    }

    /**
     * A null CharSequence is turned into "" before the String overload runs.
     */
    static String text(Context context, CharSequence source) {
        return text(context, source == null ? "" : source.toString());
    }

    /**
     * Empty or null input returns early, without loading catalogs. The override refresh may be
     * skipped by its 5-second throttle.
     */
    static String text(Context context, String source) {
        if (source == null || source.isEmpty())
            return source == null ? "" : source;
        ensureLoaded(context);
        refreshOverrides(context);
        return translated(effectiveLanguage(context), source);
    }

    private static String translated(String target, CharSequence source) {
        return translated(target, source == null ? "" : source.toString());
    }

    /**
     * Each line is translated on its own. The -1 limit keeps trailing empty parts, so "A\n" still
     * becomes two lines and the newline count is preserved.
     */
    private static String translated(String target, String source) {
        if (source.indexOf('\n') >= 0) {
            String[] parts = source.split("\\n", -1);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0)
                    out.append('\n');
                out.append(line(target, parts[i]));
            }
            return out.toString();
        }
        return line(target, source);
    }

    /**
     * A trailing two-space chevron is removed, the rest is translated and the chevron is added
     * back. If the base is unchanged, the original source is returned as is.
     */
    private static String line(String target, String source) {
        if (source.endsWith("  ›")) {
            String base = source.substring(0, source.length() - 3);
            String translated = line(target, base);
            return !translated.equals(base) ? translated + "  ›" : source;
        }
        // The Russian map is tried before the English one, so text that appears in both maps
        // resolves to the entry keyed by its Russian form.
        Entry exact = RU_EXACT.get(source);
        if (exact == null)
            exact = EN_EXACT.get(source);
        if (exact != null)
            return value(target, exact);

        String prefix = null;
        Entry matchedEntry = null;
        // Because of the longest-first sort, a 14-character prefix is tried before a 6-character
        // one that it starts with. The first hit stops the scan.
        for (Entry entry : PREFIXES) {
            if (source.startsWith(entry.ru))
                prefix = entry.ru;
            else if (source.startsWith(entry.en))
                prefix = entry.en;
            else
                continue;
            matchedEntry = entry;
            break;
        }
        if (prefix != null) {
            // Only the fixed Russian fragments below are translated, and only toward English.
            // Toward Russian, the remainder after the prefix is kept as it is.
            String rest = source.substring(prefix.length());
            if (EN.equals(target))
                rest = rest
                        .replace(" не подключён", " not connected")
                        .replace(" подключён", " connected")
                        .replace(" из ", " of ")
                        .replace(" глава ", " chapter ")
                        .replaceAll(" глав(?!\\p{IsCyrillic})", " chapters")
                        .replace(" стр. ", " p. ")
                        .replace(" · дочитано", " · finished")
                        .replace(" · завершён", " · complete")
                        .replace(" · ошибок: ", " · errors: ")
                        .replace(" · сохранено ", " · saved ")
                        .replace("/с", "/s")
                        .replace(" · конфликтов: ", " · conflicts: ")
                        .replace(" · скачиваются: ", " · downloading: ")
                        .replace(" · без изменений: ", " · unchanged: ")
                        .replace(" · закладки аккаунта: ", " · account bookmarks: ")
                        .replace(" · позиции аккаунта: ", " · account positions: ")
                        .replace(" · неподдерживаемых: ", " · unsupported: ")
                        .replace(" · ошибок разбора: ", " · parse errors: ");
            // The prefix part goes through value, so an override for the entry's key applies here
            // too.
            return value(target, matchedEntry) + rest;
        }
        // A few English-only rewrites for strings that are not matched by any exact or prefix
        // entry above.
        if (EN.equals(target)) {
            String suffix = " · чтение на сайте";
            if (source.endsWith(suffix))
                return source.substring(0, source.length() - suffix.length()) + " · reading on website";
            if (source.equals("Skazka Hub · настройки"))
                return "Skazka Hub · settings";
            if (source.equals("Skazka Hub · аккаунт Skazka"))
                return "Skazka Hub · Skazka account";
        }
        return source;
    }

    /**
     * A non-blank override for the target language wins; a missing or whitespace-only override
     * falls back to the catalog text.
     */
    private static String value(String target, Entry entry) {
        Map<String, String> overrides = RU.equals(target) ? RU_OVERRIDE : EN_OVERRIDE;
        String override = overrides.get(entry.key);
        if (override != null && !override.trim().isEmpty())
            return override;
        return RU.equals(target) ? entry.ru : entry.en;
    }

    /**
     * The target language is computed once and passed down, so one pass never mixes languages.
     */
    static void translateTree(View root) {
        if (root == null)
            return;
        Context context = root.getContext();
        ensureLoaded(context);
        refreshOverrides(context);
        translateTree(root, effectiveLanguage(context));
    }

    /**
     * The view keeps this exact text on every later pass. Its hint and content description are
     * still translated.
     */
    static void literalText(TextView view, CharSequence text) {
        QUANTITY_TEXT.remove(view);
        FORMATTED_TEXT.remove(view);
        LITERAL_TEXT.put(view, Boolean.TRUE);
        view.setText(text);
    }

    /** Wraps text that is translated when it is used as a value of {@link #formattedText}. */
    static Object uiLabel(String value) {
        return new UiLabel(value);
    }

    /** Renders the catalog value for a key and keeps it bound for later translation passes. */
    static void keyText(TextView view, String key) {
        // The "{key}" template with a single UiKey makes keyBound true. translateTree then
        // rebuilds the content description from the key on each pass instead of translating it as
        // text.
        formattedText(view, "{key}", "key", new UiKey(key));
        view.setContentDescription(view.getText());
    }

    /**
     * An unknown key renders as the key itself.
     */
    private static String keyValue(String language, String key) {
        Entry entry = BY_KEY.get(key);
        return entry != null ? value(language, entry) : key;
    }

    /** Renders a sentence template whose named values are reordered by the target language. */
    static void formattedText(TextView view, String template, Object... namedValues) {
        // The template is looked up as ordinary catalog text first, and then the placeholders are
        // filled. A catalog pair such as "{n} из {total}" / "{total}: {n}" therefore places the
        // values in each language's order.
        ensureLoaded(view.getContext());
        refreshOverrides(view.getContext());
        Formatted formatted = new Formatted(template, namedValues);
        QUANTITY_TEXT.remove(view);
        LITERAL_TEXT.remove(view);
        FORMATTED_TEXT.put(view, formatted);
        setText(view, formatted.render(effectiveLanguage(view.getContext())));
    }

    /** Renders an Android plural through resources for the app-selected language. */
    static void quantityText(TextView view, int resource, int count) {
        // Replaces any literal or template binding, so later passes render the plural again for
        // the current language.
        Quantity quantity = new Quantity(resource, count);
        FORMATTED_TEXT.remove(view);
        LITERAL_TEXT.remove(view);
        QUANTITY_TEXT.put(view, quantity);
        setText(view, quantity.render(view, effectiveLanguage(view.getContext())));
    }

    /**
     * EditText is tested first because it is also a TextView. Only its hint is translated, never
     * the typed content.
     */
    private static void translateTree(View view, String target) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            CharSequence hint = editText.getHint();
            if (hint != null)
                setHint(editText, translated(target, hint));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence current = text.getText();
            Quantity quantity = QUANTITY_TEXT.get(text);
            Formatted formatted = FORMATTED_TEXT.get(text);
            // Precedence is quantity, then template, then plain text. Plain text is translated
            // from what is currently shown, which works in both directions because the exact
            // lookups accept either language.
            if (quantity != null)
                setText(text, quantity.render(text, target));
            else if (formatted != null)
                setText(text, formatted.render(target));
            else if (current != null && !LITERAL_TEXT.containsKey(text))
                setText(text, translated(target, current));
            CharSequence hint = text.getHint();
            if (hint != null)
                setHint(text, translated(target, hint));
        }

        CharSequence description = view.getContentDescription();
        Formatted descriptionTemplate = view instanceof TextView
                ? FORMATTED_TEXT.get((TextView) view) : null;
        // Key-bound descriptions are rendered again from the key; any other description is
        // translated like text.
        if (descriptionTemplate != null && descriptionTemplate.keyBound()) {
            String rendered = descriptionTemplate.render(target);
            // Assigned only when it differs, to avoid redundant accessibility updates on every
            // pass.
            if (description == null || !rendered.contentEquals(description))
                view.setContentDescription(rendered);
        } else if (description != null) {
            String translatedDescription = translated(target, description);
            if (!translatedDescription.contentEquals(description))
                view.setContentDescription(translatedDescription);
        }

        // Children are visited depth-first, so the recursion depth equals the depth of the view
        // tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                translateTree(group.getChildAt(i), target);
        }
    }

    /** Sets the text only when it differs, so unchanged passes do not trigger a relayout. */
    private static void setText(TextView view, String value) {
        // contentEquals compares characters only, so styled text whose characters are unchanged
        // keeps its spans.
        if (!value.contentEquals(view.getText()))
            view.setText(value);
    }

    /** Internal equivalent of {@link #setText(TextView, String)} for hint properties. */
    private static void setHint(TextView view, String value) {
        CharSequence hint = view.getHint();
        if (hint == null || !value.contentEquals(hint))
            view.setHint(value);
    }

    /** Pre-draw listener that translates its root at most once every 250 ms; passes requested in
        between are deferred to a single delayed run. */
    private static final class RootHook implements ViewTreeObserver.OnPreDrawListener {
        /**
         * Both references are weak. A strong root reference here would keep the WeakHashMap key
         * reachable, and the hook would never be released.
         */
        final WeakReference<View> root;
        WeakReference<Activity> activity;
        /**
         * A single Runnable instance, so that removeCallbacks can cancel the exact run that was
         * posted.
         */
        final Runnable deferred = this::applyDeferred;
        /**
         * Uptime of the last completed pass. It starts at 0, so the first frame passes at once.
         */
        long lastPass;
        boolean pending;

        RootHook(View root, Activity activity) {
            this.root = new WeakReference<>(root);
            this.activity = new WeakReference<>(activity);
        }

        void activity(Activity value) {
            activity = new WeakReference<>(value);
        }

        /**
         * The language row is touched only while the activity is alive; translation runs in any
         * case.
         */
        void apply(View value) {
            Activity owning = activity.get();
            if (owning != null && !owning.isFinishing() && !owning.isDestroyed())
                injectLanguageRow(owning, value);
            translateTree(value);
        }

        /**
         * A root that has been detached is skipped, and lastPass is then left unchanged.
         */
        void applyDeferred() {
            pending = false;
            View value = root.get();
            if (value != null && value.isAttachedToWindow()) {
                lastPass = SystemClock.uptimeMillis();
                apply(value);
            }
        }

        /**
         * Always returns true, so drawing is never cancelled. Example: lastPass 1000 and now 1100
         * give a delay of 150, so one run is posted for about 1250; later frames see pending and
         * add nothing more.
         */
        @Override public boolean onPreDraw() {
            View value = root.get();
            if (value == null)
                return true;
            long now = SystemClock.uptimeMillis();
            long delay = 250 - (now - lastPass);
            if (delay > 0) {
                if (!pending) {
                    pending = true;
                    value.postDelayed(deferred, delay);
                }
                return true;
            }
            // This pass runs now, so any queued run is redundant.
            value.removeCallbacks(deferred);
            pending = false;
            lastPass = now;
            apply(value);
            return true;
        }
    }

    /** Cached plural realization for the last rendered language. */
    private static final class Quantity {
        /**
         * language starts null, so the first render always resolves the string.
         */
        final int resource;
        final int count;
        String language;
        String value;

        Quantity(int resource, int count) {
            this.resource = resource;
            this.count = count;
        }

        String render(TextView view, String target) {
            if (!target.equals(language)) {
                // A copied configuration carrying the target locale selects that language's plural
                // rules and strings, whatever the context's own locale is. count is passed both as
                // the quantity and as the format argument.
                Configuration configuration =
                        new Configuration(view.getResources().getConfiguration());
                configuration.setLocales(LocaleList.forLanguageTags(target));
                value = view.getContext().createConfigurationContext(configuration)
                        .getResources()
                        .getQuantityString(resource, count, count);
                language = target;
            }
            return value;
        }
    }

    /** Template with named values, rendered again for each target language. */
    private static final class Formatted {
        final String template;
        final Object[] arguments;

        Formatted(String template, Object[] namedValues) {
            // Values must come in name/value pairs; for example ("n", 3, "title", uiLabel(x)) has
            // length 4 and passes, while length 3 throws.
            if ((namedValues.length & 1) != 0)
                throw new IllegalArgumentException("UI format requires named value pairs");
            for (int i = 0; i < namedValues.length; i += 2) {
                // Names must be Strings. A value may be null (rendered as ""), a String, a Number,
                // a UiLabel or a UiKey; any other type throws.
                if (!(namedValues[i] instanceof String) || (namedValues[i + 1] != null
                        && !(namedValues[i + 1] instanceof String)
                        && !(namedValues[i + 1] instanceof Number)
                        && !(namedValues[i + 1] instanceof UiLabel)
                        && !(namedValues[i + 1] instanceof UiKey)))
                    throw new IllegalArgumentException("UI format accepts only scalar values and UI labels");
            }
            this.template = template;
            // The array is cloned, so later writes to the caller's array do not change what
            // re-renders show.
            this.arguments = namedValues.clone();
        }

        boolean keyBound() {
            return "{key}".equals(template) && arguments.length == 2 && arguments[1] instanceof UiKey;
        }

        String render(String target) {
            // The translated template is filled pair by pair. A UiKey resolves through the catalog
            // and overrides, a UiLabel through text lookup, and anything else through
            // String.valueOf. Example: "{a} · {b}" with a→5 and b→UiLabel("Отмена") gives "5 · "
            // followed by the catalog form of "Отмена".
            String value = translated(target, template);
            for (int i = 0; i < arguments.length; i += 2) {
                Object argument = arguments[i + 1];
                String text = argument instanceof UiKey
                        ? keyValue(target, ((UiKey) argument).key)
                        : argument instanceof UiLabel
                        ? translated(target, ((UiLabel) argument).value)
                        : argument == null ? "" : String.valueOf(argument);
                value = value.replace("{" + arguments[i] + "}", text);
            }
            return value;
        }
    }

    /** Translatable static text passed through {@link #formattedText}. */
    private static final class UiLabel {
        final String value;

        UiLabel(String value) {
            // A null label becomes "", so render never appends "null".
            this.value = value == null ? "" : value;
        }
    }

    /** Catalog key resolved against the current catalog and overrides on every render. */
    private static final class UiKey {
        final String key;

        UiKey(String key) {
            this.key = key;
        }
    }

    /**
     * A prefix entry matches at the start of a line, and the remainder is appended after its
     * translation.
     */
    private static final class Entry {
        final String key;
        final String ru;
        final String en;
        final boolean prefix;

        Entry(String key, String ru, String en, boolean prefix) {
            this.key = key;
            this.ru = ru;
            this.en = en;
            this.prefix = prefix;
        }
    }

    /**
     * The load runs once per process, under the class lock. A catalog that fails to load adds
     * nothing, and loaded is still set, so it is not retried.
     */
    private static void ensureLoaded(Context context) {
        synchronized (Localization.class) {
            if (loaded)
                return;
            loadCatalog(context, CATALOG);
            loadCatalog(context, LOC05_CATALOG);
            loadCatalog(context, "i18n/catalog-hub-ui.json");
            loadCatalog(context, "i18n/catalog-profile.json");
            loadCatalog(context, "i18n/catalog-notifications.json");
            // Entries are sorted descending by the longer of their two texts. An entry with ru
            // length 10 and en length 14 sorts as 14.
            PREFIXES.sort((a, b) ->
                    Integer.compare(Math.max(b.ru.length(), b.en.length()),
                            Math.max(a.ru.length(), a.en.length())));
            loaded = true;
        }
    }

    /**
     * keyOnly entries are reachable only by key (keyText, valueForKey, suggestionKeys) and never
     * by text matching. A parse failure part way through keeps the entries already added.
     */
    private static void loadCatalog(Context context, String path) {
        try (InputStream input = context.getAssets().open(path)) {
            JSONObject root = new JSONObject(read(input));
            JSONArray entries = root.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject value = entries.getJSONObject(i);
                Entry entry = new Entry(value.getString("key"), value.getString("ru"),
                        value.getString("en"), value.optBoolean("prefix"));
                ALL.add(entry);
                BY_KEY.put(entry.key, entry);
                if (!value.optBoolean("keyOnly")) {
                    if (entry.prefix)
                        PREFIXES.add(entry);
                    else {
                        RU_EXACT.put(entry.ru, entry);
                        EN_EXACT.put(entry.en, entry);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks run at most once every 5 s of wall-clock time, and the file is reread only when its
     * modification time changes. A deleted file gives -1, so both maps are cleared and stay empty.
     */
    private static void refreshOverrides(Context context) {
        long now = System.currentTimeMillis();
        synchronized (Localization.class) {
            // For example, 3000 ms since the last check skips the check. A clock set backwards
            // gives a negative gap and also skips until 5 s have passed.
            if (now - overrideCheck < 5000)
                return;
            overrideCheck = now;
            File file = new File(context.getFilesDir(), OVERRIDES);
            long modified = file.isFile() ? file.lastModified() : -1;
            if (modified == overrideModified)
                return;
            overrideModified = modified;
            RU_OVERRIDE.clear();
            EN_OVERRIDE.clear();
            if (!file.isFile())
                return;
            try (InputStream input = new FileInputStream(file)) {
                JSONObject root = new JSONObject(read(input));
                copy(root.optJSONObject("ru"), RU_OVERRIDE);
                copy(root.optJSONObject("en"), EN_OVERRIDE);
            } catch (Exception ignored) {
                // A corrupt override file leaves only the bundled catalogs in use.
                RU_OVERRIDE.clear();
                EN_OVERRIDE.clear();
            }
        }
    }

    /**
     * Blank values are not stored, so clearing a value in the file brings back the catalog text.
     * Non-string JSON values are stored as their text form.
     */
    private static void copy(JSONObject source, Map<String, String> target) {
        if (source == null)
            return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = source.optString(key, "");
            if (!value.trim().isEmpty())
                target.put(key, value);
        }
    }

    /**
     * Prefix entries are excluded because their text is only the start of a line. keyOnly entries
     * are included. The list is sorted alphabetically.
     */
    static List<String> suggestionKeys(Context context) {
        ensureLoaded(context);
        List<String> keys = new ArrayList<>();
        for (Entry entry : BY_KEY.values())
            if (!entry.prefix)
                keys.add(entry.key);
        Collections.sort(keys);
        return keys;
    }

    /**
     * Uses the entry held by key, which is the last one loaded with it. An unknown key returns "",
     * not the key itself.
     */
    static String valueForKey(Context context, String key, String target) {
        ensureLoaded(context);
        refreshOverrides(context);
        Entry entry = BY_KEY.get(key);
        if (entry != null) {
            String override = RU.equals(target) ? RU_OVERRIDE.get(key) : EN_OVERRIDE.get(key);
            return override != null && !override.trim().isEmpty() ? override
                    : RU.equals(target) ? entry.ru : entry.en;
        }
        return "";
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0)
            output.write(buffer, 0, count);
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Expects the returned summary view to sit in a LinearLayout whose first child is the title,
     * inside the row view. The three tags let injectLanguageRow refresh this row later instead of
     * adding another.
     */
    static void languageRow(MainActivity activity, LinearLayout parent) {
        TextView summary = activity.library.navigationRow(parent,
                text(activity, "Язык приложения"),
                languageSummary(activity),
                () -> showLanguagePicker(activity));
        summary.setTag(LANGUAGE_SUMMARY_TAG);
        LinearLayout content = (LinearLayout) summary.getParent();
        ((TextView) content.getChildAt(0)).setTag(LANGUAGE_TITLE_TAG);
        ((View) content.getParent()).setTag(LANGUAGE_TAG);
    }

    /** Compact language control: a heading followed by one button per language. */
    static void compactLanguageRow(MainActivity activity, LinearLayout parent) {
        LibraryUi ui = activity.library;
        TextView heading = ui.text(text(activity, "Язык"), 19, -1182990);
        heading.setTag("hub:language-heading");
        heading.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        heading.setIncludeFontPadding(false);
        heading.setLineHeight(Math.round(heading.getTextSize() * 1.24f));
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setMinimumHeight(ui.dp(42));
        heading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = ui.dp(12);
        parent.addView(heading, headingParams);
        HubActionRow row = new HubActionRow(activity);
        row.setTag(LANGUAGE_TAG);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = ui.dp(12);
        parent.addView(row, rowParams);
        String[] labels = {"Русский", "English"};
        String[] tags = {RU, EN};
        // The Russian button is added first and English second; injectLanguageRow relies on this
        // order by treating index 0 as RU.
        for (int j = 0; j < labels.length; j++) {
            String tag = tags[j];
            Button option = new Button(activity);
            // Literal text, so translation passes never rename a language.
            literalText(option, labels[j]);
            HubTheme.selectedButton(option, tag.equals(effectiveLanguage(activity)));
            option.setOnClickListener(v -> {
                try {
                    // A tap applies that language directly. Where the locale manager is
                    // unavailable, the full picker opens instead, which then reports that the
                    // system language stays in use.
                    Api33.set(activity, LocaleList.forLanguageTags(tag));
                } catch (LinkageError ignored) {
                    showLanguagePicker(activity);
                }
            });
            // A long press opens the full picker, which also offers the system option.
            option.setOnLongClickListener(v -> { showLanguagePicker(activity); return true; });
            row.addView(option, new ViewGroup.LayoutParams(-2, -2));
        }
    }

    /** Adds the system-backed language entry to existing hub settings without replacing its layout. */
    private static void injectLanguageRow(Activity activity, View root) {
        // There are three cases: refresh the selection of compact buttons, refresh the texts of an
        // existing full row, or build a new row.
        LinearLayout list = findSettingsList(root);
        if (list == null)
            return;
        View compact = findTag(list, LANGUAGE_TAG);
        TextView summary = findTaggedText(list, LANGUAGE_SUMMARY_TAG);
        if (compact instanceof HubActionRow) {
            HubActionRow row = (HubActionRow) compact;
            // Only Button children are considered; index 0 means RU and any other index means EN.
            for (int i = 0; i < row.getChildCount(); i++) {
                if (!(row.getChildAt(i) instanceof Button)) continue;
                Button option = (Button) row.getChildAt(i);
                boolean selected = (i == 0 ? RU : EN).equals(effectiveLanguage(activity));
                if (option.isSelected() != selected) HubTheme.selectedButton(option, selected);
            }
            return;
        }
        // An existing full row has its title and summary refreshed for the current language. A
        // Button row holds its title, with the chevron, as its own text.
        if (compact != null && summary != null) {
            if (compact instanceof Button)
                setText((TextView) compact, text(activity, "Язык приложения") + "  ›");
            else {
                TextView title = findTaggedText(list, LANGUAGE_TITLE_TAG);
                if (title != null)
                    setText(title, text(activity, "Язык приложения"));
            }
            setText(summary, languageSummary(activity));
            return;
        }

        // Density converts dp to pixels; at density 2.0 the horizontal padding is 28 px and the
        // minimum height is 96 px.
        float density = activity.getResources().getDisplayMetrics().density;
        int horizontal = (int) (14 * density);
        int vertical = (int) (8 * density);
        Button row = new Button(activity);
        row.setTag(LANGUAGE_TAG);
        row.setText(text(activity, "Язык приложения") + "  ›");
        row.setAllCaps(false);
        row.setTextSize(15);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setPadding(horizontal, vertical, horizontal, vertical);
        row.setMinHeight((int) (48 * density));
        HubTheme.text(row, -1182990);
        HubTheme.button(row, false);
        row.setOnClickListener(v -> showLanguagePicker(activity));

        TextView subtitle = new TextView(activity);
        subtitle.setTag(LANGUAGE_SUMMARY_TAG);
        subtitle.setText(languageSummary(activity));
        subtitle.setTextSize(14);
        HubTheme.text(subtitle, -6114628);
        subtitle.setPadding(0, (int) (5 * density), 0, (int) (9 * density));

        // The row goes at index 2, or at the end when the list has fewer than two children, and
        // the subtitle follows directly after it.
        int index = Math.min(2, list.getChildCount());
        list.addView(row, index, new LinearLayout.LayoutParams(-1, -2));
        list.addView(subtitle, index + 1, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The first match in a depth-first search is used: a LinearLayout tagged as the settings root,
     * or a ScrollView whose LinearLayout child shows a settings heading.
     */
    private static LinearLayout findSettingsList(View view) {
        if (view instanceof LinearLayout
                && "hub:settings-root".equals(view.getTag()))
            return (LinearLayout) view;
        if (view instanceof ScrollView) {
            ScrollView scroll = (ScrollView) view;
            if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
                LinearLayout child = (LinearLayout) scroll.getChildAt(0);
                if (hasSettingsHeading(child)) return child;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = findSettingsList(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Matches either language's heading. At each level only the first three children are searched,
     * so a heading lower down is not found.
     */
    private static boolean hasSettingsHeading(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if ("Настройки".equals(text) || "Settings".equals(text))
                return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = Math.min(group.getChildCount(), 3); i < count; i++)
                if (hasSettingsHeading(group.getChildAt(i)))
                    return true;
        }
        return false;
    }

    private static Button findTaggedButton(ViewGroup root, String tag) {
        View view = findTag(root, tag);
        return view instanceof Button ? (Button) view : null;
    }

    private static TextView findTaggedText(ViewGroup root, String tag) {
        View view = findTag(root, tag);
        return view instanceof TextView ? (TextView) view : null;
    }

    /**
     * Pre-order depth-first search; the first view whose tag equals the given tag is returned.
     */
    private static View findTag(View view, String tag) {
        if (tag.equals(view.getTag()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTag(group.getChildAt(i), tag);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * LocaleManager is referenced only in this class, so it is resolved only when these methods
     * run; callers catch the LinkageError raised where it is missing.
     */
    @TargetApi(33)
    private static final class Api33 {
        static LocaleList locales(Context context) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            // A missing service gives an empty list, which callers treat as following the system.
            return manager == null ? LocaleList.getEmptyLocaleList() : manager.getApplicationLocales();
        }

        static void set(Activity activity, LocaleList locales) {
            LocaleManager manager = activity.getSystemService(LocaleManager.class);
            // Without the service the call does nothing.
            if (manager != null)
                manager.setApplicationLocales(locales);
        }
    }
}
