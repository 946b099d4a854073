/*
 * Extracts elements from an HTML string in one forward pass and returns a JSON array with one row
 * per element that matches a selector object. select first checks the selector with selector, then
 * walks tag by tag: attributes parses each start tag, open elements go on a stack, and a closing
 * tag pops them. Each popped or void element is tested by matches and turned into a row by row.
 * Overruns of size, step, tag-length, depth, attribute-count and output limits all throw
 * SourceJsonProgram.Failure instead of returning partial data.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceHtml {
    private SourceHtml() {}

    static JSONArray select(String html, JSONObject selector) throws Exception {
        selector(selector);
        if (html.length() > 4 * 1024 * 1024) throw new SourceJsonProgram.Failure();
        // Only used to find the closing tag of script and style case-insensitively; its offsets
        // are applied directly to html.
        char[] lowerChars = html.toCharArray();
        for (int k = 0; k < lowerChars.length; k++) lowerChars[k] = Character.toLowerCase(lowerChars[k]);
        String lower = new String(lowerChars);
        JSONArray out = new JSONArray();
        ArrayList<Node> stack = new ArrayList<>();
        long bytes = 0;
        int i = 0, steps = 0;
        while (i < html.length()) {
            // steps counts tags and comments, not characters, so 100000 caps the number of loop
            // passes.
            if (Thread.currentThread().isInterrupted() || ++steps > 100000) throw new SourceJsonProgram.Failure();
            int lt = html.indexOf('<', i);
            if (lt < 0) break;
            if (html.startsWith("<!--", lt)) {
                int e = html.indexOf("-->", lt + 4);
                i = e < 0 ? html.length() : e + 3;
                continue;
            }
            // Find the closing '>' of the tag, ignoring any inside quoted attribute values.
            int gt = lt + 1, q = 0;
            // A tag with no closing '>' within 16 KiB, or none before the input ends, fails the
            // whole call rather than being skipped.
            while (gt < html.length() && gt - lt < 16 * 1024) {
                char c = html.charAt(gt);
                if (q != 0) { if (c == q) q = 0; }
                else if (c == '\'' || c == '"') q = c;
                else if (c == '>') break;
                gt++;
            }
            if (gt >= html.length() || gt - lt >= 16 * 1024) throw new SourceJsonProgram.Failure();
            String body = html.substring(lt + 1, gt).trim();
            i = gt + 1;
            // Handles both `<>` and declarations such as `<!DOCTYPE html>`.
            if (body.isEmpty() || body.startsWith("!")) continue;
            boolean close = body.startsWith("/");
            int p = close ? 1 : 0;
            int st = p;
            while (p < body.length() && (Character.isLetterOrDigit(body.charAt(p)) || body.charAt(p) == '-')) p++;
            // Text such as `a < b` yields no tag name and is passed over as plain text.
            if (p == st) continue;
            String tag = body.substring(st, p).toLowerCase(Locale.ROOT);
            if (close) {
                // The nearest open element with this name is closed, and every element above it is
                // closed too with the same end, so `<div><p>x</div>` emits p and then div. A
                // closing tag with no open match is ignored.
                for (int s = stack.size() - 1; s >= 0; s--) if (stack.get(s).tag.equals(tag)) {
                    for (int top = stack.size() - 1; top >= s; top--) {
                        Node n = stack.remove(top); n.end = lt;
                        if (matches(n, selector)) {
                            JSONObject row = row(html, n);
                            // Output size is estimated at six times the row's JSON length, so a
                            // 100-character row adds 600 toward the 4 MiB cap.
                            bytes += row.toString().length() * 6L;
                            if (bytes > 4 * 1024 * 1024 || out.length() >= 10000) throw new SourceJsonProgram.Failure();
                            out.put(row);
                        }
                    } break;
                }
                continue;
            }
            JSONObject attrs = attributes(body.substring(p));
            // start is the offset just past '>', so a row's html holds the content without the
            // start tag.
            Node n = new Node(tag, attrs, i);
            // Void elements get empty content, are tested at once and are never pushed, so their
            // closing tags, if any, match nothing.
            boolean void_ = body.endsWith("/") || Arrays.asList("img", "meta", "link", "br", "hr", "input", "source", "area", "wbr").contains(tag);
            if (void_) {
                n.end = n.start;
                if (matches(n, selector)) {
                    JSONObject row = row(html, n);
                    bytes += row.toString().length() * 6L;
                    if (bytes > 4 * 1024 * 1024 || out.length() >= 10000) throw new SourceJsonProgram.Failure();
                    out.put(row);
                }
            } else {
                // Script and style contents are skipped up to their closing tag.
                if (tag.equals("script") || tag.equals("style")) {
                    // The scan resumes at the closing tag, which then finds no open script or
                    // style and is ignored; these elements never appear in output. Without a
                    // closing tag the scan stops and returns the rows so far.
                    int e = lower.indexOf("</" + tag, i);
                    if (e < 0) break;
                    i = e; continue;
                }
                if (stack.size() >= 128) throw new SourceJsonProgram.Failure();
                stack.add(n);
            }
        }
        // Elements still open here are never emitted.
        return out;
    }

    /**
     * Allows only the five known keys, each with a value of 1 to 128 characters; tag is required
     * and must be lowercase.
     */
    static void selector(JSONObject s) throws Exception {
        for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!Arrays.asList("tag", "id", "class", "attribute", "equals").contains(k)) throw new SourceJsonProgram.Failure();
            String v = s.getString(k);
            if (v.length() > 128 || v.isEmpty()) throw new SourceJsonProgram.Failure();
        }
        if (!s.has("tag") || !s.getString("tag").matches("[a-z][a-z0-9-]{0,40}")) throw new SourceJsonProgram.Failure();
    }

    /**
     * class matches one whitespace-separated token; equals is ignored unless attribute is also
     * given.
     */
    private static boolean matches(Node n, JSONObject s) {
        if (!n.tag.equals(s.optString("tag"))) return false;
        if (s.has("id") && !s.optString("id").equals(n.attrs.optString("id"))) return false;
        if (s.has("class") && !Arrays.asList(n.attrs.optString("class").split("\\s+")).contains(s.optString("class"))) return false;
        String a = s.optString("attribute");
        return a.isEmpty() || n.attrs.has(a) && (!s.has("equals") || s.optString("equals").equals(n.attrs.optString(a)));
    }

    private static JSONObject row(String html, Node n) throws Exception {
        // Text is raw with everything between '<' and '>' dropped, then entity-decoded and
        // trimmed.
        String raw = html.substring(n.start, n.end);
        StringBuilder t = new StringBuilder();
        boolean tag = false;
        for (int k = 0; k < raw.length(); k++) {
            char c = raw.charAt(k);
            if (c == '<') tag = true; else if (c == '>') tag = false; else if (!tag) t.append(c);
        }
        return new JSONObject().put("attrs", n.attrs).put("text", entities(t.toString()).trim()).put("html", raw);
    }

    /**
     * Keys are lowercased, and a bare attribute gets an empty value. A repeated key overwrites the
     * earlier value.
     */
    private static JSONObject attributes(String s) throws Exception {
        JSONObject attrs = new JSONObject();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) i++;
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=' && s.charAt(i) != '/') i++;
            // A stray '=' where a key should start is stepped over, so the loop always advances.
            if (i == start) { i++; continue; }
            String key = s.substring(start, i).toLowerCase(Locale.ROOT);
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            String value = "";
            if (i < s.length() && s.charAt(i) == '=') {
                i++;
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                if (i < s.length()) {
                    char q = s.charAt(i);
                    if (q == '\'' || q == '"') {
                        i++; start = i;
                        while (i < s.length() && s.charAt(i) != q) i++;
                        value = s.substring(start, i);
                        if (i < s.length()) i++;
                    } else {
                        start = i;
                        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
                        value = s.substring(start, i);
                    }
                }
            }
            if (attrs.length() >= 128) throw new SourceJsonProgram.Failure();
            attrs.put(key, entities(value));
        }
        return attrs;
    }

    /**
     * Only these six entities are decoded, in this order, so `&amp;lt;` ends up as `<`; all others
     * stay as written.
     */
    private static String entities(String s) {
        return s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
    }

    private static final class Node {
        /**
         * end is the offset of the closing tag's '<', or equals start for void elements.
         */
        String tag; JSONObject attrs; int start, end;
        Node(String t, JSONObject a, int s) { tag = t; attrs = a; start = s; }
    }
}
