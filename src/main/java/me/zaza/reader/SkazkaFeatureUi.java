/*
 * Decides whether an account-bound feature, named by its display title, may run, and shows a
 * notice screen when it may not. A feature passes only for a registered account, and then only if
 * it has no permission key or SkazkaAccountAccess allows that key. require is the entry point:
 * guests get the account dialog, and members get a notice built by notice. That notice polls the
 * state every second through watch and re-renders once the state changes.
 */
package me.zaza.reader;

import android.content.Context;
import android.widget.LinearLayout;

/** User-facing access panel for the account-owned Skazka capabilities. */
final class SkazkaFeatureUi {
    static final String STATISTICS = "Расширенная статистика";
    static final String LINKS = "Общие закладки разных источников";
    static final String SYNC = "Синхронизация закладок";
    static final String DEVICES = "Обмен между устройствами";
    static final String OFFLINE = "Общая офлайн-библиотека";

    private SkazkaFeatureUi() {}

    static boolean member(Context context) {
        return SkazkaAccountAccess.registered(context);
    }

    /**
     * Maps a feature title to its permission key. STATISTICS and any unknown title map to the
     * empty string, which allowed treats as needing membership only.
     */
    static String key(String feature) {
        if (SYNC.equals(feature)) return "source_sync";
        if (LINKS.equals(feature)) return "linked_bookmarks";
        if (OFFLINE.equals(feature)) return "shared_offline";
        if (DEVICES.equals(feature)) return "device_sync";
        return "";
    }

    static boolean allowed(Context context, String feature) {
        if (!member(context)) return false;
        String key = key(feature);
        // Example: STATISTICS yields an empty key, so any registered account passes without a
        // per-key check.
        return key.isEmpty() || SkazkaAccountAccess.allowed(context, key);
    }

    static String benefit(String feature) {
        if (SYNC.equals(feature)) {
            return "Аккаунт Skazka открывает обмен закладками с подключёнными сайтами. Аккаунт каждого сайта подключается отдельно.";
        } else if (LINKS.equals(feature)) {
            return "Свяжите издания ReadManga и MangaLib, чтобы объединить закладки и продолжать чтение на другом источнике.";
        } else if (STATISTICS.equals(feature)) {
            return "С аккаунтом доступны подробные сведения по жанрам и видам произведений, а после включения обмена — статистика других устройств.";
        } else if (DEVICES.equals(feature)) {
            return "Сохраняйте библиотеку, закладки и историю в своём аккаунте, чтобы продолжать чтение на другом устройстве. Обмен включается отдельно.";
        }
        return "С аккаунтом можно управлять загрузками на своих устройствах и хранить общую библиотеку.";
    }

    /** Separate membership from the current capability decision. */
    static String state(Context context, String feature) {
        if (!member(context)) return "guest";
        if (allowed(context, feature)) return "allowed";
        // Membership is tested first because allowed also fails for guests. Of the outcomes after
        // that, pending means policyReady is false, and denied means the policy is ready but still
        // refuses the key.
        return SkazkaAccountAccess.policyReady(context) ? "denied" : "pending";
    }

    static boolean require(MainActivity activity, String feature, Runnable done) {
        // Uses activity.library.more as the back action.
        return require(activity, feature, activity.library::more, done);
    }

    /**
     * Returns true only when the feature may run now. On false, a guest gets the account dialog,
     * and a member gets a notice screen whose re-render either runs done or repeats this check.
     */
    static boolean require(MainActivity activity, String feature, Runnable back, Runnable done) {
        if (allowed(activity, feature)) return true;
        if (!member(activity)) {
            new SkazkaAccountUi(activity, back, done, feature).show();
            return false;
        }
        LinearLayout layout = activity.library.screen(feature, "");
        activity.library.setBack(back);
        notice(activity, layout, feature, () -> {
            // Runs when the shown state changes: done runs if access is now granted, and otherwise
            // the notice screen is rebuilt through require.
            if (allowed(activity, feature)) done.run();
            else require(activity, feature, back, done);
        });
        // Triggered after the screen and its watch are set up, the same call the refresh button
        // makes.
        SkazkaAccountAccess.changed();
        return false;
    }

    /**
     * Renders one state and refreshes when the displayed state changes.
     */
    static void notice(MainActivity activity, LinearLayout layout, String feature, Runnable render) {
        String state = state(activity, feature);
        // Allowed features get no notice, and no watch is started.
        if ("allowed".equals(state)) return;
        if ("guest".equals(state)) {
            activity.library.label(layout, "Доступно с аккаунтом Skazka", 16, 0xff9cdecb);
            activity.library.label(layout, benefit(feature), 14, 0xffa2b2bc);
            activity.library.action(layout, "Войти или создать аккаунт",
                    () -> new SkazkaAccountUi(activity, render, render, feature).show());
        } else {
            // Pending and denied share one layout and differ only in wording.
            activity.library.label(layout,
                    "pending".equals(state)
                            ? "Проверяем доступ к функции"
                            : "Эта функция отключена для вашего аккаунта",
                    16, 0xff9cdecb);
            activity.library.label(layout,
                    "pending".equals(state)
                            ? "Для проверки прав нужна связь с Skazka. Чтение и локальные загрузки продолжают работать."
                            : "Доступ управляется через аккаунт Skazka. Остальные функции приложения доступны.",
                    14, 0xffa2b2bc);
            activity.library.action(layout, "Обновить права аккаунта",
                    SkazkaAccountAccess::changed);
        }
        // atRender is the state just drawn, so the watch fires only when the state actually
        // differs from it.
        watch(activity, feature, state, render);
    }

    static void watch(MainActivity activity, String feature,
                      String atRender, Runnable render) {
        // Captures openGeneration so that a poll left over from an older screen stops once the
        // activity opens something else.
        final long generation = activity.openGeneration;
        activity.handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (activity.isDestroyed() || activity.isFinishing()
                        || generation != activity.openGeneration) return;
                // Re-renders at most once per watch: the loop ends after render, and the new
                // notice starts its own watch.
                if (!atRender.equals(state(activity, feature))) {
                    render.run();
                    return;
                }
                // Reschedules itself every 1000 ms until the state changes or the activity goes
                // away.
                activity.handler.postDelayed(this, 1000);
            }
        }, 1000);
    }
}
