package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The signed-in discovery jobs against the hub's stand-in (stubs/catalog.py): personal lists and
 *  trackers, recommendations, cross-source links and chapter matches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class HubDiscoveryJobsTest {

    /** Signs in with the account that has the account-bound features; the account screen is in front. */
    static Activity signedIn() throws Exception {
        return HubSignIn.signIn("telegram");
    }

    /** Goes back until the bottom bar shows (its "Новое" tab), then opens the tab. */
    static void tab(Activity activity, String name) {
        for (int i = 0; i < 5 && !Host.texts().contains("Новое"); i++) {
            activity.onBackPressed();
            Host.idle();
        }
        Host.tap(name);
    }

    /** Two library editions on different sources are linked, and the hub is asked to confirm the
     *  pair for the shared catalog; it approves and waits for catalog data on the second source. */
    @Test
    public void confirmedLinkIsSentToTheSharedCatalog() throws Exception {
        LocalState db = new LocalState(RuntimeEnvironment.getApplication());
        String readManga = "https://a.zazaza.me/severnyi_veter", mintManga = "https://2.mintmanga.one/severnyi_veter";
        for (String url : new String[]{readManga, mintManga}) {
            JSONArray chapters = new JSONArray();
            for (int i = 1; i <= 3; i++) chapters.put(new JSONObject().put("url", url + "/vol1/" + i).put("title", "Глава " + i));
            db.catalog(new JSONObject().put("url", url).put("title", "Северный ветер").put("chapters", chapters));
            db.member(url);
        }
        Activity activity = signedIn();
        tab(activity, "Библиотека");
        Host.tap("Северный ветер");
        Host.tap("Источники и сопоставление");
        Host.tap("Связанные источники и история");
        Host.tap("Связать с другим источником");
        Host.waitFor("Северный ветер");
        Host.tap("Северный ветер");
        Host.tap("Включить обмен и продолжить");
        Host.tap("Выберите общий статус");
        Host.tapItem("Читаю");
        Host.tap("Подтвердить связь");
        Host.within(5000, () -> ManualCatalogLinks.status(activity, readManga, mintManga).contains("подтверждена"));
        assertEquals("Общий каталог: связь подтверждена, загружаются сведения", ManualCatalogLinks.status(activity, readManga, mintManga));
    }

    /** The account's lists and its trackers; connecting Shikimori opens the tracker's sign-in
     *  page that the hub gives, which comes back to the hub and links the tracker; its list is then
     *  imported as a Shikimori list. A new list and its entry go out through the outbox; the list's
     *  count on the lists page is the hub's (the app's own copy leaves counts alone on an added entry). */
    @Test
    public void personalListsLinkATrackerAndImportItsList() throws Exception {
        Activity activity = signedIn();
        Host.tap("Личные списки и трекеры");
        Host.waitFor("Shikimori");
        assertTrue(Host.texts().contains("Личных списков пока нет."));
        Host.tap("Подключить трекер");
        Browser.browse(activity);
        assertTrue(Browser.page, Browser.page.contains("Shikimori подключён"));
        Host.tap("Обновить личные списки");
        Host.waitFor("Импортировать список сейчас");
        Host.tap("Импортировать список сейчас");
        Host.waitFor("Shikimori · 1");
        Host.tap("Создать личный список");
        Host.type("Прочитать летом");
        Host.tap("Сохранить");
        Host.waitFor("Прочитать летом · 0");
        Host.tap("Прочитать летом · 0");
        Host.waitFor("В этом списке пока нет произведений.");
        Host.tap("Добавить произведение в список");
        Host.type("Северный ветер");
        Host.tap("Сохранить");
        Host.waitFor("Северный ветер");
        Host.tap("К личным спискам");
        Host.waitFor("Прочитать летом · 1");
    }

    /** A saved list edit that the hub refused is compared with the server's version only through a
     *  trusted base: once the stored session base is a host the app does not list, "Сравнить с
     *  сервером" sends nothing there. */
    @Test
    public void savedEditIsNotComparedThroughAnUntrustedBase() throws Exception {
        Activity activity = signedIn();
        Host.tap("Личные списки и трекеры");
        Host.waitFor("Shikimori");
        String owner = HubOfflineStore.owner(activity);
        String id = HubPersonalOutbox.enqueue(activity, new JSONObject().put("action", "rename").put("id", "L1").put("name", "Прочитать летом").put("expectedRevision", 1));
        HubPersonalOutbox.changed(activity, owner, id, "conflict", "Список изменился на сервере");
        Host.tap("Обновить личные списки");
        Host.tap("Проверить сохранённую правку");
        List<String> hosts = new CopyOnWriteArrayList<>();
        ProxySelector device = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { hosts.add(uri.getHost()); return device.select(uri); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { device.connectFailed(uri, address, e); }
        });
        try {
            activity.getSharedPreferences(SkazkaAccountStore.PREFS, 0).edit().putString("sessionBase", "https://elsewhere.example").commit();
            Host.tap("Сравнить с сервером");
            assertFalse("a request went to elsewhere.example", Host.within(2000, () -> hosts.contains("elsewhere.example")));
        } finally {
            ProxySelector.setDefault(device);
        }
    }

    /** "Для вас" asks the hub with the connected sources; with no verified source package no
     *  source is connected, and the app stops before the request with its own message. */
    @Test
    public void forYouNeedsAConnectedSource() throws Exception {
        Activity activity = signedIn();
        tab(activity, "Каталог");
        Host.tap("Поиск по источникам");
        Host.tap("Действия поиска");
        Host.tap("Для вас");
        Host.waitFor("Нет подключённых источников");
    }
}
