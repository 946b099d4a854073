/*
 * Provides text search over the app's settings sections by pairing each section key with a fixed
 * bilingual keyword list. index builds one normalized string per section from its title and those
 * keywords, and matches tests a user query against a string made that way. Both sides pass through
 * the same normalized step, so case, whitespace and the letter ё compare equally on either side.
 * No state is kept between calls, so the expected order is simply index first, then matches on its
 * result.
 */
package me.zaza.reader;

import java.text.Normalizer;
import java.util.Locale;

final class HubSettingsSearch {
    /**
     * The private constructor means the class is never instantiated; callers use only the static
     * methods.
     */
    private HubSettingsSearch() {
    }

    // Builds the normalized search text of a settings section: its title plus its Russian and English labels and preference keys.
    static String index(String section, String title) {
        String extra;
        // A switch on a String throws NullPointerException when section is null, so callers must
        // pass a non-null key.
        switch (section) {
            case "account":
                extra = "Аккаунт Skazka и обмен Искры за чтение Участвовать в наградах за чтение Открыть кошелёк Искр " +
                        "Активные устройства Резервные копии и перенос Выгрузка и удаление аккаунта Выгрузить свои данные Удалить " +
                        "аккаунт Skazka Синхронизация Выход " +
                        "Skazka account and exchange Reading Sparks Participate in reading rewards Open Sparks wallet Active devices Backups and migration " +
                        "Export and account deletion Export my data Delete Skazka account Synchronization Sign out";
                break;
            case "reading":
                extra = "Переход к следующей главе Постраничный режим Вписывать страницу целиком Обрезать по краям Листать справа налево Предзагрузка изображений " +
                        "Запоминать масштаб Не выключать экран Кнопки громкости Масштаб по двойному нажатию Размер шрифта Межстрочный интервал Поля текста Яркость " +
                        "Auto next chapter Paged reader Fit screen Crop edges Right to left Preload Remember zoom Keep screen Volume buttons " +
                        "Double tap Font size Line spacing Text margins Brightness " +
                        "autoNextChapter pagedReader readerFitScreen readerCropEdges readerRtl readerPreload rememberWorkZoom keepScreen volumeScroll " +
                        "doubleTapZoom textFontSizeSp textLineSpacingPct textMarginDp readerBrightness";
                break;
            case "library":
                extra = "Карточки библиотеки Размер обложек Личные списки и трекеры Каталог и фильтры Автоподборки и условия Боковая полоса прокрутки " +
                        "Library cards Cover size Personal lists and trackers Catalog and filters Automatic collections and conditions Scroll indicators coverColumns";
                break;
            case "downloads":
                extra = "Настройки загрузки Хранилище и CBZ Квота скачивания На устройствах Общая офлайн-библиотека Автоскачивание новых глав Сеть Одновременная загрузка " +
                        "изображений Пауза между запросами Папка Импортировать CBZ или ZIP Упаковать скачанные главы Использование памяти и проверка файлов " +
                        "Удалять прочитанные главы Офлайн-резерв Download settings Storage and CBZ Download quota On devices Shared offline library Automatic downloads Network Concurrent images " +
                        "Request delay Folder Import archive Pack chapters Storage usage File integrity Delete read chapters Offline reserve " +
                        "downloadWifiOnly downloadThreads downloadRequestDelayMs chapterCbz autoNewChapters autoDeleteRead offlineReserve";
                break;
            case "community":
                extra = "Профиль и видимость Публичность и сообщения Сообщения и исходящие Политика сообщений Блокировки Profile and visibility Visibility and messages " +
                        "Messages and outbox Message policy Blocking";
                break;
            case "sources":
                extra = "Источники и аккаунты сайтов Зеркала ReadManga Подключения трекеров Пакеты Вход Синхронизация закладок " +
                        "Sources and site accounts ReadManga mirrors Tracker connections Packages Sign in Bookmark synchronization Shikimori AniList MangaLib ReManga";
                break;
            case "notifications":
                extra = "Новые главы Выбрать произведения Исключённые произведения Только скачанные новые главы Одна сводка Звуковой сигнал Звук новых глав " +
                        "Тихие часы Уведомлять об окончании Настройки уведомлений Android New chapters Choose works Excluded works Downloaded new chapters Summary " +
                        "Sound interval Quiet hours Download completion Android notification settings " +
                        "notifyNewChapters downloadSound quietHours quietStart quietEnd";
                break;
            case "appearance":
                extra = "Оформление приложения Тема Светлая Тёмная Цвета обоев Акцентный цвет Загрузить обои Заставка приложения Анимация запуска " +
                        "Загрузить видео GIF WebP Наборы оформления Иконка приложения Синхронизировать оформление App appearance Theme Light Dark OLED " +
                        "Dynamic colors Accent Wallpaper Intro animation Video Appearance sets App icon Sync appearance";
                break;
            case "help":
                extra = "Поддержка и диагностика Сообщить о проблеме Предложить исправление перевода Расширенная диагностика и статистика Проверить связь с Skazka Core " +
                        "Support and diagnostics Report a problem Suggest translation correction Extended diagnostics and statistics Check connection";
                break;
            case "about":
                extra = "Версия Обновление приложения История обновлений Изменения Установка Скачать обновление Скриншоты Version App update Update history Changes Install Download update Screenshots";
                break;
            // An unknown section key adds no keywords, so its index is just the normalized title,
            // or an empty string when the title is also null.
            default:
                extra = "";
                break;
        }
        // A null title becomes empty, and the space keeps the title's last word from merging with
        // the first keyword. For example, title "Тема" with section "about" gives "тема версия
        // обновление приложения …".
        return normalized((title == null ? "" : title) + " " + extra);
    }

    /**
     * The query is normalized here but the index is not, so index should come from index().
     * Matching is by substring, so "тем" matches "тема". A blank or null query normalizes to "",
     * which every non-null index contains, so an empty search shows all sections. A null index
     * never matches.
     */
    static boolean matches(String index, String query) {
        return index != null && index.contains(normalized(query));
    }

    private static String normalized(String value) {
        // NFKC runs first, folding compatibility characters such as full-width letters and
        // composing е plus a combining diaeresis into ё. Because of that, the later replacement
        // also catches decomposed input. Lowercasing with Locale.ROOT avoids locale-specific rules
        // and must come before the ё replacement, or Ё would be left as is. Finally, trimming and
        // collapsing runs of whitespace turn "  Ёлка\tТема " into "елка тема".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .trim()
                .replaceAll("\\s+", " ");
    }
}
