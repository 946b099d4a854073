/*
 * Builds the community hub's personal screens: a user's public profile and its privacy editor, the
 * contribution list with decision history and appeals, notifications, the Sparks wallet with
 * daily-reward status and the ledger, exchange previews and the download quota. Most screens call
 * hubCommunity.page with a HubCommunityClient query and a callback that fills the given layout
 * from the JSON response. Actions build a body with hubCommunity.body and send it with
 * hubCommunity.command, passing a Runnable that reopens the relevant screen afterwards. Background
 * work records activity.openGeneration, and sometimes the screen owner, before it starts, and
 * drops its result if either has changed by the time it posts back. Small lookup methods turn
 * server codes into text through hubCommunity.tr and return a generic label for any code they do
 * not know.
 */
package me.zaza.reader;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Profile, contribution, notification, wallet and quota screens of the community hub. */
final class HubCommunityProfileUi {
    /**
     * hubCommunity supplies screens, paging, commands, dates and translation; activity and ui are
     * copied from it once, in the constructor, and are never reassigned.
     */
    final HubCommunityUi hubCommunity;
    final MainActivity activity;
    final LibraryUi ui;

    HubCommunityProfileUi(HubCommunityUi hubCommunity) {
        this.hubCommunity = hubCommunity;
        activity = hubCommunity.a;
        ui = hubCommunity.ui;
    }

    /**
     * A null or empty userId never issues a query: the user is sent to hubCommunity.signIn with a
     * Profile screen built on parent. Otherwise the profile query is paged and the callback
     * renders the card, the actions and the server-side blocks in that order.
     */
    void profile(String userId, Runnable parent) {
        if (userId == null || userId.isEmpty()) {
            hubCommunity.signIn(hubCommunity.screen(hubCommunity.tr("Профиль", "Profile"), parent));
            return;
        }
        hubCommunity.page(hubCommunity.tr("Профиль", "Profile"), HubCommunityClient.query(
                "profile", "userId", userId), parent, (s, response) -> {
            // getJSONObject requires the "profile" key; if it is missing, a JSONException is
            // thrown out of the callback before anything is drawn.
            JSONObject server = response.getJSONObject("profile");
            // card is a new object in the shape HubProfileUi.card reads. Only chosen fields are
            // copied into it, so the local-image swap below changes card and leaves server
            // untouched.
            JSONObject card = new JSONObject();
            HubCommunityUi.put(card, "nickname", server.optString("displayName"));
            HubCommunityUi.put(card, "bio", server.optString("bio"));
            // When the server sends no frame, the card gets "none".
            HubCommunityUi.put(card, "frame", server.optString("frame", "none"));
            // avatar and banner are copied only when they are present as JSON objects; otherwise
            // the card has no key for them.
            for (String key : new String[]{"avatar", "banner"}) if (server.optJSONObject(key) != null) {
                HubCommunityUi.put(card, key, server.optJSONObject(key));
            }
            // On the signed-in user's own profile, use the local image when its content digest
            // equals the server's.
            if (userId.equals(new SkazkaAccountStore(activity).userId())) {
                // For each image, the local entry replaces the server entry only if both exist and
                // their "sha256" strings are equal; if either is missing or the digests differ,
                // the server image stays on the card.
                JSONObject localProfile = new HubAppearanceStore(activity).profile();
                for (String key : new String[]{"avatar", "banner"}) {
                    JSONObject local = localProfile.optJSONObject(key);
                    JSONObject serverImage = card.optJSONObject(key);
                    if (local != null && serverImage != null && local.optString("sha256").equals(
                            serverImage.optString("sha256"))) HubCommunityUi.put(card, key, local);
                }
            }
            // The card must be rendered first, because the two media loads below look up the
            // avatar and banner views by their tags in s, and those views only exist once the card
            // has been drawn.
            new HubProfileUi(activity, parent).card(s, card);
            // Both loads use the server's own image objects, not the local ones swapped into card.
            // Each load also receives the current openGeneration and the screen owner.
            HubCommunityMedia.load(activity, server, server.optJSONObject("avatar"),
                    s.findViewWithTag("hub:profile-avatar"), activity.openGeneration,
                    hubCommunity.screenOwner);
            HubCommunityMedia.load(activity, server, server.optJSONObject("banner"),
                    s.findViewWithTag("hub:profile-banner"), activity.openGeneration,
                    hubCommunity.screenOwner);
            // The account id is read again here. The owner of the profile gets the privacy editor,
            // built from the raw server object; every other viewer gets follow, message, block and
            // report actions.
            if (userId.equals(new SkazkaAccountStore(activity).userId())) {
                ui.action(s, hubCommunity.tr("Публичность и сообщения", "Visibility and messages"),
                        () -> privacy(server, parent));
            } else {
                // Follow and Unfollow send the same contact/follow command and differ only in
                // "enabled". They pass null as the follow-up, so the screen is not reopened
                // afterwards.
                ui.action(s, hubCommunity.tr("Подписаться", "Follow"), () -> {
                    JSONObject b = hubCommunity.body("contact", "follow");
                    HubCommunityUi.put(b, "targetId", userId);
                    HubCommunityUi.put(b, "enabled", true);
                    hubCommunity.command(b, null);
                });
                ui.action(s, hubCommunity.tr("Отписаться", "Unfollow"), () -> {
                    JSONObject b = hubCommunity.body("contact", "follow");
                    HubCommunityUi.put(b, "targetId", userId);
                    HubCommunityUi.put(b, "enabled", false);
                    hubCommunity.command(b, null);
                });
                // The compose screen, like the report screen below, is given a Runnable that
                // reopens this profile.
                ui.action(s, hubCommunity.tr("Написать сообщение", "Write message"),
                        () -> hubCommunity.compose(userId, "", () -> profile(userId, parent)));
                // Block and Unblock use the contact/block command in the same way, with enabled
                // true or false.
                ui.action(s, hubCommunity.tr("Заблокировать", "Block"), () -> {
                    JSONObject b = hubCommunity.body("contact", "block");
                    HubCommunityUi.put(b, "targetId", userId);
                    HubCommunityUi.put(b, "enabled", true);
                    hubCommunity.command(b, null);
                });
                ui.action(s, hubCommunity.tr("Разблокировать", "Unblock"), () -> {
                    JSONObject b = hubCommunity.body("contact", "block");
                    HubCommunityUi.put(b, "targetId", userId);
                    HubCommunityUi.put(b, "enabled", false);
                    hubCommunity.command(b, null);
                });
                ui.action(s, hubCommunity.tr("Пожаловаться", "Report"), () ->
                        hubCommunity.report("profile", userId, () -> profile(userId, parent)));
            }
            // profileBlocks gets a Runnable that reloads this same profile; HubProfileWorks uses
            // it for the favorites and history lists.
            profileBlocks(s, server, () -> profile(userId, parent));
            // Each achievement shows as its localized name, a dot and the progress count; optInt
            // gives 0 when the progress field is missing.
            JSONArray achievements = server.optJSONArray("achievements");
            if (achievements != null) for (int i = 0; i < achievements.length(); i++) {
                JSONObject item = achievements.getJSONObject(i);
                ui.label(s, achievementName(item.optString("achievement")) + " · " +
                        item.optInt("progress"), 14, 0xFF9CDECB);
            }
        });
    }

    /**
     * Only three section names have their own label. Any other name, including "contribution",
     * gets the Contribution label.
     */
    String visibilityName(String name) {
        return name.equals("statistics") ? hubCommunity.tr("Статистика", "Statistics")
                : name.equals("history") ? hubCommunity.tr("История чтения", "Reading history")
                : name.equals("favorites") ? hubCommunity.tr("Любимые произведения", "Favorite works")
                : hubCommunity.tr("Вклад", "Contribution");
    }

    /**
     * Names are checked in order, and anything unknown gets the generic Achievement label.
     */
    String achievementName(String name) {
        if (name.equals("chapters100")) return hubCommunity.tr("100 прочитанных глав", "100 completed chapters");
        if (name.equals("readingWeek")) return hubCommunity.tr("Неделя чтения", "Reading week");
        // The pattern allows "links" followed by one to six digits, and substring(5) drops the
        // "links" prefix. For example, "links25" becomes the label for verified links followed by
        // 25.
        if (name.matches("links[0-9]{1,6}")) return hubCommunity.tr(
                "Подтверждённые связи: ", "Verified links: ") + name.substring(5);
        if (name.equals("metadata")) return hubCommunity.tr("Помощь каталогу", "Catalog contributor");
        if (name.equals("localization") || name.equals("translation")) {
            return hubCommunity.tr("Помощь переводу", "Localization contributor");
        }
        if (name.equals("bug")) return hubCommunity.tr("Помощь исправлениям", "Bug contributor");
        return hubCommunity.tr("Достижение", "Achievement");
    }

