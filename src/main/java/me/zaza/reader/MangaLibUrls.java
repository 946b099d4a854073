/*
 * Checks and rebuilds source-site URLs. Every parse first passes a strict host check. Path
 * segments are then matched against slug, volume and chapter patterns, and canonical work, chapter
 * and API chapter paths are rebuilt only from validated pieces. When the current source manifest
 * carries override rules, the site, navigation and image checks use those rules instead of the
 * built-in host lists. Both chapter builders go through chapterUrl, so every link they produce has
 * passed the same validation. compare orders two chapters of one work by volume, then by number.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;

final class MangaLibUrls {
	static final String ID = "mangalib";
	static final String BASE = "https://mangalib.me";
	static final String IMAGES = "https://img3.cdnlibs.org";
	static final String API = "https://api.cdnlibs.org/api";

	/**
	 * Accepts only an https URL whose authority begins with the given host, ignoring case. The
	 * host must be followed by the end of the string or one of / ? # :, so a longer host that
	 * merely starts the same way fails. URI parsing then rechecks the scheme and host and rejects
	 * user info and any port other than the default or 443. Malformed input returns false instead
	 * of throwing.
	 */
	static boolean host(String url, String host) {
		if (url == null || !url.regionMatches(true, 0, "https://", 0, 8)
				|| !url.regionMatches(true, 8, host, 0, host.length())) return false;
		int end = 8 + host.length();
		if (url.length() > end && "/?#:".indexOf(url.charAt(end)) < 0) return false;
		try {
			URI uri = URI.create(url);
			return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
					&& uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception error) {
			return false;
		}
	}

	static boolean site(String url) {
		SourceManifest manifest = SourceAdapters.policy(ID);
		// When manifest rules exist they replace the built-in host list rather than extending it.
		if (manifest != null && manifest.ota != null) return manifest.ota.site(url);
		return host(url, "mangalib.me") || host(url, "mangalib.org");
	}

	static boolean navigation(String url) {
		SourceManifest manifest = SourceAdapters.policy(ID);
		if (manifest != null && manifest.ota != null) return manifest.ota.navigation(url);
		return site(url) || host(url, "auth.lib.social");
	}

	static boolean image(String url) {
		SourceManifest manifest = SourceAdapters.policy(ID);
		if (manifest != null && manifest.ota != null) return manifest.ota.image(url);
		return host(url, "img3.cdnlibs.org") || host(url, "img2.imglib.info")
				|| host(url, "cover.cdnlibs.org") || host(url, "cover.imglib.info");
	}

	static String[] parts(String url) {
		// Leading and trailing slashes are stripped first, so a trailing slash adds no empty
		// segment. An empty path gives one empty segment, which slug rejects.
		return URI.create(url).getPath().replaceAll("^/+|/+$", "").split("/");
	}

	static boolean slug(String value) {
		// Example: 123--some_title passes. A leading zero, more than 12 digits, a single dash, or
		// more than 180 trailing characters fails.
		return value != null && value.matches("[1-9][0-9]{0,11}--[a-zA-Z0-9_-]{1,180}");
	}

	static boolean workUrl(String url) {
		try {
			if (!site(url)) return false;
			String[] path = parts(url);
			// Accepts both the long work path and a bare one-segment slug path.
			return (path.length == 3 && path[0].equals("ru") && path[1].equals("manga") && slug(path[2]))
					|| (path.length == 1 && slug(path[0]));
		} catch (Exception error) {
			return false;
		}
	}

	static boolean chapterUrl(String url) {
		try {
			if (!site(url)) return false;
			String[] path = parts(url);
			if (path.length != 6 || !path[0].equals("ru") || !path[1].equals("manga")
					|| !slug(path[2]) || !path[3].equals("read")
					|| !path[4].matches("v[0-9]{1,5}(?:\\.[0-9]{1,5})?")
					|| !path[5].matches("c[0-9]{1,6}(?:\\.[0-9]{1,6})?")) return false;
			// Called only for its exception, so a malformed or repeated bid makes the whole URL
			// invalid.
			branch(url);
			return true;
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Reads the translation-branch id from the raw query's bid parameter and returns empty when it
	 * is absent. Other parameters are ignored. A value that is not a positive integer of up to 12
	 * digits throws, and so does a second bid: ?bid=5&bid=7 fails on the second item.
	 */
	static String branch(String url) {
		String query = URI.create(url).getRawQuery();
		if (query == null) return "";
		String value = "";
		for (String item : query.split("&")) {
			if (!item.startsWith("bid=")) continue;
			String branch = item.substring(4);
			if (!branch.matches("[1-9][0-9]{0,11}") || !value.isEmpty()) {
				throw new IllegalArgumentException("Некорректная ветка перевода");
			}
			value = branch;
		}
		return value;
	}

	static String slugOf(String url) {
		if (!workUrl(url) && !chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка MangaLib");
		String[] path = parts(url);
		// One-segment work URLs hold the slug at index 0. Chapter URLs and long work URLs hold it
		// at index 2.
		return path.length == 1 ? path[0] : path[2];
	}

	static String work(String url) {
		return BASE + "/ru/manga/" + slugOf(url);
	}

	static String chapter(String url) {
		if (!chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка главы MangaLib");
		String[] path = parts(url);
		String branch = branch(url);
		// Rebuilt on the fixed base, so any other accepted host, fragment or query key except bid
		// is dropped.
		return work(url) + "/read/" + path[4] + "/" + path[5]
				+ (branch.isEmpty() ? "" : "?bid=" + branch);
	}

	static String chapter(String slug, String volume, String number, String branch) {
		// The assembled URL goes back through chapter(url), so the caller's pieces get full
		// validation. Volume and number are passed without their v and c prefixes.
		return chapter(BASE + "/ru/manga/" + slug + "/read/v" + volume + "/c" + number
				+ (branch.isEmpty() ? "" : "?bid=" + branch));
	}

	static String apiChapter(String url) {
		String[] path = parts(chapter(url));
		String branch = branch(url);
		// Strips the v and c prefixes. For example, /read/v2/c10.5?bid=7 becomes
		// volume=2&number=10.5&branch_id=7.
		return "/manga/" + path[2] + "/chapter?volume=" + path[4].substring(1)
				+ "&number=" + path[5].substring(1) + (branch.isEmpty() ? "" : "&branch_id=" + branch);
	}

	/**
	 * Returns null when either URL is invalid, is a work link, or belongs to another work.
	 * Otherwise volumes are compared as decimals, with the chapter number breaking ties, so c10.5
	 * sorts after c10 and before c11. The branch is not compared.
	 */
	static Integer compare(String left, String right) {
		try {
			if (!work(left).equals(work(right))) return null;
			String[] leftPath = parts(chapter(left));
			String[] rightPath = parts(chapter(right));
			int value = new BigDecimal(leftPath[4].substring(1)).compareTo(new BigDecimal(rightPath[4].substring(1)));
			return value == 0 ? new BigDecimal(leftPath[5].substring(1)).compareTo(
					new BigDecimal(rightPath[5].substring(1))) : value;
		} catch (Exception error) {
			return null;
		}
	}

	private MangaLibUrls() {}
}
