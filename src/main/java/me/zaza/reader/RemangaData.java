/*
 * Converts ReManga API JSON into the reader's own JSON records: search results as work cards, one
 * page of a translation branch's chapter list, and the page images of one chapter. Every response
 * is size-capped and checked against the request it answers. Any malformed or mismatched field
 * throws IOException, so no partial data is returned. work builds each card and hands alias and
 * label collection to name and names, which share a 200-entry and 2000-character cap. pages
 * compares the translationBranch, volume and number fields that chapters writes against the
 * fetched chapter detail.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemangaData {
	static JSONArray search(String text) throws Exception {
		JSONArray content = new JSONObject(text).getJSONArray("content");
		// The item count is capped before any item is parsed, so an oversized response is rejected
		// up front.
		if (content.length() > 100)
			throw new IOException("Слишком большой ответ поиска");
		JSONArray works = new JSONArray();
		for (int i = 0; i < content.length(); i++) {
			JSONObject item = content.getJSONObject(i);
			// Items whose dir fails the slug check are skipped. An item that passes but is
			// otherwise malformed makes work throw, and that fails the whole search.
			if (RemangaUrls.slug(item.optString("dir")))
				works.put(work(item));
		}
		return works;
	}

	/**
	 * Requires a positive id, a valid slug and a non-empty title of at most 2000 characters. Every
	 * other field is optional and is written only when present and valid, except
	 * alternativeTitles, which is always written, possibly empty.
	 */
	static JSONObject work(JSONObject item) throws Exception {
		long id = item.getLong("id");
		String slug = item.getString("dir");
		String title = item.optString("main_name").trim();
		if (id < 1 || !RemangaUrls.slug(slug) || title.isEmpty()
				|| title.length() > 2000)
			throw new IOException("Некорректная карточка ReManga");
		JSONObject work = new JSONObject()
				.put("url", RemangaUrls.workFor(slug))
				.put("title", title)
				.put("workTitle", title)
				.put("sourceId", "remanga")
				.put("sourceExternalId", String.valueOf(id))
				.put("contentKind", "IMAGE")
				.put("language", "ru")
				.put("metadataSourceSchema", 1);
		// type may be an object carrying a name or a plain string. Any other shape leaves kind
		// empty, so the field is omitted.
		Object rawKind = item.opt("type");
		String kind = rawKind instanceof JSONObject
				? ((JSONObject) rawKind).optString("name")
				: rawKind instanceof String ? (String) rawKind : "";
		if (!kind.isEmpty())
			work.put("kind", kind);
		JSONObject image = item.optJSONObject("cover");
		if (image == null)
			image = item.optJSONObject("img");
		// When no cover or img object is present, the card gets no cover fields at all.
		if (image != null) {
			String medium = image(image.optString("mid"));
			String high = image(image.optString("high"));
			// The preview prefers mid and falls back to high, while the gallery entry prefers
			// high. With mid empty and high "a.jpg", both resolve to the same normalised high URL.
			String preview = medium.isEmpty() ? high : medium;
			if (!preview.isEmpty())
				work.put("cover", preview)
						.put("catalogCover", preview)
						.put("coverGallery", new JSONArray()
								.put(new JSONObject()
										.put("url", high.isEmpty() ? preview : high)
										.put("preview", preview)));
		}
		// The title itself is never added, because name drops values equal to main. The
		// LinkedHashSet keeps first-seen order and drops repeats.
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String key : new String[]{"secondary_name", "rus_name", "en_name"}) {
			name(names, item.optString(key), title);
		}
		Object other = item.opt("another_name");
		if (other instanceof String) {
			String raw = (String) other;
			if (raw.length() > 24000)
				throw new IOException("Слишком много дополнительных названий");
			// Aliases are split on a slash with whitespace on both sides, so "A / B" gives "A" and
			// "B", while "A/B" stays one alias.
			for (String alias : raw.split("\\s+/\\s+"))
				name(names, alias, title);
		} else if (other instanceof JSONArray) {
			JSONArray array = (JSONArray) other;
			if (array.length() > 64)
				throw new IOException("Слишком много дополнительных названий");
			for (int i = 0; i < array.length(); i++)
				name(names, array.optString(i), title);
		}
		work.put("alternativeTitles", new JSONArray(names));
		JSONObject status = item.optJSONObject("status");
		if (status != null)
			work.put("siteStatus", status.optString("name"))
					.put("publicationStatus", status.optString("name"));
		JSONObject translationStatus = item.optJSONObject("translate_status");
		if (translationStatus != null
				&& !translationStatus.optString("name").trim().isEmpty())
			work.put("translationStatus", translationStatus.optString("name"));
		// optInt yields 0 when the field is missing or unparsable, which falls outside the
		// four-digit range, so no releaseDate is written.
		int year = item.optInt("issue_year");
		if (year >= 1000 && year <= 9999)
			work.put("releaseDate", String.valueOf(year));
		// The instanceof check admits only numeric values. A numeric string that optInt would
		// coerce is ignored.
		if (item.opt("age_limit") instanceof Number) {
			// Age limit codes: 0 for everyone, 1 is 16+, 2 is 18+.
			int age = item.optInt("age_limit", -1);
			if (age >= 0 && age <= 2)
				work.put("ageRating", age == 0 ? "Для всех" : age == 1 ? "16+" : "18+");
		}
		for (String key : new String[]{"genres", "categories"}) {
			JSONArray values = item.optJSONArray(key);
			// categories is published under the key tags, while genres keeps its name.
			if (values != null)
				work.put(key.equals("categories") ? "tags" : key, names(values));
		}
		JSONObject creators = item.optJSONObject("creators");
		if (creators != null) {
			// Names are grouped by output key in first-seen order, so the order of the JSON fields
			// follows the order in which roles are encountered.
			LinkedHashMap<String, LinkedHashSet<String>> grouped = new LinkedHashMap<>();
			Iterator<String> roles = creators.keys();
			int total = 0;
			while (roles.hasNext()) {
				String role = roles.next();
				JSONArray people = creators.optJSONArray(role);
				if (people == null)
					continue;
				// The running total counts every array entry, including null and skipped ones, and
				// is checked before the entries are read.
				total += people.length();
				if (total > 200)
					throw new IOException("Слишком много создателей");
				for (int i = 0; i < people.length(); i++) {
					JSONObject person = people.optJSONObject(i);
					if (person == null)
						continue;
					int type = person.optInt("type", -1);
					// The role key must match the person's type code; otherwise the person is a generic creator.
					String key = "creators";
					// With role "1" and type 1 the person is an author. With role "2" and type 1,
					// or with type 2 under role "2", the person lands in creators.
					if (role.equals(String.valueOf(type)))
						key = type == 1 ? "authors" : type == 3 ? "publishers"
								: type == 4 ? "artists" : "creators";
					// computeIfAbsent creates the set even when the name is then dropped as empty,
					// which is why empty groups are filtered out below.
					name(grouped.computeIfAbsent(key, ignored -> new LinkedHashSet<>()),
							person.optString("name"), "");
				}
			}
			for (Map.Entry<String, LinkedHashSet<String>> entry : grouped.entrySet())
				if (!entry.getValue().isEmpty())
					work.put(entry.getKey(), new JSONArray(entry.getValue()));
		}
		// Only entries whose type is exactly "Переводчик" become translators. The cap counts every
		// entry.
		JSONArray publishers = item.optJSONArray("publishers");
		if (publishers != null) {
			if (publishers.length() > 200)
				throw new IOException("Слишком много переводчиков");
			LinkedHashSet<String> translators = new LinkedHashSet<>();
			for (int i = 0; i < publishers.length(); i++) {
				JSONObject publisher = publishers.optJSONObject(i);
				if (publisher == null || !"Переводчик".equals(publisher.optString("type")))
					continue;
				name(translators, publisher.optString("name"), "");
			}
			if (!translators.isEmpty())
				work.put("translators", new JSONArray(translators));
		}
		String description = item.optString("description");
		// The length limit applies to the raw description before it is passed to ZazaSource.text.
		if (description.length() > 64_000)
			throw new IOException("Слишком большое описание");
		if (!description.isEmpty())
			work.put("description",
					ZazaSource.text(description));
		return work;
	}

	/**
	 * The size check runs before deduplication. A set already holding 200 names therefore throws
	 * even when the new value is empty or a duplicate. Passing an empty main excludes nothing
	 * beyond empty strings.
	 */
	static void name(Set<String> names, String raw, String main)
			throws IOException {
		String value = raw.trim();
		if (value.length() > 2000 || names.size()
				>= 200)
			throw new IOException("Слишком много метаданных");
		if (!value.isEmpty() && !value.equals(main))
			names.add(value);
	}

	static JSONArray names(JSONArray source) throws IOException {
		if (source.length() > 200)
			throw new IOException("Слишком много меток");
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (int i = 0; i < source.length(); i++) {
			JSONObject item = source.optJSONObject(i);
			if (item != null)
				name(names, item.optString("name"), "");
		}
		return new JSONArray(names);
	}

	static String image(String raw) {
		if (raw.isEmpty())
			return "";
		String value = raw.startsWith("https://")
				? raw
				: "https://api.remanga.org" + (raw.startsWith("/media/") ? raw
						: "/media/" + raw);
		return RemangaUrls.image(value) ? value : "";
	}

	/**
	 * Parses one page of a branch's chapter list. Any invalid chapter aborts the whole page rather
	 * than being skipped.
	 */
	static JSONArray chapters(String text, String workSlug, long branchId, int pageNumber)
			throws Exception {
		JSONObject page = new JSONObject(text);
		JSONObject props = page.getJSONObject("props");
		// The echoed branch_id and page must equal the requested ones, so a response for another
		// branch or page is rejected.
		if (props.getLong("branch_id") != branchId || props.getInt("page") != pageNumber)
			throw new IOException("Список глав принадлежит другому переводу");
		JSONArray source = page.getJSONArray("content");
		if (source.length() > 100)
			throw new IOException("Слишком большой список глав");
		JSONArray result = new JSONArray();
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < source.length(); i++) {
			JSONObject item = source.getJSONObject(i);
			long id = item.getLong("id");
			// tome and chapter are turned into text whether they arrive as numbers or strings, for
			// example 1 becomes "1". The patterns then allow up to five or six integer digits and
			// an optional fraction such as "12.5".
			String volume = String.valueOf(item.get("tome"));
			String chapter = String.valueOf(item.get("chapter"));
			// Duplicate ids are detected only within this page. is_paid must be an actual boolean,
			// not a string.
			if (id < 1 || !ids.add(id) || !volume.matches("[0-9]{1,5}(?:\\.[0-9]{1,5})?")
					|| !chapter.matches("[0-9]{1,6}(?:\\.[0-9]{1,5})?")
					|| !(item.opt("is_paid") instanceof Boolean))
				throw new IOException("Некорректная глава ReManga");
			JSONArray teams = new JSONArray();
			JSONArray publishers = item.optJSONArray("publishers");
			if (publishers != null) {
				if (publishers.length() > 100) {
					throw new IOException("Слишком много переводчиков");
				}
				for (int publisherIndex = 0; publisherIndex < publishers.length(); publisherIndex++) {
					JSONObject publisher = publishers.getJSONObject(publisherIndex);
					String publisherName = publisher.optString("name");
					if (!publisherName.isEmpty()) teams.put(publisherName);
				}
			}
			// Volume 1, chapter 5, name "X" and teams A and B give "Том 1 · глава 5 · X · A, B".
			String title = "Том " + volume + " · глава " + chapter;
			if (!item.optString("name").isEmpty()) title += " · " + item.optString("name");
			if (teams.length() > 0) {
				List<String> names = new ArrayList<>();
				for (int teamIndex = 0; teamIndex < teams.length(); teamIndex++) {
					names.add(teams.getString(teamIndex));
				}
				title += " · " + String.join(", ", names);
			}
			result.put(new JSONObject()
					.put("url", RemangaUrls.chapterFor(workSlug, id))
					.put("title", title)
					.put("sourceId", "remanga")
					.put("sourceContentId", String.valueOf(id))
					.put("translationBranch", String.valueOf(branchId))
					.put("translationTeams", teams)
					.put("volume", volume)
					.put("number", chapter)
					.put("sourceAvailable", !item.getBoolean("is_paid"))
					.put("contentKind", "IMAGE")
					.put("work", RemangaUrls.workFor(workSlug)));
		}
		return result;
	}

	/**
	 * chapter must carry a url that RemangaUrls.chapter accepts. Its optional branch, volume and
	 * number are cross-checked against the detail.
	 */
	static JSONObject pages(String json, JSONObject chapter, long titleId) throws Exception {
		String chapterUrl = RemangaUrls.chapter(chapter.getString("url"));
		JSONObject response = new JSONObject(json);
		JSONObject detail = response.getJSONObject("content");
		// The detail's id must equal the id parsed from the chapter URL, and title_id must match
		// the caller's positive titleId.
		if (detail.getLong("id") != Long.parseLong(RemangaUrls.chapterId(chapterUrl))
				|| detail.getLong("title_id") != titleId || titleId < 1)
			throw new IOException("Ответ принадлежит другой главе");
		// Each stored field is compared only when it is non-empty, so chapters lacking these
		// fields skip the check.
		if (!chapter.optString("translationBranch").isEmpty()
				&& !chapter.optString("translationBranch")
						.equals(String.valueOf(detail.getLong("branch_id"))))
			throw new IOException("Ветка перевода изменилась");
		// && binds tighter than ||, so volume and number are each checked independently, and a
		// mismatch in either throws.
		if (!chapter.optString("volume").isEmpty()
				&& !chapter.optString("volume").equals(String.valueOf(detail.get("tome")))
				|| !chapter.optString("number").isEmpty()
				&& !chapter.optString("number").equals(String.valueOf(detail.get("chapter"))))
			throw new IOException("Нумерация главы изменилась");
		// is_paid must be exactly false and is_published exactly true. Missing or non-boolean
		// values also fail.
		if (!Boolean.FALSE.equals(detail.opt("is_paid"))
				|| !Boolean.TRUE.equals(detail.opt("is_published")))
			throw new IOException("Глава требует проверки доступа на сайте");
		// pages is an array of groups, each an array of page objects. The groups are flattened in
		// order into one list.
		JSONArray firstPages = detail.getJSONArray("pages");
		JSONArray result = new JSONArray();
		Set<Long> pageIds = new HashSet<>();
		if (firstPages.length() < 1 || firstPages.length() > 1000)
			throw new IOException("Некорректное число страниц");
		for (int group = 0; group < firstPages.length(); group++) {
			JSONArray groupPages = firstPages.getJSONArray(group);
			if (groupPages.length() < 1 || groupPages.length() > 100)
				throw new IOException("Некорректная группа страниц");
			for (int pageIndex = 0; pageIndex < groupPages.length(); pageIndex++) {
				JSONObject item = groupPages.getJSONObject(pageIndex);
				String link = item.getString("link");
				long pageId = item.getLong("id");
				// result.length() caps the flattened total at 1000 pages. Each link's path must
				// lie under /images/<titleId>/, tying the images to this title.
				if (pageId < 1 || !pageIds.add(pageId)
						|| result.length() >= 1000 || !RemangaUrls.image(link)
						|| !URI.create(link).getPath()
								.startsWith("/images/" + titleId + "/")
						|| item.getInt("width") < 1 || item.getInt("height") < 1)
					throw new IOException("Не удалось проверить страницы ReManga");
				// index is the zero-based position in the flattened list, taken before the put, so
				// it runs 0, 1, 2 across group boundaries.
				result.put(new JSONObject().put("index", result.length())
						.put("url", link)
						.put("width", item.getInt("width"))
						.put("height", item.getInt("height")));
			}
		}
		JSONObject output = new JSONObject()
				.put("url", chapterUrl)
				.put("sourceId", "remanga")
				.put("sourceContentId", RemangaUrls.chapterId(chapterUrl))
				.put("sourceExternalId", String.valueOf(titleId))
				.put("contentKind", "IMAGE")
				.put("expected", result.length())
				.put("complete", true)
				.put("pages", result);
		// The chapter's values are copied as given, and only when non-empty.
		for (String key : new String[]{"translationBranch", "volume", "number"}) {
			if (!chapter.optString(key).isEmpty())
				output.put(key, chapter.get(key));
		}
		return output;
	}

	/**
	 * The class holds only static helpers, and the private constructor stops it from being
	 * instantiated.
	 */
	private RemangaData() {}
}
