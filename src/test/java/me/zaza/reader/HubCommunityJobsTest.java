package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Community jobs (J70, J72-J79) against the hub stand-in (stubs/community.py), after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HubCommunityJobsTest {
    static MainActivity main;

    /** J72: two topics in a club, a reply, all three in the feed; an empty topic is refused by the hub. */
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
        Host.tap("Клубы");
        Host.waitFor("Читальня");
        Host.tap("Читальня");
        Host.waitFor("Обсуждения");
        Host.tap("Обсуждения");
        Host.waitFor("Новая тема");
        Host.tap("Новая тема");
        type("Текст", "");
        Host.tap("Опубликовать");
        outbox();
        Host.waitFor("Не удалось выполнить действие. Проверьте сведения и повторите.");
        assertTrue(Host.texts().contains("Ошибка отправки · Обсуждения"));
    }

    /** J73: people and profiles; hiding one's profile, following, blocking and unblocking another member. */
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
        assertFalse(Host.texts().contains("Google reader"));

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

    /** J75: a message from one account reaches the other, which answers it with a quote. */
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
        Host.waitFor("Написать сообщение");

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

    /** Signs in with the provider and opens the Community tab. */
    static Activity community(String provider) throws Exception {
        Stubs.start();
        Activity activity = HubSignIn.signIn(Host.start(Host.launcher()), provider);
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
        Host.waitFor("Выйти из Skazka");
        Host.tap("Выйти из Skazka");
        Host.waitFor("Гостевой режим");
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
