/*
 * Loads a JSON map of named operations, each a list of request steps plus a result program, and
 * runs one operation on demand against a transport supplied by the caller. The constructor only
 * parses the JSON and checks its limits. execute builds one shared data object holding "input" and
 * a "data" map. For each step it evaluates the request program against that object, validates the
 * method, path and body, sends the request through the transport, and stores the response
 * (transformed or as is) under the step name. Later steps and the final result program can then
 * read those values. A thread interrupt stops the run between requests.
 */
package com.talnotia.skazka.source.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceOperationPrograms {
    /**
     * Insertion-ordered map from operation name to parsed operation; only the constructor fills
     * it.
     */
    private final Map<String, Operation> operations = new LinkedHashMap<>();

    /** Parses source program JSON without building or sending any requests. */
    public SourceOperationPrograms(JSONObject value) throws Exception {
        SourceJsonProgram.checkData(value);
        // At most 32 operations, and each name must start with a lowercase letter and be at most
        // 32 characters, so "listBooks" passes while "List" or "9x" throw.
        if (value.length() > 32) throw new IOException("source_operation_limit");
        for (Iterator<String> names = value.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!name.matches("[a-z][a-zA-Z0-9]{0,31}")) throw new IOException("invalid_source_operation");
            operations.put(name, new Operation(value.getJSONObject(name)));
        }
    }

    public boolean has(String name) { return operations.containsKey(name); }

    /** Evaluates steps, validates requests, calls the transport, then evaluates result. */
    public Object execute(String name, JSONObject input, Transport transport) throws Exception {
        Operation operation = operations.get(name);
        if (operation == null) throw new IOException("source_operation_missing");
        SourceJsonProgram.checkData(input);
        // Every program sees {"input": ..., "data": {stepName: value}}; while a step's response
        // program runs, "response" is present too.
        JSONObject data = new JSONObject()
                .put("input", input)
                .put("data", new JSONObject());
        for (Step step : operation.steps) {
            interrupted();
            // The request program must yield an object such as
            // {"method":"POST","path":"/x","body":{...}}; method defaults to GET and path is
            // required.
            Object rawRequest = step.request.evaluate(data);
            if (!(rawRequest instanceof JSONObject)) {
                throw new IOException("invalid_source_request_rule");
            }
            JSONObject requestObject = (JSONObject) rawRequest;
            String method = requestObject.optString("method", "GET");
            String path = path(requestObject.getString("path"));
            JSONObject body = requestObject.optJSONObject("body");
            // A body that is present, not null and not an object (for example a string) is
            // rejected instead of being treated as absent.
            if (requestObject.has("body") && !requestObject.isNull("body")
                    && body == null) {
                throw new IOException("invalid_source_request_body");
            }
            validateRequest(method, path, body);
            Object response = transport.request(method, path, body, step.format);
            interrupted();
            // The response is checked alone and again after it is merged into data, so the
            // combined object must also pass checkData.
            SourceJsonProgram.checkData(response);
            data.put("response", response);
            SourceJsonProgram.checkData(data);
            // With no response program the raw response is stored unchanged under the step name.
            Object value = step.response == null ? response : step.response.evaluate(data);
            data.getJSONObject("data").put(step.name, value);
            // Removing "response" after each step means only that step's response program sees it;
            // later request programs and the result do not.
            data.remove("response");
            SourceJsonProgram.checkData(data);
        }
        data.remove("response");
        // The result program can read the input and every step's stored value.
        return operation.result.evaluate(data);
    }

    /** Validates an already evaluated request. */
    public static void validateRequest(String method, String path, JSONObject body)
            throws IOException {
        path(path);
        // Only these five methods are accepted, and GET may not carry a body, so ("GET", "/a", {})
        // throws.
        if (!Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(method)
                || "GET".equals(method) && body != null) {
            throw new IOException("invalid_source_request_rule");
        }
        // The limit is 65,536 bytes of the body's UTF-8 JSON text, so each non-ASCII character
        // counts as two or more bytes.
        if (body != null && body.toString().getBytes(StandardCharsets.UTF_8).length > 65_536) {
            throw new IOException("site_request_too_large");
        }
    }

    /** Validates a request path and rejects escapes from the source host. */
    public static String path(String path) throws IOException {
        // "/a/../b" fails on "..", "//host/x" fails on the leading double slash, and a path
        // without a leading slash fails at once.
        if (path == null || !path.startsWith("/") || path.startsWith("//")
                || path.contains("\\") || path.contains("..") || path.contains("#")
                || path.length() > 4096 || path.contains("\r") || path.contains("\n")) {
            throw new IOException("invalid_source_request_path");
        }
        try {
            // Prefixing a fixed host and reparsing checks that the path cannot change the
            // authority; characters URI refuses, such as spaces, raise IllegalArgumentException,
            // which is rethrown as IOException.
            URI uri = URI.create("https://source.invalid" + path);
            if (!"source.invalid".equals(uri.getHost())) {
                throw new IOException("invalid_source_request_path");
            }
            return path;
        } catch (IllegalArgumentException error) {
            throw new IOException("invalid_source_request_path", error);
        }
    }

    /** Performs one validated request and returns its parsed response. */
    public interface Transport {
        /**
         * Gets the method, the validated path, the body or null, and the step format, which is
         * either "json" or "html".
         */
        Object request(String method, String path, JSONObject body, String responseFormat)
                throws Exception;
    }

    private final static class Operation {
        final List<Step> steps = new ArrayList<>();
        final SourceJsonProgram result;

        Operation(JSONObject value) throws Exception {
            JSONArray saved = value.getJSONArray("steps");
            // At most 16 steps, with unique names, since each name becomes a key under "data" and
            // a duplicate would overwrite the earlier value.
            if (saved.length() > 16) throw new IOException("source_step_limit");
            Set<String> names = new HashSet<>();
            for (int i = 0; i < saved.length(); i++) {
                Step step = new Step(saved.getJSONObject(i));
                if (!names.add(step.name)) throw new IOException("duplicate_source_step");
                steps.add(step);
            }
            result = new SourceJsonProgram(value.get("result"));
        }
    }

    private final static class Step {
        final String name;
        final String format;
        final SourceJsonProgram request;
        final SourceJsonProgram response;

        Step(JSONObject value) throws Exception {
            name = value.getString("name");
            // Format defaults to "json", and anything other than json or html is rejected.
            format = value.optString("format", "json");
            if (!name.matches("[a-z][a-zA-Z0-9]{0,31}")
                    || !Arrays.asList("json", "html").contains(format)) {
                throw new IOException("invalid_source_step");
            }
            request = new SourceJsonProgram(value.get("request"));
            // The response program is optional; null makes execute store the raw response.
            response = value.has("response") ? new SourceJsonProgram(value.get("response")) : null;
        }
    }

    /**
     * Reads the flag without clearing it, so callers further up still see the interrupt.
     */
    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("source_interrupted");
        }
    }
}
