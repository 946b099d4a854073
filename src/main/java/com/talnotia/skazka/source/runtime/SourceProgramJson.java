/*
 * Turns response text into a JSONObject or JSONArray only after bounding its length and nesting. A
 * character scan follows string literals and backslash escapes, so brackets inside strings are
 * ignored, and it rejects nesting deeper than 64 and unbalanced brackets before JSONTokener runs.
 */
package com.talnotia.skazka.source.runtime;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SourceProgramJson {
    public static Object parse(String text) throws Exception {
        if (text.length() > SourceJsonProgram.MAX_BYTES) throw new IOException("source_response_too_large");
        // Pre-scan bracket nesting outside string literals before handing the text to the parser.
        int depth = 0;
        boolean string = false;
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == quote) string = false;
            } else if (c == '"' || c == '\'') {
                string = true;
                quote = c;
            } else if (c == '{' || c == '[') {
                if (++depth > 64) throw new IOException("source_json_depth_limit");
            } else if (c == '}' || c == ']') {
                if (--depth < 0) throw new IOException("invalid_source_json");
            }
        }
        if (depth != 0 || string) throw new IOException("invalid_source_json");
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        // nextClean returns 0 only at the end of input, so trailing text such as a second value
        // fails, and a scalar at the top level is rejected as well.
        if (tokener.nextClean() != 0 || !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            throw new IOException("invalid_source_json");
        }
        return value;
    }

    private SourceProgramJson() {}
}
