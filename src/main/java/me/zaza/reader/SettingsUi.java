/*
 * Builds the settings screen and its sections. show() draws the settings home: a search field, the
 * language row and one group per section (account, reading, library, downloads, community,
 * sources, notifications, appearance, help, about); typing filters the groups through the
 * HubSettingsSearch keyword index. Each section either opens an existing screen (accounts,
 * backups, sources, storage report, translation suggestions, support links, update screen…) or
 * one of the section pages built here: sources, sourcesConnections, mirrors, storage, downloads,
 * notifications, reading and service. Other screens open those pages directly, and pass the
 * callback their back button should run; a page opened from the settings home goes back to it.
 * Every choice is written straight into the app preferences (AppSettings.prefs), and writes that
 * other parts act on are handed to them (network rules, automatic downloads, read-chapter
 * clean-up, chapter alerts, diagnostics consent). On an expanded layout a section page keeps the
 * section list beside it and draws into tabletDetail; on a phone tabletDetail is null.
 */
package me.zaza.reader;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class SettingsUi {
    /**
     * Section keys of the HubSettingsSearch index, in the order the home lists them, with their
     * titles.
     */
    static final String[] SECTIONS = {"account", "reading", "library", "downloads", "community",
            "sources", "notifications", "appearance", "help", "about"};
    static final String[] TITLES = {"Аккаунт и данные", "Чтение", "Библиотека", "Загрузки",
            "Сообщество", "Источники", "Уведомления", "Оформление", "Поддержка", "О приложении"};

    final MainActivity activity, a;
    final LibraryUi ui;
    final SharedPreferences prefs;
    /**
     * Where the settings home returns: the caller's screen, or the selected tab when none was
     * given.
     */
    final Runnable back;
    /**
     * Where a section page returns: the caller's screen when it opened the page directly, the
     * settings home once show() has run, and the home too when no caller was given.
     */
    Runnable sectionBack;
    /**
     * The right-hand pane of a section page on an expanded layout; null on a phone and on the
     * home.
     */
    LinearLayout tabletDetail;

    SettingsUi(MainActivity activity) {
        this(activity, null);
    }

    SettingsUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        a = activity;
        ui = activity.library;
        prefs = AppSettings.prefs(activity);
        this.back = back != null ? back : () -> activity.restoreNavigation(activity.selectedNavigation);
        sectionBack = back != null ? back : this::show;
    }

    void show() {
        sectionBack = this::show;
        tabletDetail = null;
        LinearLayout body = ui.screen("Настройки", "");
        ui.setBack(back);
        // The tag lets Localization find this list and refresh its language row in place.
        body.setTag("hub:settings-root");
        canonicalBody(body);
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(Localization.text(activity, "Поиск в настройках"));
        search.setTag("hub:settings-search");
        body.addView(search, new LinearLayout.LayoutParams(-1, -2));
        Localization.languageRow(activity, body);
        Map<View, String> sections = sections(body);
        TextView empty = ui.text(Localization.text(activity, "Ничего не найдено"), 14, -6114628);
        empty.setVisibility(View.GONE);
        body.addView(empty);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            public void afterTextChanged(Editable value) {
                // A section stays when its title or any of its keywords contains the query; an
                // empty query keeps every section.
                boolean any = false;
                for (Map.Entry<View, String> section : sections.entrySet()) {
                    boolean match = HubSettingsSearch.matches(section.getValue(), value.toString());
                    section.getKey().setVisibility(match ? View.VISIBLE : View.GONE);
                    any |= match;
                }
                empty.setVisibility(any ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Adds one group per section and returns each group with its search index.
     */
    Map<View, String> sections(LinearLayout target) {
        Map<View, String> result = new LinkedHashMap<>();
        for (int index = 0; index < SECTIONS.length; index++) {
            LinearLayout section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setTag("hub:settings-section:" + SECTIONS[index]);
            target.addView(section, new LinearLayout.LayoutParams(-1, -2));
            HubWorkCardUi.sectionHeading(ui, section, TITLES[index]);
            rows(SECTIONS[index], section);
            // Both the Russian and the shown title are indexed, so either finds the section.
            result.put(section, HubSettingsSearch.index(SECTIONS[index],
                    TITLES[index] + " " + Localization.text(activity, TITLES[index])));
        }
        return result;
    }

    void rows(String key, LinearLayout section) {
        switch (key) {
            case "account":
                ui.navigationRow(section, "Аккаунт Skazka", SkazkaFeatureUi.member(activity)
                                ? "Библиотека, закладки и устройства" : "Гостевой режим · войти или создать аккаунт",
                        () -> new SkazkaAccountUi(activity, this::show).show());
                ui.navigationRow(section, "Резервные копии", "Локальные и защищённые копии, Recovery Key",
                        () -> new BackupUi(activity, this::show).show());
                ui.navigationRow(section, "Переезд Skazka Hub", "Перенос данных в новую установку",
                        () -> new PackageMigrationUi(activity, this::show).show());
                break;
            case "reading":
                ui.navigationRow(section, "Настройки чтения",
                        "Режим, переходы, кнопки громкости, текст и яркость", this::reading);
                break;
            case "library":
                choice(section, "Размер обложек", "coverColumns", new int[]{0, 2, 3, 4},
                        new String[]{"Автоматически", "2 в ряд", "3 в ряд", "4 в ряд"}, 0, this::show);
                ui.navigationRow(section, "Личные списки и трекеры", "Shikimori, AniList и свои списки",
                        () -> new HubPersonalListsUi(activity, this::show).show());
                ui.navigationRow(section, "Автоподборки и условия", "Правила и дата обновления",
                        () -> new HubCommunityUi(activity).rules(this::show));
                HubRowGroup scrollbars = HubRowGroup.card(ui, section, "hub:settings-scrollbars");
                canonicalToggle(scrollbars, "Полоса прокрутки в библиотеке", "", "scrollbar.library", true,
                        "hub:settings-scrollbar-library");
                canonicalToggle(scrollbars, "Полоса прокрутки во вкладке «Новое»", "", "scrollbar.news", true,
                        "hub:settings-scrollbar-news");
                canonicalToggle(scrollbars, "Полоса прокрутки в загрузках", "", "scrollbar.downloads", true,
                        "hub:settings-scrollbar-downloads");
                canonicalToggle(scrollbars, "Полоса прокрутки на других экранах", "", "scrollbar.other", true,
                        "hub:settings-scrollbar-other");
                break;
            case "downloads":
                ui.navigationRow(section, "Настройки загрузки",
                        "Сеть, потоки, автоскачивание и офлайн-запас", this::downloads);
                ui.navigationRow(section, "Хранилище и CBZ",
                        "Папка, импорт архивов, упаковка и проверка файлов", this::storage);
                break;
            case "community":
                ui.navigationRow(section, "Профиль и видимость", "Публичность и сообщения", () -> {
                    String user = new SkazkaAccountStore(activity).userId();
                    if (user.isEmpty()) new SkazkaAccountUi(activity, this::show).show();
                    else new HubCommunityUi(activity).profile(user, this::show);
                });
                ui.navigationRow(section, "Сообщения и исходящие", "Диалоги и неотправленное",
                        () -> new HubCommunityUi(activity).dialogs(this::show));
                break;
            case "sources":
                ui.navigationRow(section, "Источники и аккаунты сайтов",
                        "Подключение, зеркала, вход и синхронизация закладок", this::sources);
                break;
            case "notifications":
                HubNotifications.settings(this, section);
                break;
            case "appearance":
                ui.navigationRow(section, "Оформление приложения", "Тема, обои, заставка и иконка",
                        () -> new HubProfileUi(activity, this::show).appearance());
                break;
            case "help":
                ui.navigationRow(section, "Поддержка и диагностика",
                        "Сообщить о проблеме, исправить перевод, диагностика", this::service);
                break;
            case "about":
                ui.literalNavigationRow(section, Localization.text(activity, "Обновление приложения"),
                        InstalledVersion.name(activity), () -> new UpdateUi(activity, this::show).show());
                break;
            default:
                break;
        }
    }

    /**
     * On a phone this is a plain LibraryUi page. On an expanded layout the page holds the section
     * list on the left and returns the right-hand pane, kept in tabletDetail.
     */
    LinearLayout page(String title, String subtitle) {
        if (!ui.expanded()) {
            tabletDetail = null;
            LinearLayout body = ui.screen(title, subtitle);
            ui.setBack(sectionBack);
            return body;
        }
        LinearLayout screen = ui.screen(title, "");
        ui.setBack(sectionBack);
        LinearLayout panes = new LinearLayout(activity);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        screen.addView(panes, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("hub:settings-sections");
        panes.addView(list, new LinearLayout.LayoutParams(0, -2, 2));
        sections(list);
        tabletDetail = new LinearLayout(activity);
        tabletDetail.setOrientation(LinearLayout.VERTICAL);
        tabletDetail.setTag("hub:settings-detail");
        tabletDetail.setPadding(ui.dp(24), 0, 0, 0);
        panes.addView(tabletDetail, new LinearLayout.LayoutParams(0, -2, 3));
        if (!subtitle.isEmpty()) ui.label(tabletDetail, subtitle, 14, -6114628);
        return tabletDetail;
    }

    /**
     * Gives a page the spacing of the card-style (canonical) settings pages.
     */
    void canonicalBody(LinearLayout body) {
        HubWorkCardUi.gaps(body, activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
    }

    void section(LinearLayout body, String title) {
        TextView heading = ui.text(Localization.text(activity, title), 18, -1182990);
        heading.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        heading.setAccessibilityHeading(true);
        heading.setPadding(0, ui.dp(16), 0, ui.dp(6));
        body.addView(heading);
    }

    /**
     * A switch row of the older pages, with an optional caption below it.
     */
    void toggle(LinearLayout body, String title, String subtitle, String key, boolean fallback) {
        Switch view = new Switch(activity);
        view.setText(Localization.text(activity, title));
        view.setTextSize(16);
        view.setTag(key);
        view.setMinHeight(ui.dp(48));
        view.setMinimumHeight(ui.dp(48));
        HubTheme.text(view, -1182990);
        view.setChecked(prefs.getBoolean(key, fallback));
        view.setOnCheckedChangeListener((button, checked) -> write(key, checked));
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        if (!subtitle.isEmpty()) ui.label(body, Localization.text(activity, subtitle), 13, -6114628);
    }

    /**
     * A switch row inside a card group; the tag marks the row.
     */
    void canonicalToggle(HubRowGroup group, String title, String subtitle, String key, boolean fallback,
                         String tag) {
        HubChoiceRow row = new HubChoiceRow(ui, group, title, subtitle, false, true,
                prefs.getBoolean(key, fallback), checked -> write(key, checked));
        row.setTag(tag);
    }

    /**
     * A row showing the current value; picking another writes it and rebuilds the page. A stored
     * value that matches no option is shown as is and nothing is preselected.
     */
    void choice(LinearLayout body, String label, String key, int[] values, String[] labels, int fallback,
                Runnable rebuild) {
        int current = prefs.getInt(key, fallback), selected = -1;
        for (int index = 0; index < values.length; index++) if (values[index] == current) selected = index;
        int checked = selected;
        ui.navigationRow(body, label, checked < 0 ? String.valueOf(current) : labels[checked], () ->
                new AlertDialog.Builder(activity).setTitle(label)
                        .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                            prefs.edit().putInt(key, values[index]).apply();
                            dialog.dismiss();
                            rebuild.run();
                        }).setNegativeButton("Отмена", null).show());
    }

    /**
     * Writes a switch. Keys that other parts act on go through them: the Wi-Fi rule re-checks the
     * queue's network, diagnostics consent purges or flushes queued events, automatic downloads
     * and read-chapter clean-up are rescheduled, and chapter alerts are re-evaluated.
     */
    void write(String key, boolean value) {
        if ("downloadWifiOnly".equals(key)) AppSettings.downloadWifiOnly(activity, value);
        else if (SkazkaReporter.EXTENDED.equals(key)) SkazkaReporter.preference(activity, key, value);
        else prefs.edit().putBoolean(key, value).apply();
        if ("autoNewChapters".equals(key)) ChapterAutoJob.schedule(activity);
        if ("autoDeleteRead".equals(key)) ReadingRetention.schedule(activity);
        if (HubChapterAlerts.setting(key)) HubChapterAlerts.request(activity);
    }

    void sources() {
        LinearLayout body = page("Источники и аккаунты", "");
        ui.navigationRow(body, "Подключение источников", "Где искать, читать и смотреть",
                () -> new SettingsUi(activity, this::sources).sourcesConnections());
        ui.navigationRow(body, "Аккаунты сайтов и пакеты", "Вход, пакеты источников и связанные произведения",
                () -> new SourceAccountsUi(activity, this::sources).show());
        ui.navigationRow(body, "Синхронизация закладок", "Обмен через подключённые аккаунты",
                () -> new SourceAccountsUi(activity, this::sources).synchronization());
        ui.navigationRow(body, "Рабочие адреса ReadManga", "Зеркала и доступность",
                () -> new SettingsUi(activity, this::sources).mirrors());
        ui.navigationRow(body, "Подключения трекеров", "Shikimori и AniList",
                () -> new HubPersonalListsUi(activity, this::sources).show());
    }

    /**
     * The on/off cards of the catalog providers.
     */
    void sourcesConnections() {
        new SourcesUi(activity, sectionBack).show();
    }

    /**
     * The ReadManga addresses in the order requests try them, with the one in use marked.
     */
    void mirrors() {
        LinearLayout body = page("Рабочие адреса",
                "Адреса ReadManga, через которые открывается сайт и скачиваются главы. Список приходит из подписанного реестра.");
        String active = SourceRegistry.host(SourceRegistry.activeBase());
        for (String url : SourceRegistry.requestUrls(SourceRegistry.ZAZA_CANONICAL)) {
            String host = SourceRegistry.host(url);
            ui.literalNavigationRow(body, host,
                    host.equals(active) ? Localization.text(activity, "Используется сейчас") : "", null);
        }
        long revision = SourceRegistry.revision();
        ui.label(body, revision > 0 ? Localization.text(activity, "Версия реестра: ") + revision
                : Localization.text(activity, "Реестр адресов ещё не загружен"), 13, -6114628);
        ui.action(body, "Проверить адреса", () -> {
            SourceRegistryJob.schedule(activity, true);
            activity.toast("Проверка адресов запущена");
        });
    }

    void storage() {
        LinearLayout body = page("Хранилище и CBZ", "");
        String tree = prefs.getString("downloadTree", "");
        ui.navigationRow(body, "Папка для новых глав", tree.isEmpty() ? "Внутренняя память приложения"
                : prefs.getString("downloadTreeName", "Выбранная папка"), () -> StorageUi.choose(activity, this::storage));
        toggle(body, "Сохранять главы в CBZ", "В выбранной папке каждая новая глава сохраняется одним архивом.",
                "chapterCbz", true);
        section(body, "Архивы");
        ui.action(body, "Импортировать CBZ или ZIP", () -> StorageUi.importArchive(activity, this::storage));
        ui.action(body, "Упаковать скачанные главы", () -> StorageUi.pack(activity));
        section(body, "Память");
        ui.navigationRow(body, "Использование памяти и проверка файлов",
                "Размер по произведениям, повреждённые и одинаковые архивы",
                () -> new StorageManagementUi(activity, this::storage).show());
        toggle(body, "Удалять прочитанные главы", "Скачанные главы до текущей позиции чтения удаляются "
                + "автоматически; ближайшие к ней остаются.", "autoDeleteRead", true);
        ui.action(body, "Очистить прочитанные главы сейчас", () -> ReadChaptersCleanupUi.open(activity));
    }

    void downloads() {
        LinearLayout body = page("Настройки загрузки", "");
        section(body, "Сеть");
        toggle(body, "Только по Wi-Fi", "Без Wi-Fi очередь ждёт подходящую сеть.", "downloadWifiOnly", false);
        choice(body, "Одновременная загрузка изображений", "downloadThreads", new int[]{1, 2, 3, 4, 5, 6, 7},
                new String[]{"1", "2", "3", "4", "5", "6", "7"}, 1, this::downloads);
        choice(body, "Пауза между запросами", "downloadRequestDelayMs", new int[]{0, 250, 500, 1000, 2000, 5000},
                new String[]{"Без паузы", "0,25 с", "0,5 с", "1 с", "2 с", "5 с"}, 0, this::downloads);
        section(body, "Автоматически");
        toggle(body, "Автоскачивание новых глав", "Новые главы скачиваются сами по условиям загрузок.",
                "autoNewChapters", false);
        OfflineReserve.settings(this, body);
        section(body, "Хранилище и устройства");
        ui.navigationRow(body, "Хранилище и CBZ", "Папка, импорт архивов, упаковка и проверка файлов",
                () -> new SettingsUi(activity, this::downloads).storage());
        ui.navigationRow(body, "Квота скачивания", "Лимит и устройства",
                () -> new HubCommunityUi(activity).quota(this::downloads));
        ui.navigationRow(body, "Общая офлайн-библиотека", "Загрузки на выбранных устройствах",
                () -> new SharedOfflineLibraryUi(activity, this::downloads).show());
    }

    void notifications() {
        new HubNotificationSettings(this).show();
    }

    /**
     * App-wide reader defaults; per-work choices made in the reader still take precedence.
     */
    void reading() {
        LinearLayout body = page("Чтение", "Общие настройки. В читалке их можно изменить для отдельного произведения.");
        section(body, "Страницы и переходы");
        toggle(body, "Переход к следующей главе", "В конце главы сразу открывается следующая.", "autoNextChapter", true);
        toggle(body, "Постраничный режим", "Манга листается по страницам, а не непрерывной лентой.", "pagedReader", false);
        toggle(body, "Листать справа налево", "", "readerRtl", false);
        toggle(body, "Вписывать страницу целиком", "", "readerFitScreen", false);
        toggle(body, "Обрезать по краям", "", "readerCropEdges", false);
        toggle(body, "Предзагрузка изображений", "Следующие страницы загружаются заранее.", "readerPreload", true);
        section(body, "Управление и экран");
        toggle(body, "Масштаб по двойному нажатию", "", "doubleTapZoom", true);
        toggle(body, "Запоминать масштаб", "Масштаб сохраняется для каждого произведения.", "rememberWorkZoom", true);
        toggle(body, "Кнопки громкости", "Листать кнопками громкости.", "volumeScroll", false);
        toggle(body, "Не выключать экран", "Пока открыта глава.", "keepScreen", false);
        choice(body, "Яркость", "readerBrightness", new int[]{-1, 10, 25, 50, 75, 100},
                new String[]{"Как в системе", "10%", "25%", "50%", "75%", "100%"}, -1, this::reading);
        section(body, "Текст");
        choice(body, "Размер шрифта", "textFontSizeSp", new int[]{14, 16, 18, 20, 22, 24, 28, 32},
                new String[]{"14", "16", "18", "20", "22", "24", "28", "32"}, 18, this::reading);
        choice(body, "Межстрочный интервал", "textLineSpacingPct", new int[]{100, 120, 135, 150, 175, 200},
                new String[]{"100%", "120%", "135%", "150%", "175%", "200%"}, 135, this::reading);
        choice(body, "Поля текста", "textMarginDp", new int[]{8, 12, 16, 20, 24, 32, 48},
                new String[]{"8", "12", "16", "20", "24", "32", "48"}, 20, this::reading);
    }

    void service() {
        LinearLayout body = page("Поддержка и диагностика", "");
        ui.navigationRow(body, "Сообщить о проблеме", "Страница поддержки со сведениями о версии и устройстве",
                () -> SupportLinks.open(activity, "support", "settings", "manual-report", ""));
        ui.navigationRow(body, "Предложить исправление перевода", "Предложение попадёт на модерацию",
                () -> new LocalizationSuggestionUi(activity, this::service).show());
        ui.navigationRow(body, "Канал Skazka в Telegram", "",
                () -> CommunityLinks.open(activity, CommunityLinks.CHANNEL));
        ui.navigationRow(body, "Обратная связь в Telegram", "",
                () -> CommunityLinks.open(activity, CommunityLinks.FEEDBACK));
        section(body, "Диагностика");
        toggle(body, "Расширенная диагностика и статистика",
                "Отправлять сведения о работе экранов, загрузок и медиа. Основные отчёты об ошибках отправляются всегда.",
                SkazkaReporter.EXTENDED, false);
        ui.action(body, "Проверить связь с Skazka Core", () -> SkazkaReporter.manualTest(activity));
    }
}
