package me.zaza.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

    /** Signs in with the provider and opens the Community tab. */
    static Activity community(String provider) throws Exception {
        Stubs.start();
        Activity activity = HubSignIn.signIn(Host.start(Host.launcher()), provider);
        // Back from the account screen and the settings, as a user leaves them, to the tab bar.
        main = (MainActivity) activity;
        while (!main.bar.isShown()) {
            main.onBackPressed();
            Host.idle();
        }
        home();
        return activity;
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
