/*
 * Builds the Community section of the reader app as screens that are created in code and drawn
 * from JSON responses. Most screens go through page(), which shows any cached response first, then
 * reads a fresh one on HubCommunityClient.IO and redraws on the UI thread. Late results are
 * dropped if the screen generation or the signed-in owner has changed since the screen opened.
 * Every change the user makes is written as a JSON body with a "domain" and an optional "action"
 * and passed to command(), which puts it in the outbox and starts a flush. Scroll positions are
 * kept per owner and query in a shared map, and profile, wallet and label helpers are passed on to
 * HubCommunityProfileUi.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the Community controller for the activity. Its screen fields
 * (screenOwner, screenQuery, currentScreen) describe only the screen drawn most recently, so each
 * screen-building method overwrites them through screen().
 */
class HubCommunityUi {
    /**
     * Callback used by page() to fill the content container from a response; it may throw, and
     * draw() turns any exception into an error label with a retry action.
     */
    interface Render { void draw(LinearLayout target, JSONObject value) throws Exception; }
    /**
     * Single-value callback shared by text entries, choosers, toggles and the person picker; each
     * call receives the newest value.
     */
    interface Edit { void change(String value); }

    final MainActivity a;
    final LibraryUi ui;
    final HubCommunityProfileUi profileUi;
    /**
     * Parent used by posts(workId, clubId). It is read when that call is made, so callers set it
     * just before opening a feed or a discussion.
     */
    Runnable back;
    /**
     * Owner id captured when the current screen was built; an empty string means nobody is signed
     * in. Account-dependent buttons and command() check it.
     */
    String screenOwner = "";
    /**
     * Query of the current page; empty for form screens built only by screen(), which turns off
     * scroll saving and restoring for them.
     */
    String screenQuery = "";
    LinearLayout currentScreen;
    /**
     * Scroll offsets keyed by owner and query joined with a newline, so the same query seen by two
     * accounts keeps two positions. Entries are overwritten and never removed.
     */
    final Map<String, Integer> positions = new HashMap<>();

    HubCommunityUi(MainActivity owner) {
        // Back navigation starts at the library home until a Community entry point replaces it.
        a = owner; ui = owner.library; back = ui::home;
        profileUi = new HubCommunityProfileUi(this);
    }

    /**
     * Saves the vertical offset only when the screen sits directly inside a ScrollView and belongs
     * to a page with a query. Form screens have an empty query and are never saved.
     */
    void remember() {
        if (currentScreen == null || !(currentScreen.getParent() instanceof ScrollView) || screenQuery.isEmpty()) return;
        positions.put(screenOwner + "\n" + screenQuery, ((ScrollView)currentScreen.getParent()).getScrollY());
    }

    /**
     * Reads the saved offset for the same owner and query, or 0 if none exists. The scroll is
     * posted so it runs after the new views have been laid out; scrolling at once would be limited
     * by the height of the old content.
     */
    void restore() {
        if (currentScreen == null || !(currentScreen.getParent() instanceof ScrollView) || screenQuery.isEmpty()) return;
        ScrollView scroll = (ScrollView)currentScreen.getParent();
        int position = positions.getOrDefault(screenOwner + "\n" + screenQuery, 0); scroll.post(() -> scroll.scrollTo(0, position));
    }

    String tr(String ru, String en) {
        // Chooses the Russian text only when the effective language is exactly "ru"; any other
        // language gets the English text.
        return "ru".equals(Localization.effectiveLanguage(a)) ? ru : en;
    }

    /**
     * Order matters: remember() has to run while screenQuery still names the previous page, and
     * only after that is the query cleared. The back handler saves this screen's position before
     * calling the parent, and a null parent leaves the screen with no back action.
     */
    LinearLayout screen(String title, Runnable parent) {
        remember(); screenQuery = ""; screenOwner = HubCommunityClient.owner(a); currentScreen = ui.screen(title, ""); ui.setBack(parent == null ? null : () -> { remember(); parent.run(); }); return currentScreen;
    }

    /**
     * Section heading at 19sp in bold, marked as an accessibility heading, with 16dp above and 8dp
     * below.
     */
    void heading(LinearLayout target, String ru, String en) {
        TextView value = ui.text(tr(ru, en), 19, 0xffedf2f2); value.setTypeface(null, Typeface.BOLD);
        value.setAccessibilityHeading(true); value.setPadding(0, ui.dp(16), 0, ui.dp(8)); target.addView(value);
    }

    /**
     * Builds the Community hub with no parent screen. The Feed row sets back to this hub first
     * because posts("", "") takes its parent from that field. The sign-in prompt is added only
     * when screen() found no owner.
     */
    void home() {
        LinearLayout section = screen(tr("Сообщество", "Community"), null); a.selectTab("community");
        heading(section, "Общение", "Conversations");
        ui.navigationRow(section, tr("Лента", "Feed"), tr("Публикации ваших подписок", "Posts from people you follow"), () -> { back = this::home; posts("", ""); });
        ui.navigationRow(section, tr("Люди", "People"), tr("Публичные профили", "Public profiles"), this::people);
        ui.navigationRow(section, tr("Клубы", "Clubs"), tr("Обсуждения и совместное чтение", "Discussions and shared reading"), this::clubs);
        ui.navigationRow(section, tr("Сообщения", "Messages"), tr("Диалоги и исходящие", "Conversations and outbox"), this::dialogs);
        heading(section, "Подборки", "Selections");
        ui.navigationRow(section, tr("Подборки", "Selections"), tr("Опубликованные коллекции и порядки чтения", "Published collections and reading orders"), () -> collections(this::home));
        ui.navigationRow(section, tr("Автоподборки и условия", "Automatic collections and conditions"), tr("Правила и дата обновления", "Rules and update dates"), this::rules);
        heading(section, "Активность и вклад", "Activity and contributions");
        ui.navigationRow(section, tr("Рейтинги", "Leaderboards"), tr("Активность и подтверждённый вклад", "Activity and verified contributions"), () -> leaderboard("contribution", "all"));
        ui.navigationRow(section, tr("Уведомления", "Notifications"), tr("Ответы, сообщения и решения", "Replies, messages and decisions"), this::notifications);
        ui.navigationRow(section, tr("Мой вклад", "My contributions"), tr("Заявки и история решений", "Submissions and decision history"), this::contributions);
        ui.navigationRow(section, tr("Искры и улучшения", "Sparks and benefits"), tr("Баланс, условия и сроки", "Balance, terms and periods"), this::wallet);
        ui.navigationRow(section, tr("Устройства", "Devices"), tr("Выбор активных устройств", "Choose active devices"), this::devices);
        managementEntry(section);
        if (screenOwner.isEmpty()) signIn(section);
    }

    /**
     * Grants the management entry when any permission ends in ".review" or equals
     * "community.moderate". For example ["catalog.links.review"] gives true, ["community.post"]
     * gives false, and a null state or missing array also gives false.
     */
    boolean managementAllowed(JSONObject state) {
        JSONArray permissions = state == null ? null : state.optJSONArray("permissions");
        if (permissions == null) return false;
        for (int index = 0; index < permissions.length(); ++index) {
            String name = permissions.optString(index);
            if (name.endsWith(".review") || name.equals("community.moderate")) return true;
        }
        return false;
    }

    /**
     * Adds nothing when signed out. It reserves a container in the hub straight away so a later
     * result appears in the same place. The row is drawn first from the cached state, and the
     * cached copy stays visible if the fresh read fails.
     */
    void managementEntry(LinearLayout parent) {
        if (screenOwner.isEmpty()) return; LinearLayout entry = new LinearLayout(a);
        entry.setOrientation(LinearLayout.VERTICAL); parent.addView(entry); String owner = screenOwner;
        // The generation and owner are captured before the background read so that current() can
        // reject a result that arrives after the user has left the hub or switched account.
        long generation = a.openGeneration; JSONObject cached = HubCommunityClient.cached(a, HubCommunityClient.query("state"));
        if (managementAllowed(cached)) ui.navigationRow(entry, tr("Управление", "Management"), tr("Очереди по вашим полномочиям", "Queues within your permissions"), this::management);
        HubCommunityClient.IO.execute(() -> { try { JSONObject state = HubCommunityClient.read(a, HubCommunityClient.query("state"));
            // The container is cleared before redrawing so the cached row is not duplicated, and
            // it stays empty when the fresh state no longer grants management.
            a.runOnUiThread(() -> { if (!current(generation, owner)) return; entry.removeAllViews();
                if (managementAllowed(state)) ui.navigationRow(entry, tr("Управление", "Management"), tr("Очереди по вашим полномочиям", "Queues within your permissions"), this::management); });
        } catch (Exception ignored) { } });
    }

    void signIn(LinearLayout section) { signIn(section, this::home); }

    /**
     * retry is passed to the account dialog so the screen that asked for sign-in can be rebuilt
     * once sign-in completes.
     */
    void signIn(LinearLayout section, Runnable retry) {
        ui.label(section, tr("Для участия нужен аккаунт Skazka", "Sign in to participate"), 15, 0xffa2b2bc);
        ui.primary(section, tr("Войти", "Sign in"), () -> new SkazkaAccountUi(a, retry).show());
    }

    void page(String title, String query, Runnable parent, Render render) { page(title, query, parent, render, null); }

