/*
 * Compiles and runs a small JSON expression language. Each expression node is a JSONObject whose
 * "op" selects an operation, and any other value stands for itself. The constructor checks the
 * whole tree once against per-op key sets and size limits, then keeps a copy. evaluate walks that
 * copy recursively against an input object, with a fresh Budget per call charging every step and
 * every retained value. Any rule breach, type mismatch or limit overrun from these checks surfaces
 * as the single Failure exception.
 */
package com.talnotia.skazka.source.runtime;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceJsonProgram {
	/**
	 * Caps the encoded result length and the Budget's size estimate of any one value; retain
	 * allows eight times this in total per evaluation. size charges 8 per scalar, 2 plus 6 per
	 * character for a string and 6 per key character, so a 10-character string counts 62.
	 */
	public static final int MAX_BYTES = 4 * 1024 * 1024;
	/**
	 * Counted by validate across the whole tree, including defaults and operands but not the
	 * contents of literal values.
	 */
	public static final int MAX_NODES = 4096;
	/**
	 * Depth starts at 0 and only values above 32 fail, so 33 levels are accepted in expressions,
	 * literals, measured data and evaluation.
	 */
	public static final int MAX_DEPTH = 32;
	/**
	 * Bounds array lengths in map, filter, contains, flatten, split and join, path indices, and
	 * the element count of one literal.
	 */
	public static final int MAX_ROWS = 20_000;
	/**
	 * Shared by evaluation and size measurement within one Budget; the five-second deadline is
	 * only read every 64 steps to keep the check cheap.
	 */
	public static final int MAX_STEPS = 2_000_000;
	// Sentinel returned by lookup when a path does not resolve.
	private static final Object MISSING = new Object();
	/**
	 * Validated copy of the constructor's source tree, read by every evaluate call.
	 */
	private final Object expression;
	/**
	 * Validation runs before copying, so a rejected source throws Failure, or a JSON library
	 * exception for a missing or mistyped key, and no instance is created. The one-element array
	 * lets recursive calls share one node total.
	 */
	public SourceJsonProgram(Object source) throws Exception { int[] nodes = { 0 }; validate(source, 0, nodes); expression = copy(source); }
	/**
	 * Order matters: the input is measured first, so oversized input fails before any work. The
	 * result is measured again and then encoded, and the cheap character-length test runs before
	 * the UTF-8 byte count. The final copy gives object and array results new containers, separate
	 * from the input and the stored tree.
	 */
	public Object evaluate(JSONObject input) throws Exception { Budget budget = new Budget(); budget.size(input, 0); Object result = eval(expression, input, 0, budget); budget.size(result, 0); String encoded = encode(result); if (encoded.length() > MAX_BYTES || encoded.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new Failure(); return copy(result); }
	/**
	 * Lets other classes in the package check data against the same depth, row, size and step
	 * limits using a throwaway Budget.
	 */
	static void checkData(Object value) throws Exception { new Budget().size(value, 0); }
	/**
	 * Scalars other than strings over 64K characters are accepted as constants. Bare arrays are
	 * rejected, since only the array op builds them. Objects need a known op plus exactly its
	 * operand keys: allowed collects them and the final loop fails on any extra key. Every operand
	 * but get's optional default must be present. For example {"op":"not","value":true} passes,
	 * while adding "x":1 fails. Literal contents go to checkLiteral with their own count, and
	 * selectors to SourceHtml.selector.
	 */
	private static void validate(Object expression, int depth, int[] nodes) throws Exception { if (depth > MAX_DEPTH || ++nodes[0] > MAX_NODES) throw new Failure(); if (!(expression instanceof JSONObject object)) { if (expression instanceof JSONArray || expression instanceof String string && string.length() > 64 * 1024) throw new Failure(); return; } String op = object.getString("op"); Set<String> allowed = new HashSet<>(); allowed.add("op"); switch (op) { case "literal" -> { allowed.add("value"); checkLiteral(object.get("value"), 0, new int[] { 0 }); } case "get" -> { allowed.add("path"); allowed.add("default"); path(object.getJSONArray("path")); if (object.has("default")) validate(object.get("default"), depth + 1, nodes); } case "exists" -> { allowed.add("path"); path(object.getJSONArray("path")); } case "object" -> { allowed.add("fields"); JSONObject fields = object.getJSONObject("fields"); if (fields.length() > 128) throw new Failure(); for (Iterator<String> it = fields.keys(); it.hasNext();) { String key = it.next(); if (key.isEmpty() || key.length() > 128) throw new Failure(); validate(fields.get(key), depth + 1, nodes); } } case "array", "coalesce", "and", "or", "concat" -> { allowed.add("values"); JSONArray values = object.getJSONArray("values"); if (values.length() > 128) throw new Failure(); for (int i = 0; i < values.length(); i++) validate(values.get(i), depth + 1, nodes); } case "map", "filter" -> { allowed.add("input"); allowed.add(op.equals("map") ? "value" : "where"); validate(object.get("input"), depth + 1, nodes); validate(object.get(op.equals("map") ? "value" : "where"), depth + 1, nodes); } case "if", "require" -> { allowed.add("where"); allowed.add("value"); validate(object.get("where"), depth + 1, nodes); validate(object.get("value"), depth + 1, nodes); if (op.equals("if")) { allowed.add("otherwise"); validate(object.get("otherwise"), depth + 1, nodes); } } case "eq", "lt", "lte", "add", "subtract", "contains", "merge" -> { allowed.add("left"); allowed.add("right"); validate(object.get("left"), depth + 1, nodes); validate(object.get("right"), depth + 1, nodes); } case "not", "truthy", "integer", "string", "length", "encode", "flatten" -> { allowed.add("value"); validate(object.get("value"), depth + 1, nodes); } case "split", "join" -> { allowed.add("value"); allowed.add("separator"); validate(object.get("value"), depth + 1, nodes); String separator = object.getString("separator"); if (separator.isEmpty() || separator.length() > 128) throw new Failure(); } case "htmlSelect" -> { allowed.add("value"); allowed.add("selector"); validate(object.get("value"), depth + 1, nodes); SourceHtml.selector(object.getJSONObject("selector")); } case "resolve" -> { allowed.add("base"); allowed.add("value"); validate(object.get("base"), depth + 1, nodes); validate(object.get("value"), depth + 1, nodes); } default -> throw new Failure(); } for (Iterator<String> it = object.keys(); it.hasNext();) if (!allowed.contains(it.next())) throw new Failure(); }
	/**
	 * Steps are 1 to 16 items: non-empty strings up to 128 characters as object keys, or whole
	 * non-negative numbers up to MAX_ROWS as array indices. 2.0 passes because number strips
	 * trailing zeros before the scale test, while 1.5 or -1 fails.
	 */
	private static void path(JSONArray path) throws Exception { if (path.length() < 1 || path.length() > 16) throw new Failure(); for (int i = 0; i < path.length(); i++) { Object part = path.get(i); if (part instanceof String string) { if (string.isEmpty() || string.length() > 128) throw new Failure(); } else if (!(part instanceof Number) || number(part).scale() > 0 || number(part).signum() < 0 || number(part).compareTo(BigDecimal.valueOf(MAX_ROWS)) > 0) throw new Failure(); } }
	/**
	 * Counts every nested element of a literal against MAX_ROWS and limits depth and string
	 * length. Numbers go through number, so too much precision or scale fails at construction
	 * rather than during evaluation.
	 */
	private static void checkLiteral(Object value, int depth, int[] nodes) throws Exception { if (depth > MAX_DEPTH || ++nodes[0] > MAX_ROWS) throw new Failure(); if (value instanceof JSONObject object) { for (Iterator<String> it = object.keys(); it.hasNext();) checkLiteral(object.get(it.next()), depth + 1, nodes); } else if (value instanceof JSONArray array) { for (int i = 0; i < array.length(); i++) checkLiteral(array.get(i), depth + 1, nodes); } else if (value instanceof String string && string.length() > 64 * 1024) throw new Failure(); else if (value instanceof Number) number(value); }
	/**
	 * Charges a step first; non-object values are constants. Operands are evaluated lazily: and/or
	 * stop at the first deciding boolean, coalesce at the first non-null, if/require skip the
	 * unused branch, and get evaluates default only when the path is missing, not when it holds
	 * null. Conditions must be real booleans. truthy converts: null, false, zero and "" become
	 * false, while empty arrays become true. map and filter run their body in a scope copying
	 * input's top-level keys plus item and index, so over ["a","b"] it sees "a" with index 0, then
	 * "b" with 1.
	 */
	private static Object eval(Object expression, JSONObject input, int depth, Budget budget) throws Exception { budget.step(depth); if (!(expression instanceof JSONObject node)) return expression; String op = node.getString("op"); return switch (op) { case "literal" -> node.get("value"); case "get" -> { Object value = lookup(input, node.getJSONArray("path"), false); yield value == MISSING ? node.has("default") ? eval(node.get("default"), input, depth + 1, budget) : JSONObject.NULL : value; } case "exists" -> lookup(input, node.getJSONArray("path"), false) != MISSING; case "object" -> { JSONObject result = new JSONObject(); JSONObject fields = node.getJSONObject("fields"); for (Iterator<String> it = fields.keys(); it.hasNext();) { String key = it.next(); result.put(key, budget.retain(eval(fields.get(key), input, depth + 1, budget))); } yield result; } case "array" -> { JSONArray result = new JSONArray(); JSONArray values = node.getJSONArray("values"); for (int i = 0; i < values.length(); i++) result.put(budget.retain(eval(values.get(i), input, depth + 1, budget))); yield result; } case "coalesce" -> { JSONArray values = node.getJSONArray("values"); for (int i = 0; i < values.length(); i++) { Object value = eval(values.get(i), input, depth + 1, budget); if (value != JSONObject.NULL) yield value; } yield JSONObject.NULL; } case "and", "or" -> { JSONArray values = node.getJSONArray("values"); boolean and = op.equals("and"); for (int i = 0; i < values.length(); i++) { boolean value = bool(eval(values.get(i), input, depth + 1, budget)); if (value != and) yield !and; } yield and; } case "concat" -> { StringBuilder result = new StringBuilder(); JSONArray values = node.getJSONArray("values"); for (int i = 0; i < values.length(); i++) { result.append(string(eval(values.get(i), input, depth + 1, budget))); if (result.length() > 64 * 1024) throw new Failure(); } yield result.toString(); } case "map", "filter" -> { Object inputValue = eval(node.get("input"), input, depth + 1, budget); if (!(inputValue instanceof JSONArray values)) throw new Failure(); JSONArray result = new JSONArray(); if (values.length() > MAX_ROWS) throw new Failure(); for (int i = 0; i < values.length(); i++) { JSONObject scope = new JSONObject(); for (Iterator<String> it = input.keys(); it.hasNext();) { String key = it.next(); scope.put(key, input.get(key)); } scope.put("item", values.get(i)).put("index", i); Object value = eval(node.get(op.equals("map") ? "value" : "where"), scope, depth + 1, budget); Object retained = op.equals("map") ? budget.retain(value) : bool(value) ? budget.retain(values.get(i)) : null; if (retained != null || op.equals("filter") && bool(value)) result.put(retained == null ? values.get(i) : retained); } yield result; } case "if", "require" -> { boolean where = bool(eval(node.get("where"), input, depth + 1, budget)); if (!where && op.equals("require")) throw new Failure(); yield eval(node.get(where ? "value" : "otherwise"), input, depth + 1, budget); } case "eq" -> equal(eval(node.get("left"), input, depth + 1, budget), eval(node.get("right"), input, depth + 1, budget)); case "lt", "lte" -> { int comparison = number(eval(node.get("left"), input, depth + 1, budget)).compareTo(number(eval(node.get("right"), input, depth + 1, budget))); yield op.equals("lt") ? comparison < 0 : comparison <= 0; } case "add", "subtract" -> { BigDecimal left = number(eval(node.get("left"), input, depth + 1, budget)); BigDecimal right = number(eval(node.get("right"), input, depth + 1, budget)); yield op.equals("add") ? left.add(right) : left.subtract(right); } case "contains" -> { Object container = eval(node.get("left"), input, depth + 1, budget); Object needle = eval(node.get("right"), input, depth + 1, budget); if (!(container instanceof JSONArray values) || values.length() > MAX_ROWS) throw new Failure(); for (int i = 0; i < values.length(); i++) { budget.step(depth); if (equal(values.get(i), needle)) yield true; } yield false; } case "not" -> !bool(eval(node.get("value"), input, depth + 1, budget)); case "truthy" -> { Object value = eval(node.get("value"), input, depth + 1, budget); yield value != JSONObject.NULL && !(value instanceof Boolean b && !b) && !(value instanceof Number && number(value).signum() == 0) && !(value instanceof String s && s.isEmpty()); } case "integer" -> { try { yield number(eval(node.get("value"), input, depth + 1, budget)).longValueExact(); } catch (ArithmeticException error) { throw new Failure(); } } case "string" -> string(eval(node.get("value"), input, depth + 1, budget)); case "length" -> { Object value = eval(node.get("value"), input, depth + 1, budget); int length; if (value instanceof JSONArray values) length = values.length(); else if (value instanceof String string) length = string.length(); else if (value instanceof JSONObject object) length = object.length(); else throw new Failure(); yield length; } case "encode" -> URLEncoder.encode(string(eval(node.get("value"), input, depth + 1, budget)), "UTF-8").replace("+", "%20"); case "merge" -> { Object left = eval(node.get("left"), input, depth + 1, budget); Object right = eval(node.get("right"), input, depth + 1, budget); if (!(left instanceof JSONObject leftObject) || !(right instanceof JSONObject rightObject)) throw new Failure(); JSONObject result = (JSONObject) copy(budget.retain(leftObject)); for (Iterator<String> it = rightObject.keys(); it.hasNext();) { String key = it.next(); result.put(key, budget.retain(rightObject.get(key))); } yield result; } case "flatten" -> { Object value = eval(node.get("value"), input, depth + 1, budget); if (!(value instanceof JSONArray values)) throw new Failure(); JSONArray result = new JSONArray(); for (int i = 0; i < values.length(); i++) { if (!(values.get(i) instanceof JSONArray nested)) throw new Failure(); for (int j = 0; j < nested.length(); j++) { budget.step(depth); if (result.length() >= MAX_ROWS) throw new Failure(); result.put(budget.retain(nested.get(j))); } } yield result; } case "split" -> { String value = string(eval(node.get("value"), input, depth + 1, budget)); String[] parts = value.split(Pattern.quote(node.getString("separator")), -1); if (parts.length > MAX_ROWS) throw new Failure(); yield new JSONArray(Arrays.asList(parts)); } case "join" -> { Object value = eval(node.get("value"), input, depth + 1, budget); if (!(value instanceof JSONArray values)) throw new Failure(); if (values.length() > MAX_ROWS) throw new Failure(); StringBuilder result = new StringBuilder(); for (int i = 0; i < values.length(); i++) { if (i > 0) result.append(node.getString("separator")); result.append(string(values.get(i))); if (result.length() > 64 * 1024) throw new Failure(); } yield result.toString(); } case "htmlSelect" -> budget.retain(SourceHtml.select(string(eval(node.get("value"), input, depth + 1, budget)), node.getJSONObject("selector"))); case "resolve" -> { String base = string(eval(node.get("base"), input, depth + 1, budget)), value = string(eval(node.get("value"), input, depth + 1, budget)); try { yield URI.create(base).resolve(value).toString(); } catch (IllegalArgumentException error) { throw new Failure(); } } default -> throw new Failure(); }; }
	/**
	 * String steps only index objects and number steps only index arrays. A type mismatch, absent
	 * key or out-of-range index therefore gives MISSING instead of an error. A key holding JSON
	 * null resolves to JSONObject.NULL, so get returns null without using its default.
	 */
	private static Object lookup(Object value, JSONArray path, boolean strict) throws Exception { Object current = value; for (int i = 0; i < path.length(); i++) { Object key = path.get(i); if (current instanceof JSONObject object && key instanceof String name) { if (!object.has(name)) return MISSING; current = object.get(name); } else if (current instanceof JSONArray array && key instanceof Number) { int index = number(key).intValueExact(); if (index < 0 || index >= array.length()) return MISSING; current = array.get(index); } else return MISSING; } return current; }
	/**
	 * bool never coerces, so and, or, not and where fail on anything but Boolean. string renders
	 * numbers and booleans with toString and rejects null, objects and arrays, so concat and join
	 * fail on those.
	 */
	private static boolean bool(Object value) throws Failure { if (!(value instanceof Boolean b)) throw new Failure(); return b; } private static String string(Object value) throws Failure { if (value instanceof String string) return string; if (value instanceof Number || value instanceof Boolean) return value.toString(); throw new Failure(); }
	/**
	 * Accepts numbers and numeric strings alike, so lt on "5" and 10 compares 5 with 10. Precision
	 * above 32 digits or a scale beyond 32 either way fails. Trailing zeros are stripped, so 2.50
	 * becomes 2.5 and 100 becomes 1E+2.
	 */
	private static BigDecimal number(Object value) throws Failure { if (!(value instanceof Number) && !(value instanceof String)) throw new Failure(); try { BigDecimal number = new BigDecimal(value.toString()); if (number.precision() > 32 || Math.abs(number.scale()) > 32) throw new Failure(); return number.stripTrailingZeros(); } catch (NumberFormatException error) { throw new Failure(); } }
	/**
	 * Numbers compare by value, so 1 equals 1.0. Null equals only null, and strings and booleans
	 * compare within their own type. Objects, arrays and mixed pairs such as "1" against 1 are
	 * never equal.
	 */
	private static boolean equal(Object left, Object right) throws Exception { if (left instanceof Number && right instanceof Number) return number(left).compareTo(number(right)) == 0; if (left == JSONObject.NULL || right == JSONObject.NULL) return left == right; if ((left instanceof String && right instanceof String) || (left instanceof Boolean && right instanceof Boolean)) return left.equals(right); return false; }
	/**
	 * encode wraps a scalar in a one-element array so it still serializes as JSON text for the
	 * size check. copy builds new objects and arrays by reparsing their JSON text and maps Java
	 * null to JSONObject.NULL; other scalars come back as they are.
	 */
	private static String encode(Object value) throws Exception { return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : new JSONArray().put(value).toString(); } private static Object copy(Object value) throws Exception { if (value instanceof JSONObject object) return new JSONObject(object.toString()); if (value instanceof JSONArray array) return new JSONArray(array.toString()); return value == null ? JSONObject.NULL : value; }
	/**
	 * Every check in this class throws this type with the same fixed message, so callers cannot
	 * tell which rule was broken.
	 */
	public static final class Failure extends IOException { Failure() { super("invalid_source_response_rule"); } }
	// Caps evaluation steps, wall-clock time and the estimated size of retained values.
	private static final class Budget { long allocated; int steps; final long deadline = System.nanoTime() + 5_000_000_000L; void step(int depth) throws Failure { if (depth > MAX_DEPTH || ++steps > MAX_STEPS || Thread.currentThread().isInterrupted() || (steps & 63) == 0 && System.nanoTime() > deadline) throw new Failure(); } long size(Object value, int depth) throws Exception { step(depth); long result = 8; if (value instanceof String string) result = 2L + string.length() * 6L; else if (value instanceof JSONObject object) for (Iterator<String> it = object.keys(); it.hasNext();) { String key = it.next(); result += key.length() * 6L + size(object.get(key), depth + 1); if (result > MAX_BYTES) throw new Failure(); } else if (value instanceof JSONArray array) { if (array.length() > MAX_ROWS) throw new Failure(); for (int i = 0; i < array.length(); i++) { result += size(array.get(i), depth + 1); if (result > MAX_BYTES) throw new Failure(); } } if (result > MAX_BYTES) throw new Failure(); return result; } Object retain(Object value) throws Exception { allocated += size(value, 0); if (allocated > MAX_BYTES * 8L) throw new Failure(); return value; } }
}
