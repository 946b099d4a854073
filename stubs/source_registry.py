"""Stand-in for the source registry (registry-primary, registry-mirror: GET /v1/sources, POST
/v1/source-candidates) and the reachability collector (observations.example: POST /v1/observations).
(The signed GET /v1/source-registry is not here: the app asks for it only with a verified runtime pack.)

State: the mirrors of each source by host, the candidate hosts that installs report (kept as
CANDIDATE rows until reviewed) and the observations, which give each host its survival score (the
share of reachable observations, in percent)."""
import common

ROWS = {"a.zazaza.me": {"sourceId": "zazaza", "host": "a.zazaza.me", "status": "ACTIVE", "priority": 100}}
OBSERVATIONS = {}  # observation_id -> {"host", "reachable"}

HOSTS = {"registry-primary.example", "registry-mirror.example", "observations.example"}


def rows():
    out = []
    for row in ROWS.values():
        seen = [o["reachable"] for o in OBSERVATIONS.values() if o["host"] == row["host"]]
        out.append(dict(row, survivalScore=round(100 * sum(seen) / len(seen)) if seen else 0))
    return out


def handle(req):
    body = req.json() if req.method == "POST" else {}
    if req.host == "observations.example":
        if req.method != "POST" or req.path != "/v1/observations":
            return None
        if not str(body.get("observation_id", "")).startswith("OBS-") or not body.get("host"):
            return common.error(400, "invalid_observation")
        OBSERVATIONS[body["observation_id"]] = {"host": body["host"], "reachable": bool(body.get("reachable"))}
        return common.reply(202, {"ok": True})
    if req.method == "GET" and req.path == "/v1/sources":
        return common.reply(200, {"ok": True, "sources": rows()})
    if req.method == "POST" and req.path == "/v1/source-candidates":
        host = str(body.get("host", "")).lower()
        if not str(body.get("candidate_id", "")).startswith("CAND-") or not host or not body.get("source_id"):
            return common.error(400, "invalid_candidate")
        if host not in ROWS:
            ROWS[host] = {"sourceId": body["source_id"], "host": host, "status": "CANDIDATE", "priority": 0}
        return common.reply(202, {"ok": True})
    return None
