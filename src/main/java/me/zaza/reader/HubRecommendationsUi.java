/*
 * Builds the personal recommendations screen for a signed-in account. A validated offline copy is
 * drawn first, then a fresh set is fetched on CatalogUi.EXEC and swapped in on the main handler.
 * Every asynchronous step captures activity.openGeneration, scopeKey() and the account binding,
 * and drops its result if any of them has changed since. While the screen is open, a 500 ms
 * polling loop watches the account and scope. Drawing first gathers, off the main thread, the
 * works to hide (history, library entries, personal list items and queued edits), then shows cards
 * only for enabled providers and unhidden URLs.
 */
package me.zaza.reader;

import android.text.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubRecommendationsUi {

  final MainActivity activity;

  final LibraryUi ui;

  /**
   * Each render call increments this and keeps its own copy as a token. Its main-thread step draws
   * only if the token still matches, so when renders overlap, only the newest one draws.
   */
  long renderGeneration;

  HubRecommendationsUi(MainActivity activity) {
    this.activity = activity;
    this.ui = activity.library;
  }

  /**
   * Rebuilds the whole screen from scratch. It is also used as the refresh and retry action, as
   * the return path after signing in, and by watchOwner when the account or scope changes.
   */
  void home() {
    android.widget.LinearLayout layout = ui.screen(
        "Для вас", "По вашей библиотеке, чтению и оценкам");
    activity.selectTab("catalog");
    ui.setBack(activity.catalog::home);

    SkazkaAccountStore account = new SkazkaAccountStore(activity);
    if (!account.isSignedIn()) {
      ui.label(layout, "Войдите в аккаунт Skazka для персональных рекомендаций.", 15,
          0xffa2b2bc);
      ui.primary(layout, "Войти в Skazka",
          () -> new SkazkaAccountUi(activity, this::home, this::home, "").show());
      return;
    }
    ui.action(layout, "Обновить рекомендации", this::home);
    ui.label(
        layout,
        "Учитываем синхронизированную библиотеку и личные списки. "
            + "Уже знакомые произведения скрыты.",
        13,
        0xffa2b2bc);
    // Recommendations go into this separate slot so that a fresh result can clear them without
    // removing the header, the buttons or the status labels in layout.
    final android.widget.LinearLayout contentSlot = new android.widget.LinearLayout(activity);
    contentSlot.setOrientation(android.widget.LinearLayout.VERTICAL);
    layout.addView(contentSlot);
    // The values below are a snapshot taken at screen build time. Later callbacks compare them
    // against current state to detect that they are stale.
    final long generation = activity.openGeneration;
    final String owner = account.userId();
    final String keyBase = account.sessionBase();
    final String token = account.token();
    final List<SourceCatalog.Provider> providers = new ArrayList<>(activity.catalog.scope());
    final String scope = scopeKey();
    final String binding = SkazkaAccountAccess.binding(activity);
    final String offlineOwner = HubOfflineStore.owner(activity);
    // The offline key includes the scope and the effective language. Changing enabled providers,
    // the remanga permission or the language therefore looks up a different cache entry.
    final String offlineKey = HubOfflineStore.queryKey(
        "", "recommendations-1", scope, Localization.effectiveLanguage(activity), "personal");
    JSONObject cached = HubOfflineStore.get(
        activity, offlineOwner, "recommendations", offlineKey);
    // Any exception from validation, rendering or the saved-time label discards the cache. With
    // cached null, the loading label is shown instead.
    if (cached != null && SkazkaAccountAccess.policyReady(activity)) {
      try {
        Set<String> providerIds = new HashSet<>();
        for (SourceCatalog.Provider provider : providers) providerIds.add(provider.id());
        HubRecommendations.validate(cached, owner, providerIds);
        render(cached, contentSlot);
        ui.label(
            layout,
            Localization.text(activity, "Сохранённая подборка · ")
                + DateFormat.getDateTimeInstance()
                .format(new Date(cached.optLong("offlineSavedAt"))),
            13,
            0xffa2b2bc);
      } catch (Exception rejected) {
        cached = null;
      }
    }
    if (cached == null) ui.label(contentSlot, "Подбираем истории…", 15, 0xff9cdecb);
    // The watcher starts before the online check, so an offline screen still reacts to account or
    // scope changes.
    watchOwner(owner, keyBase, generation, scope, binding, contentSlot);
    // When offline, no fetch is attempted. Whatever cached content or loading label is already in
    // contentSlot stays.
    if (!SyncStatus.online(activity)) {
      ui.label(layout, "Без интернета · показаны сохранённые сведения", 14, 0xffa2b2bc);
      return;
    }
    CatalogUi.EXEC.execute(() -> {
      JSONObject fresh = null;
      String failure = null;
      try {
        if (!SkazkaAccountAccess.refreshForWork(activity)) {
          throw new IOException("Обновите доступ к аккаунту Skazka и повторите.");
        }
        fresh = HubRecommendations.fetch(activity, owner, keyBase, token, providers);
        // The result is saved only if the account binding and scope still match those captured at
        // build time. Otherwise it is shown nowhere and not stored.
        if (SkazkaAccountAccess.current(activity, binding)
            && scope.equals(scopeKey())) {
          HubOfflineStore.put(activity, offlineOwner, "recommendations", offlineKey, fresh, 12);
        }
      } catch (Exception error) {
        // Every failure, including a failed access refresh, is reduced to a message for the error
        // label.
        failure = CatalogUi.message(error);
      }
      final JSONObject result = fresh;
      final String problem = failure;
      activity.handler.post(() -> {
        // The result is dropped if the activity is gone, the screen generation moved on, or the
        // scope or account binding changed while fetching.
        if (activity.isDestroyed()
            || generation != activity.openGeneration
            || !scope.equals(scopeKey())
            || !SkazkaAccountAccess.current(activity, binding)) {
          return;
        }
        // On failure, the error and a retry button are appended below any cached content, which
        // stays visible.
        if (result == null) {
          ui.label(layout,
              problem == null ? "Рекомендации временно недоступны." : problem,
              14, 0xffffcf8c);
          ui.action(layout, "Повторить", this::home);
          return;
        }
        // If the policy is not ready, nothing is drawn here. In that case watchOwner clears the
        // slot and shows the access message.
        if (!SkazkaAccountAccess.policyReady(activity)) return;
        contentSlot.removeAllViews();
        render(result, contentSlot);
      });
    });
  }

  /**
   * Enabled providers are sorted, so their order does not matter. For example, enabled ids "b" and
   * "a" with the permission granted give "a|b|true". With none enabled, the key is "|false" or
   * "|true".
   */
  String scopeKey() {
    List<String> ids = new ArrayList<>();
    for (SourceCatalog.Provider provider : activity.catalog.scope()) {
      if (SourceConnections.enabled(activity, provider.id())) ids.add(provider.id());
    }
    java.util.Collections.sort(ids);
    return TextUtils.join("|", ids) + "|"
        + SkazkaAccountAccess.allowed(activity, "developer_remanga");
  }

  /**
   * This reschedules itself every 500 ms until the activity is destroyed or finishing, or the
   * generation changes. It also stops after calling home(), because that call starts its own
   * watcher.
   */
  void watchOwner(String owner, String keyBase, long generation, String scope,
      String binding, android.widget.LinearLayout layout) {
    activity.handler.postDelayed(
        () -> {
          if (activity.isDestroyed() || activity.isFinishing()
              || generation != activity.openGeneration) {
            return;
          }
          SkazkaAccountStore current = new SkazkaAccountStore(activity);
          if (!current.isSignedIn() || !owner.equals(current.userId())
              || !keyBase.equals(current.sessionBase())
              || !scope.equals(scopeKey())
              || !SkazkaAccountAccess.current(activity, binding)) {
            home();
            return;
          }
          // When the policy is not ready, the slot is cleared and polling stops. The user must
          // refresh to continue.
          if (!SkazkaAccountAccess.policyReady(activity)) {
            layout.removeAllViews();
            ui.label(layout, "Обновите доступ к аккаунту Skazka и повторите.", 14, 0xffa2b2bc);
            return;
          }
          watchOwner(owner, keyBase, generation, scope, binding, layout);
        },
        500);
  }

  /**
   * Hidden works are seeded on the main thread from a copy of homeLatestHistory's keys. The
   * background task therefore works on its own set.
   */
  void render(JSONObject data, android.widget.LinearLayout layout) {
    final long generation = activity.openGeneration;
    final long renderToken = ++renderGeneration;
    final String offlineOwner = HubOfflineStore.owner(activity);
    final String binding = SkazkaAccountAccess.binding(activity);
    final String scope = scopeKey();
    final Set<String> hiddenWorks = new HashSet<>(ui.homeLatestHistory.keySet());
    CatalogUi.EXEC.execute(
        () -> {
          try {
            LocalState state = new LocalState(activity);
            state.forEach("history:", (key, value) -> {
              String url = value.optString("work");
              if (!url.isEmpty()) hiddenWorks.add(url);
            });
            // Скрываем прочитанные и добавленные в библиотеку произведения.
            JSONArray candidates = data.optJSONArray("items");
            if (candidates != null) for (int i = 0; i < candidates.length(); i++) {
              JSONObject candidate = candidates.optJSONObject(i);
              if (candidate == null) continue;
              JSONObject library = state.libraryIndex("work:" + candidate.optString("url"));
              // Because && binds tighter than ||, a work is hidden if it has a readAt time or a
              // readThrough value, or if it is a library member not marked hiddenFromLibrary.
              if (library.optLong("readAt") > 0
                  || !library.optString("readThrough").isEmpty()
                  || library.optBoolean("libraryMember")
                  && !library.optBoolean("hiddenFromLibrary")) {
                hiddenWorks.add(candidate.optString("url"));
              }
            }
            // Each cached personal page has the outbox actions in the "queued" state applied to
            // its board before item URLs are collected. This way, pending local edits change which
            // works count as listed.
            JSONObject lists = HubOfflineStore.read(activity, offlineOwner, "personal-pages");
            JSONArray pending = HubPersonalOutbox.pending(activity, offlineOwner);
            for (Iterator<String> keys = lists.keys(); keys.hasNext(); ) {
              JSONObject page = lists.getJSONObject(keys.next()).getJSONObject("value");
              JSONObject board = page.optJSONObject("lists");
              if (board == null || board.optJSONObject("list") == null) continue;
              String listId = board.getJSONObject("list").optString("id");
              for (int i = 0; i < pending.length(); i++) {
                JSONObject action = pending.getJSONObject(i);
                if ("queued".equals(action.optString("state"))) {
                  board = HubPersonalEdits.apply(
                      board, listId, action.getJSONObject("body"));
                }
              }
              JSONArray entries = board.optJSONArray("items");
              if (entries == null) continue;
              for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && !entry.optString("workUrl").isEmpty()) {
                  hiddenWorks.add(entry.optString("workUrl"));
                }
              }
            }
            // Учитываем ещё не отправленные правки личных списков.
            for (int i = 0; i < pending.length(); i++) {
              JSONObject body = pending.optJSONObject(i).optJSONObject("body");
              JSONObject entry = body == null ? null : body.optJSONObject("entry");
              if (entry != null && !entry.optString("workUrl").isEmpty()) {
                hiddenWorks.add(entry.optString("workUrl"));
              }
            }
          } catch (Exception ignored) {
          }
          // Even if the collection above throws partway, drawing still proceeds with the works
          // gathered up to that point.
          activity.handler.post(
              () -> {
                // Besides the generation, scope and binding checks, a newer render call supersedes
                // this one through renderGeneration.
                if (activity.isDestroyed()
                    || activity.openGeneration != generation
                    || renderGeneration != renderToken
                    || !SkazkaAccountAccess.current(activity, binding)
                    || !SkazkaAccountAccess.policyReady(activity)
                    || !scope.equals(scopeKey())) {
                  return;
                }
                layout.removeAllViews();
                renderPrepared(data, layout, hiddenWorks);
              });
        });
  }

  /**
   * This runs on the main thread with the final hidden set. It writes the profile summary, then
   * one card per item that passes the filters.
   */
  void renderPrepared(JSONObject data, android.widget.LinearLayout layout,
      Set<String> hiddenWorks) {
    if (data.optBoolean("personalized")) {
      JSONObject profile = data.optJSONObject("profile");
      ui.label(
          layout,
          Localization.text(activity, "Учтено произведений: ")
              + profile.optInt("seedWorks"),
          13,
          0xffa2b2bc);
      // The "metadata" mode adds a note that matching used genres only.
      if (data.optString("mode").equals("metadata")) {
        ui.label(
            layout,
            "Подобрано по жанрам. Смысловые данные пока доступны "
                + "не для всех произведений.",
            13,
            0xffa2b2bc);
      }
    } else {
      ui.label(
          layout,
          "Пока это подборка из каталога. Добавьте произведения в библиотеку "
              + "или поставьте оценки в личных списках, чтобы настроить её под себя.",
          14,
          0xffa2b2bc);
    }
    JSONArray items = data.optJSONArray("items");
    int rendered = 0;
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        // An item is skipped if it has no known provider, its provider is disabled, it is remanga
        // without the developer_remanga permission, or its URL is in the hidden set.
        SourceCatalog.Provider provider = SourceCatalog.forItem(item);
        if (provider == null || !SourceConnections.enabled(activity, provider.id())
            || (provider.id().equals("remanga")
            && !SkazkaAccountAccess.allowed(activity, "developer_remanga"))
            || hiddenWorks.contains(item.optString("url"))) {
          continue;
        }
        rendered++;
        ui.card(
            layout,
            item,
            reason(item.optJSONObject("recommendationReason")),
            () -> activity.catalog.openResult(item, this::home));
      }
    }
    // The empty message depends on how many cards were drawn, not on the item count. A response
    // whose items were all filtered out still shows it.
    if (rendered == 0) {
      ui.label(
          layout,
          "Новых подходящих произведений пока нет. Попробуйте другой источник "
              + "или добавьте больше оценок.",
          15,
          0xffa2b2bc);
    }
  }

  /**
   * For example, {"code":"genres","genres":["a","b"]} gives the localized "Жанры: " followed by
   * "a, b", each genre localized. A null value gives an empty string, and an unknown or missing
   * code gives the localized "Из общего каталога".
   */
  String reason(JSONObject value) {
    if (value == null) return "";
    String code = value.optString("code");
    if (code.equals("similar_work")) {
      return Localization.text(activity, "Похоже на: ") + value.optString("title");
    }
    if (code.equals("genres")) {
      JSONArray genres = value.optJSONArray("genres");
      List<String> values = new ArrayList<>();
      if (genres != null) {
        for (int i = 0; i < genres.length(); i++) {
          values.add(Localization.text(activity, genres.optString(i)));
        }
      }
      return Localization.text(activity, "Жанры: ") + TextUtils.join(", ", values);
    }
    return Localization.text(activity, "Из общего каталога");
  }

}
