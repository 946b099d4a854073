"""Stand-in for the telemetry collector (reports.example: GET /api/observability-policy, POST
/api/observability). State: the collection policy and the events received, kept once per eventId.
A batch is accepted when the policy collects from the app and the batch fits it."""
import common

POLICY = {"enabled": True, "disabledApps": [], "extendedAllowed": True, "maxBatchEvents": 32, "disabledEvents": []}
EVENTS = {}  # eventId -> event, with the batch's appId, appVersion and environment

HOSTS = {"reports.example"}


def handle(req):
    if req.method == "GET" and req.path == "/api/observability-policy":
        return common.reply(200, {"policy": POLICY})
    if req.method != "POST" or req.path != "/api/observability":
        return None
    batch = req.json()
    events = batch.get("events")
    if batch.get("schema") != 1 or not isinstance(events, list) or not events \
            or any(not str(e.get("eventId", "")).startswith("OBS-") for e in events):
        return common.reply(400, {"accepted": False, "error": "invalid_batch"})
    if not POLICY["enabled"] or batch.get("appId") in POLICY["disabledApps"] or len(events) > POLICY["maxBatchEvents"]:
        return common.reply(200, {"accepted": False, "error": "not_collected"})
    for event in events:
        if event.get("type") in POLICY["disabledEvents"] or (event.get("tier") == "extended" and not POLICY["extendedAllowed"]):
            continue
        EVENTS.setdefault(event["eventId"], dict(event, appId=batch.get("appId"), appVersion=batch.get("appVersion"),
                                                 environment=batch.get("environment")))
    return common.reply(200, {"accepted": True})
