/*
 * Validates and runs a small expression language, written as JSON, that builds a new JSON value
 * from a parsed JSON data object. The constructor walks the rule once with validate, which rejects
 * unknown ops, unexpected keys, oversized strings and trees that are too deep or too large, and
 * then keeps a private copy. evaluate interprets that copy recursively through eval. One Budget
 * per call is shared by every eval step; it counts steps, enforces a wall-clock deadline and adds
 * up the estimated size of intermediate values. Every rejection is raised as Failure, an
 * IOException with one fixed message.
 */
package me.zaza.reader;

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

final class SourceJsonProgram {
    /**
     * Caps array lengths that are produced or scanned, array indexes in get and exists paths, and
     * the node count of a literal.
     */
    static final int MAX_ROWS = 20_000;
    /**
     * Caps the encoded result and each sized value; Budget.retain allows eight times this across
     * one evaluation.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Caps the number of rule nodes counted by validate across the whole tree.
     */
    static final int MAX_NODES = 4_096;
    static final int MAX_DEPTH = 32;
    /**
     * Caps the eval and scan steps that a single evaluate call may spend.
     */
    static final int MAX_STEPS = 2_000_000;
    /**
     * Sentinel that lookup returns for an absent path; it differs from JSONObject.NULL, so get can
     * tell a stored null from a missing key.
     */
    private static final Object MISSING = new Object();
    private final Object expression;

    SourceJsonProgram(Object rule) throws Exception {
        // The one-element array is a mutable node counter shared across the whole recursion.
        validate(rule, 0, new int[]{0});
        // The copy is rebuilt from text, so later changes to the caller's rule object do not reach
        // the expression that was checked.
        expression = copy(rule);
    }

    Object evaluate(JSONObject data) throws Exception {
        // A fresh Budget per call makes all limits apply to each evaluation separately, so one
        // instance can be evaluated many times.
        Budget budget = new Budget();
        Object value = eval(expression, data, 0, budget);
        // Sizing the final value from depth 0 also rejects a result nested deeper than MAX_DEPTH
        // or holding an array longer than MAX_ROWS.
        budget.size(value, 0);
        String json = encode(value);
        // The char count is a cheap first bound, and the UTF-8 byte count catches multibyte text:
        // 3,000,000 two-byte characters pass the first test but make 6,000,000 bytes.
        if (json.length() > MAX_BYTES || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new Failure();
        }
        // Returns a detached copy, so the caller cannot change values that are still shared with
        // the data object or with literals in the rule.
        return copy(value);
    }