    /**
     * "localization" and "translation" share one label, and any unknown type gets the "Useful
     * contribution" label. ledgerName reuses this for rule names that start with "contribution:".
     */
    String contributionName(String type) {
        return type.equals("link") ? hubCommunity.tr("Связи произведений", "Work links")
                : type.equals("metadata") ? hubCommunity.tr("Сведения каталога", "Catalog metadata")
                : type.equals("localization") || type.equals("translation") ? hubCommunity.tr(
                "Перевод интерфейса", "Interface translation")
                : type.equals("bug") ? hubCommunity.tr("Ошибки приложения", "Application bugs")
                : type.equals("idea") ? hubCommunity.tr("Предложения", "Ideas")
                : type.equals("editorial") ? hubCommunity.tr(
                "Редакторский вклад", "Editorial contribution")
                : hubCommunity.tr("Полезный вклад", "Useful contribution");
    }

    /**
     * Adds the blocks shared by every profile: server statistics, a device-local count for the
     * owner, contribution totals, and the favorites and history lists. It declares Exception
     * because getJSONObject throws when an entry in the contribution array is not an object.
     */
    void profileBlocks(LinearLayout s, JSONObject profile, Runnable refresh) throws Exception {
        JSONObject stats = profile.optJSONObject("statistics");
        // Missing chapter or day counts show as 0, and the whole line is left out when there is no
        // statistics object.
        if (stats != null) ui.label(s, hubCommunity.tr("Подтверждено сервером: ", "Verified by server: ") +
                stats.optInt("chapters") + hubCommunity.tr(" глав · дней чтения: ", " chapters · reading days: ") +
                stats.optInt("days"), 15, 0xFFEDF2F2);
        // Device-local completions are shown only on the signed-in user's own profile.
        String currentUser = new SkazkaAccountStore(activity).userId();
        // The isEmpty check stops a signed-out viewer from matching a profile that has no userId,
        // since optString returns an empty string for a missing key.
        if (!currentUser.isEmpty() && currentUser.equals(profile.optString("userId"))) {
            // The generation is recorded before the background task starts. The task compares it
            // again on the UI thread to see whether another screen has been opened in the
            // meantime.
            long generation = activity.openGeneration;
            TextView local = ui.text(hubCommunity.tr(
                    "Завершено на этом устройстве: подсчёт…",
                    "Completed on this device: counting…"), 15, 0xFFEDF2F2);
            // The placeholder is tagged with a fixed key and added at once, so the count is
            // written into this view later and does not change the order of the layout.
            local.setTag("hub:profile-local-completions");
            s.addView(local);
            // Count in the background; apply the result only if the screen and account are unchanged.
            ReadingStatistics.EXEC.execute(() -> {
                // The snapshot is taken for the currentUser captured above, not the account
                // current when the task runs; the check on the UI thread then rejects the result
                // if the account has changed.
                ReadingStatistics.Snapshot snapshot = ReadingStatistics.snapshot(
                        activity.getApplicationContext(), currentUser);
                activity.handler.post(() -> {
                    // Any one of three conditions drops the result: the activity is destroyed, a
                    // newer screen generation exists, or a different account is signed in. In that
                    // case the placeholder keeps its "counting…" text.
                    if (activity.isDestroyed() || generation != activity.openGeneration ||
                            !currentUser.equals(new SkazkaAccountStore(activity).userId())) return;
                    local.setText(hubCommunity.tr(
                            "Завершено на этом устройстве: ",
                            "Completed on this device: ") +
                            snapshot.completedChapters + hubCommunity.tr(
                            " глав, включая офлайн", " chapters, including offline"));
                });
            });
        }
        JSONArray contribution = profile.optJSONArray("contribution");
        // The heading only appears when there is at least one entry. Each entry reads as type name
        // · count · score, with 0 for any missing number.
        if (contribution != null && contribution.length() > 0) {
            ui.label(s, hubCommunity.tr("Подтверждённый вклад", "Verified contribution"), 18,
                    0xFFEDF2F2);
            for (int i = 0; i < contribution.length(); i++) {
                JSONObject item = contribution.getJSONObject(i);
                ui.label(s, contributionName(item.optString("type")) + " · " +
                                item.optInt("count") + hubCommunity.tr(" · вклад: ", " · contribution: ") +
                                item.optInt("score"), 14,
                        0xFFA2B2BC);
            }
        }
        // Each list is passed with its title, its section key and the refresh Runnable; the null
        // returned by optJSONArray for a missing list is passed on as it is.
        HubProfileWorks.show(ui, s, profile.optJSONArray("favorites"),
                hubCommunity.tr("Любимые произведения", "Favorite works"), "favorites", refresh);
        HubProfileWorks.show(ui, s, profile.optJSONArray("history"),
                hubCommunity.tr("История чтения", "Reading history"), "history", refresh);
    }

    /**
     * Opens an editor whose back action reopens the profile for current's userId. body starts as a
     * full copy of the current settings, so Save sends every field and not only the ones the user
     * changed.
     */
    void privacy(JSONObject current, Runnable parent) {
        LinearLayout s = hubCommunity.screen(hubCommunity.tr(
                "Сообщество и приватность", "Community and privacy"),
                () -> profile(current.optString("userId"), parent));
        JSONObject body = hubCommunity.body("profile", "");
        // expectedRevision carries the server's revision, or 0 when there is none. errorName maps
        // a revision_conflict reply to a message asking the user to refresh.
        HubCommunityUi.put(body, "expectedRevision", current.optLong("revision"));
        // If the server has no display name, the name stored with the local account is used; the
        // heading below shows whichever value won.
        HubCommunityUi.put(body, "displayName", current.optString("displayName",
                new SkazkaAccountStore(activity).displayName()));
        HubCommunityUi.put(body, "bio", current.optString("bio"));
        HubCommunityUi.put(body, "public", current.optBoolean("public"));
        HubCommunityUi.put(body, "ratingsPublic", current.optBoolean("ratingsPublic"));
        HubCommunityUi.put(body, "readReceipts", current.optBoolean("readReceipts"));
        // A missing message policy defaults to "anyone", which also decides which option the
        // chooser below starts on.
        HubCommunityUi.put(body, "messagePolicy", current.optString("messagePolicy", "anyone"));
        // A new empty array replaces a missing pinned list, because the pin checkboxes read its
        // length without a null check.
        HubCommunityUi.put(body, "pinnedAchievements", current.optJSONArray("pinnedAchievements") ==
                null ? new JSONArray() : current.optJSONArray("pinnedAchievements"));
        JSONObject storedVisibility = current.optJSONObject("visibility");
        // A missing visibility object starts empty, so every section chooser below starts on
        // "private". The choosers write into this same visibility object, which was handed to body
        // under "visibility".
        JSONObject visibility = storedVisibility == null ? new JSONObject() : storedVisibility;
        HubCommunityUi.put(body, "visibility", visibility);
        ui.label(s, body.optString("displayName"), 18, 0xFFEDF2F2);
        // Name, avatar and cover are edited in HubProfileUi rather than here; its back action
        // reopens this profile.
        ui.action(s, hubCommunity.tr("Изменить имя, аватар и обложку",
                "Edit name, avatar and cover"), () -> new HubProfileUi(activity, () ->
                profile(current.optString("userId"), parent)).edit());
        ui.label(s, hubCommunity.tr("Публичный профиль показывает синхронизированное оформление. " +
                        "Любимые произведения и историю вы открываете отдельно.",
                "Your public profile uses synchronized profile appearance. Favorite works " +
                        "and history have separate visibility controls."), 14, 0xFFA2B2BC);
        // Each toggle is given body and the boolean key it edits. Save sends whatever body holds
        // when it is pressed.
        hubCommunity.toggle(s, hubCommunity.tr("Публичный профиль", "Public profile"), body, "public");
        hubCommunity.toggle(s, hubCommunity.tr("Участвовать в рейтингах", "Join leaderboards"),
                body, "ratingsPublic");
        hubCommunity.toggle(s, hubCommunity.tr("Показывать прочтение сообщений", "Share message read receipts"),
                body, "readReceipts");
        // Labels and values match by position, so "Mutual followers" stores "mutual". The chooser
        // starts on body's current messagePolicy.
        hubCommunity.choose(s, hubCommunity.tr("Кто может писать", "Who can message"),
                new String[]{hubCommunity.tr("Любой участник", "Any member"),
                        hubCommunity.tr("Взаимные подписчики", "Mutual followers"),
                        hubCommunity.tr("Никто", "Nobody")},
                new String[]{"anyone", "mutual", "nobody"}, body.optString("messagePolicy"),
                value -> HubCommunityUi.put(body, "messagePolicy", value));
        // The four sections share one three-way chooser. A section with no stored value shows as
        // "private", and each choice is written into visibility under the section's name.
        for (String section : new String[]{"statistics", "history", "favorites", "contribution"}) {
            hubCommunity.choose(s, visibilityName(section),
                    new String[]{hubCommunity.tr("Только я", "Only me"), hubCommunity.tr("Взаимные подписчики", "Mutual followers"), hubCommunity.tr("Все", "Everyone")},
                    new String[]{"private", "mutual", "public"},
                    visibility.optString(section, "private"),
                    value -> HubCommunityUi.put(visibility, section, value));
        }
        // selected is read once, only to set each box's starting state. The listener re-reads body
        // on every change, because each change puts a new array into body.
        JSONArray achievements = current.optJSONArray("achievements");
        JSONArray selected = body.optJSONArray("pinnedAchievements");
        if (achievements != null) {
            ui.label(s, hubCommunity.tr("Закрепить до трёх достижений", "Pin up to three achievements"),
                        16, 0xFFEDF2F2);
            for (int i = 0; i < achievements.length(); i++) {
                JSONObject item = achievements.optJSONObject(i);
                // Entries that are not objects are skipped. So are entries with unlocked_at null
                // or absent, since JSONObject.isNull is true for a missing key, which means only
                // unlocked achievements can be pinned.
                if (item == null || item.isNull("unlocked_at")) continue;
                String achievement = item.optString("achievement");
                CheckBox box = new CheckBox(activity);
                box.setText(achievementName(achievement));
                HubTheme.text(box, 0xFFEDF2F2);
                boolean pinned = false;
                // The box starts checked if the achievement's code appears anywhere in the pinned
                // list.
                for (int j = 0; j < selected.length(); j++) pinned |=
                        achievement.equals(selected.optString(j));
                box.setChecked(pinned);
                s.addView(box);
                box.setOnCheckedChangeListener((button, checked) -> {
                    // The listener rebuilds the list without this achievement and adds it back
                    // only when the box is checked, so no code is ever stored twice.
                    JSONArray next = new JSONArray();
                    JSONArray source = body.optJSONArray("pinnedAchievements");
                    for (int j = 0; j < source.length(); j++) if
                            (!achievement.equals(source.optString(j))) next.put(source.optString(j));
                    if (checked) {
                        // The limit counts the other pins. For example, with [a, b, c] pinned,
                        // checking d finds three entries, unchecks the box and shows a toast. That
                        // setChecked(false) fires the listener again with checked false, which
                        // just stores the same three pins.
                        if (next.length() >= 3) {
                            box.setChecked(false);
                            activity.toast(hubCommunity.tr(
                                    "Можно закрепить три достижения",
                                    "You can pin three achievements"));
                            return;
                        }
                        next.put(achievement);
                    }
                    HubCommunityUi.put(body, "pinnedAchievements", next);
                });
            }
        }
        // Save sends body as one profile command and reopens the profile when the command
        // completes.
        ui.primary(s, hubCommunity.tr("Сохранить", "Save"), () ->
                hubCommunity.command(body, () -> profile(current.optString("userId"), parent)));
    }

