/*
 * Reads, validates, converts and writes ComicInfo.xml metadata. Bytes come in through read, are
 * checked and turned into a DOM by document, flattened into a JSON object by parse, and mapped
 * onto library field names by library. In the other direction, export either rewrites the page
 * count and page list of an existing XML document or builds a new one from request and metadata
 * JSON. Every byte array it produces is run back through parse before being returned, so output
 * always meets the same rules as input. All methods are static and share only the LIMIT size
 * bound.
 */
package me.zaza.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class ComicInfo {
    /**
     * Upper bound in bytes (262144), enforced when reading, when parsing and on exported output.
     */
    static final int LIMIT = 256 * 1024;

    /**
     * Copies the whole stream into memory in 8 KiB chunks and fails as soon as the total would
     * pass LIMIT, rather than after reading everything. An interrupted thread stops the loop with
     * InterruptedIOException. The stream is not closed here.
     */
    static byte[] read(InputStream source) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // The check runs before writing, so exactly LIMIT bytes is accepted and LIMIT plus one
            // is rejected; e.g. 262000 bytes already buffered plus a full 8192-byte chunk is
            // refused.
            if (out.size() + read > LIMIT) {
                throw new IOException("ComicInfo.xml превышает допустимый размер");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Sets a parser feature when the factory supports it; an unsupported feature is ignored, so
     * parsing still goes ahead with the factory defaults.
     */
    static void feature(SAXParserFactory factory, String name, boolean value) {
        try { factory.setFeature(name, value); }
        catch (Exception ignored) {}
    }

    /**
     * Same best-effort feature setter for the DOM factory used by document.
     */
    static void feature(DocumentBuilderFactory factory, String name, boolean value) {
        try { factory.setFeature(name, value); }
        catch (Exception ignored) {}
    }

    /**
     * Validates the bytes in several passes before returning a DOM: size, strict UTF-8 decoding, a
     * text ban on NUL, DOCTYPE and ENTITY, an encoding-declaration check, a bounded SAX pass, and
     * finally the DOM parse with a root-name check. Any failure throws, so a returned Document has
     * passed all of them.
     */
    static Document document(byte[] data) throws Exception {
        if (data.length > LIMIT || data.length == 0) {
            throw new IOException("Недопустимый размер ComicInfo.xml");
        }
        // REPORT makes invalid byte sequences throw CharacterCodingException instead of being
        // replaced, so input that is not UTF-8 is rejected here.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        String text = decoder.decode(ByteBuffer.wrap(data)).toString();
        // Upper-casing with Locale.ROOT makes the match case-insensitive whatever the device
        // locale, so <!doctype is also caught even when the parser features below are unsupported.
        if (text.indexOf('\0') >= 0
            || text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
            || text.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("DTD и сущности в ComicInfo.xml запрещены");
        }
        // Only the first 200 characters are searched, which covers the XML declaration. A
        // declaration naming utf-8 in any case passes, and a missing encoding attribute is
        // accepted because the text has already decoded as UTF-8.
        Matcher declaration = Pattern.compile("(?i)encoding\\s*=\\s*['\"]([^'\"]+)['\"]")
            .matcher(text.substring(0, Math.min(200, text.length())));
        if (declaration.find() && !declaration.group(1).equalsIgnoreCase("UTF-8")) {
            throw new IOException("ComicInfo.xml должен использовать UTF-8");
        }
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setNamespaceAware(false);
        feature(saxFactory, "http://xml.org/sax/features/external-general-entities", false);
        feature(saxFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        feature(saxFactory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        XMLReader reader = saxFactory.newSAXParser().getXMLReader();
        // The SAX pass builds nothing. It only counts nesting depth and total elements and refuses
        // external entity lookups, so oversized or deeply nested documents fail before any DOM is
        // built. The same handler is reused below as the DOM builder's resolver and error handler,
        // where its element counters are not used.
        DefaultHandler guard = new DefaultHandler() {
            private int depth;
            private int elements;

            @Override public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                throw new SAXException("external_resource");
            }

            @Override public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException {
                depth += 1;
                elements += 1;
                // Rejects nesting deeper than 12 levels, more than 6000 elements in total, or more
                // than 32 attributes on one element; the root counts as depth 1.
                if (depth > 12 || elements > 6000 || attributes.getLength() > 32) {
                    throw new SAXException("metadata_bounds");
                }
            }

            @Override public void endElement(String uri, String local, String name) { depth -= 1; }
            // Rethrowing both recoverable and fatal errors makes any parse error abort parsing,
            // instead of being reported and skipped.
            @Override public void fatalError(SAXParseException exception) throws SAXException { throw exception; }
            @Override public void error(SAXParseException exception) throws SAXException { throw exception; }
        };
        reader.setEntityResolver(guard);
        reader.setContentHandler(guard);
        reader.setErrorHandler(guard);
        reader.parse(new InputSource(new ByteArrayInputStream(data)));

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // The DOM is parsed a second time from the same bytes under matching restrictions, because
        // the SAX pass above does not produce a tree.
        builderFactory.setExpandEntityReferences(false);
        try { builderFactory.setXIncludeAware(false); } catch (UnsupportedOperationException ignored) {}
        feature(builderFactory, "http://xml.org/sax/features/external-general-entities", false);
        feature(builderFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        feature(builderFactory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        builder.setEntityResolver(guard);
        builder.setErrorHandler(guard);
        Document document = builder.parse(new ByteArrayInputStream(data));
        // Only the exact, case-sensitive root name ComicInfo is accepted.
        if (!document.getDocumentElement().getTagName().equals("ComicInfo")) {
            throw new IOException("Ожидался ComicInfo.xml");
        }
        return document;
    }

    /**
     * Flattens the root's direct child elements into a JSON object keyed by tag name, with trimmed
     * text content as each value. Pages becomes a JSON array of attribute maps, one per Page
     * child. The result always has a Pages key, holding an empty array when the XML has none.
     * Other nested elements collapse into their joined text.
     */
    static JSONObject parse(byte[] data) throws Exception {
        Document document = document(data);
        JSONObject result = new JSONObject();
        JSONArray pages = new JSONArray();
        Element root = document.getDocumentElement();
        Set<String> fields = new HashSet<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) continue;
            Element element = (Element) child;
            String name = element.getTagName();
            // Set.add returns false for a name already seen, so a second Title or a second Pages
            // rejects the whole file.
            if (!fields.add(name)) throw new IOException("Повторяющееся поле ComicInfo.xml");
            if (name.equals("Pages")) {
                Set<Integer> indexes = new HashSet<>();
                for (Node pageChild = element.getFirstChild(); pageChild != null; pageChild = pageChild.getNextSibling()) {
                    if (!(pageChild instanceof Element)) continue;
                    Element page = (Element) pageChild;
                    // Children of Pages that are not Page are skipped silently. A Page with a
                    // missing or non-integer Image attribute fails, because getAttribute then
                    // returns an empty string that parseInt rejects.
                    if (!page.getTagName().equals("Page")) continue;
                    int index;
                    try {
                        index = Integer.parseInt(page.getAttribute("Image"));
                    } catch (NumberFormatException e) {
                        throw new IOException("Неверный номер страницы ComicInfo.xml", e);
                    }
                    // Image must be within 0..999 and unique; e.g. two pages with Image="3" fail
                    // on the second. Gaps are allowed, and pages keep document order, not index
                    // order.
                    if (index < 0 || index >= 1000 || !indexes.add(index)) {
                        throw new IOException("Неверный номер страницы ComicInfo.xml");
                    }
                    JSONObject meta = new JSONObject();
                    NamedNodeMap attributes = page.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i += 1) {
                        // Every attribute is copied as a string, including Image, so callers
                        // receive "3" rather than the number 3.
                        meta.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                    }
                    pages.put(meta);
                }
            } else {
                result.put(name, element.getTextContent().trim());
            }
        }
        // The loop never puts Pages, so this is its only entry.
        result.put("Pages", pages);
        return result;
    }

    /**
     * Splits on commas and drops blank pieces; e.g. "A, ,B," gives ["A","B"], and an empty string
     * gives an empty array.
     */
    static JSONArray words(String text) {
        JSONArray result = new JSONArray();
        for (String word : text.split(",")) {
            String value = word.trim();
            if (!value.isEmpty()) result.put(value);
        }
        return result;
    }

    /**
     * Maps the flat output of parse to library keys. Single-valued fields are copied when
     * non-empty, and list fields are split with words and copied only when at least one entry
     * remains.
     */
    static JSONObject library(JSONObject info) throws JSONException {
        JSONObject result = new JSONObject();
        for (String[] pair : new String[][] {
            {"Series", "title"}, {"Summary", "description"}, {"LanguageISO", "language"}
        }) {
            String value = info.optString(pair[0]);
            if (!value.isEmpty()) result.put(pair[1], value);
        }
        for (String[] pair : new String[][] {
            {"Writer", "authors"}, {"Penciller", "artists"}, {"Publisher", "publishers"},
            {"Genre", "genres"}, {"Tags", "tags"}
        }) {
            JSONArray values = words(info.optString(pair[0]));
            if (values.length() > 0) result.put(pair[1], values);
        }
        // Tags can come back through the Notes field that export writes as "Tags: a, b"; 6 is the
        // length of that prefix. An explicit Tags field takes precedence.
        if (!result.has("tags") && info.optString("Notes").startsWith("Tags: ")) {
            result.put("tags", words(info.optString("Notes").substring(6)));
        }
        return result;
    }

    /**
     * Turns an array entry into a comma-joined string, trimming items and dropping blanks; e.g. ["
     * a","","b"] becomes "a, b". A non-array value is returned as its string form, and a missing
     * key gives an empty string.
     */
    static String csv(JSONObject metadata, String key) {
        JSONArray values = metadata.optJSONArray(key);
        if (values == null) return metadata.optString(key);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i += 1) {
            if (!values.optString(i).trim().isEmpty()) result.add(values.optString(i).trim());
        }
        return String.join(", ", result);
    }

    /**
     * Replaces every code point that XML 1.0 forbids, such as other control characters or lone
     * surrogates, with U+FFFD, then escapes markup characters. The ampersand is replaced first so
     * that entities added afterwards are not escaped twice.
     */
    static String escape(String value) {
        StringBuilder text = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            // Walking by code point keeps valid surrogate pairs together. A lone surrogate comes
            // back from codePointAt as itself and falls outside every allowed range.
            int code = value.codePointAt(index);
            index += Character.charCount(code);
            boolean allowed = code == 9 || code == 10 || code == 13
                || code >= 32 && code <= 0xD7FF
                || code >= 0xE000 && code <= 0xFFFD
                || code >= 0x10000 && code <= 0x10FFFF;
            if (allowed) text.appendCodePoint(code);
            else text.append('\uFFFD');
        }
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void field(StringBuilder xml, String name, String value) {
        // Blank values emit nothing, so optional metadata never produces empty elements.
        if (value.trim().isEmpty()) return;
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /**
     * Produces ComicInfo.xml bytes for a page list of 1 to 1000 entries. When the request carries
     * existing XML, that document is kept and only PageCount and Pages are rewritten; otherwise a
     * fresh document is built from request and metadata. Both paths reparse the output with parse.
     */
    static byte[] export(JSONObject request, JSONObject metadata) throws Exception {
        JSONArray pages = request.getJSONArray("pages");
        if (pages.length() < 1 || pages.length() > 1_000) {
            throw new IOException("Неверное количество страниц");
        }
        String existing = request.optString("comicInfoXml");
        if (!existing.isEmpty()) {
            byte[] raw = existing.getBytes(StandardCharsets.UTF_8);
            // parse checks for duplicate fields and bad page indexes, which document alone does
            // not, so a bad existing file fails before it is edited. The DOM is then parsed again
            // so it can be modified.
            parse(raw);
            Document document = document(raw);
            Element root = document.getDocumentElement();
            Element pageCount = null;
            Element pageList = null;
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) continue;
                if (child.getNodeName().equals("PageCount")) pageCount = (Element) child;
                if (child.getNodeName().equals("Pages")) pageList = (Element) child;
            }
            if (pageCount == null) {
                pageCount = document.createElement("PageCount");
                // A new PageCount is inserted before the first child whose name is in this set.
                // When there is no such child, insertBefore with null appends it at the end.
                Set<String> order = new HashSet<>(Arrays.asList("LanguageISO", "Format", "BlackAndWhite",
                    "Manga", "Characters", "Teams", "Locations", "ScanInformation", "StoryArc",
                    "SeriesGroup", "AgeRating", "Pages", "CommunityRating", "MainCharacterOrTeam", "Review"));
                Node before = root.getFirstChild();
                while (before != null && !order.contains(before.getNodeName())) before = before.getNextSibling();
                root.insertBefore(pageCount, before);
            }
            // The count always reflects the request's pages and replaces any earlier value.
            pageCount.setTextContent(Integer.toString(pages.length()));
            // A new Pages element goes before the first CommunityRating, MainCharacterOrTeam or
            // Review child, or at the end when none exists.
            if (pageList == null) {
                pageList = document.createElement("Pages");
                Node before = null;
                for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (Arrays.asList("CommunityRating", "MainCharacterOrTeam", "Review").contains(child.getNodeName())) {
                        before = child;
                        break;
                    }
                }
                root.insertBefore(pageList, before);
            }
            // Existing Page elements are indexed by Image so their other attributes survive the
            // rebuild. parse has already ensured these indexes are unique integers.
            Map<Integer, Element> previous = new HashMap<>();
            for (Node child = pageList.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && child.getNodeName().equals("Page")) {
                    Element page = (Element) child;
                    previous.put(Integer.parseInt(page.getAttribute("Image")), page);
                }
            }
            while (pageList.getFirstChild() != null) pageList.removeChild(pageList.getFirstChild());
            // Rebuilds the list in order 0..n-1. A kept page has its dimensions overwritten, a
            // missing one is created, and old pages with Image at or above n are dropped; e.g.
            // three old pages and two requested pages keep only pages 0 and 1. A missing width or
            // height becomes 0.
            for (int index = 0; index < pages.length(); index += 1) {
                Element page = previous.get(index);
                if (page == null) page = document.createElement("Page");
                page.setAttribute("Image", Integer.toString(index));
                page.setAttribute("ImageWidth", Integer.toString(pages.getJSONObject(index).optInt("width")));
                page.setAttribute("ImageHeight", Integer.toString(pages.getJSONObject(index).optInt("height")));
                pageList.appendChild(page);
            }
            javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
            // Secure processing is best-effort; a factory that rejects the feature still
            // transforms.
            try { factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true); }
            catch (Exception ignored) {}
            javax.xml.transform.Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            transformer.transform(new javax.xml.transform.dom.DOMSource(document),
                new javax.xml.transform.stream.StreamResult(output));
            byte[] result = output.toByteArray();
            // The rewritten document can grow past LIMIT, for example after pages are added, and
            // is then refused rather than returned.
            if (result.length > ComicInfo.LIMIT) throw new IOException("ComicInfo.xml превышает допустимый размер");
            parse(result);
            return result;
        }
        // Fresh build: elements are appended in this fixed order, and blank values are skipped by
        // field.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ComicInfo>");
        JSONObject sync = request.optJSONObject("syncMeta");
        field(xml, "Title", request.optString("title"));
        // The metadata title wins; workTitle from the request is used only when metadata has no
        // title key.
        field(xml, "Series", metadata.optString("title", request.optString("workTitle")));
        // The syncMeta fallback applies only when the request has no number key at all.
        field(xml, "Number", request.optString("number", sync == null ? "" : sync.optString("num")));
        String volumeText = request.optString("volume", sync == null ? "" : sync.optString("vol"));
        try {
            double volume = Double.parseDouble(volumeText);
            // Only whole, non-negative numbers within int range are written; e.g. "3" or "3.0"
            // gives 3, while "3.5", "-1" or text gives no Volume element.
            if (volume >= 0 && volume <= 2_147_483_647D && volume == Math.floor(volume)) {
                field(xml, "Volume", Integer.toString((int) volume));
            }
        } catch (NumberFormatException ignored) {}
        field(xml, "Summary", metadata.optString("description"));
        // Tags are carried in Notes with the "Tags: " prefix that library reads back.
        field(xml, "Notes", csv(metadata, "tags").isEmpty() ? "" : "Tags: " + csv(metadata, "tags"));
        String date = metadata.optString("releaseDate");
        // Year takes the first four characters only when they are digits; e.g. "2019-05-01" gives
        // 2019.
        if (date.matches("[0-9]{4}.*")) field(xml, "Year", date.substring(0, 4));
        field(xml, "Writer", csv(metadata, "authors"));
        field(xml, "Penciller", csv(metadata, "artists"));
        field(xml, "Publisher", csv(metadata, "publishers"));
        field(xml, "Genre", csv(metadata, "genres"));
        String url = metadata.optString("url");
        // Only https URLs are written to Web; any other URL is left out.
        if (url.startsWith("https://")) field(xml, "Web", url);
        field(xml, "PageCount", Integer.toString(pages.length()));
        field(xml, "LanguageISO", metadata.optString("language"));
        field(xml, "Format", metadata.optString("kind"));
        // rightToLeft overrides everything. Otherwise a kind containing "manga" in any case gives
        // Yes, and any other kind, including none, gives Unknown.
        field(xml, "Manga", request.optBoolean("rightToLeft") ? "YesAndRightToLeft"
            : metadata.optString("kind").toLowerCase(Locale.ROOT).contains("manga") ? "Yes" : "Unknown");
        xml.append("<Pages>");
        for (int index = 0; index < pages.length(); index += 1) {
            // Page attributes are integers produced here, so they are appended without escape.
            xml.append("<Page Image=\"").append(index).append("\" ImageWidth=\"")
                .append(pages.getJSONObject(index).optInt("width")).append("\" ImageHeight=\"")
                .append(pages.getJSONObject(index).optInt("height")).append("\"/>");
        }
        xml.append("</Pages></ComicInfo>");
        byte[] result = xml.toString().getBytes(StandardCharsets.UTF_8);
        // Reparsing makes output that breaks any bound, such as an element count or size limit,
        // throw instead of being returned.
        parse(result);
        return result;
    }

    private ComicInfo() { }
}