    /**
     * A rule node is either a scalar or an op object that has only the keys its op allows. Child
     * expressions are checked with depth + 1, and every node visited is counted in nodes[0].
     */
    private static void validate(Object rule, int depth, int[] nodes) throws Exception {
        // Fails at depth 33 or at the 4,097th node.
        if (depth > MAX_DEPTH || ++nodes[0] > MAX_NODES) throw new Failure();
        if (!(rule instanceof JSONObject object)) {
            // A bare array is never a valid expression; other scalars, such as numbers, booleans
            // and JSONObject.NULL, evaluate to themselves.
            if (rule instanceof JSONArray || rule instanceof String text && text.length() > 65_536) {
                throw new Failure();
            }
            return;
        }
        // A missing or non-string op makes getString throw org.json's JSONException instead of
        // Failure.
        String op = object.getString("op");
        // Despite its name, this set holds the keys the op allows; the final loop rejects any
        // other key, while optional keys such as default may be absent.
        Set<String> required = new HashSet<>();
        required.add("op");
        switch (op) {
            case "literal" -> {
                required.add("value");
                // A literal value is checked as plain data, not as an expression, with its own
                // node counter bounded by MAX_ROWS.
                checkLiteral(object.get("value"), 0, new int[]{0});
            }
            case "get" -> {
                required.add("path");
                required.add("default");
                path(object.getJSONArray("path"));
                // default is optional and is validated only when present.
                if (object.has("default")) validate(object.get("default"), depth + 1, nodes);
            }
            case "exists" -> {
                required.add("path");
                path(object.getJSONArray("path"));
            }
            case "if" -> {
                required.add("where");
                required.add("value");
                required.add("otherwise");
                validate(object.get("where"), depth + 1, nodes);
                validate(object.get("value"), depth + 1, nodes);
                validate(object.get("otherwise"), depth + 1, nodes);
            }
            case "require" -> {
                required.add("where");
                required.add("value");
                validate(object.get("where"), depth + 1, nodes);
                validate(object.get("value"), depth + 1, nodes);
            }
            case "not", "truthy", "integer", "string", "length", "encode", "flatten" -> {
                required.add("value");
                validate(object.get("value"), depth + 1, nodes);
            }
            case "add", "subtract" -> {
                required.add("left");
                required.add("right");
                validate(object.get("left"), depth + 1, nodes);
                validate(object.get("right"), depth + 1, nodes);
            }
            case "eq", "lt", "lte", "contains" -> {
                required.add("left");
                required.add("right");
                validate(object.get("left"), depth + 1, nodes);
                validate(object.get("right"), depth + 1, nodes);
            }
            case "object" -> {
                required.add("fields");
                JSONObject fields = object.getJSONObject("fields");
                // At most 128 fields, each keyed by a name of 1 to 128 characters.
                if (fields.length() > 128) throw new Failure();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.isEmpty() || key.length() > 128) throw new Failure();
                    validate(fields.get(key), depth + 1, nodes);
                }
            }
            case "merge" -> {
                required.add("left");
                required.add("right");
                validate(object.get("left"), depth + 1, nodes);
                validate(object.get("right"), depth + 1, nodes);
            }
            case "array", "coalesce", "concat" -> {
                required.add("values");
                JSONArray values = object.getJSONArray("values");
                if (values.length() > 128) throw new Failure();
                for (int i = 0; i < values.length(); i++) validate(values.get(i), depth + 1, nodes);
            }
            case "and", "or" -> {
                required.add("values");
                JSONArray values = object.getJSONArray("values");
                if (values.length() > 128) throw new Failure();
                for (int i = 0; i < values.length(); i++) validate(values.get(i), depth + 1, nodes);
            }
            case "map", "filter" -> {
                required.add("input");
                // map evaluates its value per item, while filter evaluates where, so each op
                // allows only its own key.
                required.add(op.equals("map") ? "value" : "where");
                validate(object.get("input"), depth + 1, nodes);
                validate(object.get(op.equals("map") ? "value" : "where"), depth + 1, nodes);
            }
            case "split", "join" -> {
                required.add("value");
                required.add("separator");
                validate(object.get("value"), depth + 1, nodes);
                String separator = object.getString("separator");
                // The separator is a literal string, not an expression, and must be 1 to 128
                // characters long.
                if (separator.isEmpty() || separator.length() > 128) throw new Failure();
            }
            case "resolve" -> {
                required.add("base");
                required.add("value");
                validate(object.get("base"), depth + 1, nodes);
                validate(object.get("value"), depth + 1, nodes);
            }
            case "htmlSelect" -> {
                required.add("value");
                required.add("selector");
                validate(object.get("value"), depth + 1, nodes);
                // The selector object is checked here by SourceHtml.selector, and evaluation later
                // passes it on unchanged.
                SourceHtml.selector(object.getJSONObject("selector"));
            }
            default -> throw new Failure();
        }
        // Rejects any key outside the allowed set, so a misspelled optional key fails instead of
        // being ignored.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            if (!required.contains(keys.next())) throw new Failure();
        }
    }

    /**
     * Accepts 1 to 16 parts, each either a key of 1 to 128 characters or a whole number from 0 to
     * MAX_ROWS. For example, ["items", 0, "title"] passes and 1.5 or -1 fails, while 2.0 passes
     * because number strips trailing zeros to scale 0.
     */
    private static void path(JSONArray path) throws Exception {
        if (path.length() < 1 || path.length() > 16) throw new Failure();
        for (int i = 0; i < path.length(); i++) {
            Object part = path.get(i);
            if (part instanceof String text) {
                if (text.isEmpty() || text.length() > 128) throw new Failure();
            } else if (!(part instanceof Number) || number(part).scale() > 0 || number(part).signum() < 0 || number(part).compareTo(BigDecimal.valueOf(MAX_ROWS)) > 0) {
                throw new Failure();
            }
        }
    }

    private static void checkLiteral(Object value, int depth, int[] nodes) throws Exception {
        // Walks literal data up to depth 32 and MAX_ROWS nodes in total; numbers go through
        // number, so more than 32 digits of precision or scale fails.
        if (depth > MAX_DEPTH || ++nodes[0] > MAX_ROWS) throw new Failure();
        if (value instanceof JSONObject o) {
            for (Iterator<String> i = o.keys(); i.hasNext(); ) checkLiteral(o.get(i.next()), depth + 1, nodes);
        } else if (value instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) checkLiteral(a.get(i), depth + 1, nodes);
        } else if (value instanceof String s && s.length() > 65_536) {
            throw new Failure();
        } else if (value instanceof Number) {
            number(value);
        }
    }

    /**
     * Each call spends one budget step at its own depth, so the depth and step limits also hold
     * while evaluating. A non-object node is a constant and is returned as it is.
     */
    private static Object eval(Object rule, JSONObject scope, int depth, Budget budget) throws Exception {
        budget.step(depth);
        if (!(rule instanceof JSONObject r)) return rule;
        String op = r.getString("op");
        switch (op) {
            case "literal" -> {
                // The literal is returned uncopied from the stored expression; the final copy in
                // evaluate keeps callers from reaching it.
                return r.get("value");
            }
            case "get" -> {
                Object value = lookup(scope, r.getJSONArray("path"), false);
                // A found value, even JSONObject.NULL, is returned as it is. Only a missing path
                // falls back, either to default, which is evaluated only then, or to
                // JSONObject.NULL.
                return value == MISSING ? (r.has("default") ? eval(r.get("default"), scope, depth + 1, budget) : JSONObject.NULL) : value;
            }
            case "exists" -> {
                return lookup(scope, r.getJSONArray("path"), false) != MISSING;
            }
            case "if" -> {
                boolean condition = bool(eval(r.get("where"), scope, depth + 1, budget));
                // Only the chosen branch is evaluated, and the condition must be a real Boolean.
                return eval(r.get(condition ? "value" : "otherwise"), scope, depth + 1, budget);
            }
            case "require" -> {
                // Aborts the whole evaluation when the condition is false; otherwise it yields
                // value.
                if (!bool(eval(r.get("where"), scope, depth + 1, budget))) throw new Failure();
                return eval(r.get("value"), scope, depth + 1, budget);
            }
            case "not" -> {
                return !bool(eval(r.get("value"), scope, depth + 1, budget));
            }
            case "and", "or" -> {
                JSONArray values = r.getJSONArray("values");
                // identity is the result when no element decides: true for and, false for or,
                // which is also the result for an empty list. Evaluation stops at the first
                // element that differs, so or over [false, true, x] returns true without
                // evaluating x.
                boolean identity = op.equals("and");
                for (int i = 0; i < values.length(); i++) {
                    if (bool(eval(values.get(i), scope, depth + 1, budget)) != identity) return !identity;
                }
                return identity;
            }
            case "eq" -> {
                // Uses equal, so numbers compare by value and values of different types are never
                // equal.
                return equal(eval(r.get("left"), scope, depth + 1, budget), eval(r.get("right"), scope, depth + 1, budget));
            }
            case "lt", "lte" -> {
                // number also accepts numeric strings, so "10" lt 9 compares 10 with 9 numerically
                // and yields false.
                int result = number(eval(r.get("left"), scope, depth + 1, budget)).compareTo(number(eval(r.get("right"), scope, depth + 1, budget)));
                return op.equals("lt") ? result < 0 : result <= 0;
            }
            case "contains" -> {
                Object collection = eval(r.get("left"), scope, depth + 1, budget);
                Object needle = eval(r.get("right"), scope, depth + 1, budget);
                // The left side must be an array; each element costs one step and is compared with
                // equal.
                if (!(collection instanceof JSONArray array) || array.length() > MAX_ROWS) throw new Failure();
                for (int i = 0; i < array.length(); i++) {
                    budget.step(depth);
                    if (equal(array.get(i), needle)) return true;
                }
                return false;
            }
            case "truthy" -> {
                Object value = eval(r.get("value"), scope, depth + 1, budget);
                // Falsy values are JSONObject.NULL, false, any number equal to zero such as 0.0,
                // and the empty string. Arrays and objects are always truthy, even when empty.
                return value != JSONObject.NULL && (!(value instanceof Boolean b) || b) && (!(value instanceof Number) || number(value).signum() != 0) && (!(value instanceof String s) || !s.isEmpty());
            }
            case "length" -> {
                Object value = eval(r.get("value"), scope, depth + 1, budget);
                // Any other type goes to fail(), whose Object return type lets the throw sit
                // inside the conditional expression.
                return value instanceof JSONArray a ? a.length() : value instanceof String s ? s.length() : value instanceof JSONObject o ? o.length() : fail();
            }
            case "integer" -> {
                try {
                    // Trailing zeros are already stripped, so 3.0 gives 3. A fraction such as 3.5,
                    // or a value outside the range of long, raises ArithmeticException, which
                    // becomes Failure.
                    return number(eval(r.get("value"), scope, depth + 1, budget)).longValueExact();
                } catch (ArithmeticException error) {
                    throw new Failure();
                }
            }
            case "add", "subtract" -> {
                BigDecimal left = number(eval(r.get("left"), scope, depth + 1, budget));
                BigDecimal right = number(eval(r.get("right"), scope, depth + 1, budget));
                // The arithmetic is exact on BigDecimal, so 0.1 add 0.2 gives exactly 0.3.
                return op.equals("add") ? left.add(right) : left.subtract(right);
            }
            case "string" -> {
                return string(eval(r.get("value"), scope, depth + 1, budget));
            }
            case "object" -> {
                JSONObject result = new JSONObject();
                JSONObject fields = r.getJSONObject("fields");
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each field value is charged to the budget's running allocation before it is
                    // stored.
                    result.put(key, budget.retain(eval(fields.get(key), scope, depth + 1, budget)));
                }
                return result;
            }
            case "merge" -> {
                Object left = eval(r.get("left"), scope, depth + 1, budget);
                Object right = eval(r.get("right"), scope, depth + 1, budget);
                // Both sides must be objects; a key in right overwrites the same key in left.
                if (!(left instanceof JSONObject a) || !(right instanceof JSONObject b)) throw new Failure();
                // Works on a copy, so the puts below never change left, which may be part of the
                // data object or a literal.
                JSONObject result = (JSONObject) copy(budget.retain(a));
                for (Iterator<String> keys = b.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, budget.retain(b.get(key)));
                }
                return result;
            }
            case "array" -> {
                JSONArray result = new JSONArray();
                JSONArray values = r.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) result.put(budget.retain(eval(values.get(i), scope, depth + 1, budget)));
                return result;
            }
            case "coalesce" -> {
                JSONArray values = r.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    Object value = eval(values.get(i), scope, depth + 1, budget);
                    // Returns the first value that is not null; a get with a missing path already
                    // yields JSONObject.NULL, so it is skipped too.
                    if (value != JSONObject.NULL) return value;
                }
                return JSONObject.NULL;
            }
            case "concat" -> {
                StringBuilder out = new StringBuilder();
                JSONArray values = r.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    out.append(string(eval(values.get(i), scope, depth + 1, budget)));
                    // The length is checked after each append, so the builder can pass 65,536
                    // characters by one piece before it fails.
                    if (out.length() > 65_536) throw new Failure();
                }
                return out.toString();
            }
            case "map", "filter" -> {
                Object input = eval(r.get("input"), scope, depth + 1, budget);
                if (!(input instanceof JSONArray a)) throw new Failure();
                JSONArray result = new JSONArray();
                if (a.length() > MAX_ROWS) throw new Failure();
                for (int i = 0; i < a.length(); i++) {
                    // Each item gets a new scope that copies the outer keys and then binds item
                    // and index. An outer key named item or index is therefore shadowed, and a
                    // nested map sees its own item.
                    JSONObject itemScope = new JSONObject();
                    for (Iterator<String> keys = scope.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        itemScope.put(key, scope.get(key));
                    }
                    itemScope.put("item", a.get(i)).put("index", i);
                    Object selected = eval(r.get(op.equals("map") ? "value" : "where"), itemScope, depth + 1, budget);
                    // map collects each evaluated value, while filter keeps the original element
                    // when where yields true and fails when where yields anything other than a
                    // Boolean.
                    if (op.equals("map")) result.put(budget.retain(selected));
                    else if (bool(selected)) result.put(budget.retain(a.get(i)));
                }
                return result;
            }
            case "split" -> {
                // Pattern.quote makes the separator match literally, and the -1 limit keeps
                // trailing empty strings, so "a,,b," split on "," gives ["a", "", "b", ""].
                String[] parts = string(eval(r.get("value"), scope, depth + 1, budget)).split(Pattern.quote(r.getString("separator")), -1);
                if (parts.length > MAX_ROWS) throw new Failure();
                return new JSONArray(Arrays.asList(parts));
            }
            case "join" -> {
                Object value = eval(r.get("value"), scope, depth + 1, budget);
                if (!(value instanceof JSONArray a) || a.length() > MAX_ROWS) throw new Failure();
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < a.length(); i++) {
                    // Elements are converted with string, so a null, array or object element
                    // fails.
                    if (i > 0) out.append(r.getString("separator"));
                    out.append(string(a.get(i)));
                    if (out.length() > 65_536) throw new Failure();
                }
                return out.toString();
            }
            case "encode" -> {
                // URLEncoder turns spaces into + and a literal plus into %2B, so the replace
                // affects only spaces: "a b+c" becomes a%20b%2Bc.
                return URLEncoder.encode(string(eval(r.get("value"), scope, depth + 1, budget)), "UTF-8").replace("+", "%20");
            }
            case "flatten" -> {
                Object value = eval(r.get("value"), scope, depth + 1, budget);
                if (!(value instanceof JSONArray outer)) throw new Failure();
                JSONArray result = new JSONArray();
                for (int i = 0; i < outer.length(); i++) {
                    // Every outer element must itself be an array, and only one level is
                    // flattened.
                    if (!(outer.get(i) instanceof JSONArray inner)) throw new Failure();
                    for (int j = 0; j < inner.length(); j++) {
                        budget.step(depth);
                        // The row cap is checked before each put, so the result never holds more
                        // than MAX_ROWS elements.
                        if (result.length() >= MAX_ROWS) throw new Failure();
                        result.put(budget.retain(inner.get(j)));
                    }
                }
                return result;
            }
            case "resolve" -> {
                String base = string(eval(r.get("base"), scope, depth + 1, budget));
                String value = string(eval(r.get("value"), scope, depth + 1, budget));
                // Resolves value against base as a java.net.URI reference, for example base "/a/b"
                // with value "c" gives "/a/c".
                try {
                    return URI.create(base).resolve(value).toString();
                } catch (IllegalArgumentException error) {
                    throw new Failure();
                }
            }
            case "htmlSelect" -> {
                String html = string(eval(r.get("value"), scope, depth + 1, budget));
                // The selection result is charged to the budget like any other built value.
                return budget.retain(SourceHtml.select(html, r.getJSONObject("selector")));
            }
            default -> throw new Failure();
        }
    }

    /**
     * Follows string parts through objects and numeric parts through arrays. Any type mismatch,
     * absent key or out-of-range index returns MISSING instead of failing, so path ["rows", 2] on
     * {"rows": [1]} is MISSING.
     */
    private static Object lookup(Object value, JSONArray path, boolean required) throws Exception {
        Object cursor = value;
        for (int i = 0; i < path.length(); i++) {
            Object part = path.get(i);
            if (cursor instanceof JSONObject o && part instanceof String key) {
                if (!o.has(key)) return MISSING;
                cursor = o.get(key);
            } else if (cursor instanceof JSONArray a && part instanceof Number) {
                int index = number(part).intValueExact();
                if (index < 0 || index >= a.length()) return MISSING;
                cursor = a.get(index);
            } else {
                return MISSING;
            }
        }
        return cursor;
    }

    /**
     * Conditions must be real Booleans and are not coerced; truthy is the op that converts other
     * values.
     */
    private static boolean bool(Object value) throws Failure {
        if (!(value instanceof Boolean result)) throw new Failure();
        return result;
    }

    private static String string(Object value) throws Failure {
        if (value instanceof String s) return s;
        // Numbers and booleans become their toString text, while null, arrays and objects fail.
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        throw new Failure();
    }

    /**
     * Accepts numbers or numeric strings. Precision and scale are each limited to 32 before
     * stripping, so 1E+40, with scale -40, fails, and 2.50 becomes 2.5, so equal values compare
     * and print alike.
     */
    private static BigDecimal number(Object value) throws Failure {
        if (!(value instanceof Number) && !(value instanceof String)) throw new Failure();
        try {
            BigDecimal result = new BigDecimal(value.toString());
            if (result.precision() > 32 || Math.abs(result.scale()) > 32) throw new Failure();
            return result.stripTrailingZeros();
        } catch (NumberFormatException error) {
            throw new Failure();
        }
    }

    private static boolean equal(Object left, Object right) throws Exception {
        // Numbers compare by value, so 1 equals 1.0, while the string "1" and the number 1 fall
        // through to false.
        if (left instanceof Number && right instanceof Number) return number(left).compareTo(number(right)) == 0;
        // A null equals only another null.
        if (left == JSONObject.NULL || right == JSONObject.NULL) return left == right;
        if (left instanceof String && right instanceof String || left instanceof Boolean && right instanceof Boolean) {
            return left.equals(right);
        }
        return false;
    }

    private static String encode(Object value) throws Exception {
        // A scalar is wrapped in an array, so a string result is measured with its quotes and
        // escapes.
        return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : new JSONArray().put(value).toString();
    }

    private static Object copy(Object value) throws Exception {
        // Containers are deep-copied by serializing and parsing them again, scalars are returned
        // as they are, and a Java null becomes JSONObject.NULL.
        return value instanceof JSONObject o ? new JSONObject(o.toString()) : value instanceof JSONArray a ? new JSONArray(a.toString()) : value == null ? JSONObject.NULL : value;
    }

    private static Object fail() throws Failure {
        throw new Failure();
    }

    /**
     * Every rule or evaluation failure raises this one type with the same message, so callers
     * handle a single case.
     */
    static final class Failure extends IOException {
        Failure() {
            super("invalid_source_response_rule");
        }
    }

    /**
     * Meters one evaluation: step counts work and watches the clock, size estimates the encoded
     * size of a value, and retain sums the sizes of every value placed into a built container.
     */
    private static final class Budget {
        /**
         * The deadline is five seconds after the Budget is created, that is, after evaluate
         * starts.
         */
        private final long deadline = System.nanoTime() + 5_000_000_000L;
        private int steps;
        long allocated;

        void step(int depth) throws Failure {
            // The clock is read only on every 64th step to keep step cheap, so the deadline can be
            // passed by up to 63 steps; an interrupted thread also aborts.
            if (depth > MAX_DEPTH || ++steps > MAX_STEPS || Thread.currentThread().isInterrupted() || (steps & 63) == 0 && System.nanoTime() > deadline) {
                throw new Failure();
            }
        }

        long size(Object value, int depth) throws Exception {
            step(depth);
            long total = value instanceof String s ? s.length() * 6L + 2 : 8;
            if (value instanceof JSONObject o) {
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A key is charged six bytes per character, like a string value, and the
                    // running total is checked after every entry.
                    total += key.length() * 6L + size(o.get(key), depth + 1);
                    if (total > MAX_BYTES) throw new Failure();
                }
            } else if (value instanceof JSONArray a) {
                if (a.length() > MAX_ROWS) throw new Failure();
                for (int i = 0; i < a.length(); i++) {
                    total += size(a.get(i), depth + 1);
                    if (total > MAX_BYTES) throw new Failure();
                }
            }
            if (total > MAX_BYTES) throw new Failure();
            return total;
        }

        Object retain(Object value) throws Exception {
            allocated += size(value, 0);
            // Caps all retained values in one evaluation at 32 MiB. A value nested inside several
            // built containers is charged again each time it is retained.
            if (allocated > MAX_BYTES * 8L) throw new Failure();
            return value;
        }
    }
}