    /**
     * Shortcut that opens the first page of contributions.
     */
    void contributions() { contributions(0); }

    /**
     * Shows one page of the user's contributions, starting at offset. Back goes to the hub home,
     * and each row's refresh reloads this same offset.
     */
    void contributions(int offset) {
        hubCommunity.page(hubCommunity.tr("Мой вклад", "My contributions"), HubCommunityClient.query(
                "contributions", "offset", String.valueOf(offset)), hubCommunity::home, (s, response) -> {
            Runnable refresh = () -> contributions(offset);
            // The "Submit suggestion" action is placed above the rows on every page, not only on
            // the first.
            ui.action(s, hubCommunity.tr("Отправить предложение", "Submit suggestion"), this::newContribution);
            // getJSONArray requires "items"; entries that are not objects are skipped silently.
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject contribution = items.optJSONObject(i);
                if (contribution != null) contributionRow(s, contribution, refresh);
            }
            // hubCommunity.next gets the whole response and a Runnable that loads the page at
            // response's nextOffset.
            hubCommunity.next(s, response, () -> contributions(response.optInt("nextOffset")));
        });
    }

    /** Trimmed contributor text capped at 600 characters; empty for non-strings, bare
     *  snake_case tokens and text containing links or handles. */
    String prose(Object value) {
        // Numbers, booleans, nested objects and null all give an empty string, so callers can pass
        // the result of opt(...) directly.
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        if (text.matches("[a-z][a-z0-9]*(_[a-z0-9]+)+") ||
                text.matches("(?s).*?(?:https?://|www\\.|[a-zA-Z]+://|@[a-zA-Z0-9_]).*")) return "";
        // Text longer than 600 characters is cut to 600 and an ellipsis is added, so the result is
        // at most 601 characters.
        return text.length() > 600 ? text.substring(0, 600) + "…" : text;
    }

    /**
     * Five known reason codes get full sentences. Any other all-lowercase code made of letters,
     * digits and _ . : / - returns empty, and text that is not a code goes through prose.
     */
    String reasonName(String reason) {
        if (reason.equals("accepted_reward_recovered")) return hubCommunity.tr(
                "Награда за подтверждённый вклад восстановлена.",
                "The reward for your verified contribution was restored.");
        if (reason.equals("accepted_external_report")) return hubCommunity.tr(
                "Вклад из проверенного отчёта подтверждён.",
                "Your contribution from a reviewed report was verified.");
        if (reason.equals("accepted_unique_catalog_link")) return hubCommunity.tr(
                "Уникальная связь произведений подтверждена каталогом.",
                "The catalog verified this unique work link.");
        if (reason.equals("catalog_fact_already_rewarded")) return hubCommunity.tr(
                "За эту связь награда уже начислена.",
                "This work link has already been rewarded.");
        if (reason.equals("prior_reward_requires_independent_review")) return hubCommunity.tr(
                "Награда требует независимой проверки.",
                "The reward needs an independent review.");
        // Unlabelled reason codes are not shown to users.
        if (reason.matches("[a-z][a-z0-9_.:/-]*")) return "";
        // An empty reason does not match the code pattern, because at least one character is
        // required, so it reaches prose, which returns empty. Mixed-case or spaced text is shown
        // unless it contains a link or a handle.
        return prose(reason);
    }

    /**
     * An appeal needs an id, a revision above 0, a state of rejected, duplicate, cancelled or
     * revoked, and a canAppeal flag that is absent or true. For example, a rejected row with
     * revision 3 and no flag qualifies, and the same row with canAppeal false does not.
     */
    boolean canAppeal(JSONObject contribution) {
        return !contribution.optString("id").isEmpty() && contribution.optLong("revision", 0) > 0 &&
                Arrays.asList("rejected", "duplicate", "cancelled", "revoked").contains(
                        contribution.optString("state")) && (!contribution.has("canAppeal") ||
                        contribution.optBoolean("canAppeal"));
    }

    /**
     * Rows in the list always offer the history action; the details screen calls contributionCard
     * directly with allowHistory false.
     */
    void contributionRow(LinearLayout s, JSONObject contribution, Runnable refresh) {
        contributionCard(s, contribution, refresh, true);
    }

    /**
     * Draws one contribution card: type, state, filtered contributor text, dates, the decision
     * reason and the reward. It then adds the history and appeal actions when the row allows them.
     */
    void contributionCard(LinearLayout s, JSONObject contribution, Runnable refresh,
                                  boolean allowHistory) {
        LinearLayout card = hubCommunity.card(s);
        String state = contribution.optString("state");
        JSONObject data = contribution.optJSONObject("data");
        JSONObject decision = contribution.optJSONObject("decision");
        ui.label(card, contributionName(contribution.optString("type")), 18, 0xFFEDF2F2);
        ui.label(card, statusLabel(state), 14, state.equals("accepted") ? 0xFF9CDECB : 0xFFA2B2BC);
        // Only these four data fields are shown, in this order, each filtered by prose. The title
        // uses a larger size.
        if (data != null) for (String field : new String[]{"title", "summary", "explanation", "evidence"}) {
            String value = prose(data.opt(field));
            if (!value.isEmpty()) hubCommunity.literal(card, value, field.equals("title") ? 17 : 14,
                    0xFFEDF2F2);
        }
        String created = hubCommunity.date(contribution.opt("created_at"));
        if (!created.isEmpty()) ui.label(card, hubCommunity.tr("Отправлено: ", "Submitted: ") + created,
                12, 0xFFA2B2BC);
        // Without a decision object there is no reason line, and reasonName also hides reason
        // codes it does not know.
        String reason = decision == null ? "" : reasonName(decision.optString("reason"));
        if (!reason.isEmpty()) hubCommunity.literal(card, reason, 14, 0xFFA2B2BC);
        String creditedAt = hubCommunity.date(contribution.opt("creditedAt"));
        String earnedAt = hubCommunity.date(contribution.opt("earnedAt"));
        // These four states count as pending. They only affect the "determined after review" line
        // shown when no numeric reward is found.
        boolean pending = Arrays.asList("submitted", "reviewing", "information", "appealed")
                .contains(state);
        // A credited reward comes from the row itself; otherwise the decision or original
        // reward is shown.
        boolean currentScopePresent = contribution.has("rewardActive") ||
                contribution.has("originalReward");
        // A row is credited when rewardActive is true. If the row has neither rewardActive nor
        // originalReward, a non-empty creditedAt also makes it credited. For example, {creditedAt:
        // set, reward: 10} shows "Credited: 10 sparks".
        boolean credited = contribution.optBoolean("rewardActive") ||
                (!currentScopePresent && !creditedAt.isEmpty());
        // The reward starts as the row's own reward only when credited; otherwise it starts as the
        // decision's reward, if there is a decision.
        Object reward = credited ? contribution.opt("reward") : null;
        if (!credited && decision != null) reward = decision.opt("reward");
        // When not credited, a numeric originalReward replaces the decision's reward. For example,
        // {rewardActive: false, originalReward: 40, state: accepted} shows "Reward: 40 sparks".
        if (!credited && contribution.opt("originalReward") instanceof Number) {
            reward = contribution.opt("originalReward");
        }
        // Rows with neither rewardActive nor originalReward fall back to their own reward if
        // nothing numeric was found. Rows that have either key never take this fallback.
        if (!currentScopePresent && !(reward instanceof Number)) reward = contribution.opt("reward");
        // The prefix depends first on credited, then on whether the state is accepted, and
        // otherwise reads as the decision's reward. A non-numeric reward shows nothing, except the
        // review notice for pending states.
        if (reward instanceof Number) ui.label(card, (credited ? hubCommunity.tr(
                "Начислено: ", "Credited: ") : state.equals("accepted") ?
                hubCommunity.tr("Награда: ", "Reward: ") : hubCommunity.tr(
                "Награда в решении: ", "Decision reward: ")) +
                ((Number) reward).longValue() + hubCommunity.tr(" искр", " sparks"), 15, 0xFF9CDECB);
        else if (pending) ui.label(card, hubCommunity.tr("Награда определяется после проверки",
                "Reward is determined after review"), 13, 0xFFA2B2BC);
        // The two date lines appear only when hubCommunity.date produces text for them.
        if (!earnedAt.isEmpty()) ui.label(card, hubCommunity.tr(
                "Вклад подтверждён: ", "Contribution verified: ") + earnedAt, 12, 0xFFA2B2BC);
        if (!creditedAt.isEmpty()) ui.label(card, hubCommunity.tr("Дата начисления: ",
                "Credit date: ") + creditedAt, 12, 0xFFA2B2BC);
        // History needs an id to query. The action reopens details with this card's refresh as the
        // way back.
        if (allowHistory && !contribution.optString("id").isEmpty()) ui.action(card, hubCommunity.tr(
                "История решения", "Decision history"), () -> contributionDetails(
                contribution, refresh));
        if (canAppeal(contribution)) ui.action(card, hubCommunity.tr("Апелляция", "Appeal"),
                () -> appeal(contribution, refresh));
    }

    /**
     * Asks for a reason in a dialog and sends a contribution appeal with the row's id and
     * revision. The typed text is sent as it is, without trimming or a length check. Cancel just
     * closes the dialog.
     */
    void appeal(JSONObject contribution, Runnable refresh) {
        EditText value = new EditText(activity);
        HubTheme.input(value);
        value.setContentDescription(hubCommunity.tr("Причина", "Reason"));
        new android.app.AlertDialog.Builder(activity).setTitle(hubCommunity.tr("Причина", "Reason"))
                .setView(value).setPositiveButton(hubCommunity.tr("Отправить", "Submit"),
                        (dialog, which) -> {
                            JSONObject body = hubCommunity.body("contribution", "appeal");
                            HubCommunityUi.put(body, "contributionId", contribution.optString("id"));
                            HubCommunityUi.put(body, "expectedRevision", contribution.optLong("revision"));
                            HubCommunityUi.put(body, "reason", value.getText().toString());
                            hubCommunity.command(body, refresh);
                        })
                .setNegativeButton(hubCommunity.tr("Отмена", "Cancel"), null).show();
    }

    /**
     * Shortcut that opens the first page of decision history.
     */
    void contributionDetails(JSONObject contribution, Runnable parent) { contributionDetails(
            contribution, parent, 0); }

    /**
     * Shows the contribution again with its decision history, one page at a time from
     * historyOffset. The check against HubCommunityClient.owner stops here with a toast when the
     * account has changed since this screen's owner was set, so one account's rows are never
     * queried under another.
     */
    void contributionDetails(JSONObject contribution, Runnable parent, int historyOffset) {
        if (!hubCommunity.screenOwner.equals(HubCommunityClient.owner(activity))) {
            activity.toast(hubCommunity.tr("Аккаунт изменился", "Account changed"));
            return;
        }
        // initial holds the known row with an empty history. It is handed to page as an extra
        // argument.
        JSONObject initial = new JSONObject();
        HubCommunityUi.put(initial, "contribution", contribution);
        HubCommunityUi.put(initial, "history", new JSONArray());
        hubCommunity.page(hubCommunity.tr("История решения", "Decision history"), HubCommunityClient.query(
                "contribution", "id", contribution.optString("id"),
                "historyOffset", String.valueOf(historyOffset)), parent, (s, detailsResponse) -> {
            // If the response has no contribution object, the row passed in is shown instead. Its
            // refresh reloads this same history offset, and allowHistory false keeps the card from
            // linking back to this screen.
            JSONObject detail = detailsResponse.optJSONObject("contribution");
            if (detail == null) detail = contribution;
            contributionCard(s, detail, () -> contributionDetails(
                    contribution, parent, historyOffset), false);
            // History may come at the response root or on the contribution itself.
            JSONArray history = detailsResponse.optJSONArray("history");
            if (history == null) history = detail.optJSONArray("history");
            // With no history entries, a notice is shown and the method returns before paging, so
            // no next control is added.
            if (history == null || history.length() == 0) {
                ui.label(s, hubCommunity.tr("История решений пока недоступна",
                        "Decision history is not available yet"), 14, 0xFFA2B2BC);
                return;
            }
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                LinearLayout card = hubCommunity.card(s);
                ui.label(card, statusLabel(item.optString("state")), 16, 0xFFEDF2F2);
                String date = hubCommunity.date(item.opt("created_at"));
                if (!date.isEmpty()) ui.label(card, date, 12, 0xFFA2B2BC);
                // Each history entry shows its state label, date and reason, filtered the same way
                // as on the contribution card.
                String reason = reasonName(item.optString("reason"));
                if (!reason.isEmpty()) hubCommunity.literal(card, reason, 14, 0xFFA2B2BC);
            }
            // next reads "nextOffset", so the history's nextHistoryOffset is copied into a small
            // object under that key; the Runnable reads the same value from the response.
            JSONObject paging = new JSONObject();
            HubCommunityUi.put(paging, "nextOffset", detailsResponse.opt("nextHistoryOffset"));
            hubCommunity.next(s, paging,
                    () -> contributionDetails(contribution, parent,
                            detailsResponse.optInt("nextHistoryOffset")));
        }, initial);
    }

    /**
     * Builds a fixed "idea" submission aimed at "skazka-hub" with targetRevision 0. The only user
     * input is the explanation, which the entry writes into data.
     */
    void newContribution() {
        LinearLayout s = hubCommunity.screen(hubCommunity.tr("Предложение", "Suggestion"),
                this::contributions);
        JSONObject body = hubCommunity.body("contribution", "submit");
        JSONObject data = new JSONObject();
        HubCommunityUi.put(body, "type", "idea");
        HubCommunityUi.put(body, "target", "skazka-hub");
        HubCommunityUi.put(body, "targetRevision", 0);
        HubCommunityUi.put(body, "data", data);
        hubCommunity.entry(s, hubCommunity.tr(
                "Проблема и предлагаемое решение", "Problem and proposed solution"), "",
                value -> HubCommunityUi.put(data, "explanation", value), true);
        // On success the list of contributions is reopened; back from this screen goes there too.
        ui.primary(s, hubCommunity.tr("Отправить", "Submit"),
                () -> hubCommunity.command(body, this::contributions));
    }

    /**
     * Shortcut that opens the first page of notifications.
     */
    void notifications() { notifications(0); }

    /**
     * Loads one page of notifications; each row's refresh reloads this same offset, and back goes
     * to the hub home.
     */
    void notifications(int offset) {
        hubCommunity.page(hubCommunity.tr("Уведомления", "Notifications"), HubCommunityClient.query(
                "notifications", "offset", String.valueOf(offset)), hubCommunity::home, (s, response) -> {
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject notification = items.optJSONObject(i);
                if (notification != null) notificationRow(s, notification, () -> notifications(offset));
            }
            hubCommunity.next(s, response, () -> notifications(response.optInt("nextOffset")));
        });
    }

    /**
     * Starts from a generic title, detail and "Open" label with no route, then lets the first
     * matching branch replace them. A notification that matches no branch shows the generic texts
     * and no open action.
     */
    void notificationRow(LinearLayout s, JSONObject notification, Runnable refresh) {
        JSONObject rawData = notification.optJSONObject("data");
        // A missing data object becomes an empty one, so every optString below returns an empty
        // string instead of failing.
        JSONObject data = rawData == null ? new JSONObject() : rawData;
        String kind = data.optString("kind");
        String category = notification.optString("category");
        String objectId = notification.optString("object_id");
        String title = hubCommunity.tr("Уведомление сообщества", "Community notification");
        String detail = hubCommunity.tr("Подробности этого уведомления пока недоступны в приложении.", "Details for this notification are not available in the app yet.");
        String actionText = hubCommunity.tr("Открыть", "Open");
        Runnable route = null;
        // Either a contribution_decision kind or the accepted-catalog-link reason enters this
        // branch, even when the kind is something else.
        if (kind.equals("contribution_decision") || data.optString("reason")
                .equals("accepted_unique_catalog_link")) {
            // Accepted catalog links are presented like contribution decisions.
            boolean catalogReward = data.optString("reason").equals(
                    "accepted_unique_catalog_link");
            title = catalogReward ? hubCommunity.tr(
                    "Связь произведений подтверждена", "Work link verified")
                    : hubCommunity.tr("Решение по вашему вкладу", "Contribution decision");
            detail = catalogReward ? reasonName("accepted_unique_catalog_link") :
                    statusLabel(data.optString("state"));
            actionText = hubCommunity.tr("Посмотреть вклад", "View contribution");
            // Without an object id the action opens the contribution list; with one, it opens
            // decision history for a row built from the notification data.
            route = objectId.isEmpty() ? this::contributions :
                    () -> contributionDetails(notificationContribution(objectId, data), refresh);
        } else if (category.equals("messages") && kind.equals("message")) {
            title = hubCommunity.tr("Новое сообщение", "New message");
            detail = hubCommunity.tr("Откройте диалог, чтобы прочитать сообщение.", "Open the conversation to read the message.");
            actionText = hubCommunity.tr("Открыть диалог", "Open conversation");
            route = objectId.isEmpty() ? () -> hubCommunity.dialogs(refresh) :
                    () -> hubCommunity.messages(objectId, data.optString("senderId"), 0, refresh);
        } else if (kind.equals("post_reply")) {
            title = hubCommunity.tr("Ответ в обсуждении", "Discussion reply");
            detail = hubCommunity.tr("На вашу публикацию ответили.", "Someone replied to your post.");
            actionText = hubCommunity.tr("Открыть обсуждение", "Open discussion");
            // Discussion replies and club offers get an action only when there is an object id to
            // open.
            if (!objectId.isEmpty()) route = () -> hubCommunity.thread(objectId, 0, refresh);
        } else if (kind.equals("club_transfer")) {
            title = hubCommunity.tr("Предложено владение клубом", "Club ownership offered");
            detail = hubCommunity.tr("Откройте клуб, чтобы рассмотреть предложение.", "Open the club to review the offer.");
            actionText = hubCommunity.tr("Открыть клуб", "Open club");
            if (!objectId.isEmpty()) route = () -> hubCommunity.club(objectId, refresh);
        } else if (kind.equals("rule_match")) {
            title = hubCommunity.tr("Найдено по вашему правилу", "Your rule found a match");
            detail = hubCommunity.tr("Новое произведение соответствует вашим условиям.", "A new work matches your conditions.");
            // The matched work's title replaces the generic detail only when prose accepts it.
            String work = prose(data.opt("title"));
            if (!work.isEmpty()) detail = work;
            actionText = hubCommunity.tr("Открыть правила", "Open rules");
            route = () -> hubCommunity.rules(refresh);
        } else if (kind.equals("service_compensation")) {
            title = hubCommunity.tr("Срок улучшения продлён", "Benefit period extended");
            detail = hubCommunity.tr("За перерыв в работе сервиса добавлено время улучшения.", "Time was added to your benefit after a service interruption.");
            actionText = hubCommunity.tr("Посмотреть улучшения", "View benefits");
            // Both service-compensation and benefit notifications lead to the wallet, with this
            // list's refresh as the way back.
            route = () -> wallet(refresh);
        } else if (kind.equals("moderation")) {
            title = hubCommunity.tr("Решение модерации", "Moderation decision");
            detail = hubCommunity.tr("Модерация рассмотрела обращение или ограничение аккаунта.", "Moderation reviewed a report or an account restriction.");
            // Moderation never gets a route. A displayable reason is added to the generic detail
            // after a space.
            String reason = reasonName(data.optString("reason"));
            if (!reason.isEmpty()) detail += " " + reason;
        } else if (category.equals("service") && data.has("benefit") && data.has("startsAt")
                && data.has("endsAt")) {
            // Shown only when the benefit terms are complete.
            title = hubCommunity.tr("Улучшение активировано", "Benefit activated");
            // The benefit branch comes last, so a service notification whose kind matches an
            // earlier branch is shown by that branch instead.
            detail = benefitName(data.optString("benefit"));
            actionText = hubCommunity.tr("Посмотреть улучшения", "View benefits");
            route = () -> wallet(refresh);
        }
        LinearLayout card = hubCommunity.card(s);
        ui.label(card, title, 18, 0xFFEDF2F2);
        hubCommunity.literal(card, detail, 14, 0xFFA2B2BC);
        String created = hubCommunity.date(notification.opt("created_at"));
        // Read or unread status is always shown; the date is added after a dot only when there is
        // one.
        ui.label(card, (notification.optBoolean("read") ? hubCommunity.tr("Прочитано", "Read") : hubCommunity.tr("Не прочитано", "Unread")) + (created.isEmpty() ? "" : " · " + created), 12, 0xFFA2B2BC);
        if (route != null) ui.action(card, actionText, route);
        // Mark as read appears only for unread notifications with a positive numeric id, and
        // reloads the list once the command completes.
        if (!notification.optBoolean("read") && notification.optLong("id", 0) > 0) {
            ui.action(card, hubCommunity.tr("Отметить прочитанным", "Mark as read"), () -> {
                JSONObject body = hubCommunity.body("notification", "");
                HubCommunityUi.put(body, "notificationId", notification.optLong("id"));
                hubCommunity.command(body, refresh);
            });
        }
    }

    /**
     * Builds a minimal contribution row from a notification: id, state, and the whole data object
     * as the decision, so the decision's reason and reward come from data. There is no revision,
     * so canAppeal is false until the details response supplies a full row.
     */
    JSONObject notificationContribution(String id, JSONObject data) {
        JSONObject row = new JSONObject();
        HubCommunityUi.put(row, "id", id);
        HubCommunityUi.put(row, "state", data.optString("state"));
        HubCommunityUi.put(row, "decision", data);
        return row;
    }

    /**
     * Opens the wallet with the hub home as its back target.
     */
    void wallet() { wallet(hubCommunity::home); }

    /**
     * Shows balance, limits, daily rewards, one exchange action per product, and the ledger.
     * policy, limits and products are required; getJSONObject throws if any of them is missing.
     */
    void wallet(Runnable parent) {
        hubCommunity.page(hubCommunity.tr("Искры и улучшения", "Sparks and benefits"), HubCommunityClient.query("state"), parent, (s, response) -> {
            ui.label(s, hubCommunity.tr("Баланс: ", "Balance: ") + response.optLong("balance"), 22, 0xFF9CDECB);
            JSONObject policy = response.getJSONObject("policy");
            JSONObject limits = policy.getJSONObject("limits");
            ui.label(s, hubCommunity.tr("Глав в сутки: ", "Daily chapters: ") +
                            limits.optInt("dailyChapters") +
                            hubCommunity.tr(" · офлайн-произведений: ", " · offline works: ") +
                            limits.optInt("offlineWorks") + hubCommunity.tr(" · устройств: ", " · devices: ") +
                            limits.optInt("devices"), 14,
                    0xFFEDF2F2);
            // The daily-reward panel is added at this point with a loading label and filled in
            // later, so the product buttons below keep their position.
            dailyRewards(s, response);
            JSONObject products = response.getJSONObject("products");
            Iterator<String> ids = products.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // Each product key is the id sent to the exchange preview. The label combines
                // benefit name, days and price, with 0 shown for any missing number.
                JSONObject product = products.getJSONObject(id);
                String label = benefitName(product.optString("benefit")) + " · " +
                        product.optInt("days") + (hubCommunity.tr(" дней", " days")) + " · " +
                        product.optInt("price") + (hubCommunity.tr(" искр", " sparks"));
                ui.action(s, label, () -> exchangePreview(id, parent));
            }
            ui.action(s, hubCommunity.tr("Журнал баллов", "Points journal"), () -> ledger(0, parent));
        });
    }

    /**
     * Reads local reward status on the HubCommunityClient.IO executor and renders it into a panel
     * added right away. The result is dropped if hubCommunity.current rejects the generation and
     * owner, or if the panel is no longer attached to s.
     */
    void dailyRewards(LinearLayout s, JSONObject wallet) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        s.addView(panel);
        ui.label(panel, hubCommunity.tr("Загрузка…", "Loading…"), 14, 0xFFA2B2BC);
        long generation = activity.openGeneration;
        String owner = hubCommunity.screenOwner;
        HubCommunityClient.IO.execute(() -> {
            JSONObject status = rewardStatus(activity);
            activity.runOnUiThread(() -> {
                if (!hubCommunity.current(generation, owner) || panel.getParent() != s) return;
                // The loading label is removed just before rendering, so a dropped result leaves
                // "Loading…" in place.
                panel.removeAllViews();
                renderDailyRewards(panel, wallet, status);
            });
        });
    }

    /**
     * Collects daily-participation and reading-reward status for the wallet. It never throws and
     * never returns null; any failure is recorded under "failed".
     */
    static JSONObject rewardStatus(Context context) {
        JSONObject result = new JSONObject();
        // failed starts true and is cleared only after the daily status has been read. A failure
        // in the reading status sets it back to true. So daily failing while reading succeeds
        // still reports failure.
        boolean failed = true;
        try {
            result.put("daily", HubDailyParticipation.status(context));
            failed = false;
        } catch (Exception ignored) {
            // Reported through "failed".
        }
        try {
            result.put("reading", HubReadingRewards.status(context));
        } catch (Exception ignored) {
            failed = true;
        }
        try {
            // The puts run in order, so if one call in the chain throws, the keys before it stay
            // and the rest are missing; failed is then set to true in the fallback.
            result.put("failed", failed)
                    .put("day", HubDownloadQuota.day(HubDailyParticipation.trustedNow(context)))
                    .put("consent", HubDailyParticipation.consent(context))
                    .put("signedIn", new SkazkaAccountStore(context).isSignedIn())
                    .put("readingEnabled", HubReadingRewards.enabled(context));
        } catch (Exception ignored) {
            try {
                result.put("failed", true);
            } catch (Exception alsoIgnored) {
                // Best effort only.
            }
        }
        return result;
    }

    /**
     * Renders the daily participation cards, the pending note for reading rewards, a retry notice
     * when something failed, and a retry action. status comes from rewardStatus and wallet from
     * the "state" response.
     */
    void renderDailyRewards(LinearLayout s, JSONObject wallet, JSONObject status) {
        ui.label(s, hubCommunity.tr("Ежедневное участие", "Daily participation"), 18, 0xFFEDF2F2);
        ui.label(s, hubCommunity.tr(
                "За дни, когда вы открывали Hub с включённым участием: каталог +3, "
                        + "диагностика +2, всего до 5 Искр в сутки UTC. Пропущенные дни не "
                        + "начисляются. Награды за принятые исправления и идеи начисляются отдельно.",
                "For days when you opened Hub with participation enabled: catalog +3, "
                        + "diagnostics +2, up to 5 Sparks per UTC day. Skipped days earn nothing. "
                        + "Accepted fixes and ideas earn separate rewards."), 14, 0xFFA2B2BC);

        JSONObject daily = status.optJSONObject("daily");
        if (daily == null) daily = new JSONObject();
        boolean failed = status.optBoolean("failed");
        JSONObject wallets = wallet.optJSONObject("dailyParticipation");
        JSONObject claimed = wallets == null ? null : wallets.optJSONObject("claimed");
        // Server claim flags are trusted only when the server's serverDay equals the day computed
        // on this device. Otherwise each card says today's credit is not confirmed yet.
        boolean currentAuthoritative = wallets != null && status.optString("day")
                .equals(wallets.optString("serverDay"));
        for (String scope : new String[]{"catalog", "extended"}) {
            boolean catalog = scope.equals("catalog");
            // Catalog uses bit 1 of consent and extended uses bit 2. For example, consent 3
            // enables both, and 2 enables only extended.
            int consentBit = catalog ? 1 : 2;
            boolean consent = (status.optInt("consent") & consentBit) != 0;
            int unitReward = catalog ? 3 : 2;
            String title = catalog
                    ? hubCommunity.tr("Помощь каталогу: +3 Искры в день",
                    "Catalog help: +3 Sparks per day")
                    : hubCommunity.tr("Расширенная диагностика: +2 Искры в день",
                    "Extended diagnostics: +2 Sparks per day");
            LinearLayout card = hubCommunity.card(s);
            ui.label(card, title, 16, 0xFFEDF2F2);
            // Signed-out users see "Sign in required" whatever their consent bits.
            ui.label(card, status.optBoolean("signedIn")
                    ? (consent ? hubCommunity.tr("Включено", "Enabled")
                    : hubCommunity.tr("Выключено", "Disabled"))
                    : hubCommunity.tr("Нужен вход в аккаунт", "Sign in required"), 14,
                    0xFFA2B2BC);
            // A credited or not-credited line needs the current server day, a claimed object and a
            // Boolean for this scope. A missing or non-Boolean value shows as not confirmed.
            String creditedText = currentAuthoritative && claimed != null && claimed.opt(scope) instanceof Boolean
                    ? (claimed.optBoolean(scope)
                    ? hubCommunity.tr("За сегодня начислено: +",
                    "Credited today: +") + unitReward
                    : hubCommunity.tr("За сегодня ещё не начислено",
                    "Not credited today yet"))
                    : hubCommunity.tr("Начисление за сегодня ещё не подтверждено",
                    "Today's credit is not confirmed yet");
            ui.label(card, creditedText, 14, 0xFFEDF2F2);
            // Saved days come from the local daily status, and the possible Sparks are days times
            // the unit reward. For example, 4 saved catalog days show "up to 12".
            int days = daily.optInt(scope);
            ui.label(card, hubCommunity.tr("Сохранено дней: ", "Saved days: ") + days +
                            hubCommunity.tr(" · до ", " · up to ") + (days * unitReward) +
                            hubCommunity.tr(" Искр ожидают подтверждения",
                                    " Sparks awaiting confirmation"), 14,
                    0xFFA2B2BC);
        }

        ui.label(s, hubCommunity.tr(
                "Ожидающие подтверждения Искры не входят в доступный баланс. После подключения "
                        + "учитывается исходный день активности; повторного начисления за тот же день нет.",
                "Unconfirmed Sparks are not part of your available balance. Reconnection preserves "
                        + "the original active day; the same day is never credited twice."), 14, 0xFFA2B2BC);

        try {
            if (status.optBoolean("signedIn")) {
                JSONObject reading = status.optJSONObject("reading");
                if (reading == null) reading = new JSONObject();
                // pending is the sum of four local counters. For example, queued 2, pending 1,
                // error 0 and capturePending 1 show 4.
                int pending = reading.optInt("queued") + reading.optInt("pending") +
                        reading.optInt("error") + reading.optInt("capturePending");
                ui.label(s, hubCommunity.tr("Чтение: ожидают подтверждения ",
                        "Reading: awaiting confirmation ") + pending, 14, 0xFFEDF2F2);
                if (!status.optBoolean("readingEnabled")) ui.label(s, hubCommunity.tr(
                        "Награды за чтение приостановлены. Сохранённые сессии останутся "
                                + "на устройстве до включения участия в настройках.",
                        "Reading rewards are paused. Saved sessions remain on this device "
                                + "until participation is enabled in settings."), 14, 0xFFA2B2BC);
                if (reading.optInt("pending") > 0) ui.label(s, hubCommunity.tr(
                        "Часть сессий ожидает проверки чтения сервером.",
                        "Some sessions are waiting for server verification of reading."),
                        14, 0xFFA2B2BC);
                // Any delivery error or unfinished capture also turns on the retry notice below,
                // even if rewardStatus itself succeeded.
                if (reading.optInt("error") > 0 || reading.optInt("capturePending") > 0) {
                    failed = true;
                }
            }
        } catch (Exception ignored) {
            failed = true;
        }
        if (failed) ui.label(s, hubCommunity.tr(
                "Нужна повторная попытка. Сохранённые данные не удалены.",
                "Retry needed. Saved data has been retained."), 14, 0xFFA2B2BC);
        // The retry action is always shown and starts both queues, reading rewards first.
        ui.action(s, hubCommunity.tr("Повторить отправку наград", "Retry reward delivery"),
                () -> {
                    HubReadingRewards.retry(activity);
                    HubDailyParticipation.retry(activity);
                });
    }

    /**
     * Opens the ledger at offset with the hub home as the wallet's back target.
     */
    void ledger(int offset) { ledger(offset, hubCommunity::home); }

    /**
     * Lists ledger entries from offset. Back returns to the wallet with the same parent, and next
     * carries parent on to the following pages.
     */
    void ledger(int offset, Runnable parent) {
        hubCommunity.page(hubCommunity.tr("Журнал баллов", "Points journal"), HubCommunityClient.query(
                "ledger", "offset", String.valueOf(offset)), () -> wallet(parent), (s, response) -> {
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                LinearLayout card = hubCommunity.card(s);
                long amount = item.optLong("amount");
                // Only positive amounts get a "+"; negative amounts keep their own minus sign and
                // zero prints as 0.
                ui.label(card, (amount > 0 ? "+" : "") + amount + (hubCommunity.tr(" искр", " sparks")), 18, 0xFF9CDECB);
                ui.label(card, ledgerName(item), 14, 0xFFEDF2F2);
                JSONObject basis = item.optJSONObject("basis");
                if (basis != null) {
                    // The period shows the basis day, or the week when there is no day. The line
                    // is left out when neither exists.
                    String period = basis.optString("day", basis.optString("week"));
                    if (!period.isEmpty()) ui.label(card, hubCommunity.tr("За период: ", "Earned for: ") + period, 12, 0xFFA2B2BC);
                }
                String date = hubCommunity.date(item.opt("created_at"));
                if (!date.isEmpty()) ui.label(card, hubCommunity.tr("Начислено: ", "Credited: ") + date, 12, 0xFFA2B2BC);
            }
            hubCommunity.next(s, response, () -> ledger(response.optInt("nextOffset"), parent));
        });
    }

    /**
     * The accepted-catalog-link reason is checked before the rule name, so such an entry gets that
     * label whatever its rule is.
     */
    String ledgerName(JSONObject item) {
        String kind = item.optString("rule");
        if (item.optString("reason").equals("accepted_unique_catalog_link")) {
            return hubCommunity.tr("Подтверждённая связь произведений",
                    "Verified work link");
        }
        // "contribution:" has 13 characters, so substring(13) leaves the type. For example,
        // "contribution:bug" becomes the application bugs label. Rules that are not known get the
        // generic balance adjustment label.
        return kind.startsWith("contribution:") ? contributionName(kind.substring(13))
                : kind.equals("daily_reading") ? hubCommunity.tr("Ежедневное чтение", "Daily reading")
                : kind.equals("weekly_reading") ? hubCommunity.tr("Чтение в течение недели", "Weekly reading")
                : kind.equals("first_rating") ? hubCommunity.tr("Первая публичная оценка", "First public rating")
                : kind.equals("daily_participation:catalog")
                ? hubCommunity.tr("Ежедневная помощь каталогу", "Daily catalog help")
                : kind.equals("daily_participation:extended")
                ? hubCommunity.tr("Ежедневная расширенная диагностика", "Daily extended diagnostics")
                : kind.equals("catalog_participation")
                ? hubCommunity.tr("Участие в наполнении каталога", "Catalog participation")
                : kind.equals("contribution_reversal")
                ? hubCommunity.tr("Отмена награды за вклад", "Contribution reward reversed")
                : kind.equals("exchange") ? hubCommunity.tr("Обмен на улучшение", "Benefit exchange")
                : hubCommunity.tr("Изменение баланса", "Balance adjustment");
    }

    /**
     * Maps a report category to its label; any value not listed becomes Other.
     */
    String reportCategory(String value) {
        return value.equals("spam") ? hubCommunity.tr("Спам", "Spam")
                : value.equals("abuse") ? hubCommunity.tr("Оскорбление", "Abuse")
                : value.equals("contact") ? hubCommunity.tr("Нежелательный контакт", "Unwanted contact")
                : value.equals("spoiler") ? hubCommunity.tr("Спойлер", "Spoiler")
                : value.equals("metadata") ? hubCommunity.tr("Неверные сведения", "Incorrect metadata")
                : hubCommunity.tr("Другое", "Other");
    }

    /**
     * Several codes share a label: message and dialog, post and reaction, review and moderation.
     * Anything not listed gets the generic community action label.
     */
    String domainName(String value) {
        return value.equals("message") || value.equals("dialog") ? hubCommunity.tr("Сообщения", "Messages")
                : value.equals("contribution") ? hubCommunity.tr(
                "Мой вклад", "My contributions")
                : value.equals("exchange") ? hubCommunity.tr("Обмен на улучшение", "Benefit exchange")
                : value.equals("notification") ? hubCommunity.tr("Уведомления", "Notifications")
                : value.equals("profile") ? hubCommunity.tr("Профиль", "Profile")
                : value.equals("devices") ? hubCommunity.tr("Устройства", "Devices")
                : value.equals("rule") ? hubCommunity.tr("Автоподборки и условия", "Automatic collections and conditions")
                : value.equals("club") ? hubCommunity.tr("Клубы", "Clubs")
                : value.equals("collection") ? hubCommunity.tr("Подборки", "Selections")
                : value.equals("post") || value.equals("reaction") ? hubCommunity.tr(
                "Обсуждения", "Discussions")
                : value.equals("contact") ? hubCommunity.tr("Контакты", "Contacts")
                : value.equals("report") ? hubCommunity.tr("Жалоба", "Report")
                : value.equals("review") || value.equals("moderation")
                ? hubCommunity.tr("Рассмотрение заявки", "Submission review")
                : hubCommunity.tr("Действие сообщества", "Community action");
    }

    /**
     * Conflict, funds, account and access errors are grouped into four messages. Every other code
     * gets the generic "check and retry" text.
     */
    String errorName(String error) {
        return error.equals("revision_conflict") || error.equals("target_revision_conflict") ||
                error.equals("operation_conflict") ? hubCommunity.tr(
                "Данные изменились. Обновите экран.",
                "Data changed. Refresh this screen.") :
                error.equals("insufficient_points") ? hubCommunity.tr(
                        "Недостаточно Искр для обмена.",
                        "Not enough Sparks for this exchange.")
                        : error.equals("account_required") || error.equals("identity_confirmation_required")
                        ? hubCommunity.tr("Войдите в аккаунт заново.", "Sign in again.") :
                        error.equals("community_restricted") || error.equals("blocked") ||
                                error.equals("message_denied")
                                ? hubCommunity.tr("Действие недоступно из-за настроек доступа.",
                                "Access settings prevent this action.") :
                                hubCommunity.tr("Не удалось выполнить действие. Проверьте сведения и повторите.",
                                        "Unable to complete the action. Check the details and retry.");
    }

    /**
     * The map is rebuilt on each call so the labels follow the current hubCommunity.tr language.
     * Empty, unknown or missing states get the "not available yet" text.
     */
    String statusLabel(String state) {
        Map<String, String> labels = new HashMap<>();
        labels.put("submitted", hubCommunity.tr("Отправлена", "Submitted"));
        labels.put("reviewing", hubCommunity.tr("Проверяется", "In review"));
        labels.put("information", hubCommunity.tr("Нужны сведения", "More information needed"));
        labels.put("accepted", hubCommunity.tr("Принята", "Accepted"));
        labels.put("rejected", hubCommunity.tr("Отклонена", "Rejected"));
        labels.put("duplicate", hubCommunity.tr("Дубликат", "Duplicate"));
        labels.put("appealed", hubCommunity.tr("Апелляция", "Appeal"));
        labels.put("cancelled", hubCommunity.tr("Решение отменено", "Decision reversed"));
        labels.put("withdrawn", hubCommunity.tr("Отозвана", "Withdrawn"));
        labels.put("queued", hubCommunity.tr("Ожидает отправки", "Queued"));
        labels.put("sent", hubCommunity.tr("Отправлено серверу", "Sent to server"));
        labels.put("pending", hubCommunity.tr("Ожидает проверки", "Pending verification"));
        labels.put("error", hubCommunity.tr("Ошибка отправки", "Delivery failed"));
        labels.put("conflict", hubCommunity.tr("Требуется обновить данные", "Refresh required"));
        labels.put("revoked", hubCommunity.tr("Награда отменена", "Reward revoked"));
        labels.put("sending", hubCommunity.tr("Ожидает подтверждения сервера",
                "Awaiting server confirmation"));
        return labels.getOrDefault(state, hubCommunity.tr(
                "Состояние пока недоступно", "Status is not available yet"));
    }

    /**
     * Any benefit code not listed, including an empty one, gets the Hub plus label.
     */
    String benefitName(String benefit) {
        return benefit.equals("offline") ? hubCommunity.tr("Офлайн плюс", "Offline plus") : benefit.equals("devices") ? hubCommunity.tr("Устройства плюс", "Devices plus") : benefit.equals("rules") ? hubCommunity.tr("Автоподборки плюс", "Automatic collections plus") : benefit.equals("conditions") ? hubCommunity.tr("Уведомления плюс", "Notifications plus") : benefit.equals("appearance") ? hubCommunity.tr("Оформление плюс", "Appearance plus") : hubCommunity.tr("Hub плюс", "Hub plus");
    }

    /**
     * Any limit key not listed gets the appearance sets label.
     */
    String limitName(String key) {
        return key.equals("dailyChapters") ? hubCommunity.tr("Новые главы в сутки", "New chapters per day") : key.equals("offlineWorks") ? hubCommunity.tr("Произведения офлайн", "Offline works") : key.equals("devices") ? hubCommunity.tr("Устройства", "Devices") : key.equals("rules") ? hubCommunity.tr("Автоподборки", "Automatic collections") : key.equals("conditions") ? hubCommunity.tr("Сложные уведомления", "Advanced notifications") : hubCommunity.tr("Наборы оформления", "Appearance sets");
    }

    /**
     * Opens the preview with the hub home as the wallet's back target.
     */
    void exchangePreview(String product) { exchangePreview(product, hubCommunity::home); }

    /**
     * Shows the terms for exchanging Sparks for a product, and offers confirmation only when
     * allowed. Back returns to the wallet with the same parent.
     */
    void exchangePreview(String product, Runnable parent) {
        hubCommunity.page(hubCommunity.tr("Условия обмена", "Exchange terms"), HubCommunityClient.query(
                "exchange_preview", "product", product), () -> wallet(parent), (s, response) -> {
            ui.label(s, benefitName(response.optString("benefit")) + " · " +
                    response.optInt("days") + (hubCommunity.tr(" дней", " days")), 20, 0xFFEDF2F2);
            ui.label(s, hubCommunity.tr("Стоимость: ", "Price: ") + response.optInt("price") +
                    (hubCommunity.tr(" искр", " sparks")), 16, 0xFF9CDECB);
            // Both limit objects are required. Rows follow resultLimits' keys, and a key missing
            // from currentLimits shows 0 on the left.
            JSONObject from = response.getJSONObject("currentLimits");
            JSONObject to = response.getJSONObject("resultLimits");
            Iterator<String> keys = to.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ui.label(s, limitName(key) + ": " + from.optInt(key) + " → " + to.optInt(key), 14, 0xFFEDF2F2);
            }
            // Calendar times are read as epoch milliseconds and formatted with the device's
            // default date-time format.
            JSONArray calendar = response.getJSONArray("calendar");
            DateFormat format = DateFormat.getDateTimeInstance();
            for (int i = 0; i < calendar.length(); i++) {
                JSONObject row = calendar.getJSONObject(i);
                ui.label(s, benefitName(row.optString("benefit")) + ": " +
                        format.format(new Date(row.optLong("startsAt"))) + " — " +
                        format.format(new Date(row.optLong("endsAt"))), 14, 0xFFEDF2F2);
                if (row.optBoolean("paused")) ui.label(s, hubCommunity.tr(
                        "Остаток возобновится после пакета Hub плюс.",
                        "The remaining period resumes after Hub plus."), 13, 0xFFA2B2BC);
            }
            if (response.optBoolean("activationAtConfirmation")) ui.label(s, hubCommunity.tr(
                    "Начало — после подтверждения. Итоговое окончание сдвинется на время до подтверждения.",
                    "Starts when confirmed. The final end date moves by the time spent before confirmation."),
                    13, 0xFFA2B2BC);
            ui.label(s, hubCommunity.tr(
                    "После окончания сохранятся файлы, история, подборки и настройки. Для новых действий "
                            + "вернутся базовые пределы. Продление вручную; автоматических списаний нет.",
                    "Files, history, selections and settings remain after expiry. New actions use "
                            + "base limits again. Renewal is manual; no automatic spending."), 14, 0xFFA2B2BC);
            // Confirmation is offered only for a fresh preview while online.
            if (!response.has("offlineSavedAt") && SyncStatus.online(activity)) ui.primary(s,
                    hubCommunity.tr("Подтвердить обмен", "Confirm exchange"), () -> {
                        JSONObject body = hubCommunity.body("exchange", "");
                        HubCommunityUi.put(body, "product", product);
                        HubCommunityUi.put(body, "price", response.optInt("price"));
                        HubCommunityUi.put(body, "priceVersion", response.optInt("priceVersion"));
                        HubCommunityUi.put(body, "planRevision", response.optString("planRevision"));
                        hubCommunity.command(body, () -> wallet(parent));
                    });
            else ui.label(s, hubCommunity.tr(
                    "Для обмена обновите сведения при подключении к сети.",
                    "Refresh online before exchanging points."), 14, 0xFFFFCF8C);
        });
    }

    /**
     * Shows the download quota. A guest (empty owner) gets fixed installation limits and today's
     * local count from a background read. A signed-in user gets the server's account quota and
     * device reserves.
     */
    void quota(Runnable parent) {
        if (HubCommunityClient.owner(activity).isEmpty()) {
            // Guests see the per-installation limits and today's local usage.
            LinearLayout s = hubCommunity.screen(hubCommunity.tr(
                    "Квота скачивания", "Download quota"), parent);
            ui.label(s, hubCommunity.tr(
                    "Гостевая установка: 100 новых глав в сутки и 100 офлайн-произведений. "
                            + "Вход и выход сохраняют расход установки.",
                    "Guest installation: 100 new chapters per day and 100 offline works. "
                            + "Signing in or out preserves this installation's usage."),
                    15, 0xFFA2B2BC);
            // The guest count is applied only if the activity is alive and no newer screen has
            // opened; a failed read shows a toast without that check.
            long generation = activity.openGeneration;
            HubCommunityClient.IO.execute(() -> {
                try {
                    long used = HubDownloadQuota.localUsed(activity);
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed() || generation != activity.openGeneration) return;
                        // The count label is added after the static text once the read finishes,
                        // so it appears at the end of the screen.
                        ui.label(s, hubCommunity.tr("Завершено сегодня: ", "Completed today: ") + used,
                                18, 0xFFEDF2F2);
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> activity.toast(hubCommunity.tr(
                            "Не удалось прочитать журнал", "Unable to read journal")));
                }
            });
            return;
        }
        hubCommunity.page(hubCommunity.tr("Квота скачивания", "Download quota"), HubCommunityClient.query("state"), parent, (s, response) -> {
            // getJSONObject requires "quota". Free is shown as the server reports it, not computed
            // from limit, used and reserved.
            JSONObject quota = response.getJSONObject("quota");
            ui.label(s, hubCommunity.tr("Общий предел на аккаунт: ", "Account daily limit: ") + quota.optLong("limit"), 18, 0xFFEDF2F2);
            ui.label(s, hubCommunity.tr("Успешно скачано: ", "Successfully downloaded: ") + quota.optLong("used"), 16, 0xFFEDF2F2);
            ui.label(s, hubCommunity.tr("Зарезервировано устройствами: ", "Reserved by devices: ") + quota.optLong("reserved"), 16, 0xFFEDF2F2);
            ui.label(s, hubCommunity.tr("Свободно: ", "Available: ") + quota.optLong("free"), 16, 0xFF9CDECB);
            ui.label(s, hubCommunity.tr("Следующее обновление: ", "Next reset: ") + DateFormat.getDateTimeInstance().format(new Date(quota.optLong("resetAt"))), 14, 0xFFA2B2BC);
            JSONArray reserves = quota.optJSONArray("reserves");
            // Each reserve shows as this or another device, then the remaining capacity minus
            // used, then expires_at as a raw string. For example, capacity 10 and used 4 show 6.
            if (reserves != null) for (int i = 0; i < reserves.length(); i++) {
                JSONObject reserve = reserves.getJSONObject(i);
                ui.label(s, (reserve.optString("device_id").equals(SharedOfflineLibrary.device(activity)) ? hubCommunity.tr("Это устройство", "This device") : hubCommunity.tr("Другое устройство", "Other device")) + " · " + (reserve.optInt("capacity") - reserve.optInt("used")) + " · " + reserve.optString("expires_at"), 13, 0xFFA2B2BC);
            }
            // The wallet opened from here uses its default back target, the hub home, not this
            // screen.
            ui.action(s, hubCommunity.tr("Искры и улучшения", "Sparks and benefits"), this::wallet);
            ui.label(s, hubCommunity.tr(
                    "При недоступности Core загрузки продолжаются без дополнительного суточного потолка. "
                            + "Отложенный расход сверяется после восстановления; готовые файлы не удаляются "
                            + "и долга на будущие дни нет.",
                    "During Core downtime downloads continue without an extra daily ceiling. "
                            + "Deferred usage is reconciled after recovery; saved files remain and no "
                            + "debt carries into future days."), 14, 0xFFA2B2BC);
            ui.label(s, hubCommunity.tr(
                    "Неиспользованный резерв возвращается после подтверждённой отмены. Истёкший резерв "
                            + "не выдаётся повторно до сверки; в новый день квота обновляется.",
                    "An unused reserve returns after confirmed cancellation. Expired slots remain held "
                            + "until reconciliation; a new UTC day resets the quota."), 14, 0xFFA2B2BC);
        });
    }
}
