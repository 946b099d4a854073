/*
 * Wraps source errors as an IOException carrying a SourceResult.Error, the Stage it came from, an
 * HTTP status (0 meaning none) and a retry delay. from turns any exception into one by checking
 * types and then the message text. http maps a status to an error based on the stage, and result
 * converts the failure into a SourceResult with a retry delay in whole seconds. The legacy helpers
 * work only on stored text: they detect page-transfer markers, pull out an HTTP status and pick a
 * short user message.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/** Source failure with a mapped error, stage and HTTP status; legacy helpers interpret older failure text. */
final class HubSourceFailure extends IOException {
  /**
   * The stage steers the mapping: 401 means sign-in only outside FILE and LOCAL, 404/410 mean not
   * found only for PAGE_LIST and DETAILS, and PAGE_LIST picks the chapter wording in message.
   */
  enum Stage { SEARCH, DETAILS, CHAPTERS, PAGE_LIST, FILE, AUTH, LOCAL }

  /** Implemented by exceptions that carry an HTTP status and retry delay. */
  interface HttpInfo {
    int status(); long retryAfterMillis();
    default String address() { return ""; }
  }
  /** Marks exceptions that mean authentication is required. */
  interface AuthenticationRequired {}

  final SourceResult.Error error;
  final Stage stage;
  final int httpStatus;
  final long retryAfterMs;

  HubSourceFailure(SourceResult.Error error, Stage stage, int httpStatus,
      long retryAfterMs, Throwable cause) {
    // The message is built before validation because super must come first.
    super(message(error, stage, httpStatus), cause);
    this.error = Objects.requireNonNull(error);
    this.stage = Objects.requireNonNull(stage);
    // 0 stands for no status; anything outside 0..599 throws. http never triggers this because it
    // maps out-of-range codes to 0.
    if (httpStatus < 0 || httpStatus > 599) throw new IllegalArgumentException("source_http_status");
    this.httpStatus = httpStatus;
    // A negative delay is stored as 0.
    this.retryAfterMs = Math.max(0L, retryAfterMs);
  }

  static HubSourceFailure http(int status, long retryAfterMs, Stage stage, Throwable cause) {
    // A code like 42 or 700 becomes 0 and ends up UNAVAILABLE.
    int safe = status < 100 || status > 599 ? 0 : status;
    SourceResult.Error mapped;
    // A 401 during FILE or LOCAL and a 404 during SEARCH both fall through to UNAVAILABLE, while
    // 429 is RATE_LIMITED at any stage.
    if (safe == 401 && stage != Stage.FILE && stage != Stage.LOCAL)
      mapped = SourceResult.Error.AUTH_REQUIRED;
    else if (safe == 429) mapped = SourceResult.Error.RATE_LIMITED;
    else if ((safe == 404 || safe == 410)
        && (stage == Stage.PAGE_LIST || stage == Stage.DETAILS))
      mapped = SourceResult.Error.NOT_FOUND;
    else mapped = SourceResult.Error.UNAVAILABLE;
    return new HubSourceFailure(mapped, stage, safe, retryAfterMs, cause);
  }

  static HubSourceFailure from(Exception exception, Stage stage) {
    // An existing failure is returned as is, keeping its own stage even if a different one is
    // passed.
    if (exception instanceof HubSourceFailure) return (HubSourceFailure) exception;
    // Checked before HttpInfo, so an exception of both kinds maps to AUTH_REQUIRED with status 0.
    if (exception instanceof AuthenticationRequired)
      return new HubSourceFailure(SourceResult.Error.AUTH_REQUIRED, stage, 0, 0L, exception);
    if (exception instanceof HttpInfo) {
      HttpInfo info = (HttpInfo) exception;
      return http(info.status(), info.retryAfterMillis(), stage, exception);
    }
    String message = exception.getMessage();
    final SourceResult.Error error;
    // Message checks come first, and the message may be null. SocketTimeoutException extends
    // InterruptedIOException, so testing timeouts first makes them UNAVAILABLE rather than
    // CANCELLED.
    if ("source_account_changed".equals(message)
        || "source_program_changed".equals(message)) error = SourceResult.Error.CANCELLED;
    else if ("source_sign_in_required".equals(message)
        && stage != Stage.FILE && stage != Stage.LOCAL) error = SourceResult.Error.AUTH_REQUIRED;
    else if (exception instanceof UnsupportedOperationException)
      error = SourceResult.Error.UNSUPPORTED;
    else if (exception instanceof SocketTimeoutException
        || exception instanceof UnknownHostException
        || exception instanceof ConnectException)
      error = SourceResult.Error.UNAVAILABLE;
    else if (exception instanceof CancellationException
        || exception instanceof InterruptedException
        || exception instanceof InterruptedIOException) error = SourceResult.Error.CANCELLED;
    else if (exception instanceof IllegalArgumentException
        || exception instanceof org.json.JSONException)
      error = SourceResult.Error.INVALID_RESPONSE;
    else error = SourceResult.Error.UNAVAILABLE;
    // Failures not built from a status carry no status and no retry delay.
    return new HubSourceFailure(error, stage, 0, 0L, exception);
  }

