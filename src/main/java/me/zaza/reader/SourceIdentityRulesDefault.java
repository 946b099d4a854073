/*
 * Shared rules built from an empty object, so every setting has its default; a failure surfaces as
 * ExceptionInInitializerError.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class SourceIdentityRulesDefault {
    static final SourceIdentityRules RULES;

    static {
        try {
            RULES = new SourceIdentityRules(new JSONObject());
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private SourceIdentityRulesDefault() {
    }
}
