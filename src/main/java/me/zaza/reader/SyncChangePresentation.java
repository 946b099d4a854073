/*
 * Turns sync change records into display text. operation() and label() map operation and field
 * names to fixed captions. value() renders any JSON value as a short string, and field() reads one
 * field from a before or after snapshot. details() combines these into a line-per-field "before →
 * after" listing. Every method is static and stateless, and each string details() produces can go
 * through a caller-supplied localize function.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Human-readable presentation of sync change records. */
final class SyncChangePresentation {
    private SyncChangePresentation() {}

    /**
     * Any other operation, including a missing one (optString yields an empty string), falls back
     * to the generic "changed" caption.
     */
    static String operation(JSONObject change) {
        return switch (change.optString("operation")) {
            case "create" -> "Добавлено";
            case "delete" -> "Удалено";
            case "baseline" -> "Начальное состояние";
            default -> "Изменено";
        };
    }

    /**
     * Unknown field names fall to a generic caption, so a field the server adds later still
     * renders, just without its own name; "title" and "name" share one caption.
     */
    static String label(String field) {
        return switch (field) {
            case "title" -> "Название";
            case "category" -> "Статус";
            case "userCategories" -> "Коллекции";
            case "libraryMember" -> "В библиотеке";
            case "hiddenFromLibrary" -> "Скрыто";
            case "deleted" -> "Удалено";
            case "chapter" -> "Глава";
            case "page" -> "Страница";
            case "position" -> "Позиция";
            case "value" -> "Значение";
            case "note" -> "Заметка";
            case "completed" -> "Прочитано";
            case "readAt" -> "Время чтения";
            case "readThrough" -> "Прочитано до главы";
            case "addedAt" -> "Добавлено в библиотеку";
            case "positionUnit" -> "Единица позиции";
            case "contentKind" -> "Вид содержимого";
            case "total" -> "Всего";
            case "authors" -> "Авторы";
            case "genres" -> "Жанры";
            case "tags" -> "Теги";
            case "language" -> "Язык";
            case "description" -> "Описание";
            case "alternativeTitles" -> "Другие названия";
            case "publicationStatus" -> "Статус выпуска";
            case "name" -> "Название";
            case "chapters" -> "Главы";
            case "durationMs" -> "Время чтения, мс";
            case "startedAt" -> "Начало чтения";
            case "endedAt" -> "Конец чтения";
            case "enabled" -> "Включено";
            case "keepRecent" -> "Недавние главы";
            case "pinned" -> "Закреплено";
            case "filters" -> "Фильтры";
            default -> "Параметр";
        };
    }

    /**
     * Null and JSON null become a dash and booleans become yes/no. Arrays are rendered element by
     * element, and objects are shown by their first present key in the order title, url,
     * chapterUrl, page, position. For example, {"page":3,"title":"X"} renders as "X" because title
     * is checked first.
     */
    static String value(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "—";
        if (raw instanceof Boolean value) return value ? "Да" : "Нет";
        if (raw instanceof JSONArray array) {
            List<String> values = new ArrayList<>();
            // Each element goes through value() again, so nested arrays and objects also render; a
            // 25-element array shows its first 20 elements joined, followed by "…".
            for (int i = 0; i < Math.min(20, array.length()); i++) values.add(value(array.opt(i)));
            return shorten(String.join(", ", values) + (array.length() > 20 ? "…" : ""));
        }
        if (raw instanceof JSONObject object) {
            for (String key : new String[] {"title", "url", "chapterUrl", "page", "position"}) {
                if (object.has(key)) return value(object.opt(key));
            }
            return "Составное значение";
        }
        return shorten(String.valueOf(raw));
    }

    /**
     * A 700-character string becomes its first 640 characters plus "…", 641 in all.
     */
    static String shorten(String text) {
        return text.length() > 640 ? text.substring(0, 640) + "…" : text;
    }

    /**
     * "deleted" sits at the top level of a snapshot, while every other field is read from its
     * nested data object; a null snapshot or missing data yields null, which value() shows as a
     * dash.
     */
    static Object field(JSONObject snapshot, String field) {
        if (snapshot == null) return null;
        if (field.equals("deleted")) return snapshot.opt("deleted");
        JSONObject data = snapshot.optJSONObject("data");
        return data == null ? null : data.opt(field);
    }

    /**
     * Uses an identity localizer, so the captions come back untranslated.
     */
    static String details(JSONObject change) {
        return details(change, text -> text);
    }

    /**
     * A baseline record ignores changedFields and lists every key of after.data instead, without a
     * "before" side, because a baseline has no earlier state. At most 40 field slots are examined.
     */
    static String details(JSONObject change, Function<String, String> localize) {
        JSONObject before = change.optJSONObject("before"), after = change.optJSONObject("after");
        JSONArray fields = change.optJSONArray("changedFields");
        if (change.optString("operation").equals("baseline")) {
            JSONObject data = after == null ? null : after.optJSONObject("data");
            fields = new JSONArray();
            if (data != null) for (Iterator<String> keys = data.keys(); keys.hasNext(); ) fields.put(keys.next());
        }
        StringBuilder out = new StringBuilder();
        if (change.optString("operation").equals("baseline")) {
            out.append(localize.apply("Состояние на момент включения журнала. Более ранние изменения здесь не восстановлены.")).append("\n\n");
        }
        if (fields != null) for (int i = 0; i < Math.min(40, fields.length()); i++) {
            String field = fields.optString(i);
            // Identifier-like fields are skipped, but they still use up slots of the 40-field
            // limit because the loop index counts them.
            if (Arrays.asList("url", "work", "id", "origin", "field").contains(field)) continue;
            // For a field named "value", the caption comes from after.data.field when present. For
            // example, data {"field":"pinned","value":true} is shown under label("pinned"), the
            // "pinned" caption, followed by "Да".
            String displayField = field.equals("value") && after != null && after.optJSONObject("data") != null
                    ? after.optJSONObject("data").optString("field", field) : field;
            out.append(localize.apply(label(displayField))).append(": ");
            if (!change.optString("operation").equals("baseline")) out.append(localize.apply(value(field(before, field)))).append(" → ");
            out.append(localize.apply(value(field(after, field)))).append('\n');
        }
        // If no field line was written, a server-confirmation message is returned instead; trim()
        // drops the trailing newline.
        return out.length() == 0 ? localize.apply("Запись подтверждена сервером.") : out.toString().trim();
    }
}