  <T> SourceResult<T> result() {
    // Ceiling division: 1500ms gives 2s, 2000ms gives 2s and 0 gives 0. The result is capped at
    // 86400 seconds, one day.
    long seconds = retryAfterMs / 1000L + (retryAfterMs % 1000L == 0L ? 0L : 1L);
    return SourceResult.failure(error, Math.min(86_400L, seconds));
  }

  /**
   * The status matters only for errors with no wording of their own; 403 gets the access message.
   */
  private static String message(SourceResult.Error error, Stage stage, int status) {
    if (error == SourceResult.Error.AUTH_REQUIRED || error == SourceResult.Error.AUTH_EXPIRED)
      return "Нужно проверить вход на сайте";
    if (error == SourceResult.Error.RATE_LIMITED) return "Источник ограничил частоту запросов";
    if (error == SourceResult.Error.NOT_FOUND)
      return stage == Stage.PAGE_LIST
          ? "Глава недоступна на источнике"
          : "Произведение недоступно на источнике";
    if (error == SourceResult.Error.CANCELLED) return "Операция источника отменена";
    if (error == SourceResult.Error.UNSUPPORTED)
      return "Действие не поддерживается источником";
    if (error == SourceResult.Error.STRUCTURE_CHANGED
        || error == SourceResult.Error.INVALID_RESPONSE)
      return "Источник вернул неподтверждённые данные";
    if (status == 403) return "Источник ограничил доступ. Проверьте главу на сайте";
    return "Источник временно не ответил";
  }

  /**
   * Text is lowercased, so matching ignores case. (?s) lets the pattern span newlines, so "Page 3
   * of 10: timeout" matches.
   */
  static boolean legacyPageTransfer(String raw) {
    String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
    return text.startsWith("page_transfer:")
        || text.startsWith("повтор после ошибки: page_transfer:")
        || text.matches("(?s).*страница \\d+ из \\d+:.*")
        || text.matches("(?s).*page \\d+ of \\d+:.*");
  }

  static int legacyHttpStatus(String raw) {
    // Page-transfer text always yields 0, even if it holds a status.
    if (raw == null || legacyPageTransfer(raw)) return 0;
    // Matches "source_http_503" in group 1 or "HTTP: 404" in group 2. The lookahead stops a fourth
    // digit from following, so "http 4040" gives no match.
    Matcher match = Pattern.compile(
        "(?i)(?:http[ _:]*)?source_http_([1-5][0-9]{2})(?![0-9])"
            + "|http[ _:]*([1-5][0-9]{2})(?![0-9])").matcher(raw);
    if (!match.find()) return 0;
    return Integer.parseInt(match.group(match.group(1) == null ? 2 : 1));
  }

  static String legacyMessage(String raw) {
    // Null or empty text falls back to the generic chapter-download message.
    if (raw == null || raw.isEmpty()) return "Не удалось скачать главу";
    String lower = raw.toLowerCase(Locale.ROOT);
    int status = legacyHttpStatus(raw);
    if (legacyPageTransfer(raw)) return "Не удалось получить файл страницы. Скачанные страницы сохранены.";
    if (status == 404) return "Глава недоступна на источнике (HTTP 404)";
    if (status == 410) return "Глава удалена на источнике (HTTP 410)";
    if (status == 401) return "Нужно проверить вход на сайте";
    if (status == 403) return "Источник ограничил доступ. Проверьте главу на сайте";
    // 429 and 503 share one retry-manually message.
    if (status == 429 || status == 503) return "Источник временно ограничил загрузку. Повторите вручную.";
    if (lower.contains("timeout") || lower.contains("timed out")) return "Сайт не ответил вовремя";
    if (lower.contains("network") || lower.contains("host") || lower.contains("соединен"))
      return "Нет соединения";
    // Text with this access phrase is returned whole and untruncated.
    if (lower.contains("подтверждения возрастного доступа")) return raw;
    // Text longer than 90 characters is cut to 87 plus an ellipsis, 88 in total.
    return raw.length() > 90 ? raw.substring(0, 87) + "…" : raw;
  }
}
