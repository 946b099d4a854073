package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Community jobs against the hub stand-in (stubs/community.py), after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HubCommunityJobsTest {
    static MainActivity main;

    /** Two topics in a club, a reply, all three in the feed; an empty topic is refused by the hub. */
    @Test
    public void feedPostsAndThreads() throws Exception {
        community("telegram");
        club("Читальня");
        Host.tap("Обсуждения");
        for (String text : new String[]{"Первая тема", "Вторая тема"}) {
            Host.waitFor("Новая тема");
            Host.tap("Новая тема");
            type("Текст", text);
            Host.tap("Опубликовать");
            Host.waitFor(text);
        }
        Host.tap("Ответы: 0");  // the newest topic comes first
        Host.waitFor("Ответить");
        Host.tap("Ответить");
        type("Текст", "Ответ на вторую");
        Host.tap("Опубликовать");
        Host.waitFor("Ответ на вторую");
        home();
        Host.tap("Лента");
        Host.waitFor("Ответ на вторую");
        List<String> feed = Host.texts();
        assertTrue(feed.toString(), feed.containsAll(List.of("Первая тема", "Вторая тема", "Ответ в теме")));

        home();
        openClub("Читальня");
        Host.tap("Обсуждения");
        Host.waitFor("Новая тема");
        Host.tap("Новая тема");
        type("Текст", "");
        Host.tap("Опубликовать");
        outbox();
        Host.waitFor("Не удалось выполнить действие. Проверьте сведения и повторите.");
        assertTrue(Host.texts().contains("Ошибка отправки · Обсуждения"));
    }

    /** People and profiles; hiding one's profile, following, blocking and unblocking another member. */
    @Test
    public void peopleProfilesFollowBlockAndPrivacy() throws Exception {
        community("telegram");
        switchTo("google");
        Host.tap("Люди");
        Host.waitFor("Google reader");
        Host.tap("Google reader");
        Host.waitFor("Публичность и сообщения");
        Host.tap("Публичность и сообщения");
        Host.tap("Публичный профиль");
        Host.tap("Сохранить");
        Host.waitFor("Публичность и сообщения");
        home();
        Host.tap("Люди");
        Host.waitFor("Telegram reader");
        waitGone("Google reader");

        Host.tap("Telegram reader");
        Host.waitFor("Подписаться");
        assertTrue(Host.texts().toString(), Host.texts().contains("Подтверждено сервером: 0 глав · дней чтения: 0"));
        Host.tap("Подписаться");
        Host.tap("Заблокировать");
        Host.tap("Написать сообщение");
        type("Сообщение", "Здравствуйте");
        Host.tap("Отправить");
        Host.waitFor("Разблокировать");
        Host.tap("Разблокировать");
        outbox();
        // The message sent while blocked is refused; follow, block and unblock went through.
        Host.waitFor("Действие недоступно из-за настроек доступа.");
        assertEquals(3, Collections.frequency(Host.texts(), "Отправлено серверу · Контакты"));
    }

    /** A message from one account reaches the other, which answers it with a quote. */
    @Test
    public void directMessagesBetweenTwoAccounts() throws Exception {
        community("telegram");
        switchTo("google");
        Host.tap("Люди");
        Host.waitFor("Telegram reader");
        Host.tap("Telegram reader");
        Host.waitFor("Написать сообщение");
        Host.tap("Написать сообщение");
        type("Сообщение", "Привет из Google");
        Host.tap("Отправить");
        settle();

        switchTo("telegram");
        Host.tap("Уведомления");
        Host.waitFor("Новое сообщение");
        Host.tap("Открыть диалог");
        Host.waitFor("Привет из Google");
        Host.tap("Ответить с цитатой");
        type("Сообщение", "И вам привет");
        Host.tap("Отправить");
        Host.waitFor("И вам привет");
        List<String> texts = Host.texts();
        // The answer is drawn last, with its quote and its delivery state under it.
        assertEquals(List.of("И вам привет", "Отправлено серверу", "Привет из Google"),
                texts.subList(texts.lastIndexOf("И вам привет"), texts.lastIndexOf("И вам привет") + 3));
    }

    /** A write made without a validated network waits in the outbox; the personal job delivers it. */
    @Test
    public void queuedWritesAreDeliveredInTheBackground() throws Exception {
        community("telegram");
        Stubs.network(false);  // the Wi-Fi loses its validation, as a captive or dropped one does
        Host.tap("Клубы");
        Host.waitFor("Создать клуб");
        Host.tap("Создать клуб");
        type("Название", "Офлайн-клуб");
        Host.tap("Создать");
        outbox();
        Host.waitFor("Ожидает отправки · Клубы");

        Stubs.start();
        runPersonalJob();
        outbox();
        Host.waitFor("Отправлено серверу · Клубы");
        home();
        Host.tap("Клубы");
        Host.waitFor("Офлайн-клуб");
    }

    /** A club joined by request; its owner approves the member and makes them a moderator. */
    @Test
    public void clubs() throws Exception {
        community("telegram");
        Host.tap("Клубы");
        Host.waitFor("Создать клуб");
        Host.tap("Создать клуб");
        type("Название", "Клуб по заявке");
        Host.tap("Вступление: Открытое");
        Host.tapItem("По заявке");
        Host.tap("Создать");
        Host.waitFor("Клуб по заявке");

        switchTo("google");
        openClub("Клуб по заявке");
        Host.tap("Вступить");
        settle();

        switchTo("telegram");
        openClub("Клуб по заявке");
        Host.tap("Управление клубом");
        Host.waitFor("Заявка на вступление");
        Host.tap("Принять заявку");
        settle();  // the club page read after the delivery carries the club's new revision
        Host.tap("Управление клубом");
        Host.waitFor("Назначить модератором");
        Host.tap("Назначить модератором");
        settle();
        Host.tap("Управление клубом");
        Host.waitFor("Снять роль модератора");
        List<String> texts = Host.texts();
        assertEquals("Модератор", texts.get(texts.indexOf("Google reader") + 1));
    }

    /** The community's published selections, and a rule collection that is run and paused. */
    @Test
    public void collectionsAndRules() throws Exception {
        community("telegram");
        Host.tap("Опубликованные коллекции и порядки чтения");
        Host.waitFor("Пока ничего нет");
        home();
        Host.tap("Автоподборки и условия");
        Host.waitFor("Создать правило");
        Host.tap("Создать правило");
        type("Название", "Законченные");
        Host.tap("Статус публикации: Любой");
        Host.tapItem("Завершённые");
        Host.tap("Сохранить");
        Host.waitFor("Законченные");
        assertTrue(Host.texts().contains("Ещё не выполнялось"));
        Host.tap("Законченные");
        Host.waitFor("Приостановить");
        Host.tap("Приостановить");
        Host.waitFor("Законченные");
        // Reading its results ran the rule once (the fresh list replaces the cached one).
        waitGone("Ещё не выполнялось");
        Host.tap("Законченные");
        Host.waitFor("Включить");
    }

    /** An empty leaderboard, a submitted suggestion with its decision history; no management entry. */
    @Test
    public void leaderboardsAndContributions() throws Exception {
        community("telegram");
        Host.tap("Рейтинги");
        Host.waitFor("За этот период пока нет участников");
        home();
        Host.tap("Мой вклад");
        Host.waitFor("Отправить предложение");
        Host.tap("Отправить предложение");
        type("Проблема и предлагаемое решение", "Добавить ночную тему");
        Host.tap("Отправить");
        Host.waitFor("Добавить ночную тему");
        assertTrue(Host.texts().containsAll(List.of("Предложения", "Отправлена", "Награда определяется после проверки")));
        Host.tap("История решения");
        // The history read from the hub replaces the row drawn first, which has none.
        Host.within(5000, () -> Collections.frequency(Host.texts(), "Отправлена") == 2);
        assertEquals(Host.texts().toString(), 2, Collections.frequency(Host.texts(), "Отправлена"));
        // Management needs the permissions of a verified state; its grant is unsigned here.
        home();
        assertFalse(Host.texts().contains("Управление"));
    }

    /** Wallet, devices and quota refuse the unsigned policy grant; a daily participation day is credited. */
    @Test
    public void walletDevicesQuotaAndDailyParticipation() throws Exception {
        community("telegram");
        for (String row : new String[]{"Искры и улучшения", "Устройства"}) {
            home();
            Host.tap(row);
            Host.waitFor("Сервер недоступен. Повторите позже.");
        }
        main.bar.findViewWithTag("downloads").performClick();
        Host.idle();
        Host.tap("Действия загрузок");
        Host.tap("Квота и устройства");
        Host.waitFor("Сервер недоступен. Повторите позже.");

        Host.tap("Меню");
        Host.tapItem("Настройки");
        Host.tap("Источники и аккаунты сайтов");
        Host.tap("Аккаунты сайтов и пакеты");
        Host.tap("Помочь каталогу");
        Host.tap("Участвовать в наполнении каталога");
        long end = System.currentTimeMillis() + 5000;
        while (HubDailyParticipation.status(main).getInt("catalog") != 1 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(1, HubDailyParticipation.status(main).getInt("catalog"));
        runPersonalJob();
        // The hub's receipt claimed today's catalog day, so no day waits any more.
        assertEquals(0, HubDailyParticipation.status(main).getInt("catalog"));
    }

    /** One's own community profile, and the name and bio edited from it. */
    @Test
    public void profileViewAndEdit() throws Exception {
        community("telegram");
        Host.tap("Люди");
        Host.waitFor("Telegram reader");
        Host.tap("Telegram reader");
        Host.waitFor("Публичность и сообщения");
        Host.tap("Публичность и сообщения");
        Host.tap("Изменить имя, аватар и обложку");
        type("Ник", "Лис");
        type("О себе", "Читаю по вечерам");
        Host.tap("Применить");
        Host.waitFor("Лис");
        assertTrue(Host.texts().contains("Читаю по вечерам"));
        assertEquals("Лис", new HubAppearanceStore(main).profile().getString("nickname"));
    }

    /** Signs in with the provider and opens the Community tab. */
    static Activity community(String provider) throws Exception {
        Activity activity = HubSignIn.signIn(provider);
        main = (MainActivity) activity;
        toBar();
        home();
        return activity;
    }

    /** Signs out, signs in with the provider and opens the Community tab again. */
    static void switchTo(String provider) throws Exception {
        Host.tap("Меню");
        Host.tapItem("Настройки");
        Host.tap("Аккаунт Skazka");
        HubSignIn.signOut();
        HubSignIn.signIn(main, provider);
        toBar();
        home();
    }

    /** Back from the account screen and the settings to the tab bar, as a user leaves them. */
    static void toBar() {
        while (!main.bar.isShown()) {
            main.onBackPressed();
            Host.idle();
        }
    }

    /** Runs the main looper until no view shows text, as a fresh page replaces the cached one; at most 5 s. */
    static void waitGone(String text) throws InterruptedException {
        Host.within(5000, () -> !Host.texts().contains(text));
        assertFalse(Host.texts().toString(), Host.texts().contains(text));
    }

    /** Opens a club from the club list. */
    static void openClub(String name) throws Exception {
        Host.tap("Клубы");
        Host.waitFor(name);
        Host.tap(name);
        Host.waitFor("Обсуждения");
    }

    /** Runs the personal job that the app scheduled, as the system runs it, and waits for its work. */
    static void runPersonalJob() throws Exception {
        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        JobInfo scheduled = scheduler.getPendingJob(HubPersonalJob.JOB);
        assertTrue(scheduled != null);
        Robolectric.buildService(HubPersonalJob.class).create().get().onStartJob(Host.parameters(scheduled));
        settle();
    }

    /** Waits for the work queued on the community's thread (deliveries and page reads). */
    static void settle() throws Exception {
        HubCommunityClient.IO.submit(() -> { }).get();
        Host.idle();
    }

    /** Taps the Community tab of the bar. */
    static void home() {
        main.bar.findViewWithTag("community").performClick();
        Host.idle();
    }

    /** Creates an open club from the community home and opens its page. */
    static void club(String name) throws Exception {
        Host.tap("Клубы");
        Host.waitFor("Создать клуб");
        Host.tap("Создать клуб");
        type("Название", name);
        Host.tap("Создать");
        Host.waitFor(name);
        Host.tap(name);
        Host.waitFor("Обсуждения");
    }

    /** Opens the outbox of community writes (Messages → Outbox). */
    static void outbox() throws Exception {
        home();
        Host.tap("Сообщения");
        Host.waitFor("Исходящие");
        Host.tap("Исходящие");
    }

    /** Types text into the field that follows the label, as the keyboard does. */
    static void type(String label, String text) {
        List<View> windows = Host.windows();
        View shown = Host.find(windows.get(windows.size() - 1), label);
        if (shown == null) throw new IllegalStateException("no label " + label + " in " + Host.texts());
        ViewGroup parent = (ViewGroup) shown.getParent();
        for (int i = parent.indexOfChild(shown) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof EditText) {
                ((EditText) parent.getChildAt(i)).setText(text);
                Host.idle();
                return;
            }
        throw new IllegalStateException("no field after " + label);
    }
}
