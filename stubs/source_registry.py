"""Stand-in for the source registry (registry-primary, registry-mirror: GET /v1/sources, GET
/v1/source-registry, POST /v1/source-candidates) and the reachability collector (observations.example:
POST /v1/observations).

State: the mirrors of each source by host, the candidate hosts that installs report (kept as
CANDIDATE rows until reviewed) and the observations, which give each host its survival score (the
share of reachable observations, in percent). The signed registry is an RSA envelope of the same
rows; the maker's key is not here, so its signature can't verify and the app refuses it."""
import time

import common
from runtime_pack import envelope

ROWS = {"a.zazaza.me": {"sourceId": "zazaza", "host": "a.zazaza.me", "status": "ACTIVE", "priority": 100}}
OBSERVATIONS = {}  # observation_id -> {"host", "reachable"}
REVISION = [1]

HOSTS = {"registry-primary.example", "registry-mirror.example", "observations.example"}


def iso(seconds):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(seconds))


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
            return common.reply(400, {"ok": False, "error": "invalid_observation"})
        OBSERVATIONS[body["observation_id"]] = {"host": body["host"], "reachable": bool(body.get("reachable"))}
        if body["host"] in ROWS:
            REVISION[0] += 1
        return common.reply(202, {"ok": True})
    if req.method == "GET" and req.path == "/v1/sources":
        return common.reply(200, {"ok": True, "sources": rows()})
    if req.method == "GET" and req.path == "/v1/source-registry":
        now = time.time()
        payload = {"format": "grouple-source-registry", "schema": 1, "revision": REVISION[0],
                   "generatedAt": iso(now), "expiresAt": iso(now + 7 * 86400), "sources": rows()}
        return common.reply(200, envelope("grouple-source-registry-envelope", payload,
                                          "source-registry-v1", "SHA256withRSA", 256))
    if req.method == "POST" and req.path == "/v1/source-candidates":
        host = str(body.get("host", "")).lower()
        if not str(body.get("candidate_id", "")).startswith("CAND-") or not host or not body.get("source_id"):
            return common.reply(400, {"ok": False, "error": "invalid_candidate"})
        if host not in ROWS:
            ROWS[host] = {"sourceId": body["source_id"], "host": host, "status": "CANDIDATE", "priority": 0}
            REVISION[0] += 1
        return common.reply(202, {"ok": True})
    return None
