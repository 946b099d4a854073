package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The shared catalog and discovery jobs against the hub's stand-in (stubs/catalog.py, stubs/media.py). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class HubCatalogJobsTest {

    static Activity catalogTab() throws Exception {
        Stubs.start();
        Activity activity = Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.tap("Каталог");
        return activity;
    }

    /** Types text into the field with tag and sends the keyboard's search action. */
    static void search(Activity activity, String tag, String text) {
        EditText field = activity.getWindow().getDecorView().findViewWithTag(tag);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle();
    }

    @Test
    public void catalogTabShowsTheSharedIndexAndAWorkOpens() throws Exception {
        catalogTab();
        Host.waitFor("Лунный сад");
        assertTrue(Host.texts().containsAll(List.of("Общий каталог", "Северный ветер", "Стеклянный город")));
        Host.tap("Лунный сад");
        Host.waitFor("Издания в каталоге");
        assertTrue(Host.texts().containsAll(List.of("ReadManga · ZazaZa · Издание 1", "ReadManga · ZazaZa · Издание 2", "MangaLib", "Hub · 8.7 / 10 · 41")));
    }

    /** Opens the first readable edition of the catalog's "Лунный сад" as its work card. */
    static Activity editionCard() throws Exception {
        Activity activity = catalogTab();
        Host.waitFor("Лунный сад");
        Host.tap("Лунный сад");
        Host.waitFor("Издания в каталоге");
        Host.tap("ReadManga · ZazaZa · Издание 1");
        Host.waitFor("Действия с произведением ▾");
        return activity;
    }

    /** The card's shared catalog lists the other edition the stand-in binds to this work;
     *  opening it needs the source's package, which no verified source package provides here. */
    @Test
    public void sharedCatalogListsTheWorksOtherEdition() throws Exception {
        editionCard();
        Host.tap("Источники и сопоставление");
        Host.tap("Общий каталог");
        Host.tap("Обновить общий каталог");
        Host.waitFor("Лунный сад (в цвете)");
        Host.tap("Лунный сад (в цвете)");
        assertEquals("Установите и включите пакет этого источника.", ShadowToast.getTextOfLatestToast());
    }

    /** The card check runs its local check; the hub's report is asked for only while the
     *  work's source is enabled, which needs a verified source package. */
    @Test
    public void cardCheckShowsTheLocalCheckWhileTheSourceIsDisabled() throws Exception {
        editionCard();
        Host.tap("Сведения о произведении");
        Host.tap("Проверка карточки");
        Host.waitFor("Источник отключён. Сохранённые сведения доступны; подключите источник для обновления.");
        assertTrue(Host.texts().contains("Локальная проверка заполнения"));
    }

    /** The catalog's search by title, then by meaning through source search, which needs a
     *  connected source: with no verified source package the app says so before any request. */
    @Test
    public void searchByTitleFindsTheWorkAndANoMatchShowsTheEmptyResult() throws Exception {
        Activity activity = catalogTab();
        Host.waitFor("Лунный сад");
        search(activity, "hub:catalog-search", "город");
        Host.waitFor("Стеклянный город");
        assertFalse(Host.texts().contains("Лунный сад"));
        search(activity, "hub:catalog-search", "Пустошь");
        Host.waitFor("Введите название или измените фильтры.");
        Host.tap("Сбросить фильтры");
        Host.waitFor("Лунный сад");
        Host.tap("Поиск по источникам");
        search(activity, "hub:source-search-input", "корабль и пираты");
        Host.waitFor("Нет подключённых источников");
    }
}
