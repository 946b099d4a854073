/*
 * Turns a policy response body into an AccessPolicy. It requires ok to be true, integral numbers,
 * a TTL of 0 to 60 seconds and at most 64 values. It then hands everything to the six-argument
 * constructor, which admits only protocol 1.
 */
package com.talnotia.skazka.access.android;

import com.talnotia.skazka.access.AccessPolicy;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Публичный парсер тела; транспорт остаётся полностью приложенческим. */
public final class AccessPolicyJson {
    private AccessPolicyJson() {}

    public static AccessPolicy parse(JSONObject json) throws Exception {
        // Anything other than a literal boolean true under ok, including a missing key, rejects
        // the body.
        if (json == null || !Boolean.TRUE.equals(json.opt("ok"))) {
            throw new IllegalArgumentException("invalid_policy");
        }
        Object protocol = json.get("protocol");
        Object revision = json.get("revision");
        Object ttl = json.get("validForSeconds");
        if (!(protocol instanceof Integer) ||
            !(revision instanceof Integer || revision instanceof Long) ||
            !(ttl instanceof Integer || ttl instanceof Long)) {
            throw new IllegalArgumentException("invalid_numbers");
        }
        // Sixty seconds becomes 60,000 ms after the multiplication below, exactly protocol 1's
        // cap, so that multiplication cannot overflow.
        if (((Number)ttl).longValue() < 0 || ((Number)ttl).longValue() > 60) {
            throw new IllegalArgumentException("invalid_ttl");
        }
        JSONObject source = json.getJSONObject("values");
        // The count is checked before copying, and the policy constructor repeats the same
        // 64-entry limit.
        if (source.length() > 64) throw new IllegalArgumentException("capability_limit");
        Map<String,Object> values = new LinkedHashMap<>();
        for (Iterator<String> it = source.keys(); it.hasNext();) {
            String key = it.next();
            Object value = source.get(key);
            // Integer расширяется до Long; остальные типы проверяет конструктор политики.
            values.put(key, value instanceof Integer ? (Long)((Integer)value).longValue() : value);
        }
        return new AccessPolicy(((Integer)protocol), json.getString("appId"),
            json.getString("userId"), ((Number)revision).longValue(),
            ((Number)ttl).longValue() * 1_000L, values);
    }
}
