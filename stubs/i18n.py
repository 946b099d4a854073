"""Stand-in for the interface translation service on the hub's fallback base (backend.example: GET and
POST /api/i18n). State: the shared catalog (the texts moderators accepted; none yet) and the
suggestions sent for moderation, which wait as pending; a suggestion that repeats a pending one
(same key, locale and text) is marked a duplicate of it. At most 10 suggestions a client an hour."""
import time

import common

CATALOG = {"version": 0, "entries": {}}  # key -> {"key", "ru", "en"}
SUGGESTIONS = []  # {"id", "clientId", "key", "locale", "proposedText", "status", "duplicateOf", "at"}

HOSTS = {"backend.example"}


def handle(req):
    if req.path != "/api/i18n":
        return None
    if req.method == "GET":
        return common.reply(200, {"format": "grouple-i18n-catalog", "schema": 1, "version": CATALOG["version"],
                                  "entries": list(CATALOG["entries"].values())})
    if req.method != "POST":
        return None
    body = req.json()
    client = str(body.get("clientId", ""))
    if body.get("action") == "status":
        for s in SUGGESTIONS:
            if s["id"] == body.get("id") and s["clientId"] == client:
                return common.reply(200, {"suggestion": {"status": s["status"], "duplicateOf": s["duplicateOf"]}})
        return common.reply(404, {"error": "translation_suggestion_not_found"})
    if body.get("action") != "submit" or len(client) < 8 or body.get("locale") not in ("ru", "en") \
            or not body.get("key") or not str(body.get("proposedText", "")).strip():
        return common.reply(400, {"error": "translation_invalid"})
    if body["proposedText"].strip() == str(body.get("currentText", "")).strip():
        return common.reply(400, {"error": "translation_proposal_unchanged"})
    now = time.time()
    if sum(1 for s in SUGGESTIONS if s["clientId"] == client and now - s["at"] < 3600) >= 10:
        return common.reply(429, {"error": "translation_rate_limited"}, {"Retry-After": "3600"})
    same = next((s for s in SUGGESTIONS if s["status"] == "pending" and (s["key"], s["locale"], s["proposedText"])
                 == (body["key"], body["locale"], body["proposedText"].strip())), None)
    suggestion = {"id": "TR-%d" % (len(SUGGESTIONS) + 1), "clientId": client, "key": body["key"], "locale": body["locale"],
                  "proposedText": body["proposedText"].strip(), "status": "duplicate" if same else "pending",
                  "duplicateOf": same["id"] if same else "", "at": now}
    SUGGESTIONS.append(suggestion)
    return common.reply(201, {"suggestion": {"id": suggestion["id"], "status": suggestion["status"]}})
