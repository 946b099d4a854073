/*
 * Normalizes free-form catalogue metadata into stable ids for work types, genres and publication
 * states, with Russian and English labels for display. Every lookup goes through folded, so case,
 * "ё", underscores, hyphens and runs of whitespace do not matter. The static block fills the label
 * maps and the alias table before any method runs. Raw JSON values are cleaned and capped by
 * strings, then mapped to ids by genreIds or to Russian labels by genreLabels; unrecognised genres
 * are kept under a "raw:" prefix rather than dropped.
 */
package me.zaza.reader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class HubTaxonomy {
    /**
     * The three type arrays are parallel: index i of TYPE_RU and TYPE_EN labels TYPES[i], and
     * typeLabel relies on "unknown" staying at index 7.
     */
    static final String[] TYPES = {"manga", "manhwa", "manhua", "webtoon", "comic", "novel", "other", "unknown"};
    static final String[] TYPE_RU = {"Манга", "Манхва", "Маньхуа", "Вебтун", "Комикс", "Ранобэ", "Другой вид", "Неизвестный вид"};
    static final String[] TYPE_EN = {"Manga", "Manhwa", "Manhua", "Webtoon", "Comic", "Light novel", "Other type", "Unknown type"};
    /**
     * Maps a folded id, label or alias to its canonical genre id; a later genre call with the same
     * folded key overwrites the earlier mapping.
     */
    static final Map<String, String> ALIASES = new HashMap<>();
    /**
     * Linked maps keep registration order, so iterating the label maps lists genres in the order
     * they are declared below.
     */
    static final Map<String, String> GENRE_RU = new LinkedHashMap<>();
    static final Map<String, String> GENRE_EN = new LinkedHashMap<>();
    static {
        genre("action", "Боевик", "Action", "экшен"); genre("adventure", "Приключения", "Adventure");
        genre("comedy", "Комедия", "Comedy"); genre("drama", "Драма", "Drama");
        genre("fantasy", "Фэнтези", "Fantasy", "фентези"); genre("romance", "Романтика", "Romance", "романс");
        genre("horror", "Ужасы", "Horror"); genre("mystery", "Мистика", "Mystery"); genre("detective", "Детектив", "Detective");
        genre("science_fiction", "Фантастика", "Science fiction", "sci-fi", "научная фантастика");
        genre("slice_of_life", "Повседневность", "Slice of life");
        genre("historical", "История", "Historical", "исторический"); genre("martial_arts", "Боевые искусства", "Martial arts");
        genre("sports", "Спорт", "Sports"); genre("psychological", "Психология", "Psychological", "психологический");
        genre("supernatural", "Сверхъестественное", "Supernatural"); genre("school", "Школа", "School life", "school");
        genre("isekai", "Исекай", "Isekai", "попаданцы"); genre("mecha", "Меха", "Mecha");
        genre("military", "Военное", "Military", "война"); genre("thriller", "Триллер", "Thriller");
        genre("tragedy", "Трагедия", "Tragedy"); genre("music", "Музыка", "Music");
        genre("game", "Игра", "Game", "игровой мир"); genre("shounen", "Сёнэн", "Shounen", "сенен", "shonen");
        genre("shoujo", "Сёдзё", "Shoujo", "седзе", "shojo"); genre("seinen", "Сэйнэн", "Seinen", "сейнен");
        genre("josei", "Дзёсэй", "Josei", "дзесей"); genre("ecchi", "Этти", "Ecchi");
        genre("harem", "Гарем", "Harem"); genre("yaoi", "Яой", "Yaoi"); genre("yuri", "Юри", "Yuri");
    }
    /**
     * Null becomes the empty string, which type maps to "unknown" and genreId to "raw:". Example:
     * " Science_Fiction " folds to "science fiction", the same key as the folded id
     * "science_fiction".
     */
    static String folded(String source) {
        if (source == null) {
            return "";
        }
        return source.trim().toLowerCase(Locale.ROOT).replace('ё', 'е').replace('_', ' ').replace('-', ' ').replaceAll("\\s+", " ");
    }
    /**
     * Registers the id, both labels and every extra alias as folded lookup keys, so any of them
     * resolves to the same id.
     */
    static void genre(String id, String ru, String en, String... aliases) {
        GENRE_RU.put(id, ru); GENRE_EN.put(id, en); ALIASES.put(folded(id), id); ALIASES.put(folded(ru), id); ALIASES.put(folded(en), id);
        for (String alias : aliases) {
            ALIASES.put(folded(alias), id);
        }
    }
    /**
     * Exact matches against ids and folded labels win first; otherwise a keyword anywhere in the
     * text picks the type, so "корейская манхва" gives "manhwa". Webtoon and comic have no keyword
     * fallback and become "unknown" unless matched exactly.
     */
    static String type(String source) {
        String value = folded(source);
        if (value.isEmpty() || value.equals("unknown") || value.equals("неизвестный вид")) {
            return "unknown";
        }
        for (int i = 0; i < TYPES.length; i++) {
            if (value.equals(TYPES[i]) || value.equals(folded(TYPE_RU[i])) || value.equals(folded(TYPE_EN[i]))) {
                return TYPES[i];
            }
        }
        if (value.contains("манхва") || value.contains("manhwa")) {
            return "manhwa";
        }
        if (value.contains("маньхуа") || value.contains("manhua")) {
            return "manhua";
        }
        if (value.contains("манга") || value.contains("manga")) {
            return "manga";
        }
        if (value.contains("novel") || value.contains("ранобэ")) {
            return "novel";
        }
        return "unknown";
    }
    /**
     * Any id not in TYPES, including null, gets the "unknown" label at index 7.
     */
    static String typeLabel(String type, boolean english) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return english ? TYPE_EN[i] : TYPE_RU[i];
            }
        }
        return english ? TYPE_EN[7] : TYPE_RU[7];
    }
    /**
     * Unknown genres keep their folded text behind "raw:", so "Киберпанк" becomes "raw:киберпанк"
     * and spellings differing only in case share one id.
     */
    static String genreId(String source) {
        String value = folded(source);
        String id = ALIASES.get(value);
        return id == null ? "raw:" + value : id;
    }
    /**
     * The fallback is returned both for raw: ids and for any id missing from the chosen language
     * map.
     */
    static String genreLabel(String id, String fallback, boolean english) {
        Map<String, String> labels = english ? GENRE_EN : GENRE_RU;
        return labels.getOrDefault(id, fallback);
    }
    /**
     * Accepts a JSON array or a string split on commas, semicolons and newlines; any other type,
     * including null, yields an empty array. The linked set drops exact duplicates and keeps
     * first-seen order.
     */
    static JSONArray strings(Object source) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (source instanceof JSONArray) {
            JSONArray array = (JSONArray) source;
            for (int i = 0; i < array.length(); i++) {
                add(values, array.optString(i));
            }
        } else if (source instanceof String) {
            for (String part : ((String) source).split("[,;\\n]")) {
                add(values, part);
            }
        }
        return new JSONArray(values);
    }
    /**
     * Inner control characters become spaces. Values that are empty or longer than 160 characters
     * are dropped, and once 64 values are held every further value is ignored.
     */
    static void add(Set<String> values, String raw) {
        String value = raw.trim().replaceAll("[\\x00-\\x1f]", " ");
        if (!value.isEmpty() && value.length() <= 160 && values.size() < 64) {
            values.add(value);
        }
    }
    /**
     * Different spellings of one genre collapse to a single id, e.g. "Sci-Fi" and "Фантастика"
     * both give "science_fiction".
     */
    static JSONArray genreIds(JSONArray source) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (int i = 0; i < source.length(); i++) {
            values.add(genreId(source.optString(i)));
        }
        return new JSONArray(values);
    }
    /**
     * Keyed by id so each genre appears once; known genres use the Russian label, and an unknown
     * genre is labelled by its first raw spelling.
     */
    static JSONArray genreLabels(JSONArray source) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < source.length(); i++) {
            String raw = source.optString(i);
            String id = genreId(raw);
            values.putIfAbsent(id, genreLabel(id, raw, false));
        }
        return new JSONArray(values.values());
    }
    /**
     * The completed flag overrides any text. Checks run in order, so a status containing both
     * "заверш" and "отмен" counts as completed. "progress" and "выходит" must match exactly, while
     * the other words match anywhere in the text.
     */
    static String publication(String value, boolean completed) {
        String status = folded(value);
        if (completed || status.equals("completed") || status.equals("finished") || status.contains("заверш")) {
            return "completed";
        }
        if (status.equals("progress") || status.contains("ongoing") || status.contains("продолжа") || status.equals("выходит")) {
            return "ongoing";
        }
        if (status.contains("hiatus") || status.contains("приостанов") || status.contains("перерыв")) {
            return "hiatus";
        }
        if (status.contains("cancel") || status.contains("отмен")) {
            return "cancelled";
        }
        return "unknown";
    }
}