    /**
     * Shows the newest local cache, or the given fallback when there is none, while a fresh read
     * runs. Both results are posted to the UI thread in the order they arrive, so the cached draw
     * always comes before the fresh one. Each posted draw checks current() first, so answers that
     * arrive after navigating away are ignored.
     */
    void page(String title, String query, Runnable parent, Render render, JSONObject cached) {
        LinearLayout section = screen(title, parent); screenQuery = query; long generation = a.openGeneration; String owner = screenOwner;
        // When signed out, only queries that HubCommunityClient.publicQuery accepts are loaded.
        // Any other query gets a sign-in prompt whose retry rebuilds this same page.
        if (owner.isEmpty() && !HubCommunityClient.publicQuery(query)) { signIn(section, () -> page(title, query, parent, render, cached)); return; }
        LinearLayout content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL); section.addView(content);
        // Placeholder text that stays until draw() clears the container or the error path adds a
        // message under it.
        ui.label(content, tr("Загрузка…", "Loading…"), 14, 0xffa2b2bc);
        HubCommunityClient.IO.execute(() -> {
            // The local cache takes priority over the cached argument; the argument is used only
            // when nothing is stored for this query.
            JSONObject local = HubCommunityClient.cached(a, query); JSONObject displayed = local == null ? cached : local;
            // Every reload and retry calls page() again with the same arguments, which rebuilds
            // the whole screen, sign-in check included.
            if (displayed != null) { a.runOnUiThread(() -> { if (current(generation, owner)) draw(content, displayed, render, () -> page(title, query, parent, render, cached)); }); }
            try { JSONObject fresh = HubCommunityClient.read(a, query); a.runOnUiThread(() -> { if (current(generation, owner)) draw(content, fresh, render, () -> page(title, query, parent, render, cached)); }); }
            catch (Exception failure) { a.runOnUiThread(() -> { if (!current(generation, owner)) return;
                // A 401, 403 or 404 removes whatever was drawn, cached content included, because
                // that data may no longer be visible to this account. Other failures leave the
                // cached content and add the message under it.
                if (failure instanceof SkazkaAuthClient.CloudHttpException && Arrays.asList(401, 403, 404).contains(((SkazkaAuthClient.CloudHttpException)failure).status)) content.removeAllViews();
                // The message is picked with the cached flag set when cached data was shown, so it
                // can say that saved data is being displayed.
                ui.label(content, failure(failure, displayed != null), 14, 0xffa2b2bc);
                ui.action(content, tr("Повторить", "Retry"), () -> page(title, query, parent, render, cached)); }); } });
    }

    boolean current(long generation, String owner) {
        // A result counts only while the activity is alive, a.openGeneration still equals the
        // value captured when the request started, and the signed-in owner has not changed.
        return !a.isDestroyed() && !a.isFinishing() && generation == a.openGeneration && owner.equals(HubCommunityClient.owner(a));
    }

    void draw(LinearLayout content, JSONObject value, Render render) { draw(content, value, render, () -> {}); }

    /**
     * Clears the container and its tag before rendering. A renderer can set the tag to
     * Boolean.TRUE after drawing its own empty-state text, which stops the generic "Nothing here
     * yet" label from being added for an empty "items" array.
     */
    void draw(LinearLayout content, JSONObject value, Render render, Runnable reload) {
        content.removeAllViews(); content.setTag(null);
        try {
            // The scroll is restored right after rendering so the saved offset is applied to the
            // new content. A response without "items" gets no empty-state label.
            render.draw(content, value); restore(); JSONArray items = value.optJSONArray("items");
            if (items != null && items.length() == 0 && !Boolean.TRUE.equals(content.getTag()))
                ui.label(content, tr("Пока ничего нет", "Nothing here yet"), 14, 0xffa2b2bc);
            // A saved copy of a response carries "offlineSavedAt", and a line with that time is
            // added at the end of the content.
            if (value.has("offlineSavedAt")) ui.label(content, tr("Сохранено: ", "Saved: ") + date(value.opt("offlineSavedAt")), 12, 0xffa2b2bc);
        } catch (Exception failure) {
            // Log only a sanitized query kind and the exception type.
            String surface = Uri.parse("https://view.invalid/?" + screenQuery).getQueryParameter("kind");
            Log.w("HubCommunityUi", "render:" + (surface != null && surface.matches("[a-z_]{1,40}") ? surface : "unknown") + ":" + failure.getClass().getSimpleName());
            // The retry uses the reload passed in; through the three-argument draw() that is a
            // no-op, so the button does nothing there.
            ui.label(content, tr("Не удалось прочитать ответ", "Unable to read the response"), 14, 0xffffcf8c); ui.action(content, tr("Повторить", "Retry"), reload); }
    }

    LinearLayout card(LinearLayout parent) {
        // Rounded card with 16dp padding, full parent width (-1) and content height (-2), and 6dp
        // above and below.
        LinearLayout value = new LinearLayout(a); value.setOrientation(LinearLayout.VERTICAL); int padding = HubTheme.dp(a, 16); value.setPadding(padding, padding, padding, padding);
        HubTheme.touchBackground(value, 0xff19232b, 16); LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.setMargins(0, HubTheme.dp(a, 6), 0, HubTheme.dp(a, 6)); parent.addView(value, parameters); return value;
    }

    void literal(LinearLayout parent, String value, int sizeSp, int color) {
        // Text passes through Localization.literalText so user-written strings such as names are
        // handled as literal text instead of interface text.
        TextView text = ui.text(value, sizeSp, color); Localization.literalText(text, value); parent.addView(text);
    }

    String date(Object value) {
        try {
            // A Number is taken as epoch milliseconds; anything else is parsed as an ISO-8601
            // instant. Zero, a negative time or a parse failure gives an empty string, so 0 and
            // "abc" both show nothing.
            long time = value instanceof Number ? ((Number)value).longValue() : Instant.parse(String.valueOf(value)).toEpochMilli();
            if (time <= 0) return ""; return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Rejects the action if nobody is signed in (opening the account dialog) or if the account
     * changed after the screen was built. Otherwise the body is enqueued first and only then is a
     * flush started on the IO executor. reload runs at once without waiting for the flush, so the
     * reloaded screen may not yet show the server's result.
     */
    void command(JSONObject body, Runnable reload) {
        if (screenOwner.isEmpty()) { new SkazkaAccountUi(a, this::home).show(); return; }
        if (!screenOwner.equals(HubCommunityClient.owner(a))) { a.toast(tr("Аккаунт изменился", "Account changed")); return; }
        try {
            HubCommunityClient.enqueue(a, body); a.toast(tr("Действие сохранено в исходящих", "Action saved to outbox"));
            HubCommunityClient.IO.execute(() -> HubCommunityClient.flush(a)); if (reload != null) reload.run();
        } catch (Exception failure) { a.toast(tr("community_outbox_full".equals(failure.getMessage()) ? "Исходящие заполнены. Откройте очередь и проверьте ошибки; сохранённые действия не удалены." : "Не удалось сохранить действие", "community_outbox_full".equals(failure.getMessage()) ? "Outbox is full. Open it and review errors; saved actions have been retained." : "Unable to save action")); }
    }

    /**
     * Starts a command body. An empty action leaves the key out, so body("reaction", "") becomes
     * {"domain":"reaction"} and the caller adds the details.
     */
    JSONObject body(String domain, String action) {
        JSONObject value = new JSONObject(); put(value, "domain", domain); if (!action.isEmpty()) put(value, "action", action); return value;
    }

    /**
     * Turns the checked JSONException into an IllegalStateException so the put can be called from
     * lambdas and callbacks without a throws clause.
     */
    static void put(JSONObject object, String name, Object value) {
        try { object.put(name, value); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Entry text is limited to 10000 characters for multiline fields and 200 for single-line ones.
     * The initial text is set before the watcher is added, so edit is called only for the user's
     * own changes.
     */
    EditText entry(LinearLayout parent, String label, String initial, Edit edit, boolean multiline) {
        ui.label(parent, label, 14, 0xffa2b2bc); EditText text = new EditText(a); text.setSingleLine(!multiline);
        text.setText(initial); HubTheme.input(text); text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(multiline ? 10000 : 200)}); parent.addView(text);
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Every keystroke sends the whole current text to edit, so the bound JSON field always
            // holds the latest text without a separate save step.
            public void onTextChanged(CharSequence value, int start, int before, int count) { edit.change(value.toString()); }
            public void afterTextChanged(Editable value) {} });
        return text;
    }

    /**
     * A selected value not found in values makes indexOf return -1, which Math.max turns into 0,
     * so the first name is shown. For example, a mode of "other" with values {"collection",
     * "reading_order"} shows "Collection" while the JSON keeps "other".
     */
    void choose(LinearLayout parent, String label, String[] names, String[] values, String selected, Edit edit) {
        // The button is created with a no-op action and its listener is set afterwards, because
        // that listener has to refer to the button to update its label.
        Button button = ui.action(parent, label + ": " + names[Math.max(0, Arrays.asList(values).indexOf(selected))], () -> {});
        button.setOnClickListener(ignored -> new AlertDialog.Builder(a).setTitle(label).setItems(names, (dialog, location) -> {
            edit.change(values[location]); button.setText(label + ": " + names[location]); }).show());
    }

    void next(LinearLayout content, JSONObject value, Runnable reload) {
        // isNull is true both for a JSON null and for a missing key, so the next-page button
        // appears only when the response has a real nextOffset. The caller's reload opens that
        // offset.
        if (!value.isNull("nextOffset")) ui.action(content, tr("Следующая страница", "Next page"), reload);
    }

    void people() { people("", 0); }

    /**
     * The search text is kept in a one-element array so the entry callback can change it from
     * inside the lambda. Searching from the button or from the keyboard action trims it and starts
     * again at offset 0.
     */
    void people(String search, int offset) {
        page(tr("Люди", "People"), HubCommunityClient.query("people", "query", search, "offset", String.valueOf(offset)), this::home, (content, value) -> {
            String[] query = {search}; EditText field = entry(content, tr("Поиск", "Search"), search, text -> query[0] = text, false);
            ui.action(content, tr("Поиск по имени", "Search by name"), () -> people(query[0].trim(), 0)); field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            field.setContentDescription(tr("Поиск по имени", "Search by name"));
            field.setOnEditorActionListener((ignored, identifier, event) -> { if (identifier == EditorInfo.IME_ACTION_SEARCH) { people(query[0].trim(), 0); return true; } return false; });
            JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject person = items.getJSONObject(index); String identifier = person.getString("user_id");
                // Each person opens a profile whose back action reloads this same search and
                // offset.
                ui.literalNavigationRow(content, person.optString("display_name"), person.optString("bio"), () -> profile(identifier, () -> people(search, offset))); }
            next(content, value, () -> people(search, value.optInt("nextOffset"))); }); }

    void toggle(LinearLayout parent, String label, JSONObject value, String key) { toggle(parent, label, value, key, null); }

    /**
     * The switch writes its boolean straight into the JSON object under key, so the surrounding
     * form body is already up to date when it is sent. changed runs after each write.
     */
    void toggle(LinearLayout parent, String label, JSONObject value, String key, Runnable changed) {
        Switch switcher = new Switch(a); switcher.setText(label); switcher.setChecked(value.optBoolean(key)); HubTheme.text(switcher, 0xffedf2f2); parent.addView(switcher);
        switcher.setOnCheckedChangeListener((ignored, checked) -> { put(value, key, checked); if (changed != null) changed.run(); });
    }

    void clubs() { clubs(0); }

    /**
     * Club list with a create action above the rows; each row opens the club by its "id".
     */
    void clubs(int offset) {
        page(tr("Клубы", "Clubs"), HubCommunityClient.query("clubs", "offset", String.valueOf(offset)), this::home, (content, value) -> {
            ui.action(content, tr("Создать клуб", "Create club"), this::createClub); JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject club = items.getJSONObject(index); String identifier = club.optString("id");
                ui.literalNavigationRow(content, club.optString("name"), club.optString("description"), () -> club(identifier)); }
            next(content, value, () -> clubs(value.optInt("nextOffset"))); }); }

    /**
     * All fields start with defaults ("mode" is "open", the text fields are empty) so the body
     * holds every key even when the user changes nothing. After creating, the reload goes to the
     * club list.
     */
    void createClub() {
        LinearLayout section = screen(tr("Создать клуб", "Create club"), this::clubs); JSONObject body = body("club", "create");
        put(body, "name", ""); put(body, "description", ""); put(body, "rules", ""); put(body, "mode", "open");
        entry(section, tr("Название", "Name"), "", value -> put(body, "name", value), false);
        entry(section, tr("Описание", "Description"), "", value -> put(body, "description", value), true);
        entry(section, tr("Правила", "Rules"), "", value -> put(body, "rules", value), true);
        choose(section, tr("Вступление", "Joining"), new String[]{tr("Открытое", "Open"), tr("По заявке", "By request"), tr("По приглашению", "By invitation")}, new String[]{"open", "request", "invite"}, "open", value -> put(body, "mode", value));
        ui.primary(section, tr("Создать", "Create"), () -> command(body, this::clubs)); }

    void club(String identifier) { club(identifier, this::clubs); }

    /**
     * Join and Leave are always shown. The server decides whether each one applies, and both
     * reload this club page.
     */
    void club(String identifier, Runnable parent) {
        page(tr("Клуб", "Club"), HubCommunityClient.query("club", "id", identifier), parent, (content, value) -> { JSONObject club = value.getJSONObject("club");
            ui.label(content, club.optString("name"), 22, 0xffedf2f2); ui.label(content, club.optString("description"), 15, 0xffedf2f2); ui.label(content, club.optString("rules"), 14, 0xffa2b2bc);
            ui.action(content, tr("Вступить", "Join"), () -> { JSONObject body = body("club", "join"); put(body, "clubId", identifier); command(body, () -> club(identifier, parent)); });
            ui.action(content, tr("Выйти из клуба", "Leave club"), () -> { JSONObject body = body("club", "leave"); put(body, "clubId", identifier); command(body, () -> club(identifier, parent)); });
            // back is set before opening the discussion because posts(workId, clubId) uses that
            // field as its parent.
            ui.action(content, tr("Обсуждения", "Discussions"), () -> { back = () -> club(identifier, parent); posts("", identifier); });
            ui.action(content, tr("Пожаловаться", "Report"), () -> report("club", identifier, () -> club(identifier, parent)));
            // The management button shows when the signed-in user id matches "owner_id" or when
            // the response gives the user the "moderator" role.
            if (new SkazkaAccountStore(a).userId().equals(club.optString("owner_id")) || club.optString("role").equals("moderator")) ui.action(content, tr("Управление клубом", "Club management"), () -> clubManagement(club, parent));
            // Accept ownership shows only for the user named in "transfer_to" and sends the
            // revision as it was loaded, so a club that has changed since can be rejected.
            if (new SkazkaAccountStore(a).userId().equals(club.optString("transfer_to"))) ui.action(content, tr("Принять владение", "Accept ownership"), () -> { JSONObject body = body("club", "transfer_accept"); put(body, "clubId", identifier); put(body, "expectedRevision", club.optLong("revision")); command(body, () -> club(identifier, parent)); }); }); }

    void clubManagement(JSONObject club) { clubManagement(club, this::clubs); }

    void clubManagement(JSONObject club, Runnable parent) { clubMembers(club, 0, parent); }

    void clubMembers(JSONObject club, int offset) { clubMembers(club, offset, this::clubs); }

    /**
     * The member list's back action returns to the club page. owner is worked out once per render
     * and controls the owner-only actions below.
     */
    void clubMembers(JSONObject club, int offset, Runnable parent) {
        page(tr("Управление клубом", "Club management"), HubCommunityClient.query("club_members", "id", club.optString("id"), "offset", String.valueOf(offset)), () -> club(club.optString("id"), parent), (content, value) -> {
            boolean owner = new SkazkaAccountStore(a).userId().equals(club.optString("owner_id"));
            ui.action(content, tr("Пригласить участника", "Invite member"), () -> inviteMember(club, "", 0, parent));
            JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject member = items.getJSONObject(index); final String user = member.optString("user_id"); final String role = member.optString("role");
                ui.literalNavigationRow(content, member.optString("display_name"), clubRole(role), () -> profile(user, () -> clubMembers(club, offset, parent)));
                // Only members whose role is "pending" get an approve button.
                if (role.equals("pending")) ui.action(content, tr("Принять заявку", "Approve request"), () -> clubAction(club, "approve", user, true, parent));
                // Owner-only actions apply to members and moderators. The moderator button sends
                // enabled = true to grant the role and false to remove it, based on the member's
                // current role. Ownership is only offered here; it moves after the other member
                // accepts.
                if (owner && Arrays.asList("member", "moderator").contains(role)) { ui.action(content, tr(role.equals("moderator") ? "Снять роль модератора" : "Назначить модератором", role.equals("moderator") ? "Remove moderator role" : "Make moderator"), () -> clubAction(club, "set_moderator", user, !role.equals("moderator"), parent));
                    ui.action(content, tr("Предложить владение клубом", "Offer club ownership"), () -> new AlertDialog.Builder(a).setTitle(tr("Передать владение?", "Transfer ownership?")).setMessage(tr("Передача произойдёт только после принятия другим участником.", "Ownership changes only after the other member accepts.")).setPositiveButton(tr("Предложить", "Offer"), (dialog, which) -> clubAction(club, "transfer_offer", user, true, parent)).setNegativeButton(tr("Отмена", "Cancel"), null).show()); }
                // Removal is offered for every member except the owner and the signed-in user.
                if (!role.equals("owner") && !user.equals(new SkazkaAccountStore(a).userId())) ui.action(content, tr("Удалить из клуба", "Remove from club"), () -> new AlertDialog.Builder(a).setTitle(tr("Удалить участника?", "Remove member?")).setPositiveButton(tr("Удалить", "Remove"), (dialog, which) -> clubAction(club, "remove", user, true, parent)).setNegativeButton(tr("Отмена", "Cancel"), null).show()); }
            next(content, value, () -> clubMembers(club, value.optInt("nextOffset"), parent));
            // Closing needs confirmation and sends the club's loaded revision. Afterwards the
            // reload goes to the parent screen instead of the club page.
            if (owner) ui.action(content, tr("Закрыть клуб", "Close club"), () -> new AlertDialog.Builder(a).setTitle(tr("Закрыть клуб?", "Close club?")).setPositiveButton(tr("Закрыть", "Close"), (dialog, which) -> { JSONObject body = body("club", "close"); put(body, "clubId", club.optString("id")); put(body, "expectedRevision", club.optLong("revision")); command(body, parent); }).setNegativeButton(tr("Отмена", "Cancel"), null).show()); }); }

    /**
     * Maps a role to its label; any role not listed, "member" included, shows as Member.
     */
    String clubRole(String role) {
        return tr(role.equals("owner") ? "Владелец" : role.equals("moderator") ? "Модератор" : role.equals("pending") ? "Заявка на вступление" : role.equals("invited") ? "Приглашён" : "Участник",
                role.equals("owner") ? "Owner" : role.equals("moderator") ? "Moderator" : role.equals("pending") ? "Join request" : role.equals("invited") ? "Invited" : "Member");
    }

    void clubAction(JSONObject club, String intent, String user, boolean enabled) { clubAction(club, intent, user, enabled, this::clubs); }

    /**
     * Every club action carries the club's revision as it was loaded, plus a target user and an
     * enabled flag. The reload always goes to the club page, even when the action started from the
     * member list or the invite screen.
     */
    void clubAction(JSONObject club, String intent, String user, boolean enabled, Runnable parent) {
        JSONObject body = body("club", intent); put(body, "clubId", club.optString("id")); put(body, "targetId", user);
        put(body, "expectedRevision", club.optLong("revision")); put(body, "enabled", enabled);
        command(body, () -> club(club.optString("id"), parent)); }

    void inviteMember(JSONObject club, String search, int offset) { inviteMember(club, search, offset, this::clubs); }

    /**
     * Uses the "people" query. The search field is a plain EditText read only when Search is
     * tapped, and the signed-in user is left out of the results.
     */
    void inviteMember(JSONObject club, String search, int offset, Runnable parent) {
        page(tr("Пригласить участника", "Invite member"), HubCommunityClient.query("people", "query", search, "offset", String.valueOf(offset)), () -> clubManagement(club, parent), (content, value) -> {
            EditText input = new EditText(a); HubTheme.input(input); input.setHint(tr("Поиск по имени", "Search by name"));
            input.setText(search); content.addView(input); ui.action(content, tr("Найти", "Search"), () -> inviteMember(club, input.getText().toString(), 0, parent));
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) { JSONObject person = items.getJSONObject(index);
                if (person.optString("user_id").equals(new SkazkaAccountStore(a).userId())) continue;
                ui.literalNavigationRow(content, person.optString("display_name"), tr("Пригласить в клуб", "Invite to club"), () -> clubAction(club, "invite", person.optString("user_id"), true, parent)); }
            next(content, value, () -> inviteMember(club, search, value.optInt("nextOffset"), parent)); }); }

    void dialogs() { dialogs(this::home); }
    void dialogs(Runnable parent) { dialogs(parent, 0); }

    /**
     * Rows that are not objects are skipped. The outbox button and every conversation keep this
     * offset, so going back returns to the same page.
     */
    void dialogs(Runnable parent, int offset) {
        page(tr("Сообщения", "Messages"), HubCommunityClient.query("dialogs", "offset", String.valueOf(offset)), parent, (content, value) -> {
            ui.action(content, tr("Исходящие", "Outbox"), () -> outbox(() -> dialogs(parent, offset))); JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject dialog = items.optJSONObject(index); if (dialog == null) continue;
                // The name comes from "display_name", then "displayName", then a generic
                // Participant label, and a name that is only whitespace also gets the generic
                // label.
                String label = dialog.optString("display_name", dialog.optString("displayName", tr("Участник", "Participant"))); if (label.trim().isEmpty()) label = tr("Участник", "Participant");
                ui.literalNavigationRow(content, label,
                    tr("Открыть диалог", "Open conversation"), () -> messages(dialog.optString("id"), dialog.optString("target_id"), 0, () -> dialogs(parent, offset))); }
            next(content, value, () -> dialogs(parent, value.optInt("nextOffset"))); }); }

    void messages(String dialogId, String targetId, int offset) { messages(dialogId, targetId, offset, this::dialogs); }

    /**
     * A conversation page. New and quoted messages reload it at offset 0, while mute, delete and
     * report reload the current offset.
     */
    void messages(String dialogId, String targetId, int offset, Runnable parent) {
        page(tr("Диалог", "Conversation"), HubCommunityClient.query("messages", "id", dialogId, "offset", String.valueOf(offset)), parent, (content, value) -> {
            ui.primary(content, tr("Написать", "Write"), () -> compose(targetId, dialogId, () -> messages(dialogId, targetId, 0, parent)));
            ui.action(content, tr("Действия с диалогом", "Conversation options"), () -> new AlertDialog.Builder(a).setTitle(tr("Диалог", "Conversation")).setItems(new String[]{tr("Отключить уведомления", "Mute notifications"), tr("Включить уведомления", "Enable notifications"), tr("Скрыть прежнюю переписку", "Hide earlier messages")}, (dialog, which) -> {
                // Option 0 sends mute with enabled true, option 1 sends mute with enabled false,
                // and option 2 sends hide with no enabled flag. After hiding, the user is sent to
                // parent because the conversation is no longer shown.
                Runnable apply = () -> { JSONObject body = body("dialog", which == 2 ? "hide" : "mute"); put(body, "dialogId", dialogId); if (which != 2) put(body, "enabled", which == 0); command(body, which != 2 ? () -> messages(dialogId, targetId, offset, parent) : parent); };
                if (which == 2) new AlertDialog.Builder(a).setTitle(tr("Скрыть переписку?", "Hide this conversation?")).setMessage(tr("У другого участника останется его копия.", "The other participant keeps their copy.")).setPositiveButton(tr("Скрыть", "Hide"), (second, ignored) -> apply.run()).setNegativeButton(tr("Отмена", "Cancel"), null).show();
                else apply.run();
                }).show());
            JSONArray items = value.getJSONArray("items");
            // Items are drawn from last to first, so the first item in the response appears at the
            // bottom of the screen.
            for (int index = items.length() - 1; index >= 0; --index) { JSONObject message = items.getJSONObject(index); String messageText = message.optBoolean("deleted") ? tr("Сообщение удалено", "Message deleted") : message.optString("body");
                // A spoiler shows a placeholder until tapped. The real text, or the
                // deleted-message notice, is kept in messageText for the tap.
                TextView body = ui.text(message.optBoolean("spoiler") ? tr("Спойлер · нажмите, чтобы открыть", "Spoiler · tap to reveal") : messageText, 16, 0xffedf2f2); Localization.literalText(body, body.getText().toString()); content.addView(body);
                if (message.optBoolean("spoiler")) { body.setOnClickListener(ignored -> { body.setText(messageText); Localization.literalText(body, messageText); }); }
                // The status comes from the strongest timestamp that is present and not null:
                // read_at gives Read, delivered_at gives Delivered, and with neither it shows Sent
                // to server.
                ui.label(content, tr(message.has("read_at") && !message.isNull("read_at") ? "Прочитано" : (message.has("delivered_at") && !message.isNull("delivered_at")) ? "Доставлено" : "Отправлено серверу", message.has("read_at") && !message.isNull("read_at") ? "Read" : (message.has("delivered_at") && !message.isNull("delivered_at")) ? "Delivered" : "Sent to server"), 12, 0xffa2b2bc);
                JSONObject quote = message.optJSONObject("quote"); if (quote != null) { String quoted = quote.optBoolean("spoiler") ? tr("Цитата содержит спойлер", "Quoted spoiler") : quote.optBoolean("deleted") ? tr("Цитата удалена", "Quote deleted") : quote.optString("body"); ui.label(content, quoted, 13, 0xffa2b2bc); }
                ui.action(content, tr("Ответить с цитатой", "Reply with quote"), () -> compose(targetId, dialogId, message.optString("id"), () -> messages(dialogId, targetId, 0, parent)));
                // The thanks reaction is sent with a null reload, so the screen is not redrawn
                // afterwards.
                ui.action(content, tr("Поблагодарить", "Thank"), () -> { JSONObject reaction = body("reaction", ""); put(reaction, "objectType", "message"); put(reaction, "objectId", message.optString("id")); put(reaction, "reaction", "thanks"); command(reaction, null); });
                ui.action(content, tr("Пожаловаться на сообщение", "Report message"), () -> report("message", message.optString("id"), () -> messages(dialogId, targetId, offset, parent)));
                // Delete is offered only for the user's own messages that are not deleted yet. The
                // server enforces the 24-hour window described in the dialog.
                if (!message.optBoolean("deleted") && message.optString("sender_id").equals(new SkazkaAccountStore(a).userId()))
                    ui.action(content, tr("Удалить своё сообщение", "Delete my message"), () -> new AlertDialog.Builder(a)
                        .setTitle(tr("Удалить сообщение?", "Delete message?"))
                        .setMessage(tr("Доступно в первые 24 часа. Сохранённые получателем копии отозвать нельзя.", "Available during the first 24 hours. Copies saved by the recipient cannot be recalled."))
                        .setPositiveButton(tr("Удалить", "Delete"), (dialog, which) -> { JSONObject deletion = body("dialog", "delete_message"); put(deletion, "dialogId", dialogId); put(deletion, "messageId", message.optString("id")); command(deletion, () -> messages(dialogId, targetId, offset, parent)); })
                        .setNegativeButton(tr("Отмена", "Cancel"), null).show()); }
            // A read receipt is sent only for live data with at least one item, not for a saved
            // offline copy. It covers everything up to one millisecond after the first item's
            // "created_at". Any failure in parsing or enqueueing is ignored, so the page still
            // shows.
            next(content, value, () -> messages(dialogId, targetId, value.optInt("nextOffset"), parent)); if (items.length() > 0 && !value.has("offlineSavedAt")) try {
                long through = Instant.parse(items.getJSONObject(0).getString("created_at")).toEpochMilli() + 1;
                JSONObject receipt = body("dialog", "receipt"); put(receipt, "dialogId", dialogId); put(receipt, "through", through);
                // The receipt is put in the outbox directly instead of through command(), so it
                // shows no toast and causes no reload.
                HubCommunityClient.enqueue(a, receipt); HubCommunityClient.IO.execute(() -> HubCommunityClient.flush(a));
            } catch (Exception ignored) { } }); }

    void compose(String targetId, String dialogId, Runnable reload) { compose(targetId, dialogId, "", reload); }

    /**
     * The draft is keyed by the target user, not the conversation, so replies to the same person
     * share one draft. A reply adds "quoteId".
     */
    void compose(String targetId, String dialogId, String replyToId, Runnable reload) {
        LinearLayout section = screen(tr("Новое сообщение", "New message"), reload); String owner = screenOwner; String draftKey = "message:" + targetId;
        JSONObject draft = HubCommunityClient.draft(a, draftKey); JSONObject body = body("message", "");
        put(body, "targetId", targetId); if (!replyToId.isEmpty()) put(body, "quoteId", replyToId); put(body, "body", draft.optString("body")); put(body, "spoiler", draft.optBoolean("spoiler"));
        entry(section, tr("Сообщение", "Message"), body.optString("body"), value -> { put(body, "body", value);
            // The draft is saved on every keystroke, but only while the signed-in owner is still
            // the one who opened the form, so one account's text is not written to another's
            // drafts.
            if (owner.equals(HubCommunityClient.owner(a))) try { HubCommunityClient.draft(a, draftKey, body); }
            catch (Exception failure) { a.toast(tr("Черновик не сохранён", "Draft not saved")); } }, true);
        toggle(section, tr("Спойлер", "Spoiler"), body, "spoiler", () -> {
            if (owner.equals(HubCommunityClient.owner(a))) try { HubCommunityClient.draft(a, draftKey, body); } catch (Exception failure) { a.toast(tr("Черновик не сохранён", "Draft not saved")); } });
        // Sending does not clear the draft here.
        ui.primary(section, tr("Отправить", "Send"), () -> command(body, reload)); }

    void outbox() { outbox(this::dialogs); }

    void outbox(Runnable parent) {
        // Lists the owner's pending operations straight from local storage, with no network read;
        // every button rebuilds this screen by calling outbox(parent) again.
        LinearLayout section = screen(tr("Исходящие", "Outbox"), parent); String owner = screenOwner; JSONArray operations = HubCommunityClient.pending(a, owner);
        if (operations.length() == 0) ui.label(section, tr("Исходящих действий нет", "No outgoing actions"), 14, 0xffa2b2bc);
        for (int index = 0; index < operations.length(); ++index) { JSONObject item = operations.optJSONObject(index); if (item == null) continue;
            JSONObject body = item.optJSONObject("body"); if (body == null) continue; String operationId = body.optString("operationId"); String state = item.optString("state");
            ui.label(section, statusLabel(state) + " · " + profileUi.domainName(body.optString("domain")), 16, 0xffedf2f2);
            // Shows the message text, or the report's explanation or a decision reason when there
            // is no text. Spoiler text stays hidden even here.
            String summary = body.optString("body", body.optString("explanation", body.optString("reason"))); if (!summary.isEmpty()) ui.label(section, body.optBoolean("spoiler") ? tr("Текст скрыт как спойлер", "Text hidden as a spoiler") : summary, 14, 0xffa2b2bc);
            // A stored result's error is shown for every state except "sent".
            JSONObject result = item.optJSONObject("result"); if (result != null && !"sent".equals(state)) ui.label(section, profileUi.errorName(result.optString("error")), 13, 0xffffcf8c);
            // Exchange operations also show the price and price version that were confirmed when
            // queued, with a link to the current terms for that product.
            if (body.optString("domain").equals("exchange")) { ui.label(section, tr("Подтверждённая цена: ", "Confirmed price: ") + body.optLong("price") + tr(" · версия: ", " · version: ") + body.optLong("priceVersion"), 14, 0xffa2b2bc); ui.action(section, tr("Просмотреть актуальные условия", "View current terms"), () -> exchangePreview(body.optString("product"))); }
            // Checks the server receipt on the IO executor. Failures show a toast, and the list is
            // rebuilt afterwards only if the same owner is signed in and this screen is still
            // attached.
            if (!"sent".equals(state)) ui.action(section, tr("Проверить подтверждение сервера", "Check server confirmation"), () -> HubCommunityClient.IO.execute(() -> { try { HubCommunityClient.checkReceipt(a, operationId); } catch (Exception failure) { a.runOnUiThread(() -> a.toast(failure(failure, false))); } a.runOnUiThread(() -> { if (owner.equals(HubCommunityClient.owner(a)) && section.isAttachedToWindow()) outbox(parent); }); }));
            // Retrying resends the same operation by its id, then flushes and rebuilds the list at
            // once.
            if (Arrays.asList("error", "conflict").contains(state)) ui.action(section, tr("Повторить тот же запрос", "Retry the same request"), () -> { try { HubCommunityClient.retry(a, operationId); HubCommunityClient.IO.execute(() -> HubCommunityClient.flush(a)); outbox(parent); } catch (Exception failure) { a.toast(failure(failure, false)); } });
            // An operation that may already have reached the server (not sent, error or conflict,
            // and "attempted" missing or true) cannot be discarded and only gets an explanation.
            // Everything else can be removed, and a "queued" one is labelled as a cancel.
            if (!Arrays.asList("sent", "error", "conflict").contains(state) && (!item.has("attempted") || item.optBoolean("attempted"))) ui.label(section, tr("Результат ещё не подтверждён. Повтор сохраняет исходный идентификатор.", "The outcome is unconfirmed. Retry preserves the original identifier."), 13, 0xffa2b2bc);
            else ui.action(section, "queued".equals(state) ? tr("Отменить до отправки", "Cancel before sending") : tr("Убрать из журнала исходящих", "Remove from outbox history"), () -> { try { HubCommunityClient.discard(a, operationId); outbox(parent); } catch (Exception failure) { a.toast(failure(failure, false)); } });
            // For failed messages the body is copied, its "operationId" removed and the copy saved
            // as the draft for that target. Compose then opens with no conversation id, so sending
            // creates a new operation.
            if (body.optString("domain").equals("message") && Arrays.asList("error", "conflict").contains(state)) ui.action(section, tr("Вернуть текст в черновик", "Restore text to draft"), () -> { try { JSONObject draft = new JSONObject(body.toString()); draft.remove("operationId"); HubCommunityClient.draft(a, "message:" + body.optString("targetId"), draft); compose(body.optString("targetId"), "", () -> outbox(parent)); } catch (Exception failure) { a.toast(failure(failure, false)); } }); }
        ui.action(section, tr("Повторить отправку ожидающих", "Retry pending delivery"), () -> { HubCommunityClient.IO.execute(() -> HubCommunityClient.flush(a)); outbox(parent); }); }

    /**
     * Uses offset 0, "new" sort and the current back field as parent.
     */
    void posts(String workId, String clubId) { posts(workId, clubId, 0, "new", back); }

    void posts(String workId, String clubId, int offset, String sort, Runnable parent) {
        // With neither a work nor a club id the query kind is "feed", which has no new-topic or
        // sort controls.
        String kind = workId.isEmpty() && clubId.isEmpty() ? "feed" : "posts";
        page(kind.equals("feed") ? tr("Лента", "Feed") : tr("Обсуждения", "Discussions"), HubCommunityClient.query(kind, "workId", workId, "clubId", clubId, "offset", String.valueOf(offset), "sort", sort), parent, (content, value) -> {
            // New topic needs an owner. Changing the sort reloads from offset 0 with the chosen
            // order.
            Runnable reload = () -> posts(workId, clubId, offset, sort, parent); if (!workId.isEmpty() || !clubId.isEmpty()) { if (!screenOwner.isEmpty()) ui.action(content, tr("Новая тема", "New topic"), () -> editPost(workId, clubId, "", null, reload));
                choose(content, tr("Порядок", "Order"), new String[]{tr("Новые", "Newest"), tr("Активные", "Active"), tr("Полезные", "Helpful")}, new String[]{"new", "active", "useful"}, sort, order -> posts(workId, clubId, 0, order, parent)); }
            JSONArray items = value.getJSONArray("items");
            // Both the row and the replies button open the thread at offset 0, and back from the
            // thread reloads this page.
            for (int index = 0; index < items.length(); ++index) { JSONObject post = items.getJSONObject(index); final String identifier = post.optString("id"); postRow(content, post, () -> thread(identifier, 0, reload), reload);
                ui.action(content, tr("Ответы: ", "Replies: ") + post.optInt("replies"), () -> thread(identifier, 0, reload)); }
            next(content, value, () -> posts(workId, clubId, value.optInt("nextOffset"), sort, parent)); }); }

    void thread(String postId, int offset, Runnable parent) {
        page(tr("Тема обсуждения", "Discussion topic"), HubCommunityClient.query("thread", "id", postId, "offset", String.valueOf(offset)), parent, (content, value) -> {
            // The root post is drawn first with reload as its open action, and replies are posted
            // with the root's work and club ids and parentId set to this post.
            JSONObject root = value.getJSONObject("post"); Runnable reload = () -> thread(postId, offset, parent); postRow(content, root, reload, reload);
            if (!screenOwner.isEmpty()) ui.primary(content, tr("Ответить", "Reply"), () -> editPost(root.optString("work_id"), root.optString("club_id"), postId, null, reload));
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) postRow(content, items.getJSONObject(index), reload, reload);
            next(content, value, () -> thread(postId, value.optInt("nextOffset"), parent)); }); }

    /**
     * Draws the author row, which opens their profile, then the body and the actions. Reactions,
     * reporting and owner actions need a signed-in owner, and deleted posts get no reactions or
     * edit actions.
     */
    void postRow(LinearLayout content, JSONObject post, Runnable openThread, Runnable reload) {
        ui.literalNavigationRow(content, post.optString("display_name"), post.optString("created_at"), () -> profile(post.optString("user_id"), reload));
        String raw = post.optBoolean("deleted") ? tr("Публикация удалена автором", "Post deleted by its author") : post.optString("body");
        // Deleted posts always show the deletion notice even when flagged as a spoiler. A spoiler
        // that is not deleted shows a placeholder until tapped.
        TextView body = ui.text(post.optBoolean("spoiler") && !post.optBoolean("deleted") ? tr("Спойлер · нажмите, чтобы открыть", "Spoiler · tap to reveal") : raw, 16, 0xffedf2f2);
        Localization.literalText(body, body.getText().toString()); content.addView(body);
        if (post.optBoolean("spoiler")) body.setOnClickListener(ignored -> { body.setText(raw); Localization.literalText(body, raw); });
        // The reply note shows only when "parent_id" is a non-empty value that is not JSON null.
        if (!post.optString("parent_id").isEmpty() && !post.isNull("parent_id")) ui.label(content, tr("Ответ в теме", "Reply in this topic"), 12, 0xffa2b2bc);
        if (!screenOwner.isEmpty() && !post.optBoolean("deleted")) {
            ui.action(content, tr("Поблагодарить", "Thank") + " · " + post.optInt("thanks"), () -> { JSONObject request = body("reaction", ""); put(request, "objectType", "post"); put(request, "objectId", post.optString("id")); put(request, "reaction", "thanks"); command(request, reload); });
            // Removing a reaction sends the same reaction body with an empty "reaction" value.
            ui.action(content, tr("Убрать реакцию", "Remove reaction"), () -> { JSONObject request = body("reaction", ""); put(request, "objectType", "post"); put(request, "objectId", post.optString("id")); put(request, "reaction", ""); command(request, reload); });
            if (new SkazkaAccountStore(a).userId().equals(post.optString("user_id"))) {
                ui.action(content, tr("Изменить публикацию", "Edit post"), () -> editPost(post.optString("work_id"), post.optString("club_id"), "", post, reload));
                // Deleting sends an empty body, clears the spoiler flag and includes the loaded
                // revision, while replies stay in the topic.
                ui.action(content, tr("Удалить публикацию", "Delete post"), () -> new AlertDialog.Builder(a).setTitle(tr("Удалить текст публикации?", "Delete this post's text?")).setMessage(tr("Ответы останутся в теме.", "Replies remain in the topic.")).setPositiveButton(tr("Удалить", "Delete"), (dialog, which) -> { JSONObject request = body("post", "delete"); put(request, "postId", post.optString("id")); put(request, "expectedRevision", post.optLong("revision")); put(request, "body", ""); put(request, "spoiler", false); command(request, reload); }).setNegativeButton(tr("Отмена", "Cancel"), null).show());
            } }
        if (!screenOwner.isEmpty()) ui.action(content, tr("Пожаловаться", "Report"), () -> report("post", post.optString("id"), reload)); }

    void createPost(String workId, String clubId) { editPost(workId, clubId, "", null, () -> posts(workId, clubId)); }

    /**
     * One form for new topics, replies and edits. A work or club id given as the string "null" is
     * treated as no id.
     */
    void editPost(String workId, String clubId, String replyTo, JSONObject edited, Runnable reload) {
        workId = workId.equals("null") ? "" : workId; clubId = clubId.equals("null") ? "" : clubId;
        LinearLayout section = screen(edited == null ? (replyTo.isEmpty() ? tr("Новая тема", "New topic") : tr("Ответ", "Reply")) : tr("Изменить публикацию", "Edit post"), reload);
        // Drafts for new posts are keyed by work, club and reply target, so "w1", "" and "" give
        // "post:w1::". Edits are keyed by the post id, so each post keeps its own edit draft.
        String draftKey = "post:" + (edited == null ? workId + ":" + clubId + ":" + replyTo : edited.optString("id")); String owner = screenOwner;
        JSONObject draft = HubCommunityClient.draft(a, draftKey); JSONObject body = body("post", edited == null ? "create" : "edit");
        if (edited != null) { put(body, "postId", edited.optString("id")); put(body, "expectedRevision", edited.optLong("revision")); }
        if (!workId.isEmpty()) put(body, "workId", workId); if (!clubId.isEmpty()) put(body, "clubId", clubId);
        // Text comes from the draft when one is saved, otherwise from the edited post, otherwise
        // empty.
        if (!replyTo.isEmpty()) put(body, "parentId", replyTo); put(body, "body", draft.optString("body", edited == null ? "" : edited.optString("body")));
        // The spoiler flag comes from the draft when the draft has one, otherwise from the edited
        // post, otherwise false.
        put(body, "spoiler", draft.has("spoiler") ? draft.optBoolean("spoiler") : edited != null && edited.optBoolean("spoiler"));
        // Shared by the text field and the spoiler switch, and it saves only while the account
        // that opened the form is still signed in.
        Runnable save = () -> { if (owner.equals(HubCommunityClient.owner(a))) try { HubCommunityClient.draft(a, draftKey, body); } catch (Exception failure) { a.toast(tr("Черновик не сохранён", "Draft not saved")); } };
        entry(section, tr("Текст", "Text"), body.optString("body"), value -> { put(body, "body", value); save.run(); }, true);
        toggle(section, tr("Спойлер", "Spoiler"), body, "spoiler", save);
        ui.primary(section, edited == null ? tr("Опубликовать", "Publish") : tr("Сохранить", "Save"), () -> command(body, reload)); }

    /**
     * Starts the report with category "other" and an empty explanation so both keys are sent even
     * when left unchanged.
     */
    void report(String targetType, String targetId, Runnable reload) {
        LinearLayout section = screen(tr("Жалоба", "Report"), reload); JSONObject body = body("report", "");
        put(body, "objectType", targetType); put(body, "objectId", targetId); put(body, "category", "other"); put(body, "explanation", "");
        entry(section, tr("Причина и контекст", "Reason and context"), "", value -> put(body, "explanation", value), true);
        choose(section, tr("Категория", "Category"), new String[]{tr("Спам", "Spam"), tr("Оскорбление", "Abuse"), tr("Нежелательный контакт", "Unwanted contact"), tr("Спойлер", "Spoiler"), tr("Неверные сведения", "Incorrect metadata"), tr("Другое", "Other")}, new String[]{"spam", "abuse", "contact", "spoiler", "metadata", "other"}, "other", value -> put(body, "category", value));
        if (targetType.equals("message")) ui.label(section, tr("Модерации будет передано только выбранное сообщение.", "Only the selected message will be shared with moderation."), 14, 0xffa2b2bc);
        ui.primary(section, tr("Отправить жалобу", "Submit report"), () -> command(body, reload)); }

    void leaderboard(String mode, String period) { leaderboard(mode, period, 0); }

    /**
     * Ranking page. The mode and period choosers start again at offset 0, and profiles opened from
     * it return to the same offset.
     */
    void leaderboard(String mode, String period, int offset) {
        page(tr("Рейтинги", "Leaderboards"), HubCommunityClient.query("leaderboard", "mode", mode, "period", period, "offset", String.valueOf(offset)), this::home, (content, value) -> {
            renderLeaderboard(content, value, mode, period, new SkazkaAccountStore(a).userId(), () -> leaderboard(mode, period, offset));
            next(content, value, () -> leaderboard(mode, period, value.optInt("nextOffset"))); }); }

    /**
     * The empty case sets the content tag to TRUE so draw() does not add its own empty label under
     * this message.
     */
    void renderLeaderboard(LinearLayout content, JSONObject value, String mode, String period, String self, Runnable reload) throws Exception {
        choose(content, tr("Рейтинг", "Ranking"), new String[]{tr("Вклад", "Contribution"), tr("Активность", "Activity")}, new String[]{"contribution", "activity"}, mode, next -> leaderboard(next, period));
        choose(content, tr("Период", "Period"), new String[]{tr("Всё время", "All time"), tr("Неделя", "Week"), tr("Месяц", "Month")}, new String[]{"all", "week", "month"}, period, next -> leaderboard(mode, next));
        JSONArray items = value.getJSONArray("items");
        if (items.length() == 0) { content.setTag(Boolean.TRUE); ui.label(content, tr("За этот период пока нет участников", "No participants in this period yet"), 15, 0xffa2b2bc); }
        for (int index = 0; index < items.length(); ++index) { JSONObject row = items.optJSONObject(index); if (row == null) continue;
            String user = row.optString("user_id"); String name = row.optString("display_name").trim(); if (name.isEmpty()) name = tr("Участник", "Participant");
            // A row is marked as the user's own only when a user id is known and matches the row.
            // Rows without a positive "rank" show a generic label instead of a place.
            LinearLayout block = card(content); boolean mine = !self.isEmpty() && self.equals(user);
            String rank = row.optLong("rank", 0) > 0 ? tr("Место: ", "Place: ") + row.optLong("rank") : tr("Участник рейтинга", "Ranked participant");
            ui.label(block, rank + (mine ? " · " + tr("Это вы", "You") : ""), 14, mine ? 0xff9cdecb : 0xffa2b2bc);
            // First letter or digit of the name, upper-cased; a bullet when there is none.
            String initial = "•"; for (int charIndex = 0; charIndex < name.length(); ) { int point = name.codePointAt(charIndex); if (Character.isLetterOrDigit(point)) { initial = new String(Character.toChars(point)).toUpperCase(Locale.ROOT); break; } charIndex += Character.charCount(point); }
            // Contribution mode shows "score", or No data when the score is missing or null;
            // activity mode shows reading days and completed chapters.
            literal(block, initial, 24, 0xff9cdecb); String detail = mode.equals("contribution") ? tr("Баллы вклада: ", "Contribution points: ") + (row.has("score") && !row.isNull("score") ? String.valueOf(row.optLong("score")) : tr("Нет данных", "No data")) : tr("Дней чтения: ", "Reading days: ") + row.optLong("days") + tr(" · завершённых глав: ", " · completed chapters: ") + row.optLong("chapters");
            // Rows without a user id are plain text because there is no profile to open.
            if (user.isEmpty()) { literal(block, name, 18, 0xffedf2f2); ui.label(block, detail, 14, 0xffa2b2bc); }
            else ui.literalNavigationRow(block, name, detail, () -> profile(user, reload)); }
    }

    /**
     * Known server error codes are matched first, then the HTTP statuses 401, 403, 404 and 409.
     * Any other failure, including a non-HTTP exception, is reported as offline or as the server
     * being unavailable, and cached changes the wording to say saved data is shown.
     */
    String failure(Exception error, boolean cached) {
        if (error instanceof SkazkaAuthClient.CloudHttpException) { int status = ((SkazkaAuthClient.CloudHttpException)error).status; String code = ((SkazkaAuthClient.CloudHttpException)error).code;
            if (code.equals("identity_confirmation_required")) return tr("Подтвердите личность повторным входом.", "Confirm your identity by signing in again.");
            if (code.equals("owned_clubs_require_transfer_or_close")) return tr("Передайте или закройте принадлежащие вам клубы.", "Transfer or close your owned clubs first.");
            if (code.equals("last_owner_protected")) return tr("Сначала назначьте другого владельца проекта.", "Assign another project owner first.");
            if (code.equals("quota_exhausted")) return tr("Дневной лимит исчерпан. Дождитесь обновления квоты.", "Daily limit reached. Wait for the quota reset.");
            if (code.equals("insufficient_points")) return tr("Недостаточно Искр для обмена.", "Not enough Sparks for this exchange.");
            if (status == 401) return tr("Войдите в аккаунт заново.", "Sign in again."); if (status == 403) return tr("Для этого действия недостаточно прав.", "You do not have permission for this action.");
            if (status == 404) return tr("Объект удалён или недоступен.", "The item was removed or is unavailable."); if (status == 409) return tr("Данные изменились. Обновите экран.", "Data changed. Refresh this screen.");
        }
        if (!SyncStatus.online(a)) return tr(cached ? "Нет сети. Показаны сохранённые данные." : "Нет сети. Откройте экран после подключения.", cached ? "Offline. Saved data is shown." : "Offline. Open this screen after reconnecting.");
        return tr(cached ? "Сервер недоступен. Показаны сохранённые данные." : "Сервер недоступен. Повторите позже.", cached ? "Server unavailable. Saved data is shown." : "Server unavailable. Try again later.");
    }
    void devices() { devices(this::home); }
    void devices(Runnable parent) {
        // Reads the "state" response and builds the selection set from the devices marked active,
        // keeping their order.
        page(tr("Устройства", "Devices"), HubCommunityClient.query("state"), parent, (content, value) -> { JSONObject devices = value.getJSONObject("devices"); JSONArray items = devices.getJSONArray("items"); Set<String> chosen = new LinkedHashSet<>();
            ui.label(content, tr("Можно выбрать устройств: ", "Active device limit: ") + devices.optInt("limit"), 15, 0xffa2b2bc);
            for (int index = 0; index < items.length(); ++index) { JSONObject device = items.getJSONObject(index); String identifier = device.getString("device_id"); if (device.optBoolean("active")) chosen.add(identifier);
                // The current device is recognised by comparing its id with
                // SharedOfflineLibrary.device. Other devices are labelled with their last-used
                // value.
                CheckBox box = new CheckBox(a); box.setText(identifier.equals(SharedOfflineLibrary.device(a)) ? tr("Это устройство", "This device") : tr("Другое устройство · ", "Other device · ") + device.optString("last_used"));
                box.setChecked(device.optBoolean("active")); HubTheme.text(box, 0xffedf2f2); content.addView(box);
                // Checking a box when the set is already at the limit unticks it again. For
                // example, with a limit of 2 and two active devices a third tick is reverted. That
                // untick calls the listener again with checked false, and removing an id that was
                // never added leaves the set unchanged.
                box.setOnCheckedChangeListener((ignored, checked) -> { if (checked && chosen.size() >= devices.optInt("limit")) { box.setChecked(false); a.toast(tr("Достигнут предел устройств", "Device limit reached")); return; }
                    if (checked) chosen.add(identifier); else chosen.remove(identifier); }); }
            // Sends the full chosen list with the selection revision from the loaded state, so a
            // selection changed elsewhere in the meantime can be rejected.
            ui.primary(content, tr("Сохранить выбор", "Save selection"), () -> { JSONObject body = body("devices", ""); put(body, "ids", new JSONArray(chosen)); put(body, "expectedRevision", devices.optLong("selectionRevision")); command(body, () -> devices(parent)); });
            ui.label(content, tr("Неактивные устройства сохраняют файлы и очередь правок.", "Inactive devices keep their files and pending edits."), 14, 0xffa2b2bc); }); }

    void rules() { rules(this::home); }
    void rules(Runnable parent) { rules(parent, 0); }
    void rules(Runnable parent, int offset) {
        page(tr("Автоподборки и условия", "Automatic collections and conditions"), HubCommunityClient.query("rules", "offset", String.valueOf(offset)), parent, (content, value) -> {
            ui.action(content, tr("Создать правило", "Create rule"), () -> createRule(() -> rules(parent, offset))); JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject rule = items.getJSONObject(index);
                // Rules that have never run show Not run yet, and each row opens its results with
                // a back action to this offset.
                ui.literalNavigationRow(content, rule.optString("name"), rule.optString("last_success", tr("Ещё не выполнялось", "Not run yet")), () -> ruleDetails(rule, 0, () -> rules(parent, offset))); }
            next(content, value, () -> rules(parent, value.optInt("nextOffset"))); }); }

    void createRule() { createRule(this::rules); }
    void createRule(Runnable parent) {
        // The conditions object is put into the body before it is filled; later puts change the
        // same object, so the body always holds the current conditions. Sorting defaults to
        // "added" and new rules start enabled.
        LinearLayout section = screen(tr("Новое правило", "New rule"), parent); JSONObject body = body("rule", "create"); JSONObject conditions = new JSONObject(); put(body, "name", ""); put(body, "kind", "collection"); put(body, "conditions", conditions); put(body, "enabled", true); put(conditions, "sort", "added");
        entry(section, tr("Название", "Name"), "", value -> put(body, "name", value), false);
        choose(section, tr("Назначение", "Purpose"), new String[]{tr("Автоподборка", "Automatic collection"), tr("Уведомление", "Notification")}, new String[]{"collection", "notification"}, "collection", value -> put(body, "kind", value));
        entry(section, tr("Название или автор", "Title or author"), "", value -> put(conditions, "query", value), false);
        // "any" sends an empty status list; any other choice sends a one-item list, such as
        // ["completed"].
        choose(section, tr("Статус публикации", "Publication status"), new String[]{tr("Любой", "Any"), tr("Завершённые", "Completed"), tr("Продолжающиеся", "Ongoing")}, new String[]{"any", "completed", "ongoing"}, "any", value -> put(conditions, "statuses", value.equals("any") ? new JSONArray() : new JSONArray(Collections.singleton(value))));
        ui.label(section, tr("Обновление раз в 6 часов. Лимит активных правил зависит от улучшений.", "Updates every 6 hours. Benefits determine your active rule limit."), 14, 0xffa2b2bc);
        ui.primary(section, tr("Сохранить", "Save"), () -> command(body, parent)); }

    void ruleDetails(JSONObject rule) { ruleDetails(rule, 0, this::rules); }
    void ruleDetails(JSONObject rule, int offset, Runnable parent) {
        page(rule.optString("name"), HubCommunityClient.query("rule_results", "id", rule.optString("id"), "offset", String.valueOf(offset)), parent, (content, value) -> {
            ui.label(content, tr("Последнее обновление: ", "Last update: ") + rule.optString("last_success", tr("Ещё не выполнялось", "Not run yet")), 13, 0xffa2b2bc);
            // The button shows the opposite of the rule's loaded "enabled" flag and sends its kind
            // and revision; afterwards the user is returned to parent.
            ui.action(content, rule.optBoolean("enabled") ? tr("Приостановить", "Pause") : tr("Включить", "Enable"), () -> { JSONObject body = body("rule", rule.optBoolean("enabled") ? "pause" : "enable"); put(body, "ruleId", rule.optString("id")); put(body, "kind", rule.optString("kind")); put(body, "expectedRevision", rule.optLong("revision")); command(body, parent); });
            JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject wrapper = items.getJSONObject(index); JSONObject item = wrapper.getJSONObject("item");
                // workBack is set before opening the work details so that back from the details
                // returns to this results page.
                ui.literalNavigationRow(content, item.optString("title"), item.optString("sourceId"), () -> { ui.workBack = () -> ruleDetails(rule, offset, parent); ui.details(item.optString("url")); }); }
            next(content, value, () -> ruleDetails(rule, value.optInt("nextOffset"), parent)); }); }

    void management() {
        // Each queue button needs its exact permission name. A permission that only ends in
        // ".review" still passes managementAllowed but adds no button here.
        page(tr("Управление", "Management"), HubCommunityClient.query("state"), this::home, (content, value) -> {
            JSONArray grants = value.optJSONArray("permissions"); Set<String> permissions = new HashSet<>(); if (grants != null) for (int index = 0; index < grants.length(); ++index) permissions.add(grants.optString(index));
            if (permissions.contains("catalog.links.review")) ui.action(content, tr("Связи произведений", "Work links"), () -> reviewQueue("link"));
            if (permissions.contains("catalog.metadata.review")) ui.action(content, tr("Сведения каталога", "Catalog metadata"), () -> reviewQueue("metadata"));
            if (permissions.contains("localization.review")) ui.action(content, tr("Переводы интерфейса", "Interface translations"), () -> reviewQueue("localization"));
            if (permissions.contains("contributions.review")) { ui.action(content, tr("Ошибки приложения", "App issues"), () -> reviewQueue("bug")); ui.action(content, tr("Предложения", "Suggestions"), () -> reviewQueue("idea")); }
            if (permissions.contains("community.moderate")) ui.action(content, tr("Жалобы", "Reports"), this::moderationQueue);
            if (!managementAllowed(value)) ui.label(content, tr("У этого аккаунта нет полномочий управления.", "This account has no management permissions."), 14, 0xffa2b2bc);
        }); }

    void reviewQueue(String category) { reviewQueue(category, 0); }
    void reviewQueue(String category, int offset) {
        page(tr("Очередь заявок", "Submission queue"), HubCommunityClient.query("review_queue", "type", category, "offset", String.valueOf(offset)), this::management, (content, value) -> {
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) { JSONObject item = items.getJSONObject(index);
                // Each row shows the item's status label and its explanation, and opens the review
                // form.
                ui.literalNavigationRow(content, statusLabel(item.optString("state")), item.getJSONObject("data").optString("explanation"), () -> review(item, category, () -> reviewQueue(category, offset))); }
            next(content, value, () -> reviewQueue(category, value.optInt("nextOffset"))); }); }

    void review(JSONObject item, String category) { review(item, category, () -> reviewQueue(category)); }
    /**
     * The decision starts as "accept", which body() set, and the chooser overwrites "action". The
     * reward sent depends on the category: 20 for link, 10 for idea, 20 for bug and 5 for anything
     * else.
     */
    void review(JSONObject item, String category, Runnable parent) {
        LinearLayout section = screen(tr("Рассмотрение заявки", "Review submission"), parent); JSONObject data = item.optJSONObject("data");
        if (data != null) { ui.label(section, data.optString("explanation"), 16, 0xffedf2f2); ui.label(section, data.optString("evidence"), 14, 0xffa2b2bc); }
        JSONObject body = body("review", "accept"); put(body, "contributionId", item.optString("id")); put(body, "expectedRevision", item.optLong("revision"));
        put(body, "reason", ""); put(body, "reward", category.equals("link") ? 20 : category.equals("idea") ? 10 : category.equals("bug") ? 20 : 5);
        entry(section, tr("Основание решения", "Decision reason"), "", value -> put(body, "reason", value), true);
        choose(section, tr("Решение", "Decision"), new String[]{tr("Принять", "Accept"), tr("Отклонить", "Reject"), tr("Дубликат", "Duplicate"), tr("Нужны сведения", "Request information")}, new String[]{"accept", "reject", "duplicate", "information"}, "accept", value -> put(body, "action", value));
        ui.label(section, tr("Собственную награду утвердить нельзя. Решение сохраняется в журнале.", "You cannot approve your own reward. The decision is recorded."), 14, 0xffa2b2bc);
        ui.primary(section, tr("Сохранить решение", "Save decision"), () -> command(body, parent)); }

    void moderationQueue() { moderationQueue(0); }
    void moderationQueue(int offset) {
        page(tr("Жалобы", "Reports"), HubCommunityClient.query("moderation_queue", "offset", String.valueOf(offset)), this::management, (content, value) -> {
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) { JSONObject item = items.getJSONObject(index);
                ui.literalNavigationRow(content, profileUi.reportCategory(item.optString("category")), item.optString("explanation"), () -> moderate(item, () -> moderationQueue(offset))); }
            next(content, value, () -> moderationQueue(value.optInt("nextOffset"))); }); }

    void moderate(JSONObject report) { moderate(report, this::moderationQueue); }
    /**
     * Shows the kept message bodies from the report's evidence. The decision starts as "dismiss"
     * with a one-day "community" restriction setting, and the chooser only changes "action".
     */
    void moderate(JSONObject report, Runnable parent) {
        LinearLayout section = screen(tr("Рассмотрение жалобы", "Review report"), parent); ui.label(section, report.optString("explanation"), 16, 0xffedf2f2);
        JSONObject metadata = report.optJSONObject("evidence"); JSONArray retained = metadata == null ? null : metadata.optJSONArray("messages");
        if (retained != null) for (int index = 0; index < retained.length(); ++index) ui.label(section, retained.optJSONObject(index).optString("body"), 14, 0xffedf2f2);
        JSONObject body = body("moderation", "dismiss"); put(body, "reportId", report.optString("id")); put(body, "expectedRevision", report.optLong("revision"));
        put(body, "reason", ""); put(body, "days", 1); put(body, "capability", "community");
        entry(section, tr("Основание решения", "Decision reason"), "", value -> put(body, "reason", value), true);
        choose(section, tr("Решение", "Decision"), new String[]{tr("Без действия", "No action"), tr("Нужны сведения", "Request information"), tr("Скрыть объект", "Hide item"), tr("Пометить спойлер", "Mark spoiler"), tr("Предупредить", "Warn"), tr("Ограничить общение на сутки", "Restrict community for a day")}, new String[]{"dismiss", "information", "hide", "spoiler", "warning", "restrict"}, "dismiss", value -> put(body, "action", value));
        ui.primary(section, tr("Сохранить решение", "Save decision"), () -> command(body, parent)); }

    void collections(Runnable parent) { collections(parent, 0); }
    void collections(Runnable parent, int offset) {
        page(tr("Подборки сообщества", "Community selections"), HubCommunityClient.query("collections", "offset", String.valueOf(offset)), parent, (content, value) -> {
            JSONArray items = value.getJSONArray("items");
            for (int index = 0; index < items.length(); ++index) { JSONObject collection = items.getJSONObject(index);
                // Each row opens the publication at offset 0 with no revision, using the
                // "owner_id" and "list_id" fields of the list response.
                ui.literalNavigationRow(content, collection.optString("title"), collection.optString("display_name") + " · " + collection.optInt("entries"), () -> collection(collection.optString("owner_id"), collection.optString("list_id"), 0, "", () -> collections(parent, offset))); }
            next(content, value, () -> collections(parent, value.optInt("nextOffset"))); }); }

    /**
     * Publishing sends both the personal list revision and the publication revision from the
     * preview. The kind starts as "collection" and the description as empty, and the confirm
     * dialog is the only way to send.
     */
    void publishCollection(String listId, Runnable parent) {
        page(tr("Публикация подборки", "Publish selection"), HubCommunityClient.query("collection_preview", "id", listId), parent, (content, value) -> {
            JSONObject preview = value.getJSONObject("preview"); JSONObject body = body("collection", "publish"); put(body, "id", listId); put(body, "expectedListRevision", preview.optLong("listRevision")); put(body, "expectedRevision", preview.optLong("publicationRevision")); put(body, "kind", "collection"); put(body, "description", "");
            ui.label(content, preview.optString("title") + " · " + preview.optInt("entries"), 20, 0xffedf2f2); ui.label(content, tr("Будут опубликованы названия, типы и ссылки произведений. Личный статус, прогресс и оценки останутся закрыты. Дальнейшие изменения публикации отдельны от личного списка.", "Work titles, types and links will be public. Your reading status, progress and personal ratings stay private. The publication is edited separately from your personal list."), 15, 0xffa2b2bc);
            entry(content, tr("Описание", "Description"), "", description -> put(body, "description", description), true);
            choose(content, tr("Вид подборки", "Selection type"), new String[]{tr("Коллекция", "Collection"), tr("Порядок чтения", "Reading order")}, new String[]{"collection", "reading_order"}, "collection", kind -> put(body, "kind", kind));
            ui.primary(content, tr("Опубликовать", "Publish"), () -> new AlertDialog.Builder(a).setTitle(tr("Опубликовать выбранный список?", "Publish this list?")).setMessage(tr("Если подборка уже существует, её содержимое будет заменено текущим снимком личного списка.", "An existing publication will be replaced with a snapshot of this personal list.")).setPositiveButton(tr("Опубликовать", "Publish"), (dialog, which) -> command(body, parent)).setNegativeButton(tr("Отмена", "Cancel"), null).show());
            // A publication revision above 0 means a publication already exists, so a link to open
            // it is added.
            if (preview.optLong("publicationRevision") > 0) ui.action(content, tr("Открыть публикацию", "Open publication"), () -> collection(new SkazkaAccountStore(a).userId(), listId, 0, "", parent)); }); }

    void collection(String owner, String identifier, int offset, String revision, Runnable parent) {
        // The query carries a revision, so later pages pass back "cursorRevision" and keep reading
        // the same snapshot. reload resets to offset 0 and an empty revision.
        page(tr("Подборка", "Selection"), HubCommunityClient.query("collection", "ownerId", owner, "id", identifier, "offset", String.valueOf(offset), "revision", revision), parent, (content, value) -> {
            JSONObject collection = value.getJSONObject("collection"); ui.label(content, collection.optString("title"), 22, 0xffedf2f2); ui.label(content, collection.optString("description"), 15, 0xffa2b2bc);
            boolean mine = owner.equals(new SkazkaAccountStore(a).userId()); Runnable reload = () -> collection(owner, identifier, 0, "", parent);
            // Edit actions follow the response's "editable" flag, which can be true for editors
            // who do not own the collection.
            if (collection.optBoolean("editable")) { ui.action(content, tr("Изменить описание", "Edit description"), () -> editCollection(collection, reload)); ui.action(content, tr("Добавить произведение", "Add work"), () -> editPublicEntry(collection, null, reload)); }
            // The owner gets the public/private switch and editor management. Other signed-in
            // users can copy it under a new random id or report it, and signed-out users get
            // neither.
            if (mine) { ui.action(content, collection.optBoolean("public") ? tr("Скрыть публикацию", "Make private") : tr("Опубликовать", "Make public"), () -> { JSONObject body = collectionBody(collection, "privacy"); put(body, "public", !collection.optBoolean("public")); command(body, reload); }); ui.action(content, tr("Редакторы подборки", "Selection editors"), () -> collectionEditors(collection, reload)); }
            else if (!screenOwner.isEmpty()) { ui.action(content, tr("Скопировать себе", "Copy to my lists"), () -> { JSONObject body = collectionBody(collection, "copy"); put(body, "newId", UUID.randomUUID().toString()); put(body, "name", collection.optString("title")); command(body, parent); }); ui.action(content, tr("Пожаловаться", "Report"), () -> collectionReport(collection, reload)); }
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) { JSONObject entry = items.getJSONObject(index); String url = entry.optString("workUrl");
                // An entry with a "workUrl" opens the in-app work details. Otherwise its "url"
                // goes through safeLink.
                ui.literalNavigationRow(content, entry.optString("title"), entry.optString("comment"), () -> { if (!url.isEmpty()) { ui.workBack = reload; ui.details(url); } else safeLink(entry.optString("url")); });
                if (collection.optBoolean("editable")) ui.action(content, tr("Изменить запись", "Edit entry"), () -> editPublicEntry(collection, entry, reload)); }
            next(content, value, () -> collection(owner, identifier, value.optInt("nextOffset"), value.optString("cursorRevision"), parent));
            ui.label(content, tr("Обновлено: ", "Updated: ") + collection.optString("updatedAt"), 12, 0xffa2b2bc); }); }

    /**
     * Builds a collection command from the collection's "ownerId", "id" and loaded revision, so a
     * collection changed elsewhere can be rejected.
     */
    JSONObject collectionBody(JSONObject collection, String action) {
        JSONObject body = body("collection", action); put(body, "ownerId", collection.optString("ownerId")); put(body, "id", collection.optString("id")); put(body, "expectedRevision", collection.optLong("revision")); return body;
    }

    void editCollection(JSONObject collection, Runnable parent) {
        // The form starts with the current title, description and kind, so fields that are left
        // alone are sent unchanged.
        LinearLayout section = screen(tr("Сведения подборки", "Selection details"), parent); JSONObject body = collectionBody(collection, "metadata");
        put(body, "title", collection.optString("title")); put(body, "description", collection.optString("description")); put(body, "kind", collection.optString("kind"));
        entry(section, tr("Название", "Name"), body.optString("title"), value -> put(body, "title", value), false);
        entry(section, tr("Описание", "Description"), body.optString("description"), value -> put(body, "description", value), true);
        choose(section, tr("Вид", "Type"), new String[]{tr("Коллекция", "Collection"), tr("Порядок чтения", "Reading order")}, new String[]{"collection", "reading_order"}, body.optString("kind"), value -> put(body, "kind", value));
        ui.primary(section, tr("Сохранить", "Save"), () -> command(body, parent)); }

    void editPublicEntry(JSONObject collection, JSONObject entry, Runnable parent) {
        // An existing entry is edited in place, so unsaved changes stay in that JSON object after
        // leaving. A new entry gets a "public:" random id, kind "manga" and position 1.
        LinearLayout section = screen(tr("Запись подборки", "Selection entry"), parent); JSONObject result = entry == null ? new JSONObject() : entry; JSONObject body = collectionBody(collection, "put");
        if (entry == null) { put(result, "id", "public:" + UUID.randomUUID()); put(result, "kind", "manga"); put(result, "position", 1); }
        put(body, "entry", result);
        entry(section, tr("Название", "Title"), result.optString("title"), value -> put(result, "title", value), false);
        entry(section, tr("Ссылка произведения", "Work link"), result.optString("workUrl"), value -> put(result, "workUrl", value), false);
        choose(section, tr("Тип", "Type"), new String[]{tr("Манга", "Manga"), tr("Аниме", "Anime")}, new String[]{"manga", "anime"}, result.optString("kind"), value -> put(result, "kind", value));
        // Text that is not a whole number, such as "3a" or an empty field, is ignored and the last
        // valid position is kept.
        entry(section, tr("Место в порядке чтения", "Reading-order position"), String.valueOf(result.optInt("position", 1)), value -> { try { put(result, "position", Integer.parseInt(value)); } catch (NumberFormatException ignored) { } }, false);
        entry(section, tr("Комментарий", "Comment"), result.optString("comment"), value -> put(result, "comment", value), true);
        ui.primary(section, tr("Сохранить", "Save"), () -> command(body, parent));
        if (entry != null) ui.action(section, tr("Убрать из публикации", "Remove from publication"), () -> { JSONObject remove = collectionBody(collection, "remove"); put(remove, "entryId", entry.optString("id")); command(remove, parent); }); }

    void collectionEditors(JSONObject collection, Runnable parent) {
        // A LinkedHashSet removes duplicate editor ids and keeps their order. Each add or remove
        // changes the set and then sends the whole list.
        LinearLayout section = screen(tr("Редакторы подборки", "Selection editors"), parent); JSONArray current = collection.optJSONArray("editors"); Set<String> editors = new LinkedHashSet<>(); if (current != null) for (int index = 0; index < current.length(); ++index) editors.add(current.optString(index));
        for (String userId : editors) ui.literalNavigationRow(section, userId, tr("Удалить доступ", "Remove access"), () -> { editors.remove(userId); JSONObject body = collectionBody(collection, "editors"); put(body, "editors", new JSONArray(editors)); command(body, parent); });
        ui.action(section, tr("Добавить проверенного участника", "Add trusted participant"), () -> pickPerson(tr("Редактор", "Editor"), userId -> { editors.add(userId); JSONObject body = collectionBody(collection, "editors"); put(body, "editors", new JSONArray(editors)); command(body, parent); }, parent));
        ui.label(section, tr("Редактор меняет только опубликованную подборку. Доступ к вашей библиотеке не выдаётся.", "Editors can change only this publication. They receive no access to your library."), 14, 0xffa2b2bc); }

    void pickPerson(String title, Edit choose, Runnable parent) { pickPerson(title, choose, parent, "", 0); }

    void pickPerson(String title, Edit choose, Runnable parent, String search, int offset) {
        page(title, HubCommunityClient.query("people", "query", search, "offset", String.valueOf(offset)), parent, (content, value) -> {
            // Same search pattern as the people screen; picking a person passes their "user_id" to
            // the callback instead of opening a profile.
            String[] query = {search}; entry(content, tr("Поиск по имени", "Search by name"), search, text -> query[0] = text, false);
            ui.action(content, tr("Найти", "Search"), () -> pickPerson(title, choose, parent, query[0].trim(), 0));
            JSONArray items = value.getJSONArray("items"); for (int index = 0; index < items.length(); ++index) { JSONObject person = items.optJSONObject(index); if (person == null) continue;
                ui.literalNavigationRow(content, person.optString("display_name"), person.optString("bio"), () -> choose.change(person.optString("user_id"))); }
            next(content, value, () -> pickPerson(title, choose, parent, search, value.optInt("nextOffset"))); }); }

    void collectionReport(JSONObject collection, Runnable reload) {
        LinearLayout section = screen(tr("Жалоба на подборку", "Report selection"), reload); JSONObject body = body("report", "");
        put(body, "objectType", "collection"); put(body, "objectId", collection.optString("id")); put(body, "ownerId", collection.optString("ownerId"));
        put(body, "category", "other"); put(body, "explanation", "");
        entry(section, tr("Причина", "Reason"), "", value -> put(body, "explanation", value), true);
        ui.primary(section, tr("Отправить", "Submit"), () -> command(body, reload)); }

    void safeLink(String link) {
        // Only https links with a host and no user-info part are accepted; anything else, a parse
        // failure included, shows the unavailable toast. The confirm dialog shows just the host.
        try { Uri uri = Uri.parse(link); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IllegalArgumentException();
            new AlertDialog.Builder(a).setTitle(tr("Открыть ссылку?", "Open link?")).setMessage(uri.getHost())
                .setPositiveButton(tr("Открыть", "Open"), (dialog, which) -> { try { SkazkaWebSurface.openHttps(a, uri); } catch (Exception ignored) { a.toast(tr("Не удалось открыть защищённую вкладку", "Unable to open a protected browser tab")); } }).setNegativeButton(tr("Отмена", "Cancel"), null).show(); }
        catch (Exception ignored) { a.toast(tr("Ссылка недоступна", "Link unavailable")); }
    }

    /**
     * Profile, contribution, wallet and label helpers pass straight on to HubCommunityProfileUi,
     * which gets this instance in the constructor.
     */
    void profile(String user, Runnable parent) { profileUi.profile(user, parent); }
    String visibilityName(String mode) { return profileUi.visibilityName(mode); }
    String achievementName(String code) { return profileUi.achievementName(code); }
    String contributionName(String type) { return profileUi.contributionName(type); }
    void profileBlocks(LinearLayout content, JSONObject data, Runnable parent) throws Exception { profileUi.profileBlocks(content, data, parent); }
    void privacy(JSONObject profile, Runnable parent) { profileUi.privacy(profile, parent); }
    void contributions() { profileUi.contributions(); }
    void newContribution() { profileUi.newContribution(); }
    void notifications() { profileUi.notifications(); }
    void wallet() { profileUi.wallet(); }
    void wallet(Runnable parent) { profileUi.wallet(parent); }
    String statusLabel(String status) { return profileUi.statusLabel(status); }
    String benefitName(String preference) { return profileUi.benefitName(preference); }
    String limitName(String quota) { return profileUi.limitName(quota); }
    void exchangePreview(String product) { profileUi.exchangePreview(product); }
    void quota(Runnable parent) { profileUi.quota(parent); }
}
