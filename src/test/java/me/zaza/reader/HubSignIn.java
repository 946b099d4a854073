/*
 * Signs the app in to the hub stand-in (stubs/account.py) through the real flow, for tests that need
 * an account:
 *   Activity activity = HubSignIn.signIn("telegram"); // or "google": another account
 * starts the stand-ins and the app from the launcher, then signs in; signIn(activity, provider)
 * signs in an app already running, and signOut() signs out on the account screen. Run with @Config(qualifiers = "ru") (the texts it taps are Russian). It skips the intro if shown,
 * opens Menu → Settings → "Аккаунт Skazka", taps the provider's sign-in button, lets Browser do the
 * browser's part (the start page redirects to skazkahub://auth/callback, whose activity exchanges
 * the code), and returns the activity in front after the callback: the same MainActivity, showing
 * the signed-in account screen. Each provider is one account on the stand-in, so signing in with
 * the same provider on a fresh app instance reaches the same account.
 */
package me.zaza.reader;

import android.app.Activity;

final class HubSignIn {
    private HubSignIn() {}

    static Activity signIn(String provider) throws Exception {
        Stubs.start();
        return signIn(Host.start(Host.launcher()), provider);
    }

    static Activity signIn(Activity activity, String provider) throws Exception {
        if (Host.texts().contains("Пропустить")) Host.tap("Пропустить");
        Host.tap("Меню");
        Host.tapItem("Настройки");
        Host.tap("Аккаунт Skazka");
        String name = SkazkaAuthClient.providerName(provider);
        Host.waitFor("Войти через " + name);
        Host.tap("Войти через " + name);
        Activity front = Browser.browse(activity);
        Host.waitFor("Вход: " + name);
        return front;
    }

    static void signOut() throws Exception {
        Host.waitFor("Выйти из Skazka");
        Host.tap("Выйти из Skazka");
        Host.waitFor("Гостевой режим");
    }
}
