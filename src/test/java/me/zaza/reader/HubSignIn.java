/*
 * Signs the app in to the hub stand-in (stubs/account.py) through the real flow, for tests that need
 * an account:
 *   Stubs.start();                                   // before the app starts
 *   Activity activity = Host.start(Host.launcher());
 *   activity = HubSignIn.signIn(activity, "telegram"); // or "google": another account
 * Run with @Config(qualifiers = "ru") (the texts it taps are Russian). It skips the intro if shown,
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
}
