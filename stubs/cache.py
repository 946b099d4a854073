"""Stand-in for the hub backend's content cache: signed-in apps upload a
downloaded chapter as a self-checking container (ingest), and any signed-in app looks it up by
source and chapter key (resolve) and fetches the same bytes (blob). The last container ingested for
a chapter is its current version. Containers are kept under STATE_DIR/content-cache by SHA-256."""
import base64, hashlib, json

import common

HOSTS = common.HUB_HOSTS
MAGIC = b"SKZGCH1\n"
CURRENT = {}    # (sourceId, chapterKey) -> version {"id", "sha256", "sizeBytes"}
VERSIONS = {}   # version id -> version


def ingest(req):
    body, sha = req.body, (req.headers.get("X-Content-Sha256") or "").lower()
    if not body.startswith(MAGIC):
        return common.error(415, "unsupported_container")
    if hashlib.sha256(body).hexdigest() != sha:
        return common.error(400, "checksum_mismatch")
    try:
        raw = req.headers.get("X-Content-Metadata-B64") or ""
        metadata = json.loads(base64.urlsafe_b64decode(raw + "=" * (-len(raw) % 4)))
        key = (metadata["sourceId"], metadata["chapterKey"])
    except (ValueError, KeyError, TypeError):
        return common.error(400, "invalid_metadata")
    (common.folder("content-cache") / (sha + ".gch")).write_bytes(body)
    version = {"id": "cv_" + sha[:40], "sha256": sha, "sizeBytes": len(body)}
    VERSIONS[version["id"]] = CURRENT[key] = version
    return common.reply(200, {"ok": True})


def handle(req):
    if not req.path.startswith("/api/content-cache/"):
        return None
    if req.user() is None:
        return common.unauthorized()
    route = req.path[len("/api/content-cache/"):]
    if route == "ingest" and req.method == "POST":
        return ingest(req)
    if route == "resolve" and req.method == "GET":
        version = CURRENT.get((req.query.get("sourceId"), req.query.get("chapterKey")))
        return common.reply(200, {"available": version is not None, "version": version})
    if route.startswith("blob/") and req.method == "GET":
        held = VERSIONS.get(route[len("blob/"):])
        if held is None:
            return common.error(404, "version_not_found")
        sha = held["sha256"]
        return common.reply(200, (common.folder("content-cache") / (sha + ".gch")).read_bytes(), {"X-Content-Sha256": sha},
                            "application/vnd.skazkahub.chapter")
    return None

